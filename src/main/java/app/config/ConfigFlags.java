/*
 * Holds one server configuration read from an Android typed array resource whose entries sit at
 * fixed positions. The constructor copies each entry into a field once, so the getters only return
 * stored values. getIcon resolves the stored resource id through a Context when asked. The static
 * readers pull a single entry from an array without building an object, and the upload getters
 * reuse the extra entry.
 */
package app.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

public class ConfigFlags {
    /**
     * These are the fixed positions of each entry in a configuration array. endpointIndex is
     * protected so DeviceSetup can read the endpoint straight from resources.
     */
    private static int titleIndex = 0;
    private static int subtitleIndex = 1;
    private static int urlIndex = 2;
    private static int descriptionIndex = 3;
    private static int iconIndex = 4;
    private static int keyIndex = 5;
    protected static int endpointIndex = 6;
    private static int enabledIndex = 7;
    private static int visibleIndex = 8;
    private static int extraIndex = 9;

    private String title;
    private String subtitle;
    private String url;
    private String description;
    private int iconResId;
    private String key;
    private String endpoint;
    private boolean enabled;
    private boolean visible;
    private String extra;

    protected ConfigFlags(TypedArray a) {
        title = a.getString(titleIndex);
        subtitle = a.getString(subtitleIndex);
        url = a.getString(urlIndex);
        description = a.getString(descriptionIndex);
        iconResId = a.getResourceId(iconIndex, 0);
        key = a.getString(keyIndex);
        endpoint = a.getString(endpointIndex);
        enabled = a.getBoolean(enabledIndex, false);
        // Entries from position 8 on are optional. With length 8 or less, visible is false and
        // extra is empty. With length 9, visible is read but extra stays empty. With 10 or more,
        // both are read.
        if(a.length() > 8) {
            visible = a.getBoolean(visibleIndex, false);
            extra = a.length() > extraIndex ? a.getString(extraIndex) : "";
        }
        else {
            visible = false;
            extra = "";
        }
    }

    public static String readKey(TypedArray a) {
        return a.getString(keyIndex);
    }

    public static String readEndpoint(TypedArray a) {
        return a.getString(endpointIndex);
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public Drawable getIcon(Context context) {
        // The constructor stores 0 when the array has no icon entry, so no drawable is loaded.
        if (iconResId == 0) {
            return null;
        }

        return context.getResources().getDrawable(iconResId);
    }

    public String getKey() {
        return key;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public boolean hasEndpoint() {
        return endpoint.length() != 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getExtra() {
        return extra;
    }

    // The extra entry holds the base address of the result upload service, if the server has one.
    public String getUploadUrl() {
        return extra;
    }

    /**
     * A missing or empty tenth entry both count as no upload service.
     */
    public boolean isUploadServiceEnabled() {
        return extra != null && extra.length() != 0;
    }
}
