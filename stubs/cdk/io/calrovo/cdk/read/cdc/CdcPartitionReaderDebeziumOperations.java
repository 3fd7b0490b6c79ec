// Stand-in for the connector framework's CdcPartitionReaderDebeziumOperations, which can't be had here.
package io.calrovo.cdk.read.cdc;

import java.util.Map;

public interface CdcPartitionReaderDebeziumOperations<T> {
    Map<String, String> startProperties(T position);
}
