/*
 * Stores rows built from a question's tags and reads them back as Question objects. PageInserter
 * writes one row through a prepared statement on each onTag callback from ClassDao. insertPage,
 * loadPages and deletePage go through QueryRunner instead. The table's own id travels on Question
 * as its parent id: insertPage stores the new id there, and LoadedPage restores it from the id
 * column.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;

import app.data.ClassDao;
import app.res.SurveyErrors.SurveyException;
import survey.model.Question;
import survey.model.Question2;

public class PageTable {
    public static class PageColumns {
        protected static final Column idColumn = new Column(table, "RSRRXWYTER", "INTEGER PRIMARY KEY AUTOINCREMENT");
        protected static final Column baselineIdColumn = new Column(table, "YZQJEPUUPM", "INTEGER NOT NULL");
        protected static final Column nameColumn = new Column(table, "GQFTXMUQLO", "NVARCHAR NOT NULL");
        public static final Column numberColumn = new Column(table, "VIYEEMCTHQ", "INTEGER NOT NULL");
        public static final Column valueColumn = new Column(table, "NVKLJASKJN", "NVARCHAR");
        public static final Column sizeColumn = new Column(table, "VKNLKFNVSF", "NVARCHAR");

        /**
         * This order differs from the declaration order and fixes the cursor positions
         * CursorReader reads from, so number comes before name.
         */
        public static Column[] columns = {idColumn, baselineIdColumn, numberColumn, nameColumn, valueColumn, sizeColumn};

        /**
         * Placeholder order is baseline id, number, name, value, size; onTag binds indexes 1 to 5
         * in exactly that order.
         */
        public static final String insertSql =
                "INSERT INTO " + table + " (" + baselineIdColumn + "," + numberColumn + "," + nameColumn + ","
                + valueColumn + "," + sizeColumn + ") VALUES (?, ?, ?, ?, ?)";
    }

    public static class PageInserter extends StatementWriter implements ClassDao.ClassCallback {
        @Override
        public String buildSql() {
            return PageColumns.insertSql;
        }

        /**
         * Binds itemIndex to the baseline-id column and the item's parent id to the number column.
         * prompt and size may be null, matching their nullable columns. Each call runs the
         * statement once, so one row is written per tag.
         */
        @Override
        public void onTag(Question2 item, long itemIndex, String tag, String prompt, String size) throws SurveyException {
            bindLong(1, itemIndex);
            bindLong(2, item.getParentId());
            bindString(3, tag);
            bindNullableString(4, prompt);
            bindNullableString(5, size);
            execute();
        }
    }

    /**
     * The first argument is the table's id column; it is stored with setParentId after the other
     * values go to the Question constructor.
     */
    private static class LoadedPage extends Question {
        public LoadedPage(long remoteId, long rowId, long surveyId, String name, String prompt, String size) {
            super(rowId, surveyId, name, prompt, size);
            setParentId(remoteId);
        }
    }

    private static Question fromCursor(CursorReader reader) {
        return new LoadedPage(reader.getLong(PageColumns.idColumn),
                reader.getLong(PageColumns.baselineIdColumn),
                reader.getLong(PageColumns.numberColumn),
                reader.getString(PageColumns.nameColumn),
                reader.getStringOrNull(PageColumns.valueColumn),
                reader.getStringOrNull(PageColumns.sizeColumn));
    }

    public static final TableName table = new TableName("YOMIBBIBPZ");

    public static Question[] loadPages(Context context, Question2 question) throws SurveyException {
        // Filters the number column by the question's parent id, ordered by id. The finally block
        // closes the reader even if reading throws.
        CursorReader reader = QueryRunner.queryWhereOrdered(context, table, PageColumns.columns, new Column[]{PageColumns.numberColumn}, new String[]{String.valueOf(question.getParentId())}, 0, PageColumns.idColumn, false);
        try {
            return readAll(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * The id column is omitted so SQLite assigns it. Prompt and hint use putString because their
     * columns allow NULL.
     */
    private static ContentValues toValues(Question question) {
        ContentValues values = new ContentValues();
        ValueBinder.putRequiredLong(values, PageColumns.baselineIdColumn, question.getQuestionId());
        ValueBinder.putRequiredLong(values, PageColumns.numberColumn, question.getSectionId());
        ValueBinder.putRequiredString(values, PageColumns.nameColumn, question.getText());
        ValueBinder.putString(values, PageColumns.valueColumn, question.getPrompt());
        ValueBinder.putString(values, PageColumns.sizeColumn, question.getHint());
        return values;
    }

    private static Question[] readAll(CursorReader cursor) {
        // The array is sized by the row count, and i advances only after moveNext confirms another
        // row, so it never passes the last slot. Zero rows give an empty array.
        Question[] pages = new Question[cursor.getCount()];
        if (!cursor.isEmpty()) {
            cursor.moveFirst();
            int i = 0;
            while (true) {
                pages[i] = fromCursor(cursor);
                if (!cursor.moveNext()) {
                    break;
                }
                i++;
            }
        }
        return pages;
    }

    public static void insertPage(Context context, Question question) {
        // Stores the new row id as the parent id, the same field LoadedPage fills from the id
        // column.
        question.setParentId(QueryRunner.insert(context, table, toValues(question)));
    }

    public static void deletePage(Context context, Question question) {
        // Matches on the question id and section id, the same two values toValues writes to these
        // columns.
        QueryRunner.deleteByColumns(context, table, new Column[]{PageColumns.baselineIdColumn, PageColumns.numberColumn},
                new String[]{String.valueOf(question.getQuestionId()), String.valueOf(question.getSectionId())});
    }
}
