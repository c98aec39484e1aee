/*
 * Writes ProjectEntry objects into the score table created in schema step 17. toContentValues maps
 * an entry's getters to the score columns, leaving out the row id. insertScore stores the
 * generated id on the entry, and updateScore later uses that id to find the row.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import survey.model.ProjectEntry;

public class ScoreDao {
	public static final TableName SCORE_TABLE = new TableName( "OINVDSVDVD" );

	public static class ScoreColumns {
		protected static final Column rowId = new Column( SCORE_TABLE,    "AABVSDHBJD", "INTEGER PRIMARY KEY AUTOINCREMENT" );
		protected static final Column ownerId = new Column( SCORE_TABLE,  "VMKLSDMVVD", "INTEGER NOT NULL" );
		public static final Column sessionId = new Column( SCORE_TABLE,   "LKLKMSDVVD", "INTEGER NOT NULL" );
		protected static final Column value = new Column( SCORE_TABLE,    "IROEJGOWIF", "NVARCHAR NOT NULL" );
		public static final Column label = new Column( SCORE_TABLE,       "NNKJNCDCCC", "NVARCHAR NOT NULL" );
		public static final Column weight = new Column( SCORE_TABLE,      "RRIOIJFDFF", "INTEGER" );
		public static final Column minimum = new Column( SCORE_TABLE,     "SOMVODNVDV", "INTEGER" );
		public static final Column maximum = new Column( SCORE_TABLE,     "EERFFDVDVD", "INTEGER" );
		public static final Column average = new Column( SCORE_TABLE,     "NVJKJSDVDV", "INTEGER" );

		public static Column [] allColumns = new Column[]{ rowId, ownerId, sessionId, value, label, weight, minimum, maximum, average };
		/**
		 * A second array with the same columns. Schema step 17 creates the table from this one,
		 * and since the two arrays are distinct objects, reassigning an element of one does not
		 * affect the other.
		 */
		public static Column [] allColumnsCopy  = new Column[]{ rowId, ownerId, sessionId, value, label, weight, minimum, maximum, average };
	}

	/**
	 * rowId is left out, so that the database assigns it on insert and an update never changes it.
	 */
	private static ContentValues toContentValues( ProjectEntry score ){
		ContentValues values = new ContentValues();
		ValueBinder.putRequiredLong( values, ScoreColumns.ownerId, score.getOwnerId() );
		ValueBinder.putRequiredLong( values, ScoreColumns.sessionId, score.getProjectId() );
		ValueBinder.putRequiredString( values, ScoreColumns.value, score.getName() );
		ValueBinder.putRequiredString( values, ScoreColumns.label, score.getPath() );
		ValueBinder.putLong( values, ScoreColumns.weight, score.getCreatedAt() );
		ValueBinder.putLong( values, ScoreColumns.minimum, score.getUpdatedAt() );
		ValueBinder.putLong( values, ScoreColumns.maximum, score.getSortOrder() );
		ValueBinder.putLong( values, ScoreColumns.average, score.getStatusId() );
		return values;
	}

	/**
	 * Returns true when at least one row with the entry's record id was changed.
	 */
	public static boolean updateScore( Context context, ProjectEntry score ) throws SurveyException {
		int rows = QueryRunner.updateByColumns( context, SCORE_TABLE, toContentValues( score ), new Column[]{ ScoreColumns.rowId }, new String[]{ String.valueOf( score.getRecordId() ) } );
		return rows > 0;
	}

	/**
	 * The generated id is written back with setRecordId, and updateScore relies on it to match the
	 * row.
	 */
	public static void insertScore( Context context, ProjectEntry score ){
		long insertedId = QueryRunner.insert( context, SCORE_TABLE, toContentValues( score ) );
		score.setRecordId( insertedId );
	}
}
