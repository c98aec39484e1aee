package app.dialog;

/**
 * Encodes image data as Base64 text for the JSON results.
 */
public final class Base64 {
    public static String encode(byte[] data, int offset, int length) {
        return android.util.Base64.encodeToString(data, offset, length, android.util.Base64.NO_WRAP);
    }
}
