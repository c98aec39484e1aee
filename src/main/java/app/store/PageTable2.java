package app.store;

import android.content.ContentValues;
import android.content.Context;

import survey.model.Alert;
import survey.model.Question;
import survey.model.Question2;
import survey.model.Sample;
import app.res.SurveyErrors;

import java.util.ArrayList;
import java.util.List;

/**
 * Database table storing {@link Alert} rows.
 */
public class PageTable2 {
    /**
     * The bare table name. TableName.toString returns it, so it can be concatenated straight into
     * the join and trigger SQL below.
     */
    public static final TableName table    = new TableName("BMZSVLBBTV");

    /**
     * list of table column names
     */
    public static class Columns {

        /**
         * Each column carries its table, so getQualifiedName can be used where a join would make
         * bare names ambiguous. The type strings go verbatim into CREATE TABLE.
         */
        protected static final Column id                = new Column(table, "CZUUKCUTXZ", "INTEGER PRIMARY KEY AUTOINCREMENT");
        protected static final Column bookId            = new Column(table, "OERMVJIBHD", "INTEGER NOT NULL");
        protected static final Column userId            = new Column(table, "FZDQKWMVPE", "INTEGER NOT NULL");
        protected static final Column pageNumber        = new Column(table, "ZPZGHVAQMS", "INTEGER");
        protected static final Column lastReadTime      = new Column(table, "LRNHGMRKFX", "INTEGER");
        protected static final Column deletedTime       = new Column(table, "YYKIDKAHJD", "INTEGER");
        protected static final Column syncState         = new Column(table, "MFIAXVGINL", "INTEGER NOT NULL");
        protected static final Column title             = new Column(table, "DEVREKYABY", "NVARCHAR NOT NULL");
        protected static final Column createdTime       = new Column(table, "AJNNGNRBHV", "INTEGER NOT NULL");
        /**
         * The DEFAULT '' allows this NOT NULL column to be added with ALTER TABLE ADD COLUMN to a
         * table that already has rows; SQLite rejects NOT NULL without a non-null default there.
         */
        protected static final Column note              = new Column(table, "LJKVNAVASD", "NVARCHAR NOT NULL DEFAULT ''");

        /**
         * readRow reads note, so every query whose cursor goes through readAll must select
         * allColumns. baseColumns lacks note.
         */
        public static Column allColumns[]      = { id, bookId, userId, pageNumber, lastReadTime, deletedTime, syncState, title, createdTime, note };
        public static Column baseColumns[]     = { id, bookId, userId, pageNumber, lastReadTime, deletedTime, syncState, title, createdTime };

    }

    /**
     * Get the rows joined to the given book's parent and page that are neither deleted nor read.
     *
     * @param book - book providing the parent id and page id
     * @return a list of matching rows ordered by id.
     * @throws SurveyErrors.SurveyException if the query fails
     */
    public static List<Alert> loadPagesForBook(Context context, Question2 book) throws SurveyErrors.SurveyException {
        // Inner join: an alert appears only if a JoinedTable row's section id equals its userId.
        final String from = PageTable2.table +
                " INNER JOIN " + JoinedTable.table + " ON " + JoinedTable.Columns.sectionIdColumn.getQualifiedName() +
                " = " + PageTable2.Columns.userId.getQualifiedName();

        final String where = JoinedTable.Columns.idColumn.getQualifiedName()+"=? AND "+
                PageTable2.Columns.pageNumber.getQualifiedName()+"=? AND "+
                PageTable2.Columns.deletedTime.getQualifiedName()+" IS NULL  AND "+
                PageTable2.Columns.lastReadTime.getQualifiedName()+" IS NULL";

        // Arguments bind in order to the two placeholders: parent id, then page id. Limit 0 means
        // no LIMIT; rows are ascending by id.
        final CursorReader cursor = QueryRunner.queryTableOrdered(context, from, PageTable2.Columns.allColumns, where, new String[]{
                String.valueOf(book.getParentId()), String.valueOf(book.getPageId())
        }, 0, PageTable2.Columns.id, false);

        // The cursor is closed even when reading a row throws.
        try {
            return readAll(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Get book pages having the param ids that are neither deleted nor read.
     *
     * @param sectionId - section id
     * @param pageId - page id
     * @return a list of matching rows ordered by creation time.
     * @throws SurveyErrors.SurveyException if the query fails
     */
    public static List<Alert> findByIds(Context context, long sectionId, long pageId) throws SurveyErrors.SurveyException {
        final String from = PageTable2.table.getName();

        // Same filter as loadPagesForBook, but matched on userId directly with no join, and
        // ordered by creation time.
        final String where = PageTable2.Columns.userId.getQualifiedName()+"=? AND "+
                PageTable2.Columns.pageNumber.getQualifiedName()+"=? AND "+
                PageTable2.Columns.deletedTime.getQualifiedName()+" IS NULL  AND "+
                PageTable2.Columns.lastReadTime.getQualifiedName()+" IS NULL";

        final CursorReader cursor = QueryRunner.queryTableOrdered(context, from, PageTable2.Columns.allColumns, where, new String[]{
                String.valueOf(sectionId), String.valueOf(pageId)
        }, 0, PageTable2.Columns.createdTime, false);

        try {
            return readAll(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Get book pages by section id and page id
     *
     * @param book - book providing the section id and page id
     * @return a list of matching rows ordered by creation time.
     * @throws SurveyErrors.SurveyException if the query fails
     */
    public static List<Alert> findByOwner(Context context, Question2 book) throws SurveyErrors.SurveyException {
        final String from = PageTable2.table.getName();
        // Unlike findByIds, this has no deleted or read filter, so those rows are returned too.
        String where = PageTable2.Columns.userId.getQualifiedName()+"=? AND "+
                PageTable2.Columns.pageNumber.getQualifiedName()+"=?";

        final CursorReader cursor = QueryRunner.queryTableOrdered(context, from, PageTable2.Columns.allColumns, where, new String[]{
                String.valueOf(book.getSectionId()), String.valueOf(book.getPageId())
        }, 0, PageTable2.Columns.createdTime, false);

        try {
            return readAll(cursor);
        } finally {
            cursor.close();
        }
    }



    /**
     * Get the rows of a section and page joined to items matching the given question and entry.
     *
     * @param section - provides the section id and page id
     * @param question - question to match, or null to match items without question
     * @param entry - entry to match, or null to match items without recorded time
     * @return a list of matching rows ordered by creation time.
     * @throws SurveyErrors.SurveyException if the query fails
     */
    public static List<Alert> findByFilter(Context context, Question2 section, Question question, Sample entry) throws SurveyErrors.SurveyException {
        // Joins the items whose sortOrder column holds this table's row id.
        final String from = PageTable2.table +
                " INNER JOIN " + ItemTable.table + " ON " + ItemTable.Columns.sortOrderColumn.getQualifiedName() +
                " = " + PageTable2.Columns.id.getQualifiedName();

        // Values are written into the SQL text, so no selection arguments are passed below. A null
        // question matches items whose label IS NULL. A null entry matches items whose subject id
        // IS NULL.
        String where = PageTable2.Columns.userId.getQualifiedName() + " = " + String.valueOf(section.getSectionId()) +
                " AND " + PageTable2.Columns.pageNumber.getQualifiedName() + " = " + String.valueOf(section.getPageId()) +
                " AND "+ ItemTable.Columns.labelColumn.getQualifiedName()+
                ( question == null ? " IS NULL " :  " = " + String.valueOf(question.getQuestionId()) ) +
                " AND "+ ItemTable.Columns.subjectIdColumn.getQualifiedName()+
                ( entry != null ? " = " + String.valueOf(entry.getRecordedAt()) : " IS NULL " );

        final CursorReader cursor = QueryRunner.queryTableOrdered(context, from, PageTable2.Columns.allColumns, where, null, 0, PageTable2.Columns.createdTime, false);

        try {
            return readAll(cursor);
        } finally {
            cursor.close();
        }

    }


    /**
     * SQL to create and drop the delete trigger of this table.
     */
    public static class Triggers {
        public static final String DROP_TRIGGER_SQL =
                "DROP TRIGGER IF EXISTS " + PageTable2.table + "_cu";

        /**
         * Deleting a row here deletes the SourceTable rows whose width column equals the deleted
         * row's id (old.id). The "_cu" name must match DROP_TRIGGER_SQL.
         */
        public static final String CREATE_TRIGGER_SQL =
                "CREATE TRIGGER " + PageTable2.table + "_cu " + "DELETE ON " + PageTable2.table + " BEGIN " +
                        SchemaSql.buildDeleteTriggerSql(SourceTable.table, SourceTable.Columns.widthColumn, Columns.id) +
                        "END";
    }

    /**
     * Stores the generated row id back on the alert. If the insert fails, an exception is thrown
     * and the id is not set.
     */
    public static void insert(Context context, Alert alert) throws SurveyErrors.SurveyException {
        final long identity = QueryRunner.insert(context, table, toValues(alert));
        alert.setAlertId(identity);
    }


    private static Alert readRow(CursorReader cursor) {

        // Argument order must match the PageRow constructor: note is passed before createdTime.
        return new PageRow(
                cursor.getLong(Columns.id),
                cursor.getLong(Columns.bookId),
                cursor.getLong(Columns.userId),
                cursor.getLongOrNull(Columns.pageNumber),
                cursor.getLongOrNull(Columns.lastReadTime),
                cursor.getLongOrNull(Columns.deletedTime),
                cursor.getInt(Columns.syncState),
                cursor.getString(Columns.title),
                cursor.getString(Columns.note),
                cursor.getLong(Columns.createdTime)
        );
    }

    /**
     * Getter names differ from column names. getSurveyId goes to bookId, getQuestionId to userId,
     * getYesId to pageNumber, getNoId to lastReadTime and getEndId to deletedTime. getModeCode
     * goes to syncState, getMessage to title, getDelay to createdTime and getTitle to note. A null
     * required value throws before any insert; the three optional values become SQL NULL.
     */
    private static ContentValues toValues(Alert source) throws SurveyErrors.SurveyException {
        // Create a set of column values
        final ContentValues values = new ContentValues();
        ValueBinder.putRequiredLong(values, Columns.bookId, source.getSurveyId());
        ValueBinder.putRequiredLong(values, Columns.userId, source.getQuestionId());
        ValueBinder.putLong(values, Columns.pageNumber, source.getYesId());
        ValueBinder.putLong(values, Columns.lastReadTime, source.getNoId());
        ValueBinder.putLong(values, Columns.deletedTime, source.getEndId());
        ValueBinder.putRequiredInteger(values, Columns.syncState, source.getModeCode());
        ValueBinder.putRequiredString(values, Columns.title, source.getMessage());
        ValueBinder.putRequiredLong(values, Columns.createdTime, source.getDelay());
        ValueBinder.putRequiredString(values, Columns.note, source.getTitle());

        return values;
    }

    private static List<Alert> readAll(CursorReader cursor) {
        final List<Alert> models = new ArrayList<>();
        // An empty cursor yields an empty list, never null.
        if (!cursor.isEmpty()) {
            cursor.moveFirst();
            do {
                models.add(readRow(cursor));

            } while (cursor.moveNext());
        }
        return models;
    }


    private static class PageRow extends Alert {

        /**
         * Alert built from a stored row. The row id is applied through setAlertId after
         * construction, as insert does for new rows.
         */
        public PageRow(
                long identity,
                long bookId,
                long userId,
                Long pageNumber,
                Long lastReadTime,
                Long deletedTime,
                int syncState,
                String title,
                String note,
                long createdTime
        ) {
            super(bookId, userId, pageNumber == null ? null : pageNumber, lastReadTime == null ? null : lastReadTime, deletedTime == null ? null : deletedTime, syncState, title, note, createdTime);

            setAlertId(identity);

        }
    }
}
