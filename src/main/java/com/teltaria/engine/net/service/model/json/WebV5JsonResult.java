/*
 * Data shapes for uploading results. The upload request wraps one survey result carrying device
 * identifiers, location values, demo and incomplete flags, a survey id and version, start and end
 * dates, and per-screen answers. The response wraps its result in field d, which reports Success,
 * a Message and the number of results uploaded.
 */
package com.teltaria.engine.net.service.model.json;

import java.util.List;

@SuppressWarnings("unused")
public class WebV5JsonResult{
	/*
	UploadResultsModel
	 */
	@SuppressWarnings("SpellCheckingInspection")
	public static class Json_WebV5_UploadResults{
		public Json_WebV5_SurveyResult SurveyResult;
	}

	@SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "SpellCheckingInspection"})
	public static class Json_WebV5_SurveyResult{
		public double ResultLocationAltitude;
		public boolean IsIncomplete;
		public String ResultDeviceGuid;
		public long ResultLocationStatus;
		public double ResultLocationAccuracy;
		public boolean IsDemoSurvey;
		public String ResultDeviceIdentifier;
		public double ResultLocationLatitude;
		public double ResultLocationLongitude;
		public long SurveyId;
		public long SurveyVersion;
		public String SurveyStartDate;
		public String SurveyEndDate;
		public List<Json_WebV5_Result> ScreenResults;
	}

	public static class Json_WebV5_Result{
		/**
		 * QuestionId and AnswerId are boxed and may be null, while ScreenId always has a value.
		 */
		public Long QuestionId;
		public long ScreenId;
		public String ResultAnswer;
		public String ContentType;
		public Long AnswerId;
		public String ResponseDate;
	}

	public static class Json_WebV5_UploadResultsResponse{
		public Json_WebV5_UploadResultsResult d;
	}

	@SuppressWarnings("SpellCheckingInspection")
	public static class Json_WebV5_UploadResultsResult{
		public boolean Success;
		public String Message;
		public long ResultsUploaded;
	}
}
