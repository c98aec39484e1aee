/*
 * Static accessors map survey-facing names onto settings held by the DeviceSetup singleton,
 * calling ensureReady first. The current baseline id instead lives in SettingStore under
 * CurrentBaselineLocalId. Method names differ from the settings they read and write;
 * isSurveyLocked and isAutoRestartEnabled read the same setting, so changing one mapping affects
 * both. getCurrentBaseline and getCurrentSurvey turn stored ids into records, treating a negative
 * id as none. restoreSurveySettings restores the survey id and locale from the "teltaRiaConfig"
 * preferences and sets the other flags from boolean resources or fixed values.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.BaselineStore;
import app.data.SettingStore;
import app.data.SurveyLoader;
import app.helpers.LanguageManager;
import app.res.BoolIds;
import app.res.IdResources;
import app.res.SurveyErrors;

import survey.model.LogEntry;
import survey.model.Setting;
import survey.model.SurveyEntry;

public class SurveyConfig {

	public static boolean isAnonymous(Context context){
		
		DeviceSetup.ensureReady();
		return DeviceSetup.getInstance().getSettings().isAnonymous();
		
	}
	
	public static boolean isTermsAccepted(Context context){

		DeviceSetup.ensureReady();
		// Paired with setTermsAccepted through the HideSurveyStartScreen setting.
		return DeviceSetup.getInstance().getSettings().isHideSurveyStartScreen();
		
	}
	
	public static boolean isPrivacyAccepted(Context context){
		
		DeviceSetup.ensureReady();
		// Paired with setPrivacyAccepted through ShowAdminOnStartup, which restoreSurveySettings
		// sets from the baseline resource.
		return DeviceSetup.getInstance().getSettings().isShowAdminOnStartup();
		
	}
	
	public static boolean isSurveyLocked(Context context){
		
		DeviceSetup.ensureReady();
		// Reads AutoSurveyFinishScreen, written by setSurveyLocked and also read by
		// isAutoRestartEnabled.
		return DeviceSetup.getInstance().getSettings().isAutoSurveyFinishScreen();
		
	}
	
	public static boolean isSurveyHidden(Context context){
		
		DeviceSetup.ensureReady();
		// Paired with setSurveyHidden through HideAdminOnPurchased.
		return DeviceSetup.getInstance().getSettings().isHideAdminOnPurchased();
		
	}
	
	public static long getCurrentBaselineId(Context context){
		
		DeviceSetup.ensureReady();
		// The default of -1 is the "no baseline" sentinel, the same value setCurrentBaseline(null)
		// stores.
		return SettingStore.getLong(context, Setting.SettingKey.CurrentBaselineLocalId, -1L);
		
	}
	
	public static String getLocaleCode(Context context){
		
		DeviceSetup.ensureReady();
		// Returns the same setting as getCurrentLocale.
		return DeviceSetup.getInstance().getSettings().getCurrentLocale();
		
	}
	
	public static LogEntry getCurrentBaseline(Context context){ 
		
		long baseId = getCurrentBaselineId(context);
		// Any negative id returns null without a BaselineStore lookup, e.g. after
		// setCurrentBaseline(null).
		if(baseId < 0){
			return null;
		}
		
		return BaselineStore.findById(context, baseId);
		
	}
	
	public static SurveyEntry getCurrentSurvey(Context context){
		
		long id = getCurrentSurveyId(context);
		// A negative id means none. restoreSurveySettings defaults a missing id to 0, which passes
		// this check and is looked up.
		if(id < 0){
			return null;
		}
		
		return SurveyLoader.findById(context, id);
		
	}
	
	public static long getCurrentSurveyId(Context context){
		
		DeviceSetup.ensureReady();
		return DeviceSetup.getInstance().getSettings().getCurrentSurveyID();
		
	}
	
	public static String getCurrentLocale(Context context){
		
		DeviceSetup.ensureReady();
		return DeviceSetup.getInstance().getSettings().getCurrentLocale();
		
	}

	public static boolean isSurveyFlagged(Context context){
		
		DeviceSetup.ensureReady();
		// Paired with setSurveyFlagged through ShowFlashingNextButton.
		return DeviceSetup.getInstance().getSettings().isShowFlashingNextButton();
		
	}
	
	public static boolean isEnglishLocale(Context context){
		
		String locale = getLocaleCode(context);
		// An exact, case-sensitive match: "en" is true, "EN" or "en_US" are false. A null locale
		// code throws NullPointerException.
		int localRank = locale.compareTo("en");
		return (localRank == 0);
		
	}
	
	// the two default survey ids come from integer resources
	public static boolean isDefaultSurvey(Context context, long surveyId){
		
		// Each call reads both integer resources; they are widened to long for the comparison.
		return (surveyId == context.getResources().getInteger(IdResources.defaultSurveyIdFirst) || surveyId == context.getResources().getInteger(IdResources.defaultSurveyIdSecond));
		
	}
	
	public static boolean isSurveyVisible(Context context){
		
		DeviceSetup.ensureReady();
		// Reads EnableAutoNext, which is written by setSurveyFlag, not by setSurveyFlagged.
		return DeviceSetup.getInstance().getSettings().isEnableAutoNext();
		
	}
	
	// load from the teltaRiaConfig shared preferences
    // and apply the values through the setters
    protected static void restoreSurveySettings(Context context) throws SurveyErrors.SurveyException{

    	SharedPreferences preferences = context.getSharedPreferences("teltaRiaConfig", Context.MODE_PRIVATE);
    	
    	// A missing survey id defaults to 0, not to the -1 sentinel used for the baseline.
    	long Survey = preferences.getLong("CurrentSurveyID", 0);
		boolean SurveyUpdateRequired = preferences.getBoolean("SurveyUpdateRequired", false);
		String Locale = preferences.getString("CurrentLocale", LanguageManager.getDefaultLanguage(context));
		
		// Each setter can throw SurveyException, so a failure here stops the restore and leaves
		// the later settings unchanged.
		setCurrentSurveyId(context, Survey);
		
    	boolean hasBaselineSurveyId = context.getResources().getBoolean(BoolIds.hasBaselineSurvey);
    	
    	// flag E is the inverse of the baseline resource setting
    	if(hasBaselineSurveyId){
    		setPrivacyAccepted(context, false);
    	}
    	else{
    		setPrivacyAccepted(context, true);
    	}
    	
		// GPS always ends up on and the quick survey switch always off, whatever was stored
		// before.
		setGpsEnabled(context, true);
		setDebugMode(context, false);
		
		// The stored update flag is read but only passed here.
		applyFlagH(context, SurveyUpdateRequired);
		setCurrentLocale(context, Locale);
				
		// This branch and the two below pass each resource value straight to its setter: true sets
		// true, false sets false.
		if(context.getResources().getBoolean(BoolIds.flagFDefault)){
			setSurveyHidden(context, true);
		}
		else{
			setSurveyHidden(context, false);
		}
		
		if(context.getResources().getBoolean(BoolIds.flagDDefault)){
			setSurveyLocked(context, true);
		}
		else{
			setSurveyLocked(context, false);
		}

		if(context.getResources().getBoolean(BoolIds.flagBDefault)){
			setSurveyFlagged(context, true);
		}
		else{
			setSurveyFlagged(context, false);
		}
    	
    }
    
	public static void setTermsAccepted(Context context, boolean enabled) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();
		DeviceSetup.getInstance().getSettings().setHideSurveyStartScreen(context, enabled);
		
	}
	
	public static void setSurveyFlagged(Context context, boolean enabled) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();
		DeviceSetup.getInstance().getSettings().setShowFlashingNextButton(context, enabled);
		
	}
	
	public static void setCurrentBaselineId(Context context, long value) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();
		// The baseline id is kept in SettingStore, not in the DeviceSetup settings.
		SettingStore.setLong(context, Setting.SettingKey.CurrentBaselineLocalId, value);
		
	}
		
	public static void setCurrentLocale(Context context, String value) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();	
		DeviceSetup.getInstance().getSettings().setCurrentLocale(context, value);
		
	}
	
	public static void setCurrentBaseline(Context context, LogEntry value) throws SurveyErrors.SurveyException{
		
		// store the row id, or -1 when there is no baseline
		if(value == null){
			setCurrentBaselineId(context, -1);
		}
		else{
			setCurrentBaselineId(context, value.getRowId());
		}
		
	}
	
	public static void setCurrentSurveyId(Context context, long value) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();
		// The value is stored as given, so a negative id makes getCurrentSurvey return null.
		DeviceSetup.getInstance().getSettings().setCurrentSurveyID(context, value);
		
	}
		
	public static void setSurveyName(Context context, String value) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();
		// Written through the CurrentSurveyTag setter; this class has no matching getter.
		DeviceSetup.getInstance().getSettings().setCurrentSurveyTag(context, value);
		
	}
	
	public static void setSurveyFlag(Context context, boolean value) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();
		// Writes EnableAutoNext, read back by isSurveyVisible. This is separate from
		// setSurveyFlagged.
		DeviceSetup.getInstance().getSettings().setEnableAutoNext(context, value);
		
	}

	public static void setGpsEnabled(Context context, boolean enabled) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();
		DeviceSetup.getInstance().getSettings().setGpsEnabled(context, enabled);
		
	}
	
	public static void setSurveyLocked(Context context, boolean enabled) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();
		// The same setting drives both isSurveyLocked and isAutoRestartEnabled.
		DeviceSetup.getInstance().getSettings().setAutoSurveyFinishScreen(context, enabled);
		
	}
	
	public static void setPrivacyAccepted(Context context, boolean enabled) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();
		DeviceSetup.getInstance().getSettings().setShowAdminOnStartup(context, enabled);
		
	}
	
	public static void setSurveyHidden(Context context, boolean enabled) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();
		DeviceSetup.getInstance().getSettings().setHideAdminOnPurchased(context, enabled);
		
	}

	public static void setDebugMode(Context context, boolean enabled) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();
		// Debug mode is the ShowQuickSurveySwitch setting, which restoreSurveySettings always sets
		// to false.
		DeviceSetup.getInstance().getSettings().setShowQuickSurveySwitch(context, enabled);
		
	}
	
	public static boolean isGpsEnabled(Context context){
		
		DeviceSetup.ensureReady();
		return DeviceSetup.getInstance().getSettings().isGpsEnabled();
		
	}
	
	// only makes sure the setup is loaded; the value is not stored
	protected static void applyFlagH(Context context, boolean enabled){
	
		DeviceSetup.ensureReady();

	}

	public static boolean isDebugMode(Context context){
		
		DeviceSetup.ensureReady();
		return DeviceSetup.getInstance().getSettings().isShowQuickSurveySwitch();
		
	}
	
	// the survey restarts by itself after its end screen
	public static boolean isAutoRestartEnabled(Context context){
		
		DeviceSetup.ensureReady();
		// Reads the same AutoSurveyFinishScreen setting as isSurveyLocked.
		return DeviceSetup.getInstance().getSettings().isAutoSurveyFinishScreen();
		
	}
	
	public static boolean isEndScreenTimeoutDisabled(Context context){
		
		// For example, with setSurveyLocked(true) the auto-restart is on and this returns false.
		return !isAutoRestartEnabled(context);
		
	}
	
	public static String getLanguage(Context context){
		
		// Locale lowercases the language, so "EN" gives "en" here even though isEnglishLocale
		// would reject "EN".
		return new java.util.Locale(getLocaleCode(context)).getLanguage();
		
	}

}
