package app.store;

import android.database.sqlite.SQLiteDatabase;

/**
 * The kiosk layout table, created by database update 13 and widened by the later updates.
 */
public class LayoutTable {
    public static final TableName table = new TableName("JDQWZVHMOB");

    public static class Columns {
        protected static final Column idColumn = new Column(table, "NPRKTGUAXE", "INTEGER PRIMARY KEY AUTOINCREMENT");
        protected static final Column surveyIdColumn = new Column(table, "BWHFLZCYMQ", "INTEGER NOT NULL");
        protected static final Column nameColumn = new Column(table, "OKVXEIRDSJ", "NVARCHAR NOT NULL");
        protected static final Column fontSizeColumn = new Column(table, "ZCAUNHQWTP", "INTEGER");
        protected static final Column fontNameColumn = new Column(table, "RGMYBODKVL", "NVARCHAR");
        protected static final Column colorColumn = new Column(table, "HTEQJSWXNA", "NVARCHAR");
        protected static final Column marginColumn = new Column(table, "UYLKPCGFRZ", "INTEGER");
        protected static final Column paddingColumn = new Column(table, "SEVNMAQOIC", "INTEGER");
        public static Column[] keyColumns = new Column[]{idColumn, surveyIdColumn, nameColumn};
    }

    /** Creates the table with the columns it had at update 13. */
    protected static void createKioskTable(SQLiteDatabase db) {
        SchemaSql.createTable(db, table, Columns.keyColumns);
    }

    /** Makes sure the table exists (its creation at update 13 may have failed). */
    protected static void updateKioskTable(SQLiteDatabase db) {
        db.execSQL(SchemaSql.buildCreateTableSql(table, Columns.keyColumns).replace("CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "));
    }
}
