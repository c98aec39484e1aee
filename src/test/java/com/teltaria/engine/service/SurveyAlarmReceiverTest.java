package com.teltaria.engine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.teltaria.engine.AdminOptionsTest;
import com.teltaria.engine.AlarmTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** What the alarm receiver does with the alarms it gets and with the notification's Skip and Remind buttons. */
@RunWith(RobolectricTestRunner.class)
public class SurveyAlarmReceiverTest
{
	private static final String TWO_ALARMS = "{\"alarms\":["
			+ "{\"id\":1,\"alarm\":{\"cron\":\"0 9 * * *\",\"reminder\":{\"count\":1,\"delay\":30}}},"
			+ "{\"id\":2,\"alarm\":{\"cron\":\"0 18 * * *\",\"reminder\":{\"count\":1,\"delay\":30}}}]}";

	private static Intent alarmIntent(int alarmId, int code, int reminderId)
	{
		return new Intent("action-scheduledalarm").putExtra("survey-id", 1000L).putExtra("alarm-id", alarmId)
				.putExtra("alarm-code", code).putExtra("alarm-reminder-id", reminderId);
	}

	@Test
	public void eachNotificationsSkipButtonSkipsItsOwnAlarm() throws Exception
	{
		Context ctx = AlarmTest.storeAlarms(AdminOptionsTest.openAdmin(), TWO_ALARMS);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		int first = SurveyAlarmPrefs.getResponseCode(ctx, 1000L, 1);
		int second = SurveyAlarmPrefs.getResponseCode(ctx, 1000L, 2);
		new SurveyAlarmReceiver().onReceive(ctx, alarmIntent(1, first, 0));
		new SurveyAlarmReceiver().onReceive(ctx, alarmIntent(2, second, 0));
		assertEquals(2, shadowOf(nm).size());

		Notification firstNotification = shadowOf(nm).getNotification(first);
		AlarmTest.fire(ctx, firstNotification.actions[2].actionIntent);

		assertTrue(SurveyAlarmPrefs.isSkipped(ctx, 1000L, 1));
		assertFalse(SurveyAlarmPrefs.isSkipped(ctx, 1000L, 2));
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void aSkippedAlarmsReminderIsNotShownAndTheNextAlarmIsScheduled() throws Exception
	{
		Context ctx = AlarmTest.storeAlarms(AdminOptionsTest.openAdmin(), AlarmTest.DAILY);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		int code = SurveyAlarmPrefs.getResponseCode(ctx, 1000L, 7);
		SurveyAlarmPrefs.setSkipped(ctx, 1000L, 7, true);

		new SurveyAlarmReceiver().onReceive(ctx, alarmIntent(7, code, 1));

		assertEquals(0, shadowOf(nm).size());
		ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(0, shadowOf(next.operation).getSavedIntent().getIntExtra("alarm-reminder-id", -1));
	}

	@Test
	public void anAlarmWithAWrongCodeIsIgnored() throws Exception
	{
		Context ctx = AlarmTest.storeAlarms(AdminOptionsTest.openAdmin(), AlarmTest.DAILY);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		int code = SurveyAlarmPrefs.getResponseCode(ctx, 1000L, 7);

		new SurveyAlarmReceiver().onReceive(ctx, alarmIntent(7, code + 1, 0));

		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void remindOnlyClosesTheNotification() throws Exception
	{
		Context ctx = AlarmTest.storeAlarms(AdminOptionsTest.openAdmin(), AlarmTest.DAILY);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		int code = SurveyAlarmPrefs.getResponseCode(ctx, 1000L, 7);
		new SurveyAlarmReceiver().onReceive(ctx, alarmIntent(7, code, 0));

		AlarmTest.fire(ctx, shadowOf(nm).getNotification(code).actions[1].actionIntent);

		assertEquals(0, shadowOf(nm).size());
		assertFalse(SurveyAlarmPrefs.isSkipped(ctx, 1000L, 7));
	}
}
