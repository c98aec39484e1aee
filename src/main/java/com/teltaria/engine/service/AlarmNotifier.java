/*
 * Builds, cancels and checks the notification for a survey alarm. showAlarmNotification registers
 * a high-importance channel on Android O and later, then posts a notification whose id is the
 * alarm's response code. A tap on the body or the show action opens SurveyAlarmActivity, and the
 * remind and skip actions broadcast to SurveyAlarmReceiver. cancelNotification removes the
 * notification by that same id. canShowNotifications and notificationsDisabled report whether the
 * user has blocked app notifications or this channel; notificationsDisabled checks only while
 * alarms exist and the disabled alert has not been ignored.
 */
package com.teltaria.engine.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.res.DrawableIds;
import app.res.SurveyLog;

import com.teltaria.engine.activity.SurveyAlarmActivity;

import app.survey.Survey;

public class AlarmNotifier
{

    /**
     * The response code passed here must match the one given to showAlarmNotification, because
     * that code is the notification id.
     */
    public static void cancelNotification(Context context, int responseCode)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
        {
            SurveyLog.logError(AlarmNotifier.class, "Failed to close alarm notification. Notification Manager is null");
        }
        nm.cancel(responseCode);
    }

    /**
     * reminderCount is how many reminders this alarm has already used; it decides whether the
     * remind action is offered.
     */
    public static void showAlarmNotification(Context context, Survey survey, int responseCode, int reminderCount)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
        {
            SurveyLog.logError(AlarmNotifier.class, "Failed to show alarm notification. Notification Manager is null");
        }

        // specify the sound to use
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // get the channel
        String CHANNEL_ID = "Survey_Notification_Channel_02";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            CharSequence name = "Survey Alarm";
            String description = "Survey Alarm Channel";
            // High importance lets the notification pop up with sound on O and later; once a
            // channel exists, recreating it with this id does not change its importance or sound.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            // set the sound preference
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build();
            channel.setSound(sound, audioAttributes);

            // vibrate pattern (wait 1000ms, vibrate 1000ms, wait 1000ms, vibrate 1000ms)
            channel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});

            channel.setShowBadge(false);
            if (nm != null)
            {
                nm.createNotificationChannel(channel);
            }
        }

        // build notification
        SurveyLog.logDebug(AlarmNotifier.class, "Creating alarm notification for alarm " + survey.getSurveyId() + "-" + survey.getAlarmId() + "-" + responseCode);
        NotificationCompat.Builder n = new NotificationCompat.Builder(context, CHANNEL_ID);
        // Custom text from the survey takes priority; otherwise a generic title and a message
        // built from the survey and alarm ids are used.
        String title = ((survey.hasCustomTitle()) ? survey.getTitle() : "Survey Alarm");
        String message = ((survey.hasCustomMessage()) ? survey.getMessage() : "This is a survey " + survey.getSurveyId() + " alarm " + survey.getAlarmId());
        n.setContentTitle(title);
        n.setContentText(message);
        n.setSmallIcon(DrawableIds.SMALL_ICON);
        n.setSound(sound);
        n.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        n.setPriority(Notification.PRIORITY_LOW);

        // show the new survey intent
        Intent actionIntent = new Intent(context, SurveyAlarmActivity.class);
        actionIntent.setAction("com.teltaria.alarm.start");
        actionIntent.putExtra("survey-id", survey.getSurveyId());
        actionIntent.putExtra("alarm-id", survey.getAlarmId());
        // alarm-code carries the response code, which is also this notification's id.
        actionIntent.putExtra("alarm-code", responseCode);

        actionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // NO_HISTORY keeps the survey activity off the back stack once the user leaves it.
        actionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // The response code is also each PendingIntent's request code, so each alarm gets its own
        // intents, and CANCEL_CURRENT replaces any earlier one so stale extras are not reused.
        // FLAG_IMMUTABLE is added only from M, the first version where the constant exists.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent actionPending = PendingIntent.getActivity(context, responseCode, actionIntent, flags);

        String text = (survey.hasCustomShowLabel()) ? survey.getShowLabel() : "Show Survey";
        final NotificationCompat.Action action = new NotificationCompat.Action(DrawableIds.ACTION_ICON_SHOW, text, actionPending);
        n.addAction(action);
        // Tapping the notification body does the same as the show action.
        n.setContentIntent(actionPending);

        // add remind action if they have reminders left
        if (reminderCount < survey.getMaxReminders())
        {
            // Example: with getMaxReminders() of 2, reminder counts 0 and 1 get a remind action
            // and count 2 does not.
            Intent remindIntent = new Intent(context, SurveyAlarmReceiver.class);
            remindIntent.setAction("action-remind");
            remindIntent.putExtra("alarm-code", responseCode);
            // The broadcasts share the activity's request code, but their component and action
            // differ, so the intents stay distinct.
            PendingIntent remindPending = PendingIntent.getBroadcast(context, responseCode, remindIntent, flags);
            text = (survey.hasCustomRemindLabel()) ? survey.getRemindLabel() : "Remind me";
            final NotificationCompat.Action action2 = new NotificationCompat.Action(DrawableIds.ACTION_ICON_REMIND, text, remindPending);
            n.addAction(action2);
        }

        // add a skip alarm option
        final Intent skipIntent = new Intent(context, SurveyAlarmReceiver.class);
        skipIntent.setAction("action-skip");
        skipIntent.putExtra("survey-id", survey.getSurveyId());
        skipIntent.putExtra("alarm-id", survey.getAlarmId());
        skipIntent.putExtra("alarm-code", responseCode);
        PendingIntent skipPending = PendingIntent.getBroadcast(context, responseCode, skipIntent, flags);
        text = (survey.hasCustomSkipLabel()) ? survey.getSkipLabel() : "Skip";
        final NotificationCompat.Action action3 = new NotificationCompat.Action(DrawableIds.ACTION_ICON_SKIP, text, skipPending);
        n.addAction(action3);

        // show the notification
        Notification notice = n.build();
        // Without a manager the built notification is not posted.
        if (nm != null)
        {
            nm.notify(responseCode, notice);
        }
    }

    /**
     * Returns true when notifications are enabled for the app and, on O and later, the alarm
     * channel is either not yet created or not set to IMPORTANCE_NONE. Any exception also yields
     * true, so a failed check does not report alarms as blocked.
     */
    public static boolean canShowNotifications(Context context)
    {
        // check if we can notify at this time
        try
        {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            if (manager.areNotificationsEnabled())
            {
                // notifications allowed
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                {
                    // check the channel
                    String CHANNEL_ID = "Survey_Notification_Channel_02";
                    NotificationChannel channel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(CHANNEL_ID);
                    // check for channel blocked or notifications blocked
                    if (channel != null)
                    {
                        // test if the user has blocked this channel
                        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                        {
                            // importance set to none, so no notifications allowed
                            return false;
                        }
                    }
                }
                // notifications allowed
                return true;
            } else
            {
                // notifications are disabled for the app
                return false;
            }
        } catch (Exception e)
        {
            SurveyLog.logException(AlarmNotifier.class, e);
            // in case of error assume notifications are allowed
            return true;
        }
    }

    /**
     * Warns only when there is something to miss: with no stored alarms, or after the user chose
     * to ignore the alert, this returns false without checking system settings.
     */
    public static boolean notificationsDisabled(Context context)
    {
        if (SurveyAlarmPrefs.hasAlarms(context) && !SurveyAlarmPrefs.isDisabledAlertIgnored(context))
        {
            return !canShowNotifications(context);
        }
        return false;
    }
}
