package location;

import android.location.Location;

/**
 * One position reading: latitude, longitude and altitude, the accuracy in meters, and whether it is a real fix
 * (an empty fix has none). {@link GpsManager} makes one from every location it receives and keeps the latest,
 * which {@link #getInstance()} returns.
 */
public final class GpsFix
{
	private static final GpsFix EMPTY = new GpsFix(0.0, 0.0, 0.0, 0.0, false, 0L);
	private static GpsFix latest = EMPTY;

	private final double latitude;
	private final double longitude;
	private final double altitude;
	private final double accuracy;
	private final boolean hasFix;
	/** When the position was taken (System.currentTimeMillis() time), 0 when unknown. */
	final long time;

	private GpsFix(double latitude, double longitude, double altitude, double accuracy, boolean hasFix, long time)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
		this.hasFix = hasFix;
		this.time = time;
	}

	/** No position. */
	public static GpsFix empty()
	{
		return EMPTY;
	}

	/** A position read back from stored answers. */
	public static GpsFix of(double latitude, double longitude, double altitude, double accuracy, boolean hasFix)
	{
		return new GpsFix(latitude, longitude, altitude, accuracy, hasFix, 0L);
	}

	/** The latest position received from the device, or the empty fix when none has been received. */
	public static synchronized GpsFix getInstance()
	{
		return latest;
	}

	static GpsFix fromLocation(Location location)
	{
		return new GpsFix(location.getLatitude(), location.getLongitude(), location.getAltitude(),
				location.hasAccuracy() ? location.getAccuracy() : Double.MAX_VALUE, true, location.getTime());
	}

	static synchronized void setLatest(GpsFix fix)
	{
		latest = fix;
	}

	public boolean hasFix()
	{
		return hasFix;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public double getAltitude()
	{
		return altitude;
	}

	/** Accuracy radius in meters. */
	public double getAccuracy()
	{
		return accuracy;
	}
}
