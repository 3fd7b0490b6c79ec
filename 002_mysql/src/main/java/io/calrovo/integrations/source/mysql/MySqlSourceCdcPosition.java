/*
 * Binlog file name and byte offset, as given by SHOW MASTER STATUS.
 */
package io.calrovo.integrations.source.mysql;

public record MySqlSourceCdcPosition(String fileName, long position) {
}
