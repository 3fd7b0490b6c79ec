// Stand-in for the connector framework's DefaultJdbcPartitionFactory, which can't be had here; only named as the default a source overrides.
package io.calrovo.cdk.read;

public class DefaultJdbcPartitionFactory {
}
