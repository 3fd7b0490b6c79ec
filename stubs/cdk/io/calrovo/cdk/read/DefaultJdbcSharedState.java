// Stand-in for the connector framework's DefaultJdbcSharedState, which can't be had here.
package io.calrovo.cdk.read;

import io.calrovo.cdk.jdbc.JdbcConnectionFactory;
import jakarta.inject.Singleton;

@Singleton
public record DefaultJdbcSharedState(JdbcConnectionFactory connectionFactory) {
}
