package com.teltaria.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.teltaria.engine.activity.SurveyActivity;
import com.teltaria.engine.activity.SurveyAlarmActivity;
import com.teltaria.engine.service.SurveyAlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.config.SurveyConfig;
import app.data.SurveyLoader;
import stubs.SurveyServer;
import survey.model.SurveyEntry;

/** A survey with an alarm: the alarm is scheduled, rings, shows its notification, and Show opens the survey. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest
{
	public static final String DAILY = "{\"alarms\":[{\"id\":7,\"name\":\"Daily\",\"alarm\":{\"cron\":\"0 9 * * *\","
			+ "\"title\":\"Survey time\",\"message\":\"Please take the survey\",\"reminder\":{\"count\":2,\"delay\":30}}}]}";

	/** Stores alarms in the current survey's survey data and returns the app context. */
	public static Context storeAlarms(Context context, String json)
	{
		SurveyEntry entry = SurveyConfig.getCurrentSurvey(context);
		entry.setChecksum(json);
		SurveyLoader.saveEntry(context, entry);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		return RuntimeEnvironment.getApplication();
	}

	/** What Android does when a broadcast PendingIntent of the app fires: the receiver gets its intent. */
	public static void fire(Context context, PendingIntent pending)
	{
		new SurveyAlarmReceiver().onReceive(context, shadowOf(pending).getSavedIntent());
		AdminOptionsTest.idle();
	}

	/** A survey synced over WebApiV2 whose survey data holds an alarm: the sync schedules it, it rings, Show opens the survey. */
	@Test
	public void downloadedSurveysAlarmIsScheduledRingsAndShowOpensTheSurvey() throws Exception
	{
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		SurveyServer server = WebApiV2Test.startServer();
		try
		{
			WebApiV2Test.syncOverWebApiV2();
		}
		finally
		{
			server.stop();
		}
		Context ctx = RuntimeEnvironment.getApplication();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(2001L, shadowOf(alarm.operation).getSavedIntent().getLongExtra("survey-id", 0));

		fire(ctx, alarm.operation);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Daily check-in", shadowOf(notification).getContentTitle().toString());
		assertEquals("Time for your daily check-in", shadowOf(notification).getContentText().toString());
		assertEquals(3, notification.actions.length);

		notification.actions[0].actionIntent.send();
		AdminOptionsTest.idle();
		Intent show = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity alarmActivity = Robolectric.buildActivity(SurveyAlarmActivity.class, show).setup().get();
		Intent survey = StartRunner.waitForStart(alarmActivity, 2000);
		assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
		assertTrue(survey.getBooleanExtra("from-alarm", false));
		assertEquals(2001L, SurveyConfig.getCurrentSurvey(ctx).getStartTime());
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
