// Stand-in for the patched connector that called EventListener: the running connector's own
// metrics MBeans show the same states, so this polls them and reports each once.
package io.debezium.pipeline;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorMetricsFeed implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectorMetricsFeed.class);

    @Override
    public void run() {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        boolean tables = false;
        boolean started = false;
        boolean completed = false;
        boolean listening = false;
        try {
            EventListener listener = GlobalEventListener.waitAndGet();
            ObjectName snapshot = new ObjectName("debezium.*:type=connector-metrics,context=snapshot,*");
            ObjectName streaming = new ObjectName("debezium.*:type=connector-metrics,context=streaming,*");
            while (true) {
                for (ObjectName name : server.queryNames(snapshot, null)) {
                    boolean running = (Boolean) server.getAttribute(name, "SnapshotRunning");
                    boolean done = (Boolean) server.getAttribute(name, "SnapshotCompleted");
                    List<String> captured = new ArrayList<>();
                    for (String id : (String[]) server.getAttribute(name, "CapturedTables")) {
                        // ids carry the replica set or server name first: rs0.db1.c1
                        captured.add(id.substring(id.indexOf('.') + 1));
                    }
                    if (!tables && !captured.isEmpty()) {
                        tables = true;
                        listener.onTables(captured);
                    }
                    // the tables are known once the snapshot has fixed its start position
                    if (!started && (running && !captured.isEmpty() || done)) {
                        started = true;
                        listener.onSnapshottingDataStarted();
                    }
                    if (!completed && done) {
                        completed = true;
                        listener.onSnapshottingCompleted();
                    }
                }
                for (ObjectName name : server.queryNames(streaming, null)) {
                    if (!listening && (Boolean) server.getAttribute(name, "Connected")) {
                        listening = true;
                        if (!completed) {
                            listener.onSnapshottingSkipped();
                        }
                        listener.onChangeStreamListening();
                    }
                }
                // Polling leaves each listener call up to about 100 ms behind the metrics change,
                // whereas the patched connector called the listener at the event itself.
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            LOGGER.debug("Metrics feed stopped");
        } catch (JMException e) {
            LOGGER.error("Cannot read the connector metrics", e);
        }
    }
}
