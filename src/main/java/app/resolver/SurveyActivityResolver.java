package app.resolver;

import android.app.Activity;
import android.content.Context;

import com.teltaria.engine.activity.SurveyActivity;

/**
 * Tells the callers which activity runs a survey, so that every start of a survey
 * (launcher, alarm, menus, third-party calls) opens the same activity.
 */
public final class SurveyActivityResolver
{
	private SurveyActivityResolver()
	{
	}

	public static Class<? extends Activity> getSurveyActivityClass(Context context)
	{
		return SurveyActivity.class;
	}
}
