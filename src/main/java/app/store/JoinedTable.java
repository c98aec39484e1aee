package app.store;

import android.content.ContentValues;
import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import survey.model.Link;
import survey.model.Question2;
import survey.model.SurveyEntry;

/**
 * The screens (Question2) of the stored surveys. The row id is kept in the screen's parent id.
 */
public class JoinedTable {
    public static final TableName table = new TableName("QMWTRKZBNA");

    public static class Columns {
        public static final Column idColumn = new Column(table, "HZQPLDNWVB", "INTEGER PRIMARY KEY AUTOINCREMENT");
        /** Server id of the survey that holds the screen (Question2.sectionId). */
        public static final Column sectionIdColumn = new Column(table, "XKRFMTBQCA", "INTEGER NOT NULL");
        /** The screen's own id (Question2.pageId). */
        public static final Column surveyIdColumn = new Column(table, "LVNCQJWEHS", "INTEGER NOT NULL");
        /** Id of the next screen (Question2.order). */
        public static final Column orderColumn = new Column(table, "PGTYAUMDZE", "INTEGER NOT NULL");
        /** Id of the loop container that holds the screen (Question2.rangeStart). */
        public static final Column pageIdColumn = new Column(table, "BDWHNKSVUQ", "INTEGER");
        protected static final Column rangeEndColumn = new Column(table, "RJYEZCOXMT", "INTEGER");
        protected static final Column typeColumn = new Column(table, "NFAKUWPQLD", "NVARCHAR NOT NULL");
        /** Title of the screen (Question2.title), the code that baseline answers are stored under. */
        public static final Column indexColumn = new Column(table, "YSBGVIHTQE", "NVARCHAR");
        protected static final Column descriptionColumn = new Column(table, "CMUOXRLZWA", "NVARCHAR NOT NULL");
        protected static final Column requiredColumn = new Column(table, "WEJTDHBFNC", "INTEGER NOT NULL DEFAULT 0");
        protected static final Column formatColumn = new Column(table, "ZOQIMVGKYR", "NVARCHAR NOT NULL");
        protected static final Column createdAtColumn = new Column(table, "TAHXEJNMSO", "INTEGER");
        protected static final Column updatedAtColumn = new Column(table, "GKDLZUQRIW", "INTEGER");
        protected static final Column deletedColumn = new Column(table, "UVCSPBYKHF", "INTEGER");
        protected static final Column ownerIdColumn = new Column(table, "IMZNRGAEQV", "INTEGER");
        protected static final Column countColumn = new Column(table, "EPWQYCJTUD", "INTEGER NOT NULL DEFAULT 0");
        protected static final Column tagColumn = new Column(table, "SJLOHVXFBK", "NVARCHAR");
        protected static final Column labelColumn = new Column(table, "ODYRMFKWZC", "NVARCHAR NOT NULL DEFAULT ''");
        protected static final Column stateColumn = new Column(table, "KWFBQTNUJY", "NVARCHAR");
        protected static final Column extraColumn = new Column(table, "AVUGZSEMHP", "NVARCHAR");
        public static Column[] allColumns = new Column[]{idColumn, sectionIdColumn, surveyIdColumn, orderColumn,
                pageIdColumn, rangeEndColumn, typeColumn, indexColumn, descriptionColumn, requiredColumn, formatColumn,
                createdAtColumn, updatedAtColumn, deletedColumn, ownerIdColumn, countColumn, tagColumn, labelColumn,
                stateColumn, extraColumn};
    }

    public static class Triggers {
        public final static String createTriggerSql = "CREATE TRIGGER " + table + "_cu DELETE ON " + table + " BEGIN " +
                SchemaSql.buildDeleteTriggerSql(PageDao.table, PageDao.PageColumns.bookIdColumn, Columns.idColumn) +
                SchemaSql.buildDeleteTriggerSql(PageTable.table, PageTable.PageColumns.numberColumn, Columns.idColumn) +
                SchemaSql.buildDeleteTriggerSql(ImageDao.table, ImageDao.ImageColumns.urlColumn, Columns.idColumn) +
                SchemaSql.buildDeleteTriggerSql(PathTable.table, PathTable.Columns.parentIdColumn, Columns.idColumn) +
                "END";
        public final static String dropTriggerSql = "DROP TRIGGER IF EXISTS " + table + "_cu";
    }

    private static ContentValues toValues(Question2 item) throws SurveyException {
        ContentValues values = new ContentValues();
        ValueBinder.putRequiredLong(values, Columns.sectionIdColumn, item.getSectionId());
        ValueBinder.putRequiredLong(values, Columns.surveyIdColumn, item.getPageId());
        ValueBinder.putRequiredLong(values, Columns.orderColumn, item.getOrder());
        ValueBinder.putLong(values, Columns.pageIdColumn, item.getRangeStart());
        ValueBinder.putLong(values, Columns.rangeEndColumn, item.getRangeEnd());
        ValueBinder.putRequiredString(values, Columns.typeColumn, item.getText());
        ValueBinder.putString(values, Columns.indexColumn, item.getTitle());
        ValueBinder.putRequiredString(values, Columns.descriptionColumn, item.getDescription());
        ValueBinder.putBoolean(values, Columns.requiredColumn, item.isRequired());
        ValueBinder.putRequiredString(values, Columns.formatColumn, item.getFormat());
        ValueBinder.putLong(values, Columns.createdAtColumn, item.getMinLength());
        ValueBinder.putLong(values, Columns.updatedAtColumn, item.getDefaultValue());
        ValueBinder.putLong(values, Columns.deletedColumn, item.getLimit());
        ValueBinder.putLong(values, Columns.ownerIdColumn, item.getMaxValue());
        ValueBinder.putRequiredLong(values, Columns.countColumn, item.getMinValue());
        ValueBinder.putString(values, Columns.tagColumn, item.getHint());
        ValueBinder.putRequiredString(values, Columns.labelColumn, item.getLabel());
        ValueBinder.putString(values, Columns.stateColumn, item.getPlaceholder());
        ValueBinder.putString(values, Columns.extraColumn, item.getCaption());
        return values;
    }

    /**
     * Inserts the screen and keeps the new row id in its parent id.
     */
    public static void save(Context context, Question2 item) throws SurveyException {
        item.setParentId(QueryRunner.insert(context, table, toValues(item)));
    }

    private static Question2 readRow(CursorReader reader) {
        return new Row(
                reader.getLong(Columns.idColumn),
                reader.getLong(Columns.surveyIdColumn),
                reader.getLong(Columns.sectionIdColumn),
                reader.getLong(Columns.orderColumn),
                reader.getString(Columns.typeColumn),
                reader.getString(Columns.labelColumn),
                reader.getString(Columns.descriptionColumn),
                reader.getBoolean(Columns.requiredColumn),
                reader.getLong(Columns.countColumn),
                reader.getLongOrNull(Columns.ownerIdColumn),
                reader.getString(Columns.formatColumn),
                reader.getLongOrNull(Columns.createdAtColumn),
                reader.getLongOrNull(Columns.updatedAtColumn),
                reader.getLongOrNull(Columns.deletedColumn),
                reader.getStringOrNull(Columns.indexColumn),
                reader.getStringOrNull(Columns.extraColumn),
                reader.getLongOrNull(Columns.pageIdColumn),
                reader.getLongOrNull(Columns.rangeEndColumn),
                reader.getStringOrNull(Columns.tagColumn),
                reader.getStringOrNull(Columns.stateColumn));
    }

    private static Question2[] readRows(CursorReader reader) {
        try {
            Question2[] rows = new Question2[reader.getCount()];
            if (!reader.isEmpty()) {
                reader.moveFirst();
                int index = 0;
                do {
                    rows[index++] = readRow(reader);
                } while (reader.moveNext());
            }
            return rows;
        } finally {
            reader.close();
        }
    }

    private static Question2 readFirst(CursorReader reader) {
        Question2[] rows = readRows(reader);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * @return every screen of the survey, in the order they were stored
     */
    public static Question2[] selectAll(Context context, SurveyEntry entry) throws SurveyException {
        return readRows(QueryRunner.queryWhereOrdered(context, table, Columns.allColumns,
                new Column[]{Columns.sectionIdColumn}, new String[]{String.valueOf(entry.getServerId())}, 0,
                Columns.idColumn, false));
    }

    /**
     * @return every screen of the survey, sorted by screen id
     */
    public static Question2[] selectSorted(Context context, SurveyEntry entry) throws SurveyException {
        return readRows(QueryRunner.queryWhereOrdered(context, table, Columns.allColumns,
                new Column[]{Columns.sectionIdColumn}, new String[]{String.valueOf(entry.getServerId())}, 0,
                Columns.surveyIdColumn, false));
    }

    /**
     * @return the screens of the survey that carry a media reference in their label
     */
    public static Question2[] selectActive(Context context, SurveyEntry entry) throws SurveyException {
        return readRows(QueryRunner.queryWhereClauseOrdered(context, table, Columns.allColumns,
                Columns.sectionIdColumn.getName() + "=? AND " + Columns.labelColumn.getName() + "<>''",
                new String[]{String.valueOf(entry.getServerId())}, 0, Columns.idColumn, false));
    }

    public static long countByType(Context context, SurveyEntry entry, Question2.QuestionType type) throws SurveyException {
        return QueryRunner.countByColumns(context, table, Columns.idColumn,
                new Column[]{Columns.sectionIdColumn, Columns.typeColumn},
                new String[]{String.valueOf(entry.getServerId()), type.name()});
    }

    /**
     * @return the screen that the path step points at, or null
     */
    public static Question2 findByLink(Context context, Link link) {
        return readFirst(QueryRunner.queryWhere(context, table, Columns.allColumns,
                new Column[]{Columns.idColumn}, new String[]{String.valueOf(link.getParentId())}, 1));
    }

    /**
     * @return the screen of the survey with the given screen id, or null
     */
    public static Question2 findForTime(Context context, SurveyEntry entry, long screenId) {
        return readFirst(QueryRunner.queryWhere(context, table, Columns.allColumns,
                new Column[]{Columns.sectionIdColumn, Columns.surveyIdColumn},
                new String[]{String.valueOf(entry.getServerId()), String.valueOf(screenId)}, 1));
    }

    /**
     * Finds a screen of the loop container with the given id, in the survey of the given screen:
     * the first one stored, or the last one when {@code last} is set.
     */
    public static Question2 updateFlag(Context context, Question2 screen, Long containerId, boolean last) {
        if (containerId == null) {
            return null;
        }
        return readFirst(QueryRunner.queryWhereOrdered(context, table, Columns.allColumns,
                new Column[]{Columns.sectionIdColumn, Columns.pageIdColumn},
                new String[]{String.valueOf(screen.getSectionId()), String.valueOf(containerId)}, 1,
                Columns.idColumn, last));
    }

    public static void delete(Context context, Question2 screen) {
        QueryRunner.deleteByColumns(context, table, new Column[]{Columns.idColumn},
                new String[]{String.valueOf(screen.getParentId())});
    }

    private static class Row extends Question2 {
        Row(long id, long pageId, long sectionId, long order, String text, String label, String description,
            boolean required, long minValue, Long maxValue, String format, Long minLength, Long defaultValue,
            Long limit, String title, String caption, Long rangeStart, Long rangeEnd, String hint,
            String placeholder) {
            super(pageId, sectionId, order, text, label, description, required, minValue, maxValue, format,
                    minLength, defaultValue, limit, title, caption, rangeStart, rangeEnd, hint, placeholder);
            setParentId(id);
        }
    }
}
