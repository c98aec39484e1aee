/*
 * Data shapes for submitting a survey result and reading the replies. The result model holds
 * lower-case fields for identifiers, flags, dates, location and screen answers, and each screen
 * answer may have a null loopIteration. The two response types report success, ids and links. Both
 * share one status model holding an error code, a message, a stack trace and a list of field-level
 * errors.
 */
package com.teltaria.engine.net.service.model.json;

import java.util.List;

public class ApiV2JsonResult {
	public static class Json_ApiV2_SurveyResultModel {
		public String deviceIdentifier;
		public String resultUniqueIdentifier;
		public boolean emailResult;
		public boolean generateResultPdf;
		public String emailTo;
		public boolean doNotStore;
		public boolean isIncomplete;
		public String surveyedDate;
		public String surveyEndDate;
		public long surveyId;
		public long surveyVersion;
		/*
		 * 	Location
		 */
		public double locationLatitude;
		public double locationLongitude;
		public double locationAltitude;
		public double locationAccuracy;
		public int locationStatus;
		public List<Json_ApiV2_ScreenResultModel> screenResults;

	}

	public static class Json_ApiV2_ScreenResultModel {
		public long screenId;
		public Long questionId;
		public Long answerId;
		public String answerText;
		public Integer loopIteration;
		public String contentType;
		public String answerDate;
	}

	public static class Json_ApiV2_CreateResultResponse {
		public boolean success;
		/**
		 * resultId is boxed, so it can be null.
		 */
		public Long resultId;
		public String responseMessage;
		public String responseCode;
		/**
		 * An integer code kept beside the string responseCode.
		 */
		public int responseCodeInt;
		public Json_ApiV2_ResponseStatusModel responseStatus;
	}

	public static class Json_ApiV2_StoreResultResponseModel {
		public boolean success;
		public Long surveyId;
		public Long resultId;
		public String resultHtmlUrl;
		public String resultPdfUrl;
		public Json_ApiV2_ResponseStatusModel responseStatus;
	}

	public static class Json_ApiV2_ResponseStatusModel {
		public String errorCode;
		public String message;
		public String stackTrace;
		public List<Json_ApiV2_ResponseStatusErrorModel> errors;
	}

	public static class Json_ApiV2_ResponseStatusErrorModel {
		public String errorCode;
		public String fieldName;
		public String message;
	}

}
