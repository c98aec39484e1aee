package app.http;

import java.io.File;

/**
 * <p>
 * The network connection used by the service clients: GET/POST with retries, every call
 * taking a {@link CancelCheck} that stops the transfer when it reports cancelled.
 * </p>
 * <p>
 * {@code tries == 0} means a single attempt with the longer timeouts.
 * </p>
 */
public interface Cancellation {

    /**
     * The content type asked for (Accept) and sent (Content-Type).
     */
    enum AcceptType {
        NONE,
        APPLICATION_JSON
    }

    /**
     * Polled during a transfer; the transfer stops with an error once it returns true.
     */
    interface CancelCheck {
        boolean isCancelled();
    }

    boolean download(String sourceUrl, File targetFile, int tries, CancelCheck keepGoing);

    HttpResponse get(String url, AcceptType acceptType, int tries, CancelCheck keepGoing);

    /** GET of a media url, with '[' and ']' percent-encoded and no Accept header. */
    HttpResponse fetch(String url, int tries, CancelCheck keepGoing);

    HttpResponse post(String url, String text, AcceptType acceptType, int tries, CancelCheck keepGoing);

    HttpResponse postFile(String url, File toPost, AcceptType acceptType, int tries, CancelCheck keepGoing);

    void close();

    /** Sets whether every server certificate is trusted (the upload fallback). */
    void setOffline(boolean trustAll);
}
