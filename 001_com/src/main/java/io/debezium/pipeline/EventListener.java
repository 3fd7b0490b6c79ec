/*
 * Callbacks for table discovery, snapshot start, completion or skip, and change-stream listening.
 */
package io.debezium.pipeline;

import java.util.List;

public interface EventListener {
    void onTables(List<String> tables);
    
    void onSnapshottingDataStarted();

    void onSnapshottingCompleted();

    void onSnapshottingSkipped();

    void onChangeStreamListening();
}
