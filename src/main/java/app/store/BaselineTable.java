/*
 * Stores log entries in one SQLite table and converts between its rows and LogEntry objects. Reads
 * go through QueryRunner into a CursorReader, which finds each value by the column's position in
 * the array passed to the query. For that reason every row-reading query here passes
 * BaselineColumns.columns, and fromCursor reads from that same list. Writes build ContentValues in
 * toValues, and insert writes the generated id back onto the entry. Several boolean methods return
 * whether QueryRunner.deleteByColumns reported more than zero rows.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.res.SurveyErrors.SurveyException;
import survey.model.LogEntry;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class BaselineTable {
    /**
     * Column definitions; each is bound to the outer table name and carries its SQL type
     * declaration.
     */
    protected static class BaselineColumns {
        protected static final Column idColumn = new Column(table, "VWKPYJQYKH", "INTEGER PRIMARY KEY AUTOINCREMENT");
        protected static final Column resultIdColumn = new Column(table, "OYFVCIVMVS", "INTEGER NOT NULL");
        protected static final Column nameColumn = new Column(table, "RKYRJDWNDE", "NVARCHAR NOT NULL");
        protected static final Column numberColumn = new Column(table, "KGMYZMSHIG", "INTEGER NOT NULL");
        protected static final Column labelColumn = new Column(table, "DCQWKAWOOR", "NVARCHAR NOT NULL");
        protected static final Column timestampColumn = new Column(table, "EEWOSGZPJI", "TIMESTAMP");
        protected static final Column completeColumn = new Column(table, "FLSBBBGFEJ", "INTEGER NOT NULL DEFAULT 0");

        /**
         * The order here fixes the cursor positions that CursorReader uses for every read in this
         * class.
         */
        public static Column[] columns = {
            idColumn,
            resultIdColumn,
            nameColumn,
            numberColumn,
            labelColumn,
            timestampColumn,
            completeColumn};

        public static Column[] columnsCopy = {
            idColumn,
            resultIdColumn,
            nameColumn,
            numberColumn,
            labelColumn,
            timestampColumn,
            completeColumn};
    }

    /**
     * Rebuilds a LogEntry from a row and also carries its database id, which the LogEntry
     * constructor does not take.
     */
    private static class LoadedBaseline extends LogEntry {
        public LoadedBaseline(long id, long resultId, String name, long number, String label, Timestamp time, boolean completed) {
            super(resultId, name, number, label, time, completed);
            setRowId(id);
        }
    }

    protected static class BaselineTriggers {
        /**
         * The trigger is named after the table with a "_cu" suffix and fires on each delete from
         * this table. Its body comes from SchemaSql.buildDeleteTriggerSql, given the tag table,
         * the tag owner-id column and this table's id column.
         */
        public static final String createTriggerSql = "CREATE TRIGGER " + table + "_cu DELETE ON " + table + " BEGIN "
                + SchemaSql.buildDeleteTriggerSql(TagDao.table, TagDao.TagColumns.ownerIdColumn, BaselineColumns.idColumn) + "END";
        /**
         * IF EXISTS keeps the drop from failing when the trigger was never created.
         */
        public static final String dropTriggerSql = "DROP TRIGGER IF EXISTS " + table + "_cu";
    }

    public static final TableName table = new TableName("VKJNAAVFFF");

    /**
     * Reads only the current row, so the reader must already be positioned on a row and must have
     * been built with BaselineColumns.columns.
     */
    private static LogEntry fromCursor(CursorReader reader) {
        return new LoadedBaseline(reader.getLong(BaselineColumns.idColumn),
                reader.getLong(BaselineColumns.resultIdColumn),
                reader.getString(BaselineColumns.nameColumn),
                reader.getLong(BaselineColumns.numberColumn),
                reader.getString(BaselineColumns.labelColumn),
                reader.getTimestampOrNull(BaselineColumns.timestampColumn),
                reader.getBoolean(BaselineColumns.completeColumn));
    }

    public static LogEntry findById(Context context, long assessmentId) {
        LogEntry result = null;
        // Matches on the primary key with a limit of 1. Returns null when nothing matches, and
        // closes the reader on both paths.
        CursorReader reader = QueryRunner.queryWhere(context, table, BaselineColumns.columns, new Column[]{BaselineColumns.idColumn}, new String[]{String.valueOf(assessmentId)}, 1);
        if (reader.isEmpty()) {
            reader.close();
        } else {
            reader.moveFirst();
            result = fromCursor(reader);
            reader.close();
        }
        return result;
    }

    /**
     * Passes userId to QueryRunner.deleteByColumns for the result-id column, so every row with
     * that result id is targeted. Returns true when the reported count is above zero and false for
     * zero.
     */
    public static boolean existsById(Context context, long userId) throws SurveyException {
        return QueryRunner.deleteByColumns(context, table, new Column[]{BaselineColumns.resultIdColumn}, new String[]{String.valueOf(userId)}) > 0;
    }

    public static LogEntry findByName(Context context, String name) {
        LogEntry result = null;
        // Takes at most one row whose name column equals name, ordered by id with the false flag
        // given to queryWhereOrdered. Returns null when no row matches.
        CursorReader reader = QueryRunner.queryWhereOrdered(context, table, BaselineColumns.columns, new Column[]{BaselineColumns.nameColumn}, new String[]{name}, 1, BaselineColumns.idColumn, false);
        if (reader.isEmpty()) {
            reader.close();
        } else {
            reader.moveFirst();
            result = fromCursor(reader);
            reader.close();
        }
        return result;
    }

    public static boolean existsByKey(Context context, LogEntry assessment) throws SurveyException {
        // Targets the single row with the entry's row id through deleteByColumns; true means at
        // least one row was reported.
        return QueryRunner.deleteByColumns(context, table, new Column[]{BaselineColumns.idColumn}, new String[]{String.valueOf(assessment.getRowId())}) > 0;
    }

    // Exposes identifier, name and completion state under fixed column aliases.
    public static Cursor queryBaselineSummaries(Context context, String[] projection, String selection) throws SurveyException {
        // The subquery renames three columns so callers can use the alias names in projection and
        // selection. A null projection selects all three aliases, and selection is passed
        // unchanged to QueryRunner.queryExpression.
        return QueryRunner.queryExpression(context,
                "(SELECT " + BaselineColumns.nameColumn + " AS BaselineIdentifier, " + BaselineColumns.labelColumn
                + " AS BaselineName, " + BaselineColumns.completeColumn + " AS Complete FROM " + table + ")",
                projection == null ? new String[]{"BaselineIdentifier", "BaselineName", "Complete"} : projection, selection);
    }

    public static List<LogEntry> listAll(Context context) {
        // Passes no filter columns or values, so every row is read; an empty table yields an empty
        // list.
        CursorReader reader = QueryRunner.queryWhere(context, table, BaselineColumns.columns, null, null, 0);
        List<LogEntry> result = readAll(reader);
        reader.close();
        return result;
    }

    public static List<LogEntry> listIncomplete(Context context) {
        // Selects rows whose complete flag is 0, ordered by result id; completed rows are left
        // out.
        CursorReader reader = QueryRunner.queryWhereOrdered(context, table, BaselineColumns.columns, new Column[]{BaselineColumns.completeColumn}, new String[]{"0"}, 0, BaselineColumns.resultIdColumn, false);
        List<LogEntry> result = readAll(reader);
        reader.close();
        return result;
    }

    /**
     * The id column is never written, so inserts get an autoincrement id and updates keep the
     * existing key. The timestamp goes through putTimestamp rather than a required putter, which
     * matches its nullable column.
     */
    private static ContentValues toValues(LogEntry assessment) {
        ContentValues values = new ContentValues();
        ValueBinder.putRequiredLong(values, BaselineColumns.resultIdColumn, assessment.getUserId());
        ValueBinder.putRequiredString(values, BaselineColumns.nameColumn, assessment.getName());
        ValueBinder.putRequiredLong(values, BaselineColumns.numberColumn, assessment.getDuration());
        ValueBinder.putRequiredString(values, BaselineColumns.labelColumn, assessment.getDetails());
        ValueBinder.putTimestamp(values, BaselineColumns.timestampColumn, assessment.getCreatedAt());
        ValueBinder.putBoolean(values, BaselineColumns.completeColumn, assessment.isUploaded());
        return values;
    }

    public static boolean clearCompleteFlags(Context context) {
        StringBuilder sql = new StringBuilder();
        // Resets every completed row in one statement: the flag goes to 0 and the timestamp to
        // NULL. Rows already at 0 are untouched because of the WHERE clause.
        sql.append("UPDATE ").append(table).append(" SET ")
                .append(BaselineColumns.completeColumn.getName()).append("=0, ")
                .append(BaselineColumns.timestampColumn.getName()).append("=NULL")
                .append(" WHERE ").append(BaselineColumns.completeColumn.getName()).append("=1");
        // The statement goes through rawQuery, and the returned cursor is read and walked before
        // it is closed; a null cursor is skipped.
        Cursor cursor = QueryRunner.rawQuery(context, sql.toString());
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.moveToNext()) {
                }
            }
            cursor.close();
        }
        // Returns true however many rows were changed, including none.
        return true;
    }

    /**
     * Checks that the reader has at least one row before moveFirst. The do-while reads that first
     * row before moveNext reports the end.
     */
    private static List<LogEntry> readAll(CursorReader cursor) {
        List<LogEntry> entries = new ArrayList<>();
        if (!cursor.isEmpty()) {
            cursor.moveFirst();
            do {
                entries.add(fromCursor(cursor));
            } while (cursor.moveNext());
        }
        return entries;
    }

    public static void insertBaseline(Context context, LogEntry entry) {
        // The id returned by QueryRunner.insert is stored on the entry, so a later updateBaseline
        // can find the row by it.
        entry.setRowId(QueryRunner.insert(context, table, toValues(entry)));
    }

    public static boolean updateBaseline(Context context, LogEntry entry) throws SurveyException {
        ContentValues values = toValues(entry);
        // Rewrites all non-id columns from the entry and matches the row by its row id. Returns
        // true when the reported count is above zero.
        return QueryRunner.updateByColumns(context, table, values, new Column[]{BaselineColumns.idColumn}, new String[]{String.valueOf(entry.getRowId())}) > 0;
    }

    public static boolean hasIncomplete(Context context) throws SurveyException {
        // Passes "0" for the complete column to deleteByColumns, so every incomplete row is
        // targeted. Returns true when any row was reported.
        return QueryRunner.deleteByColumns(context, table, new Column[]{BaselineColumns.completeColumn}, new String[]{"0"}) > 0;
    }

    public static long getFirstIncompleteId(Context context) throws SurveyException {
        // Returns the long from QueryRunner.countByColumns over the result-id column, for rows
        // whose complete flag is 0.
        return QueryRunner.countByColumns(context, table, BaselineColumns.resultIdColumn, new Column[]{BaselineColumns.completeColumn}, new String[]{"0"});
    }
}
