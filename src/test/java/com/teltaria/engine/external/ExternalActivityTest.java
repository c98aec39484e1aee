package com.teltaria.engine.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.teltaria.engine.AdminOptionsTest;
import com.teltaria.engine.activity.AdminActivity;
import com.teltaria.engine.activity.SurveyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.res.SurveyEngine;

/** The answers ExternalActivity gives the calling app, and what ExternalProvider serves. */
@RunWith(RobolectricTestRunner.class)
public class ExternalActivityTest
{
	@Test
	public void anUnknownSurveyIsAnErrorForTheCaller() throws Exception
	{
		AdminOptionsTest.openAdmin();
		Intent run = new Intent("com.teltaria.RUNSURVEY").putExtra("SurveyId", 5L);

		ExternalActivity external = Robolectric.buildActivity(ExternalActivity.class, run).setup().get();

		assertTrue(external.isFinishing());
		Intent answer = shadowOf(external).getResultIntent();
		assertFalse(answer.getBooleanExtra("SUCCESS", true));
		assertEquals("Invalid Survey [5]! Survey not found on device!", answer.getStringExtra("ERROR"));
	}

	@Test
	public void quittingTheSurveyIsReportedAsAnError() throws Exception
	{
		AdminOptionsTest.openAdmin();
		Intent run = new Intent("com.teltaria.RUNSURVEY").putExtra("SurveyId", 1000L);
		ExternalActivity external = Robolectric.buildActivity(ExternalActivity.class, run).setup().get();
		ShadowActivity.IntentForResult started = shadowOf(external).getNextStartedActivityForResult();
		SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, started.intent).setup().get();

		survey.exitToMenu(false, false, false);
		shadowOf(external).receiveResult(started.intent, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());

		assertTrue(external.isFinishing());
		assertEquals("User quit survey", shadowOf(external).getResultIntent().getStringExtra("ERROR"));
	}

	@Test
	public void theSessionEndsWhenTheCallIsOver() throws Exception
	{
		int sessions = SurveyEngine.sessionDepth;
		Intent run = new Intent("com.teltaria.RUNSURVEY").putExtra("SurveyId", 5L);
		ActivityController<ExternalActivity> external = Robolectric.buildActivity(ExternalActivity.class, run).setup();

		external.pause().stop().destroy();

		assertEquals(sessions, SurveyEngine.sessionDepth);
	}

	@Test
	public void theProviderAnswersBaselinesAndNothingElse() throws Exception
	{
		AdminActivity admin = AdminOptionsTest.openAdmin();
		Robolectric.setupContentProvider(ExternalProvider.class, "com.teltaria.external.provider");
		try (Cursor baselines = admin.getContentResolver().query(Uri.parse("content://com.teltaria.external.provider/baseline"), null, null, null, null))
		{
			assertEquals(0, baselines.getCount());
			assertTrue(baselines.getColumnIndex("BaselineIdentifier") >= 0);
		}
		assertNull(admin.getContentResolver().query(Uri.parse("content://com.teltaria.external.provider/results"), null, null, null, null));
	}
}
