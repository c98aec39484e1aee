/*
 * Stores key/value settings per survey, keyed by the survey's server id. Inserter writes rows
 * through a prepared INSERT with three placeholders, and save inserts one SurveySetting and
 * records its new id. findLink, listLinks and listImageLinks query by survey id and optionally by
 * key. Each of them turns rows into Row objects through readRow, and readRows fills an array sized
 * from the cursor count.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;

import app.data.AssetRepository;
import app.res.SurveyErrors.SurveyException;
import survey.model.SettingKeyLookup;
import survey.model.SurveyEntry;
import survey.model.SurveySetting;

public class LinkTable {
    public final static TableName table = new TableName("IXHCHSYJHZ");

    public static class Columns {
        protected static final Column idColumn = new Column(table, "MEYOZRHPDI", "INTEGER PRIMARY KEY AUTOINCREMENT");
        public static final Column surveyIdColumn = new Column(table, "GZORYNPTGA", "INTEGER NOT NULL");
        protected static final Column keyColumn = new Column(table, "LHBKDWFNZQ", "NVARCHAR NOT NULL");
        protected static final Column valueColumn = new Column(table, "TQHBBKIVJA", "NVARCHAR NOT NULL");
        public static Column[] allColumns = new Column[]{idColumn, surveyIdColumn, keyColumn, valueColumn};
        /**
         * The placeholder order is survey id, key, value, which Inserter.bindInsert relies on when
         * it binds 1, 2 and 3. The id column is omitted so SQLite assigns it.
         */
        public static final String insertSql = "INSERT INTO " + table +
                " (" + surveyIdColumn + "," + keyColumn +
                ","+valueColumn + ") VALUES (?, ?, ?)";
    }

    public static class Inserter extends StatementWriter implements AssetRepository.Binder {

        @Override
        public String buildSql() {
            return Columns.insertSql;
        }

        @Override
        public void bindInsert(SurveyEntry surveyEntry, String key, String value) throws SurveyException {
            bindLong(1, surveyEntry.getServerId());
            bindString(2, key);
            bindString(3, value);
            execute();
        }
    }

    public static SurveySetting findLink(Context context, SurveyEntry surveyEntry,
                                         SurveySetting.Key settingKey) {
        // COLLATE NOCASE makes the key match regardless of letter case. A stored key that differs
        // from SettingKeyLookup's name only in case is still found.
        String queryCondition = Columns.surveyIdColumn.getName() + "=? AND " +
                Columns.keyColumn.getName() + "=? COLLATE NOCASE";
        // Asks for one row ordered by the id column. An empty cursor makes the method return null
        // below.
        CursorReader reader = QueryRunner.queryWhereClauseOrdered(context, table,
                Columns.allColumns, queryCondition, new String[]{
                        String.valueOf(surveyEntry.getServerId()),
                        SettingKeyLookup.nameOf(settingKey)
                }, 1, Columns.idColumn, false);
        if (reader.isEmpty()) {
            reader.close();
            return null;
        }
        reader.moveFirst();
        SurveySetting setting = readRow(reader);
        reader.close();
        return setting;
    }

    public static SurveySetting[] listLinks(Context context, SurveyEntry surveyEntry) throws SurveyException {
        CursorReader reader = QueryRunner.queryWhereOrdered(context, table, Columns.allColumns,
                new Column[]{Columns.surveyIdColumn}, new String[]{
                        String.valueOf(surveyEntry.getServerId())
                }, 0, Columns.idColumn, false);
        try {
            return readRows(reader);
        } finally {
            reader.close();
        }
    }

    public static SurveySetting[] listImageLinks(Context context, SurveyEntry surveyEntry) throws SurveyException {
        // The parentheses keep the OR inside the survey filter. Without them, a row with the
        // second key from any survey would match. Both keys compare case-insensitively.
        String queryCondition = Columns.surveyIdColumn.getName() + "=? AND (" +
                Columns.keyColumn.getName() + " COLLATE nocase =? OR " +
                Columns.keyColumn.getName() + " COLLATE nocase =?)";
        String[] args = new String[]{
                String.valueOf(surveyEntry.getServerId()),
                SettingKeyLookup.nameOf(SurveySetting.Key.BackgroundImageUrl),
                SettingKeyLookup.nameOf(SurveySetting.Key.LockScreenImageUrl)
        };
        // Unlike listLinks, this query sets no ordering, so the rows come back in whatever order
        // SQLite yields.
        CursorReader reader = QueryRunner.queryWhereClause(context, table,
                Columns.allColumns, queryCondition, args, 0);
        try {
            return readRows(reader);
        } finally {
            reader.close();
        }
    }

    private static SurveySetting[] readRows(CursorReader reader) {
        // The array is sized from the cursor count and filled until moveNext fails, so an empty
        // cursor gives a zero-length array rather than null.
        SurveySetting[] links = new SurveySetting[reader.getCount()];
        if (!reader.isEmpty()) {
            reader.moveFirst();
            for (int i = 0; ; i++) {
                links[i] = readRow(reader);
                if (!reader.moveNext()) break;
            }
        }
        return links;
    }

    private static ContentValues toValues(SurveySetting item) {
        ContentValues cv = new ContentValues();
        // There is no id column here. The insert lets SQLite assign the id, and save copies it
        // back onto the item.
        ValueBinder.putRequiredLong(cv, Columns.surveyIdColumn, item.getSurveyId());
        ValueBinder.putRequiredString(cv, Columns.keyColumn, item.getKey());
        ValueBinder.putRequiredString(cv, Columns.valueColumn, item.getValue());
        return cv;
    }

    public static void save(Context context, SurveySetting item) {
        item.setSettingId(QueryRunner.insert(context, table, toValues(item)));
    }

    private static SurveySetting readRow(CursorReader reader) {
        return new Row(
                reader.getLong(Columns.idColumn),
                reader.getLong(Columns.surveyIdColumn),
                reader.getString(Columns.keyColumn),
                reader.getString(Columns.valueColumn));
    }

    /**
     * Sets the row id after construction because SurveySetting's constructor does not take one.
     */
    private static class Row extends SurveySetting {
        protected Row(long id, long surveyId, String key, String value) {
            super(surveyId, key, value);
            setSettingId(id);
        }
    }
}
