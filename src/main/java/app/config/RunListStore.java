/*
 * Keeps three values for each list key, each in its own SharedPreferences file under the same key:
 * a set of run ids, a run count, and a last-touched time in milliseconds. Every setter and clear
 * method stamps the time with now. getRunCount and getRunSet first call resetIfExpired, which
 * wipes both the set and the count once the stamp is more than two hours from now. Because wiping
 * also re-stamps, an expiry starts a fresh window. Ids go in as strings, since preference string
 * sets hold only strings, and are parsed back to Long on read.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import app.res.SurveyLog;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class RunListStore {

	private static void resetIfExpired(final Context context, final String listKey) {
		final Date checkTime = new Date(System.currentTimeMillis());
		// With no stamp yet, the default is checkTime itself, so the difference is 0 and first use
		// never clears anything.
		final Date last = getLastUpdate(context, listKey, checkTime);
		// The absolute value makes a stamp in the future count as elapsed time too.
		final long diffMillis = Math.abs(checkTime.getTime()
				- last.getTime());
		// The conversion truncates: 7,259,999 ms gives 120 minutes, which is not expired, while
		// 7,260,000 ms gives 121, which is.
		final long diffMinutes = TimeUnit.MINUTES.convert(diffMillis,
				TimeUnit.MILLISECONDS);
		if (diffMinutes > 60 * 2) {
			SurveyLog.logDebug(RunListStore.class, "Run list time out at : "
					+ diffMinutes);
			clearRunList(context, listKey);
			clearCount(context, listKey);
		}
	}

	public static void clearCount(final Context context, final String listKey) {
		getCurrentPrefs(context).edit()
				.putLong(RunListStore.prefKey(listKey), 0L).commit();
		touchTime(context, listKey, new Date(System.currentTimeMillis()));
	}

	public static void clearRunList(final Context context, final String listKey) {
		getRunListPrefs(context).edit()
				.remove(RunListStore.prefKey(listKey)).commit();
		touchTime(context, listKey, new Date(System.currentTimeMillis()));
	}

	public static Long getRunCount(final Context context, final String listKey) {
		resetIfExpired(context, listKey);
		// An absent count reads as 0.
		return getCurrentPrefs(context).getLong(
				RunListStore.prefKey(listKey), 0L);
	}

	public static Set<Long> getRunSet(final Context context, final String listKey) {
		resetIfExpired(context, listKey);
		final Set<Long> list = new HashSet<Long>();
		final Set<String> hs = getRunListPrefs(context).getStringSet(
				RunListStore.prefKey(listKey), null);
		if (hs != null) {
			final Iterator<String> it = hs.iterator();
			while (it.hasNext()) {
				final String t = it.next();
				try {
					// An entry that doesn't parse is logged and skipped, so stored {"12","x"}
					// yields {12}.
					list.add(Long.parseLong(t));
				} catch (final NumberFormatException e) {
					SurveyLog.logException(RunListStore.class, e);
				}
			}
		}
		return list;
	}

	public static Date getLastUpdate(final Context context, final String listKey,
			final Date defaultDate) {
		// Without this check, a missing stamp would read as 0 ms (the epoch) and always look
		// expired.
		if (!getTimePrefs(context).contains(RunListStore.prefKey(listKey))) {
			return defaultDate;
		}
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getTimePrefs(context).getLong(
				RunListStore.prefKey(listKey), 0L));
		return c.getTime();
	}

	public static void setRunCount(final Context context, final String listKey,
			final Long count) {
		getCurrentPrefs(context).edit()
				.putLong(RunListStore.prefKey(listKey), count).commit();
		touchTime(context, listKey, new Date(System.currentTimeMillis()));
	}

	public static void setRunSet(final Context context, final String listKey,
			final Set<Long> runs) {
		final Set<String> hs = new HashSet<String>();
		final Iterator<Long> it = runs.iterator();
		while (it.hasNext()) {
			final Long l = it.next();
			// String.valueOf turns a null element into "null", which getRunSet later logs and
			// drops.
			hs.add(String.valueOf(l));
		}
		getRunListPrefs(context).edit()
				.putStringSet(RunListStore.prefKey(listKey), hs).commit();
		touchTime(context, listKey, new Date(System.currentTimeMillis()));
	}

	public static void touchTime(final Context context, final String listKey, final Date date) {
		// Public, so callers can set any stamp; getLastUpdate returns it unchanged, and expiry is
		// measured from it.
		getTimePrefs(context).edit()
				.putLong(RunListStore.prefKey(listKey), date.getTime()).commit();
	}

	public static SharedPreferences getCurrentPrefs(Context context) {
		final SharedPreferences s = context.getSharedPreferences(
				"dsstate-runlist-cur", Context.MODE_PRIVATE);
		return s;
	}

	private static SharedPreferences getRunListPrefs(Context context) {
		final SharedPreferences s = context.getSharedPreferences(
				"dsstate-runlist", Context.MODE_PRIVATE);
		return s;
	}

	public static SharedPreferences getTimePrefs(Context context) {
		final SharedPreferences s = context.getSharedPreferences(
				"dsstate-runlist-time",
				Context.MODE_PRIVATE);
		return s;
	}

	private static String prefKey(final String listKey) {
		// A null list key maps to "--null" in all three files, so null keys share one entry.
		return listKey == null ? "--null" : listKey;
	}

}
