/*
 * Data shapes for scheduled survey alarms. A holder lists events, and each event has an id, a
 * name, an alarm and a window. The alarm holds a cron string, a title, a message and reminder
 * settings with count, delay and button texts. The window holds an offset, a duration and a
 * response limit with its limit-reached texts.
 */
package com.teltaria.engine.net.service.model.json;

import java.util.List;

@SuppressWarnings("unused")
public class JsonSurveyAlarm {
	public static class JSON_ScheduledEventHolder{
		public List<JSON_ScheduledEvent> alarms;
	}
	public static class JSON_ScheduledEvent{
		public int id;
		public String name;
		public JSON_ScheduledEvent_Alarm alarm;
		public JSON_ScheduledEvent_Window window;
	}
	public static class JSON_ScheduledEvent_Alarm{
		public String cron;
		public String title;
		public String message;
		public JSON_ScheduledEvent_Alarm_Reminder reminder;
	}

	public static class JSON_ScheduledEvent_Alarm_Reminder{
		public int count;
		public int delay;
		public String acceptText;
		public String remindText;
		public String silenceText;
	}
	public static class JSON_ScheduledEvent_Window{
		public int openOffset;
		public int duration;
		public JSON_ScheduledEvent_Window_Responses responses;
	}
	public static class JSON_ScheduledEvent_Window_Responses{
		public int limit;
		public String limitReachedTitle;
		public String limitReachedMessage;
	}
}
