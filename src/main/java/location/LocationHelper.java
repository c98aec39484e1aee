package location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.res.SurveyLog;

/**
 * Keeps the device's location up to date while an activity that may record it (admin, survey) is in front.
 * The activities start the updates in onStart (or once the permission is granted) and stop them when they leave.
 */
public final class LocationHelper
{
	private static final long MIN_UPDATE_MILLIS = 5000;
	private static final float MIN_UPDATE_METERS = 0f;

	private static LocationManager manager = null;
	private static Location lastLocation = null;

	private static final LocationListener listener = new UpdateListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			updateLocation(location);
		}
	};

	/** A LocationListener that takes only the new locations; the status and provider changes are ignored. */
	abstract static class UpdateListener implements LocationListener
	{
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}
	}

	private LocationHelper()
	{
	}

	/**
	 * True when the app may not read the location: neither the precise nor the approximate permission is granted.
	 */
	public static boolean isPermissionMissing(Context context)
	{
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
	}

	/** The GPS and network providers (in that order) that lm has and that are switched on. */
	static List<String> enabledProviders(LocationManager lm)
	{
		List<String> enabled = new ArrayList<String>();
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
		{
			if (lm.getAllProviders().contains(provider) && lm.isProviderEnabled(provider))
			{
				enabled.add(provider);
			}
		}
		return enabled;
	}

	/**
	 * Starts listening to the GPS and network providers (those that are enabled).
	 * Does nothing without the location permission or when the updates already run.
	 */
	@SuppressLint("MissingPermission")
	public static synchronized void startUpdates(Context context)
	{
		if (manager != null || isPermissionMissing(context))
		{
			return;
		}
		LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
		{
			SurveyLog.logError(LocationHelper.class, "Location service is not available");
			return;
		}
		boolean started = false;
		for (String provider : enabledProviders(lm))
		{
			updateLocation(lm.getLastKnownLocation(provider));
			lm.requestLocationUpdates(provider, MIN_UPDATE_MILLIS, MIN_UPDATE_METERS, listener, Looper.getMainLooper());
			started = true;
		}
		if (started)
		{
			manager = lm;
			SurveyLog.logDebug(LocationHelper.class, "Location updates started");
		} else
		{
			SurveyLog.logDebug(LocationHelper.class, "No location provider is enabled");
		}
	}

	/**
	 * Stops the location updates started by startUpdates. The last location stays available.
	 */
	public static synchronized void stopUpdates(Context context)
	{
		if (manager == null)
		{
			return;
		}
		manager.removeUpdates(listener);
		manager = null;
		SurveyLog.logDebug(LocationHelper.class, "Location updates stopped");
	}

	/**
	 * The most recent location received, or null when none has been received yet.
	 */
	public static synchronized Location getLastLocation()
	{
		return lastLocation;
	}

	private static synchronized void updateLocation(Location location)
	{
		if (location == null)
		{
			return;
		}
		// keep the newer fix; of two fixes of the same time keep the more accurate one
		if (lastLocation == null || location.getTime() > lastLocation.getTime()
				|| (location.getTime() == lastLocation.getTime() && location.getAccuracy() < lastLocation.getAccuracy()))
		{
			lastLocation = location;
		}
	}
}
