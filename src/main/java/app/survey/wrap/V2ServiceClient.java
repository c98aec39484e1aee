package app.survey.wrap;

import android.content.Context;

import app.http.Cancellation;
import app.http.HttpClientFactory;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.service.ClientSettings;
import app.service.ServiceClient;
import app.service.ServiceRecordWriter;

/**
 * What the two clients that send V2 result JSON (XSurveyProvider, DsusProvider) share: the connection to the
 * service's url, the V2 result builder and writer, and the error for a call the service does not offer.
 */
public abstract class V2ServiceClient extends ServiceClient {

    private final String serviceName;
    protected String serverUrl;
    protected Cancellation client;

    protected V2ServiceClient(Context context, String serverUrl, String serviceName) {
        this.serviceName = serviceName;
        this.serverUrl = serverUrl;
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

    @Override
    public ClientSettings getSettings() {
        return new SurveyResultBuilder();
    }

    @Override
    public ServiceRecordWriter getObjectWriter() {
        return new SurveyResultJsonWriter();
    }

    @Override
    public void close() {
        client.close();
        client = null;
    }

    protected void checkConnection() throws SurveyException {
        if (client == null) {
            throw new SurveyException(ErrorCode.NETWORKCONNECTIONERROR, new NullPointerException());
        }
    }

    protected SurveyException notOffered(String call) {
        return new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, call + " is not offered by " + serviceName);
    }
}
