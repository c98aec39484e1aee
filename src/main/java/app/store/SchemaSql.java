/*
 * Builds SQLite schema statements as strings and runs them on a given database: creating a table,
 * adding a column, and the body of a delete trigger that removes child rows. Failures during
 * execution always surface as SQLiteException.
 */
package app.store;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class SchemaSql {
    public static void alterAddColumn(SQLiteDatabase database, TableName table, Column column) {
        StringBuilder buildr = new StringBuilder();
        buildr.append("ALTER TABLE ")
                .append(table.getName())
                .append(" ADD COLUMN ")
                .append(column.getName()).append(" ").append(column.getType())
                .append(";");

        // A SQLiteException passes through unchanged; any other failure becomes a new
        // SQLiteException that carries only the original's toString text, with no cause attached.
        try {
            database.execSQL(buildr.toString());
        } catch (SQLiteException error) {
            throw error;
        } catch (Exception error) {
            throw new SQLiteException(error.toString());
        }
    }

    public static void createTable(SQLiteDatabase database, TableName table, Column[] columns) {
        try {
            database.execSQL(buildCreateTableSql(table, columns));
        } catch (SQLiteException error) {
            throw error;
        } catch (Exception error) {
            throw new SQLiteException(error.toString());
        }
    }

    public static String buildCreateTableSql(TableName table, Column[] columns) {
        String list = "";
        // Each column becomes name, space and type, joined by bare commas; columns a INTEGER and b
        // TEXT on table t give CREATE TABLE t (a INTEGER,b TEXT).
        for (Column column: columns) {
            if (list.length() > 0) {
                list = list + ",";
            }

            list = list + column.getName() + " " + column.getType();
        }

        return "CREATE TABLE " + table.getName() + " (" + list + ")";
    }

    /**
     * Inside a DELETE trigger, old names the row being deleted, so this removes every row of table
     * whose child column equals that row's parent value; PageTable2.Triggers wraps it in BEGIN and
     * END.
     */
    public static String buildDeleteTriggerSql(TableName table, Column child, Column parent) {
        return "DELETE FROM " + table.getName() + " WHERE " + child.getName() + " = old." + parent.getName() + ";";
    }
}
