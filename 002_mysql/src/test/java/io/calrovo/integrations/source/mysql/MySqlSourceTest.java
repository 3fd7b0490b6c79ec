/*
 * Integration tests that need a running server, reached through the mysql.* system properties or
 * their defaults. They check the JDBC URL and identifier quoting, the bean wiring of the
 * configuration and data channel, binlog positions and capture properties, table reads through the
 * partition factory, and main run as a subprocess. The subprocess runs write to stdout and to a
 * Unix socket, and one run uses a wrong password. Each test that uses a context starts a fresh one
 * with extra properties and singletons.
 */
package io.calrovo.integrations.source.mysql;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.calrovo.cdk.jdbc.JdbcConnectionFactory;
import io.calrovo.cdk.read.DefaultJdbcStreamState;
import io.calrovo.cdk.read.JdbcPartitionFactory;
import io.micronaut.context.ApplicationContext;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.*;
import java.nio.file.*;
import java.sql.*;
import java.util.*;
import kotlin.random.RandomKt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MySqlSourceTest {
    /**
     * Each field can be overridden with a -D property; the defaults point at a local server.
     */
    static final MySqlSourceConfigurationSpecification SPEC = new MySqlSourceConfigurationSpecification(
            System.getProperty("mysql.host", "127.0.0.1"), Integer.getInteger("mysql.port", 3306),
            System.getProperty("mysql.database", "calrovo"), System.getProperty("mysql.user", "calrovo"),
            System.getProperty("mysql.password", "calrovo"));
    /**
     * Mask 6 sets bits 0x2 and 0x4, so the null medium and paths become "STDIO" and an empty list.
     */
    static final MySqlSourceConfigurationFactory FACTORY = new MySqlSourceConfigurationFactory(Set.of(), null, null, 6, null);
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Map.equals ignores order, so these compare equal to the ordered maps that read() returns and
     * to the maps parsed from JSON.
     */
    static final List<Map<String, Object>> ROWS = List.of(Map.of("id", 1, "name", "ann"), Map.of("id", 2, "name", "bob"));

    @TempDir
    Path dir;

    @BeforeAll
    static void table() throws SQLException {
        try (Connection c = connect()) {
            // OR REPLACE drops earlier data, so rerunning the INSERT does not clash on the primary
            // key.
            c.createStatement().execute("CREATE OR REPLACE TABLE people (id INT PRIMARY KEY, name VARCHAR(20))");
            c.createStatement().execute("INSERT INTO people VALUES (1, 'ann'), (2, 'bob')");
        }
    }

    static Connection connect() throws SQLException {
        return new JdbcConnectionFactory(FACTORY.make(SPEC)).get();
    }

    static MySqlSourceCdcPosition masterStatus() throws SQLException {
        try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery("SHOW MASTER STATUS")) {
            assertTrue(rs.next());
            // Reads File and Position by column index, independently of currentPosition, so the
            // two can be compared.
            return new MySqlSourceCdcPosition(rs.getString(1), rs.getLong(2));
        }
    }

    static ApplicationContext context(Map<String, Object> properties, Object... beans) {
        // The extra beans are registered as singletons, which is how a seeded Random reaches the
        // CDC bean.
        return ApplicationContext.builder().properties(properties).singletons(SPEC).singletons(beans).start();
    }

    static <T> T bean(ApplicationContext context, Class<T> type) {
        var definitions = context.getBeanDefinitions(type);
        assertEquals(1, definitions.size());
        var definition = definitions.iterator().next();
        // Besides requiring exactly one definition, checks that its class is named after the bean
        // type, e.g. $MySqlSourceConfigurationFactory$Definition.
        assertEquals("$" + definition.getBeanType().getSimpleName() + "$Definition", definition.getClass().getSimpleName());
        return context.getBean(type);
    }

    @Test
    void jdbcUrlAndSelect() {
        assertEquals("jdbc:mariadb://db1:3307/shop", FACTORY.make(new MySqlSourceConfigurationSpecification("db1", 3307, "shop", "u", "p")).jdbcUrl());
        assertEquals("SELECT * FROM `shop`.`a``b`", new MySqlSourceOperations().selectFrom("shop", "a`b"));
    }

    @Test
    void configurationFactoryAppliesDataChannelSettingsOrDefaults() throws SQLException {
        String medium = "calrovo.connector.data-channel.medium", paths = "calrovo.connector.data-channel.socket-paths";
        // First with no properties, which must give STDIO and no paths; then with SOCKET and two
        // paths, which must come through unchanged.
        for (var given : List.of(Map.<String, Object>of(), Map.of(medium, "SOCKET", paths, List.of("/tmp/a", "/tmp/b")))) {
            try (ApplicationContext context = context(given)) {
                bean(context, MySqlSourceConfigurationFactory.class);
                MySqlSourceConfiguration config = context.getBean(MySqlSourceConfiguration.class);
                assertEquals(given.getOrDefault(medium, "STDIO"), config.dataChannelMedium());
                assertEquals(given.getOrDefault(paths, List.of()), config.socketPaths());
                try (Connection c = context.getBean(JdbcConnectionFactory.class).get()) {
                    assertTrue(c.isValid(5));
                }
            }
        }
    }

    @Test
    void binlogPositionAndCapturePropertiesWithServerIdFromRandom() throws SQLException {
        MySqlSourceCdcPosition expected = masterStatus();
        try (ApplicationContext context = context(Map.of(), RandomKt.Random(7))) {
            MySqlSourceDebeziumOperations cdc = bean(context, MySqlSourceDebeziumOperations.class);
            assertEquals(expected, cdc.currentPosition());
            Map<String, String> properties = cdc.startProperties(expected);
            // Random(7) is injected, so the server id must equal the first nextInt(5400, 6400) of
            // a fresh Random(7).
            assertEquals(String.valueOf(RandomKt.Random(7).nextInt(5400, 6400)), properties.get("database.server.id"));
            assertEquals(List.of(expected.fileName(), "" + expected.position()),
                    List.of(properties.get("offset.file"), properties.get("offset.pos")));
        }
        try (ApplicationContext context = context(Map.of())) {
            // Without an injected Random, only the range can be checked.
            int id = Integer.parseInt(bean(context, MySqlSourceDebeziumOperations.class)
                    .startProperties(expected).get("database.server.id"));
            assertTrue(id >= 5400 && id < 6400);
        }
    }

    @Test
    void primaryPartitionFactoryReadsTheTableRows() throws SQLException {
        try (ApplicationContext context = context(Map.of())) {
            var factory = (MySqlSourceJdbcPartitionFactory) bean(context, JdbcPartitionFactory.class);
            assertEquals(ROWS, factory.create(new DefaultJdbcStreamState("people")).read());
        }
    }

    String[] start(String password, String... options) throws Exception {
        Path config = dir.resolve("config.json");
        // The "tables" key is not part of the spec; main reads it separately.
        JSON.writeValue(config.toFile(), Map.of("host", SPEC.host(), "port", SPEC.port(), "database", SPEC.database(),
                "user", SPEC.user(), "password", password, "tables", List.of("people")));
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/classes:" + Files.readString(Path.of("target/classpath.txt")).trim()));
        // Options come before the class name, so -D values become JVM system properties.
        command.addAll(List.of(options));
        command.addAll(List.of(MySqlSource.class.getName(), config.toString()));
        Process process = new ProcessBuilder(command)
                .redirectOutput(dir.resolve("out").toFile()).redirectError(dir.resolve("err").toFile()).start();
        // Fails the test if the child is still running after 60 seconds.
        assertTrue(process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
        return new String[] {"" + process.exitValue(), Files.readString(dir.resolve("out")), Files.readString(dir.resolve("err"))};
    }

    static void assertOutput(String output) throws Exception {
        List<String> lines = output.lines().toList();
        // Exactly three lines: the two people rows, then the position line.
        assertEquals(3, lines.size());
        assertEquals(ROWS, List.of(JSON.readValue(lines.get(0), Map.class), JSON.readValue(lines.get(1), Map.class)));
        var last = JSON.readTree(lines.get(2));
        // Matches only if nothing wrote to the binlog between the run and this check.
        assertEquals(masterStatus(), JSON.treeToValue(last.get("position"), MySqlSourceCdcPosition.class));
        assertFalse(last.get("properties").has("database.password"));
    }

    @Test
    void startWritesRowsThenPositionToStdoutOrSocket() throws Exception {
        String[] run = start(SPEC.password());
        assertEquals("0", run[0], run[2]);
        assertOutput(run[1]);
        Path socket = dir.resolve("channel.sock");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            // Bound before main starts, so main's connect succeeds. accept is non-blocking, but
            // the child has already connected by the time it is called.
            server.bind(UnixDomainSocketAddress.of(socket)).configureBlocking(false);
            run = start(SPEC.password(), "-Dcalrovo.connector.data-channel.medium=SOCKET",
                    "-Dcalrovo.connector.data-channel.socket-paths=" + socket);
            assertEquals(List.of("0", ""), List.of(run[0], run[1]), run[2]);
            // Channels.newInputStream needs a blocking channel, and accept always returns one in
            // blocking mode; reading to end works because the child has exited and closed its
            // side.
            try (SocketChannel channel = server.accept()) {
                assertOutput(new String(Channels.newInputStream(channel).readAllBytes(), "UTF-8"));
            }
        }
        // A wrong password must give a non-zero exit and the server's "Access denied" message on
        // stderr.
        run = start("wrong");
        assertNotEquals("0", run[0]);
        assertTrue(run[2].contains("Access denied"), run[2]);
    }
}
