/*
 * Stores attachment rows in one SQLite table and reads them back as Attachment objects. Every
 * query filters on the owner column, which holds the response id; queryActiveItems and hasItems
 * also require flags equal to 1, and queryItemsByParent and queryItemsByLink add a match on the
 * parent or key column, using IS NULL when no value is given. readItem and toValues map columns to
 * Attachment fields in both directions, and saveItem and deleteItem write through toValues.
 * ImageDao joins on this table's parent id column, and ItemIndex indexes the owner column all the
 * queries use.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import app.res.SurveyErrors;
import lombok.SneakyThrows;
import survey.model.Attachment;
import survey.model.Question;
import survey.model.Response;
import survey.model.Sample;

public class ItemDao {
    public static final TableName table = new TableName("CFRACUAFRG");

    public static class ItemColumns {
        public static final Column idColumn = new Column(table, "QDYEJRTUAF", "INTEGER PRIMARY KEY AUTOINCREMENT");
        public static final Column ownerIdColumn = new Column(table, "CKERMMYCMZ", "INTEGER NOT NULL");
        public static final Column keyColumn = new Column(table, "VGGSCZJGSA", "INTEGER");
        public static final Column parentIdColumn = new Column(table, "YPEXAMUYYT", "INTEGER");
        /**
         * Holds the flag as an integer; the queries treat the value 1 as set.
         */
        public static final Column flagsColumn = new Column(table, "FWFHRBRGWK", "INTEGER NOT NULL DEFAULT 0");
        public static final Column nameColumn = new Column(table, "QPKRIBJRFR", "NVARCHAR NOT NULL");
        public static final Column titleColumn = new Column(table, "LXWNVYOVDU", "NVARCHAR NOT NULL");
        public static final Column stateColumn = new Column(table, "KCNSHYXASF", "INTEGER NOT NULL DEFAULT 0");
        public static final Column noteColumn = new Column(table, "PXJGNCGGTA", "NVARCHAR");
        public static final Column extraColumn = new Column(table, "GFQAOXBGGE", "NVARCHAR");
        public static final Column ratingColumn = new Column(table, "HZVEEWIDQC", "NVARCHAR");
        public static final Column startColumn = new Column(table, "YBSMNBWKCK", "NVARCHAR");
        public static final Column endColumn = new Column(table, "GAWZFGWSNU", "NVARCHAR");
        public static final Column offsetColumn = new Column(table, "GNIYJBMDAK", "NVARCHAR");
        public static final Column scaleColumn = new Column(table, "VNSDJKVFNS", "REAL NOT NULL DEFAULT 0");

        /**
         * Projection for every query here; readItem reads each of these columns.
         */
        public static Column[] allColumns = new Column[]{idColumn, ownerIdColumn, keyColumn, parentIdColumn, flagsColumn,
                nameColumn, titleColumn, stateColumn, noteColumn, extraColumn, ratingColumn,
                startColumn, endColumn, offsetColumn, scaleColumn};
    }

    /**
     * Attachment subtype that also records the database row id as its remote id.
     */
    private static class ItemRecord extends Attachment {
        public ItemRecord(
                long remoteId,
                long localId,
                Long sourceId,
                Long sampleTime,
                boolean isFlagged,
                String mimeName,
                String description,
                long byteSize,
                String sourceName,
                String sourceUri,
                String sourcePath,
                String sampleSource,
                String sampleTitle,
                String sampleStatus,
                float sampleAccuracy) {
            super(localId, sourceId, sampleTime, isFlagged, mimeName, description, byteSize, sourceName, sourceUri, sourcePath, sampleSource, sampleTitle, sampleStatus, sampleAccuracy);
            setRemoteId(remoteId);
        }
    }

    /**
     * The id column becomes the remote id and the owner column the local id; the key and parent id
     * columns are read as nullable longs, and the state column is read as the byte size.
     */
    private static Attachment readItem(CursorReader cursor) {
        return new ItemRecord(
                cursor.getLong(ItemColumns.idColumn),
                cursor.getLong(ItemColumns.ownerIdColumn),
                cursor.getLongOrNull(ItemColumns.keyColumn),
                cursor.getLongOrNull(ItemColumns.parentIdColumn),
                cursor.getBoolean(ItemColumns.flagsColumn),
                cursor.getString(ItemColumns.nameColumn),
                cursor.getString(ItemColumns.titleColumn),
                cursor.getLong(ItemColumns.stateColumn),
                cursor.getStringOrNull(ItemColumns.noteColumn),
                cursor.getStringOrNull(ItemColumns.extraColumn),
                cursor.getStringOrNull(ItemColumns.ratingColumn),
                cursor.getStringOrNull(ItemColumns.startColumn),
                cursor.getStringOrNull(ItemColumns.endColumn),
                cursor.getStringOrNull(ItemColumns.offsetColumn),
                cursor.getFloat(ItemColumns.scaleColumn));
    }

    /**
     * Sized from the row count, so no rows give an empty array; the do-while reads from the first
     * row until moveNext returns false.
     */
    private static Attachment[] readItems(CursorReader cursor) {
        Attachment[] items = new Attachment[cursor.getCount()];
        if (!cursor.isEmpty()) {
            cursor.moveFirst();
            int index = 0;
            do {
                items[index++] = readItem(cursor);
            } while (cursor.moveNext());
        }
        return items;
    }

    /**
     * Leaves out the id column so the same values serve both insert and update by id. Required
     * puts cover the NOT NULL owner, name, title and state columns.
     */
    private static ContentValues toValues(Attachment item) throws SurveyErrors.SurveyException {
        ContentValues values = new ContentValues();
        ValueBinder.putRequiredLong(values, ItemColumns.ownerIdColumn, item.getLocalId());
        ValueBinder.putLong(values, ItemColumns.keyColumn, item.getSourceId());
        ValueBinder.putLong(values, ItemColumns.parentIdColumn, item.getSampleTime());
        ValueBinder.putBoolean(values, ItemColumns.flagsColumn, item.isFlagged());
        ValueBinder.putRequiredString(values, ItemColumns.nameColumn, item.getMimeName());
        ValueBinder.putRequiredString(values, ItemColumns.titleColumn, item.getDescription());
        ValueBinder.putRequiredLong(values, ItemColumns.stateColumn, item.getByteSize());
        ValueBinder.putString(values, ItemColumns.noteColumn, item.getSourceName());
        ValueBinder.putString(values, ItemColumns.extraColumn, item.getSourceUri());
        ValueBinder.putString(values, ItemColumns.ratingColumn, item.getSourcePath());
        ValueBinder.putString(values, ItemColumns.startColumn, item.getSampleSource());
        ValueBinder.putString(values, ItemColumns.endColumn, item.getSampleTitle());
        ValueBinder.putString(values, ItemColumns.offsetColumn, item.getSampleStatus());
        ValueBinder.putFloat(values, ItemColumns.scaleColumn, item.getSampleAccuracy());
        return values;
    }

    /**
     * All attachments of the response, ordered by the id column, with no filter on flags.
     */
    public static Attachment[] queryItems(Context context, Response response) throws SurveyErrors.SurveyException {
        CursorReader cursor =
                QueryRunner.queryWhereOrdered(context, table,
                        ItemColumns.allColumns,
                        new Column[]{ItemColumns.ownerIdColumn},
                        new String[]{String.valueOf(response.getResponseId())},
                        0L, ItemColumns.idColumn, false);
        try {
            Attachment[] items = readItems(cursor);
            return items;
        } finally {
            cursor.close();
        }
    }

    /**
     * Same as queryItems but only rows whose flags column equals 1.
     */
    public static Attachment[] queryActiveItems(Context context, Response response) throws SurveyErrors.SurveyException {
        CursorReader cursor =
                QueryRunner.queryWhereOrdered(context, table,
                        ItemColumns.allColumns,
                        new Column[]{ItemColumns.ownerIdColumn, ItemColumns.flagsColumn},
                        new String[]{String.valueOf(response.getResponseId()), "1"},
                        0L, ItemColumns.idColumn, false);
        try {
            Attachment[] items = readItems(cursor);
            return items;
        } finally {
            cursor.close();
        }
    }

    /**
     * Uses the same owner and flags filter as queryActiveItems but only counts ids, so it is true
     * when at least one flagged row exists.
     */
    public static boolean hasItems(Context context, Response response) throws SurveyErrors.SurveyException {
        String[] values = new String[]{String.valueOf(response.getResponseId()), "1"};
        Column[] columns = new Column[]{ItemColumns.ownerIdColumn, ItemColumns.flagsColumn};
        long countResult = QueryRunner.countByColumns(context, table, ItemColumns.idColumn, columns, values);
        return countResult > 0L;
    }

    public static Attachment[] queryItemsByParent(Context context, Response response, Long sourceId) throws SurveyErrors.SurveyException {
        // For response 12 and source 40 the clause is owner=? AND parent=? with arguments 12 and
        // 40; for a null source it is owner=? AND parent IS NULL with only 12.
        String expr = ItemColumns.ownerIdColumn.toString() + "=? AND " +
                ItemColumns.parentIdColumn +
                (sourceId == null ? " IS NULL" : "=?");
        String[] values;
        // The number of arguments must match the number of placeholders, so the null branch binds
        // only the response id.
        if (sourceId == null) {
            values = new String[]{String.valueOf(response.getResponseId())};
        } else {
            values = new String[]{String.valueOf(response.getResponseId()), String.valueOf(sourceId)};
        }
        CursorReader cursor = QueryRunner.queryWhereClauseOrdered(context, table,
                ItemColumns.allColumns, expr, values, 0L, ItemColumns.idColumn, false);
        try {
            Attachment[] items = readItems(cursor);
            return items;
        } finally {
            cursor.close();
        }
    }

    /**
     * A null sample selects items with no parent; otherwise the sample's recorded time is matched,
     * the same value ImageDao stores in its item id column and joins to this parent id column.
     */
    public static Attachment[] queryItemsByKey(Context context, Response response, Sample sample) throws SurveyErrors.SurveyException {
        if (sample == null) {
            return queryItemsByParent(context, response, null);
        }
        return queryItemsByParent(context, response, sample.getRecordedAt());
    }

    /**
     * Lombok's SneakyThrows lets the checked exception from the query pass out without a throws
     * clause.
     */
    @SneakyThrows
    public static Attachment[] queryItemsByLink(Context context, Response response, Question question) {
        // Same shape as queryItemsByParent, but matches the key column against the question id, or
        // IS NULL when no question is given.
        String expr = ItemColumns.ownerIdColumn + "=? AND " +
                ItemColumns.keyColumn +
                (question == null ? " IS NULL" : "=?");
        String[] values;
        if (question == null) {
            values = new String[]{String.valueOf(response.getResponseId())};
        } else {
            values = new String[]{String.valueOf(response.getResponseId()), String.valueOf(question.getQuestionId())};
        }

        CursorReader cursor =
                QueryRunner.queryWhereClauseOrdered(context, table, ItemColumns.allColumns, expr,
                        values,
                        0L, ItemColumns.idColumn, false);
        try {
            Attachment[] items = readItems(cursor);
            return items;
        } finally {
            cursor.close();
        }
    }

    /**
     * Rewrites every column of the row whose id equals the item's remote id with the item's
     * current values; returns true when at least one row changed.
     */
    public static boolean deleteItem(Context context, Attachment item) throws SurveyErrors.SurveyException {
        ContentValues values = toValues(item);
        int result = QueryRunner.updateByColumns(context, table, values, new Column[]{ItemColumns.idColumn}, new String[]{String.valueOf(item.getRemoteId())});
        return result > 0;
    }

    /**
     * Inserts the item and stores the new row id as its remote id, so later updates by id find
     * this row.
     */
    public static void saveItem(Context context, Attachment item) throws SurveyErrors.SurveyException {
        long rowId = QueryRunner.insert(context, table, toValues(item));
        item.setRemoteId(rowId);
    }

    public static class ItemIndex {
        protected static void dropIndex(SQLiteDatabase db) {
            db.execSQL("DROP INDEX IF EXISTS ix_AR001");
        }

        protected static void createIndex(SQLiteDatabase db) {
            // Indexes the owner column, which every query in this class filters on.
            String sql = "CREATE INDEX ix_AR001 ON " + table +
                    "(" + ItemColumns.ownerIdColumn.getName() + ")";
            db.execSQL(sql);
        }
    }
}
