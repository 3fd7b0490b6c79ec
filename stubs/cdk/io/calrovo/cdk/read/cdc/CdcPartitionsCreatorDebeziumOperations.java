// Stand-in for the connector framework's CdcPartitionsCreatorDebeziumOperations, which can't be had here.
package io.calrovo.cdk.read.cdc;

import java.sql.SQLException;

public interface CdcPartitionsCreatorDebeziumOperations<T> {
    T currentPosition() throws SQLException;
}
