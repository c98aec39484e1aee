/*
 * Runs the schema migrations for the engine database, taking a stored schema version up to the
 * target version one step at a time. upgradeFrom is the only entry point. Each private upgradeToN
 * method brings the schema from version N-1 to version N by creating tables or adding columns
 * through SchemaSql, and logs which step it is performing. Later steps depend on earlier ones: for
 * example, step 11 alters a table that step 10 creates. Triggers and indexes are rebuilt once,
 * after the last step has run.
 */
package app.store;

import android.database.sqlite.SQLiteDatabase;

import app.res.SurveyLog;

public class DatabaseUpgrader {
	/**
	 * Walks every intermediate version, so the steps run in ascending order. For example,
	 * oldVersion 19 and newVersion 22 run steps 20, 21 and 22, which come from loop values 19, 20
	 * and 21, and then rebuild triggers and indexes. The upper bound is exclusive because each
	 * case upgrades from the loop value to the next version.
	 */
	public static void upgradeFrom( SQLiteDatabase db, int oldVersion, int newVersion ){
		for( int version = oldVersion; version < newVersion; version++ ){

			// The switch is keyed on the version being left, not the version being reached, so
			// case N calls upgradeTo(N+1). A new schema version needs a new case here and a
			// matching upgradeTo method.
			switch( version ){

				case 1: upgradeTo2( db ); break;
				case 2: upgradeTo3( db ); break;
				case 3: upgradeTo4( db ); break;
				case 4: upgradeTo5(db); break;
				case 5: upgradeTo6( db ); break;
				case 6: upgradeTo7( db ); break;

				case 8: upgradeTo9( db ); break;
				case 9: upgradeTo10( db ); break;
				case 10: upgradeTo11( db ); break;
				case 11: upgradeTo12( db ); break;
				case 12: upgradeTo13( db ); break;
				case 13: upgradeTo14( db ); break;
				case 14: upgradeTo15( db ); break;
				case 15: upgradeTo16( db ); break;
				case 16: upgradeTo17( db ); break;
				case 17: upgradeTo18( db ); break;
				case 18: upgradeTo19( db ); break;
				case 19: upgradeTo20( db ); break;
				case 20: upgradeTo21( db ); break;
				case 21: upgradeTo22( db ); break;
			}

		}

		// These run after every step has finished, so triggers and indexes are built against the
		// final set of tables and columns rather than an intermediate one.
		Schema.recreateTriggers( db );
		Schema.recreateIndexes( db );
	}

	/**
	 * Creates four tables. Steps 11, 12 and 13 add columns to three of them, so this step must run
	 * first.
	 */
	private static void upgradeTo10(SQLiteDatabase db) {
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 10" );
		SchemaSql.createTable( db, PageTable2.table, PageTable2.Columns.baseColumns );
		SchemaSql.createTable( db, SourceTable.table, SourceTable.Columns.keyColumns );
		SchemaSql.createTable( db, ItemTable.table, ItemTable.Columns.keyColumns );
		SchemaSql.createTable( db, ConditionDao.TABLE, ConditionDao.ConditionColumns.INSERT_COLUMNS );
	}

	/**
	 * Both columns go onto tables created in step 10.
	 */
	private static void upgradeTo11(SQLiteDatabase db) {
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 11" );
		SchemaSql.alterAddColumn( db, ConditionDao.TABLE, ConditionDao.ConditionColumns.DURATION );
		SchemaSql.alterAddColumn( db, ItemTable.table, ItemTable.Columns.labelColumn );
	}

	/**
	 * Adds one column to the page table and two to the item table created in step 10.
	 */
	private static void upgradeTo12(SQLiteDatabase db) {
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 12" );
		SchemaSql.alterAddColumn( db, PageTable2.table, PageTable2.Columns.note );
		SchemaSql.alterAddColumn( db, ItemTable.table, ItemTable.Columns.invertedColumn );
		SchemaSql.alterAddColumn( db, ItemTable.table, ItemTable.Columns.enabledColumn );
	}

	/**
	 * Alters the source table from step 10 and then creates the kiosk table, which step 16 later
	 * updates.
	 */
	private static void upgradeTo13(SQLiteDatabase db) {
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 13" );
		SchemaSql.alterAddColumn( db, SourceTable.table, SourceTable.Columns.enabledColumn );
		// Only this call is guarded. If kiosk table creation fails, the failure is logged and the
		// upgrade carries on. An exception from any unguarded step propagates out of onUpgrade
		// instead.
		try {
			LayoutTable.createKioskTable( db );
		} catch( Exception e ){
			SurveyLog.logException( DatabaseUpgrader.class, e );
			e.printStackTrace();
		}
	}

	/**
	 * The largest single step: it only adds columns, spread across six existing tables.
	 */
	private static void upgradeTo14(SQLiteDatabase db) {
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 14" );
		SchemaSql.alterAddColumn( db, JoinedTable.table, JoinedTable.Columns.countColumn );
		SchemaSql.alterAddColumn( db, PageTable.table, PageTable.PageColumns.sizeColumn );
		SchemaSql.alterAddColumn( db, ImageDao.table, ImageDao.ImageColumns.heightColumn );
		SchemaSql.alterAddColumn( db, RecordDao2.RECORD_TABLE, RecordDao2.RecordColumns.description );
		SchemaSql.alterAddColumn( db, RecordDao2.RECORD_TABLE, RecordDao2.RecordColumns.tag );
		SchemaSql.alterAddColumn( db, RecordDao2.RECORD_TABLE, RecordDao2.RecordColumns.label );
		SchemaSql.alterAddColumn( db, ProjectTable.table, ProjectTable.ProjectColumns.updatedAtColumn );
		SchemaSql.alterAddColumn( db, ProjectTable.table, ProjectTable.ProjectColumns.sortOrderColumn );
		SchemaSql.alterAddColumn( db, ProjectTable.table, ProjectTable.ProjectColumns.statusIdColumn );
		SchemaSql.alterAddColumn( db, ProjectTable.table, ProjectTable.ProjectColumns.projectIdColumn );
		SchemaSql.alterAddColumn( db, ItemDao.table, ItemDao.ItemColumns.noteColumn );
		SchemaSql.alterAddColumn( db, ItemDao.table, ItemDao.ItemColumns.extraColumn );
		SchemaSql.alterAddColumn( db, ItemDao.table, ItemDao.ItemColumns.ratingColumn );
		SchemaSql.alterAddColumn( db, ItemDao.table, ItemDao.ItemColumns.startColumn );
		SchemaSql.alterAddColumn( db, ItemDao.table, ItemDao.ItemColumns.endColumn );
		SchemaSql.alterAddColumn( db, ItemDao.table, ItemDao.ItemColumns.offsetColumn );
	}

	private static void upgradeTo15( SQLiteDatabase db ){
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 15" );
		SchemaSql.alterAddColumn( db, LayoutTable.table, LayoutTable.Columns.fontSizeColumn );
		SchemaSql.alterAddColumn( db, LayoutTable.table, LayoutTable.Columns.fontNameColumn );
		SchemaSql.alterAddColumn( db, LayoutTable.table, LayoutTable.Columns.colorColumn );
		SchemaSql.alterAddColumn( db, RecordDao2.RECORD_TABLE, RecordDao2.RecordColumns.state );
		SchemaSql.alterAddColumn( db, RecordDao2.RECORD_TABLE, RecordDao2.RecordColumns.extra );
	}

	/**
	 * updateKioskTable works on the table created in step 13, so it relies on that step having run
	 * before it.
	 */
	private static void upgradeTo16(SQLiteDatabase db) {
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 16" );
		SchemaSql.alterAddColumn( db, JoinedTable.table, JoinedTable.Columns.tagColumn );
		LayoutTable.updateKioskTable( db );
	}

	/**
	 * Builds the score table from ScoreColumns.allColumnsCopy, not allColumns.
	 */
	private static void upgradeTo17(SQLiteDatabase db) {
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 17" );
		SchemaSql.createTable( db, ScoreDao.SCORE_TABLE, ScoreDao.ScoreColumns.allColumnsCopy );
		SchemaSql.alterAddColumn( db, JoinedTable.table, JoinedTable.Columns.labelColumn );
		SchemaSql.alterAddColumn( db, JoinedTable.table, JoinedTable.Columns.stateColumn );
	}

	private static void upgradeTo18(SQLiteDatabase db) {
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 18" );
		SchemaSql.alterAddColumn( db, ImageDao.table, ImageDao.ImageColumns.scaleColumn );
		SchemaSql.alterAddColumn( db, ItemDao.table, ItemDao.ItemColumns.scaleColumn );
	}

	private static void upgradeTo19(SQLiteDatabase db) {
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 19" );
		SchemaSql.alterAddColumn( db, ProjectTable.table, ProjectTable.ProjectColumns.ownerIdColumn );
	}

	/**
	 * Besides adding three columns, this step creates RecordDao.TABLE, which step 6 later alters.
	 */
	private static void upgradeTo2( SQLiteDatabase db ){
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 02" );
		SchemaSql.alterAddColumn( db, JoinedTable.table, JoinedTable.Columns.createdAtColumn );
		SchemaSql.alterAddColumn( db, JoinedTable.table, JoinedTable.Columns.updatedAtColumn );
		SchemaSql.alterAddColumn( db, JoinedTable.table, JoinedTable.Columns.deletedColumn );
		SchemaSql.createTable( db, RecordDao.TABLE, RecordDao.RecordColumns.INSERT_COLUMNS );
	}

	private static void upgradeTo20( SQLiteDatabase db ){
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 20" );
		SchemaSql.alterAddColumn( db, LayoutTable.table, LayoutTable.Columns.marginColumn );
	}

	private static void upgradeTo21( SQLiteDatabase db ){
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 21" );
		SchemaSql.alterAddColumn( db, JoinedTable.table, JoinedTable.Columns.extraColumn );
	}

	private static void upgradeTo22( SQLiteDatabase db ){
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 22" );
		SchemaSql.alterAddColumn( db, LayoutTable.table, LayoutTable.Columns.paddingColumn );
	}

	/**
	 * Adds one project column and creates the value table.
	 */
	private static void upgradeTo3( SQLiteDatabase db ){
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 03" );
		SchemaSql.alterAddColumn( db, ProjectTable.table, ProjectTable.ProjectColumns.createdAtColumn );
		SchemaSql.createTable( db, ValueDao.TABLE, ValueDao.ValueColumns.INSERT_COLUMNS );
	}

	private static void upgradeTo4( SQLiteDatabase db ){
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 04" );
		SchemaSql.alterAddColumn( db, JoinedTable.table, JoinedTable.Columns.ownerIdColumn );
		SchemaSql.alterAddColumn( db, PageTable.table, PageTable.PageColumns.valueColumn );
		SchemaSql.alterAddColumn( db, ImageDao.table, ImageDao.ImageColumns.widthColumn );
	}

	/**
	 * Alters the record table and creates two new tables.
	 */
	private static void upgradeTo5( SQLiteDatabase db ){
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 05" );
		SchemaSql.alterAddColumn( db, RecordDao2.RECORD_TABLE, RecordDao2.RecordColumns.notes );
		SchemaSql.createTable( db, BaselineTable.table, BaselineTable.BaselineColumns.columnsCopy );
		SchemaSql.createTable( db, TagDao.table, TagDao.TagColumns.columns );
	}

	/**
	 * Adds a column to the table created in step 2.
	 */
	private static void upgradeTo6( SQLiteDatabase db ){
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 06" );
		SchemaSql.alterAddColumn( db,	RecordDao.TABLE, RecordDao.RecordColumns.TARGET_ID );
	}

	private static void upgradeTo7( SQLiteDatabase db ){
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 07" );
		SchemaSql.alterAddColumn( db, RecordDao2.RECORD_TABLE, RecordDao2.RecordColumns.count );
	}

	private static void upgradeTo9( SQLiteDatabase db ){
		SurveyLog.logInfo( DatabaseUpgrader.class, "Performing database update 09" );
		SchemaSql.createTable( db, PathTable.table, PathTable.Columns.keyColumns );
	}

}
