/*
 * Defines what a developer-tools implementation has to provide: lifecycle calls, receiving engine
 * objects by type, attaching a panel to an activity, boolean config lookups with a fallback, and
 * refresh callbacks sent to registered listeners.
 */
package com.teltaria.engine.developer;

import android.app.Activity;
import android.content.Context;

/** Contract for optional developer tools, instantiated by reflection from SurveyDevToolsHelper.
 *
 *
 */
public interface SurveyDevToolsBase {
	
	public enum SurveyDevToolsObjectType
	{
		SurveyController,
	}
	
	public enum SurveyDevToolsCallbackType
	{
		Refresh
	}
	
	public enum SurveyDevToolsConfigOption
	{
		ResultServiceOption,
		None,
	}
	
	public interface OnDevToolsCallbackListener
	{
		public void OnDevToolsCallback(SurveyDevToolsCallbackType callbackType);
	}

	public void Initialize(Context context);
	public void Destroy();
	/**
	 * objectType tells the implementation what kind of object objectRef is; SurveyController is
	 * the only kind declared.
	 */
	public void setObject(Context context, SurveyDevToolsObjectType objectType, Object objectRef);
	public void addDeveloperPanelToActivity(Activity activity);
	public void removeDeveloperPanelFromActivity(Activity activity);
	public boolean getConfigOption(Context context, SurveyDevToolsConfigOption configOption, boolean defValue);
	public void addDevToolsCallbackListener(OnDevToolsCallbackListener listener);
	public void removeDevToolsCallbackListener(OnDevToolsCallbackListener listener);
}
