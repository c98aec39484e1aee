/*
 * Keeps link rows keyed by section (the entry's server id) and form (the result's remote id), each
 * with a parent id and optional rule and target ids. readEntry and toContentValues map between
 * rows and Link objects, and save copies the generated id back into the object. The lookup and
 * count methods filter on section and form. Several methods named count, isLatest and
 * existsForKeys delete rows and report whether any row went.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import app.res.SurveyErrors;
import survey.model.Link;
import survey.model.Rule2;
import survey.model.SurveyEntry;
import survey.model.SurveyResult;

public class RecordDao {
    public static final TableName TABLE = new TableName("PPSCNJNSCC");
    
    /**
     * Reads the reader's current row. RULE_ID and TARGET_ID may be NULL and come back as null
     * Longs, while the other columns are read as plain longs.
     */
    private static Link readEntry(CursorReader reader) {
        return new RecordRow(reader.getLong(RecordColumns.ID),
                                   reader.getLong(RecordColumns.SECTION_ID),
                                   reader.getLong(RecordColumns.FORM_ID),
                                   reader.getLong(RecordColumns.PARENT_ID),
                                   reader.getLongOrNull(RecordColumns.RULE_ID),
                                   reader.getLongOrNull(RecordColumns.TARGET_ID));
    }
    
    /**
     * ID is left out so SQLite assigns the autoincrement key. Rule and target may be null; the
     * other three are required values.
     */
    private static ContentValues toContentValues(Link record) {
        ContentValues values = new ContentValues();
        ValueBinder.putRequiredLong(values, RecordColumns.SECTION_ID, record.getSectionId());
        ValueBinder.putRequiredLong(values, RecordColumns.FORM_ID, record.getFormId());
        ValueBinder.putRequiredLong(values, RecordColumns.PARENT_ID, record.getParentId());
        ValueBinder.putLong(values, RecordColumns.RULE_ID, record.getRuleId());
        ValueBinder.putLong(values, RecordColumns.TARGET_ID,  record.getTargetId());
        return values;
    }

    public static long countFor(Context context, SurveyEntry entry) throws SurveyErrors.SurveyException {
        return QueryRunner.countByColumns(context, TABLE, RecordColumns.ID, new Column[]{RecordColumns.SECTION_ID}, new String[]{String.valueOf(entry.getServerId())});
    }

    /**
     * Counts the rows matching both the section and the form remote id.
     */
    public static long countForKeys(Context context, SurveyEntry entry, SurveyResult form_entry) throws SurveyErrors.SurveyException {
        return QueryRunner.countByColumns(context, TABLE, RecordColumns.ID, new Column[]{RecordColumns.SECTION_ID,RecordColumns.FORM_ID}, new String[]{String.valueOf(entry.getServerId()),String.valueOf(form_entry.getRemoteId())});
    }

    /**
     * Reads at most one row ordered by ID, with the ordering flag set to true, where ValueDao
     * passes false. Returns null when nothing matches. The reader is closed on both paths.
     */
    public static Link findByKeys(Context context, SurveyEntry entry, SurveyResult form) {
        CursorReader reader = QueryRunner.queryWhereOrdered(context, TABLE, RecordColumns.ALL_COLUMNS, new Column[]{RecordColumns.SECTION_ID, RecordColumns.FORM_ID}, new String[]{
            String.valueOf(entry.getServerId()),String.valueOf(form.getRemoteId())}, 1, RecordColumns.ID, true);
        if (reader.isEmpty()) {
            reader.close();
            return null;
        }

        reader.moveFirst();
        Link step = readEntry(reader);
        reader.close();
        return step;
    }

    public static boolean count(Context context) throws SurveyErrors.SurveyException {
        // An empty where clause deletes every row. Returns true only if at least one row was
        // removed.
        return QueryRunner.deleteWhere(context, TABLE, "", null) > 0;
    }

    public static boolean isLatest(Context context, SurveyEntry section,SurveyResult form) throws SurveyErrors.SurveyException {
        // Deletes only the single row with the highest ID for this section and form pair. Returns
        // false when the pair has no rows.
        return QueryRunner.deleteWhere(context, TABLE, RecordColumns.ID + "=(SELECT MAX(" + RecordColumns.ID + ") FROM " + TABLE + " WHERE (" + RecordColumns.SECTION_ID + "=? AND " + RecordColumns.FORM_ID + "=?));", new String[]{String.valueOf(section.getServerId()),String.valueOf(form.getRemoteId())}) > 0;
    }

    public static void save(Context context, Link record) {
        // The id returned by the insert becomes the record's link id, so the caller's object
        // carries its new key.
        record.setLinkId(QueryRunner.insert(context, TABLE, toContentValues(record)));
    }

    public static boolean existsForKeys(Context context, SurveyEntry section, SurveyResult form, Rule2 rule) throws SurveyErrors.SurveyException {
        // Deletes every row matching section, form and rule id, and returns true if any were
        // removed.
        return QueryRunner.deleteByColumns(context, TABLE, new Column[]{RecordColumns.SECTION_ID,RecordColumns.FORM_ID, RecordColumns.RULE_ID}, new String[]{
            String.valueOf(section.getServerId()),String.valueOf(form.getRemoteId()), String.valueOf(rule.getRuleId())}) > 0;
    }

    public static class RecordColumns {
        protected static final Column ID,SECTION_ID,FORM_ID, PARENT_ID, RULE_ID;
        public static final Column TARGET_ID;
        public static Column[] ALL_COLUMNS,INSERT_COLUMNS;

        static {
            // RULE_ID and TARGET_ID are the only nullable columns, matching the getLongOrNull
            // reads in readEntry.
            ALL_COLUMNS = new Column[] {
                    ID = new Column(RecordDao.TABLE, "KVNSDJKVNS", "INTEGER PRIMARY KEY AUTOINCREMENT"),
                    SECTION_ID = new Column(RecordDao.TABLE, "WLCKVNMVAD", "INTEGER NOT NULL"),
                    FORM_ID = new Column(RecordDao.TABLE,"QNVAJFKVAS","INTEGER NOT NULL"),
                    PARENT_ID = new Column(RecordDao.TABLE, "VLOKNCASLC", "INTEGER NOT NULL"),
                    RULE_ID = new Column(RecordDao.TABLE, "DOIEONVLSD", "INTEGER"),
                    TARGET_ID = new Column(RecordDao.TABLE, "JVINAVOKJS", "INTEGER")
            };
            INSERT_COLUMNS = new Column[] {
                    ID,SECTION_ID,FORM_ID, PARENT_ID, RULE_ID
            };
        }
    }
    
    /**
     * Lets readEntry set the stored id, which the Link constructor does not take.
     */
    private static class RecordRow extends Link {
        protected RecordRow(long id, long sectionId, long formid, long stepId, Long ruleId, Long targetId) {
            super(sectionId,formid, stepId, ruleId, targetId);
            setLinkId(id);
        }
    }
}
