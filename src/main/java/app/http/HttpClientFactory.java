package app.http;

import android.content.Context;

/**
 * <p>
 * Creates the network connection that the service clients use.
 * </p>
 */
public class HttpClientFactory {

    public static Cancellation create(Context context) {
        return new HttpFetcher();
    }
}
