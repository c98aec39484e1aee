/*
 * Data shapes for a full survey definition. A survey holds metadata, an option map, kiosk
 * settings, rules, legacy select lists and a list of screens. Each screen holds answers,
 * questions, an image and its own nested screens, so screens form a tree. Screens refer to other
 * screens by boxed ids such as nextScreenId, flowToScreenId and the loop container and controller
 * ids, so each link may be null. A rule points to a condition set, and condition sets nest further
 * sets and hold conditions, giving a recursive tree of tests.
 */
package com.teltaria.engine.net.service.model.json;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
public class ApiV2JsonSurvey {
	/*
	 * 	SurveyModel
	 */
	public static class Json_ApiV2_SurveyModel {
		public long id;
		public String name;
		public String tag;
		public String description;
		public long version;
		public String userId;
		public String editUrl;
		public boolean allowCloneForFreePublish;
		public boolean allowFreePublish;
		public boolean allowPurchase;
		public boolean allowExtend;
		public boolean freePublishRequested;
		public String createdDate;
		public String deletedDate;
		public String publishedDate;
		public String closeDate;
		public String expiresDate;
		public String status;
		public String language;
		public String requiredAndroidVersion;
		public String requiredAppleVersion;
		public List<Json_ApiV2_ScreenModel> screens;
		public String footerImageUrl;
		public long resultCount;
		/**
		 * A string-to-string option map; this type fixes no keys.
		 */
		public HashMap<String, String> options;
		public Json_ApiV2_KioskModeModel kioskMode;
		public List<Json_ApiV2_RuleModel> rules;
		public List<Json_ApiV2_SelectListLegacy> selectListsLegacy;
		public String surveyData;
		public String parentName;
		public String parentUrl;
		public String parentDeletedDate;
		public String dsusEndpoint;
		public String dsusApiKey;
		public Integer dsusApiVersion;
		public boolean allowReactivate;
		public boolean allowFreePublishClonedSurvey;
		public Long freePublishChildSurveyId;
		/**
		 * Boxed, so the first screen id may be null.
		 */
		public Long screenIdFirst;
	}
	public static class Json_ApiV2_ScreenModel {
		public List<Json_ApiV2_AnswerModel> answers;
		public Json_ApiV2_GetAssociatedImageV2 image;
		public List<Json_ApiV2_QuestionModel> questions;
		/**
		 * Child screens use this same type, so a screen can contain screens to any depth.
		 */
		public List<Json_ApiV2_ScreenModel> screens;
		public String selectListData;
		public String customAttribute;
		public String customIdentifier;
		public String shortName;
		public Long loopContainerScreenId;
		public Long loopControllerScreenId;
		public int questionNumber;
		public Long nextScreenId;
		public String screenSequenceType;
		public Long flowToScreenId;
		public String instructionText;
		public boolean isRequired;
		public boolean isHot;
		public String jsonText;
		public HashMap<String, String> options;
		public boolean nextScreenIsLinked;
		public boolean previousScreenIsLinked;
		public String screenSubTypeFullName;
		public String screenSubType;
		public long id;
		public long surveyId;
		public String screenType;
		public String text;
	}
	public static class Json_ApiV2_AnswerModel {
		public Json_ApiV2_GetAssociatedImageV2 image;
		public String customAttribute;
		public String customIdentifier;
		public String text;
		public int order;
		public long screenId;
		public Long flowToScreenId;
		public boolean isOther;
		public boolean isHot;
		/**
		 * score is a boxed Float, so an answer can have no score at all.
		 */
		public Float score;
		public long id;
		public String createdDate;
	}
	public static class Json_ApiV2_ConditionSetModel {
		/**
		 * Nested sets use this same type, and ruleOperatorId is boxed, so any level may lack an
		 * operator.
		 */
		public List<Json_ApiV2_ConditionSetModel> conditionSets;
		public Long conditionSetId;
		public List<Json_ApiV2_ConditionModel> conditions;
		public Long ruleId;
		public Integer ruleOperatorId;
		public long id;

	}
	public static class Json_ApiV2_SelectListItemLegacy {
		/**
		 * Items nest items of the same type, forming a tree of names.
		 */
		public List<Json_ApiV2_SelectListItemLegacy> items;
		public String name;
	}
	public static class Json_ApiV2_SelectListLegacy {
		public List<Json_ApiV2_SelectListItemLegacy> items;
		public long id;
		public String name;
		public long version;
	}
	public static class Json_ApiV2_RuleModel {
		public Long questionId;
		public Long answerId;
		public Long screenId;
		public long surveyId;
		public Json_ApiV2_ConditionSetModel conditionSet;
		public long order;
		public Integer ruleActionTypeId;
		public String actionValue;
		public String actionTitle;
		public long id;
	}
	public static class Json_ApiV2_QuestionModel {
		public long screenId;
		public long order;
		public String customAttribute;
		public String customIdentifier;
		public String text;
		public long id;
		public String createdDate;
	}
	public static class Json_ApiV2_ConditionModel {
		public Long questionId;
		public Long answerId;
		public long screenId;
		public long conditionSetId;
		public Integer ruleComparatorId;
		public boolean negate;
		public String value;
		public String value2;
		/**
		 * includes is a boxed Boolean, so it has a null state beside true and false.
		 */
		public Boolean includes;
		public long id;
	}

	public static class Json_ApiV2_KioskModeModel {
		public boolean enabled;
		/**
		 * The timeouts and the two flags are boxed, so each may be null, while enabled, a
		 * primitive, always has a value.
		 */
		public Integer idleTimeoutInactivitySeconds;
		public Integer idleTimeoutWarningSeconds;
		public Boolean allowDeviceToOverrideIdleTimeout;
		public Boolean savePartialResponsesOnIdleTimeout;
	}

	public static class Json_ApiV2_GetAssociatedImageV2 {
		public String url;
		public String type;
		public long id;
	}
}
