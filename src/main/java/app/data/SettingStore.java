/*
 * Typed get and set helpers over SettingDao. Each getter reads the setting by key and, when none
 * exists, stores the default before returning it, so the first read of a key also creates it. A
 * SurveyException during a read is logged and turned into the default. Each setter inserts when
 * the key is missing, updates otherwise, and lets SurveyException reach the caller.
 */
package app.data;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import survey.model.Setting;
import survey.model.Setting.SettingKey;

/* This store is primarily for managing settings values */
public class SettingStore {

    /**
     * These catch blocks compile only because SurveyException is unchecked, since find and save
     * declare no throws. The default is returned whenever the lookup or the save fails.
     */
    public static boolean getBoolean(Context context, SettingKey key, boolean defaultValue) {
        Setting setting;
        try {
            setting = SettingDao.find(context, key);
        } catch (SurveyException e) {
            SurveyLog.logSurveyException(SettingStore.class, e);
            return defaultValue;
        }
        if (setting == null) {
            setting = new Setting(key);
            setting.setValue(defaultValue);
            try {
                SettingDao.save(context, setting);
            } catch (SurveyException e) {
                SurveyLog.logSurveyException(SettingStore.class, e);
                return defaultValue;
            }
        }
        return setting.getBooleanValue(defaultValue);
    }

    public static long getLong(Context context, SettingKey key, long defaultValue) {
        Setting setting;
        try {
            setting = SettingDao.find(context, key);
        } catch (SurveyException e) {
            SurveyLog.logSurveyException(SettingStore.class, e);
            return defaultValue;
        }
        if (setting == null) {
            setting = new Setting(key);
            setting.setValue(defaultValue);
            try {
                SettingDao.save(context, setting);
            } catch (SurveyException e) {
                SurveyLog.logSurveyException(SettingStore.class, e);
                return defaultValue;
            }
        }
        return setting.getLongValue(defaultValue);
    }

    public static String getString(Context context, SettingKey key, String defaultValue) {
        Setting setting;
        try {
            setting = SettingDao.find(context, key);
        } catch (SurveyException e) {
            SurveyLog.logSurveyException(SettingStore.class, e);
            return defaultValue;
        }
        if (setting == null) {
            setting = new Setting(key);
            setting.setValue(defaultValue);
            try {
                SettingDao.save(context, setting);
            } catch (SurveyException e) {
                SurveyLog.logSurveyException(SettingStore.class, e);
                return defaultValue;
            }
        }
        // Unlike the boolean and long getters, an existing setting is returned through getValue()
        // with no default passed. The default applies only when the row is missing or a call
        // fails.
        return setting.getValue();
    }

    /**
     * Read then write: the result of find decides between save for a missing key and update for an
     * existing one, and the boolean from update is discarded.
     */
    public static void setLong(Context context, SettingKey key, long value) throws SurveyException {
        Setting setting = SettingDao.find(context, key);
        if (setting == null) {
            setting = new Setting(key);
            setting.setValue(value);
            SettingDao.save(context, setting);
        } else {
            setting.setValue(value);
            SettingDao.update(context, setting);
        }
    }

    public static void setString(Context context, SettingKey settingKey,
            String value) throws SurveyException {
        Setting setting = SettingDao.find(context, settingKey);
        if (setting == null) {
            setting = new Setting(settingKey);
            setting.setValue(value);
            SettingDao.save(context, setting);
        } else {
            setting.setValue(value);
            SettingDao.update(context, setting);
        }
    }

    public static void setBoolean(Context context, SettingKey key, boolean value)
            throws SurveyException {
        Setting setting = SettingDao.find(context, key);
        if (setting == null) {
            setting = new Setting(key);
            setting.setValue(value);
            SettingDao.save(context, setting);
        } else {
            setting.setValue(value);
            SettingDao.update(context, setting);
        }
    }

    /**
     * Reads through getLong, so a missing key is stored as the int default widened to long. The
     * cast keeps only the low 32 bits: a stored 4294967297 comes back as 1.
     */
    public static int getInt(Context context, SettingKey key, int defaultValue) {
        long value = getLong(context, key, defaultValue);
        return (int) value;
    }

}
