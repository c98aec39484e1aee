/*
 * Data shapes for storing a result. The request carries device and result identifiers, processing
 * flags, survey dates, id and version, screen answers and location values. The response carries
 * success, an uploaded count, a message, a PDF link and a nested status whose error entries name a
 * code, a field and a message.
 */
package com.teltaria.engine.net.service.model.json;

import java.util.List;

public class ApiV2JsonObjects {
	/**
	 * Holds only a device identifier.
	 */
	public static class StoreDeviceDump{
		public String deviceIdentifier;
	}
	public static class StoreResultV2Request{
		//	General
		public String DeviceIdentifier;
		public String ResultUniqueIdentifier;
		//	Processing
		public boolean DoNotStore;
		public boolean EmailResult;
		public String EmailTo;
		public boolean IsIncomplete;
		public boolean GenerateResultPdf;
		public boolean IsDemoSurvey;
		//	Result
		public String SurveyedDate;
		public String SurveyEndDate;
		public long SurveyId;
		public long SurveyVersion;
		//	Screen Results
		public List<StoreResultV2ScreenResult> ScreenResults;
		//	Location
		public double LocationLatitude;
		public double LocationLongitude;
		public double LocationAltitude;
		public double ResultLocationAccuracy;
		public long LocationStatus;
		
		
		public static class StoreResultV2ScreenResult {
			public long ScreenId;
			/**
			 * QuestionId and AnswerId are boxed, so a screen result can carry null for either,
			 * while ScreenId is always a number.
			 */
			public Long QuestionId;
			public Long AnswerId;
			public String AnswerText;
			public String ContentType;
			public String AnswerDate;
		}
	}
	public static class StoreResultV2Response{
		public boolean success;
		public long resultsUploaded;
		public String message;
		public StoreResultV2ResponseStatus responseStatus;
		public String resultPdfUrl;
		
		
		public static class StoreResultV2ResponseStatus{
			public String errorCode;
			public String message;
			public String stackTrace;
			public List<StoreResultV2ResponseStatusError> errors;
			
			public static class StoreResultV2ResponseStatusError{
				public String errorCode;
				public String fieldName;
				public String message;
			}
		}
	}
}
