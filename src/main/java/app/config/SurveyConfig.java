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
		
		DeviceSetup.ensureInitialized();
		return DeviceSetup.getInstance().getConfig().isAnonymous();
		
	}
	
	public static boolean isTermsAccepted(Context context){

		DeviceSetup.ensureInitialized();
		return DeviceSetup.getInstance().getConfig().isTermsAccepted();
		
	}
	
	public static boolean isPrivacyAccepted(Context context){
		
		DeviceSetup.ensureInitialized();
		return DeviceSetup.getInstance().getConfig().isPrivacyAccepted();
		
	}
	
	public static boolean isSurveyLocked(Context context){
		
		DeviceSetup.ensureInitialized();
		return DeviceSetup.getInstance().getConfig().isSurveyLocked();
		
	}
	
	public static boolean isSurveyHidden(Context context){
		
		DeviceSetup.ensureInitialized();
		return DeviceSetup.getInstance().getConfig().isSurveyHidden();
		
	}
	
	public static long getCurrentBaselineId(Context context){
		
		DeviceSetup.ensureInitialized();
		return SettingStore.getLong(context, Setting.SettingKey.CurrentBaselineLocalId, -1L);
		
	}
	
	public static String getLocaleCode(Context context){
		
		DeviceSetup.ensureInitialized();
		return DeviceSetup.getInstance().getConfig().getLocaleCode();
		
	}
	
	public static LogEntry getCurrentBaseline(Context context){ 
		
		long baseId = getCurrentBaselineId(context);
		if(baseId < 0){
			return null;
		}
		
		return BaselineStore.findById(context, baseId);
		
	}
	
	public static SurveyEntry getCurrentSurvey(Context context){
		
		long id = getCurrentSurveyId(context);
		if(id < 0){
			return null;
		}
		
		return SurveyLoader.findById(context, id);
		
	}
	
	public static long getCurrentSurveyId(Context context){
		
		DeviceSetup.ensureInitialized();
		return DeviceSetup.getInstance().getConfig().getCurrentSurveyId();
		
	}
	
	public static String getCurrentLocale(Context context){
		
		DeviceSetup.ensureInitialized();
		return DeviceSetup.getInstance().getConfig().getCurrentLocale();
		
	}

	public static boolean isSurveyFlagged(Context context){
		
		DeviceSetup.ensureInitialized();
		return DeviceSetup.getInstance().getConfig().isSurveyFlagged();
		
	}
	
	public static boolean isEnglishLocale(Context context){
		
		String locale = getLocaleCode(context);
		int localRank = locale.compareTo("en");
		return (localRank == 0);
		
	}
	
	// the two default survey ids come from integer resources
	public static boolean isDefaultSurvey(Context context, long surveyId){
		
		return (surveyId == context.getResources().getInteger(IdResources.defaultSurveyIdFirst) || surveyId == context.getResources().getInteger(IdResources.defaultSurveyIdSecond));
		
	}
	
	public static boolean isSurveyVisible(Context context){
		
		DeviceSetup.ensureInitialized();
		return DeviceSetup.getInstance().getConfig().isSurveyVisible();
		
	}
	
	// load from the teltaRiaConfig shared preferences
    // and apply the values through the setters
    protected static void restoreSurveySettings(Context context) throws SurveyErrors.SurveyException{

    	SharedPreferences preferences = context.getSharedPreferences("teltaRiaConfig", Context.MODE_PRIVATE);
    	
    	long Survey = preferences.getLong("CurrentSurveyID", 0);
		boolean SurveyUpdateRequired = preferences.getBoolean("SurveyUpdateRequired", false);
		String Locale = preferences.getString("CurrentLocale", LanguageManager.getDefaultLanguage(context));
		
		setCurrentSurveyId(context, Survey);
		
    	boolean hasBaselineSurveyId = context.getResources().getBoolean(BoolIds.hasBaselineSurvey);
    	
    	// flag E is the inverse of the baseline resource setting
    	if(hasBaselineSurveyId){
    		setFlagE(context, false);
    	}
    	else{
    		setFlagE(context, true);
    	}
    	
		setFlagC(context, true);
		setFlagG(context, false);
		
		applyFlagH(context, SurveyUpdateRequired);
		setCurrentLocale(context, Locale);
				
		if(context.getResources().getBoolean(BoolIds.flagFDefault)){
			setFlagF(context, true);
		}
		else{
			setFlagF(context, false);
		}
		
		if(context.getResources().getBoolean(BoolIds.flagDDefault)){
			setFlagD(context, true);
		}
		else{
			setFlagD(context, false);
		}

		if(context.getResources().getBoolean(BoolIds.flagBDefault)){
			setFlagB(context, true);
		}
		else{
			setFlagB(context, false);
		}
    	
    }
    
	public static void setFlagA(Context context, boolean enabled) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureInitialized();
		DeviceSetup.getInstance().getConfig().setFlagA(context, enabled);
		
	}
	
	public static void setFlagB(Context context, boolean enabled) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureInitialized();
		DeviceSetup.getInstance().getConfig().setFlagB(context, enabled);
		
	}
	
	public static void setCurrentBaselineId(Context context, long value) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureInitialized();
		SettingStore.setLong(context, Setting.SettingKey.CurrentBaselineLocalId, value);
		
	}
		
	public static void setCurrentLocale(Context context, String value) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureInitialized();	
		DeviceSetup.getInstance().getConfig().setCurrentLocale(context, value);
		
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
		
		DeviceSetup.ensureInitialized();
		DeviceSetup.getInstance().getConfig().setCurrentSurveyId(context, value);
		
	}
		
	public static void setSurveyName(Context context, String value) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureInitialized();
		DeviceSetup.getInstance().getConfig().setSurveyName(context, value);
		
	}
	
	public static void setSurveyFlag(Context context, boolean value) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureInitialized();
		DeviceSetup.getInstance().getConfig().setSurveyFlag(context, value);
		
	}

	public static void setFlagC(Context context, boolean enabled) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureInitialized();
		DeviceSetup.getInstance().getConfig().setFlagC(context, enabled);
		
	}
	
	public static void setFlagD(Context context, boolean enabled) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureInitialized();
		DeviceSetup.getInstance().getConfig().setFlagD(context, enabled);
		
	}
	
	public static void setFlagE(Context context, boolean enabled) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureInitialized();
		DeviceSetup.getInstance().getConfig().setFlagE(context, enabled);
		
	}
	
	public static void setFlagF(Context context, boolean enabled) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureInitialized();
		DeviceSetup.getInstance().getConfig().setFlagF(context, enabled);
		
	}

	public static void setFlagG(Context context, boolean enabled) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureInitialized();
		DeviceSetup.getInstance().getConfig().setFlagG(context, enabled);
		
	}
	
	public static boolean isFlagI(Context context){
		
		DeviceSetup.ensureInitialized();
		return DeviceSetup.getInstance().getConfig().isFlagI();
		
	}
	
	// only makes sure the setup is loaded; the value is not stored
	protected static void applyFlagH(Context context, boolean enabled){
	
		DeviceSetup.ensureInitialized();

	}

}
