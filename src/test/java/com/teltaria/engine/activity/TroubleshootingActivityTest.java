package com.teltaria.engine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltaria.engine.StartRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.DeviceIdentityConfig;
import app.res.ResourceIds;
import app.res.StringIds;

/** Troubleshooting, opened by two fingers held on the splash; its diagnostics: a tap shows the summary, a 5 s hold writes it to a file. */
@RunWith(RobolectricTestRunner.class)
public class TroubleshootingActivityTest
{
	@Test
	public void twoFingersHeldOnTheSplashOpenTroubleshooting() throws Exception
	{
		Activity troubleshooting = open();

		StartRunner.print(troubleshooting);
		assertEquals("PollDesk Version 1.0", ((TextView) troubleshooting.findViewById(ResourceIds.troubleshoot_version)).getText().toString());
		troubleshooting.findViewById(ResourceIds.troubleshoot_close).performClick();
		assertTrue(troubleshooting.isFinishing());
	}

	@Test
	public void tapOnDiagnosticsShowsTheSummary() throws Exception
	{
		Activity activity = open();
		DeviceIdentityConfig.setDeviceAuthenticated(activity, true);

		press(activity, 0);
		AlertDialog dialog = StartRunner.waitForDialog(activity.getString(StringIds.troubleshoot_title), "Diagnostics: ", 10000);

		String summary = shadowOf(dialog).getMessage().toString();
		assertTrue(summary, summary.startsWith("Diagnostics: "));
		assertTrue(summary, summary.contains("Device authenticated: yes\n"));
	}

	@Test
	public void tapOnDiagnosticsNeedsASignedInDevice() throws Exception
	{
		Activity activity = open();

		press(activity, 0);
		AlertDialog dialog = StartRunner.waitForDialog(activity.getString(StringIds.error_title), "", 2000);

		assertEquals(activity.getString(StringIds.troubleshoot_no_response), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void holdOnDiagnosticsWritesTheFile() throws Exception
	{
		Activity activity = open();

		press(activity, 5500);
		String prefix = activity.getString(StringIds.troubleshoot_diagnostics_saved, "");
		AlertDialog dialog = StartRunner.waitForDialog(activity.getString(StringIds.troubleshoot_title), prefix, 10000);

		String message = shadowOf(dialog).getMessage().toString();
		File file = new File(message.substring(prefix.length()));
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("Diagnostics: "));
	}

	/** Starts the app and holds two fingers on the splash until it opens troubleshooting. */
	private static Activity open() throws Exception
	{
		StartRunner.startProviders();
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		View splash = launch.findViewById(ResourceIds.splashContainerId);
		long down = SystemClock.uptimeMillis();
		splash.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		splash.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));

		Intent next = StartRunner.waitForStart(launch, 10000);

		assertEquals(TroubleshootingActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(TroubleshootingActivity.class, next).setup().get();
	}

	private static MotionEvent twoFingers(long down, int action)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + 50 * i;
			coords[i].y = 10;
		}
		return MotionEvent.obtain(down, down, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Touches the diagnostics button and lifts the finger after the given time. */
	private static void press(Activity activity, long millis) throws InterruptedException
	{
		View button = activity.findViewById(ResourceIds.troubleshoot_diagnostics);
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(millis);
		button.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 5, 5, 0));
	}}
