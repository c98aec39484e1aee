package app.survey;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.teltaria.engine.net.service.model.json.JsonSurveyAlarm.JSON_ScheduledEvent;
import com.teltaria.engine.net.service.model.json.JsonSurveyAlarm.JSON_ScheduledEventHolder;

import java.util.ArrayList;
import java.util.List;

import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;

/**
 * One scheduled alarm of a survey (an entry of the survey's "alarms" list, see JsonSurveyAlarm):
 * when it rings (cron), what the notification says, how many reminders follow, and the response
 * window that opens with each alarm (offset, duration, limit of responses per window).
 */
public class Survey
{
	private final long surveyId;
	private final JSON_ScheduledEvent event;

	public Survey(long surveyId, JSON_ScheduledEvent event)
	{
		this.surveyId = surveyId;
		this.event = event;
	}

	/**
	 * Reads the alarms of a survey from their JSON form: {"alarms":[{id, name, alarm:{...}, window:{...}}, ...]}.
	 * An empty or missing text gives no alarm.
	 */
	public static List<Survey> fromJson(long surveyId, String json) throws SurveyException
	{
		List<Survey> result = new ArrayList<>();
		if (json == null || json.trim().length() == 0)
		{
			return result;
		}
		JSON_ScheduledEventHolder holder;
		try
		{
			holder = new Gson().fromJson(json, JSON_ScheduledEventHolder.class);
		} catch (JsonParseException e)
		{
			throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
		}
		if (holder != null && holder.alarms != null)
		{
			for (JSON_ScheduledEvent event : holder.alarms)
			{
				if (event != null)
				{
					result.add(new Survey(surveyId, event));
				}
			}
		}
		return result;
	}

	public long getSurveyId()
	{
		return surveyId;
	}

	public int getAlarmId()
	{
		return event.id;
	}

	public String getName()
	{
		return event.name;
	}

	// ---- response window ----

	public boolean hasCountLimit()
	{
		return event.window != null && event.window.responses != null && event.window.responses.limit > 0;
	}

	public int getCountLimit()
	{
		return hasCountLimit() ? event.window.responses.limit : 0;
	}

	public boolean hasUnavailableTitle()
	{
		return event.window != null && event.window.responses != null && hasText(event.window.responses.limitReachedTitle);
	}

	public String getUnavailableTitle()
	{
		return hasUnavailableTitle() ? event.window.responses.limitReachedTitle : null;
	}

	public boolean hasUnavailableMessage()
	{
		return event.window != null && event.window.responses != null && hasText(event.window.responses.limitReachedMessage);
	}

	public String getUnavailableMessage()
	{
		return hasUnavailableMessage() ? event.window.responses.limitReachedMessage : null;
	}

	// ---- notification ----

	public boolean hasCustomTitle()
	{
		return event.alarm != null && hasText(event.alarm.title);
	}

	public String getTitle()
	{
		return hasCustomTitle() ? event.alarm.title : null;
	}

	public boolean hasCustomMessage()
	{
		return event.alarm != null && hasText(event.alarm.message);
	}

	public String getMessage()
	{
		return hasCustomMessage() ? event.alarm.message : null;
	}

	public boolean hasCustomShowLabel()
	{
		return hasReminder() && hasText(event.alarm.reminder.acceptText);
	}

	public String getShowLabel()
	{
		return hasCustomShowLabel() ? event.alarm.reminder.acceptText : null;
	}

	public boolean hasCustomRemindLabel()
	{
		return hasReminder() && hasText(event.alarm.reminder.remindText);
	}

	public String getRemindLabel()
	{
		return hasCustomRemindLabel() ? event.alarm.reminder.remindText : null;
	}

	public boolean hasCustomSkipLabel()
	{
		return hasReminder() && hasText(event.alarm.reminder.silenceText);
	}

	public String getSkipLabel()
	{
		return hasCustomSkipLabel() ? event.alarm.reminder.silenceText : null;
	}

	/**
	 * How many reminders follow each alarm (0 without reminder settings).
	 */
	public int getMaxReminders()
	{
		return hasReminder() && event.alarm.reminder.delay > 0 ? Math.max(0, event.alarm.reminder.count) : 0;
	}

	// ---- schedule, read by ServiceLocator ----

	String getCron()
	{
		return event.alarm != null ? event.alarm.cron : null;
	}

	/** minutes between the alarm and each of its reminders */
	int getReminderDelay()
	{
		return hasReminder() ? event.alarm.reminder.delay : 0;
	}

	/** minutes from the alarm to the opening of its response window */
	int getWindowOffset()
	{
		return event.window != null ? event.window.openOffset : 0;
	}

	/** minutes the response window stays open; 0 = until the next alarm */
	int getWindowDuration()
	{
		return event.window != null ? event.window.duration : 0;
	}

	private boolean hasReminder()
	{
		return event.alarm != null && event.alarm.reminder != null;
	}

	private static boolean hasText(String s)
	{
		return s != null && s.length() > 0;
	}
}
