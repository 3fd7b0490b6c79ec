/*
 * Publishes one process-wide EventListener to waiting readers: init stores it, or a no-op listener
 * for null, then opens a latch that waitAndGet blocks on before reading it.
 */
package io.debezium.pipeline;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class GlobalEventListener {
    private static volatile EventListener listener = null;
    /**
     * With a count of one, the first init releases all current and later waiters for good.
     */
    private static final CountDownLatch listenerLatch = new CountDownLatch(1);

    private GlobalEventListener() {
    }

    public static void init(EventListener l) {
        // Without a listener, use one that ignores all events
        if (l == null) {
            l = new EventListener() {
                @Override
                public void onTables(List<String> tables) {
                }

                @Override
                public void onSnapshottingDataStarted() {
                }

                @Override
                public void onSnapshottingCompleted() {
                }

                @Override
                public void onSnapshottingSkipped() {}

                @Override
                public void onChangeStreamListening() {}
            };
        }
        // Set before countDown so released waiters see it; later init calls only overwrite it.
        listener = l;
        listenerLatch.countDown();
    }

    // Blocks until init has been called
    public static EventListener waitAndGet() throws InterruptedException {
        listenerLatch.await();
        return listener;
    }
}
