package com.teltaria.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.teltaria.engine.activity.AdminActivity;
import com.teltaria.engine.activity.SurveyActivity;
import com.teltaria.engine.external.ExternalActivity;
import com.teltaria.engine.external.ExternalProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The API for other apps: RUNSURVEY starts the survey, the provider lists the surveys. */
@RunWith(RobolectricTestRunner.class)
public class ExternalTest
{
	@Test
	public void runSurveyStartsTheSurveyAndTheProviderListsTheDemoSurvey() throws Exception
	{
		AdminActivity admin = AdminOptionsTest.openAdmin();
		Robolectric.setupContentProvider(ExternalProvider.class, "com.teltaria.external.provider");
		try (Cursor surveys = admin.getContentResolver().query(Uri.parse("content://com.teltaria.external.provider/survey"), null, null, null, null))
		{
			assertTrue(surveys.moveToNext());
			assertEquals(1000L, surveys.getLong(surveys.getColumnIndexOrThrow("SurveyId")));
			assertEquals("Demo survey", surveys.getString(surveys.getColumnIndexOrThrow("SurveyName")));
		}

		Intent run = new Intent("com.teltaria.RUNSURVEY").putExtra("SurveyId", 1000L);
		ExternalActivity external = Robolectric.buildActivity(ExternalActivity.class, run).setup().get();
		ShadowActivity.IntentForResult started = shadowOf(external).getNextStartedActivityForResult();
		assertEquals(SurveyActivity.class.getName(), started.intent.getComponent().getClassName());
		assertTrue(started.intent.getBooleanExtra("SINGLECALLMODE", false));
		SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, started.intent).setup().get();
		assertEquals(1000L, survey.getCurrentSurvey().getStartTime());
	}
}
