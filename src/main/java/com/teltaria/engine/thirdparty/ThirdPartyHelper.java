/*
 * Loads optional components named in a string-array resource, creates them by reflection and runs
 * their lifecycle, all guarded by a boolean resource flag. InitializeAll calls LoadInstances to
 * fill the shared static list once, then calls Initialize on each entry. DestroyAll calls Destroy
 * on each entry and then drops the list. A later InitializeAll therefore builds fresh instances.
 */
package com.teltaria.engine.thirdparty;

import android.content.Context;
import android.content.res.Resources;

import app.res.BoolIds;
import app.res.CacheCleaner;
import app.res.SurveyLog;

import java.util.ArrayList;
import java.util.List;

public class ThirdPartyHelper {

	/**
	 * Null means not loaded; a list, even an empty one, means loading already ran.
	 */
	private static List<ThirdPartyBase> mThirdPartyInstances;

	private static void ClearInstances(Context context) {

		if (mThirdPartyInstances == null) {
			return;
		};
		
		mThirdPartyInstances.clear();
		// Setting the field back to null, not just emptying it, lets LoadInstances run again.
		mThirdPartyInstances = null;
		
	};

	public static void DestroyAll(Context context) {

		// When the flag is off, destruction is skipped as well.
		if (IsEnabled(context) == false) {
			return;
		};

		if (mThirdPartyInstances == null) {
			return;
		};
		
		for (ThirdPartyBase instanceBase : mThirdPartyInstances) {
			instanceBase.Destroy();
		};
		
		ClearInstances(context);

	};

	public static void InitializeAll(Context context) {

		if (IsEnabled(context) == true) {
			
			LoadInstances(context);
			if (mThirdPartyInstances == null) {
				return;
			};

			for (ThirdPartyBase instanceBase : mThirdPartyInstances) {
				instanceBase.Initialize(context);
			};

		} else {
			SurveyLog.logDebug(ThirdPartyHelper.class, "Third party loading disabled");
		};

	};

	private static void LoadInstances(Context context) {

		// A second InitializeAll reuses the loaded instances instead of creating duplicates.
		if (mThirdPartyInstances != null) {
			return;
		};
		
		mThirdPartyInstances = new ArrayList<ThirdPartyBase>();
		String[] classList = context.getResources().getStringArray(CacheCleaner.thirdPartyClasses);
		if (classList.length == 0) {
			SurveyLog.logDebug(ThirdPartyHelper.class, "No third party instances to load");
		} else {

			for (String className : classList) {
				try {

					// Each name must be a fully qualified class with a public no-argument
					// constructor that implements ThirdPartyBase.
					Class<?> classObject = Class.forName(className);
					ThirdPartyBase classInstance = (ThirdPartyBase) classObject.newInstance();
					mThirdPartyInstances.add(classInstance);

				} catch (Exception exception) {
					// A missing class, failed constructor or failed cast only logs and skips that
					// entry, so the other entries still load.
					SurveyLog.logException(ThirdPartyHelper.class, exception);
				}
			};

		};


	};
	
	public static boolean IsEnabled(Context context) {
		Resources resources = context.getResources();
		return resources.getBoolean(BoolIds.thirdPartyEnabled);
	};

}
