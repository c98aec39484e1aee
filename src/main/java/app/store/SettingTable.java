package app.store;

import android.content.ContentValues;
import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import survey.model.Setting;

/**
 * The device settings, one row per key. The row id is kept in the setting's cached long.
 */
public class SettingTable {
    public static final TableName table = new TableName("MOKTWAHZJE");

    public static class Columns {
        protected static final Column idColumn = new Column(table, "VBLQESXNRH", "INTEGER PRIMARY KEY AUTOINCREMENT");
        protected static final Column keyColumn = new Column(table, "GPZUJCYDWI", "NVARCHAR NOT NULL");
        protected static final Column valueColumn = new Column(table, "RNHFAOMQTK", "NVARCHAR");
        public static Column[] allColumns = new Column[]{idColumn, keyColumn, valueColumn};
    }

    private static ContentValues toValues(Setting item) throws SurveyException {
        ContentValues values = new ContentValues();
        ValueBinder.putRequiredString(values, Columns.keyColumn, item.getKey().name());
        ValueBinder.putString(values, Columns.valueColumn, item.getValue());
        return values;
    }

    /**
     * @return the stored setting of the key, or null if there is none
     */
    public static Setting findByKey(Context context, Setting.SettingKey key) {
        CursorReader reader = QueryRunner.queryWhere(context, table, Columns.allColumns,
                new Column[]{Columns.keyColumn}, new String[]{key.name()}, 1);
        try {
            if (reader.isEmpty()) {
                return null;
            }
            reader.moveFirst();
            Setting setting = new Row(key, reader.getStringOrNull(Columns.valueColumn));
            setting.setCachedLong(reader.getLong(Columns.idColumn));
            return setting;
        } finally {
            reader.close();
        }
    }

    public static void insert(Context context, Setting setting) {
        setting.setCachedLong(QueryRunner.insert(context, table, toValues(setting)));
    }

    public static boolean update(Context context, Setting setting) throws SurveyException {
        return QueryRunner.updateByColumns(context, table, toValues(setting), new Column[]{Columns.keyColumn},
                new String[]{setting.getKey().name()}) > 0;
    }

    private static class Row extends Setting {
        Row(SettingKey key, String value) {
            super(key, value);
        }
    }
}
