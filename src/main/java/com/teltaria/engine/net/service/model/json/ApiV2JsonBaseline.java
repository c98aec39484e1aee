/*
 * Plain data shapes for a baseline result: a record with identifiers, dates, a survey id, a
 * nullable parent result id and a list of per-screen answers. Each answer is keyed by screen,
 * question and answer custom identifiers and has a nullable loop iteration.
 */
package com.teltaria.engine.net.service.model.json;

import java.util.List;

public class ApiV2JsonBaseline {
	public static class Json_ApiV2_ResultBaselineModel {
		public long id;
		public String baselineIdentifier;
		public String baselineName;
		public boolean isComplete;
		public String createDate;
		public String completeDate;
		public long surveyId;
		public Long parentResultId;
		public List<Json_ApiV2_ScreenResultBaselineModel> screenResultBaselines;
	}

	public static class Json_ApiV2_ScreenResultBaselineModel {
		public long id;
		public String screenCustomIdentifier;
		public String questionCustomIdentifier;
		public String answerCustomIdentifier;
		public String screenResultAnswerText;
		public Long loopIteration;
	}
}
