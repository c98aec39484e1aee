package app.store;

import android.content.ContentValues;
import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import survey.model.Session;
import survey.model.SurveyEntry;

/**
 * The select lists (Session) of the stored surveys. The row id is kept in the list's account id.
 */
public class SessionTable {
    public static final TableName table = new TableName("WGNXJQOEKC");

    public static class Columns {
        protected static final Column idColumn = new Column(table, "TRZBPMHAKU", "INTEGER PRIMARY KEY AUTOINCREMENT");
        /** Server id of the select list (Session.sessionId). */
        protected static final Column listIdColumn = new Column(table, "DFUSKVYLWO", "INTEGER NOT NULL");
        /** Row id of the survey (Session.startTime). */
        protected static final Column surveyIdColumn = new Column(table, "LQEMCZAXNI", "INTEGER NOT NULL");
        protected static final Column endTimeColumn = new Column(table, "YPHOGTRWBJ", "INTEGER NOT NULL DEFAULT 0");
        protected static final Column tokenColumn = new Column(table, "KAVWNUEQZS", "NVARCHAR NOT NULL");
        public static Column[] allColumns = new Column[]{idColumn, listIdColumn, surveyIdColumn, endTimeColumn, tokenColumn};
    }

    private static ContentValues toValues(Session item) throws SurveyException {
        ContentValues values = new ContentValues();
        ValueBinder.putRequiredLong(values, Columns.listIdColumn, item.getSessionId());
        ValueBinder.putRequiredLong(values, Columns.surveyIdColumn, item.getStartTime());
        ValueBinder.putRequiredLong(values, Columns.endTimeColumn, item.getEndTime());
        ValueBinder.putRequiredString(values, Columns.tokenColumn, item.getToken());
        return values;
    }

    public static void save(Context context, Session item) throws SurveyException {
        item.setAccountId(QueryRunner.insert(context, table, toValues(item)));
    }

    /**
     * @return the select list of the survey with the given list id, or null
     */
    public static Session findByTime(Context context, SurveyEntry entry, long listId) {
        CursorReader reader = QueryRunner.queryWhere(context, table, Columns.allColumns,
                new Column[]{Columns.surveyIdColumn, Columns.listIdColumn},
                new String[]{String.valueOf(entry.getServerId()), String.valueOf(listId)}, 1);
        try {
            if (reader.isEmpty()) {
                return null;
            }
            reader.moveFirst();
            Session session = new Row(reader.getLong(Columns.listIdColumn), reader.getLong(Columns.surveyIdColumn),
                    reader.getLong(Columns.endTimeColumn), reader.getString(Columns.tokenColumn));
            session.setAccountId(reader.getLong(Columns.idColumn));
            return session;
        } finally {
            reader.close();
        }
    }

    public static void remove(Context context, Session session) {
        QueryRunner.deleteByColumns(context, table, new Column[]{Columns.idColumn},
                new String[]{String.valueOf(session.getAccountId())});
    }

    private static class Row extends Session {
        Row(long listId, long surveyId, long endTime, String token) {
            super(listId, surveyId, endTime, token);
        }
    }
}
