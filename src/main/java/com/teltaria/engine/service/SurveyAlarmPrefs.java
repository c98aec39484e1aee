/*
 * Stores survey alarm state in one private SharedPreferences file: per-alarm values under keys of
 * the form ai-surveyId-alarmId-name, plus a few global flags and counters. Every public method is
 * synchronized on the class and writes with commit, so each change is on disk before the call
 * returns. The response-code counter gives each survey alarm a stable id, used as its
 * PendingIntent request code and notification id. The repeat count tracks completions within the
 * window identified by its repeat millis.
 */
package com.teltaria.engine.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.res.SurveyLog;

import app.survey.Survey;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("ApplySharedPref")
class SurveyAlarmPrefs
{
    private static final String PREFS = "dsalarm-pref";
    private static final String PREFIX_ALARM = "ai-";
    /**
     * Global counter of the last response code handed out; its key lacks the ai- prefix, so
     * pruning never removes it.
     */
    static final String KEY_RESPONSECODE_LAST = "responsecode-last";
    private static final String KEY_MAINTENANCETIME_LAST = "maintenancetime-last";
    private static final String KEY_HAS_ALARMS = "has-alarms";
    private static final String KEY_IGNORE_DISABLED_ALERT = "ignore-disabled-alert";

    private static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(SurveyAlarmPrefs.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * For the key ai-7-2-skip, split gives [ai, 7, 2, skip], so parts[1] and parts[2] are the
     * survey and alarm ids. Every stored field of an alarm missing from current is removed,
     * including its response code, so if that alarm is loaded again it gets a new code.
     */
    public static synchronized void removeStaleAlarmEntries(Context context, List<Survey> current)
    {
        SharedPreferences pref = getPrefs(context);
        Map<String, ?> all = pref.getAll();

        SharedPreferences.Editor editor = pref.edit();
        Iterator<String> it = all.keySet().iterator();
        while (it.hasNext())
        {
            String key = it.next();
            if (key.startsWith(PREFIX_ALARM))
            {
                // check if the current alarms contain this key
                String[] parts = key.split("-");
                long surveyId = Long.parseLong(parts[1]);
                long alarmId = Long.parseLong(parts[2]);

                boolean remain = false;
                Iterator<Survey> cit = current.iterator();
                while (cit.hasNext())
                {
                    Survey survey = cit.next();
                    if ((survey.getSurveyId() == surveyId) && (survey.getAlarmId() == alarmId))
                    {
                        // current alarm
                        remain = true;
                        break;
                    }
                }
                if (!remain)
                {
                    // remove it
                    editor.remove(key);
                }
            }
        }
        // All removals are written together in a single commit after the scan.
        editor.commit();
    }

    /**
     * A stored value of zero means no code has been assigned yet. The first call for an alarm
     * increments the counter (default 90000, so the first code is 90001), saves it, reads it back
     * and stores it under the alarm's scheduled key; later calls return that stored code. Example:
     * two new alarms get 90001 and 90002.
     */
    public static synchronized int getResponseCode(Context context, long surveyId, int alarmId)
    {
        SharedPreferences pref = getPrefs(context);
        int responseCode = pref.getInt(buildKey(surveyId, alarmId, "scheduled"), 0);

        // check that a response code exists
        if (responseCode == 0)
        {
            // increment the response counter to set the next response code value
            int lastCode = pref.getInt(KEY_RESPONSECODE_LAST, 90000);
            lastCode = lastCode + 1;

            // save the last code
            pref.edit().putInt(KEY_RESPONSECODE_LAST, lastCode).commit();

            // Reading the counter back confirms the commit took effect; a zero here means the
            // write did not persist, and the alarm keeps code 0.
            responseCode = pref.getInt(KEY_RESPONSECODE_LAST, 0);
            if (responseCode != 0)
            {
                // save this code against the survey alarm key
                pref.edit().putInt(buildKey(surveyId, alarmId, "scheduled"), responseCode).commit();
            } else
            {
                // error saving response code
                SurveyLog.logError(SurveyAlarmPrefs.class, "Response code not saving.");
            }
        }
        return responseCode;
    }

    /**
     * Example: surveyId 7, alarmId 2 and value skip give ai-7-2-skip.
     */
    private static String buildKey(long surveyId, int alarmId, String value)
    {
        return String.format("%s%d-%d-%s", PREFIX_ALARM, surveyId, alarmId, value);
    }

    public static synchronized boolean isSkipped(Context context, long surveyId, int alarmId)
    {
        SharedPreferences pref = getPrefs(context);
        return pref.getBoolean(buildKey(surveyId, alarmId, "skip"), false);
    }


    /**
     * The count applies only to the window whose millis were last recorded; any other window reads
     * as 0, so a new window starts counting from scratch.
     */
    public static synchronized int getRepeatCount(Context context, long surveyId, int alarmId, long windowMillis)
    {
        SharedPreferences pref = getPrefs(context);
        long recordedWindow = pref.getLong(buildKey(surveyId, alarmId, "r_millis"), 0);

        if (recordedWindow == windowMillis)
        {
            return pref.getInt(buildKey(surveyId, alarmId, "r_count"), 0);
        }
        // return 0 as this is a different window
        return 0;
    }

    /**
     * Example: with window 1000 stored at count 2, incrementing for 1000 writes 3, while
     * incrementing for 2000 reads 0 and writes window 2000 with count 1.
     */
    public static synchronized void incrementRepeatCount(Context context, long surveyId, int alarmId, long windowMillis)
    {
        int count = getRepeatCount(context, surveyId, alarmId, windowMillis);
        count++;

        SharedPreferences pref = getPrefs(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(buildKey(surveyId, alarmId, "r_millis"), windowMillis);
        editor.putInt(buildKey(surveyId, alarmId, "r_count"), count);
        editor.commit();
    }

    public static synchronized void setSkipped(Context context, long surveyId, int alarmId, boolean skipped)
    {
        getPrefs(context).edit().putBoolean(buildKey(surveyId, alarmId, "skip"), skipped).commit();
    }

    public static synchronized boolean hasAlarms(Context context)
    {
        SharedPreferences pref = getPrefs(context);
        return pref.getBoolean(KEY_HAS_ALARMS, false);
    }

    public static synchronized boolean isDisabledAlertIgnored(Context context)
    {
        SharedPreferences pref = getPrefs(context);
        return pref.getBoolean(KEY_IGNORE_DISABLED_ALERT, false);
    }

    public static synchronized void setHasAlarms(Context context, boolean value)
    {
        getPrefs(context).edit().putBoolean(KEY_HAS_ALARMS, value).commit();
    }

    public static synchronized void setIgnoreDisabledAlert(Context context, boolean ignore)
    {
        getPrefs(context).edit().putBoolean(KEY_IGNORE_DISABLED_ALERT, ignore).commit();
    }

    public static synchronized long getMaintenanceTime(Context context)
    {
        return getPrefs(context).getLong(KEY_MAINTENANCETIME_LAST, 0);
    }

    public static synchronized void setMaintenanceTime(Context context, long millis)
    {
        getPrefs(context).edit().putLong(KEY_MAINTENANCETIME_LAST, millis).commit();
    }
}
