/*
 * Makes one partition per stream: a full-table select of the stream's table in the configured
 * database, run through the shared state's connection factory.
 */
package io.calrovo.integrations.source.mysql;

import io.calrovo.cdk.read.DefaultJdbcSharedState;
import io.calrovo.cdk.read.DefaultJdbcStreamState;
import io.calrovo.cdk.read.JdbcPartitionFactory;

public class MySqlSourceJdbcPartitionFactory
        implements JdbcPartitionFactory<DefaultJdbcSharedState, DefaultJdbcStreamState, MySqlSourceJdbcPartition> {
    private final DefaultJdbcSharedState sharedState;
    private final MySqlSourceOperations selectQueryGenerator;
    private final MySqlSourceConfiguration config;

    public MySqlSourceJdbcPartitionFactory(DefaultJdbcSharedState sharedState,
            MySqlSourceOperations selectQueryGenerator, MySqlSourceConfiguration config) {
        this.sharedState = sharedState;
        this.selectQueryGenerator = selectQueryGenerator;
        this.config = config;
    }

    @Override
    public MySqlSourceJdbcPartition create(DefaultJdbcStreamState streamState) {
        // For example, database shop and table people give SELECT * FROM `shop`.`people`.
        return new MySqlSourceJdbcPartition(sharedState.connectionFactory(),
                selectQueryGenerator.selectFrom(config.database(), streamState.table()));
    }
}
