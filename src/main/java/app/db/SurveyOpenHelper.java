package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the legacy survey database (the database of the earlier app versions), bringing its schema
 * up to date with DatabaseUpgrader2 (steps 1 to 23).
 */
public class SurveyOpenHelper extends SQLiteOpenHelper {
    public static final int VERSION = 24;

    public SurveyOpenHelper(Context context, String fileName) {
        super(context, fileName, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // the legacy database is only read and migrated: callers open it when its file exists
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DatabaseUpgrader2.upgrade(db, oldVersion, newVersion);
    }
}
