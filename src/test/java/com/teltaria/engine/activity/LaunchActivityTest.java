package com.teltaria.engine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.teltaria.engine.StartRunner;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.config.SurveyConfig;
import app.data.SurveyLoader;
import app.res.ResourceIds;
import app.res.StringIds;
import survey.model.SurveyEntry;

/** LaunchActivity's splash, clock check and routes: admin, survey, authentication (troubleshooting: TroubleshootingActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest
{
	@Test
	public void freshInstallShowsSplashInstallsDemoSurveyAndOpensAdmin() throws Exception
	{
		StartRunner.startProviders();
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertEquals(launch.getString(StringIds.loadingText), ((TextView) launch.findViewById(ResourceIds.statusTextId)).getText().toString());

		Intent next = StartRunner.waitForStart(launch, 10000);

		assertEquals(AdminActivity.class.getName(), next.getComponent().getClassName());
		SurveyEntry demo = SurveyConfig.getCurrentSurvey(launch);
		assertEquals(1000, demo.getStartTime());
		assertEquals(SurveyEntry.Status.Available, SurveyLoader.findById(launch, 1000).getStatus());
		assertTrue(launch.isFinishing());

		// the device is not signed in: no survey sync runs, and the admin screen shows no sync error
		Activity admin = Robolectric.buildActivity(AdminActivity.class, next).setup().get();
		StartRunner.waitFor(() -> WorkManager.getInstance(launch).getWorkInfosForUniqueWork("SyncWork").get().stream().allMatch(w -> w.getState().isFinished()), 10000);
		assertNull(ShadowAlertDialog.getLatestDialog());
		// the splash and the survey's icon show a shape of their own size
		assertTrue(((ImageView) launch.findViewById(ResourceIds.splashImageId)).getDrawable() != null);
		assertTrue(((ImageView) admin.findViewById(ResourceIds.surveyIcon)).getDrawable().getIntrinsicWidth() > 0);
	}

	@Test
	public void surveyOpenedBeforeIsOpenedAgainOnTheNextLaunchUnlessNotPurchased() throws Exception
	{
		StartRunner.startProviders();
		Activity admin = Robolectric.buildActivity(AdminActivity.class, StartRunner.waitForStart(
				Robolectric.buildActivity(LaunchActivity.class).setup().get(), 10000)).setup().get();
		StartRunner.find(admin.getWindow().getDecorView(), "Start Survey").performClick();
		Intent surveyIntent = StartRunner.waitForStart(admin, 10000);
		Robolectric.buildActivity(SurveyActivity.class, surveyIntent).setup();

		Intent next = StartRunner.waitForStart(Robolectric.buildActivity(LaunchActivity.class).setup().get(), 10000);
		assertEquals(SurveyActivity.class.getName(), next.getComponent().getClassName());

		// the same survey, not purchased: the start screen alone sends the user to the admin screen
		SurveyEntry entry = SurveyLoader.findById(admin, 1000);
		entry.setEnabled(false);
		SurveyLoader.saveEntry(admin, entry);
		next = StartRunner.waitForStart(Robolectric.buildActivity(LaunchActivity.class).setup().get(), 10000);
		assertEquals(AdminActivity.class.getName(), next.getComponent().getClassName());
	}

	/** src/test/res/values-mcc001 (test networks) sets @bool/authenticationRequired. */
	@Test
	@Config(qualifiers = "mcc001")
	public void deviceNotAuthenticatedGoesToAdminToAuthenticate() throws Exception
	{
		StartRunner.startProviders();
		Intent next = StartRunner.waitForStart(Robolectric.buildActivity(LaunchActivity.class).setup().get(), 10000);

		assertEquals(AdminActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("STARTUPMODEAUTHTOSURVEY", false));
	}

	/**
	 * LaunchActivity reads the year from Calendar.getInstance(), which the host can't move back in time; on the JVM
	 * the default locale picks the calendar, and ja_JP_JP's imperial calendar counts years from the era (Reiwa).
	 */
	@Test
	public void clockBefore2015ShowsTheClockErrorAndStops() throws Exception
	{
		StartRunner.startProviders();
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("ja", "JP", "JP"));
		try
		{
			AlertDialog dialog = StartRunner.waitForDialog(launch.getString(StringIds.clockErrorTitle), null, 10000);

			assertEquals(launch.getString(StringIds.clockErrorTitle), shadowOf(dialog).getTitle().toString());
			assertNull(shadowOf(launch).getNextStartedActivity());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(launch.isFinishing());
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}
}
