// Stand-in for the connector framework's JdbcConnectionFactory, which can't be had here.
package io.calrovo.cdk.jdbc;

import jakarta.inject.Singleton;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

@Singleton
public class JdbcConnectionFactory {
    public interface Settings {
        String jdbcUrl();

        String user();

        String password();
    }

    private final Settings settings;

    public JdbcConnectionFactory(Settings settings) {
        this.settings = settings;
    }

    public Connection get() throws SQLException {
        return DriverManager.getConnection(settings.jdbcUrl(), settings.user(), settings.password());
    }
}
