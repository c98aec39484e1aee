/*
 * Implements ServiceClient against the survey web service. Each call posts a JSON body through
 * ApiRequests, using one HTTP client and a base URL, and wraps the response's d payload in an
 * adapter from this package. A missing response or payload becomes a SurveyException with
 * NETWORKCOMMUNICATIONERROR. The methods that take a TextSink, EventSink or ClientSettings accept
 * only the objects made by getSink, getEventSink and getSettings. Loading a survey takes three
 * posts in a fixed order. close releases the HTTP client and clears it, after which
 * getSurveyStatus fails with NETWORKCONNECTIONERROR.
 */
package app.survey;

import android.content.Context;

import com.teltaria.engine.net.service.model.json.WebV5JsonDevice.Json_WebV5_AuthenticateDevice;
import com.teltaria.engine.net.service.model.json.WebV5JsonDevice.Json_WebV5_AuthenticateDeviceResponse;
import com.teltaria.engine.net.service.model.json.WebV5JsonDevice.Json_WebV5_GetDeviceProfile;
import com.teltaria.engine.net.service.model.json.WebV5JsonDevice.Json_WebV5_GetDeviceProfileResponse;
import com.teltaria.engine.net.service.model.json.WebV5JsonDevice.Json_WebV5_RemoveDevice;
import com.teltaria.engine.net.service.model.json.WebV5JsonDevice.Json_WebV5_RemoveDeviceResponse;
import com.teltaria.engine.net.service.model.json.WebV5JsonDevice.Json_WebV5_UpdateDeviceName;
import com.teltaria.engine.net.service.model.json.WebV5JsonDevice.Json_WebV5_UpdateDeviceNameResponse;
import com.teltaria.engine.net.service.model.json.WebV5JsonResult.Json_WebV5_UploadResults;
import com.teltaria.engine.net.service.model.json.WebV5JsonResult.Json_WebV5_UploadResultsResponse;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_GetSurvey;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_GetSurveyFlow;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_GetSurveyFlowResponse;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_GetSurveyResponse;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_GetSurveyTheme;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_GetSurveyThemeResponse;

import app.http.Cancellation;
import app.http.Cancellation.CancelCheck;
import app.http.HttpClientFactory;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.service.ApiRequests;
import app.service.ClientSettings;
import app.service.EventSink;
import app.service.FlagItem;
import app.service.OptionalItem;
import app.service.QuestionGroup;
import app.service.SelectableItem;
import app.service.ServiceClient;
import app.service.ServiceRecordWriter;
import app.service.SurveyDetails;
import app.service.SurveyPage;
import app.service.TextSink;
import app.service.ToggleItem;
import app.service.ValidatedItem;

public class SurveyApiClient extends ServiceClient {

    private String serverUrl;
    /**
     * Shared by every request. close sets it to null.
     */
    private Cancellation client;

    public SurveyApiClient(Context context, String serverUrl) {
        this.serverUrl = serverUrl;
        // The HTTP client comes from HttpClientFactory with the given context; the base URL is
        // kept unchanged for every post.
        this.client = HttpClientFactory.create(context);
    }

    @Override
    public void setOffline(boolean offline) {
        client.setOffline(offline);
    }

    @Override
    public Cancellation getNetwork() {
        return client;
    }

    /**
     * Posts an UpdateDeviceName body holding the identifier, with the second argument sent as the
     * device name.
     */
    @Override
    public OptionalItem fetchProfile(String deviceIdentifier, String applicationVersion, CancelCheck check) throws SurveyException {
        Json_WebV5_UpdateDeviceName body = new Json_WebV5_UpdateDeviceName();
        body.DeviceIdentifier = deviceIdentifier;
        body.DeviceName = applicationVersion;
        Json_WebV5_UpdateDeviceNameResponse response =
                ApiRequests.postObject(client, serverUrl, UPDATE_DEVICE_NAME_ENDPOINT, body, Json_WebV5_UpdateDeviceNameResponse.class, check);
        // Both the response and its d payload must be present. An empty body and a body without d
        // throw the same exception.
        if (response != null && response.d != null) {
            return new UpdateDeviceNameResult(response.d);
        }
        throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR,
                new Exception("Server returned an invalid response"));
    }

    @Override
    public ToggleItem sendResponse(TextSink request, CancelCheck check) throws SurveyException {
        // Any other TextSink implementation is refused before anything is sent.
        if (!(request instanceof AuthenticateDeviceRequest)) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "Invalid request type");
        }
        Json_WebV5_AuthenticateDevice authenticateDeviceRequest = null;
        // Any exception while getting the request body is rethrown as NETWORKCOMMUNICATIONERROR,
        // keeping it as the cause.
        try {
            authenticateDeviceRequest = ((AuthenticateDeviceRequest) request).getRequest();
        } catch (Exception e) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, e);
        }
        Json_WebV5_AuthenticateDeviceResponse response =
                ApiRequests.postObject(client, serverUrl, AUTHENTICATE_DEVICE_ENDPOINT, authenticateDeviceRequest, Json_WebV5_AuthenticateDeviceResponse.class, check);
        if (response != null && response.d != null) {
            return new AuthenticateDeviceResult(response.d);
        }
        throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR,
                new Exception("Server returned an invalid response"));
    }

    /**
     * The only method that checks for a closed client before sending.
     */
    @Override
    public SurveyDetails getSurveyStatus(long surveyId, String deviceId, String deviceSecret, CancelCheck check) throws SurveyException {
        checkConnection();
        Json_WebV5_GetSurvey surveyRequest = new Json_WebV5_GetSurvey();
        surveyRequest.DeviceIdentifier = deviceId;
        surveyRequest.DeviceType = deviceSecret;
        surveyRequest.SurveyId = surveyId;
        // The survey is fetched first, because its IsDemoSurvey flag goes into the flow and theme
        // requests.
        Json_WebV5_GetSurveyResponse surveyResponse = ApiRequests.postObject(client, serverUrl, SURVEY_ENDPOINT, surveyRequest, Json_WebV5_GetSurveyResponse.class, check);
        // If any of the three posts fails, the method throws and the later posts are never sent.
        // The definition is built only when all three payloads exist.
        if (surveyResponse == null || surveyResponse.d == null) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR,
                    new Exception("Server returned an invalid response"));
        }
        Json_WebV5_GetSurveyFlow flowRequest = new Json_WebV5_GetSurveyFlow();
        flowRequest.DeviceIdentifier = deviceId;
        flowRequest.IsDemoSurvey = surveyResponse.d.IsDemoSurvey;
        flowRequest.SurveyId = surveyId;
        Json_WebV5_GetSurveyFlowResponse flowResponse =
                ApiRequests.postObject(client, serverUrl, SURVEY_FLOW_ENDPOINT, flowRequest, Json_WebV5_GetSurveyFlowResponse.class, check);
        if (flowResponse == null || flowResponse.d == null) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR,
                    new Exception("Server returned an invalid response"));
        }
        Json_WebV5_GetSurveyTheme themeRequest = new Json_WebV5_GetSurveyTheme();
        themeRequest.DeviceIdentifier = deviceId;
        themeRequest.IsDemoSurvey = surveyResponse.d.IsDemoSurvey;
        themeRequest.SurveyId = surveyId;
        Json_WebV5_GetSurveyThemeResponse themeResponse =
                ApiRequests.postObject(client, serverUrl, SURVEY_THEME_ENDPOINT, themeRequest, Json_WebV5_GetSurveyThemeResponse.class, check);
        if (themeResponse != null && themeResponse.d != null) {
            return new SurveyDefinition(surveyResponse.d, flowResponse.d, themeResponse.d);
        }
        throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR,
                new Exception("Server returned an invalid response"));
    }

    @Override
    public QuestionGroup getUser(long id, long userId, String page, CancelCheck check) {
        // Always returns null; no request is sent.
        return null;
    }

    /**
     * Posts the UploadResults body built by the SurveyResultBuilder from getSettings. Building
     * errors are wrapped like the other request types.
     */
    @Override
    public FlagItem createUpload(ClientSettings settings, CancelCheck check) throws SurveyException {
        if (!(settings instanceof SurveyResultBuilder)) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "Invalid request type");
        }
        Json_WebV5_UploadResults uploadResultsRequest = null;
        try {
            uploadResultsRequest = ((SurveyResultBuilder) settings).buildUploadResults();
        } catch (Exception e) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, e);
        }
        Json_WebV5_UploadResultsResponse response = ApiRequests.postObject(client, serverUrl, UPLOAD_RESULTS_ENDPOINT, uploadResultsRequest, Json_WebV5_UploadResultsResponse.class, check);
        if (response != null && response.d != null) {
            return new UploadResultAdapter(response.d);
        }
        throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR,
                new Exception("Server returned an invalid response"));
    }

    /**
     * Despite its name, this posts a RemoveDevice request for the identifier and returns the
     * removal result.
     */
    @Override
    public ValidatedItem getQuestionnaire(String deviceIdentifier, CancelCheck check) throws SurveyException {
        Json_WebV5_RemoveDevice removeDeviceRequest = new Json_WebV5_RemoveDevice();
        removeDeviceRequest.DeviceIdentifier = deviceIdentifier;
        Json_WebV5_RemoveDeviceResponse response =
                ApiRequests.postObject(client, serverUrl, REMOVE_DEVICE_ENDPOINT, removeDeviceRequest, Json_WebV5_RemoveDeviceResponse.class, check);
        if (response != null && response.d != null) {
            return new RemoveDeviceResult(response.d);
        }
        throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR,
                new Exception("Server returned an invalid response"));
    }

    /**
     * Posts the body filled through a GetDeviceProfileRequest from getEventSink and returns the
     * profile as a DeviceProfileResult.
     */
    @Override
    public SurveyPage fetchSurvey(EventSink request, CancelCheck check) throws SurveyException {
        if (!(request instanceof GetDeviceProfileRequest)) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "Invalid request type");
        }
        Json_WebV5_GetDeviceProfile getDeviceProfileRequest = null;
        try {
            getDeviceProfileRequest = ((GetDeviceProfileRequest) request).getRequest();
        } catch (Exception e) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, e);
        }
        Json_WebV5_GetDeviceProfileResponse response =
                ApiRequests.postObject(client, serverUrl, DEVICE_PROFILE_ENDPOINT, getDeviceProfileRequest, Json_WebV5_GetDeviceProfileResponse.class, check);
        if (response != null && response.d != null) {
            return new DeviceProfileResult(response.d);
        }
        throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR,
                new Exception("Server returned an invalid response"));
    }

    /**
     * Uses the same endpoint as createUpload but sends the writer's content through
     * ApiRequests.postFile and wraps the reply in UploadResultsResult instead.
     */
    @Override
    public SelectableItem uploadObject(ServiceRecordWriter json, CancelCheck check) throws SurveyException {
        Json_WebV5_UploadResultsResponse response =
                ApiRequests.postFile(client, serverUrl, UPLOAD_RESULTS_ENDPOINT, json, Json_WebV5_UploadResultsResponse.class, check);
        if (response != null && response.d != null) {
            return new UploadResultsResult(response.d);
        }
        throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR,
                new Exception("Server returned an invalid response"));
    }

    /**
     * Each call returns a new, empty request for sendResponse to accept.
     */
    @Override
    public TextSink getSink() {
        return new AuthenticateDeviceRequest();
    }

    @Override
    public EventSink getEventSink() {
        // Each call returns a new request for fetchSurvey.
        return new GetDeviceProfileRequest();
    }

    @Override
    public ClientSettings getSettings() {
        // Each call returns a new builder for createUpload.
        return new SurveyResultBuilder();
    }

    @Override
    public ServiceRecordWriter getObjectWriter() {
        return new SurveyResultJsonWriter();
    }

    @Override
    public void close() {
        // Nulling the client makes checkConnection fail on later survey loads.
        client.close();
        client = null;
    }

    private void checkConnection() throws SurveyException {
        if (client == null) {
            throw new SurveyException(ErrorCode.NETWORKCONNECTIONERROR, new NullPointerException());
        }
    }

    /**
     * Operation names passed with serverUrl to ApiRequests for each post.
     */
    protected static final String AUTHENTICATE_DEVICE_ENDPOINT = "AuthenticateDevice";
    protected static final String DEVICE_PROFILE_ENDPOINT = "GetDeviceProfile";
    protected static final String REMOVE_DEVICE_ENDPOINT = "RemoveDevice";
    protected static final String UPDATE_DEVICE_NAME_ENDPOINT = "UpdateDeviceName";
    protected static final String UPLOAD_RESULTS_ENDPOINT = "UploadResults";
    protected static final String SURVEY_ENDPOINT = "GetSurvey";
    protected static final String SURVEY_FLOW_ENDPOINT = "GetSurveyFlow";
    protected static final String SURVEY_THEME_ENDPOINT = "GetSurveyTheme";
    /**
     * Node type code that marks an answer value on a transition, used by AnswerItem and
     * ScreenItem.
     */
    protected static final String VALUE_REF_CODE = "value";
    /**
     * Element code that ScreenItem.getHint looks for in the theme.
     */
    protected static final String ELEMENT_REF_CODE = "informationimage";
}
