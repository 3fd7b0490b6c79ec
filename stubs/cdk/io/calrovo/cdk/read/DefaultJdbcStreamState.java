// Stand-in for the connector framework's DefaultJdbcStreamState, which can't be had here.
package io.calrovo.cdk.read;

public record DefaultJdbcStreamState(String table) {
}
