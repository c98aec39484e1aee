package com.teltaria.engine.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.teltaria.engine.AdminOptionsTest;
import com.teltaria.engine.AlarmTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.SurveyLoader;
import survey.model.SurveyEntry;

/** Show Survey on an alarm notification: the survey starts only for a known alarm of the current survey. */
@RunWith(RobolectricTestRunner.class)
public class SurveyAlarmActivityTest
{
	private static Intent show(long surveyId, int alarmId)
	{
		return new Intent("com.teltaria.alarm.start").putExtra("survey-id", surveyId).putExtra("alarm-id", alarmId).putExtra("alarm-code", 90001);
	}

	@Test
	public void anAlarmOfAnotherSurveyAsksToSwitchAndStartsNothing() throws Exception
	{
		Context ctx = AlarmTest.storeAlarms(AdminOptionsTest.openAdmin(), null);
		SurveyEntry other = new SurveyEntry();
		other.setStartTime(2000L);
		other.setTitle("Other survey");
		other.setStatus(SurveyEntry.Status.Available);
		other.setChecksum(AlarmTest.DAILY);
		SurveyLoader.saveEntry(ctx, other);

		SurveyAlarmActivity activity = Robolectric.buildActivity(SurveyAlarmActivity.class, show(2000L, 7)).setup().get();
		AlertDialog dialog = AdminOptionsTest.dialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("different survey"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AdminOptionsTest.idle();

		assertTrue(activity.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void anUnknownAlarmClosesWithoutStartingTheSurvey() throws Exception
	{
		AlarmTest.storeAlarms(AdminOptionsTest.openAdmin(), AlarmTest.DAILY);

		SurveyAlarmActivity activity = Robolectric.buildActivity(SurveyAlarmActivity.class, show(1000L, 8)).setup().get();

		assertTrue(activity.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
