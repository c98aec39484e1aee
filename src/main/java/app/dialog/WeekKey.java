/*
 * Produces a six-character key for the current week by hashing the timestamp of the week's Sunday
 * at midnight UTC, so calls within one calendar week give the same key.
 */
package app.dialog;

import java.util.Calendar;
import java.util.TimeZone;

public class WeekKey {

  private static String hashTimestamp(long timestamp) {

    // Divides by 100000, reverses the decimal digits, XORs the number with its reverse and keeps
    // the first six characters. parseInt accepts the leading zeros a reversal can produce; a
    // result shorter than six characters makes substring throw.
    String srcString = Integer.toString((int) Math.floor(timestamp / 100000L));
    String revString = (new StringBuilder(srcString)).reverse().toString();
    int intKey = Integer.parseInt(srcString) ^ Integer.parseInt(revString);
    String result = Integer.toString(intKey).substring(0, 6);
    return result;
  }

  public static String weekStartKey() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.clear(Calendar.MINUTE);
    calendar.clear(Calendar.SECOND);
    calendar.clear(Calendar.MILLISECOND);
    long timestamp = calendar.getTimeInMillis();
    return hashTimestamp(timestamp);
  }
}
