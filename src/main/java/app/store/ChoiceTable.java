package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.res.SurveyErrors.SurveyException;
import survey.model.SurveyEntry;

/**
 * The stored surveys (SurveyEntry). The row id is kept in the survey's server id, the survey's own id
 * in its start time.
 */
public class ChoiceTable {
    public static final TableName table = new TableName("RXUDKOPWSA");

    public static class Columns {
        public static final Column idColumn = new Column(table, "EHJMYQZFCT", "INTEGER PRIMARY KEY AUTOINCREMENT");
        protected static final Column surveyIdColumn = new Column(table, "WKQAFNBRUG", "INTEGER NOT NULL");
        protected static final Column endTimeColumn = new Column(table, "SLXHCEVDOM", "INTEGER NOT NULL DEFAULT 0");
        protected static final Column titleColumn = new Column(table, "PYTNZRIKGA", "NVARCHAR NOT NULL");
        protected static final Column lastModifiedColumn = new Column(table, "BJOUWMHXLQ", "INTEGER NOT NULL DEFAULT 0");
        protected static final Column hasDataColumn = new Column(table, "NCZGSTAEUV", "INTEGER NOT NULL DEFAULT 0");
        protected static final Column enabledColumn = new Column(table, "QDMIRYOHKF", "INTEGER NOT NULL DEFAULT 0");
        protected static final Column requiredColumn = new Column(table, "VGLAEWBJXN", "INTEGER NOT NULL DEFAULT 0");
        protected static final Column visibleColumn = new Column(table, "HMUXPZKCRS", "INTEGER NOT NULL DEFAULT 0");
        protected static final Column pageCountColumn = new Column(table, "ZTEBNQLWGY", "INTEGER NOT NULL DEFAULT 0");
        protected static final Column questionCountColumn = new Column(table, "AOFKJDVUMI", "INTEGER NOT NULL DEFAULT 0");
        protected static final Column lockedColumn = new Column(table, "KSYRCGHNTE", "INTEGER NOT NULL DEFAULT 0");
        protected static final Column archivedColumn = new Column(table, "UWIDLBQPZO", "INTEGER NOT NULL DEFAULT 0");
        protected static final Column currentPageColumn = new Column(table, "GXNVOMAFYJ", "INTEGER NOT NULL DEFAULT -1");
        protected static final Column currentQuestionColumn = new Column(table, "OJCPYSWKHB", "INTEGER NOT NULL DEFAULT -1");
        protected static final Column lastAnswerColumn = new Column(table, "ITQZEXRNLD", "INTEGER NOT NULL DEFAULT -1");
        protected static final Column statusColumn = new Column(table, "DRBWHVJUCK", "INTEGER NOT NULL DEFAULT 0");
        protected static final Column nameColumn = new Column(table, "YEOMSQDPAL", "NVARCHAR");
        protected static final Column subtitleColumn = new Column(table, "CNKTVGXZHW", "NVARCHAR");
        protected static final Column urlColumn = new Column(table, "MVAPLJRUOE", "NVARCHAR");
        protected static final Column versionColumn = new Column(table, "FBYGKNHIQS", "INTEGER");
        protected static final Column checksumColumn = new Column(table, "LUSEDWTMCX", "NVARCHAR");
        protected static final Column pathColumn = new Column(table, "TIGRZYNBVF", "NVARCHAR");
        public static Column[] allColumns = new Column[]{idColumn, surveyIdColumn, endTimeColumn, titleColumn,
                lastModifiedColumn, hasDataColumn, enabledColumn, requiredColumn, visibleColumn, pageCountColumn,
                questionCountColumn, lockedColumn, archivedColumn, currentPageColumn, currentQuestionColumn,
                lastAnswerColumn, statusColumn, nameColumn, subtitleColumn, urlColumn, versionColumn, checksumColumn,
                pathColumn};
    }

    /** Deletes the screens, settings, select lists and alerts of a survey with the survey. */
    public static class Triggers {
        public final static String createTriggerSql = "CREATE TRIGGER " + table + "_cu DELETE ON " + table + " BEGIN " +
                SchemaSql.buildDeleteTriggerSql(JoinedTable.table, JoinedTable.Columns.sectionIdColumn, Columns.idColumn) +
                SchemaSql.buildDeleteTriggerSql(LinkTable.table, LinkTable.Columns.surveyIdColumn, Columns.idColumn) +
                SchemaSql.buildDeleteTriggerSql(SessionTable.table, SessionTable.Columns.surveyIdColumn, Columns.idColumn) +
                SchemaSql.buildDeleteTriggerSql(PageTable2.table, PageTable2.Columns.userId, Columns.idColumn) +
                "END";
        public final static String dropTriggerSql = "DROP TRIGGER IF EXISTS " + table + "_cu";
    }

    private static ContentValues toValues(SurveyEntry item) throws SurveyException {
        ContentValues values = new ContentValues();
        ValueBinder.putRequiredLong(values, Columns.surveyIdColumn, item.getStartTime());
        ValueBinder.putRequiredLong(values, Columns.endTimeColumn, item.getEndTime());
        ValueBinder.putRequiredString(values, Columns.titleColumn, item.getTitle());
        ValueBinder.putRequiredLong(values, Columns.lastModifiedColumn, item.getLastModified());
        ValueBinder.putBoolean(values, Columns.hasDataColumn, item.hasDataFlag());
        ValueBinder.putBoolean(values, Columns.enabledColumn, item.isEnabled());
        ValueBinder.putBoolean(values, Columns.requiredColumn, item.isRequired());
        ValueBinder.putBoolean(values, Columns.visibleColumn, item.isVisible());
        ValueBinder.putRequiredInteger(values, Columns.pageCountColumn, item.getPageCount());
        ValueBinder.putRequiredInteger(values, Columns.questionCountColumn, item.getQuestionCount());
        ValueBinder.putBoolean(values, Columns.lockedColumn, item.isLocked());
        ValueBinder.putBoolean(values, Columns.archivedColumn, item.isArchived());
        ValueBinder.putRequiredInteger(values, Columns.currentPageColumn, item.getCurrentPage());
        ValueBinder.putRequiredInteger(values, Columns.currentQuestionColumn, item.getCurrentQuestion());
        ValueBinder.putRequiredInteger(values, Columns.lastAnswerColumn, item.getLastAnswerIndex());
        ValueBinder.putRequiredInteger(values, Columns.statusColumn, SurveyEntry.codeFromStatus(item.getStatus()));
        ValueBinder.putString(values, Columns.nameColumn, item.getName());
        ValueBinder.putString(values, Columns.subtitleColumn, item.getSubtitle());
        ValueBinder.putString(values, Columns.urlColumn, item.getUrl());
        ValueBinder.putInteger(values, Columns.versionColumn, item.getVersion());
        ValueBinder.putString(values, Columns.checksumColumn, item.getChecksum());
        ValueBinder.putString(values, Columns.pathColumn, item.getPath());
        return values;
    }

    /** Inserts the survey and keeps the new row id in its server id. */
    public static void insert(Context context, SurveyEntry item) throws SurveyException {
        item.setServerId(QueryRunner.insert(context, table, toValues(item)));
    }

    public static boolean update(Context context, SurveyEntry item) throws SurveyException {
        return QueryRunner.updateByColumns(context, table, toValues(item), new Column[]{Columns.idColumn},
                new String[]{String.valueOf(item.getServerId())}) > 0;
    }

    public static boolean delete(Context context, long rowId) throws SurveyException {
        return QueryRunner.deleteByColumns(context, table, new Column[]{Columns.idColumn},
                new String[]{String.valueOf(rowId)}) > 0;
    }

    /** @return the stored survey with the given survey id, or null */
    public static SurveyEntry findBySurveyId(Context context, long surveyId) throws SurveyException {
        SurveyEntry[] rows = readRows(QueryRunner.queryWhere(context, table, Columns.allColumns,
                new Column[]{Columns.surveyIdColumn}, new String[]{String.valueOf(surveyId)}, 1));
        return rows.length == 0 ? null : rows[0];
    }

    /** @return every stored survey, ordered by title */
    public static SurveyEntry[] listAll(Context context) throws SurveyException {
        return readRows(QueryRunner.queryWhereClauseOrdered(context, table, Columns.allColumns, null, null, 0,
                Columns.titleColumn, false));
    }

    /**
     * The stored surveys for other apps (ExternalProvider): survey id, title and availability under fixed
     * column aliases.
     */
    public static Cursor querySurveySummaries(Context context, String[] projection, String sortOrder) throws SurveyException {
        return QueryRunner.queryWithOrder(context,
                "(SELECT " + Columns.surveyIdColumn + " AS SurveyId, " + Columns.titleColumn + " AS SurveyName, "
                + Columns.statusColumn + " AS Available FROM " + table + ")",
                projection == null ? new String[]{"SurveyId", "SurveyName", "Available"} : projection, sortOrder);
    }

    private static SurveyEntry[] readRows(CursorReader reader) {
        try {
            SurveyEntry[] rows = new SurveyEntry[reader.getCount()];
            if (!reader.isEmpty()) {
                reader.moveFirst();
                int index = 0;
                do {
                    SurveyEntry entry = new Row(
                            reader.getLong(Columns.surveyIdColumn),
                            reader.getLong(Columns.endTimeColumn),
                            reader.getString(Columns.titleColumn),
                            reader.getLong(Columns.lastModifiedColumn),
                            reader.getBoolean(Columns.hasDataColumn),
                            reader.getBoolean(Columns.enabledColumn),
                            reader.getBoolean(Columns.requiredColumn),
                            reader.getBoolean(Columns.visibleColumn),
                            reader.getInt(Columns.pageCountColumn),
                            reader.getInt(Columns.questionCountColumn),
                            reader.getBoolean(Columns.lockedColumn),
                            reader.getBoolean(Columns.archivedColumn),
                            reader.getInt(Columns.currentPageColumn),
                            reader.getInt(Columns.currentQuestionColumn),
                            reader.getInt(Columns.lastAnswerColumn),
                            SurveyEntry.statusFromCode(reader.getInt(Columns.statusColumn)),
                            reader.getStringOrNull(Columns.nameColumn),
                            reader.getStringOrNull(Columns.subtitleColumn),
                            reader.getStringOrNull(Columns.urlColumn),
                            reader.getIntOrNull(Columns.versionColumn),
                            reader.getStringOrNull(Columns.checksumColumn),
                            reader.getStringOrNull(Columns.pathColumn));
                    entry.setServerId(reader.getLong(Columns.idColumn));
                    rows[index++] = entry;
                } while (reader.moveNext());
            }
            return rows;
        } finally {
            reader.close();
        }
    }

    private static class Row extends SurveyEntry {
        Row(long startTime, long endTime, String title, long lastModified, boolean hasData, boolean enabled,
            boolean required, boolean visible, int pageCount, int questionCount, boolean locked, boolean archived,
            int currentPage, int currentQuestion, int lastAnswerIndex, Status status, String name, String subtitle,
            String url, Integer version, String checksum, String path) {
            super(startTime, endTime, title, lastModified, hasData, enabled, required, visible, pageCount,
                    questionCount, locked, archived, currentPage, currentQuestion, lastAnswerIndex, status, name,
                    subtitle, url, version, checksum, path);
        }
    }
}
