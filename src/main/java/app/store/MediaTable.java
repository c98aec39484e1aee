/*
 * Keeps records of media files, each with a created-at column, a file path, a type string and a
 * uuid. typeByName translates between stored type strings and MediaType in both directions:
 * toValues looks up the key for a type, and readMedia looks up the type for a key. The query
 * methods filter on the created-at column or join against ChoiceTable. readMediaList builds an
 * array of Row objects, which carry their row id through setServerId.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.res.SurveyErrors.SurveyException;
import survey.model.MediaItem;
import survey.model.MediaItem.MediaType;
import survey.model.SurveyEntry;
import survey.model.Utils;

public class MediaTable {
    public static final TableName table = new TableName("NRVRJZEIEJ");

    public static class Columns {
        protected static final Column idColumn = new Column(table, "VIUDFECWXQ", "INTEGER PRIMARY KEY AUTOINCREMENT");
        protected static final Column createdAtColumn = new Column(table, "THRZGKRFDY", "INTEGER NOT NULL");
        public static final Column filePathColumn = new Column(table, "JVULDHXYGC", "NVARCHAR NOT NULL");
        protected static final Column typeColumn = new Column(table, "FVLHRXNSHJ", "NVARCHAR NOT NULL");
        protected static final Column uuidColumn = new Column(table, "AKJFVNASVF", "NVARCHAR NOT NULL");
        public static Column[] allColumns = new Column[]{idColumn, createdAtColumn, filePathColumn, typeColumn, uuidColumn};
    }

    /**
     * The static block at the end of the class fills this map with two entries. A stored string
     * with no entry reads back as a null type.
     */
    private static Map<String, MediaType> typeByName = new HashMap<>();

    private static ContentValues toValues(MediaItem item) {
        ContentValues cv = new ContentValues();
        ValueBinder.putRequiredLong(cv, Columns.createdAtColumn, item.getCreatedAt());
        ValueBinder.putRequiredString(cv, Columns.filePathColumn, item.getFilePath());
        // Stores the key that typeByName maps to this type, so the written string is one that
        // readMedia can map back.
        ValueBinder.putRequiredString(cv, Columns.typeColumn, Utils.keyOf(
                typeByName,
                item.getType()
        ));
        ValueBinder.putRequiredString(cv, Columns.uuidColumn, item.getUuid());
        return cv;
    }

    public static MediaItem[] listUnlinked(Context context) throws SurveyException {
        // The LEFT JOIN plus the IS NULL test below keeps only media rows whose created-at value
        // matches no ChoiceTable id. Unmatched rows get NULL in every ChoiceTable column, which is
        // what the test detects.
        String queryTables = table + " LEFT JOIN " + ChoiceTable.table + " ON (" +
                ChoiceTable.table + "." + ChoiceTable.Columns.idColumn.getName() +
                "=" + MediaTable.table + "." + Columns.createdAtColumn.getName() + ")";
        String queryCondition = "(" + ChoiceTable.table + "." + ChoiceTable.Columns.idColumn.getName() + " IS NULL)";
        CursorReader reader = QueryRunner.queryTable(context, queryTables, Columns.allColumns, queryCondition,
                null, 0);
        try {
            return readMediaList(reader);
        } finally {
            reader.close();
        }
    }

    public static MediaItem findMedia(Context context, SurveyEntry item, String filePath) {
        // Both filters must match: the created-at column must equal the entry's server id, and the
        // path must equal filePath. When nothing matches the method returns null; otherwise it
        // returns the first row.
        CursorReader reader = QueryRunner.queryWhere(context, table, Columns.allColumns,
                new Column[]{
                        Columns.createdAtColumn,Columns.filePathColumn
                }, new String[]{
                        String.valueOf(item.getServerId()),filePath
                }, 1);
        if (reader.isEmpty()) {
            reader.close();
            return null;
        }
        reader.moveFirst();
        MediaItem media = readMedia(reader);
        reader.close();
        return media;
    }

    public static MediaItem[] listMedia(Context context, SurveyEntry item) throws SurveyException {
        CursorReader reader = QueryRunner.queryWhere(context, table, Columns.allColumns,
                new Column[]{
                        Columns.createdAtColumn
                }, new String[]{
                        String.valueOf(item.getServerId())
                }, 0);
        try {
            return readMediaList(reader);
        } finally {
            reader.close();
        }
    }

    public static boolean hasMedia(Context context, MediaItem item) throws SurveyException {
        // Deletes the rows whose id equals the item's server id, and returns true when the delete
        // reports at least one row removed.
        return QueryRunner.deleteByColumns(context, table, new Column[]{Columns.idColumn}, new String[]{
                String.valueOf(item.getServerId())
        }) > 0;
    }

    public static String[] listNames(Context context) {
        // Selects only the uuid column with no filter, so every row's uuid is returned. An empty
        // table gives a zero-length array.
        CursorReader reader = QueryRunner.queryWhereClause(context, table, new Column[]{Columns.uuidColumn},
                null, null, 0);
        if (reader.isEmpty()) {
            reader.close();
            return new String[0];
        }
        String[] names = new String[reader.getCount()];
        reader.moveFirst();
        // The loop runs once per row and stops when moveNext fails, so names ends up holding
        // getCount entries.
        for (int i = 0; ; i++) {
            names[i] = reader.getString(Columns.uuidColumn);
            if (!reader.moveNext()) break;
        }
        reader.close();
        return names;
    }

    private static MediaItem readMedia(CursorReader reader) {
        return new Row(
                reader.getLong(Columns.idColumn),
                reader.getLong(Columns.createdAtColumn),
                reader.getString(Columns.filePathColumn),
                typeByName.get(reader.getString(Columns.typeColumn)),
                reader.getString(Columns.uuidColumn));
    }

    private static MediaItem[] readMediaList(CursorReader reader) {
        MediaItem[] items = new MediaItem[reader.getCount()];
        if (!reader.isEmpty()) {
            reader.moveFirst();
            for (int i = 0; ; i++) {
                items[i] = readMedia(reader);
                if (!reader.moveNext()) break;
            }
        }
        return items;
    }

    public static void save(Context context, MediaItem item) {
        item.setServerId(QueryRunner.insert(context, table, toValues(item)));
    }

    /**
     * MediaItem's constructor has no id parameter, so the row id is applied with setServerId right
     * after super.
     */
    private static class Row extends MediaItem {
        protected Row(long id, long createdAt, String path, MediaType type, String uuid) {
            super(createdAt, path, type, uuid);
            setServerId(id);
        }
    }

    static {
        typeByName.put("KEZEJWSUNI", MediaType.Image);
        typeByName.put("LKNCASONCS", MediaType.Video);
    }
}
