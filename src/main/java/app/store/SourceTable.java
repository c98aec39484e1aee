/*
 * Stores Group records and defines a delete trigger and an index for them. save converts a Group
 * with toValues and writes the new row id back through setNextId. Schema uses Triggers to create
 * the trigger and the index, and Columns to create the table.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.res.SurveyErrors.SurveyException;
import survey.model.Group;

import static app.store.SchemaSql.buildDeleteTriggerSql;

public class SourceTable {
    public static class Columns {
        protected static final Column idColumn = new Column(table, "PWFBXVHXHH", "INTEGER PRIMARY KEY AUTOINCREMENT");
        protected static final Column sourceIdColumn = new Column(table, "SWHEQLFJHM", "INTEGER NOT NULL");
        protected static final Column widthColumn = new Column(table, "MCBYRPFPLM", "INTEGER");
        protected static final Column heightColumn = new Column(table, "XGBLXMQVJT", "INTEGER");
        protected static final Column orderColumn = new Column(table, "LXPMHLLADL", "INTEGER NOT NULL");
        protected static final Column enabledColumn = new Column(table, "KJVNADFVDF", "INTEGER NOT NULL DEFAULT 0");
        public static Column[] allColumns = new Column[]{idColumn, sourceIdColumn, widthColumn, heightColumn, orderColumn, enabledColumn};
        public static Column[] keyColumns = new Column[]{idColumn, sourceIdColumn, widthColumn, heightColumn, orderColumn};
    }
    public static final TableName table = new TableName("NHYDEBFVLS");

    public static class Triggers {
        /**
         * Fires on each delete from this table and runs two statements built by
         * buildDeleteTriggerSql. One works on this table's height column and one on ItemTable's
         * target id column, each paired with this table's id column.
         */
        public final static String createTriggerSql = "CREATE TRIGGER " + table + "_cu DELETE ON " + table + " BEGIN " +
                buildDeleteTriggerSql(table, Columns.heightColumn, Columns.idColumn)
                + buildDeleteTriggerSql(ItemTable.table, ItemTable.Columns.targetIdColumn, Columns.idColumn) +
                "END";
        public final static String dropTriggerSql = "DROP TRIGGER IF EXISTS " + table + "_cu";

        protected static void createIndex(SQLiteDatabase db) {
            // This is a plain CREATE INDEX, so Schema drops the index before creating it again.
            db.execSQL("CREATE INDEX ix_CSX001 ON " + SourceTable.table +
                    "(" + Columns.enabledColumn.getName() + ")");
        }

        protected static void dropIndex(SQLiteDatabase db) {
            db.execSQL("DROP INDEX IF EXISTS ix_CSX001");
        }
    }

    private static ContentValues toValues(Group item) throws SurveyException {
        // Group fields go to columns as follows: group id to the source id column, root id to
        // width, action id to height, connector code to order, and sort order to the enabled
        // column. Width and height are the only nullable puts.
        ContentValues cv = new ContentValues();
        ValueBinder.putRequiredLong(cv, Columns.sourceIdColumn, item.getGroupId());
        ValueBinder.putLong(cv, Columns.widthColumn, item.getRootId());
        ValueBinder.putLong(cv, Columns.heightColumn, item.getActionId());
        ValueBinder.putRequiredInteger(cv, Columns.orderColumn, item.getConnectorCode());
        ValueBinder.putRequiredLong(cv, Columns.enabledColumn, item.getSortOrder());
        return cv;
    }

    public static void save(Context context, Group item) throws SurveyException {
        item.setNextId(QueryRunner.insert(context, table, toValues(item)));
    }
}
