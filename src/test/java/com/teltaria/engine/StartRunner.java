package com.teltaria.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import app.res.SurveyEngine;
import app.res.SurveyLog;
import app.store.EngineDatabaseHelper;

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
	 * session a previous test left behind are dropped first.
	 */
	public static void startProviders() throws Exception
	{
		resetApp();
		Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.teltaria.engine.androidx-startup");
	}

	/**
	 * Drops the app's process-wide state (log, database helper, engine and its session), which outlives a test's
	 * application under Robolectric. The device setup needs no drop: each new engine sets it up again.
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
	}

	/** Runs the main looper until the activity starts another one, or the time runs out. */
	public static Intent waitForStart(Activity activity, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null)
			{
				return intent;
			}
			Thread.sleep(100);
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
