package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.res.SurveyLog;

/**
 * Tracks the device's position for a screen that records it (the GPS screen): asks the LocationManager for updates
 * from the GPS and network providers while tracking, turns each location into a {@link GpsFix} and hands it to the
 * registered {@link FixListener}s.
 */
public final class GpsManager
{
	/** Receives the fixes while registered with {@link #addListener(Context, FixListener)}. */
	public interface FixListener
	{
		/** The accuracy in meters that the listener waits for. */
		double getAccuracyRequired();

		void onFixChanged(GpsFix fix);
	}

	private static final long MIN_UPDATE_MILLIS = 1000;
	private static final float MIN_UPDATE_METERS = 0f;
	/** A fix older than this is not handed to a listener that has just registered. */
	private static final long MAX_FIX_AGE_MILLIS = 60000;

	private static final List<FixListener> listeners = new CopyOnWriteArrayList<FixListener>();
	private static LocationManager manager = null;

	private static final LocationListener locationListener = new LocationHelper.UpdateListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			deliver(location);
		}
	};

	private GpsManager()
	{
	}

	/** True when the location may be read and the GPS or network provider is switched on. */
	public static boolean isGpsEnabled(Context context)
	{
		if (LocationHelper.isPermissionMissing(context))
		{
			return false;
		}
		LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
		{
			return false;
		}
		return !LocationHelper.enabledProviders(lm).isEmpty();
	}

	/** Starts tracking unless it already runs. */
	public static synchronized void ensureTracking(Context context)
	{
		if (manager == null)
		{
			startTracking(context);
		}
	}

	/**
	 * (Re)starts the location updates from the enabled providers; the freshest last known location is handed to the
	 * listeners at once. Does nothing without the location permission.
	 */
	@SuppressLint("MissingPermission")
	public static synchronized void startTracking(Context context)
	{
		if (LocationHelper.isPermissionMissing(context))
		{
			SurveyLog.logDebug(GpsManager.class, "No location permission, not tracking");
			return;
		}
		LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
		{
			SurveyLog.logError(GpsManager.class, "Location service is not available");
			return;
		}
		if (manager != null)
		{
			manager.removeUpdates(locationListener);
			manager = null;
		}
		Location lastKnown = null;
		for (String provider : LocationHelper.enabledProviders(lm))
		{
			Location location = lm.getLastKnownLocation(provider);
			if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime()))
			{
				lastKnown = location;
			}
			lm.requestLocationUpdates(provider, MIN_UPDATE_MILLIS, MIN_UPDATE_METERS, locationListener, Looper.getMainLooper());
			manager = lm;
		}
		if (manager == null)
		{
			SurveyLog.logDebug(GpsManager.class, "No location provider is enabled");
			return;
		}
		SurveyLog.logDebug(GpsManager.class, "Tracking started");
		if (lastKnown != null && System.currentTimeMillis() - lastKnown.getTime() <= MAX_FIX_AGE_MILLIS)
		{
			deliver(lastKnown);
		}
	}

	/** Stops the location updates. The listeners stay registered for the next start. */
	public static synchronized void stopTracking(Context context)
	{
		if (manager == null)
		{
			return;
		}
		manager.removeUpdates(locationListener);
		manager = null;
		SurveyLog.logDebug(GpsManager.class, "Tracking stopped");
	}

	/**
	 * Registers a listener for the fixes and makes sure tracking runs. A recent fix that already meets the listener's
	 * required accuracy is handed to it at once.
	 */
	public static void addListener(Context context, FixListener listener)
	{
		if (listener == null)
		{
			return;
		}
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
		GpsFix latest = GpsFix.getInstance();
		if (latest.hasFix() && System.currentTimeMillis() - latest.time <= MAX_FIX_AGE_MILLIS
				&& latest.getAccuracy() <= listener.getAccuracyRequired())
		{
			listener.onFixChanged(latest);
		}
		ensureTracking(context);
	}

	public static void removeListener(Context context, FixListener listener)
	{
		listeners.remove(listener);
	}

	private static void deliver(Location location)
	{
		if (location == null)
		{
			return;
		}
		GpsFix fix = GpsFix.fromLocation(location);
		GpsFix.setLatest(fix);
		for (FixListener listener : listeners)
		{
			listener.onFixChanged(fix);
		}
	}
}
