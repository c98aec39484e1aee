package app.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;

import app.config.DeviceUtils;
import app.res.SurveyErrors.SurveyException;

public class OrientationUtils {
	
	
	/**
	 * Checks whether the Activity's current orientation matches the one the device type calls for:
	 * landscape for landscape devices, portrait otherwise.
	 */
	public static boolean isLandscapeForActivity(Activity activity) {
	        // An undefined orientation matches neither landscape nor portrait, so it gives false.
	        int orientation = activity.getResources().getConfiguration().orientation;
	        boolean landscapeDevice = false;
	        try {
	        	landscapeDevice = DeviceUtils.isLandscape(activity);
	        }catch(SurveyException ex) {
	        	landscapeDevice = false;
	        }
	        if(landscapeDevice) { 
	        	return (orientation == Configuration.ORIENTATION_LANDSCAPE);
	        }else {
	        	return (orientation == Configuration.ORIENTATION_PORTRAIT);
	        }
	}
	
	/**
	 * Applies the orientation lock to the given Activity based on the device type.
	 */
	public static void applyOrientationLock(Activity activity) {
		boolean landscapeDevice = false;
        try {
        	landscapeDevice = DeviceUtils.isLandscape(activity);
        }catch(SurveyException ex) {
        	landscapeDevice = false;
        }
		setOrientationLock(landscapeDevice, activity);
	}
	
	/**
	 * Sets the orientation lock for the given Activity based on whether the device prefers landscape.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void setOrientationLock(boolean preferredLandscape, Activity activity) {

		if(preferredLandscape) {
			// The sensor variants allow rotation between the two landscape directions, or between
			// the two portrait directions, but never across them.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		        
	}
	
	/**
	 * Checks if the application is currently in landscape orientation.
	 */
	public static boolean isLandscape(Context context) {
		return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}
	
}
