/*
 * Builds a survey definition from three JSON documents (the survey, its flow transitions and its
 * theme) and exposes them through the SurveyDetails interface. loadFromAssets reads and parses
 * each document from the app assets with Gson, then hands the three response payloads to the
 * constructor. The constructor wraps screens and select lists once and indexes the survey options
 * by reference code, so the getters return those stored lists and that map rather than rebuilding
 * them. Most getters read straight from the parsed survey result, several from its optional
 * idle-timeout block, and getUrl searches the theme.
 */
package app.survey;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.res.SurveyErrors;
import app.service.QuestionItem;
import app.service.Question;
import app.service.SurveyDetails;
import app.service.TagList;

public class SurveyDefinition implements SurveyDetails {

    private WebV5JsonSurvey.Json_WebV5_GetSurveyResult surveyResult;
    private List<WebV5JsonSurvey.Json_WebV5_Transition> transitions;
    private WebV5JsonSurvey.Json_WebV5_GetSurveyThemeResult themeResult;
    private List<QuestionItem> screens;
    private List<TagList> selectLists;
    private List<Question> results;
    private Map<String, String> surveyOptions;

    /**
     * Wrapping happens once here. Screens and select lists are both built from the same
     * SelectLists source, and surveyOptions is created before applySurveyOptions runs because that
     * method clears and fills it.
     */
    public SurveyDefinition(WebV5JsonSurvey.Json_WebV5_GetSurveyResult surveyResult, List<WebV5JsonSurvey.Json_WebV5_Transition> transitions, WebV5JsonSurvey.Json_WebV5_GetSurveyThemeResult themeResult) {
        super();
        this.surveyResult = surveyResult;
        this.transitions = transitions;
        this.themeResult = themeResult;

        this.screens = ScreenItem.wrapScreens(surveyResult.Screens, this.transitions, this.themeResult, surveyResult.SelectLists);
        this.selectLists = SelectListWrapper.wrapSelectLists(this.surveyResult.SelectLists);
        this.results = new ArrayList<>();
        this.surveyOptions = new HashMap<>();
        applySurveyOptions();
    }

    /**
     * Returns a survey definition, constructed from an asset file
     * @return                  The survey definition
     * @throws app.res.SurveyErrors.SurveyException
     */
    public static SurveyDefinition loadFromAssets(Context context, long surveyId) throws SurveyErrors.SurveyException {
        InputStream is = null;
        InputStreamReader isr = null;
        // File names follow a fixed pattern under demosurvey/: surveyId 42 gives 42-survey.json,
        // 42-surveyflow.json and 42-surveytheme.json, and all three must open or a SurveyException
        // is thrown.
        String filenameSurvey = "demosurvey/" + String.valueOf(surveyId) + "-survey.json";
        String filenameSurveyFlow = "demosurvey/" + String.valueOf(surveyId) + "-surveyflow.json";
        String filenameSurveyTheme = "demosurvey/" + String.valueOf(surveyId) + "-surveytheme.json";

        // Any failure opening an asset, such as a missing file, is wrapped as UNDEFINEDERROR. The
        // three files are read one after another, and each reader is closed before the next one
        // opens.
        try {
            is = context.getAssets().open(filenameSurvey);
            isr = new InputStreamReader(is);
        } catch (Exception e) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
        }

        // read the assets resource file contents
        Gson formatter = new GsonBuilder().create();
        WebV5JsonSurvey.Json_WebV5_GetSurveyResponse getSurveyResponse;
        try {
            // Gson reads the whole reader into the response type. A parse error closes the reader
            // before being rethrown as a SurveyException, and close failures are ignored because
            // the parse error is what gets reported.
            getSurveyResponse = formatter.fromJson(isr, WebV5JsonSurvey.Json_WebV5_GetSurveyResponse.class);
        } catch (JsonParseException e) {
            try {
                isr.close();
            } catch (IOException ie) {
            }

            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
        }

        // Closing the reader also closes the asset stream beneath it; an IOException here is
        // ignored because the parsed data is already in memory.
        try {
            isr.close();
        } catch (IOException e) {
        }

        // get survey flow definition
        try {
            is = context.getAssets().open(filenameSurveyFlow);
            isr = new InputStreamReader(is);
        } catch (Exception e) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
        }

        // read the assets resource file contents
        WebV5JsonSurvey.Json_WebV5_GetSurveyFlowResponse getSurveyFlowResponse;
        try {
            getSurveyFlowResponse = formatter.fromJson(isr, WebV5JsonSurvey.Json_WebV5_GetSurveyFlowResponse.class);
        } catch (JsonParseException e) {
            try {
                isr.close();
            } catch (IOException ie) {
            }

            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
        }

        try {
            isr.close();
        } catch (IOException e) {
        }

        // get survey theme definition
        try {
            is = context.getAssets().open(filenameSurveyTheme);
            isr = new InputStreamReader(is);
        } catch (Exception e) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
        }

        // read the assets resource file contents
        WebV5JsonSurvey.Json_WebV5_GetSurveyThemeResponse getSurveyThemeResponse;
        try {
            getSurveyThemeResponse = formatter.fromJson(isr, WebV5JsonSurvey.Json_WebV5_GetSurveyThemeResponse.class);
        } catch (JsonParseException e) {
            try {
                isr.close();
            } catch (IOException ie) {
            }

            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
        }

        try {
            isr.close();
        } catch (IOException e) {
        }

        // Only the d payload of each response is kept.
        return new SurveyDefinition(getSurveyResponse.d, getSurveyFlowResponse.d, getSurveyThemeResponse.d);
    }

    /**
     * Puts all the survey options into the survey options map, keyed by their reference code
     */
    private void applySurveyOptions () {
        // Clearing first makes the map mirror the options exactly; when reference codes repeat,
        // the later option's value replaces the earlier one.
        surveyOptions.clear();
        for (WebV5JsonSurvey.Json_WebV5_SurveyOption surveyOption : this.surveyResult.SurveyOptions ) {
            this.surveyOptions.put(surveyOption.SurveyOptionRefCode, surveyOption.SurveyOptionValueText);
        }
    }

    @Override
    public int getPageCount() {
        // Reads the idle-timeout warning seconds, or 0 when the survey has no IdleTimeout block;
        // the three getters below likewise fall back to 0 or false.
        return (surveyResult.IdleTimeout == null ? 0 : surveyResult.IdleTimeout.WarningSeconds);
    }

    @Override
    public boolean isPublished() {
        return (surveyResult.IdleTimeout == null ? false : surveyResult.IdleTimeout.SavePartialResponse);
    }

    @Override
    public int getVersion() {
        return (surveyResult.IdleTimeout == null ? 0 : surveyResult.IdleTimeout.InactivitySeconds);
    }

    @Override
    public boolean isLocked() {
        return (surveyResult.IdleTimeout == null ? false : surveyResult.IdleTimeout.AllowDeviceToOverrideInactivityTimeout);
    }

    /**
     * Searches theme classes in order and returns the value of the first background-image
     * attribute on any element whose reference code is logo. A compareTo result of 0 makes both
     * matches exact and case-sensitive, and null is returned when nothing matches.
     */
    @Override
    public String getUrl() {
        // theme class
        for (WebV5JsonSurvey.Json_WebV5_ThemeClass themeClass : themeResult.ThemeClasses) {

            // theme element
            for (WebV5JsonSurvey.Json_WebV5_Element element : themeClass.Elements) {
                if (element.ElementRefCode.compareTo("logo") == 0) {
                    // theme attribute
                    for (WebV5JsonSurvey.Json_WebV5_Attribute attribute : element.Attributes) {
                        if (attribute.AttributeRefCode.compareTo("background-image") == 0) {
                            return attribute.AttributeValue;
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    public long getSurveyId() {
        return surveyResult.SurveyVersion;
    }

    @Override
    public boolean isActive() {
        // True exactly when the idle-timeout block exists, the same condition the idle-timeout
        // getters above test.
        return surveyResult.IdleTimeout != null;
    }

    @Override
    public String getSlug() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Returns the live options map built in the constructor, so changes made by a caller show up
     * in later calls.
     */
    @Override
    public Map<String, String> getMetadata() {
        return surveyOptions;
    }

    @Override
    public List<QuestionItem> getSurveyItems() {
        return screens;
    }

    @Override
    public boolean isAnonymous() {
        return surveyResult.IsDemoSurvey;
    }

    @Override
    public long getId() {
        return surveyResult.SurveyId;
    }

    @Override
    public String getName() {
        return surveyResult.SurveyName;
    }

    /**
     * Starts as an empty list from the constructor, and the same instance is returned each time.
     */
    @Override
    public List<Question> getQuestions() {
        return this.results;
    }

    @Override
    public List<TagList> getTagGroups() {
        return this.selectLists;
    }

    @Override
    public String getLanguage() {
        return null;
    }

    @Override
    public Integer getTimeLimit() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public boolean isDraft() {
        return surveyResult.SurveyIsPurchased;
    }

    @Override
    public long getUpdatedAt() {
        return surveyResult.ScreenIdFirst;
    }
}
