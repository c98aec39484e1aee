package app.dsus;

import android.content.Context;

import com.google.gson.JsonParseException;
import com.teltaria.engine.net.service.model.json.DsusJsonResult.Json_Dsus_ResponseModel;

import java.io.IOException;
import java.io.InputStreamReader;

import app.http.Cancellation;
import app.http.Cancellation.CancelCheck;
import app.http.HttpResponse;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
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
import app.service.ToggleItem;
import app.service.ValidatedItem;
import app.survey.wrap.SurveyResultBuilder;
import app.survey.wrap.V2ServiceClient;

/**
 * The DsusV1 client: a survey's own result store (a V2 survey names it in dsusEndpoint). It only takes
 * results, posted as V2 result JSON to the endpoint itself, and answers with a Json_Dsus_ResponseModel.
 * Every other call fails with NETWORKCOMMUNICATIONERROR.
 */
public class DsusProvider extends V2ServiceClient {

    public DsusProvider(Context context, String endpoint) {
        super(context, endpoint, "DsusV1");
    }

    @Override
    public FlagItem createUpload(ClientSettings settings, CancelCheck check) throws SurveyException {
        if (!(settings instanceof SurveyResultBuilder)) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "Invalid request type");
        }
        checkConnection();
        String body = ApiRequests.toJson(((SurveyResultBuilder) settings).build());
        return new DsusResult(read(client.post(serverUrl, body, Cancellation.AcceptType.APPLICATION_JSON, 3, check)));
    }

    @Override
    public SelectableItem uploadObject(ServiceRecordWriter json, CancelCheck check) throws SurveyException {
        checkConnection();
        if (json == null || !json.isSealed()) {
            throw new SurveyException(ErrorCode.NETWORKCONNECTIONERROR, "Object writer is not sealed for transmission");
        }
        return new DsusResult(read(client.postFile(serverUrl, json.getTempFile(), Cancellation.AcceptType.APPLICATION_JSON, 3, check)));
    }

    @Override
    public SurveyPage fetchSurvey(EventSink sink, CancelCheck check) throws SurveyException {
        throw notOffered("GetDeviceProfile");
    }

    @Override
    public OptionalItem fetchProfile(String id, String key, CancelCheck check) throws SurveyException {
        throw notOffered("UpdateDeviceName");
    }

    @Override
    public ValidatedItem getQuestionnaire(String id, CancelCheck check) throws SurveyException {
        throw notOffered("RemoveDevice");
    }

    @Override
    public SurveyDetails getSurveyStatus(long id, String key, String value, CancelCheck check) throws SurveyException {
        throw notOffered("GetSurvey");
    }

    @Override
    public QuestionGroup getUser(long id, long surveyId, String key, CancelCheck check) throws SurveyException {
        throw notOffered("GetBaseline");
    }

    @Override
    public ToggleItem sendResponse(TextSink textSink, CancelCheck check) throws SurveyException {
        throw notOffered("AuthenticateDevice");
    }

    @Override
    public TextSink getSink() {
        throw notOffered("AuthenticateDevice");
    }

    @Override
    public EventSink getEventSink() {
        throw notOffered("GetDeviceProfile");
    }

    // Reads the service's answer; an empty or unreadable one is a communication error
    private static Json_Dsus_ResponseModel read(HttpResponse response) throws SurveyException {
        if (!response.hasContent()) {
            response.close();
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, new Exception("Response is empty"));
        }
        Json_Dsus_ResponseModel model;
        InputStreamReader reader = response.getReader();
        try {
            model = ApiRequests.fromJson(reader, Json_Dsus_ResponseModel.class);
        } catch (JsonParseException e) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, e);
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
            response.close();
        }
        if (model == null) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, new Exception("Server returned an invalid response"));
        }
        return model;
    }
}
