/*
 * Abstract client for a survey service. The create factory picks an implementation by ServiceType,
 * and callers then use the abstract operations to fetch surveys, profiles, questionnaires, survey
 * status and users, to send responses and to upload objects. The eight methods that take a
 * CancelCheck all declare SurveyException. Accessors return the settings, the sinks, the
 * Cancellation network and a ServiceRecordWriter.
 */
package app.service;

import android.content.Context;
import app.dsus.DsusProvider;
import app.http.Cancellation;
import app.res.SurveyErrors;
import app.survey.SurveyApiClient;
import app.survey.wrap.XSurveyProvider;

public abstract class ServiceClient {

    public enum ServiceType {
        ServicesV5,
        xSurveyWebApiV2,
        DsusV1
    }

    /**
     * Each call builds a new client from the given context and app id, and nothing is cached. A
     * null serviceType throws NullPointerException at the switch.
     */
    public static ServiceClient create(Context context, String appId, ServiceType serviceType) {
        switch (serviceType) {
            case ServicesV5:
                return new SurveyApiClient(context, appId);
            case xSurveyWebApiV2:
                return new XSurveyProvider(context, appId);
            case DsusV1:
                return new DsusProvider(context, appId);
            // Reached only by a constant not listed above, and it returns null, so callers must
            // check the result.
            default:
                return null;
        }
    }

    public abstract SurveyPage fetchSurvey(EventSink sink, Cancellation.CancelCheck cancelCheck) throws SurveyErrors.SurveyException;

    public abstract OptionalItem fetchProfile(String id, String key, Cancellation.CancelCheck cancelCheck) throws SurveyErrors.SurveyException;

    public abstract void close();

    public abstract FlagItem createUpload(ClientSettings clientSettings, Cancellation.CancelCheck cancelCheck) throws SurveyErrors.SurveyException;

    public abstract EventSink getEventSink();

    public abstract Cancellation getNetwork();

    public abstract ServiceRecordWriter getObjectWriter();

    public abstract ValidatedItem getQuestionnaire(String id, Cancellation.CancelCheck cancelCheck) throws SurveyErrors.SurveyException;

    public abstract ClientSettings getSettings();

    public abstract TextSink getSink();

    public abstract SurveyDetails getSurveyStatus(long id, String key, String value, Cancellation.CancelCheck cancelCheck) throws SurveyErrors.SurveyException;

    public abstract QuestionGroup getUser(long id, long surveyId, String key, Cancellation.CancelCheck cancelCheck) throws SurveyErrors.SurveyException;

    public abstract ToggleItem sendResponse(TextSink textSink, Cancellation.CancelCheck cancelCheck) throws SurveyErrors.SurveyException;

    public abstract void setOffline(boolean offline);

    public abstract SelectableItem uploadObject(ServiceRecordWriter serviceRecordWriter, Cancellation.CancelCheck cancelCheck) throws SurveyErrors.SurveyException;
}
