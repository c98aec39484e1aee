/*
 * Stores page rows that pair a question's parent id with a url and path text, and reads them back
 * as Attribute objects. PageInsertStatement writes rows from RuleStore callbacks and savePage
 * inserts a single Attribute through toValues. loadPages lists a question's pages, findPage looks
 * up one page by attribute kind, and queryPages joins JoinedTable to find the pages of one section
 * whose url names the image URL kind. Url matches ignore letter case.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import app.data.RuleStore;
import app.res.SurveyErrors;
import lombok.SneakyThrows;
import survey.model.Attribute;
import survey.model.AttributeLookup;
import survey.model.Question2;
import survey.model.SurveyEntry;

public class PageDao {

    public static final TableName table = new TableName("WOJAJAAYHJ");

    public static class PageColumns {
        protected static final Column idColumn = new Column(table, "HWZLVATPEG", "INTEGER PRIMARY KEY AUTOINCREMENT");
        public static final Column bookIdColumn = new Column(table, "TSFRCSDMNR", "INTEGER NOT NULL");
        protected static final Column urlColumn = new Column(table, "TIPBXPPLZN", "NVARCHAR NOT NULL");
        protected static final Column pathColumn = new Column(table, "ODNKKGLVCM", "NVARCHAR NOT NULL");

        public static Column[] columns = new Column[]{idColumn, bookIdColumn, urlColumn, pathColumn};

        /**
         * The id column is omitted so SQLite assigns it; placeholders 1 to 3 follow the column
         * order that PageInsertStatement binds.
         */
        public static final String insertSql = "INSERT INTO " + table + " (" +
                bookIdColumn + "," + urlColumn + "," + pathColumn +
                ") VALUES (?, ?, ?)";
    }

    /**
     * Writes one page row per rule the store reports, keyed by the question's parent id.
     */
    public static class PageInsertStatement extends StatementWriter implements RuleStore.RuleCallback {
        @Override
        public void onRule(Question2 question, String urlPart, String pathPart)
                throws SurveyErrors.SurveyException {
            bindLong(1, question.getParentId());
            bindString(2, urlPart);
            bindString(3, pathPart);
            execute();
        }

        @Override
        public String buildSql() {
            return PageColumns.insertSql;
        }
    }

    /**
     * Attribute subtype that also carries the database row id as its attribute id.
     */
    private static class PageRecord extends Attribute {
        protected PageRecord(
                long remoteId,
                long parentId,
                String url,
                String path) {
            super(parentId, url, path);
            setAttributeId(remoteId);
        }
    }

    private static Attribute readPage(CursorReader cursor) {
        Attribute page = new PageRecord(
                cursor.getLong(PageColumns.idColumn),
                cursor.getLong(PageColumns.bookIdColumn),
                cursor.getString(PageColumns.urlColumn),
                cursor.getString(PageColumns.pathColumn));
        return page;
    }

    private static Attribute[] readPages(CursorReader cursor) {
        Attribute[] pages = new Attribute[cursor.getCount()];
        if (!cursor.isEmpty()) {
            cursor.moveFirst();
            int index = 0;
            do {
                pages[index++] = readPage(cursor);
            } while (cursor.moveNext());
        }
        return pages;
    }

    /**
     * The question id goes to the book column, the value to url and the raw value to path; all
     * three are required because the columns are NOT NULL.
     */
    private static ContentValues toValues(Attribute page) {
        ContentValues values = new ContentValues();
        ValueBinder.putRequiredLong(values, PageColumns.bookIdColumn, page.getQuestionId());
        ValueBinder.putRequiredString(values, PageColumns.urlColumn, page.getValue());
        ValueBinder.putRequiredString(values, PageColumns.pathColumn, page.getRawValue());
        return values;
    }

    /**
     * SneakyThrows passes the query's checked exception out without declaring it; the cursor is
     * still closed in the finally block.
     */
    @SneakyThrows
    public static Attribute[] loadPages(Context context, Question2 book) {
        CursorReader cursor = QueryRunner.queryWhere(context, table,
                PageColumns.columns,
                new Column[]{PageColumns.bookIdColumn},
                new String[]{String.valueOf(book.getParentId())}, 0L);
        try {
            Attribute[] pages = readPages(cursor);
            return pages;
        } finally {
            cursor.close();
        }
    }

    public static Attribute[] queryPages(Context context, SurveyEntry entry) throws SurveyErrors.SurveyException {
        // Joins each page to the JoinedTable row whose id equals the page's book column.
        String tableExpr = table.toString() + " INNER JOIN " + JoinedTable.table.toString() + " ON (" +
                JoinedTable.table + "." + JoinedTable.Columns.idColumn + " = " +
                table.toString() + "." + PageColumns.bookIdColumn.getName() + ")";
        String tableRef = table.toString();
        String joinRef = JoinedTable.table.toString();
        // Two placeholders: the section server id and the attribute name. With server id 5 the
        // query keeps pages in section 5 whose url equals the image URL kind's name ignoring case.
        String expr = joinRef + "." + JoinedTable.Columns.sectionIdColumn +
                "=? AND " + tableRef + "." + PageColumns.urlColumn.getName() +
                " COLLATE nocase =?";
        CursorReader cursor = QueryRunner.queryTableOrdered(
                context,
                tableExpr,
                PageColumns.columns,
                expr,
                new String[]{String.valueOf(entry.getServerId()),
                        AttributeLookup.nameOf(Attribute.AttributeKind.ImageURL)},
                0L, PageColumns.idColumn, false);

        try {
            Attribute[] pages = readPages(cursor);
            return pages;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the first page, by the id column, whose book column equals the question's parent id
     * and whose url equals the name of the given kind ignoring case.
     */
    public static Attribute findPage(Context context, Question2 book, Attribute.AttributeKind location) {
        String expr = PageColumns.bookIdColumn.getName() + "=? AND " +
                PageColumns.urlColumn.getName() + "=? COLLATE NOCASE";
        CursorReader cursor = QueryRunner.queryWhereClauseOrdered(
                context, table,
                PageColumns.columns,
                expr,
                new String[]{String.valueOf(book.getParentId()),
                        AttributeLookup.nameOf(location)},
                1L, PageColumns.idColumn, false);
        try {
            Attribute page;
            // Returns null when no page matches.
            if (cursor.isEmpty()) {
                page = null;
            } else {
                cursor.moveFirst();
                page = readPage(cursor);
            }
            return page;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts the page and stores the new row id as its attribute id.
     */
    public static void savePage(Context context, Attribute page) {
        long rowId = QueryRunner.insert(context, table, toValues(page));
        page.setAttributeId(rowId);
    }
}
