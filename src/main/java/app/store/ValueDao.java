/*
 * Maps Rule2 objects to rows keyed by section, form, page, target and sequence, with an
 * autoincrement id. Lookups go through queryWhereOrdered with a limit of one and return null on no
 * match. save writes the generated key back with setRuleId, and count deletes every row.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import app.res.SurveyErrors;
import survey.model.Link;
import survey.model.Question2;
import survey.model.Rule2;
import survey.model.SurveyResult;

public class ValueDao {
    public static final TableName TABLE = new TableName("BJKADNFBBF");
   
    /**
     * Reads all six columns as non-null longs, since every column is NOT NULL.
     */
    private static Rule2 readRow(CursorReader reader) {
        return new ValueRow(reader.getLong(ValueColumns.ID),
                            reader.getLong(ValueColumns.SECTION_ID),
                            reader.getLong(ValueColumns.FORM_ID),
                            reader.getLong(ValueColumns.PAGE_ID),
                            reader.getLong(ValueColumns.TARGET_ID),
                            reader.getLong(ValueColumns.SEQUENCE));
    }
    
    /**
     * ID is omitted so the database assigns it. SEQUENCE is always written, so its default of 0
     * applies only to inserts made elsewhere.
     */
    private static ContentValues toContentValues(Rule2 rule) {
        ContentValues values = new ContentValues();
        ValueBinder.putRequiredLong(values, ValueColumns.SECTION_ID, rule.getSectionId());
        ValueBinder.putRequiredLong(values, ValueColumns.FORM_ID, rule.getFormId());
        ValueBinder.putRequiredLong(values, ValueColumns.PAGE_ID, rule.getPageId());
        ValueBinder.putRequiredLong(values, ValueColumns.TARGET_ID, rule.getTargetId());
        ValueBinder.putRequiredLong(values, ValueColumns.SEQUENCE, rule.getSequence());
        return values;
    }

    /**
     * The item's parent id is matched against PAGE_ID, together with the form remote id and the
     * sequence number. Returns null when no row matches.
     */
    public static Rule2 findByKeys(Context context, Question2 item,SurveyResult form,long seq) {
        CursorReader reader = QueryRunner.queryWhereOrdered(context, TABLE, ValueColumns.ALL_COLUMNS, new Column[] {ValueColumns.PAGE_ID,ValueColumns.FORM_ID,ValueColumns.SEQUENCE}, new String[] {
            String.valueOf(item.getParentId()),String.valueOf(form.getRemoteId()),String.valueOf(seq)
        }, 1, ValueColumns.ID, false);
        if (reader.isEmpty()) {
            reader.close();
            return null;
        }

        reader.moveFirst();
        Rule2 rule = readRow(reader);
        reader.close();
        return rule;
    }
    
    public static Rule2 findByEntry(Context context, Link entry) {
        // The link's rule id is matched against this table's primary key. Section and form must
        // agree as well, so a rule id from another section or form finds nothing.
        CursorReader reader = QueryRunner.queryWhereOrdered(context, TABLE, ValueColumns.ALL_COLUMNS, new Column[] {ValueColumns.ID,ValueColumns.SECTION_ID,ValueColumns.FORM_ID}, new String[] {
            String.valueOf(entry.getRuleId()),String.valueOf(entry.getSectionId()),String.valueOf(entry.getFormId())
        }, 1, ValueColumns.ID, false);
        if (reader.isEmpty()) {
            reader.close();
            return null;
        }

        reader.moveFirst();
        Rule2 rule = readRow(reader);
        reader.close();
        return rule;
    }

    public static boolean count(Context context) throws SurveyErrors.SurveyException {
        // Deletes all rows and returns true if any existed.
        return QueryRunner.deleteWhere(context, TABLE, "", null) > 0;
    }

    public static void save(Context context, Rule2 rule) {
        // Stores the generated key on the passed rule.
        rule.setRuleId(QueryRunner.insert(context, TABLE, toContentValues(rule)));
    }

    protected static class ValueColumns {
        protected static final Column ID,SECTION_ID,FORM_ID,PAGE_ID,TARGET_ID,SEQUENCE;
        public static Column[] ALL_COLUMNS;
        public static Column[] INSERT_COLUMNS;

        static {
            ALL_COLUMNS = new Column[] {
                ID = new Column(ValueDao.TABLE, "NBVJKBNSBD", "INTEGER PRIMARY KEY AUTOINCREMENT"),
                SECTION_ID = new Column(ValueDao.TABLE,"NBJNKSDFBB","INTEGER NOT NULL"),
                FORM_ID = new Column(ValueDao.TABLE, "OIKWNFWEFF", "INTEGER NOT NULL"),
                PAGE_ID = new Column(ValueDao.TABLE, "VNAKSFJVDF", "INTEGER NOT NULL"),
                TARGET_ID = new Column(ValueDao.TABLE, "VBAKVBDVDD", "INTEGER NOT NULL"),
                SEQUENCE = new Column(ValueDao.TABLE, "UIWIFBIUEW", "INTEGER NOT NULL DEFAULT 0"),
               
            };
            INSERT_COLUMNS = new Column[] {
                    ID,SECTION_ID,FORM_ID,PAGE_ID,TARGET_ID,SEQUENCE
            };
        }
    }

    /**
     * Carries the stored row id, which the Rule2 constructor does not take.
     */
    private static class ValueRow extends Rule2 {
        public ValueRow(long id, long sectionId,long formId, long pageId, long targetId,long seq) {
            super(sectionId,formId, pageId,targetId,seq);
            setRuleId(id);
        }
    }
}
