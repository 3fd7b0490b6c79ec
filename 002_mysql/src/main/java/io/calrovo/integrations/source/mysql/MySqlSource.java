/*
 * Entry point and Micronaut factory of the MySQL source. main binds a JSON config file to the spec
 * and starts a context with that spec, and the context builds the configuration and the other
 * beans. main records the current binlog position before it reads anything. It then prints every
 * row of each listed table as one JSON line. A final line holds the position together with the
 * capture properties, minus the password.
 */
package io.calrovo.integrations.source.mysql;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.calrovo.cdk.read.DefaultJdbcStreamState;
import io.micronaut.context.ApplicationContext;
import io.micronaut.context.annotation.Factory;
import jakarta.inject.Singleton;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@Factory
public class MySqlSource {
    @Singleton
    MySqlSourceConfiguration configuration(MySqlSourceConfigurationFactory factory,
            MySqlSourceConfigurationSpecification spec) {
        // One configuration per context, made from the spec bean by the configuration factory.
        return factory.make(spec);
    }

    public static void main(String[] args) throws Exception {
        // Unknown properties are ignored, so the extra "tables" key in the file does not stop
        // binding to the spec record.
        ObjectMapper json = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        JsonNode file = json.readTree(new File(args[0]));
        MySqlSourceConfigurationSpecification spec = json.treeToValue(file, MySqlSourceConfigurationSpecification.class);
        // The spec becomes a singleton that the configuration factory method can use;
        // try-with-resources closes the context after the output.
        try (ApplicationContext context = ApplicationContext.builder().singletons(spec).start()) {
            MySqlSourceConfiguration config = context.getBean(MySqlSourceConfiguration.class);
            MySqlSourceDebeziumOperations cdc = context.getBean(MySqlSourceDebeziumOperations.class);
            MySqlSourceJdbcPartitionFactory partitions = context.getBean(MySqlSourceJdbcPartitionFactory.class);
            // Taken before any table is read, so the printed position comes from before the rows.
            MySqlSourceCdcPosition position = cdc.currentPosition();
            // With "SOCKET", output goes to the first socket path, and an empty path list makes
            // get(0) throw IndexOutOfBoundsException. Any other medium writes to stdout.
            OutputStream channel = "SOCKET".equals(config.dataChannelMedium())
                    ? Channels.newOutputStream(SocketChannel.open(UnixDomainSocketAddress.of(config.socketPaths().get(0))))
                    : System.out;
            // Closing the PrintStream flushes the buffered lines and closes the socket or stdout.
            try (PrintStream out = new PrintStream(channel, false, StandardCharsets.UTF_8)) {
                for (JsonNode table : file.get("tables")) {
                    for (Map<String, Object> row : partitions.create(new DefaultJdbcStreamState(table.asText())).read()) {
                        out.println(json.writeValueAsString(row));
                    }
                }
                Map<String, String> properties = cdc.startProperties(position);
                // Removed only from this printed copy; startProperties itself includes the
                // password.
                properties.remove("database.password");
                out.println(json.writeValueAsString(
                        json.createObjectNode().putPOJO("position", position).putPOJO("properties", properties)));
            }
        }
    }
}
