/*
 * Holds the host, port, database, user and password for a MySQL source.
 */
package io.calrovo.integrations.source.mysql;

public record MySqlSourceConfigurationSpecification(String host, int port, String database, String user, String password) {
}
