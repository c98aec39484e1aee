package app.survey;

import com.teltaria.engine.service.SurveyWindow;

import java.util.BitSet;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;

/**
 * Works out the times of one survey alarm from its cron expression: the response window that is open now
 * and the next time the alarm (or one of its reminders) must ring.
 */
public class ServiceLocator
{
	/** how far the schedule is searched for an alarm time */
	private static final int SEARCH_DAYS = 366 * 5;

	private final Survey survey;

	private ServiceLocator(Survey survey)
	{
		this.survey = survey;
	}

	public static ServiceLocator forSurvey(Survey survey)
	{
		return new ServiceLocator(survey);
	}

	/**
	 * The response window that is open now, or null when the alarm has no window open at this time.
	 * A window opens the window offset after each alarm and lasts its duration (without duration: until the next alarm).
	 */
	public SurveyWindow getWindow() throws SurveyException
	{
		CronSchedule cron = CronSchedule.parse(survey.getCron());
		long now = System.currentTimeMillis();
		long offset = TimeUnit.MINUTES.toMillis(survey.getWindowOffset());

		// the latest alarm whose window may already be open, and the one before it (its window may still be open
		// when the latest one's has not opened yet)
		long alarm = cron.previous(now);
		for (int i = 0; i < 2 && alarm >= 0; i++)
		{
			long start = alarm + offset;
			long end;
			if (survey.getWindowDuration() > 0)
			{
				end = start + TimeUnit.MINUTES.toMillis(survey.getWindowDuration());
			} else
			{
				long nextAlarm = cron.next(alarm);
				end = (nextAlarm < 0) ? 0 : nextAlarm + offset;
			}
			SurveyWindow window = new SurveyWindow(survey, start, alarm, end);
			if (window.isActiveAt(now))
			{
				return window;
			}
			alarm = cron.previous(alarm - 1);
		}
		return null;
	}

	/**
	 * The next time to ring: the next reminder of the last alarm if any is still due (and skip is false),
	 * else the next alarm.
	 */
	public ScheduledAlarm scheduleNext(boolean skip) throws SurveyException
	{
		CronSchedule cron = CronSchedule.parse(survey.getCron());
		long now = System.currentTimeMillis();
		long next = cron.next(now);
		if (next < 0)
		{
			throw new SurveyException(ErrorCode.UNDEFINEDERROR, "Survey alarm " + survey.getSurveyId() + "-" + survey.getAlarmId() + " never rings again");
		}

		if (!skip && survey.getMaxReminders() > 0)
		{
			long last = cron.previous(now);
			if (last >= 0)
			{
				long delay = TimeUnit.MINUTES.toMillis(survey.getReminderDelay());
				for (int reminder = 1; reminder <= survey.getMaxReminders(); reminder++)
				{
					long at = last + reminder * delay;
					if (at >= next)
					{
						break;
					}
					if (at > now)
					{
						return new ScheduledAlarm(reminder, at, survey.getName());
					}
				}
			}
		}
		return new ScheduledAlarm(0, next, survey.getName());
	}

	/**
	 * A cron expression: "minute hour day-of-month month day-of-week" (day of week 0-7, 0 and 7 = Sunday),
	 * each field *, a value, a range a-b, a list a,b,c and an optional step /n; month and day names are accepted.
	 * The six or seven field form with seconds first (and year last, "?" for no value, Sunday = 1) is read too.
	 */
	static class CronSchedule
	{
		private static final String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
		private static final String[] DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

		private final BitSet minutes;
		private final BitSet hours;
		private final BitSet daysOfMonth;
		private final BitSet months;
		private final BitSet daysOfWeek;
		private final boolean anyDayOfMonth;
		private final boolean anyDayOfWeek;

		private CronSchedule(String[] f, boolean quartz) throws SurveyException
		{
			minutes = parseField(f[0], 0, 59, null, 0);
			hours = parseField(f[1], 0, 23, null, 0);
			daysOfMonth = parseField(f[2], 1, 31, null, 0);
			months = parseField(f[3], 1, 12, MONTHS, 1);
			BitSet dow = quartz ? parseField(f[4], 1, 7, DAYS, 1) : parseField(f[4], 0, 7, DAYS, 0);
			daysOfWeek = new BitSet(7);
			for (int d = dow.nextSetBit(0); d >= 0; d = dow.nextSetBit(d + 1))
			{
				// to Calendar's numbering less one: Sunday = 0
				daysOfWeek.set(quartz ? d - 1 : d % 7);
			}
			anyDayOfMonth = isAny(f[2]);
			anyDayOfWeek = isAny(f[4]);
		}

		static CronSchedule parse(String expression) throws SurveyException
		{
			if (expression == null || expression.trim().length() == 0)
			{
				throw new SurveyException(ErrorCode.UNDEFINEDERROR, "Survey alarm has no schedule");
			}
			String[] f = expression.trim().toUpperCase(Locale.US).split("\\s+");
			try
			{
				if (f.length == 5)
				{
					return new CronSchedule(f, false);
				}
				if (f.length == 6 || f.length == 7)
				{
					return new CronSchedule(new String[]{f[1], f[2], f[3], f[4], f[5]}, true);
				}
			} catch (NumberFormatException e)
			{
				throw new SurveyException(ErrorCode.UNDEFINEDERROR, "Invalid survey alarm schedule [" + expression + "]");
			}
			throw new SurveyException(ErrorCode.UNDEFINEDERROR, "Invalid survey alarm schedule [" + expression + "]");
		}

		private static boolean isAny(String field)
		{
			return field.equals("*") || field.equals("?");
		}

		private static BitSet parseField(String field, int min, int max, String[] names, int nameBase) throws SurveyException
		{
			BitSet set = new BitSet(max + 1);
			for (String part : field.split(","))
			{
				int step = 1;
				int slash = part.indexOf('/');
				if (slash >= 0)
				{
					step = Integer.parseInt(part.substring(slash + 1));
					part = part.substring(0, slash);
				}
				int from;
				int to;
				if (part.equals("*") || part.equals("?"))
				{
					from = min;
					to = max;
				} else
				{
					int dash = part.indexOf('-');
					if (dash > 0)
					{
						from = value(part.substring(0, dash), names, nameBase);
						to = value(part.substring(dash + 1), names, nameBase);
					} else
					{
						from = value(part, names, nameBase);
						to = (slash >= 0) ? max : from;
					}
				}
				if (step < 1 || from < min || to > max || from > to)
				{
					throw new NumberFormatException(field);
				}
				for (int v = from; v <= to; v += step)
				{
					set.set(v);
				}
			}
			return set;
		}

		private static int value(String text, String[] names, int nameBase)
		{
			if (names != null)
			{
				for (int i = 0; i < names.length; i++)
				{
					if (names[i].equals(text))
					{
						return i + nameBase;
					}
				}
			}
			return Integer.parseInt(text);
		}

		private boolean matchesDay(Calendar c)
		{
			if (!months.get(c.get(Calendar.MONTH) + 1))
			{
				return false;
			}
			boolean dom = daysOfMonth.get(c.get(Calendar.DAY_OF_MONTH));
			boolean dow = daysOfWeek.get(c.get(Calendar.DAY_OF_WEEK) - 1);
			if (anyDayOfMonth && anyDayOfWeek)
			{
				return true;
			}
			if (anyDayOfMonth)
			{
				return dow;
			}
			if (anyDayOfWeek)
			{
				return dom;
			}
			// both restricted: either one matches
			return dom || dow;
		}

		/** The first alarm time strictly after the given time, or -1 if none within the search range. */
		long next(long afterMillis)
		{
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(afterMillis);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.add(Calendar.MINUTE, 1);
			for (int day = 0; day < SEARCH_DAYS; day++)
			{
				if (matchesDay(c))
				{
					for (int h = c.get(Calendar.HOUR_OF_DAY); h < 24; h = c.get(Calendar.HOUR_OF_DAY))
					{
						if (hours.get(h))
						{
							int m = minutes.nextSetBit(c.get(Calendar.MINUTE));
							if (m >= 0)
							{
								c.set(Calendar.MINUTE, m);
								return c.getTimeInMillis();
							}
						}
						if (h == 23)
						{
							break;
						}
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.HOUR_OF_DAY, h + 1);
					}
				}
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
			return -1;
		}

		/** The last alarm time at or before the given time, or -1 if none within the search range. */
		long previous(long atOrBeforeMillis)
		{
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(atOrBeforeMillis);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			for (int day = 0; day < SEARCH_DAYS; day++)
			{
				if (matchesDay(c))
				{
					for (int h = c.get(Calendar.HOUR_OF_DAY); h >= 0; h = c.get(Calendar.HOUR_OF_DAY))
					{
						if (hours.get(h))
						{
							int m = minutes.previousSetBit(c.get(Calendar.MINUTE));
							if (m >= 0)
							{
								c.set(Calendar.MINUTE, m);
								return c.getTimeInMillis();
							}
						}
						if (h == 0)
						{
							break;
						}
						c.set(Calendar.MINUTE, 59);
						c.set(Calendar.HOUR_OF_DAY, h - 1);
					}
				}
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.add(Calendar.DAY_OF_MONTH, -1);
			}
			return -1;
		}
	}
}
