/*
 * Owns the single SQLiteOpenHelper for the engine database and manages the database files on disk.
 * getInstance lazily builds one shared helper, and closeInstance releases it. The SQLiteOpenHelper
 * machinery calls onCreate for a new file and onUpgrade when the stored version is below the
 * version constant. The static helpers locate the engine file, a separate main database file and a
 * backup file under the app files directory. They can delete and recreate the engine file and
 * reclaim the backup file through a two-run, stamp-based delay.
 */
package app.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.data.SurveyResultStore;
import app.dialog.FileUtils;
import app.res.StringIds;
import app.res.SurveyEngine;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import survey.model.Utils;

import java.io.File;
import java.sql.Timestamp;

public class EngineDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * This is passed to SQLiteOpenHelper. Raising it makes the next open call onUpgrade with the
	 * stored version, and the new number needs a matching step in DatabaseUpgrader.
	 */
	public final static int version = 22;

	private final static String databaseFileBase = "teltaria.engine";
	private final static String databaseFileName = databaseFileBase + ".db";

	private static EngineDatabaseHelper instance;

	/**
	 * Checks the file named by the StringIds.databaseName resource, not the engine file this
	 * helper opens.
	 */
	public static boolean databaseExists( Context context ){
		File dbFile = getMainDatabaseFile(context);
		return dbFile.exists() ? true : false;
	}

	/**
	 * Does nothing if the file is absent. The shared instance is closed before the delete so that
	 * no open handle points at the removed file. getInstance then builds a fresh helper, and the
	 * database is created through onCreate when it is next opened.
	 */
	public static void recreateDatabase( Context context ){
		SurveyLog.logInfo( EngineDatabaseHelper.class, "Recreating database" );
		File dbFile = getDatabaseFile(context);
		if( dbFile.exists() ){
			closeInstance();
			dbFile.delete();
			getInstance(context);
		}
	}

	/**
	 * Reclaims the backup file over two separate runs. On the first run, if no stamp exists and
	 * the master database holds zero results, it writes the current time to a stamp file. On a
	 * later run, once the stamp is more than seven days old, it deletes the backup and the stamp.
	 * If results remain, nothing is stamped and the backup is kept.
	 */
	public static void cleanupOldDatabase( Context context ){
		File oldDbFile = getBackupFile(context);
		if( oldDbFile.exists() ){
			SurveyLog.logInfo( EngineDatabaseHelper.class, "Performing database cleanup: Old database file exists" );
			File tempDir    = context.getFilesDir();
			String filename = context.getString( StringIds.databaseName );
			File deleteStampFd = new File( tempDir, filename + ".db.bak.stamp" );
			if( deleteStampFd.exists() ){
				SurveyLog.logTech( EngineDatabaseHelper.class, "Old database cleanup: Delete stamp file exists" );
				try{
					Timestamp dateDeleted = Utils.parseTimestamp( FileUtils.readFileText( context, deleteStampFd ) );
					long seconds          = Utils.secondsBetween( dateDeleted, Utils.now() );
					// 7 * 24 * 60 * 60 is 604800 seconds, or seven days. A stamp that is 600000
					// seconds old is therefore still too recent, and cleanup waits.
					if( seconds > (7 * 24 * 60 * 60) ){
						SurveyLog.logTech( EngineDatabaseHelper.class, "Old database cleanup: Cleaning up old database. Stamp time has passed." );
						// In debug mode the backup file survives, but the stamp is still removed,
						// so the next run starts the stamping cycle again.
						if( !SurveyEngine.isDebugMode( context ) ){
							oldDbFile.delete();
						}
						deleteStampFd.delete();
					} else {
						SurveyLog.logTech( EngineDatabaseHelper.class, "Old database cleanup: Cleanup aborted. Stamp to recent = " + seconds );
					}
				} catch( Exception e ){
					SurveyLog.logException( EngineDatabaseHelper.class, e );
				}
			} else {
				try{
					long count = SurveyResultStore.countResults( context );
					if( count == 0 ){
						SurveyLog.logTech( EngineDatabaseHelper.class, "Old database cleanup: No results in master database. Stamping old database for deletion."  );
						FileUtils.writeFileText( context, deleteStampFd, Utils.formatTimestamp( Utils.now() ) );
					} else {
						SurveyLog.logTech( EngineDatabaseHelper.class, "Old database cleanup: Results still exist in master database" );
					}
				} catch( SurveyException exception ){
					SurveyLog.logSurveyException( EngineDatabaseHelper.class, exception );
				}
			}
		}
	}

	/**
	 * Synchronized with getInstance, so that a close and a lazy creation cannot interleave on the
	 * shared field.
	 */
	public static synchronized void closeInstance(){
		if( instance != null ){
			instance.close();
			instance = null;
		}
	}

	public static File getDatabaseFile( Context context ){
		return context.getDatabasePath(databaseFileName);
	}

	/**
	 * Creates the dbres directory under the files directory on first use. mkdir's result is not
	 * checked.
	 */
	public static File getResultsDir(Context context) {
		File tempDir  = context.getFilesDir();
		File oldDbDir = new File( tempDir, "dbres" );
		if( !oldDbDir.exists() ){
			oldDbDir.mkdir();
		}
		return oldDbDir;
	}

	public static synchronized EngineDatabaseHelper getInstance( Context context ){
		if( instance == null ){
			instance = new EngineDatabaseHelper( context );
		}
		return instance;
	}

	public EngineDatabaseHelper( Context context ){
		super( context, databaseFileName, null, version );
		SurveyLog.logInfo( EngineDatabaseHelper.class, "Database version " + version + " ready." );
	}

	public static File getBackupFile( Context context ){
		String filename = context.getString( StringIds.databaseName );
		String backupFilename = filename + ".db.bak";
		return new File( context.getFilesDir(), backupFilename );
	}

	public static File getMainDatabaseFile(Context context) {
		String databaseName = context.getString( StringIds.databaseName );
		File databaseFile   = context.getDatabasePath(databaseName + ".db");
		return databaseFile;
	}

	/**
	 * Falls back from the engine file to its parent directory and then to the files directory,
	 * because getUsableSpace needs an existing path. The result is in bytes.
	 */
	@SuppressLint("NewApi")
	public static long getFreeSpace( Context context ){
		File folder = getDatabaseFile(context);
		if( !folder.exists() ){
			folder = folder.getParentFile();
			if( !folder.exists() ){
				folder = context.getFilesDir();
			}
		}
		return folder.getUsableSpace();
	}

	@Override
	public void onCreate( SQLiteDatabase db ){
		SurveyLog.logInfo( EngineDatabaseHelper.class, "Creating new database version " + version );
		Schema.createAll(db);
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ){
		SurveyLog.logInfo( EngineDatabaseHelper.class, "Updating database from version " + oldVersion + " to " + newVersion );
		DatabaseUpgrader.upgradeFrom( db, oldVersion, newVersion );
	}
}
