/*
 * Collects Debezium lifecycle callbacks into state that other code waits on or polls. It holds a
 * one-shot latch opened by the first table list, a one-shot latch opened when snapshot data starts
 * or the change stream begins listening, and a flag cleared once the snapshot completes or is
 * skipped.
 */
package com.alnetro.extractor.debezium;

import io.debezium.pipeline.EventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

// listener for debezium lifecycle events - tracks known tables, signal readiness and snapshot state
public class DebeziumEventListener implements EventListener {
    private final Set<String> known = new HashSet<>();
    /**
     * Count of one, so only the first onTables call releases waiters; later calls still add names
     * to the set.
     */
    private final CountDownLatch knownUpdated = new CountDownLatch(1);

    public final CountDownLatch readyToSendSignal = new CountDownLatch(1);
    public final AtomicBoolean snapshotRunning = new AtomicBoolean(true);

    public List<String> getKnownTables() {
        return new ArrayList<>(known);
    }

    public void waitKnownTableList() throws InterruptedException {
        knownUpdated.await();
    }

    @Override
    public void onSnapshottingDataStarted() {
        // Whichever of this and onChangeStreamListening comes first opens the latch; the second
        // countDown has no further effect.
        readyToSendSignal.countDown();
    }

    @Override
    public void onSnapshottingCompleted() {
        snapshotRunning.set(false);
    }

    @Override
    public void onSnapshottingSkipped() {
        snapshotRunning.set(false);
    }

    @Override
    public void onTables(List<String> tables) {
        known.addAll(tables);
        knownUpdated.countDown();
    }

    @Override
    public void onChangeStreamListening() {
        readyToSendSignal.countDown();
    }
}
