package com.teltaria.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import app.res.SurveyEngine;
import app.res.SurveyLog;
import app.store.EngineDatabaseHelper;
import stubs.SurveyServer;

/**
 * The start command: starts the app as Android would, from LaunchActivity, lets its splash delay pass,
 * follows each activity it starts and prints what the user sees.
 * Run it with: mvn -q test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner
{
	@Test
	public void start() throws Exception
	{
		startProviders();
		Class<? extends Activity> launcher = Class.forName("com.teltaria.engine.activity.LaunchActivity").asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher).setup().get();
		print(activity);
		for (int hop = 0; hop < 5; hop++)
		{
			Intent next = waitForStart(activity, 10000);
			if (next == null)
			{
				break;
			}
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, next).setup().get();
			print(activity);
		}
		print(activity);
	}

	/**
	 * Starts the app's content providers, as Android does before the first activity (WorkManager starts there).
	 * A new process has none of the app's process-wide state: the tests share one, so the database, log, engine and
	 * session a previous test left behind are dropped first, and so is the WorkManager started with a previous
	 * test's application (its workers would run with that application's services).
	 */
	public static void startProviders() throws Exception
	{
		resetApp();
		clearStatic("androidx.startup.AppInitializer", "sInstance");
		clearStatic("androidx.work.impl.WorkManagerImpl", "sDefaultInstance");
		clearStatic("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance");
		Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.teltaria.engine.androidx-startup");
	}

	/**
	 * Drops the app's process-wide state (log, database helper, engine and its session, device setup), which outlives
	 * a test's application under Robolectric. Each activity's orientation lock reads the device setup before an engine
	 * sets it up again, so a setup left behind would read the settings of an earlier test's database.
	 */
	public static void resetApp() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		SurveyLog.shutdown(app);
		EngineDatabaseHelper.closeInstance();
		SurveyEngine.sessionDepth = 0;
		java.lang.reflect.Field engine = SurveyEngine.class.getDeclaredField("instance");
		engine.setAccessible(true);
		if (engine.get(null) != null)
		{
			SurveyEngine.clearInstance(app);
		}
		clearStatic("app.config.DeviceSetup", "instance");
	}

	/** Sets a static field to null, as a new process has it. */
	private static void clearStatic(String className, String name) throws Exception
	{
		java.lang.reflect.Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Starts the stand-in server on the port of the app's local server entry, waiting while another test run holds it. */
	public static SurveyServer startServer(File surveys, String... pins) throws Exception
	{
		long end = System.currentTimeMillis() + 300000;
		while (true)
		{
			try
			{
				return SurveyServer.start(8085, surveys, null, pins);
			}
			catch (java.net.BindException e)
			{
				if (System.currentTimeMillis() > end)
				{
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	/** Runs the main looper until the activity starts another one, or the time runs out. */
	public static Intent waitForStart(Activity activity, long millis) throws Exception
	{
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
		return next[0];
	}

	public interface Condition
	{
		boolean met() throws Exception;
	}

	/** Runs the main looper until the condition holds or the time runs out, and tells whether it holds. */
	public static boolean waitFor(Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.met())
			{
				return true;
			}
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Runs the main looper until a dialog with the title (and, unless null, a message that starts so) shows; a survey
	 * sync that the start schedules may show its own.
	 */
	public static AlertDialog waitForDialog(String title, String messageStart, long millis) throws Exception
	{
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			for (Dialog dialog : ShadowAlertDialog.getShownDialogs())
			{
				if (found[0] == null && dialog.isShowing() && dialog instanceof AlertDialog
						&& title.contentEquals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
						&& (messageStart == null || String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(messageStart)))
				{
					found[0] = (AlertDialog) dialog;
				}
			}
			return found[0] != null;
		}, millis);
		if (found[0] == null)
		{
			throw new AssertionError("no dialog " + title + (messageStart == null ? "" : ": " + messageStart + "..."));
		}
		return found[0];
	}

	/** The first visible text view showing the text. */
	public static View find(View view, String text)
	{
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Prints the activity's name and the texts and buttons on its screen. */
	public static void print(Activity activity)
	{
		System.out.println("=== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView)
		{
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
			{
				System.out.println(indent + (view instanceof Button ? "[" + text + "]" : text));
			}
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				print(group.getChildAt(i), indent);
			}
		}
	}
}
