// Stand-in for the connector framework's JdbcPartitionFactory, which can't be had here.
package io.calrovo.cdk.read;

public interface JdbcPartitionFactory<A, S, P> {
    P create(S streamState);
}
