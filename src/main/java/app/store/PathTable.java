/*
 * Stores file paths grouped under a parent id taken from a Question2. Inserter adds one path per
 * call through a prepared INSERT. listPaths returns the paths under a question's parent id, and
 * countPaths counts them without reading the rows.
 */
package app.store;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.data.StatementBinder;
import app.res.SurveyErrors.SurveyException;
import survey.model.Question2;

public class PathTable {
    public static class Columns {
        protected static final Column idColumn = new Column(table, "OIFDNVSJKD", "INTEGER PRIMARY KEY AUTOINCREMENT");
        public static final Column parentIdColumn = new Column(table, "KNBADLKFNB", "INTEGER");
        protected static final Column pathColumn = new Column(table, "ALKFNJVVFD", "NVARCHAR NOT NULL");
        public static Column[] allColumns = new Column[]{idColumn, parentIdColumn, pathColumn};
        public static Column[] keyColumns = new Column[]{idColumn, parentIdColumn, pathColumn};
        /**
         * There are two placeholders, parent id then path, matching the bind indexes used in
         * Inserter.
         */
        public static final String insertSql = "INSERT INTO " + table +
                " (" + parentIdColumn + "," + pathColumn + ") VALUES (?, ?)";
    }

    public final static TableName table = new TableName("KLJNVAVFDF");

    public static class Inserter extends StatementWriter implements StatementBinder.Binder {
        @Override
        public String buildSql() {
            return Columns.insertSql;
        }

        @Override
        public void bindInsert(Question2 question, String file) throws SurveyException {
            // Binds the question's parent id, which is the same value listPaths and countPaths
            // filter on, then runs the insert.
            bindLong(1, question.getParentId());
            bindString(2, file);
            execute();
        }
    }

    public static List<String> listPaths(Context context, Question2 question) throws SurveyException {
        // Reads all columns but keeps only the path. No ordering is requested.
        CursorReader reader = QueryRunner.queryWhere(context, table, Columns.allColumns, new Column[]{
                Columns.parentIdColumn
        }, new String[]{String.valueOf(question.getParentId())}, 0);
        try {
            return readPaths(reader);
        } finally {
            reader.close();
        }
    }

    public static long countPaths(Context context, Question2 question) throws SurveyException {
        // Counts the id column under the question's parent id. For parent id 7 with three stored
        // paths, the result is 3.
        return QueryRunner.countByColumns(context,
                table,
                Columns.idColumn,
                new Column[]{
                        Columns.parentIdColumn
                }, new String[]{String.valueOf(question.getParentId())});
    }

    private static List<String> readPaths(CursorReader reader) {
        List<String> filePaths = new ArrayList<>();
        // The empty check guards the do-while, which would otherwise read a row before testing
        // moveNext.
        if (!reader.isEmpty()) {
            reader.moveFirst();
            do {
                String filePath = readPath(reader);
                filePaths.add(filePath);
            } while (reader.moveNext());
        }
        return filePaths;
    }

    private static String readPath(CursorReader reader) {
        return reader.getString(Columns.pathColumn);
    }
}
