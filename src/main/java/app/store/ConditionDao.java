/*
 * Stores, for each form response, one row per rule item with a SELECTED flag, and recomputes those
 * flags in SQLite from an answer. setRealAnswer and setIntegerAnswer turn the answer into text and
 * pass it to updateRange, which runs one UPDATE setting SELECTED to 1 and a second setting it to
 * 0. Both are scoped by form, optional page and subject, and the response's duration.
 * updateSelection does the same for SELECTED-operator items, keyed by question label and the
 * item's enabled flag. ConditionInsert writes the initial rows, and ConditionIndex indexes the
 * ITEM_ID column that every query here joins on.
 */
package app.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.data.ItemUpdater;
import app.res.SurveyErrors;
import survey.model.Question;
import survey.model.Question2;
import survey.model.Response;
import survey.model.Rule;
import survey.model.Sample;

public class ConditionDao {
    /**
     * Every query in this class joins this table to ItemTable through ITEM_ID, so each condition
     * row reads its operator, bounds and flags from its item.
     */
    public static final TableName TABLE = new TableName("WVLUEJCAHI");
    

    
    /**
     * A null value clears the range conditions instead of testing them. Otherwise the double is
     * written into the SQL as decimal text, for example 2.5 becomes "2.5", and the stored bounds
     * are cast to REAL for the comparison.
     */
    public static boolean setRealAnswer(Context context, Response response, Question2 question, Sample sample, Double value) {
        if (value == null) {
            return updateRange(context, response, question, sample, null,"REAL");
        }
        return updateRange(context, response, question, sample, String.valueOf(value),"REAL");
    }

    /**
     * Works like setRealAnswer, but the bounds are cast to INTEGER, so the value 42 is compared as
     * "42" against CAST(bound AS INTEGER).
     */
    public static boolean setIntegerAnswer(Context context, Response response, Question2 question, Sample sample, Long value) {
        if (value == null) {
            return updateRange(context, response, question, sample, null,"INTEGER");
        }
        return updateRange(context, response, question, sample, String.valueOf(value),"INTEGER");
    }

    /**
     * A sample is required because its recorded-at value selects the item subject. A null question
     * matches items whose label is NULL. The method returns true whenever no exception is thrown.
     */
    public static boolean updateSelection(Context context, Response response, Question question, Sample sample, boolean selected) throws SurveyErrors.SurveyException {
        if (sample == null) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, "Cant set null answer as selected");
        }
        // query1 and query2 differ only in the enabled test: query1 takes items with enabled=0 and
        // query2 takes items with enabled=1. The form, duration (= value or IS NULL), subject,
        // label and SELECTED operator filters are the same in both.
        String query1 = "SELECT " + ConditionColumns.ID.getQualifiedName() + " FROM " + TABLE + " INNER JOIN " + ItemTable.table + " ON " + ItemTable.Columns.idColumn.getQualifiedName() + " = " + ConditionColumns.ITEM_ID.getQualifiedName() + " WHERE " + ConditionColumns.FORM_ID.getQualifiedName() + " = " +  response.getFormId() + " AND " + ConditionColumns.DURATION.getQualifiedName() + (response.hasDuration() ? (" = " + response.getDuration()) : " IS NULL") + " AND " + ItemTable.Columns.subjectIdColumn.getQualifiedName() + " = " + sample.getRecordedAt() + " AND " + ItemTable.Columns.labelColumn.getQualifiedName() + (question == null ? " IS NULL" : (" = " + question.getQuestionId())) + " AND " + ItemTable.Columns.operatorCodeColumn.getQualifiedName() + " = " + Rule.codeOf(Rule.Operator.SELECTED) + " AND " + ItemTable.Columns.enabledColumn.getQualifiedName() + " = " + "0";
        String query2 = "SELECT " + ConditionColumns.ID.getQualifiedName() + " FROM " + TABLE + " INNER JOIN " + ItemTable.table + " ON " + ItemTable.Columns.idColumn.getQualifiedName() + " = " + ConditionColumns.ITEM_ID.getQualifiedName() + " WHERE " + ConditionColumns.FORM_ID.getQualifiedName() + " = " +  response.getFormId() + " AND " + ConditionColumns.DURATION.getQualifiedName() + (response.hasDuration() ? (" = " + response.getDuration()) : " IS NULL") + " AND " + ItemTable.Columns.subjectIdColumn.getQualifiedName() + " = " + sample.getRecordedAt() + " AND " + ItemTable.Columns.labelColumn.getQualifiedName() + (question == null ? " IS NULL" : (" = " + question.getQuestionId())) + " AND " + ItemTable.Columns.operatorCodeColumn.getQualifiedName() + " = " + Rule.codeOf(Rule.Operator.SELECTED) + " AND " + ItemTable.Columns.enabledColumn.getQualifiedName() + " = " + "1";
        // When selected is true, conditions on items with enabled=0 become selected, and the
        // second statement clears those with enabled=1. When selected is false, the roles swap, so
        // each matched condition gets the opposite flag.
        Cursor selectCursor = QueryRunner.rawQuery(context, "UPDATE " + TABLE + " SET " + ConditionColumns.SELECTED + "=1 WHERE " + ConditionColumns.ID.getQualifiedName() + " IN (" + (selected ? query1 : query2) + ")");
        if (selectCursor.getCount() > 0) {
            selectCursor.moveToFirst();
            while (selectCursor.moveToNext()) {

            }
        }
        selectCursor.close();
        // Runs after the first update has been read and closed. It handles the subquery the first
        // statement did not use, so no matched row is set twice.
        Cursor cursor = QueryRunner.rawQuery(context, "UPDATE " + TABLE + " SET " + ConditionColumns.SELECTED + "=0 WHERE " + ConditionColumns.ID.getQualifiedName() + " IN (" + (selected ? query2 : query1) + ")");
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (cursor.moveToNext()) {

            }
        }
        cursor.close();
        return true;
    }

    /**
     * The page filter (question) and the subject filter (sample) are added only when those
     * arguments are non-null, so passing null widens the update to the whole form. Only the
     * LESSTHAN, GREATERTHAN, EQUALTO and BETWEEN operators are touched.
     */
    private static boolean updateRange(Context context, Response response, Question2 question, Sample sample, String value, String quantifier) {
        if (value == null) {
            // no value: clear the selection of every range condition
            String query = "SELECT " + ConditionColumns.ID.getQualifiedName() + " FROM " + TABLE + " INNER JOIN " + ItemTable.table + " ON " + ItemTable.Columns.idColumn.getQualifiedName() + " = " + ConditionColumns.ITEM_ID.getQualifiedName() + " WHERE " + ConditionColumns.FORM_ID.getQualifiedName() + " = " +  response.getFormId() + (question != null ? " AND " + ItemTable.Columns.groupIdColumn.getQualifiedName() + " = " + String.valueOf(question.getPageId()) : "") + (sample != null ? " AND " + ItemTable.Columns.subjectIdColumn.getQualifiedName() + " = " + String.valueOf(sample.getRecordedAt()) : "") + " AND  (  (" + ItemTable.Columns.operatorCodeColumn.getQualifiedName() + " = " + Rule.codeOf(Rule.Operator.LESSTHAN) + " ) OR  (" + ItemTable.Columns.operatorCodeColumn.getQualifiedName() + " = " + Rule.codeOf(Rule.Operator.GREATERTHAN) + " ) OR  (" + ItemTable.Columns.operatorCodeColumn.getQualifiedName() + " = " + Rule.codeOf(Rule.Operator.EQUALTO) + " ) OR  (" + ItemTable.Columns.operatorCodeColumn.getQualifiedName() + " = " + Rule.codeOf(Rule.Operator.BETWEEN) + " ) ) ";
            // The duration test sits on the outer UPDATE rather than in the subquery, so rows of
            // another duration keep their flag even when their item matches.
            Cursor cursor = QueryRunner.rawQuery(context, "UPDATE " + TABLE + " SET " + ConditionColumns.SELECTED + "=0 WHERE " + ConditionColumns.ID.getQualifiedName() + " IN (" + query + ")" + " AND " + ConditionColumns.DURATION.getQualifiedName() + (response.hasDuration() ? (" = " + response.getDuration()) : " IS NULL"));
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.moveToNext()) {
                }
            }
            cursor.close();
        } else {
            // select the conditions whose range test passes for the value, deselect the others
            String minval = "CAST(" + ItemTable.Columns.minValueColumn.getQualifiedName() + " AS " + quantifier + ")";
            String maxval = "CAST(" + ItemTable.Columns.maxValueColumn.getQualifiedName() + " AS " + quantifier + ")";
            String inverted = ItemTable.Columns.invertedColumn.getQualifiedName();
            // The same column strings are built once and reused in both the select and the
            // deselect predicate, as the "=0" and "=1" forms.
            String not_inverted = inverted + "=" + "0";
            inverted += "=" + "1";
            String enabled = ItemTable.Columns.enabledColumn.getQualifiedName();
            String not_enabled = enabled + "=" + "0";
            enabled += "=" + "1";
            // Shared filter for both statements. Only the operator predicate that follows differs
            // between them.
            String baseQeury = "SELECT " + ConditionColumns.ID.getQualifiedName() + " FROM " + TABLE + " INNER JOIN " + ItemTable.table + " ON " + ItemTable.Columns.idColumn.getQualifiedName() + " = " + ConditionColumns.ITEM_ID.getQualifiedName() + " WHERE " + ConditionColumns.FORM_ID.getQualifiedName() + " = " + response.getFormId() + (question != null ? " AND " + ItemTable.Columns.groupIdColumn.getQualifiedName() + " = " + String.valueOf(question.getPageId()) : "") + (sample != null ? " AND " + ItemTable.Columns.subjectIdColumn.getQualifiedName() + " = " + String.valueOf(sample.getRecordedAt()) : "");
            String selectQuery = baseQeury + " AND (";
            // LESSTHAN: with inverted=0 and enabled=0, value 3 against min 5 passes (3 < 5). With
            // enabled=1 the test flips to value >= min. Setting inverted=1 makes the boundary
            // count, so value 5 with min 5 passes when enabled=0 (5 <= 5) but fails when
            // inverted=0.
            selectQuery += "(" + ItemTable.Columns.operatorCodeColumn.getQualifiedName() + "=" + Rule.codeOf(Rule.Operator.LESSTHAN) + " AND ((" + not_inverted + " AND ((" + not_enabled + " AND " + value + " < " + minval + ") OR (" + enabled + " AND " + value + " >= " + minval + "))) OR (" + inverted + " AND (" + "(" + not_enabled + " AND " + value + " <= " + minval + ") OR (" + enabled + " AND " + value + " > " + minval + "))" + ")))";
            selectQuery += " OR ";
            // GREATERTHAN mirrors LESSTHAN. With inverted=0 and enabled=0, value 7 against min 5
            // passes. With inverted=1 and enabled=0, value 5 against min 5 also passes (5 >= 5).
            selectQuery += "(" + ItemTable.Columns.operatorCodeColumn.getQualifiedName() + "=" + Rule.codeOf(Rule.Operator.GREATERTHAN) + " AND ((" + not_inverted + " AND ((" + not_enabled + " AND " + value + " > " + minval + ") OR (" + enabled + " AND " + value + " <= " + minval + "))) OR (" + inverted + " AND (" + "(" + not_enabled + " AND " + value + " >= " + minval + ") OR (" + enabled + " AND " + value + " < " + minval + "))" + ")))";
            selectQuery += " OR ";
            // EQUALTO ignores the inverted column. enabled=0 selects on value = min, and enabled=1
            // selects on value != min.
            selectQuery += "(" + ItemTable.Columns.operatorCodeColumn.getQualifiedName() + "=" + Rule.codeOf(Rule.Operator.EQUALTO) + " AND ((" + not_enabled + " AND " + value + " = " + minval + ") OR (" + enabled + " AND " + value + " != " + minval + ")))";
            selectQuery += " OR ";
            // BETWEEN with inverted=0 uses open bounds: value 5 with min 5 and max 10 fails when
            // enabled=0. With inverted=1 the bounds are closed, so the same value passes.
            // enabled=1 selects the values outside the range.
            selectQuery += "(" + ItemTable.Columns.operatorCodeColumn.getQualifiedName() + "=" + Rule.codeOf(Rule.Operator.BETWEEN) + " AND ((" + not_inverted + " AND ((" + not_enabled + " AND " + value + " > " + minval + " AND " + value + " < " + maxval + ") OR (" + enabled + " AND (" + value + " <= " + minval + " OR " + value + " >= " + maxval + "))" + ")) OR (" + inverted + " AND ((" + not_enabled + " AND " + value + " >= " + minval + " AND " + value + " <= " + maxval + ") OR (" + enabled + " AND (" + value + " < " + minval + " OR " + value + " > " + maxval + "))" + ")" + ")))";
            selectQuery += ")";
            // Sets SELECTED=1 for every condition whose item passes its operator test.
            Cursor cursor = QueryRunner.rawQuery(context, "UPDATE " + TABLE + " SET " + ConditionColumns.SELECTED + "=1 WHERE " + ConditionColumns.ID.getQualifiedName() + " IN (" + selectQuery + ")" + " AND " + ConditionColumns.DURATION.getQualifiedName() + (response.hasDuration() ? (" = " + response.getDuration()) : " IS NULL"));
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.moveToNext()) {
                }
            }
            cursor.close();
            // Each branch here is the logical complement of the matching branch in selectQuery.
            // Together the two statements give every tested condition with non-NULL bounds exactly
            // one flag.
            String deselectQuery = baseQeury + " AND (";
            deselectQuery += "(" + ItemTable.Columns.operatorCodeColumn.getQualifiedName() + "=" + Rule.codeOf(Rule.Operator.LESSTHAN) + " AND ((" + not_inverted + " AND ((" + not_enabled + " AND " + value + " >= " + minval + ") OR (" + enabled + " AND " + value + " < " + minval + "))) OR (" + inverted + " AND (" + "(" + not_enabled + " AND " + value + " > " + minval + ") OR (" + enabled + " AND " + value + " <= " + minval + "))" + ")))";
            deselectQuery += " OR ";
            deselectQuery += "(" + ItemTable.Columns.operatorCodeColumn.getQualifiedName() + "=" + Rule.codeOf(Rule.Operator.GREATERTHAN) + " AND ((" + not_inverted + " AND ((" + not_enabled + " AND " + value + " <= " + minval + ") OR (" + enabled + " AND " + value + " > " + minval + "))) OR (" + inverted + " AND (" + "(" + not_enabled + " AND " + value + " < " + minval + ") OR (" + enabled + " AND " + value + " >= " + minval + "))" + ")))";
            deselectQuery += " OR ";
            deselectQuery += "(" + ItemTable.Columns.operatorCodeColumn.getQualifiedName() + "=" + Rule.codeOf(Rule.Operator.EQUALTO) + " AND ((" + not_enabled + " AND " + value + " != " + minval + ") OR (" + enabled + " AND " + value + " = " + minval + ")))";
            deselectQuery += " OR ";
            deselectQuery += "(" + ItemTable.Columns.operatorCodeColumn.getQualifiedName() + "=" + Rule.codeOf(Rule.Operator.BETWEEN) + " AND ((" + not_inverted + " AND ((" + not_enabled + " AND (" + value + " <= " + minval + " OR " + value + " >= " + maxval + ")) OR (" + enabled + " AND " + value + " > " + minval + " AND " + value + " < " + maxval + "))) OR (" + inverted + " AND ((" + not_enabled + " AND (" + value + " < " + minval + " OR " + value + " > " + maxval + ")) OR (" + enabled + " AND " + value + " >= " + minval + " AND " + value + " <= " + maxval + ")))))";
            deselectQuery += ")";
            // Clears SELECTED for the conditions that failed their test, under the same duration
            // scope as the select statement.
            Cursor deselectCursor = QueryRunner.rawQuery(context, "UPDATE " + TABLE + " SET " + ConditionColumns.SELECTED + "=0 WHERE " + ConditionColumns.ID.getQualifiedName() + " IN (" + deselectQuery + ")" + " AND " + ConditionColumns.DURATION.getQualifiedName() + (response.hasDuration() ? (" = " + response.getDuration()) : " IS NULL"));
            if (deselectCursor.getCount() > 0) {
                deselectCursor.moveToFirst();
                while (deselectCursor.moveToNext()) {
                }
            }
            deselectCursor.close();
        }
        return true;
    }

    /**
     * Column definitions are created inside the array initializer, so the static fields and
     * ALL_COLUMNS hold the same objects.
     */
    public static class ConditionColumns {

        protected static final Column ID,FORM_ID,ITEM_ID,SELECTED,DURATION;

        public static Column[] ALL_COLUMNS;
        public static Column[] INSERT_COLUMNS;

        public static final String INSERT_SQL;
        static {
            ALL_COLUMNS = new Column[]{
                    ID = new Column(TABLE,"VLFROGSTSL","INTEGER PRIMARY KEY AUTOINCREMENT"),
                    FORM_ID = new Column(TABLE, "UZPTUNFEJD", "INTEGER NOT NULL"),
                    ITEM_ID = new Column(TABLE, "CUNJJMBSBU", "INTEGER NOT NULL"),
                    SELECTED = new Column(TABLE, "NROHWAMRFZ", "INTEGER NOT NULL DEFAULT 0"),
                    DURATION = new Column(TABLE, "NVJAVKJNVS", "INTEGER"),
            };
            INSERT_COLUMNS = new Column[]{ID,FORM_ID,ITEM_ID,SELECTED};
            // Parameter order is form id, item id, selected flag, then duration. ConditionInsert
            // binds indexes 1 to 4 in that order.
            INSERT_SQL = "INSERT INTO " + TABLE + " (" + FORM_ID + "," + ITEM_ID + "," + SELECTED + "," + DURATION + ")" + " VALUES (?, ?, ?, ?)";
        }
    }

    /**
     * Inserts one condition row per rule item it is given. The rule's source id becomes ITEM_ID,
     * and the selected boolean is stored as 1 or 0.
     */
    public static class ConditionInsert extends StatementWriter implements ItemUpdater.ItemCallback {
        @Override
        public void onItem(Response response, Rule rule, boolean selected) {
            bindLong(1, response.getFormId());
            bindLong(2, rule.getSourceId());
            bindLong(3, selected ? 1 : 0);
            // Without a duration the column is bound to NULL, which matches the "IS NULL" branch
            // used by the update queries.
            if (response.hasDuration()) {
                bindLong(4, response.getDuration());
            } else {
                bindNull(4);
            }
            execute();
        }

        @Override
        public String buildSql() {
            return ConditionColumns.INSERT_SQL;
        }
    }

    /**
     * dropIndex uses IF EXISTS and does nothing when the index is absent. createIndex has no IF
     * NOT EXISTS and raises an error if the index already exists, so the drop must come first.
     */
    public static class ConditionIndex {
        protected static void dropIndex(SQLiteDatabase database) {
            database.execSQL("DROP INDEX IF EXISTS ix_condition");
        }

        protected static void createIndex(SQLiteDatabase database) {
            database.execSQL("CREATE INDEX ix_condition ON " + ConditionDao.TABLE + "(" + ConditionColumns.ITEM_ID.getName() + ")");
        }
    }
}
