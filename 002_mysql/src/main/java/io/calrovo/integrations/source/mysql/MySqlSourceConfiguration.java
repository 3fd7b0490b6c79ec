/*
 * Connection and data-channel settings. The jdbcUrl, user and password accessors satisfy
 * JdbcConnectionFactory.Settings, so a configuration can be handed straight to that factory.
 */
package io.calrovo.integrations.source.mysql;

import io.calrovo.cdk.command.FeatureFlag;
import io.calrovo.cdk.jdbc.JdbcConnectionFactory;
import java.util.List;
import java.util.Set;

public record MySqlSourceConfiguration(
        String host,
        int port,
        String database,
        String jdbcUrl,
        String user,
        String password,
        Set<FeatureFlag> featureFlags,
        String dataChannelMedium,
        List<String> socketPaths) implements JdbcConnectionFactory.Settings {
}
