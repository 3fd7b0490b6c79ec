/*
 * Runs one SQL query on a fresh connection and loads every row into memory as an ordered map from
 * column label to value; an empty result gives an empty list.
 */
package io.calrovo.integrations.source.mysql;

import io.calrovo.cdk.jdbc.JdbcConnectionFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record MySqlSourceJdbcPartition(JdbcConnectionFactory connectionFactory, String sql) {
    public List<Map<String, Object>> read() throws SQLException {
        try (Connection connection = connectionFactory.get();
                ResultSet rs = connection.createStatement().executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Columns come in result order; if two columns share a label, the later value
                    // replaces the earlier one.
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }
}
