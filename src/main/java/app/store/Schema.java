/*
 * Builds and rebuilds the app's SQLite schema. createAll creates every table from its class's
 * column list, then the triggers, then the indexes. recreateTriggers and recreateIndexes drop and
 * recreate only those objects. Creation order matters because triggers and indexes are attached to
 * tables that must already exist.
 */
package app.store;

import android.database.sqlite.SQLiteDatabase;

import static app.store.SchemaSql.buildCreateTableSql;

public class Schema {
    /**
     * Should cover the same triggers as createTriggers, because CREATE TRIGGER without IF NOT
     * EXISTS fails when the name is taken. SourceTable's drop uses IF EXISTS, so it does no harm
     * when the trigger is absent.
     */
    private static void dropTriggers(SQLiteDatabase db) {
        db.execSQL(AnswerTable.Triggers.dropTriggerSql);
        db.execSQL(JoinedTable.Triggers.dropTriggerSql);
        db.execSQL(ChoiceTable.Triggers.dropTriggerSql);
        db.execSQL(RecordDao2.RecordTriggers.dropTriggerSql);
        db.execSQL(ProjectTable.Triggers.dropTriggerSql);
        db.execSQL(BaselineTable.BaselineTriggers.dropTriggerSql);
        db.execSQL(PageTable2.Triggers.DROP_TRIGGER_SQL);
      db.execSQL(SourceTable.Triggers.dropTriggerSql);
    }

    /**
     * Mirrors createIndexes call for call. ItemTable and SourceTable drop with IF EXISTS, so a
     * first run on a database without these indexes passes.
     */
    private static void dropIndexes(SQLiteDatabase db) {
        ImageDao.ImageIndex.dropIndex(db);
        ItemDao.ItemIndex.dropIndex(db);
        ProjectTable.Triggers.dropIndex(db);
        ConditionDao.ConditionIndex.dropIndex(db);
        SourceTable.Triggers.dropIndex(db);
        ItemTable.Indexes.dropIndexes(db);
    }

    public static void recreateIndexes(SQLiteDatabase db) {
        // The drop comes first because the index creation statements have no IF NOT EXISTS and
        // would fail on an existing name.
        dropIndexes(db);
        createIndexes(db);
    }

    private static void createIndexes(SQLiteDatabase db) {
        ImageDao.ImageIndex.createIndex(db);
        ItemDao.ItemIndex.createIndex(db);
        ProjectTable.Triggers.createIndex(db);
        ConditionDao.ConditionIndex.createIndex(db);
        SourceTable.Triggers.createIndex(db);
        ItemTable.Indexes.createIndexes(db);
    }

    public static void recreateTriggers(SQLiteDatabase db) {
        // Uses the same drop-then-create order as recreateIndexes, here for the triggers.
        dropTriggers(db);
        createTriggers(db);
    }

    /**
     * SourceTable's trigger deletes rows in ItemTable, so ItemTable must exist by the time the
     * trigger fires. createAll ensures this by creating all tables first.
     */
    private static void createTriggers(SQLiteDatabase db) {
        db.execSQL(AnswerTable.Triggers.createTriggerSql);
        db.execSQL(JoinedTable.Triggers.createTriggerSql);
        db.execSQL(ChoiceTable.Triggers.createTriggerSql);
        db.execSQL(RecordDao2.RecordTriggers.createTriggerSql);
        db.execSQL(ProjectTable.Triggers.createTriggerSql);
        db.execSQL(BaselineTable.BaselineTriggers.createTriggerSql);
        db.execSQL(PageTable2.Triggers.CREATE_TRIGGER_SQL);
        db.execSQL(SourceTable.Triggers.createTriggerSql);
    }

    /**
     * Each table is built from the column array passed here, so adding a column to one of those
     * arrays changes the CREATE TABLE produced.
     */
    private static void createTables(SQLiteDatabase db) {
        db.execSQL(buildCreateTableSql(SessionTable.table, SessionTable.Columns.allColumns));
        db.execSQL(buildCreateTableSql(AnswerTable.table, AnswerTable.Columns.allColumns));
        db.execSQL(buildCreateTableSql(LinkTable.table, LinkTable.Columns.allColumns));
        db.execSQL(buildCreateTableSql(MediaTable.table, MediaTable.Columns.allColumns));
        db.execSQL(buildCreateTableSql(JoinedTable.table, JoinedTable.Columns.allColumns));
        db.execSQL(buildCreateTableSql(PageDao.table, PageDao.PageColumns.columns));
        db.execSQL(buildCreateTableSql(PageTable.table, PageTable.PageColumns.columns));
        db.execSQL(buildCreateTableSql(ImageDao.table, ImageDao.ImageColumns.columns));
        db.execSQL(buildCreateTableSql(PathTable.table, PathTable.Columns.allColumns));
        db.execSQL(buildCreateTableSql(ChoiceTable.table, ChoiceTable.Columns.allColumns));
        db.execSQL(buildCreateTableSql(SettingTable.table, SettingTable.Columns.allColumns));
        db.execSQL(buildCreateTableSql(RecordDao2.RECORD_TABLE, RecordDao2.RecordColumns.allColumns));
        db.execSQL(buildCreateTableSql(ProjectTable.table, ProjectTable.ProjectColumns.allColumns));
        db.execSQL(buildCreateTableSql(ItemDao.table, ItemDao.ItemColumns.allColumns));
        db.execSQL(buildCreateTableSql(ResourceTable.table, ResourceTable.ResourceColumns.columns));
        db.execSQL(buildCreateTableSql(RecordDao.TABLE, RecordDao.RecordColumns.ALL_COLUMNS));
        db.execSQL(buildCreateTableSql(ValueDao.TABLE, ValueDao.ValueColumns.ALL_COLUMNS));
        db.execSQL(buildCreateTableSql(BaselineTable.table, BaselineTable.BaselineColumns.columns));
        db.execSQL(buildCreateTableSql(TagDao.table, TagDao.TagColumns.allColumns));
        db.execSQL(buildCreateTableSql(PageTable2.table, PageTable2.Columns.allColumns));
     db.execSQL(buildCreateTableSql(SourceTable.table, SourceTable.Columns.allColumns));
     db.execSQL(buildCreateTableSql(ItemTable.table, ItemTable.Columns.allColumns));
        db.execSQL(buildCreateTableSql(ConditionDao.TABLE, ConditionDao.ConditionColumns.ALL_COLUMNS));
        db.execSQL(buildCreateTableSql(ScoreDao.SCORE_TABLE, ScoreDao.ScoreColumns.allColumns));
    }

    /**
     * Tables come first because a trigger needs the table it fires on and an index needs the table
     * it covers. Reordering these calls breaks creation.
     */
    public static void createAll(SQLiteDatabase db) {
        createTables(db);
        createTriggers(db);
        createIndexes(db);
    }
}
