/*
 * Keeps a process-wide count of screens that pause survey notifications, and uses the first pause
 * to trigger overdue alarm maintenance. Each pauseNotifications call is meant to be matched by a
 * resumeNotifications call. The counter is floored at zero, so an extra resume cannot push it
 * negative.
 */
package com.teltaria.engine.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import app.res.SurveyLog;

import java.util.concurrent.TimeUnit;

public class SurveyAlarmManager
{
    private static SurveyAlarmManager instance = null;
    /**
     * Unmatched pause calls; zero means notifications are not paused.
     */
    private int activeCount = 0;

    private SurveyAlarmManager()
    {
        SurveyLog.logDebug(SurveyAlarmManager.class, "Survey alarm manager created");
    }

    public static synchronized SurveyAlarmManager getInstance()
    {
        if (instance == null)
        {
            instance = new SurveyAlarmManager();
        }
        return instance;
    }

    public void pauseNotifications(Context context)
    {
        this.activeCount++;
        // Only the step from 0 to 1 checks maintenance, so nested pauses do not re-arm the
        // maintenance alarm.
        if (activeCount == 1)
        {
            SurveyLog.logDebug(SurveyAlarmManager.class, "Survey notifications are now disabled due to activity");

            // check if a maintenance run is overdue
            if (SurveyAlarmPrefs.hasAlarms(context))
            {
                long millis = System.currentTimeMillis() - SurveyAlarmPrefs.getMaintenanceTime(context);
                // Example: a stored maintenance time of 0 (never run) makes millis equal to the
                // current epoch time, far over 30 minutes, so maintenance is triggered.
                if (millis > TimeUnit.MINUTES.toMillis(30))
                {
                    SurveyLog.logDebug(SurveyAlarmManager.class, "Triggering Alarm Maintenance");

                    // trigger the maintenance alarm 30 seconds from now
                    final Intent intent = new Intent(context, SurveyAlarmReceiver.class);
                    intent.setAction("action-maintenance");

                    int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
                    // The fixed request code 89999 keeps this intent apart from the per-alarm
                    // ones, which getResponseCode hands out from 90001 upward. With
                    // FLAG_UPDATE_CURRENT and the same code, a repeat trigger reuses the pending
                    // intent.
                    PendingIntent pending = PendingIntent.getBroadcast(context, 89999, intent, flags);

                    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // This uses the elapsed-realtime clock with a non-exact set, so the
                    // maintenance broadcast fires about 30 seconds later regardless of wall-clock
                    // changes.
                    manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, pending);
                }
            }
        }
    }

    public void resumeNotifications()
    {
        this.activeCount--;
        if (activeCount < 0)
        {
            this.activeCount = 0;
        }
        if (activeCount == 0)
        {
            SurveyLog.logDebug(SurveyAlarmManager.class, "Survey notifications are now enabled due to no activity");
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        SurveyLog.logDebug(SurveyAlarmManager.class, "Survey alarm manager has been finalized");
        super.finalize();
    }
}
