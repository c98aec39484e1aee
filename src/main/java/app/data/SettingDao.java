/*
 * Thin layer over SettingTable that finds a setting by key, inserts a new Setting or updates an
 * existing one. SettingStore builds its get-or-create and set logic on these three calls.
 */
package app.data;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import app.store.SettingTable;
import survey.model.Setting;
import survey.model.Setting.SettingKey;

/* This class exists to manage getting, setting, and updating settings information */
public class SettingDao {

    public static Setting find(Context context, SettingKey key) {
        return SettingTable.findByKey(context, key);
    }

    public static void save(Context context, Setting setting) {
        SettingTable.insert(context, setting);
    }

    public static boolean update(Context context,
            Setting setting) throws SurveyException {
        return SettingTable.update(context, setting);
    }
}
