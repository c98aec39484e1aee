/*
 * Adapts a survey model to SurveyDetails, wrapping its screens, legacy select lists and rules into
 * interface lists once at construction. The constructor also writes the survey language into the
 * model's own options map under the SurveyLanguage setting key, so getMetadata returns that entry
 * alongside the server-supplied options. The kiosk-mode getters read optional settings and fall
 * back to false or 0 when kiosk mode or the setting is absent. The other getters return model
 * fields on each call.
 */
package app.survey.wrap;

import com.teltaria.engine.net.service.model.json.ApiV2JsonSurvey;

import survey.model.SettingKeyLookup;
import survey.model.SurveySetting;

import app.service.Question;
import app.service.QuestionItem;
import app.service.SurveyDetails;
import app.service.TagList;

import java.util.List;
import java.util.Map;

public class SurveyWrapper implements SurveyDetails
{
    private ApiV2JsonSurvey.Json_ApiV2_SurveyModel survey;
    private List<QuestionItem> screens;
    private List<TagList> selectLists;
    private List<Question> rules;

    public SurveyWrapper(ApiV2JsonSurvey.Json_ApiV2_SurveyModel value)
    {
        survey = value;
        this.screens = ScreenWrapper.wrapScreens(this.survey.screens);
        this.selectLists = SelectListWrapper.wrapSelectLists(survey.selectListsLegacy);
        // This changes the shared options map and needs it to be non-null; any existing entry
        // under the same key is replaced by the current language.
        survey.options.put(SettingKeyLookup.nameOf(SurveySetting.Key.SurveyLanguage), survey.language);
        this.rules = RuleWrapper.wrapRules(survey.rules);
    }


    @Override
    public boolean isActive()
    {
        // Without kiosk settings, the survey reports as inactive.
        if(survey.kioskMode == null) return false;
        return survey.kioskMode.enabled;
    }

    @Override
    public int getPageCount()
    {
        int count = 0;
        // Returns the idle warning seconds, or 0 when kiosk mode or that value is absent; for
        // example, 30 gives 30.
        if(survey.kioskMode != null && survey.kioskMode.idleTimeoutWarningSeconds != null) count = survey.kioskMode.idleTimeoutWarningSeconds;
        return count;
    }



    @Override
    public boolean isPublished()
    {
        boolean persist = false;
        if(survey.kioskMode != null && survey.kioskMode.savePartialResponsesOnIdleTimeout != null) persist = survey.kioskMode.savePartialResponsesOnIdleTimeout;
        return persist;
    }

    @Override
    public int getVersion()
    {
        int version = 0;
        if(survey.kioskMode != null && survey.kioskMode.idleTimeoutInactivitySeconds != null) version = survey.kioskMode.idleTimeoutInactivitySeconds;
        return version;
    }

    @Override
    public boolean isLocked()
    {
        boolean lock = false;
        if(survey.kioskMode != null && survey.kioskMode.allowDeviceToOverrideIdleTimeout != null) lock = survey.kioskMode.allowDeviceToOverrideIdleTimeout;
        return lock;
    }

    @Override
    public String getDescription()
    {
        // An empty survey-data string is reported as null, so callers see one absent value for
        // both cases.
        if(survey.surveyData == null || survey.surveyData.length() == 0)
            return null;
        return survey.surveyData;
    }

    @Override
    public long getUpdatedAt()
    {
        // A missing first-screen id reads as 0.
        return survey.screenIdFirst == null? 0L : survey.screenIdFirst.longValue();
    }

    @Override
    public long getSurveyId()
    {
        return survey.version;
    }

    @Override
    public String getSlug()
    {
        return survey.dsusEndpoint;
    }

    @Override
    public String getTitle()
    {
        return survey.tag;
    }

    @Override
    public Map<String, String> getMetadata()
    {
        return survey.options;
    }

    @Override
    public List<QuestionItem> getSurveyItems()
    {
        return screens;
    }

    @Override
    public boolean isAnonymous()
    {
        return false;
    }

    @Override
    public long getId()
    {
        return survey.id;
    }

    @Override
    public String getName()
    {
        return survey.name;
    }

    @Override
    public List<Question> getQuestions()
    {
        return this.rules;
    }

    @Override
    public List<TagList> getTagGroups()
    {
        return selectLists;
    }

    @Override
    public String getLanguage()
    {
        return survey.dsusApiKey;
    }



    @Override
    public Integer getTimeLimit()
    {
        return survey.dsusApiVersion;
    }

    @Override
    public String getUrl()
    {
        return survey.footerImageUrl;
    }

    @Override
    public boolean isDraft()
    {
        // True whenever a published date is set, whatever its value.
        return survey.publishedDate != null;
    }

}
