package app.survey.wrap;

import android.content.Context;
import android.net.Uri;

import com.teltaria.engine.net.service.model.json.ApiV2JsonBaseline.Json_ApiV2_ResultBaselineModel;
import com.teltaria.engine.net.service.model.json.ApiV2JsonDevice.Json_ApiV2_DeviceBaselineReference;
import com.teltaria.engine.net.service.model.json.ApiV2JsonDevice.Json_ApiV2_DeviceProfileModel;
import com.teltaria.engine.net.service.model.json.ApiV2JsonDevice.Json_ApiV2_DeviceStateModel;
import com.teltaria.engine.net.service.model.json.ApiV2JsonDevice.Json_ApiV2_DeviceSurveyReference;
import com.teltaria.engine.net.service.model.json.ApiV2JsonDevice.Json_ApiV2_DeviceSurveyStateReference;
import com.teltaria.engine.net.service.model.json.ApiV2JsonDevice.Json_ApiV2_GetDeviceProfileModel;
import com.teltaria.engine.net.service.model.json.ApiV2JsonResult.Json_ApiV2_StoreResultResponseModel;
import com.teltaria.engine.net.service.model.json.ApiV2JsonSurvey.Json_ApiV2_SurveyModel;

import java.util.ArrayList;
import java.util.List;

import app.http.Cancellation;
import app.http.Cancellation.CancelCheck;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.service.AnswerOption;
import app.service.ApiRequests;
import app.service.ClientSettings;
import app.service.EventSink;
import app.service.FlagItem;
import app.service.OptionalItem;
import app.service.QuestionGroup;
import app.service.SelectableItem;
import app.service.ServiceRecordWriter;
import app.service.SurveyDetails;
import app.service.SurveyPage;
import app.service.TextSink;
import app.service.TimeRange;
import app.service.TimestampRecord;
import app.service.ToggleItem;
import app.service.ValidatedItem;

/**
 * The xSurvey WebApiV2 client (the V2 twin of app.survey.SurveyApiClient). It offers the calls that the
 * ApiV2 JSON models describe: device profile, survey, baseline and result upload. Device authentication,
 * removal and renaming have no V2 model and fail with NETWORKCOMMUNICATIONERROR.
 * The relative paths below are this client's own: no V2 path is given anywhere else.
 */
public class XSurveyProvider extends V2ServiceClient {

    public XSurveyProvider(Context context, String serverUrl) {
        super(context, serverUrl, "xSurvey WebApiV2");
    }

    @Override
    public OptionalItem fetchProfile(String deviceIdentifier, String deviceName, CancelCheck check) throws SurveyException {
        throw notOffered("UpdateDeviceName");
    }

    @Override
    public TextSink getSink() {
        throw notOffered("AuthenticateDevice");
    }

    @Override
    public ToggleItem sendResponse(TextSink request, CancelCheck check) throws SurveyException {
        throw notOffered("AuthenticateDevice");
    }

    @Override
    public ValidatedItem getQuestionnaire(String deviceIdentifier, CancelCheck check) throws SurveyException {
        throw notOffered("RemoveDevice");
    }

    @Override
    public SurveyPage fetchSurvey(EventSink request, CancelCheck check) throws SurveyException {
        if (!(request instanceof DeviceProfileRequest)) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "Invalid request type");
        }
        Json_ApiV2_DeviceProfileModel response = ApiRequests.postObject(client, serverUrl, DEVICE_PROFILE_ENDPOINT,
                ((DeviceProfileRequest) request).getRequest(), Json_ApiV2_DeviceProfileModel.class, check);
        return new DeviceProfileWrapper(response);
    }

    @Override
    public SurveyDetails getSurveyStatus(long surveyId, String deviceId, String deviceType, CancelCheck check) throws SurveyException {
        checkConnection();
        String service = SURVEY_ENDPOINT + "/" + surveyId + "?deviceIdentifier=" + Uri.encode(deviceId)
                + "&deviceType=" + Uri.encode(deviceType);
        Json_ApiV2_SurveyModel response = ApiRequests.getObject(client, serverUrl, service, Json_ApiV2_SurveyModel.class, check);
        if (response != null) {
            return new SurveyWrapper(response);
        }
        throw invalidResponse();
    }

    @Override
    public QuestionGroup getUser(long baselineId, long surveyId, String deviceIdentifier, CancelCheck check) throws SurveyException {
        checkConnection();
        String service = BASELINE_ENDPOINT + "/" + baselineId + "?surveyId=" + surveyId
                + "&deviceIdentifier=" + Uri.encode(deviceIdentifier);
        Json_ApiV2_ResultBaselineModel response = ApiRequests.getObject(client, serverUrl, service, Json_ApiV2_ResultBaselineModel.class, check);
        if (response != null) {
            return new BaselineWrapper(response);
        }
        throw invalidResponse();
    }

    @Override
    public FlagItem createUpload(ClientSettings settings, CancelCheck check) throws SurveyException {
        if (!(settings instanceof SurveyResultBuilder)) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "Invalid request type");
        }
        Json_ApiV2_StoreResultResponseModel response = ApiRequests.postObject(client, serverUrl, RESULT_ENDPOINT,
                ((SurveyResultBuilder) settings).build(), Json_ApiV2_StoreResultResponseModel.class, check);
        return new StoreResponseWrapper(response);
    }

    @Override
    public SelectableItem uploadObject(ServiceRecordWriter json, CancelCheck check) throws SurveyException {
        final Json_ApiV2_StoreResultResponseModel response =
                ApiRequests.postFile(client, serverUrl, RESULT_ENDPOINT, json, Json_ApiV2_StoreResultResponseModel.class, check);
        if (response == null) {
            throw invalidResponse();
        }
        final StoreResponseWrapper wrapper = new StoreResponseWrapper(response);
        return new SelectableItem() {
            @Override
            public String getName() {
                return wrapper.getName();
            }

            @Override
            public boolean isSelected() {
                return response.success;
            }
        };
    }

    @Override
    public EventSink getEventSink() {
        return new DeviceProfileRequest();
    }

    private static SurveyException invalidResponse() {
        return new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, new Exception("Server returned an invalid response"));
    }

    // Builds a V2 device profile request (same field mapping as app.survey.GetDeviceProfileRequest);
    // each logSample reports the state of one survey held on the device
    public static class DeviceProfileRequest implements EventSink {

        private Json_ApiV2_GetDeviceProfileModel request = new Json_ApiV2_GetDeviceProfileModel();

        public DeviceProfileRequest() {
            request.deviceState = new Json_ApiV2_DeviceStateModel();
            request.deviceState.surveys = new ArrayList<>();
            request.deviceState.baselines = new ArrayList<>();
        }

        @Override
        public void logName(String name) {
            request.deviceIdentifier = name;
        }

        @Override
        public void logMessage(String message) {
            request.deviceType = message;
        }

        @Override
        public void logAction(String action) {
            request.deviceOS = action;
        }

        @Override
        public void logScreen(String screen) {
            request.deviceLanguage = screen;
        }

        @Override
        public void logCategory(String category) {
            request.applicationVersionNumber = category;
        }

        @Override
        public void logTarget(String target) {
            request.deviceName = target;
        }

        @Override
        public void logSource(String source) {
            request.deviceLocale = source;
        }

        @Override
        public void logSample(long surveyId, long surveyVersion, boolean isOnDevice, int resultCount) {
            Json_ApiV2_DeviceSurveyStateReference state = new Json_ApiV2_DeviceSurveyStateReference();
            state.surveyId = surveyId;
            state.surveyVersion = surveyVersion;
            state.isOnDevice = isOnDevice;
            state.resultCount = resultCount;
            request.deviceState.surveys.add(state);
        }

        public Json_ApiV2_GetDeviceProfileModel getRequest() {
            return request;
        }
    }

    // Wraps a V2 device profile: surveys as (id, version) ranges, baselines as records
    private static class DeviceProfileWrapper implements SurveyPage {

        private Json_ApiV2_DeviceProfileModel profile;
        private List<TimeRange> surveys = new ArrayList<>();
        private List<TimestampRecord> baselines = new ArrayList<>();

        DeviceProfileWrapper(Json_ApiV2_DeviceProfileModel profile) {
            this.profile = profile;
            if (profile.surveys != null) {
                for (final Json_ApiV2_DeviceSurveyReference s : profile.surveys) {
                    surveys.add(new TimeRange() {
                        @Override
                        public long getEnd() {
                            return s.surveyVersion;
                        }

                        @Override
                        public long getStart() {
                            return s.surveyId;
                        }
                    });
                }
            }
            if (profile.baselines != null) {
                for (final Json_ApiV2_DeviceBaselineReference b : profile.baselines) {
                    baselines.add(new TimestampRecord() {
                        @Override
                        public long getDuration() {
                            return b.surveyId;
                        }

                        @Override
                        public long getEndTime() {
                            return b.surveyVersion;
                        }

                        @Override
                        public long getStartTime() {
                            return b.baselineId;
                        }
                    });
                }
            }
        }

        @Override
        public String getDescription() {
            return profile.companyIdentifier;
        }

        @Override
        public List<TimeRange> getRanges() {
            return surveys;
        }

        @Override
        public List<TimestampRecord> getRecords() {
            return baselines;
        }

        @Override
        public String getSubtitle() {
            return profile.deviceName;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public boolean isComplete() {
            return profile.deviceIsRegistered;
        }
    }

    // Wraps a V2 result baseline: its screen results are the items
    private static class BaselineWrapper implements QuestionGroup {

        private Json_ApiV2_ResultBaselineModel baseline;
        private List<AnswerOption> items;

        BaselineWrapper(Json_ApiV2_ResultBaselineModel baseline) {
            this.baseline = baseline;
            this.items = BaselineResultWrapper.wrapBaselineResults(baseline.screenResultBaselines);
        }

        @Override
        public String getDescription() {
            return baseline.baselineName;
        }

        @Override
        public long getId() {
            return baseline.id;
        }

        @Override
        public String getTitle() {
            return baseline.baselineIdentifier;
        }

        @Override
        public long getPosition() {
            return baseline.surveyId;
        }

        @Override
        public List<AnswerOption> getItems() {
            return items;
        }
    }

    protected static final String DEVICE_PROFILE_ENDPOINT = "device/profile";
    protected static final String SURVEY_ENDPOINT = "surveys";
    protected static final String BASELINE_ENDPOINT = "baselines";
    protected static final String RESULT_ENDPOINT = "results";
}
