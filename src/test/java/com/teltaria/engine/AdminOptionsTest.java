package com.teltaria.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltaria.engine.activity.AdminActivity;
import com.teltaria.engine.activity.LaunchActivity;
import com.teltaria.engine.activity.SurveyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.config.DeviceUtils;
import app.config.SurveyConfig;
import app.data.SurveyLoader;
import app.helpers.SurveyTimeoutController;
import app.res.ResourceIds;
import kankan.wheel.widget.WheelView;
import survey.model.SurveyEntry;

/** Admin → Options: an advanced option and a kiosk page, changed through their views. */
@RunWith(RobolectricTestRunner.class)
public class AdminOptionsTest
{
	/** Starts the app from LaunchActivity and returns the admin screen it opens (fresh install: demo survey). */
	public static AdminActivity openAdmin() throws Exception
	{
		StartRunner.startProviders();
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Intent next = StartRunner.waitForStart(launch, 10000);
		return Robolectric.buildActivity(AdminActivity.class, next).setup().get();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog on screen now. */
	public static AlertDialog dialog()
	{
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	public static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
		idle();
	}

	/** The hardware Back key. */
	public static void back(Activity activity)
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Options → Advanced → the server configuration list: picks an entry (a third or later one asks to confirm), back to Admin. */
	public static void pickServer(AdminActivity admin, int index)
	{
		chooseAdvanced(admin, ResourceIds.admin_button, index);
		if (index > 1)
		{
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		click(admin, ResourceIds.adminButton);
		assertEquals(index, DeviceUtils.getActiveConfigIndex(admin));
	}

	/** Stores kiosk (idle timeout) settings on the current survey, as a downloaded survey's IdleTimeout does. */
	public static SurveyEntry makeKioskSurvey(Activity activity, int inactivitySeconds, int warningSeconds, boolean overridable)
	{
		SurveyEntry entry = SurveyConfig.getCurrentSurvey(activity);
		entry.setVisible(true);
		entry.setPageCount(inactivitySeconds);
		entry.setQuestionCount(warningSeconds);
		entry.setLocked(overridable);
		SurveyLoader.saveEntry(activity, entry);
		return entry;
	}

	@Test
	public void tabletModeChosenInAdvancedOptionsIsUsedByDeviceUtils() throws Exception
	{
		AdminActivity admin = openAdmin();
		click(admin, ResourceIds.optionsButton);
		click(admin, ResourceIds.advanced_button);
		assertFalse(DeviceUtils.isTablet(admin));

		click(admin, ResourceIds.device_type_button);
		AlertDialog choice = dialog();
		choice.getListView().setItemChecked(1, true);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(DeviceUtils.isTablet(admin));
		assertEquals("Tablet", ((TextView) admin.findViewById(ResourceIds.device_type_button)).getText().toString());
	}

	@Test
	public void theFourAdvancedCheckboxesChangeTheSettingsTheSurveyReads() throws Exception
	{
		AdminActivity admin = openAdmin();
		click(admin, ResourceIds.optionsButton);
		click(admin, ResourceIds.advanced_button);
		for (int id : new int[] { ResourceIds.check_survey, ResourceIds.check_gps, ResourceIds.check_report, ResourceIds.check_size, ResourceIds.photo_size_button })
		{
			assertTrue(admin.findViewById(id).isShown());
		}

		assertTrue(SurveyConfig.isGpsEnabled(admin));
		click(admin, ResourceIds.check_gps);
		assertFalse(SurveyConfig.isGpsEnabled(admin));
		click(admin, ResourceIds.check_gps);
		click(admin, ResourceIds.check_survey);
		click(admin, ResourceIds.check_report);
		click(admin, ResourceIds.check_size);
		assertEquals("Flashing Next button", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(SurveyConfig.isGpsEnabled(admin));
		assertTrue(SurveyConfig.isTermsAccepted(admin));
		assertTrue(SurveyConfig.isAutoRestartEnabled(admin));
		assertTrue(SurveyConfig.isSurveyFlagged(admin));
		assertTrue(((CheckBox) admin.findViewById(ResourceIds.check_size)).isChecked());

		// the survey opens past its start screen and asks for the location
		click(admin, ResourceIds.adminButton);
		StartRunner.find(admin.getWindow().getDecorView(), "Start Survey").performClick();
		Intent next = StartRunner.waitForStart(admin, 5000);
		Activity survey = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		idle();
		assertEquals(102L, SurveyRunTest.pageId(survey));
		StartRunner.waitForDialog("Location needed", "This survey records where it is taken. Allow PollDesk", 5000);
	}

	/** The screen in portrait: each screen of the app asks for landscape after the restart, until portrait is chosen again. */
	@Test
	public void orientationChosenInAdvancedOptionsLocksEachScreenAfterTheRestart() throws Exception
	{
		AdminActivity admin = chooseOrientation(openAdmin(), 1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent restart = StartRunner.waitForStart(admin, 5000);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, Robolectric.buildActivity(LaunchActivity.class, restart).setup().get().getRequestedOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, Robolectric.buildActivity(AdminActivity.class).setup().get().getRequestedOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, Robolectric.buildActivity(SurveyActivity.class).setup().get().getRequestedOrientation());

		RuntimeEnvironment.setQualifiers("+land");
		admin = chooseOrientation(Robolectric.buildActivity(AdminActivity.class).setup().get(), 0);
		restart = StartRunner.waitForStart(admin, 5000);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, Robolectric.buildActivity(LaunchActivity.class, restart).setup().get().getRequestedOrientation());
	}

	/** Options → Advanced → Orientation: picks the choice (0 portrait, 1 landscape). */
	private static AdminActivity chooseOrientation(AdminActivity admin, int choice)
	{
		chooseAdvanced(admin, ResourceIds.orientation_button, choice);
		idle();
		return admin;
	}

	/** Options → Advanced → the button's single-choice list: checks the item and presses OK. */
	private static void chooseAdvanced(AdminActivity admin, int button, int item)
	{
		click(admin, ResourceIds.optionsButton);
		click(admin, ResourceIds.advanced_button);
		click(admin, button);
		AlertDialog dialog = dialog();
		dialog.getListView().setItemChecked(item, true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void kioskInactivityChosenOnTheWheelIsSavedForTheSurvey() throws Exception
	{
		AdminActivity admin = openAdmin();
		makeKioskSurvey(admin, 30, 10, true);
		click(admin, ResourceIds.optionsButton);
		click(admin, ResourceIds.kiosk_inactive_button);

		WheelView wheel = admin.findViewById(ResourceIds.kiosk_inactive_wheel);
		assertEquals(0, wheel.getCurrentItem());
		wheel.setCurrentItem(4);
		back(admin);

		assertEquals(7, SurveyTimeoutController.getStartDelay(SurveyConfig.getCurrentSurvey(admin)));
		assertEquals("Kiosk inactivity after 7 seconds", ((TextView) admin.findViewById(ResourceIds.kiosk_inactive_button)).getText().toString());
	}
}
