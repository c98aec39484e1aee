package app.survey;

import java.text.DateFormat;
import java.util.Date;

/**
 * The next time an alarm of a survey rings: the alarm itself (reminder id 0) or its n-th reminder.
 */
public class ScheduledAlarm
{
	private final int reminderId;
	private final long triggerMillis;
	private final String name;

	public ScheduledAlarm(int reminderId, long triggerMillis, String name)
	{
		this.reminderId = reminderId;
		this.triggerMillis = triggerMillis;
		this.name = name;
	}

	public int getReminderId()
	{
		return reminderId;
	}

	public long getTriggerMillis()
	{
		return triggerMillis;
	}

	public String getDescription()
	{
		String what = (reminderId == 0) ? "alarm" : "reminder " + reminderId;
		String of = (name != null && name.length() > 0) ? " of '" + name + "'" : "";
		return what + of + " at " + DateFormat.getDateTimeInstance().format(new Date(triggerMillis));
	}
}
