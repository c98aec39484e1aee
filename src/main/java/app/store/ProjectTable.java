package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Timestamp;

import app.res.SurveyErrors.SurveyException;
import survey.model.Response;
import survey.model.SurveyResult;

/**
 * The screen results (Response) of the survey results. A row owns the answer rows of store.ItemDao.
 */
public class ProjectTable {
    public static final TableName table = new TableName("FHQZRDUWYT");

    public static class ProjectColumns {
        public static final Column idColumn = new Column(table, "NBVQZSKELA", "INTEGER PRIMARY KEY AUTOINCREMENT");
        /** Row id of the survey result (Response.formId). */
        public static final Column remoteIdColumn = new Column(table, "JWCXUYDMRO", "INTEGER NOT NULL");
        /** Screen id (Response.pageId). */
        public static final Column surveyIdColumn = new Column(table, "PKTHELNZGI", "INTEGER NOT NULL");
        public static final Column activeColumn = new Column(table, "ZDROWQAVMC", "INTEGER NOT NULL DEFAULT 0");
        /** Loop iteration (Response.duration). */
        public static final Column textColumn = new Column(table, "SYELGBXKFU", "INTEGER");
        public static final Column createdAtColumn = new Column(table, "UCMKIOVTPB", "TIMESTAMP");
        public static final Column updatedAtColumn = new Column(table, "EIFXAPJSQW", "NVARCHAR");
        public static final Column sortOrderColumn = new Column(table, "GLAQNYHWDT", "NVARCHAR");
        public static final Column statusIdColumn = new Column(table, "MQTJVCZREO", "NVARCHAR");
        public static final Column projectIdColumn = new Column(table, "VYOBSHKMLN", "NVARCHAR");
        public static final Column ownerIdColumn = new Column(table, "HRXEGWPUIZ", "INTEGER");
        public static Column[] allColumns = new Column[]{idColumn, remoteIdColumn, surveyIdColumn, activeColumn,
                textColumn, createdAtColumn, updatedAtColumn, sortOrderColumn, statusIdColumn, projectIdColumn,
                ownerIdColumn};
    }

    public static class Triggers {
        public final static String createTriggerSql = "CREATE TRIGGER " + table + "_cu DELETE ON " + table + " BEGIN " +
                SchemaSql.buildDeleteTriggerSql(ItemDao.table, ItemDao.ItemColumns.ownerIdColumn, ProjectColumns.idColumn) +
                "END";
        public final static String dropTriggerSql = "DROP TRIGGER IF EXISTS " + table + "_cu";

        protected static void createIndex(SQLiteDatabase db) {
            db.execSQL("CREATE INDEX ix_PRX001 ON " + table + "(" + ProjectColumns.remoteIdColumn.getName() + ")");
        }

        protected static void dropIndex(SQLiteDatabase db) {
            db.execSQL("DROP INDEX IF EXISTS ix_PRX001");
        }
    }

    private static ContentValues toValues(Response item) throws SurveyException {
        ContentValues values = new ContentValues();
        ValueBinder.putRequiredLong(values, ProjectColumns.remoteIdColumn, item.getFormId());
        ValueBinder.putRequiredLong(values, ProjectColumns.surveyIdColumn, item.getPageId());
        ValueBinder.putBoolean(values, ProjectColumns.activeColumn, item.isComplete());
        ValueBinder.putLong(values, ProjectColumns.textColumn, item.getDuration());
        ValueBinder.putTimestamp(values, ProjectColumns.createdAtColumn, item.getTimestamp());
        ValueBinder.putString(values, ProjectColumns.updatedAtColumn, item.getTitle());
        ValueBinder.putString(values, ProjectColumns.sortOrderColumn, item.getLabel());
        ValueBinder.putString(values, ProjectColumns.statusIdColumn, item.getCaption());
        ValueBinder.putString(values, ProjectColumns.projectIdColumn, item.getText());
        ValueBinder.putLong(values, ProjectColumns.ownerIdColumn, item.getScore());
        return values;
    }

    public static void insert(Context context, Response item) throws SurveyException {
        item.setResponseId(QueryRunner.insert(context, table, toValues(item)));
    }

    public static boolean update(Context context, Response item) throws SurveyException {
        return QueryRunner.updateByColumns(context, table, toValues(item), new Column[]{ProjectColumns.idColumn},
                new String[]{String.valueOf(item.getResponseId())}) > 0;
    }

    /**
     * @return the screen result of the survey result for the screen and loop iteration (null: outside a loop)
     */
    public static Response find(Context context, SurveyResult result, long screenId, Long iteration) throws SurveyException {
        String where = ProjectColumns.remoteIdColumn.getName() + "=? AND " + ProjectColumns.surveyIdColumn.getName()
                + "=? AND " + ProjectColumns.textColumn.getName() + (iteration == null ? " IS NULL" : "=" + iteration);
        Response[] rows = readRows(QueryRunner.queryWhereClauseOrdered(context, table, ProjectColumns.allColumns, where,
                new String[]{String.valueOf(result.getRemoteId()), String.valueOf(screenId)}, 1,
                ProjectColumns.idColumn, true));
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * @return the screen results of the survey result in the order they were made
     */
    public static Response[] listFor(Context context, SurveyResult result) throws SurveyException {
        return readRows(QueryRunner.queryWhereOrdered(context, table, ProjectColumns.allColumns,
                new Column[]{ProjectColumns.remoteIdColumn}, new String[]{String.valueOf(result.getRemoteId())}, 0,
                ProjectColumns.idColumn, false));
    }

    private static Response[] readRows(CursorReader reader) {
        try {
            Response[] rows = new Response[reader.getCount()];
            if (!reader.isEmpty()) {
                reader.moveFirst();
                int index = 0;
                do {
                    rows[index++] = new Row(
                            reader.getLong(ProjectColumns.idColumn),
                            reader.getLong(ProjectColumns.remoteIdColumn),
                            reader.getLong(ProjectColumns.surveyIdColumn),
                            reader.getTimestampOrNull(ProjectColumns.createdAtColumn),
                            reader.getBoolean(ProjectColumns.activeColumn),
                            reader.getLongOrNull(ProjectColumns.textColumn),
                            reader.getStringOrNull(ProjectColumns.updatedAtColumn),
                            reader.getStringOrNull(ProjectColumns.sortOrderColumn),
                            reader.getStringOrNull(ProjectColumns.statusIdColumn),
                            reader.getStringOrNull(ProjectColumns.projectIdColumn),
                            reader.getLongOrNull(ProjectColumns.ownerIdColumn));
                } while (reader.moveNext());
            }
            return rows;
        } finally {
            reader.close();
        }
    }

    private static class Row extends Response {
        Row(long id, long formId, long pageId, Timestamp timestamp, boolean complete, Long duration, String title,
            String label, String caption, String text, Long score) {
            super(formId, pageId, timestamp, complete, duration, title, label, caption, text, score);
            setResponseId(id);
        }
    }
}
