/*
 * Reads the device configuration row from the SystemState table by selecting rows with
 * defaultState=1, ordering them by _id and using only the first. loadSystemState turns that row
 * into an array of Setting objects, while getDeviceUuid and getServerConnectionId run the same
 * query to pull out one column each. Each method opens a readable database from the given helper,
 * wraps a failing query in a SurveyException with DATABASEREADERROR, and closes the cursor before
 * it returns. The readers use hard-coded column positions that index into COLUMNS, so that array's
 * order must match every getter.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import survey.model.Setting;
import survey.model.Setting.SettingKey;

import java.util.ArrayList;
import java.util.List;

public class SystemStateReader
{
    /**
     * Table name used by all three query methods.
     */
    public static String TABLE_NAME = "SystemState";

    public static class SystemStateColumns
    {
        /**
         * Projection for every query. The readers address columns by their position here, for
         * example deviceUUID at index 3 and serverConnectionId at index 12, so inserting or
         * reordering an entry shifts every hard-coded index below.
         */
        public static final String[] COLUMNS = new String[]
                {
                        "_id",
                        "defaultState",
                        "showAdminOnStartup",
                        "deviceUUID",
                        "deviceName",
                        "deviceAuthenticated",
                        "companyIdentifier",
                        "companyPin",
                        "currentSurvey_id",
                        "activeSurveyScreen_id",
                        "currentLocale",
                        "surveyUpdateRequired",
                        "serverConnectionId",
                        "showQuickSurveySwitch",
                        "hideAdminOnPurchased",
                        "hideSurveyStartScreen",
                        "showFlashingNextButton",
                        "gpsLocationRequired",
                        "deviceTypeOverride",
                        "landscapeMode",
                        "cameraResWidth",
                        "cameraResHeight",
                        "cameraFacing",
                        "enableAutoNext"
                };
    }

    /**
     * Builds one Setting per column from index 2 upward; _id and defaultState serve only for
     * selection and ordering. Seven columns (3, 4, 6, 7, 8, 9, 10) are added only when they are
     * not NULL, so the result holds 15 settings when all seven are NULL and 22 when none are.
     * Callers must therefore find a setting by its key, not by its position. Returns an empty
     * array when no row has defaultState=1.
     */
    public static Setting[] loadSystemState(SurveyOpenHelper helper) throws SurveyException
    {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor;
        try
        {
            cursor = db.query(SystemStateReader.TABLE_NAME,
                              SystemStateColumns.COLUMNS, "defaultState=1",
                              null, null, null, "_id");
        }
        catch (Exception e)
        {
            // Only the query call is inside the try; reads from the cursor afterwards throw
            // whatever the cursor throws, unwrapped.
            throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
        }

        // No default row means no settings. The cursor is closed here because the close at the end
        // of the method is never reached on this path.
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return new Setting[0];
        }

        List<Setting> settings = new ArrayList<Setting>();
        // Only the first row by _id is read, so any further rows with defaultState=1 are ignored.
        cursor.moveToFirst();

        Setting setting = new Setting(SettingKey.ShowAdminOnStartup);
        // Flags are stored as integers and only the value 1 counts as true, so 0, 2 or any other
        // number yields false.
        setting.setValue(cursor.getInt(2) == 1);
        settings.add(setting);

        if (!cursor.isNull(3))
        {
            setting = new Setting(SettingKey.DeviceUUID);
            setting.setValue(cursor.getString(3));
            settings.add(setting);
        }

        if (!cursor.isNull(4))
        {
            setting = new Setting(SettingKey.DeviceName);
            setting.setValue(cursor.getString(4));
            settings.add(setting);
        }

        setting = new Setting(SettingKey.DeviceAuthenticated);
        setting.setValue(cursor.getInt(5) == 1);
        settings.add(setting);

        if (!cursor.isNull(6))
        {
            setting = new Setting(SettingKey.CompanyIdentifier);
            setting.setValue(cursor.getString(6));
            settings.add(setting);
        }

        if (!cursor.isNull(7))
        {
            // The companyPin column is exposed under the CompanyPassword key.
            setting = new Setting(SettingKey.CompanyPassword);
            setting.setValue(cursor.getString(7));
            settings.add(setting);
        }

        if (!cursor.isNull(8))
        {
            setting = new Setting(SettingKey.CurrentSurveyID);
            // Row ids are read as long values, not int.
            setting.setValue(cursor.getLong(8));
            settings.add(setting);
        }

        if (!cursor.isNull(9))
        {
            setting = new Setting(SettingKey.ActiveSurveyScreenID);
            setting.setValue(cursor.getLong(9));
            settings.add(setting);
        }

        if (!cursor.isNull(10))
        {
            setting = new Setting(SettingKey.CurrentLocale);
            setting.setValue(cursor.getString(10));
            settings.add(setting);
        }

        setting = new Setting(SettingKey.SurveyUpdateRequired);
        setting.setValue(cursor.getInt(11) == 1);
        settings.add(setting);

        setting = new Setting(SettingKey.ServerConnectionID);
        // Read without a NULL check, unlike the id columns above, so this setting is always
        // present in the result.
        setting.setValue(cursor.getLong(12));
        settings.add(setting);

        setting = new Setting(SettingKey.ShowQuickSurveySwitch);
        setting.setValue(cursor.getInt(13) == 1);
        settings.add(setting);

        {
            // Each of the remaining columns is always added. The braces only group the statements,
            // which share the one setting variable.
            setting = new Setting(SettingKey.HideAdminOnPurchased);
            setting.setValue(cursor.getInt(14) == 1);
            settings.add(setting);
        }

        {
            setting = new Setting(SettingKey.HideSurveyStartScreen);
            setting.setValue(cursor.getInt(15) == 1);
            settings.add(setting);
        }

        {
            setting = new Setting(SettingKey.ShowFlashingNextButton);
            setting.setValue(cursor.getInt(16) == 1);
            settings.add(setting);
        }

        {
            setting = new Setting(SettingKey.GPSLocationRequired);
            setting.setValue(cursor.getInt(17) == 1);
            settings.add(setting);
        }

        {
            setting = new Setting(SettingKey.DeviceTypeOverride);
            setting.setValue(cursor.getInt(18) == 1);
            settings.add(setting);
        }

        {
            setting = new Setting(SettingKey.LandscapeMode);
            setting.setValue(cursor.getInt(19) == 1);
            settings.add(setting);
        }

        {
            setting = new Setting(SettingKey.CameraResWidth);
            // Camera width, height and facing are read as long numbers rather than as 0/1 flags.
            setting.setValue(cursor.getLong(20));
            settings.add(setting);
        }

        {
            setting = new Setting(SettingKey.CameraResHeight);
            setting.setValue(cursor.getLong(21));
            settings.add(setting);
        }

        {
            setting = new Setting(SettingKey.CameraFacing);
            setting.setValue(cursor.getLong(22));
            settings.add(setting);
        }

        {
            setting = new Setting(SettingKey.EnableAutoNext);
            setting.setValue(cursor.getInt(23) == 1);
            settings.add(setting);
        }

        cursor.close();
        // Settings appear in the same order as their columns.
        return settings.toArray(new Setting[0]);
    }

    /**
     * Returns the deviceUUID column (index 3) of the first default row, or an empty string when
     * there is no such row.
     */
    public static String getDeviceUuid(SurveyOpenHelper helper) throws SurveyException
    {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor;
        try
        {
            cursor = db.query(SystemStateReader.TABLE_NAME,
                              SystemStateColumns.COLUMNS,
                              "defaultState=1",
                              null, null, null, "_id");
        }
        catch (Exception e)
        {
            throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
        }

        if (cursor.getCount() == 0)
        {
            cursor.close();
            return "";
        }

        cursor.moveToFirst();
        String deviceUuid = cursor.getString(3);
        cursor.close();
        return deviceUuid;
    }

    /**
     * Returns serverConnectionId (index 12) of the first default row, or 0 when no default row
     * exists, so a missing row looks the same as a stored 0.
     */
    public static long getServerConnectionId(SurveyOpenHelper helper) throws SurveyException
    {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor;
        try
        {
            cursor = db.query(SystemStateReader.TABLE_NAME,
                              SystemStateColumns.COLUMNS,
                              "defaultState=1",
                              null, null, null, "_id");
        }
        catch (Exception e)
        {
            throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
        }

        if (cursor.getCount() == 0)
        {
            cursor.close();
            return 0L;
        }

        cursor.moveToFirst();
        long serverConnectionId = cursor.getLong(12);
        cursor.close();
        return serverConnectionId;
    }
}
