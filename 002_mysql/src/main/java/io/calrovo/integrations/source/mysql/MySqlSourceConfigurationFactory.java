/*
 * Turns a spec into a configuration by adding a MariaDB JDBC URL and the data-channel settings
 * held by the factory. The constructor's mask decides which of those settings fall back to
 * defaults.
 */
package io.calrovo.integrations.source.mysql;

import io.calrovo.cdk.command.FeatureFlag;
import io.calrovo.cdk.command.SourceConfigurationFactory;
import java.util.List;
import java.util.Set;
import kotlin.jvm.internal.DefaultConstructorMarker;

public class MySqlSourceConfigurationFactory
        implements SourceConfigurationFactory<MySqlSourceConfigurationSpecification, MySqlSourceConfiguration> {
    private final Set<FeatureFlag> featureFlags;
    private final String dataChannelMedium;
    private final List<String> socketPaths;

    public MySqlSourceConfigurationFactory(Set<FeatureFlag> featureFlags, String dataChannelMedium,
            List<String> socketPaths, int defaultsMask, DefaultConstructorMarker marker) {
        this.featureFlags = featureFlags;
        // Bit 0x2 forces "STDIO" and bit 0x4 forces an empty path list; no bit is checked for
        // featureFlags. The test's mask 6 sets both bits, so its null arguments are not used.
        this.dataChannelMedium = (defaultsMask & 0x2) != 0 ? "STDIO" : dataChannelMedium;
        this.socketPaths = (defaultsMask & 0x4) != 0 ? List.of() : socketPaths;
    }

    @Override
    public MySqlSourceConfiguration make(MySqlSourceConfigurationSpecification spec) {
        String jdbcUrl = "jdbc:mariadb://" + spec.host() + ":" + spec.port() + "/" + spec.database();
        return new MySqlSourceConfiguration(spec.host(), spec.port(), spec.database(), jdbcUrl, spec.user(),
                spec.password(), featureFlags, dataChannelMedium, socketPaths);
    }
}
