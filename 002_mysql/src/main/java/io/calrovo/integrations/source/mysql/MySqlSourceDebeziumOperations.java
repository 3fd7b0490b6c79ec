/*
 * CDC support for MySQL. currentPosition reads where the binary log stands now. startProperties
 * turns such a position into Debezium MySQL connector properties that start reading there.
 * MySqlSource calls both in that order.
 */
package io.calrovo.integrations.source.mysql;

import io.calrovo.cdk.jdbc.JdbcConnectionFactory;
import io.calrovo.cdk.read.cdc.CdcPartitionReaderDebeziumOperations;
import io.calrovo.cdk.read.cdc.CdcPartitionsCreatorDebeziumOperations;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.random.Random;

public class MySqlSourceDebeziumOperations
        implements CdcPartitionsCreatorDebeziumOperations<MySqlSourceCdcPosition>,
        CdcPartitionReaderDebeziumOperations<MySqlSourceCdcPosition> {
    private final JdbcConnectionFactory jdbcConnectionFactory;
    private final MySqlSourceConfiguration configuration;
    private final Random random;

    public MySqlSourceDebeziumOperations(JdbcConnectionFactory jdbcConnectionFactory,
            MySqlSourceConfiguration configuration, Random random, int defaultsMask, DefaultConstructorMarker marker) {
        this.jdbcConnectionFactory = jdbcConnectionFactory;
        this.configuration = configuration;
        // Bit 0x4 of the mask replaces the given Random with Random.Default; with a seeded Random
        // passed in, the server id can be predicted.
        this.random = (defaultsMask & 0x4) != 0 ? Random.Default : random;
    }

    @Override
    public MySqlSourceCdcPosition currentPosition() throws SQLException {
        // Opens a new connection for each call and closes it with the result set.
        try (Connection connection = jdbcConnectionFactory.get();
                ResultSet rs = connection.createStatement().executeQuery("SHOW MASTER STATUS")) {
            // With binary logging off, the server returns no row and this throws.
            if (!rs.next()) {
                throw new SQLException("SHOW MASTER STATUS gave no row: the binary log is off");
            }
            return new MySqlSourceCdcPosition(rs.getString("File"), rs.getLong("Position"));
        }
    }

    @Override
    public Map<String, String> startProperties(MySqlSourceCdcPosition position) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("connector.class", "io.debezium.connector.mysql.MySqlConnector");
        properties.put("database.hostname", configuration.host());
        properties.put("database.port", String.valueOf(configuration.port()));
        properties.put("database.user", configuration.user());
        // The password is part of the map; callers that print the map must drop it.
        properties.put("database.password", configuration.password());
        // Kotlin's nextInt excludes the upper bound, so the id is between 5400 and 6399. Each call
        // draws a new value.
        properties.put("database.server.id", String.valueOf(random.nextInt(5400, 6400)));
        properties.put("database.include.list", configuration.database());
        properties.put("snapshot.mode", "schema_only");
        properties.put("offset.file", position.fileName());
        properties.put("offset.pos", String.valueOf(position.position()));
        return properties;
    }
}
