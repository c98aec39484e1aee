/*
 * Gives engine code one null-tolerant entry point to optional developer tools. Every public method
 * builds a fresh tools object by reflection from the first class name in a string-array resource
 * and then forwards the call. When the context is null, the array is empty or loading fails, the
 * call does nothing or returns the default. Because no instance is kept, Initialize, setObject and
 * Destroy each reach a different object, so any state that has to survive between calls must live
 * outside the instance.
 */
package com.teltaria.engine.developer;

import android.app.Activity;
import android.content.Context;

import app.res.DevToolsResources;
import app.res.SurveyLog;

import com.teltaria.engine.developer.SurveyDevToolsBase.OnDevToolsCallbackListener;
import com.teltaria.engine.developer.SurveyDevToolsBase.SurveyDevToolsConfigOption;
import com.teltaria.engine.developer.SurveyDevToolsBase.SurveyDevToolsObjectType;

/** Class used anywhere in TeltaRia Engine to access to SurveyDevTools
 * To Integration with Dev Tools see SurveyDevToolsBase.
 *
 */
public class SurveyDevToolsHelper
{
	public static void destroyTools(Context context)
	{
		if (context == null)
		{
			return;
		}

		SurveyDevToolsBase instance = getInstance(context);

		if (instance == null)
		{
			return;
		}

		instance.Destroy();
	}

	/**
	 * Only the first array entry is used, and an empty array means no tools are present. Any
	 * reflection or cast failure, such as a missing class or no public no-argument constructor,
	 * returns null instead of throwing.
	 */
	private static SurveyDevToolsBase getDevToolsInstance(Context context)
	{
		String[] devToolsClassArray = context.getResources().getStringArray( DevToolsResources.DEV_TOOLS_CLASS_ARRAY );

		if (devToolsClassArray.length == 0)
		{
			return null;
		}

		try
		{
			Class<?> devToolsClass = Class.forName(devToolsClassArray[0]);

			return (SurveyDevToolsBase)devToolsClass.newInstance();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Returns defValue unchanged when there is no context or no tools instance.
	 */
	public static boolean getDevToolsOptionValue(Context context, SurveyDevToolsConfigOption option, boolean defValue)
	{
		if (context == null)
		{
			return defValue;
		}

		SurveyDevToolsBase instance = getInstance(context);

		if (instance == null)
		{
			return defValue;
		}

		return instance.getConfigOption(context, option, defValue);
	}

	/**
	 * Catches what getDevToolsInstance lets through, such as a failure reading the resource array,
	 * logs it and returns null so callers treat it like absent tools.
	 */
	private static SurveyDevToolsBase getInstance(Context context)
	{
		try
		{
			return getDevToolsInstance(context);
		}
		catch (Exception e)
		{
			SurveyLog.logError(SurveyDevToolsHelper.class, e.toString());
		}

		return null;
	}

	public static void addDevToolsCallbackListener(Context context, OnDevToolsCallbackListener listener)
	{
		if (context == null)
		{
			return;
		}

		SurveyDevToolsBase instance = getInstance(context);

		if (instance == null)
		{
			return;
		}

		instance.addDevToolsCallbackListener(listener);
	}

	public static void removeDevToolsCallbackListener(Context context, OnDevToolsCallbackListener listener)
	{
		if (context == null)
		{
			return;
		}

		SurveyDevToolsBase instance = getInstance(context);

		if (instance == null)
		{
			return;
		}

		instance.removeDevToolsCallbackListener(listener);
	}

	public static void initTools(Context context)
	{
		if (context == null)
		{
			return;
		}

		SurveyDevToolsBase instance = getInstance(context);

		if (instance == null)
		{
			return;
		}

		instance.Initialize(context);
	}

	public static void setDevObject(Context context, SurveyDevToolsObjectType objectType, Object objectRef)
	{
		if (context == null)
		{
			return;
		}

		SurveyDevToolsBase instance = getInstance(context);

		if (instance == null)
		{
			return;
		}

		instance.setObject(context, objectType, objectRef);
	}

	public static void addDevPanelToActivity(Activity activity)
	{
		if (activity == null)
		{
			return;
		}

		SurveyDevToolsBase instance = getInstance(activity);

		if (instance == null)
		{
			return;
		}

		// Exceptions thrown by the panel code are swallowed so a tools failure does not propagate
		// into the calling activity.
		try
		{
			instance.addDeveloperPanelToActivity(activity);
		}
		catch (Exception e)
		{
			//Ignore exception
		}
		
	}

	public static void removeDevPanelFromActivity(Activity activity)
	{
		if (activity == null)
		{
			return;
		}

		SurveyDevToolsBase instance = getInstance(activity);

		if (instance == null)
		{
			return;
		}

		try
		{
			instance.removeDeveloperPanelFromActivity(activity);
		}
		catch (Exception e)
		{
			//Ignore exception
		}
	}


}
