/*
 * Exposes the device name, company PIN, company identifier and authentication flag held in the
 * settings object of the DeviceSetup singleton, and calls DeviceSetup.ensureReady() before every
 * read or write. restoreDeviceSettings copies the four values from the "teltaRiaConfig"
 * preferences through the public setters, so it has the same side effects they do. Changing the
 * authentication flag or the device name also makes the SurveyEngine recompute its device
 * identifier.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import app.res.SurveyEngine;
import app.res.SurveyErrors;

public class DeviceIdentityConfig {

	public static String getDeviceName(Context context){
		
		DeviceSetup.ensureReady();
		return DeviceSetup.getInstance().getSettings().getDeviceName();
		
	}
	
	public static String getCompanyPin(Context context){
		
		DeviceSetup.ensureReady();
		return DeviceSetup.getInstance().getSettings().getCompanyPassword();
		
	}
	
	public static String getCompanyIdentifier(Context context){
		
		DeviceSetup.ensureReady();
		return DeviceSetup.getInstance().getSettings().getCompanyIdentifier();
		
	}
	
	public static boolean isDeviceAuthenticated(Context context){
		
		DeviceSetup.ensureReady();
		return DeviceSetup.getInstance().getSettings().isDeviceAuthenticated();
		
	}

    // load from the teltaRiaConfig shared preferences and call the setters
    protected static void restoreDeviceSettings(Context context) throws SurveyErrors.SurveyException{

    	SharedPreferences preferences = context.getSharedPreferences("teltaRiaConfig", Context.MODE_PRIVATE);
    	
    	// Missing keys fall back to false and empty strings, so a fresh install restores an
    	// unauthenticated device with a blank name, PIN and identifier.
    	boolean DeviceAuthenticated = preferences.getBoolean("DeviceAuthenticated", false);
    	
		String DeviceName = preferences.getString("DeviceName", "");
    	String CompanyPin = preferences.getString("CompanyPin", "");
    	String CompanyIdentifier = preferences.getString("CompanyIdentifier", "");
    	
    	// Both this setter and setDeviceName refresh the engine's identifier, so a restore
    	// refreshes it twice: first before the name is restored, then after.
    	setDeviceAuthenticated(context, DeviceAuthenticated);
		setDeviceName(context, DeviceName);
		setCompanyPin(context, CompanyPin);
		setCompanyIdentifier(context, CompanyIdentifier);
    	
    }
    
	public static void setDeviceAuthenticated(Context context, boolean value) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();
		DeviceSetup.getInstance().getSettings().setDeviceAuthenticated(context, value);
		// Runs only after the settings write returns; if that write throws SurveyException, the
		// identifier is not refreshed.
		SurveyEngine.getInstance(context).initDeviceIdentifier();
		
	}
	
	public static void setCompanyIdentifier(Context context, String value) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();
		// Unlike the name and authentication setters, this does not refresh the engine's
		// identifier.
		DeviceSetup.getInstance().getSettings().setCompanyIdentifier(context, value);
		
	}
	
	public static void setCompanyPin(Context context, String value) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();
		// The PIN is stored through the password setter, and getCompanyPin reads it back through
		// getCompanyPassword.
		DeviceSetup.getInstance().getSettings().setCompanyPassword(context, value);
		
	}
	
	public static void setDeviceName(Context context, String value) throws SurveyErrors.SurveyException{
		
		DeviceSetup.ensureReady();
		DeviceSetup.getInstance().getSettings().setDeviceName(context, value);
		SurveyEngine.getInstance(context).initDeviceIdentifier();
		
	}
	
}
