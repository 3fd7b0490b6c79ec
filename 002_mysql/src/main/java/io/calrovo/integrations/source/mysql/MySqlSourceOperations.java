/*
 * Builds SELECT statements with backtick-quoted identifiers.
 */
package io.calrovo.integrations.source.mysql;

import jakarta.inject.Singleton;

@Singleton
public class MySqlSourceOperations {
    public String selectFrom(String database, String table) {
        return "SELECT * FROM " + quote(database) + "." + quote(table);
    }

    private static String quote(String identifier) {
        // Inner backticks are doubled, so a`b becomes `a``b`.
        return "`" + identifier.replace("`", "``") + "`";
    }
}
