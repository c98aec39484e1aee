/*
 * Persists a few boolean feature flags in a private SharedPreferences file, mapping each enum
 * value to a fixed preference key.
 */
package app.dialog;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class SurveyFlags {
	public enum SurveyFlag {
			FeatureHideStartScreenDefaultSet,
			FeatureFlashingNextButtonDefaultSet,
			QuickSettingLandscape,
	}
	
	/**
	 * A flag missing from this map always reads back as the caller's default and is never written.
	 */
	private static Map<SurveyFlag, String> flagKeys = new HashMap<SurveyFlag, String>();
	static {
		flagKeys.put(SurveyFlag.FeatureHideStartScreenDefaultSet, "SC_FeatureHideStartScreenDefaultSet");
		flagKeys.put(SurveyFlag.FeatureFlashingNextButtonDefaultSet, "SC_FeatureFlashingNextButtonDefaultSet");
		flagKeys.put(SurveyFlag.QuickSettingLandscape, "SC_QS_Landscape");
	}
	
	/**
	 * Any exception while reading, such as a stored value that is not a boolean, yields
	 * p_defaultValue.
	 */
	public static boolean getFlag(Context context, SurveyFlag p_flag, boolean p_defaultValue) {
		try {
			SharedPreferences preferences = getPreferences(context);
			if (!flagKeys.containsKey(p_flag)) {
				return p_defaultValue;
			}
			return preferences.getBoolean(flagKeys.get(p_flag), p_defaultValue);
		} catch (Exception e) {
			return p_defaultValue;
		}
	}
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("teltaRiaConfig", Context.MODE_PRIVATE);
	}
	public static void setFlag(Context context, SurveyFlag flag, boolean value) {
		try {
			SharedPreferences preferences = getPreferences(context);
			if (!flagKeys.containsKey(flag)) {
				return;
			}
			SharedPreferences.Editor prefEditor = preferences.edit();
			prefEditor.putBoolean(flagKeys.get(flag), value);
			// commit writes synchronously and its boolean result is ignored; any exception is
			// swallowed, so a failed write goes unreported.
			prefEditor.commit();
		} catch (Exception e) {
		}
	}
}
