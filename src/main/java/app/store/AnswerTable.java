package app.store;

import android.content.Context;

import app.data.ResourceDao;
import app.res.SurveyErrors.SurveyException;
import survey.model.Answer;
import survey.model.Session;

/**
 * The items (Answer) of the select lists. An item row belongs to the select list row in its question id.
 */
public class AnswerTable {
    public static final TableName table = new TableName("CIXVOTMFRE");

    public static class Columns {
        protected static final Column idColumn = new Column(table, "ZMGKAWQHYP", "INTEGER PRIMARY KEY AUTOINCREMENT");
        /** Row id of the select list (Answer.questionId). */
        public static final Column joinKeyColumn = new Column(table, "FOEYBLUJRS", "INTEGER NOT NULL");
        /** Position of the item in its list (Answer.sessionId). */
        protected static final Column indexColumn = new Column(table, "QHWNVDXKGT", "INTEGER NOT NULL");
        protected static final Column valueColumn = new Column(table, "UBJSZRCELM", "NVARCHAR NOT NULL");
        public static Column[] allColumns = new Column[]{idColumn, joinKeyColumn, indexColumn, valueColumn};
        static final String insertSql = "INSERT INTO " + table + " (" + joinKeyColumn + "," + indexColumn + ","
                + valueColumn + ") VALUES (?, ?, ?)";
    }

    /** Deletes the items of a select list with the list. */
    public static class Triggers {
        public final static String createTriggerSql = "CREATE TRIGGER " + SessionTable.table + "_cu DELETE ON "
                + SessionTable.table + " BEGIN " +
                SchemaSql.buildDeleteTriggerSql(table, Columns.joinKeyColumn, SessionTable.Columns.idColumn) +
                "END";
        public final static String dropTriggerSql = "DROP TRIGGER IF EXISTS " + SessionTable.table + "_cu";
    }

    public static class AnswerBatch extends StatementWriter implements ResourceDao.ResourceCallback {
        @Override
        public String buildSql() {
            return Columns.insertSql;
        }

        @Override
        public void onResource(Session session, long index, String value) throws SurveyException {
            bindLong(1, session.getAccountId());
            bindLong(2, index);
            bindString(3, value);
            execute();
        }
    }

    public static Answer[] loadAnswers(Context context, Session session) throws SurveyException {
        CursorReader reader = QueryRunner.queryWhereOrdered(context, table, Columns.allColumns,
                new Column[]{Columns.joinKeyColumn}, new String[]{String.valueOf(session.getAccountId())}, 0,
                Columns.indexColumn, false);
        try {
            Answer[] rows = new Answer[reader.getCount()];
            if (!reader.isEmpty()) {
                reader.moveFirst();
                int index = 0;
                do {
                    Answer answer = new Row(reader.getLong(Columns.indexColumn), reader.getLong(Columns.joinKeyColumn),
                            reader.getString(Columns.valueColumn));
                    answer.setAnswerId(reader.getLong(Columns.idColumn));
                    rows[index++] = answer;
                } while (reader.moveNext());
            }
            return rows;
        } finally {
            reader.close();
        }
    }

    public static void delete(Context context, Answer answer) {
        QueryRunner.deleteByColumns(context, table, new Column[]{Columns.joinKeyColumn, Columns.indexColumn},
                new String[]{String.valueOf(answer.getQuestionId()), String.valueOf(answer.getSessionId())});
    }

    private static class Row extends Answer {
        Row(long index, long listId, String value) {
            super(index, listId, value);
        }
    }
}
