package app.helpers;

import android.content.Context;
import android.location.Location;

import app.config.SurveyConfig;
import app.res.SurveyController;
import app.res.SurveyLog;
import location.LocationHelper;
import survey.model.SurveyEntry;
import survey.model.SurveyResult;
import survey.model.SurveySetting;

/**
 * Records where a survey result was taken. GPS is needed when the survey asks for it at its start
 * (CaptureGPSInformation) or when the device's GPS option is on; the activity then starts the location
 * updates and the last fix is written into the result when it starts and when it is completed.
 */
public class GpsHelper {

	private Context context;
	private boolean started = false;
	private boolean active = false;

	public GpsHelper(Context context) {
		this.context = context;
	}

	/** Whether the survey asks for the location at its start. */
	public static boolean isRequiredAtStart(SurveyController controller) {
		SurveySetting setting = controller.findTheme(SurveySetting.Key.CaptureGPSInformation);
		if (setting == null) {
			return false;
		}
		return setting.getBooleanValue();
	}

	/** Whether the device's GPS option asks for the location of the survey's results. */
	public static boolean isRequired(Context context, SurveyEntry entry) {
		if (entry == null) {
			return false;
		}
		return SurveyConfig.isGpsEnabled(context);
	}

	public boolean isStarted() {
		return started;
	}

	/** Starts the location updates; results are located from now on. */
	public void start() {
		if (context == null) {
			return;
		}
		LocationHelper.startUpdates(context);
		started = true;
	}

	/** Whether a fresh location is wanted now (the survey is at its start); keeps the updates running then. */
	public void setActive(boolean active) {
		this.active = active;
		if (active && started && context != null) {
			LocationHelper.startUpdates(context);
		}
	}

	public boolean isActive() {
		return active;
	}

	/** Whether results are located. */
	public boolean isEnabled() {
		return started;
	}

	/** Writes the last location fix into the result, or marks that none could be had. */
	public void applyLocation(SurveyResult result) {
		if (result == null) {
			return;
		}
		Location location = LocationHelper.getLastLocation();
		if (location == null) {
			SurveyLog.logDebug(GpsHelper.class, "No location fix for the survey result");
			result.setLocationStatus(SurveyResult.LocationStatus.LocationFailed);
			return;
		}
		result.setLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getAltitude());
		result.setLocationStatus(SurveyResult.LocationStatus.LocationOk);
	}

	public void release() {
		started = false;
		active = false;
		context = null;
	}
}
