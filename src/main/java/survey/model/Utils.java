/*
 * Supplies static helpers for the model classes: timestamp formatting, parsing and arithmetic at
 * second resolution, reverse map lookups, and the null-safe equality checks that each model's
 * equals relies on.
 */
package survey.model;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public final class Utils
{
   public static String formatTimestamp(Timestamp timestamp)
   {
      // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe. It
      // uses the default time zone and drops milliseconds.
      DateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US);
      Date date = new Date(timestamp.getTime());
      return dateFormat.format(date);
   }

   public static Timestamp parseTimestamp(String timestamp) throws ParseException
   {
      DateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US);
      // Throws ParseException when the text does not start with the pattern, and ignores any
      // characters after a matching prefix.
      Date date = dateFormat.parse(timestamp);

      return new Timestamp(date.getTime());
   }

   public static Timestamp epoch()
   {
      return new Timestamp(0);
   }

   public static Timestamp now()
   {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(System.currentTimeMillis());
      Date date = calendar.getTime();
      return new Timestamp(date.getTime());
   }

   /**
    * Returns the first key, in the map's iteration order, whose value equals the given one, or
    * null when none does. The value must not be null.
    */
   public static <T,E> T keyOf(Map<T,E> map, E value)
   {
      for (Map.Entry<T,E> entry : map.entrySet()) {
         if (value.equals(entry.getValue())) {
            return entry.getKey();
         }
      }

      return null;
   }

   public static <T,E> T keyOrDefault(Map<T,E> map, E value, T default_)
   {
      for (Map.Entry<T,E> entry : map.entrySet()) {
         if (value.equals(entry.getValue())) {
            return entry.getKey();
         }
      }

      return default_;
   }

   public static long secondsBetween(Timestamp from, Timestamp to)
   {
      // Integer division truncates toward zero: 2500 ms gives 2 and -2500 ms gives -2.
      return (to.getTime() - from.getTime())/1000;
   }

   public static boolean equalLongs(Long a, Long b)
   {
      // Two nulls are equal, and a null is not equal to a value; otherwise equals decides.
      return (a != null && b != null ? a.equals(b) : a == b);
   }

   public static boolean equalIntegers(Integer a, Integer b)
   {
      return (a != null && b != null ? a.equals(b) : a == b);
   }

   public static boolean equalDoubles(Double a, Double b)
   {
      return (a != null && b != null ? a.equals(b) : a == b);
   }

   public static boolean equalStrings(String a, String b)
   {
      return (a != null && b != null ? a.equals(b) : a == b);
   }

   public static boolean equalTimestamps(Timestamp a, Timestamp b)
   {
      if (a != null && b != null) {
         // The timestamps are compared as formatted text, so 12:00:00.100 and 12:00:00.900 count
         // as equal.
         return equalStrings(formatTimestamp(a), formatTimestamp(b));
      }

      return a == b;
   }

   public static boolean equalBooleans(boolean a, boolean b)
   {
      return a == b;
   }

   private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";
}
