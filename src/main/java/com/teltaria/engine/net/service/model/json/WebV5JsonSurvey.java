/*
 * Plain data classes with public fields for three survey-service exchanges: fetching a survey, its
 * screen flow and its theme. Each request names a survey and a device, and each response wraps its
 * payload in a field called d. The payloads are trees of nested classes, but screens, transitions,
 * nodes and theme classes mostly point at each other by numeric id rather than by object
 * reference. The classes have no methods and share no state.
 */
package com.teltaria.engine.net.service.model.json;

import java.util.List;

/** JSON DTOs for the WebV5 survey service. */
public class WebV5JsonSurvey {

    /**
     * DeviceType appears only in this request; the flow and theme requests carry IsDemoSurvey
     * instead.
     */
    public static class Json_WebV5_GetSurvey {
        public long SurveyId;
        public String DeviceIdentifier;
        public String DeviceType;
    }

    public static class Json_WebV5_GetSurveyResponse {
        /**
         * The whole survey sits under this single field, so callers read d before any survey data.
         */
        public Json_WebV5_GetSurveyResult d;
    }

    public static class Json_WebV5_GetSurveyResult {
        public long SurveyId;
        public String SurveyName;
        public long SurveyVersion;
        public boolean IsDemoSurvey;
        public boolean SurveyIsPurchased;
        /**
         * ScreenIdFirst, each screen's ScreenIdNext and each transition's ScreenIdFrom and
         * ScreenIdTo are ids, so following them needs a lookup over Screens by ScreenId.
         */
        public long ScreenIdFirst;
        public long SurveyThemeId;
        public boolean SurveyTestMode;
        public List<Json_WebV5_SelectList> SelectLists;
        public List<Json_WebV5_Screen> Screens;
        public List<Json_WebV5_SurveyOption> SurveyOptions;
        public Json_WebV5_IdleTimeout IdleTimeout;
    }

    public static class Json_WebV5_Screen {
        public String type;
        public long ScreenId;
        public long ThemeClassId;
        public long QuestionNumber;
        public boolean NextScreenIsLinked;
        public String ScreenInstruction;
        public String ScreenText;
        public String ScreenTypeRefCode;
        public long ScreenIdNext;
        public List<Json_WebV5_Question> Questions;
        public List<Json_WebV5_Answer> Answers;
        public List<Json_WebV5_ScreenOption> ScreenOptions;
    }

    public static class Json_WebV5_Question {
        public long QuestionId;
        public String QuestionText;
    }

    public static class Json_WebV5_Answer {
        public long AnswerId;
        public long ThemeClassId;
        public long AnswerOrder;
        public String AnswerText;
        public String AnswerImageUrl;
    }

    public static class Json_WebV5_ScreenOption {
        public String ScreenOptionRefCode;
        public String ScreenOptionValueText;
    }

    public static class Json_WebV5_SurveyOption {
        public String SurveyOptionRefCode;
        public String SurveyOptionValueText;
    }
    
    public static class Json_WebV5_IdleTimeout {
        /**
         * These short fields hold at most 32767, so a timeout over 32767 seconds (about 9 hours 6
         * minutes) cannot be held here.
         */
        public short InactivitySeconds;
        public short WarningSeconds;
        public boolean SavePartialResponse;
        public boolean AllowDeviceToOverrideInactivityTimeout;
    }

    public static class Json_WebV5_SelectList {
        public long Id;
        public String Name;
        public long Version;
        public List<Json_WebV5_SelectListItem> Items;
    }

    public static class Json_WebV5_SelectListItem {
        public String Name;
        /**
         * An item may hold its own Items list, so a select list is a tree of any depth.
         */
        public List<Json_WebV5_SelectListItem> Items;
    }




    public static class Json_WebV5_GetSurveyFlow {
        public long SurveyId;
        public String DeviceIdentifier;
        public boolean IsDemoSurvey;
    }

    public static class Json_WebV5_GetSurveyFlowResponse {
        /**
         * Unlike the other two responses, d here is a list itself, not a single result object.
         */
        public List<Json_WebV5_Transition> d;
    }

    public static class Json_WebV5_Transition {
        public long TransitionId;
        public long ScreenIdFrom;
        public long ScreenIdTo;
        public String TransitionTypeRefCode;
        public long NodeIdRoot;
        /**
         * Nodes is a flat list, and NodeIdRoot, NodeIdLeft and NodeIdRight refer into it by
         * NodeId, so the tree is rebuilt by id lookup.
         */
        public List<Json_WebV5_Node> Nodes;
    }

    public static class Json_WebV5_Node {
        public long NodeId;
        public long NodeIdLeft;
        public long NodeIdRight;
        public String NodeTypeRefCode;
        public long NodeValue;
    }




    public static class Json_WebV5_GetSurveyTheme {
        public long SurveyId;
        public String DeviceIdentifier;
        public boolean IsDemoSurvey;
    }

    public static class Json_WebV5_GetSurveyThemeResponse {
        public Json_WebV5_GetSurveyThemeResult d;
    }

    public static class Json_WebV5_GetSurveyThemeResult {
        public long SurveyThemeId;
        public String SurveyThemeName;
        /**
         * ThemeClassId values on screens and answers match the ThemeClassId of an entry in
         * ThemeClasses.
         */
        public long ThemeClassId;
        public List<Json_WebV5_ThemeClass> ThemeClasses;
    }

    public static class Json_WebV5_ThemeClass {
        public long ThemeClassId;
        public List<Json_WebV5_Element> Elements;
    }

    public static class Json_WebV5_Element {
        public String ElementRefCode;
        public List<Json_WebV5_Attribute> Attributes;
    }

    public static class Json_WebV5_Attribute {
        public String AttributeRefCode;
        public String AttributeValue;
    }


}
