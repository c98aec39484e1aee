package app.http;

import app.res.SurveyErrors.SurveyException;

import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * <p>
 * A response read from the network. The body is kept until {@link #close()}.
 * </p>
 */
public interface HttpResponse {

    /**
     * Receives the percentage (0..100) of the body written so far.
     */
    interface ProgressListener {
        void onProgress(int percent);
    }

    InputStreamReader getReader() throws SurveyException;

    void writeBody(OutputStream out, ProgressListener listener) throws SurveyException;

    void writeBody(OutputStream out) throws SurveyException;

    /** Releases the body. */
    void close();

    /** True when the server answered HTTP 200. */
    boolean isSuccessful();

    boolean hasContent();
}
