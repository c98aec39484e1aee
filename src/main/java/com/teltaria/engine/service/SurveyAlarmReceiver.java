package com.teltaria.engine.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.survey.ServiceLocator;
import app.survey.Survey;
import app.res.SurveyErrors;
import app.res.SurveyLog;

// Receive a broadcast intent and react appropriately
public class SurveyAlarmReceiver extends BroadcastReceiver {

    /**
     * Handles maintenance and boot, scheduled survey alarms, and the remind and skip actions.
     * Every extra read here defaults to 0 when it is absent.
     */
    @Override
    public void onReceive(Context ctx,Intent intent) {
        // A null intent carries no action, so there is nothing to handle.
        if (intent == null) return;

        // Log this intent
        String action = intent.getAction();
        SurveyLog.logDebug(SurveyAlarmReceiver.class,"Received intent " + action);

        // Reset all alarms
        if ("action-maintenance".equals(intent.getAction()))
        {
            AlarmScheduler.runMaintenance(ctx);
        }

        // Reset all alarms
        if (android.content.Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            AlarmScheduler.runMaintenance(ctx);
        }

        // Received a survey alarm
        else if ("action-scheduledalarm".equals(intent.getAction()))
        {
            // Missing extras are read as 0, so a malformed intent still reaches findSurvey, with
            // zero ids.
            long surveyId = intent.getLongExtra("survey-id",0);
            int scheduleId = intent.getIntExtra("alarm-id",0);
            int alarmCode = intent.getIntExtra("alarm-code",0);
            int reminderId= intent.getIntExtra("alarm-reminder-id",0);
            SurveyLog.logInfo(SurveyAlarmReceiver.class,"Received alarm " + surveyId + "-" + scheduleId + "-" + alarmCode + "-" + reminderId);

            // Minor check that this was a genuine alarm
            Survey s = AlarmScheduler.findSurvey(ctx,surveyId,scheduleId);
            if (s==null) {
                SurveyLog.logError(SurveyAlarmReceiver.class,"Unknown alarm. Cannot get survey alarm details from provider");
                return;
            }

            // Is alarm code correct
            int code = SurveyAlarmPrefs.getResponseCode(ctx,s.getSurveyId(),s.getAlarmId());
            // If the code in the intent differs from the one stored for this alarm, the intent is
            // dropped with no notification and no rescheduling.
            if (alarmCode != code) {
                SurveyLog.logError(SurveyAlarmReceiver.class, "Unknown alarm. Alarm codes do not match");
                return;
            }

            // Is the alarm set to be skipped
            // If not, skip it anyway when the survey's results are already complete
            boolean skip = SurveyAlarmPrefs.isSkipped(ctx, surveyId, scheduleId);
            if (!skip) {
                SurveyWindow t = null;
                // With a count limit, the alarm is skipped once the window holds at least that
                // many results; with a limit of 3, the third result is enough. Without a limit, a
                // single result is enough.
                if (s.hasCountLimit()) {
                    // If the window cannot be obtained, t stays null and completion does not cause
                    // a skip.
                    try {
                        t = ServiceLocator.forSurvey(s).getWindow();
                    }
                    catch (SurveyErrors.SurveyException ex) {
                        SurveyLog.logSurveyException(SurveyAlarmReceiver.class, ex);
                    }
                    if (t != null && t.getCount(ctx) >= s.getCountLimit()) {
                        skip = true;
                        SurveyLog.logDebug(SurveyAlarmReceiver.class,"Shipping triggered alarm due to results being completed");
                    }
                }
                else {
                    try {
                        t = ServiceLocator.forSurvey(s).getWindow();
                    }
                    catch (SurveyErrors.SurveyException ex) {
                        SurveyLog.logSurveyException(SurveyAlarmReceiver.class, ex);
                    }
                    if (t != null && t.getCount(ctx)>0) {
                        skip = true;
                        SurveyLog.logDebug(SurveyAlarmReceiver.class,"Shipping triggered alarm due to results being completed");
                    }
                }
            }

            // Skip reminders of an alarm that is to be skipped
            if (skip)
            {
                // If a reminder
                if (reminderId != 0) {
                    // A skipped reminder is only rescheduled; no notification is shown.
                    SurveyLog.logTech(SurveyAlarmReceiver.class,"Alarm was skipped " + surveyId + "-" + scheduleId + "-" + alarmCode + "-" + reminderId);
                    // Reschedule the alarm for its next scheduled time
                    AlarmScheduler.scheduleAlarm(ctx, s,System.currentTimeMillis());
                    return;
                }
                // Reset the skip flag
                else {
                    SurveyAlarmPrefs.setSkipped(ctx,surveyId,scheduleId,false);
                }
            }

            // Otherwise show a notification for this alarm and reminders
            AlarmNotifier.showAlarmNotification(ctx, s, alarmCode, reminderId);

            // Reschedule the alarm
            AlarmScheduler.scheduleAlarm(ctx, s, System.currentTimeMillis());
        }

        // User requested to be reminded of this alarm
        else if ("action-remind".equals(intent.getAction()))
        {
            int alarmCode = intent.getIntExtra("alarm-code",0);

            // Cancel the notification
            AlarmNotifier.cancelNotification(ctx, alarmCode);
        }

        // User requested to skip the next survey alarm
        else if ("action-skip".equals(intent.getAction()))
        {
            long surveyId = intent.getLongExtra("survey-id",0);
            int scheduleId = intent.getIntExtra("alarm-id",0);
            int alarmCode = intent.getIntExtra("alarm-code",0);

            // Set PREF
            SurveyLog.logInfo(SurveyAlarmReceiver.class, "User requested to skip alarm " + surveyId + "-" + scheduleId);
            // This flag is read when the next scheduled alarm for this survey and schedule
            // arrives.
            SurveyAlarmPrefs.setSkipped(ctx, surveyId, scheduleId, true);

            // Cancel the notification
            AlarmNotifier.cancelNotification(ctx, alarmCode);
        }
    }
}
