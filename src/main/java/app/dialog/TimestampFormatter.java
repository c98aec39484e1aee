package app.dialog;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class TimestampFormatter {
	// Similar to javascript method toISOString() except use local time and not GMT
	public static String formatTimestamp(final java.sql.Timestamp p_timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		String retVal = sdf.format(p_timestamp);
		// Insert a colon into the zone offset
		return retVal.substring(0, 22)+":"+retVal.substring(22);
	}
}
