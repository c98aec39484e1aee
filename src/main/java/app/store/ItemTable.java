/*
 * Maps Rule objects to rows of one SQLite table and back. toValues turns a Rule into column
 * values, save inserts them and stores the new row id on the Rule, and listItems joins with
 * PageTable2, filters by a question's section and page, and builds Row objects through readRows
 * and readRow. Columns gives Schema the column list to create the table, and Indexes adds one
 * index on the target id column.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.res.SurveyErrors.SurveyException;
import survey.model.Question2;
import survey.model.Rule;

public class ItemTable {
    public static class Indexes {
        /**
         * Plain CREATE INDEX fails when the name already exists, so Schema.recreateIndexes calls
         * dropIndexes before this.
         */
        protected static void createIndexes(SQLiteDatabase db) {
            db.execSQL("CREATE INDEX ix_CX001 ON " + ItemTable.table +
                    "(" + Columns.targetIdColumn.getName() + ")");
        }

        protected static void dropIndexes(SQLiteDatabase db) {
            db.execSQL("DROP INDEX IF EXISTS ix_CX001");
        }
    }

    public static class Columns {
        protected static final Column idColumn = new Column(table, "MPHZSLUYDF", "INTEGER PRIMARY KEY AUTOINCREMENT");
        protected static final Column subjectIdColumn = new Column(table, "SWFQQVTVVY", "INTEGER NOT NULL");
        protected static final Column targetIdColumn = new Column(table, "CGBXOCGKVW", "INTEGER NOT NULL");
        protected static final Column groupIdColumn = new Column(table, "YCLISGSVEK", "INTEGER NOT NULL");
        protected static final Column minValueColumn = new Column(table, "UGCSFAKWEB", "INTEGER");
        protected static final Column maxValueColumn = new Column(table, "TOJUUWGMUA", "INTEGER");
        protected static final Column operatorCodeColumn = new Column(table, "SARDEBQAQT", "INTEGER NOT NULL");
        protected static final Column valueColumn = new Column(table, "UDPKLUIEII", "NVARCHAR NOT NULL");
        protected static final Column sortOrderColumn = new Column(table, "OJNVADVFDV", "INTEGER NOT NULL");
        protected static final Column labelColumn = new Column(table, "KMVASLKMVD", "NVARCHAR");
        protected static final Column invertedColumn = new Column(table, "IOADSNVSDJ", "INTEGER NOT NULL DEFAULT 0");
        protected static final Column enabledColumn = new Column(table, "VSVKJNKJNS", "INTEGER NOT NULL DEFAULT 0");
        /**
         * This order is the column order for CREATE TABLE and for the select in listItems. The id
         * column is included so readRow can recover it.
         */
        public static Column[] allColumns = new Column[]{idColumn, subjectIdColumn, targetIdColumn, groupIdColumn,
                minValueColumn, maxValueColumn, operatorCodeColumn, valueColumn, sortOrderColumn, labelColumn,
                invertedColumn, enabledColumn};
        /**
         * Same as allColumns without the label, inverted and enabled columns.
         */
        public static Column[] keyColumns = new Column[]{idColumn, subjectIdColumn, targetIdColumn, groupIdColumn,
                minValueColumn, maxValueColumn, operatorCodeColumn, valueColumn, sortOrderColumn};
    }

    public static final TableName table = new TableName("ZTHHCRCFZH");

    private static ContentValues toValues(Rule item) throws SurveyException {
        // The id column is left out so SQLite assigns it through AUTOINCREMENT. Required puts feed
        // the NOT NULL columns, and plain puts cover the nullable min, max and label columns. The
        // two booleans go to integer columns that default to 0.
        ContentValues cv = new ContentValues();
        ValueBinder.putRequiredLong(cv, Columns.subjectIdColumn, item.getSubjectId());
        ValueBinder.putRequiredLong(cv, Columns.targetIdColumn, item.getTargetId());
        ValueBinder.putRequiredLong(cv, Columns.groupIdColumn, item.getGroupId());
        ValueBinder.putLong(cv, Columns.minValueColumn, item.getMinValue());
        ValueBinder.putLong(cv, Columns.maxValueColumn, item.getMaxValue());
        ValueBinder.putRequiredInteger(cv, Columns.operatorCodeColumn, item.getOperatorCode());
        ValueBinder.putRequiredString(cv, Columns.valueColumn, item.getValue());
        ValueBinder.putRequiredLong(cv, Columns.sortOrderColumn, item.getSortOrder());
        ValueBinder.putString(cv, Columns.labelColumn, item.getLabel());
        ValueBinder.putBoolean(cv, Columns.invertedColumn, item.isInverted());
        ValueBinder.putBoolean(cv, Columns.enabledColumn, item.isEnabled());
        return cv;
    }

    public static void save(Context context, Rule item) throws SurveyException {
        // The row id returned by the insert is written back with setSourceId, so the Rule carries
        // the id of the row just written.
        item.setSourceId(QueryRunner.insert(context, table, toValues(item)));
    }

    private static Rule readRow(CursorReader reader) {
        // The arguments follow Row's parameter order, not the column order, so label is read last.
        // Min and max use the OrNull readers so a stored NULL stays null instead of becoming a
        // number.
        return new Row(
                reader.getLong(Columns.idColumn),
                reader.getLong(Columns.subjectIdColumn),
                reader.getLong(Columns.targetIdColumn),
                reader.getLong(Columns.groupIdColumn),
                reader.getLongOrNull(Columns.minValueColumn),
                reader.getLongOrNull(Columns.maxValueColumn),
                reader.getInt(Columns.operatorCodeColumn),
                reader.getString(Columns.valueColumn),
                reader.getLong(Columns.sortOrderColumn),
                reader.getBoolean(Columns.invertedColumn),
                reader.getBoolean(Columns.enabledColumn),
                reader.getStringOrNull(Columns.labelColumn));
    }

    private static List<Rule> readRows(CursorReader reader) {
        ArrayList<Rule> rows = new ArrayList<>();
        // The empty check is needed because the do-while reads a row before it tests moveNext.
        // With no rows, an empty list is returned.
        if (!reader.isEmpty()) {
            reader.moveFirst();
            do {
                rows.add(readRow(reader));
            } while (reader.moveNext());
        }
        return rows;
    }

    public static List<Rule> listItems(Context context, Question2 question) {

        // The join matches PageTable2's id to this table's sort order column, so only rules whose
        // sort order equals an existing PageTable2 id are returned.
        String joinCondition = table + " INNER JOIN " + PageTable2.table + " ON " +
                PageTable2.Columns.id.getQualifiedName() +
                " = " + Columns.sortOrderColumn.getQualifiedName();
        // The values are inlined into the SQL text. For a question with section id 5 and page id
        // 9, the condition reads as PageTable2's user id column = 5 AND the group id column = 9.
        String queryCondition = PageTable2.Columns.userId.getQualifiedName() + " = " + question.getSectionId() +
                " AND " + Columns.groupIdColumn.getQualifiedName() + " = " + question.getPageId();
        CursorReader reader = QueryRunner.queryTableOrdered(context, joinCondition, Columns.allColumns, queryCondition,
                null, 0, Columns.idColumn, false);
        // finally closes the cursor even if reading a row throws.
        try {
            return readRows(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Rule's constructor takes no row id, so this subclass sets it with setSourceId right after
     * super. readRow uses it to return rules that carry their id.
     */
    private static class Row extends Rule {
        public Row(long id, long subjectId, long targetId, long groupId, Long minValue, Long maxValue,
                   int operatorCode, String value, long sortOrder, boolean isInverted,
                   boolean isEnabled, String label) {
            super(subjectId, targetId, groupId, minValue, maxValue, operatorCode, value, sortOrder, isInverted,
                    isEnabled, label);
            setSourceId(id);
        }
    }
}
