/*
 * Collects the fields of a device authentication request through the TextSink setters, each of
 * which writes one field of a single request object. getRequest hands out that object, which
 * SurveyApiClient.sendResponse posts to the AuthenticateDevice endpoint.
 */
package app.survey;

import com.teltaria.engine.net.service.model.json.WebV5JsonDevice.Json_WebV5_AuthenticateDevice;

import app.service.TextSink;

// Builds a device authentication request
public class AuthenticateDeviceRequest implements TextSink {

    /**
     * Created with the instance, so getRequest never returns null, and later setter calls still
     * change the object already returned.
     */
    private Json_WebV5_AuthenticateDevice request = new Json_WebV5_AuthenticateDevice();

    /**
     * The setter names do not follow the fields: this one fills DeviceName, setLabel the PIN,
     * setTitle the identifier, and so on below.
     */
    @Override
    public void setPlaceholder(String name) {
        request.DeviceName = name;
    }

    @Override
    public void setLabel(String pin) {
        request.DeviceAuthenticationPIN = pin;
    }

    @Override
    public void setNote(String os) {
        request.DeviceOS = os;
    }

    @Override
    public void setFooter(String language) {
        request.DeviceLanguage = language;
    }

    @Override
    public void setSubtitle(String version) {
        request.ApplicationVersionNumber = version;
    }

    @Override
    public void setTitle(String id) {
        request.DeviceIdentifier = id;
    }

    @Override
    public void setPrefix(String locale) {
        request.DeviceLocale = locale;
    }

    @Override
    public void setSuffix(String type) {
        request.DeviceType = type;
    }

    public Json_WebV5_AuthenticateDevice getRequest() {
        return request;
    }
}
