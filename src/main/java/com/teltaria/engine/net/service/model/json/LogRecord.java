package com.teltaria.engine.net.service.model.json;

import java.util.Date;

@SuppressWarnings("unused")
public class LogRecord {
	// Field names are the serialized keys
	public static class RecordObject {
		public String c;
		/**
		 * This is a Date, so its written form follows the serializer's date handling.
		 */
		public Date d;
		public String l;
		public String m;
		public String s;
	}
}
