/*
 * Brings an SQLite database forward one schema version at a time: upgrade runs the step for each
 * version from the source up to, but not including, the destination, and each private step applies
 * that version's ALTER, CREATE, trigger or data statements. Later steps alter tables and columns
 * that earlier steps create, so the steps must run in ascending order. All steps but one rethrow
 * SQLiteException unchanged and wrap any other exception in a new SQLiteException, so a failure
 * stops the loop and reaches the caller. escapeSql is the quoting helper for text placed inside
 * SQL string literals.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.sql.Timestamp;

public class DatabaseUpgrader2
{
	/**
	 * Case N takes the schema from version N to N+1, and the counter is bumped after each case.
	 * For example, upgrading from 5 to 8 runs cases 5, 6 and 7 (SystemState table, Result content
	 * columns, value_object retry) and stops when the counter reaches 8.
	 */
	public static void upgrade(SQLiteDatabase db, int sourceVersion, int destVersion)
	{
		//do iterative upgrade if required
		Log.i("DBUpgrade", "Upgrading DB from version " + sourceVersion + " to " + destVersion);
		int currentProcessingVersion = sourceVersion;
		while(currentProcessingVersion != destVersion){
			switch(currentProcessingVersion)
			{
				// Step 1 must run on the old schema, since it alters ResultSet, which step 2
				// renames and reads by column position.
				case 1: addResultSetGuidColumn(db); break;
				case 2: migrateSurveyAndResultTables(db); break;
				case 3: addSurveyResourceTable(db); break;
				case 4: removeOrphanedThemes(db); break;
				case 5: createSystemStateTable(db); break;
				case 6: addResultContentTypeColumns(db); break;
				case 7: addResultValueObjectColumn(db); break;
				case 8: addShowQuickSurveySwitchColumn(db); break;
				case 9: addHideAdminOnPurchasedColumn(db); break;
				case 10: break; //no upgrade step for version 10
				case 11: recreateSystemState(db); break;
				case 12: addSurveyStartScreenColumns(db); break;
				case 13: addGpsLocationRequiredColumn(db); break;
				case 14: addDeviceTypeOverrideColumn(db); break;
				case 15: resetAppOverrideValues(db); break;
				case 16: addLandscapeModeColumn(db); break;
				case 17: addQuestionNumberColumn(db); break;
				case 18: createSelectListTables(db); break;
				case 19: recreateSurveyCleanupTrigger(db); break;
				case 20: addCameraResolutionColumns(db); break;
				case 21: addCameraFacingColumn(db); break;
				case 22: addSurveyStateColumn(db); break;
				case 23: addEnableAutoNextColumn(db); break;
			}

			// Incremented even when no case matched, so a version with no step, such as 10, is
			// passed over rather than repeated.
			currentProcessingVersion++;
		}
	}

	/**
	 * Existing SystemState rows get hideAdminOnPurchased = 1 from the default, which ALTER TABLE
	 * needs for a NOT NULL column.
	 */
	private static void addHideAdminOnPurchasedColumn(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("ALTER TABLE SystemState ADD COLUMN hideAdminOnPurchased INTEGER NOT NULL DEFAULT 1;");
		}
		catch (SQLiteException e1)
		{
			// SQLite failures, such as a column that already exists, go up unchanged and end the
			// upgrade loop.
			throw e1;
		}
		catch (Exception e2)
		{
			// Any other exception becomes a SQLiteException with the original's toString as its
			// message, so callers deal with a single exception type.
			throw new SQLiteException(e2.toString());
		}
	}

	private static void recreateSystemState(SQLiteDatabase db)
	{
		try
		{
			//rename old table, create new table and insert data, drop old table
			db.execSQL("ALTER TABLE SystemState RENAME TO SystemState_old;");
			
			// The new table keeps only the columns copied below, and showAdminOnStartup's default
			// changes from 0 to 1. Version-5 columns not listed here, such as the kiosk and
			// auto-upload settings, are lost when the old table is dropped.
			db.execSQL(	"CREATE TABLE SystemState (" +
						"_id INTEGER PRIMARY KEY," +
						"defaultState INTEGER NOT NULL DEFAULT 0," +
						"showAdminOnStartup INTEGER NOT NULL DEFAULT 1," +
						"deviceUUID NVARCHAR(255)," +
						"deviceName NVARCHAR(255)," +
						"deviceAuthenticated INTEGER NOT NULL DEFAULT 0," +
						"companyIdentifier NVARCHAR(255)," +
						"companyPin NVARCHAR(255)," +
						"currentSurvey_id INTEGER," +
						"activeSurveyScreen_id INTEGER," +
						"currentLocale NVARCHAR(255)," +
						"surveyUpdateRequired INTEGER NOT NULL DEFAULT 0," +
						"serverConnectionId INTEGER NOT NULL DEFAULT 0," +
						"showQuickSurveySwitch INTEGER NOT NULL DEFAULT 0," +
						"hideAdminOnPurchased INTEGER NOT NULL DEFAULT 1"	+
						");");
			
			// Every column named here must exist on the version-11 table: serverConnectionId comes
			// from step 6, showQuickSurveySwitch from step 8 and hideAdminOnPurchased from step 9.
			// The _id values are copied, so row identities stay the same.
			db.execSQL("INSERT INTO SystemState(" +
						"_id, defaultState, showAdminOnStartup, deviceUUID, deviceName, deviceAuthenticated, companyIdentifier, " +
						"companyPin, currentSurvey_id, activeSurveyScreen_id, currentLocale, surveyUpdateRequired, serverConnectionId, " +
						"showQuickSurveySwitch, hideAdminOnPurchased" +
					") SELECT " +
						"_id, defaultState, showAdminOnStartup, deviceUUID, deviceName, deviceAuthenticated, companyIdentifier, " +
						"companyPin, currentSurvey_id, activeSurveyScreen_id, currentLocale, surveyUpdateRequired, serverConnectionId, " +
						"showQuickSurveySwitch, hideAdminOnPurchased" +
					" FROM SystemState_old;");

			// Dropped only after the copy; if a statement above throws, SystemState_old is left in
			// place.
			db.execSQL("DROP TABLE SystemState_old;");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}

	private static void addSurveyStartScreenColumns(SQLiteDatabase db)
	{
		try
		{
			// Existing rows read 0 for both new SystemState flags.
			db.execSQL("ALTER TABLE SystemState ADD COLUMN hideSurveyStartScreen INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE SystemState ADD COLUMN showFlashingNextButton INTEGER NOT NULL DEFAULT 0;");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}

	private static void addGpsLocationRequiredColumn(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("ALTER TABLE SystemState ADD COLUMN gpsLocationRequired INTEGER NOT NULL DEFAULT 0;");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}

	private static void addDeviceTypeOverrideColumn(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("ALTER TABLE SystemState ADD COLUMN deviceTypeOverride INTEGER NOT NULL DEFAULT 0;");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}

	/**
	 * Rewrites the value 1 to -1 in each of the three Survey override columns; -1 is the default
	 * those columns got in step 2. Rows holding 0 or any other value are left alone, so a survey
	 * with autoupload 1 and kioskinactivity 0 ends with -1 and 0.
	 */
	private static void resetAppOverrideValues(SQLiteDatabase db)
	{
		try
		{

			db.execSQL("UPDATE Survey SET app_override_autoupload = -1 WHERE app_override_autoupload = 1;");
			db.execSQL("UPDATE Survey SET app_override_kioskinactivity = -1 WHERE app_override_kioskinactivity = 1;");
			db.execSQL("UPDATE Survey SET app_override_kioskwarning = -1 WHERE app_override_kioskwarning = 1;");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}

	private static void addLandscapeModeColumn(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("ALTER TABLE SystemState ADD COLUMN landscapeMode INTEGER NOT NULL DEFAULT 0;");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}

	private static void addQuestionNumberColumn(SQLiteDatabase db)
	{
		try
		{
			// Added to Screen rather than SystemState; every existing screen gets QuestionNumber
			// 0.
			db.execSQL("ALTER TABLE Screen ADD COLUMN QuestionNumber INTEGER NOT NULL DEFAULT 0;");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}
	
	private static void createSelectListTables(SQLiteDatabase db)
	{
		try
		{
			// SelectList rows belong to a survey through survey_id. SelectListItem rows belong to
			// a SelectList through selectList_id, which is not declared NOT NULL.
			db.execSQL(	"CREATE TABLE SelectList (" +
						"_id INTEGER PRIMARY KEY," +
						"selectListID INTEGER NOT NULL," +
						"survey_id INTEGER NOT NULL," +
						"version INTEGER NOT NULL," +
						"name NVARCHAR(255) NOT NULL" +
						");");
			db.execSQL("CREATE INDEX SelectList_id_idx ON SelectList(_id);");
			
			// Deleting a SelectList row removes the items whose selectList_id matches the deleted
			// row's _id.
			db.execSQL(	"CREATE TRIGGER selectlist_cleanup DELETE ON SelectList BEGIN " +
						"DELETE FROM SelectListItem WHERE selectList_id = old._id;" +
						"END");
			
			db.execSQL(	"CREATE TABLE SelectListItem (" +
						"_id INTEGER PRIMARY KEY," +
						"selectList_id INTEGER," +
						"selectListItem_id INTEGER," +
						"name NVARCHAR(255) NOT NULL" +
						");");
			db.execSQL("CREATE INDEX SelectListItem_id_idx ON SelectListItem(_id);");

		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}

	private static void recreateSurveyCleanupTrigger(SQLiteDatabase db)
	{
		try
		{
			// DROP IF EXISTS lets the CREATE below succeed whether or not an earlier step defined
			// the trigger, because CREATE TRIGGER fails when the name is already taken.
			db.execSQL("DROP TRIGGER IF EXISTS survey_cleanup;");
			
			// Same body as the step-4 trigger plus the SelectList delete. Deleting a Survey now
			// removes its SelectList rows, and each of those fires selectlist_cleanup to remove
			// its items.
			db.execSQL(	"CREATE TRIGGER survey_cleanup DELETE ON Survey BEGIN " +
					"DELETE FROM Transition WHERE survey_id = old._id;" +
					"DELETE FROM Screen WHERE survey_id = old._id;" +
					"DELETE FROM SurveyOption WHERE survey_id = old._id;" +
					"DELETE FROM SelectList WHERE survey_id = old._id;" +
					"DELETE FROM SurveyResource WHERE survey_id = old._id;" +
					"DELETE FROM Theme WHERE survey_id = old._id;" +
					"END");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}

	private static void addCameraResolutionColumns(SQLiteDatabase db)
	{
		try
		{
			// Existing rows get a 640 by 480 camera resolution from these defaults.
			db.execSQL("ALTER TABLE SystemState ADD COLUMN cameraResWidth INTEGER NOT NULL DEFAULT 640;");
			db.execSQL("ALTER TABLE SystemState ADD COLUMN cameraResHeight INTEGER NOT NULL DEFAULT 480;");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}

	private static void addCameraFacingColumn(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("ALTER TABLE SystemState ADD COLUMN cameraFacing INTEGER NOT NULL DEFAULT 0;");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}
	
	private static void addSurveyStateColumn(SQLiteDatabase db)
	{
		try
		{
			// Every existing survey gets surveyState 1.
			db.execSQL("ALTER TABLE Survey ADD COLUMN surveyState INTEGER NOT NULL DEFAULT 1;");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}
	
	private static void addEnableAutoNextColumn(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("ALTER TABLE SystemState ADD COLUMN enableAutoNext INTEGER NOT NULL DEFAULT 0;");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}
	
	/**
	 * This is a massive table migration and data move.
	 */
	private static void migrateSurveyAndResultTables(SQLiteDatabase db)
	{
		try
		{
			//modify survey table
			db.execSQL("ALTER TABLE Survey ADD COLUMN kioskMode INTEGER NOT NULL DEFAULT 0;");
			// kioskInactivity and kioskWarning are nullable and have no default, so existing
			// surveys read NULL for them.
			db.execSQL("ALTER TABLE Survey ADD COLUMN kioskInactivity INTEGER;");
			db.execSQL("ALTER TABLE Survey ADD COLUMN kioskWarning INTEGER;");
			db.execSQL("ALTER TABLE Survey ADD COLUMN kioskDeviceOverride INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE Survey ADD COLUMN kioskSavePartial INTEGER NOT NULL DEFAULT 0;");
			// The three app override columns start at -1, the value that step 15 later maps 1
			// onto.
			db.execSQL("ALTER TABLE Survey ADD COLUMN app_override_autoupload INTEGER NOT NULL DEFAULT -1;");
			db.execSQL("ALTER TABLE Survey ADD COLUMN app_override_kioskinactivity INTEGER NOT NULL DEFAULT -1;");
			db.execSQL("ALTER TABLE Survey ADD COLUMN app_override_kioskwarning INTEGER NOT NULL DEFAULT -1;");
			
			//modify screen table
			db.execSQL("ALTER TABLE Screen ADD COLUMN nextScreenIsLinked INTEGER NOT NULL DEFAULT 0;");
	
			//create new table for Survey Options
			db.execSQL(	"CREATE TABLE SurveyOption (" +
						"_id INTEGER PRIMARY KEY," +
						"survey_id INTEGER NOT NULL," +
						"refCode NVARCHAR(255) NOT NULL," +
						"valueText NVARCHAR(255) NOT NULL" +
						");");
	
			//modify survey cleanup trigger
	 		db.execSQL("DROP TRIGGER IF EXISTS survey_cleanup;");
			
			// Adds SurveyOption to the rows a deleted survey takes with it. Steps 3, 4 and 19
			// replace this trigger again, each time repeating all the earlier deletes.
			db.execSQL("CREATE TRIGGER survey_cleanup DELETE ON Survey BEGIN " +
						"DELETE FROM Transition WHERE survey_id = old._id;" +
						"DELETE FROM Screen WHERE survey_id = old._id;" +
						"DELETE FROM SurveyOption WHERE survey_id = old._id;" +
						"END");
			
			//create Question table
			db.execSQL(	"CREATE TABLE Question (" +
						"_id INTEGER PRIMARY KEY," +
						"screen_id INTEGER NOT NULL," +
						"text NVARCHAR(255)" +
						");");
			
			//modify screen_cleanup trigger
	 		db.execSQL("DROP TRIGGER IF EXISTS screen_cleanup;");
			
			// From this version, deleting a Screen also deletes its Question rows.
			db.execSQL("CREATE TRIGGER screen_cleanup DELETE ON Screen BEGIN " +
						"DELETE FROM ScreenOption WHERE screen_id = old._id;" +
						"DELETE FROM Answer WHERE screen_id = old._id;" +
						"DELETE FROM Question WHERE screen_id = old._id;" +
						"END");
			
			//rename resultset and result tables
			db.execSQL("ALTER TABLE ResultSet RENAME TO ResultSet_old_3;");
			// The old result tables are renamed rather than dropped, so the loop below can still
			// read them while the new Result table takes the old name.
			db.execSQL("ALTER TABLE Result RENAME TO Result_old_3;");
			db.execSQL("ALTER TABLE ResultValue RENAME TO ResultValue_old_3;");
			
			//drop old resultset and result cleanup triggers
	 		db.execSQL("DROP TRIGGER IF EXISTS resultset_cleanup;");
			db.execSQL("DROP TRIGGER IF EXISTS result_cleanup;");

			//create new SurveyResult
			db.execSQL(	"CREATE TABLE SurveyResult (" +
						"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
						"survey_id INTEGER NOT NULL," +
						"survey_version INTEGER NOT NULL," +
						"demoSurvey INTEGER NOT NULL DEFAULT 0," +
						"start_date TIMESTAMP NOT NULL," +
						"end_date TIMESTAMP NOT NULL," +
						"location_accuracy REAL," +
						"location_altitude REAL," +
						"location_latitude REAL," +
						"location_longitude REAL," +
						"location_status INTEGER NOT NULL DEFAULT 0," +
						"complete INTEGER NOT NULL DEFAULT 0," +
						"guid NVARCHAR(255) NOT NULL" +
						");");
			

			// Deleting a SurveyResult removes its ScreenResults, and the screenresult_cleanup
			// trigger then removes each ScreenResult's Result rows, giving a two-level cascade.
			db.execSQL(	"CREATE TRIGGER surveyresult_cleanup DELETE ON SurveyResult BEGIN " +
						"DELETE FROM ScreenResult WHERE surveyResult_id = old._id; " +
						"END");
			
			//create new ScreenResult
			db.execSQL(	"CREATE TABLE ScreenResult (" +
						"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
						"surveyResult_id INTEGER NOT NULL," +
						"screen_id INTEGER NOT NULL," +
						"date TIMESTAMP NOT NULL," +
						"valid INTEGER NOT NULL DEFAULT 0" +
						");");
			
			db.execSQL("CREATE TRIGGER screenresult_cleanup DELETE ON ScreenResult BEGIN " +
					"DELETE FROM Result WHERE screenResult_id = old._id; " +
					"END");
			
			//create new Result
			db.execSQL(	"CREATE TABLE Result (" +
						"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
						"screenResult_id INTEGER NOT NULL," +
						"question_id INTEGER NOT NULL DEFAULT 0," +
						"answer_id INTEGER NOT NULL DEFAULT 0," +
						"value NVARCHAR(255) NOT NULL," +
						"valid INTEGER NOT NULL DEFAULT 0" +
						");");
			
			//ok, now migrate our old results into the new structure
			Cursor resultSetCursor = db.rawQuery("SELECT * FROM  ResultSet_old_3", null);
			// Old ResultSet columns are read by position: 0 _id, 1 survey id, 2 survey version, 3
			// date text, 4 complete flag, 5 guid. guid sits at index 5 because step 1's ALTER
			// TABLE appended it. moveToFirst returns false on an empty table, which skips the
			// loop.
			if(resultSetCursor.moveToFirst())
			{
				do
				{
					long resultSet_id = resultSetCursor.getLong(0);
					long resultSet_surveyID = resultSetCursor.getLong(1);
					long resultSet_surveyVersion = resultSetCursor.getLong(2);
					// Timestamp.valueOf expects the yyyy-[m]m-[d]d hh:mm:ss[.f...] format. Any
					// other text throws IllegalArgumentException, which the outer catch wraps as
					// SQLiteException, and the upgrade stops.
					Timestamp resultSet_date = Timestamp.valueOf(resultSetCursor.getString(3));
					boolean resultSetComplete = (resultSetCursor.getInt(4) == 1);
					String resultSet_guid = resultSetCursor.getString(5);
					// Only result sets whose complete flag is 1 are migrated; the others get no
					// SurveyResult row.
					boolean resultValid = resultSetComplete;
					
					if(resultValid)
					{
						//get test field
						boolean testField = false;
						// Reads demoSurvey before this method empties the Survey table. If no
						// survey row matches, the result keeps demoSurvey 0.
						Cursor sc = db.rawQuery("SELECT demoSurvey FROM Survey WHERE _id=" + resultSet_surveyID, null);
						if(sc.moveToFirst())
							testField = (sc.getInt(sc.getColumnIndex("demoSurvey")) == 1);
						sc.close();
						
						//insert new SurveyResult
						db.execSQL("INSERT INTO SurveyResult (" +
									"_id," +
									"survey_id," +
									"survey_version," +
									"demoSurvey," +
									"start_date," +
									"end_date," +
									"complete," +
									"guid) VALUES (" +
									String.valueOf(resultSet_id) + "," +
									String.valueOf(resultSet_surveyID) + "," +
									String.valueOf(resultSet_surveyVersion) + "," +
									(testField ? "1" : "0") + "," +
									"'" + resultSet_date.toString() + "'," +
									"'" + resultSet_date.toString() + "'," +
									(resultSetComplete ? "1" : "0") + "," +
									"'" + resultSet_guid + "');");
	
						//now copy the old Result rows of this ResultSet into ScreenResult and Result
						Cursor tempC = db.rawQuery("SELECT * FROM Result_old_3 WHERE resultSet_id=" + String.valueOf(resultSet_id), null);
																
						if(tempC.moveToFirst())
						{
							// Declared once per result set, so only the location of the first
							// valid value across all of that set's screens is copied onto the
							// SurveyResult.
							boolean gotLocation = false;
							
							do
							{
								// Old Result columns by position: 0 _id, 1 parent ResultSet id, 2
								// screen id, 3 isAnswered flag.
								long result_id = tempC.getLong(0);
								long result_resultSet_id = tempC.getLong(1);
								long result_screen_id = tempC.getLong(2);
								// The new ScreenResult reuses the old Result _id, and its
								// surveyResult_id is the old resultSet_id, which equals the
								// SurveyResult _id inserted above. Keeping ids this way carries
								// parent links over without a lookup table. Its date is the result
								// set's date, and valid is always 1 because only answered results
								// reach the insert.
								boolean result_isAnswered = (tempC.getInt(3) == 1);
								
								//set a new ScreenResult row only if the result isAnswered is 1 = true
								if(result_isAnswered)
								{
									//set new ScreenResult row with survey result id
									db.execSQL(	"INSERT INTO ScreenResult (" +
												"_id," +
												"surveyResult_id," +
												"screen_id," +
												"date," +
												"valid) VALUES (" +
												String.valueOf(result_id) + "," +
												String.valueOf(result_resultSet_id) + "," +
												String.valueOf(result_screen_id) + "," +
												"'" + resultSet_date.toString() + "'," +
												(result_isAnswered ? "1" : "0") +
												");");
									
									//get the ResultValue row for the current Result row.
									//every ResultValue will become some part of a new Result
									Cursor rc = db.rawQuery("SELECT * FROM ResultValue_old_3 WHERE result_id=" + String.valueOf(result_id), null);
									if(rc.moveToFirst())
									{
										do
										{
											// Old ResultValue columns by position: 0 _id, 1 parent
											// Result id, 2 answer id, 3 value text, 4 valid flag,
											// and 5 to 8 accuracy, altitude, latitude and
											// longitude.
											long resultValue_id = rc.getLong(0);
											long resultValue_result_id = rc.getLong(1); //parent result_id (set this as screenResult_id)
											long resultValue_answer_id = rc.getLong(2); //parent answer_id
											String resultValue_value = rc.getString(3);
											boolean resultValue_valid = (rc.getInt(4) == 1);
											double resultValue_horizontalAccuracy = rc.getDouble(5);
											double resultValue_altitude = rc.getDouble(6);
											double resultValue_latitude = rc.getDouble(7);
											double resultValue_longitude = rc.getDouble(8);
											
											//insert new Result only for valid values
											if(resultValue_valid)
											{
												// The new Result keeps the old ResultValue _id, its
												// screenResult_id is the old Result id (the
												// ScreenResult _id set above), and question_id is 0.
												// String.valueOf turns a null value into the text
												// null before escapeSql sees it.
												db.execSQL("INSERT INTO Result (" +
														"_id," +
														"screenResult_id," +
														"question_id," +
														"answer_id," +
														"value," +
														"valid) VALUES (" +
														String.valueOf(resultValue_id) + "," +
														String.valueOf(resultValue_result_id) + "," + //this will become the new parent screenResult_id
														"0,"	+
														String.valueOf(resultValue_answer_id) + ","	+
														"'" + escapeSql(String.valueOf(resultValue_value)) + "'," + //escape value strings using sql syntax
														(resultValue_valid ? "1" : "0") +
														");");
												
												// For example, if the first valid value has latitude
												// 51.5, its four location figures are written to the
												// SurveyResult, and every later value of the same
												// set leaves them unchanged.
												if(!gotLocation)
												{
													//update surveyResult params
													db.execSQL("UPDATE SurveyResult SET " +
																"location_accuracy="  + String.valueOf(resultValue_horizontalAccuracy) + "," +
																"location_altitude="  + String.valueOf(resultValue_altitude) + "," +
																"location_latitude="  + String.valueOf(resultValue_latitude) + "," +
																"location_longitude="  + String.valueOf(resultValue_longitude) +
																" WHERE _id=" + String.valueOf(resultSet_id) + ";");
													
													gotLocation = true;
												}
											}
												
										} while (rc.moveToNext());
										
									}
									
									rc.close();
								}
							} while(tempC.moveToNext());
							
						}
						
						tempC.close();
					}
				} while(resultSetCursor.moveToNext());
			}
			resultSetCursor.close();

 		
	 		//drop surveys and themes
	 		db.execSQL("DELETE FROM Survey");
	 		// Together with the Survey delete above, this fires survey_cleanup as redefined
	 		// earlier, removing Transition, Screen and SurveyOption rows, and each deleted Screen
	 		// fires screen_cleanup for ScreenOption, Answer and Question. Theme has no cleanup
	 		// path at this version, so it is emptied directly. These deletes must come after the
	 		// loop, which reads Survey.demoSurvey.
	 		db.execSQL("DELETE FROM Theme");

			//create indexes on all tables for this version
			db.execSQL("CREATE INDEX Survey_id_idx ON Survey(_id);");
			// Each CREATE INDEX fails if its table is missing or the index name exists, so every
			// table listed, including Node and the Theme tables, must already exist at this
			// version.
			db.execSQL("CREATE INDEX SurveyOption_id_idx ON SurveyOption(_id);");
			db.execSQL("CREATE INDEX Screen_id_idx ON Screen(_id);");
			db.execSQL("CREATE INDEX ScreenOption_id_idx ON ScreenOption(_id);");
			db.execSQL("CREATE INDEX Answer_id_idx ON Answer(_id);");
			db.execSQL("CREATE INDEX Question_id_idx ON Question(_id);");
			db.execSQL("CREATE INDEX Transition_id_idx ON Transition(_id);");
			db.execSQL("CREATE INDEX Node_id_idx ON Node(_id);");
			db.execSQL("CREATE INDEX Theme_id_idx ON Theme(_id);");
			db.execSQL("CREATE INDEX ThemeClass_id_idx ON ThemeClass(_id);");
			db.execSQL("CREATE INDEX ThemeElement_id_idx ON ThemeElement(_id);");
			db.execSQL("CREATE INDEX ThemeAttribute_id_idx ON ThemeAttribute(_id);");
			db.execSQL("CREATE INDEX SurveyResult_id_idx ON SurveyResult(_id);");
			db.execSQL("CREATE INDEX ScreenResult_id_idx ON ScreenResult(_id);");
			db.execSQL("CREATE INDEX Result_id_idx ON Result(_id);");

		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}
	 
	
	/**
	 * Existing Answer rows get imageUrl set to the empty-string default.
	 */
	private static void addSurveyResourceTable(SQLiteDatabase db)
	{
		try
		{
			//create resource table
			db.execSQL("ALTER TABLE Answer ADD COLUMN imageUrl NVARCHAR(255) DEFAULT '';");
			// object is a nullable BLOB, and survey_id ties each resource to its survey.
			db.execSQL("CREATE TABLE SurveyResource (" +
				"_id INTEGER PRIMARY KEY," +
				"url NVARCHAR(255) NOT NULL," +
				"refCode NVARCHAR(255) NOT NULL," +
				"object BLOB NULL," +
				"survey_id INTEGER NOT NULL" +
				");");

			//update surveycleanup trigger
	 		db.execSQL("DROP TRIGGER IF EXISTS survey_cleanup;");
				
			// Adds SurveyResource to the cascade, so a deleted survey's resources go with it.
			db.execSQL("CREATE TRIGGER survey_cleanup DELETE ON Survey BEGIN " +
						"DELETE FROM Transition WHERE survey_id = old._id;" +
						"DELETE FROM Screen WHERE survey_id = old._id;" +
						"DELETE FROM SurveyOption WHERE survey_id = old._id;" +
						"DELETE FROM SurveyResource WHERE survey_id = old._id;" +
						"END");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}

	/**
	 * Also adds SurveyResult.is_incomplete before the theme work.
	 */
	private static void removeOrphanedThemes(SQLiteDatabase db)
	{
		try
		{
			// Add is_incomplete to SurveyResult.
			db.execSQL("ALTER TABLE SurveyResult " +
				   "ADD COLUMN is_incomplete INTEGER NOT NULL DEFAULT 0;");
			// Update the survey cleanup trigger.
			db.execSQL("DROP TRIGGER IF EXISTS survey_cleanup;");
			// From this version, deleting a Survey also deletes its Themes; the query below clears
			// the orphans that already exist.
			db.execSQL("CREATE TRIGGER survey_cleanup DELETE ON Survey BEGIN " +
							"DELETE FROM Transition WHERE survey_id = old._id;" +
							"DELETE FROM Screen WHERE survey_id = old._id;" +
							"DELETE FROM SurveyOption WHERE survey_id = old._id;" +
							"DELETE FROM SurveyResource WHERE survey_id = old._id;" +
							"DELETE FROM Theme WHERE survey_id = old._id;" +
							"END");

			// Find orphaned themes, i.e. themes whose survey no longer exists.
			String themeIdField = "Theme" + "._id";
			String themeSurveyIdField = "Theme" + ".survey_id";
			String surveyIdField = "Survey" + "._id";
			// LEFT JOIN keeps every Theme row and gives NULL in x_survey_id where no Survey has a
			// matching _id. For example, with themes for surveys 3 and 7 and only survey 3
			// present, only the theme of survey 7 is returned.
			String orphanedThemeQuery = "SELECT " + themeIdField + " AS x_theme_id, " +
							     surveyIdField + " AS x_survey_id " +
							     "FROM Theme " +
							     "LEFT JOIN Survey ON " + surveyIdField + "=" + themeSurveyIdField + " " +
							     "WHERE x_survey_id IS NULL";
			Cursor c = db.rawQuery(orphanedThemeQuery, null);

			// Remove the orphaned themes.
			if (c != null) {
				// getCount guards the loop, which ends on isLast, so an empty result deletes
				// nothing and the cursor is never moved.
				if (c.getCount() > 0) {
					c.moveToFirst();
					while (true) {
						// Deletes one theme per row, by the aliased theme id.
						db.execSQL("DELETE FROM Theme WHERE _id=" +
						 String.valueOf(c.getLong(c.getColumnIndex("x_theme_id"))));
						if (c.isLast())
							break;
						c.moveToNext();
					}
				}
				c.close();
			}
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}

	/**
	 * Creates the table empty; no row is inserted here. Step 11 later rebuilds it with a different
	 * column set.
	 */
	private static void createSystemStateTable(SQLiteDatabase db)
	{
		try
		{
			//create system state table
			db.execSQL(	"CREATE TABLE SystemState (" +
						"_id INTEGER PRIMARY KEY," +
						"defaultState INTEGER NOT NULL DEFAULT 0," +
						"showAdminOnStartup INTEGER NOT NULL DEFAULT 0," +
						"deviceUUID NVARCHAR(255)," +
						"deviceName NVARCHAR(255)," +
						"deviceAuthenticated INTEGER NOT NULL DEFAULT 0," +
						"companyIdentifier NVARCHAR(255)," +
						"companyPin NVARCHAR(255)," +
						"currentSurvey_id INTEGER," +
						"activeSurveyScreen_id INTEGER," +
						"surveyAutoUploadValue INTEGER," +
						"surveyAutoUploadOverridable INTEGER NOT NULL DEFAULT 0," +
						"surveyAutoUploadOverrideValue INTEGER," +
						"featureGPSCaptureMode INTEGER NOT NULL DEFAULT 0," +
						"kioskModeEnabled INTEGER NOT NULL DEFAULT 0," +
						"kioskModeInactivitySecs INTEGER," +
						"kioskModeWarningSecs INTEGER," +
						"kioskModeOverridable INTEGER NOT NULL DEFAULT 0," +
						"kioskModeOverrideInactivitySecs INTEGER," +
						"kioskModeOverrideWarningSecs INTEGER," +
						"kioskModeSavePartialResponse INTEGER NOT NULL DEFAULT 0," +
						"currentLocale NVARCHAR(255)," +
						"surveyUpdateRequired INTEGER NOT NULL DEFAULT 0" +
						");");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}
	
	private static void addResultContentTypeColumns(SQLiteDatabase db)
	{
		try
		{
			//alter result and system state tables
			db.execSQL("ALTER TABLE Result ADD COLUMN content_type NVARCHAR(255) NOT NULL DEFAULT 'text/plain';"); //default to text
			// value_object is added here and again by step 7.
			db.execSQL("ALTER TABLE Result ADD COLUMN value_object BLOB NULL;");
			db.execSQL("ALTER TABLE SystemState ADD COLUMN serverConnectionId INTEGER NOT NULL DEFAULT 0;"); //default to 0
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}
	
	/**
	 * On a database that has run step 6, the column already exists, so this ALTER fails with a
	 * duplicate-column error. Unlike the other steps, every exception here is swallowed, so the
	 * upgrade continues either way.
	 */
	private static void addResultValueObjectColumn(SQLiteDatabase db)
	{
		try
		{
			//alter result table
			db.execSQL("ALTER TABLE Result ADD COLUMN value_object BLOB NULL;");
		}
		catch (Exception ee)
		{
			//ignore any failure
		}
	}
	
	private static void addShowQuickSurveySwitchColumn(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("ALTER TABLE SystemState ADD COLUMN showQuickSurveySwitch INTEGER NOT NULL DEFAULT 0;");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}
	
	private static void addResultSetGuidColumn(SQLiteDatabase db)
	{
		// Existing ResultSet rows get an empty guid; step 2 later reads this column at cursor
		// index 5.
		try
		{
			//alter result set table
			db.execSQL("ALTER TABLE ResultSet ADD COLUMN guid NVARCHAR(255) NOT NULL DEFAULT '';");
		}
		catch (SQLiteException e1)
		{
			throw e1;
		}
		catch (Exception e2)
		{
			throw new SQLiteException(e2.toString());
		}
	}
	
	/**
	 * Doubles each single quote so the text fits inside a '...' SQL literal: it's becomes it''s.
	 * Null gives an empty string, and no other character is changed.
	 */
	public static String escapeSql(String str)
	{
		if(str != null)
			return str.replace("'", "''");
		else
			return ""; //empty string
	}
}
