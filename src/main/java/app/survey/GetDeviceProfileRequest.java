/*
 * Builds the body of a device profile request through the EventSink logging methods, each of which
 * writes one field of a single request object. SurveyApiClient.fetchSurvey posts the object that
 * getRequest returns.
 */
package app.survey;

import com.teltaria.engine.net.service.model.json.WebV5JsonDevice.Json_WebV5_GetDeviceProfile;

import app.service.EventSink;

// Builds a device profile request
public class GetDeviceProfileRequest implements EventSink {

    private Json_WebV5_GetDeviceProfile request = new Json_WebV5_GetDeviceProfile();

    /**
     * The method names do not follow the fields: logName fills DeviceIdentifier, logMessage
     * DeviceType, logTarget DeviceName, and so on below.
     */
    @Override
    public void logName(String name) {
        request.DeviceIdentifier = name;
    }

    @Override
    public void logMessage(String message) {
        request.DeviceType = message;
    }

    @Override
    public void logAction(String action) {
        request.DeviceOS = action;
    }

    @Override
    public void logScreen(String screen) {
        request.DeviceLanguage = screen;
    }

    @Override
    public void logCategory(String category) {
        request.ApplicationVersionNumber = category;
    }

    @Override
    public void logTarget(String target) {
        request.DeviceName = target;
    }

    @Override
    public void logSource(String source) {
        request.DeviceLocale = source;
    }

    /**
     * The sample figures have no field in the request, so calls here leave it unchanged.
     */
    @Override
    public void logSample(long duration, long used, boolean success, int message) {
        // No action taken
    }

    public Json_WebV5_GetDeviceProfile getRequest() {
        return request;
    }
}
