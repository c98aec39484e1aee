package app.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.data.AssetRepository;
import app.res.BoolIds;
import app.res.StringIds;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

import survey.model.SurveyEntry;
import survey.model.SurveySetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The override flag and language are static, so every instance shares them; only the listener list
 * belongs to one instance.
 */
public class LanguageManager {
	private List<LanguageListener> listeners = new ArrayList<LanguageListener>();
	public static boolean languageOverridden = false;
	public static String overrideLanguage = "en";
	
	/**
	 * Returns the language set for the survey, or the default language when none is set.
	 */
	public static String getSurveyLanguage(Context context, SurveyEntry surveyEntry) {
		SurveySetting setting = null;
		try {
			setting = AssetRepository.getSetting(context, surveyEntry, SurveySetting.Key.SurveyLanguage);
		}catch(SurveyException ex) {
			// A failed settings lookup is handled the same as a missing setting.
			return getDefaultLanguage(context);
		}
		if(setting == null) {
			return getDefaultLanguage(context);
		}
		return setting.getValue();
	}
	
	/**
	 * Returns the language defined by the app resources if forced, else the overridden language,
	 * else the system locale language; "en" on error.
	 */
	public static String getDefaultLanguage(Context context) {
		try {
			Resources resources = context.getResources();
			// The resource flag takes precedence over any override that setLanguage has recorded.
			if (resources.getBoolean(BoolIds.forceDefaultLanguage)) {
				return context.getString(StringIds.defaultLanguage);
			} else if (languageOverridden) {
				return overrideLanguage;
			} else {
				return Locale.getDefault().getLanguage();
			}
		}catch(Exception ex) {
			// Any failure, including a missing resource, falls back to "en".
			return "en";
		}
	}
	
	/**
	 * Notifies all registered listeners of a language change.
	 */
	private synchronized void notifyListeners(String language) {
		if(listeners.size() == 0) {
			return;
		}
		// Listeners must not add or remove listeners from onLanguageChanged, because changing the
		// list while it is iterated throws ConcurrentModificationException.
		for(LanguageListener listener : listeners) {
			listener.onLanguageChanged(language);
		}
	}
	
	
	public synchronized void addListener(LanguageListener listener) {
		listeners.add(listener);
	}
	public synchronized void removeListener(LanguageListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Sets the application's language for the given context.
	 * Maps the language code to a locale, updates the configuration and notifies listeners.
	 */
	public void setLanguage(Context context, String newLanguage) {
		Locale locale;
		
		SurveyLog.logInfo(LanguageManager.class, "Switching language to "+newLanguage);
		
		if(languageOverridden == true) {
			if(overrideLanguage == newLanguage) {
				languageOverridden = false;
			}
		}else {
			if(newLanguage != Locale.getDefault().getLanguage()) {
				overrideLanguage = Locale.getDefault().getLanguage();
				languageOverridden = true;
			}
		}

		Configuration config = new Configuration();
		
		// Both "zh_Hans", compared ignoring case, and the exact code "zh" map to Simplified
		// Chinese.
		if((newLanguage.compareToIgnoreCase("zh_Hans") == 0) || (newLanguage.compareTo("zh") == 0)) {
			locale = Locale.SIMPLIFIED_CHINESE;
		} else if (newLanguage.compareToIgnoreCase("zh_Hant") == 0) { // Traditional Chinese
			locale = Locale.TRADITIONAL_CHINESE;
		} else if(newLanguage.compareToIgnoreCase("pt_BR") == 0) { // Brazilian Portuguese
			locale = new Locale("pt", "BR");
		}else {
			// Any other code becomes a locale with a language and no country; for example, "lv"
			// gives Locale("lv").
			locale = new Locale(newLanguage);
		}
		// The JVM default changes as well as the configuration, so later Locale.getDefault() calls
		// in getDefaultLanguage return the new language.
		Locale.setDefault(locale);
		config.locale = locale;
		context.getResources().updateConfiguration(config, null);
		// Listeners receive the code as passed in, such as "zh_Hant", not the mapped locale.
		notifyListeners(newLanguage);
	}
	
    /**
     * Applies the default language defined by the app, or the system locale if not defined
     */
    public void applyDefaultLanguage(Context context) {
        setLanguage(context, getDefaultLanguage(context));
	}
	
	public interface LanguageListener {
	    /**
	     * Called after the app language has been switched.
	     *
	     * @param newLocaleLanguageCode Language code -- "en", "lv", etc
	     */
	    void onLanguageChanged(String newLocaleLanguageCode);
	}
}
