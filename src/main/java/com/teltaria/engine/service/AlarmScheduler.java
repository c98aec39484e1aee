/*
 * Turns loaded survey alarms into exact AlarmManager broadcasts to SurveyAlarmReceiver.
 * refreshAlarms records whether any alarms exist and prunes stored entries for alarms no longer
 * loaded; runMaintenance then schedules every loaded survey against one shared timestamp.
 * scheduleAlarm decides from the stored skip flag and the current window's completed count whether
 * to skip. It then asks the survey's service for the next alarm and registers it under the
 * survey's persistent response code. Scheduling methods are synchronized on the class, and load
 * failures are logged and treated as an empty list.
 */
package com.teltaria.engine.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.data.SurveyLoader;
import app.res.SurveyErrors;
import app.res.SurveyLog;

import app.survey.ScheduledAlarm;
import app.survey.ServiceLocator;
import app.survey.Survey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlarmScheduler
{
    /**
     * The response code is the request code, so rescheduling the same survey alarm yields a
     * matching PendingIntent and AlarmManager replaces the earlier alarm rather than adding
     * another. FLAG_UPDATE_CURRENT refreshes the extras, such as the reminder id, on that intent.
     */
    private static PendingIntent buildAlarmIntent(Context context, String action, long surveyId, int alarmId, int responseCode, int reminderId)
    {
        final Intent intent = new Intent(context, SurveyAlarmReceiver.class);
        intent.setAction(action);

        // send some params that will help us now and later
        intent.putExtra("survey-id", surveyId);
        intent.putExtra("alarm-id", alarmId);
        intent.putExtra("alarm-code", responseCode);
        intent.putExtra("alarm-reminder-id", reminderId);

        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        return PendingIntent.getBroadcast(context, responseCode, intent, flags);
    }

    /**
     * A load error gives an empty list, which refreshAlarms treats as having no alarms.
     */
    private static List<Survey> loadSurveys(Context context)
    {
        try
        {
            return SurveyLoader.loadAlarms(context);
        } catch (SurveyErrors.SurveyException e)
        {
            SurveyLog.logSurveyException(AlarmScheduler.class, e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns null, after logging, when the lookup throws.
     */
    public static Survey findSurvey(Context context, long id, int alarmId)
    {
        try
        {
            return SurveyLoader.findAlarm(context, id, alarmId);
        } catch (SurveyErrors.SurveyException e)
        {
            SurveyLog.logSurveyException(AlarmScheduler.class, e);
            return null;
        }
    }

    /**
     * One timestamp is used for every survey and then saved, so SurveyAlarmManager can tell how
     * long ago maintenance last ran.
     */
    protected synchronized static void runMaintenance(Context context)
    {
        SurveyLog.logDebug(AlarmScheduler.class, "Beginning survey alarm maintenance");

        // use the same now time for all scheduling
        long now = System.currentTimeMillis();

        List<Survey> surveys = loadSurveys(context);
        Iterator<Survey> it = surveys.iterator();
        while (it.hasNext())
        {
            Survey survey = it.next();

            // schedule this survey
            scheduleAlarm(context, survey, now);
        }

        // save the maintenance time
        SurveyAlarmPrefs.setMaintenanceTime(context, now);

        SurveyLog.logDebug(AlarmScheduler.class, "Survey alarm maintenance complete");
    }

    /**
     * The flag and pruning steps are wrapped so that a failure there is logged and scheduling
     * still runs. A non-empty load also clears the ignore flag, which lets the
     * disabled-notifications alert show again.
     */
    public static void refreshAlarms(Context context)
    {
        try
        {
            List<Survey> surveys = loadSurveys(context);

            if (surveys.size() == 0)
            {
                // nothing to schedule and process
                SurveyAlarmPrefs.setHasAlarms(context, false);
            } else
            {
                SurveyAlarmPrefs.setHasAlarms(context, true);
                SurveyAlarmPrefs.setIgnoreDisabledAlert(context, false);
            }

            // drop stored entries of alarms that are no longer loaded
            SurveyAlarmPrefs.removeStaleAlarmEntries(context, surveys);
        } catch (Exception e)
        {
            SurveyLog.logException(AlarmScheduler.class, e);
        }
        runMaintenance(context);
    }

    public static synchronized void scheduleAlarm(Context context, Survey survey, long now)
    {
        if (survey == null)
        {
            // nothing to schedule
            return;
        }

        // first check the skip setting
        boolean skip = SurveyAlarmPrefs.isSkipped(context, survey.getSurveyId(), survey.getAlarmId());

        // check if the survey is allowed to run based on its max-results setting
        boolean allow = true;
        // With a count limit, the survey is held back once the window's count reaches it: a limit
        // of 3 with a count of 3 sets allow to false, while a count of 2 still allows. If no
        // window is found, the survey stays allowed.
        if (survey.hasCountLimit())
        {
            SurveyLog.logDebug(AlarmScheduler.class, "Survey alarm has max results");

            SurveyWindow window = null;
            try
            {
                window = ServiceLocator.forSurvey(survey).getWindow();
            } catch (SurveyErrors.SurveyException e)
            {
                SurveyLog.logSurveyException(AlarmScheduler.class, e);
            }
            if (window != null)
            {
                // have current window
                int count = window.getCount(context);
                if (count >= survey.getCountLimit())
                {
                    // this survey has completed this window...
                    allow = false;
                }
            }
        } else
        {
            SurveyLog.logDebug(AlarmScheduler.class, "Survey alarm has no max results.. looking for current window");

            // for null maxresults only allow a single survey in the current window
            SurveyWindow window = null;
            try
            {
                window = ServiceLocator.forSurvey(survey).getWindow();
            } catch (SurveyErrors.SurveyException e)
            {
                SurveyLog.logSurveyException(AlarmScheduler.class, e);
            }
            // No window means nothing to limit; with a window, a single completed result (count 1)
            // is enough to skip the next alarm.
            if (window == null)
            {
                SurveyLog.logDebug(AlarmScheduler.class, "Survey alarm has no current window");
            } else
            {
                int count = window.getCount(context);
                if (count <= 0)
                {
                    SurveyLog.logDebug(AlarmScheduler.class, "Survey alarm has current window but no completed results");
                } else
                {
                    allow = false;
                }
            }
        }

        // A blocked survey is not left unscheduled; it goes through scheduleNext with skip set,
        // like a user-skipped one.
        if (!allow)
        {
            // this survey cannot run due to max results
            skip = true;
        }

        // get the next alarm or get the reminder
        ScheduledAlarm next = null;
        try
        {
            // An error here returns before any intent is built, so no new alarm is registered for
            // this survey.
            next = ServiceLocator.forSurvey(survey).scheduleNext(skip);
        } catch (SurveyErrors.SurveyException e)
        {
            // return as no alarm is required here
            SurveyLog.logError(AlarmScheduler.class, "Failed to schedule alarm due to error");
            return;
        }

        // get the response code
        int responseCode = SurveyAlarmPrefs.getResponseCode(context, survey.getSurveyId(), survey.getAlarmId());

        // build the pending intent
        PendingIntent pending = buildAlarmIntent(context, "action-scheduledalarm", survey.getSurveyId(), survey.getAlarmId(), responseCode, next.getReminderId());

        // schedule the next alarm
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // On S and later, exact alarms need the user's grant; without it nothing is registered and
        // the problem is only logged, which needsExactAlarmPermission lets the UI report. M and
        // later use setExactAndAllowWhileIdle so the alarm can fire in Doze, and older versions
        // use setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if (!manager.canScheduleExactAlarms())
            {
                SurveyLog.logError(AlarmScheduler.class, "Cannot schedule survey alarm. App has no permission to schedule alarm");
            } else
            {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTriggerMillis(), pending);
                SurveyLog.logInfo(AlarmScheduler.class, "Scheduled Survey alarm " + survey.getSurveyId() + "-" + survey.getAlarmId() + "-" + responseCode + "-" + next.getReminderId() + " for " + next.getDescription());
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTriggerMillis(), pending);
            SurveyLog.logInfo(AlarmScheduler.class, "Scheduled Survey alarm " + survey.getSurveyId() + "-" + survey.getAlarmId() + "-" + responseCode + "-" + next.getReminderId() + " for " + next.getDescription());
        } else
        {
            manager.setExact(AlarmManager.RTC_WAKEUP, next.getTriggerMillis(), pending);
            SurveyLog.logInfo(AlarmScheduler.class, "Scheduled Survey alarm " + survey.getSurveyId() + "-" + survey.getAlarmId() + "-" + responseCode + "-" + next.getReminderId() + " for " + next.getDescription());
        }
    }

    /**
     * Mirrors AlarmNotifier.notificationsDisabled. Before S, exact alarms need no grant; with no
     * alarms, or once the alert is ignored, the check is skipped.
     */
    public static boolean needsExactAlarmPermission(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // only relevant when alarms exist and the alert is not ignored
            if (SurveyAlarmPrefs.hasAlarms(context) && !SurveyAlarmPrefs.isDisabledAlertIgnored(context))
            {
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                return !manager.canScheduleExactAlarms();
            }
        }
        return false;
    }
}
