/*
 * Persists image rows in one SQLite table and reads them back as Sample objects. Rows come in two
 * ways: ImageInsertStatement writes one row per PhotoStorageFacade callback, and saveImage inserts
 * a Sample built through toValues. Reads go through readImage and readImages, which turn cursor
 * rows into ImageRecord instances whose parent id is the row id. loadImages filters on the stored
 * question parent id, findImage joins the item table to pick one image for a response, and
 * queryImages joins JoinedTable to list labelled images for a survey section. ImageIndex drops and
 * rebuilds the index on the item id column.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import app.data.PhotoStorageFacade;
import app.res.SurveyErrors;
import survey.model.Question2;
import survey.model.Response;
import survey.model.Sample;
import survey.model.SurveyEntry;

public class ImageDao {
    /**
     * Table handle shared by every column, query and index below; ItemDao and the join expressions
     * also refer to it by this constant.
     */
    public static final TableName table = new TableName("XPGOMIEIGL");

    public static class ImageColumns {
        protected static final Column idColumn = new Column(table, "DQNEWIBNIP", "INTEGER PRIMARY KEY AUTOINCREMENT");
        protected static final Column itemIdColumn = new Column(table, "IKMTAXCHGF", "INTEGER NOT NULL");
        /**
         * The insert statement fills this column with the question's parent id, and loadImages
         * filters on it and queryImages joins on it, so it links each image to its question.
         */
        public static final Column urlColumn = new Column(table, "CUHPQGABNG", "INTEGER NOT NULL");
        protected static final Column pathColumn = new Column(table, "TMBTVRHMUE", "INTEGER NOT NULL");
        protected static final Column titleColumn = new Column(table, "QCZOZAUVKS", "NVARCHAR NOT NULL");
        protected static final Column labelColumn = new Column(table, "PGEIJZDAPQ", "NVARCHAR NOT NULL");
        protected static final Column sizeColumn = new Column(table, "AKSFJVNSVD", "INTEGER");
        public static final Column widthColumn = new Column(table, "JKOVNVKJNS", "NVARCHAR");
        public static final Column heightColumn = new Column(table, "NBJBSNKBSD", "NVARCHAR");
        public static final Column scaleColumn = new Column(table, "OASDFFDSFF", "REAL NOT NULL DEFAULT 0");

        /**
         * Projection passed to every query in this class; any column readImage reads must be
         * listed here.
         */
        public static Column[] columns = new Column[]{
                idColumn,
                itemIdColumn, urlColumn, pathColumn,
                titleColumn, labelColumn, sizeColumn,
                widthColumn, heightColumn, scaleColumn
        };

        /**
         * The id column is left out so SQLite assigns it. The nine placeholders follow the listed
         * column order, and ImageInsertStatement binds indexes 1 to 9 in that same order.
         */
        public static final String insertSql = "INSERT INTO " + table + " (" +
                itemIdColumn + "," + urlColumn + "," + pathColumn + "," +
                titleColumn + "," + labelColumn + "," + sizeColumn + "," +
                widthColumn + "," + heightColumn + "," + scaleColumn +
                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * Writes one image row for each item the storage facade reports, binding the callback
     * arguments to the insertSql placeholders.
     */
    public static class ImageInsertStatement extends StatementWriter implements PhotoStorageFacade.ItemCallback {
        @Override
        public void onItemReady(
                Question2 question,
                long itemId,
                long pathId,
                String title,
                String label,
                Long groupId,
                String source,
                String status,
                Float accuracy)
                throws SurveyErrors.SurveyException {
            bindLong(1, itemId);
            // Placeholder 2 is urlColumn, so the question's parent id is what loadImages later
            // matches.
            bindLong(2, question.getParentId());
            bindLong(3, pathId);
            bindString(4, title);
            // The label column is NOT NULL, so a null label is stored as an empty string;
            // queryImages skips empty labels, so such rows never appear in its results.
            if (label == null) {
                bindString(5, "");
            } else {
                bindString(5, label);
            }
            // Size, width and height columns accept NULL, so missing values are stored as NULL
            // rather than replaced.
            bindNullableLong(6, groupId);
            bindNullableString(7, source);
            bindNullableString(8, status);
            // A missing accuracy becomes 0, the same value the scale column's default would give.
            if (accuracy == null) {
                bindDouble(9, 0.0F);
            } else {
                bindDouble(9, accuracy);
            }
            // Runs only after all nine placeholders are bound.
            execute();
        }

        @Override
        public String buildSql() {
            return ImageColumns.insertSql;
        }
    }

    /**
     * Sample subtype that also carries the database row id, stored through setParentId.
     */
    private static class ImageRecord extends Sample {
        public ImageRecord(
                long remoteId,
                long itemId,
                long urlId,
                long pathId,
                String title,
                String label,
                Long groupId,
                String source,
                String status,
                float accuracy) {

            super(itemId, urlId, pathId, title, label, groupId, source, status, accuracy);
            setParentId(remoteId);
        }
    }

    /**
     * Reads the current cursor row; the id column becomes the parent id and the nullable columns
     * are read with the OrNull getters so absent values stay null.
     */
    private static Sample readImage(CursorReader cursor) {
        return new ImageRecord(
                cursor.getLong(ImageColumns.idColumn),
                cursor.getLong(ImageColumns.itemIdColumn),
                cursor.getLong(ImageColumns.urlColumn),
                cursor.getLong(ImageColumns.pathColumn),
                cursor.getString(ImageColumns.titleColumn),
                cursor.getString(ImageColumns.labelColumn),
                cursor.getLongOrNull(ImageColumns.sizeColumn),
                cursor.getStringOrNull(ImageColumns.widthColumn),
                cursor.getStringOrNull(ImageColumns.heightColumn),
                cursor.getFloat(ImageColumns.scaleColumn));
    }

    private static Sample[] readImages(CursorReader cursor) {
        // The array is sized from the row count, so an empty cursor gives a zero-length array;
        // moveFirst positions the cursor before the do-while reads, and the loop stops when
        // moveNext returns false.
        Sample[] images = new Sample[cursor.getCount()];
        if (!cursor.isEmpty()) {
            cursor.moveFirst();
            int index = 0;
            do {
                images[index++] = readImage(cursor);
            } while (cursor.moveNext());
        }
        return images;
    }

    /**
     * Builds values for insert without the id column. The required puts cover the NOT NULL
     * columns; recordedAt goes to the item id column, endedAt to the url column and startedAt to
     * the path column.
     */
    private static ContentValues toValues(Sample image) throws SurveyErrors.SurveyException {
        ContentValues values = new ContentValues();
        ValueBinder.putRequiredLong(values, ImageColumns.itemIdColumn, image.getRecordedAt());
        ValueBinder.putRequiredLong(values, ImageColumns.urlColumn, image.getEndedAt());
        ValueBinder.putRequiredLong(values, ImageColumns.pathColumn, image.getStartedAt());
        ValueBinder.putRequiredString(values, ImageColumns.titleColumn, image.getTitle());
        ValueBinder.putRequiredString(values, ImageColumns.labelColumn, image.getNote());
        ValueBinder.putLong(values, ImageColumns.sizeColumn, image.getGroupId());
        ValueBinder.putString(values, ImageColumns.widthColumn, image.getSource());
        ValueBinder.putString(values, ImageColumns.heightColumn, image.getStatus());
        ValueBinder.putFloat(values, ImageColumns.scaleColumn, image.getAccuracy());
        return values;
    }

    /**
     * Returns every image whose url column equals the photo's parent id. The cursor is closed in
     * the finally block even if reading fails.
     */
    public static Sample[] loadImages(Context context, Question2 photo) throws SurveyErrors.SurveyException {
        CursorReader cursor = QueryRunner.queryWhere(context, table,
                ImageColumns.columns,
                new Column[]{ImageColumns.urlColumn}, new String[]{String.valueOf(photo.getParentId())}, 0L);
        try {
            Sample[] images = readImages(cursor);
            return images;
        } finally {
            cursor.close();
        }
    }

    public static Sample findImage(Context context, Response response) {
        // Joins each image to the item rows whose parent id column equals the image's item id
        // column.
        String queryExpr = table +
                " INNER JOIN " + ItemDao.table +
                " ON (" + ItemDao.table + "." + ItemDao.ItemColumns.parentIdColumn +
                "=" + table + "." + ImageColumns.itemIdColumn.getName() + ")";
        // Keeps only items owned by the response, with flags equal to 1, and images whose size
        // column is set. For response id 12 the clause reads owner column =12 AND flags column =1
        // AND size column IS NOT NULL.
        String expr = "(" + ItemDao.table + "." + ItemDao.ItemColumns.ownerIdColumn +
                "=" + response.getResponseId() +
                " AND " + ItemDao.table + "." + ItemDao.ItemColumns.flagsColumn + "=1" +
                " AND " + table + "." + ImageColumns.sizeColumn.getName() + " IS NOT NULL)";

        // Asks for at most one row ordered by the image item id column, so only the first row is
        // read.
        CursorReader cursor = QueryRunner.queryTableOrdered(
                context,
                queryExpr,
                ImageColumns.columns, expr, null,
                1L, ImageColumns.itemIdColumn, false);
        try {
            Sample image;
            // Returns null when no image matches.
            if (cursor.isEmpty()) {
                image = null;
            } else {
                cursor.moveFirst();
                image = readImage(cursor);
            }
            return image;
        } finally {
            cursor.close();
        }
    }

    /**
     * Lists the images of one survey section by joining JoinedTable on its id equal to the image
     * url column.
     */
    public static Sample[] queryImages(Context context, SurveyEntry entry) throws SurveyErrors.SurveyException {
        String queryExpr = table.toString() + " INNER JOIN " + JoinedTable.table.toString() + " ON (" +
                JoinedTable.table + "." + JoinedTable.Columns.idColumn.getName() + " = " +
                table.toString() + "." + ImageColumns.urlColumn.getName() + ")";
        String tableRef = table.toString();
        String joinRef = JoinedTable.table.toString();
        // The label must be neither NULL nor empty. With server id 5 the clause reads section
        // column =5 AND label IS NOT NULL AND label !=''.
        String expr = "(" + joinRef + "." + JoinedTable.Columns.sectionIdColumn.getName() + "=" +
                String.valueOf(entry.getServerId()) + " AND " +
                tableRef + "." + ImageColumns.labelColumn.getName() + " IS NOT NULL AND " +
                table + "." + ImageColumns.labelColumn.getName() + "!='')";

        CursorReader cursor = QueryRunner.queryTableOrdered(context,
                queryExpr, ImageColumns.columns, expr, null,
                0L, ImageColumns.idColumn, false);
        try {
            Sample[] images = readImages(cursor);
            return images;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts the image and copies the new row id back as its parent id, the same field readImage
     * fills from the id column.
     */
    public static void saveImage(Context context, Sample image) throws SurveyErrors.SurveyException {
        long rowId = QueryRunner.insert(context, table, toValues(image));
        image.setParentId(rowId);
    }

    public static class ImageIndex {
        /**
         * IF EXISTS lets the drop run whether or not the index is present; call it before
         * createIndex, since CREATE INDEX without IF NOT EXISTS fails on an existing index.
         */
        protected static void dropIndex(SQLiteDatabase db) {
            db.execSQL("DROP INDEX IF EXISTS ix_A001");
        }

        protected static void createIndex(SQLiteDatabase db) {
            // Indexes the item id column, which findImage joins and orders on.
            String sql = "CREATE INDEX ix_A001 ON " + table +
                    "(" + ImageColumns.itemIdColumn.getName() + ")";
            db.execSQL(sql);
        }
    }
}
