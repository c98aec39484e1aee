/*
 * Stores choice rows keyed by the owning log entry and a code, and reads them back as Choice
 * objects. findTag and queryTags build the same filter on owner id, code and sort order, returning
 * either the first match or all matches; saveTag inserts one Choice and records its new row id.
 * readTag and toValues map columns and fields in both directions.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import app.res.SurveyErrors;
import survey.model.Choice;
import survey.model.LogEntry;

import java.util.ArrayList;
import java.util.List;

public class TagDao {

    public static final TableName table = new TableName("QQBKAFFMSI");

    protected static class TagColumns {
        protected static final Column idColumn = new Column(table, "IRPJYMVEIW", "INTEGER PRIMARY KEY AUTOINCREMENT");
        protected static final Column ownerIdColumn = new Column(table, "OOSRAWDSTQ", "INTEGER NOT NULL");
        protected static final Column codeColumn = new Column(table, "UNEWEMVVJA", "NVARCHAR NOT NULL");
        protected static final Column labelColumn = new Column(table, "XNMQLMVEEE", "NVARCHAR");
        protected static final Column valueColumn = new Column(table, "PNNBPRDKHJ", "NVARCHAR");
        protected static final Column hintColumn = new Column(table, "QPOXKVDECS", "NVARCHAR");
        protected static final Column sortOrderColumn = new Column(table, "IAYKWRGZAV", "INTEGER");

        /**
         * columns and allColumns list the same seven columns; the queries here use columns.
         */
        public static Column[] columns = new Column[]{
                idColumn, ownerIdColumn, codeColumn, labelColumn, valueColumn,
                hintColumn, sortOrderColumn};

        public static Column[] allColumns = new Column[] {
                idColumn, ownerIdColumn, codeColumn, labelColumn, valueColumn,
                hintColumn, sortOrderColumn};
    }

    /**
     * Choice subtype that also stores the database row id as its choice id.
     */
    private static class TagRecord extends Choice {
        public TagRecord(
                long choiceId,
                long ownerId,
                String code,
                String label,
                String value,
                String hint,
                Long sortOrder) {
            super(ownerId, code, label, value, hint, sortOrder);
            setChoiceId(choiceId);
        }
    }

    private static Choice readTag(CursorReader cursor) {
        Choice tag = new TagRecord(
                cursor.getLong(TagColumns.idColumn),
                cursor.getLong(TagColumns.ownerIdColumn),
                cursor.getString(TagColumns.codeColumn),
                cursor.getStringOrNull(TagColumns.labelColumn),
                cursor.getStringOrNull(TagColumns.valueColumn),
                cursor.getStringOrNull(TagColumns.hintColumn),
                cursor.getLongOrNull(TagColumns.sortOrderColumn));
        return tag;
    }

    /**
     * Collects rows into a list that stays empty when the cursor has no rows.
     */
    private static List<Choice> readTags(CursorReader cursor) {
        List<Choice> tags = new ArrayList<>();
        if (!cursor.isEmpty()) {
            cursor.moveFirst();
            do {
                Choice tag = readTag(cursor);
                tags.add(tag);
            } while (cursor.moveNext());
        }
        return tags;
    }

    /**
     * Omits the id column so SQLite assigns it; owner id and code are required because their
     * columns are NOT NULL.
     */
    private static ContentValues toValues(Choice tag) {
        ContentValues values = new ContentValues();
        ValueBinder.putRequiredLong(values, TagColumns.ownerIdColumn, tag.getOwnerId());
        ValueBinder.putRequiredString(values, TagColumns.codeColumn, tag.getCode());
        ValueBinder.putString(values, TagColumns.labelColumn, tag.getLabel());
        ValueBinder.putString(values, TagColumns.valueColumn, tag.getValue());
        ValueBinder.putString(values, TagColumns.hintColumn, tag.getHint());
        ValueBinder.putLong(values, TagColumns.sortOrderColumn, tag.getSortOrder());
        return values;
    }

    public static Choice findTag(
            Context context,
            LogEntry entry,
            String code,
            Long sortOrder) {
        // the code is bound as an argument rather than concatenated into the SQL
        String expr = TagColumns.ownerIdColumn + "=" + String.valueOf(entry.getRowId()) +
                " AND " + TagColumns.codeColumn + "=?" +
                " AND " + TagColumns.sortOrderColumn +
                (sortOrder == null ? " IS NULL" : "=" + sortOrder);
        CursorReader cursor = QueryRunner.queryWhereClause(context,
                table, TagColumns.columns, expr, new String[]{String.valueOf(code)}, 1L);
        try {
            Choice tag;
            // Returns null when no row matches.
            if (cursor.isEmpty()) {
                tag = null;
            } else {
                cursor.moveFirst();
                tag = readTag(cursor);
            }
            return tag;
        } finally {
            cursor.close();
        }
    }

    /**
     * Same filter as findTag, but reads every matching row into a list.
     */
    public static List<Choice> queryTags(
            Context context,
            LogEntry entry,
            String code,
            Long sortOrder) throws SurveyErrors.SurveyException {
        String expr = TagColumns.ownerIdColumn + "=" + String.valueOf(entry.getRowId()) +
                " AND " + TagColumns.codeColumn + "=?" +
                " AND " + TagColumns.sortOrderColumn +
                (sortOrder == null ? " IS NULL" : "=" + sortOrder);

        CursorReader cursor = QueryRunner.queryWhereClause(context, table,
                TagColumns.columns, expr, new String[]{String.valueOf(code)}, 0L);

        try {
            List<Choice> tags = readTags(cursor);
            return tags;
        } catch (Exception ex) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEREADERROR, ex);
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts the choice and copies the new row id into its choice id.
     */
    public static void saveTag(Context context, Choice tag) {
        long rowId = QueryRunner.insert(context, table, toValues(tag));
        tag.setChoiceId(rowId);
    }
}
