/*
 * Performs JSON calls over a Cancellation connection. getObject sends a GET, postObject serializes
 * a body and POSTs it, and postFile uploads the temp file of a sealed ServiceObjectWriter. Each
 * builds the URL as url + "/" + service, asks for JSON with the argument 3 and the caller's cancel
 * check, then parses the response with Gson into the requested class. A SurveyException from the
 * request is logged and rethrown. A null connection, an empty response or a JSON syntax error
 * becomes a SurveyException, and once a response exists it is closed before these throws.
 */
package app.service;

import app.http.Cancellation;
import app.http.HttpResponse;
import app.res.SurveyErrors;
import app.res.SurveyLog;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class ApiRequests {
    /**
     * Builds a new Gson with default settings on each call, and a JsonSyntaxException from
     * malformed input reaches the caller.
     */
    public static <T> T fromJson(Reader json, Class<T> type) {
        return new GsonBuilder().create().fromJson(json, type);
    }

    public static String toJson(Object value) {
        return new GsonBuilder().create().toJson(value);
    }

    /**
     * Unlike postObject, a null parse result is returned as is.
     */
    public static <T> T getObject(Cancellation httpConnection, String url, String service, Class<T> returnType, Cancellation.CancelCheck cancelCheck) throws SurveyErrors.SurveyException {
        T object;
        // A null connection is reported as NETWORKCONNECTIONERROR wrapping a NullPointerException
        // before any request is built.
        if (httpConnection == null) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCONNECTIONERROR, new NullPointerException());
        }
        // Example: url "base" and service "items" give "base/items".
        String requestString = url + "/" + service;
        HttpResponse httpResponse;
        try {
            // The JSON accept type and the argument 3 are passed to get unchanged, together with
            // the caller's cancel check.
            httpResponse = httpConnection.get(requestString, Cancellation.AcceptType.APPLICATION_JSON, 3, cancelCheck);
        } catch (SurveyErrors.SurveyException e) {
            SurveyLog.logError(ApiRequests.class, "Failure performing get");
            throw e;
        }
        // The response is closed before the throw, so an empty reply does not leave it open.
        if (!httpResponse.hasContent()) {
            SurveyLog.logError(ApiRequests.class, "Response from network connection has no content");
            httpResponse.close();
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, new Exception("Response is empty"));
        }
        InputStreamReader streamReader = httpResponse.getReader();
        try {
            // A syntax error closes the response and is rethrown as NETWORKCOMMUNICATIONERROR.
            object = fromJson(streamReader, returnType);
        } catch (JsonSyntaxException e) {
            httpResponse.close();
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
        }
        // A failure while closing the reader is only logged, because the object has already been
        // parsed.
        try {
            streamReader.close();
        } catch (IOException e) {
            SurveyLog.logException(ApiRequests.class, e);
        }
        httpResponse.close();
        return object;
    }

    /**
     * Serializes requestObject to JSON, logs the body at debug level and POSTs it. Unlike the
     * other two methods, it rejects a null result.
     */
    public static <T> T postObject(Cancellation httpConnection, String url, String service, Object requestObject, Class<T> returnType, Cancellation.CancelCheck cancelCheck) throws SurveyErrors.SurveyException {
        T object;
        if (httpConnection == null) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCONNECTIONERROR, new NullPointerException());
        }
        String requestString;
        try {
            // A JsonIOException from serialization becomes NETWORKCOMMUNICATIONERROR before any
            // request is sent.
            requestString = toJson(requestObject);
        } catch (JsonIOException e) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
        }
        SurveyLog.logDebug(ApiRequests.class, requestString);
        String reqURL = url + "/" + service;
        HttpResponse httpResponse;
        try {
            httpResponse = httpConnection.post(reqURL, requestString, Cancellation.AcceptType.APPLICATION_JSON, 3, cancelCheck);
        } catch (SurveyErrors.SurveyException e) {
            SurveyLog.logError(ApiRequests.class, "Failure performing post");
            throw e;
        }
        if (!httpResponse.hasContent()) {
            httpResponse.close();
            SurveyLog.logError(ApiRequests.class, "Response from network connection has no content");
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, new Exception("Response is empty"));
        }
        InputStreamReader streamReader = httpResponse.getReader();
        try {
            object = fromJson(streamReader, returnType);
        } catch (JsonSyntaxException e) {
            httpResponse.close();
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
        }
        try {
            streamReader.close();
        } catch (IOException e) {
            SurveyLog.logException(ApiRequests.class, e);
        }
        httpResponse.close();
        // A parse result of null is turned into NETWORKCOMMUNICATIONERROR, after the response has
        // already been closed.
        if (object == null) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, new Exception("Returned object is null. 404."));
        }
        return object;
    }

    /**
     * Uploads the writer's temp file, so the writer must be sealed: its temp file exists and
     * finish has run.
     */
    public static <T> T postFile(Cancellation httpClient, String url, String service, ServiceObjectWriter objectWriter, Class<T> returnType, Cancellation.CancelCheck cancelCheck) throws SurveyErrors.SurveyException {
        T object;
        if (httpClient == null) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCONNECTIONERROR, new NullPointerException());
        }
        // A null or unsealed writer throws NETWORKCONNECTIONERROR with a message, before the
        // network is used.
        if (objectWriter == null || !objectWriter.isSealed()) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCONNECTIONERROR, "Object writer is not sealed for transmission");
        }
        File tempFile = objectWriter.getTempFile();
        String reqURL = url + "/" + service;
        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.postFile(reqURL, tempFile, Cancellation.AcceptType.APPLICATION_JSON, 3, cancelCheck);
        } catch (SurveyErrors.SurveyException e) {
            SurveyLog.logError(ApiRequests.class, "Failure performing post");
            throw e;
        }
        if (!httpResponse.hasContent()) {
            httpResponse.close();
            SurveyLog.logError(ApiRequests.class, "Response from network connection has no content");
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, new Exception("Response is empty"));
        }
        InputStreamReader streamReader = httpResponse.getReader();
        try {
            object = fromJson(streamReader, returnType);
        } catch (JsonSyntaxException e) {
            httpResponse.close();
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
        }
        try {
            streamReader.close();
        } catch (IOException e) {
            SurveyLog.logException(ApiRequests.class, e);
        }
        httpResponse.close();
        return object;
    }
}
