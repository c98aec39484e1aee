/*
 * Qualifies column names with a prefix and builds an optional LIMIT clause.
 */
package app.store;

public class SqlStrings {
    public static String[] prefixColumns(String[] columns, String prefix) {
        final String[] list = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            list[i] = prefix + "." + columns[i];
        }
        return list;
    }

    public static String limitClause(long limit) {
        // Limits below 1 give an empty string; 5 gives " LIMIT 5".
        return (limit > 0) ? " LIMIT " + String.valueOf(limit) : "";
    }
}
