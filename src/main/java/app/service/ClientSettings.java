/*
 * Write-only client settings: setters for flags, numeric tuning values and strings, so values
 * cannot be read back through this interface. getProfileWriter hands out a ProfileWriter for
 * profile fields.
 */
package app.service;

public interface ClientSettings {
    ProfileWriter getProfileWriter();

    void setCompression(boolean compression);

    void setCountry(String country);

    void setDebug(boolean debug);

    void setDelay(double delay);

    void setEnabled(boolean enabled);

    void setLastSync(long lastSync);

    void setRatio(double ratio);

    void setRegion(String region);

    void setRetries(int retries);

    void setScale(double scale);

    void setServer(String server);

    void setSessionId(String sessionId);

    void setThreshold(double threshold);

    void setTimeout(long timeout);

    void setVerbose(boolean verbose);
}
