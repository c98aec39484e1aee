/*
 * Exposes a device authentication result through ToggleItem. getLabel gives the success flag,
 * getValue the server message, and getCode the company identifier.
 */
package app.survey;

import com.teltaria.engine.net.service.model.json.WebV5JsonDevice.Json_WebV5_AuthenticateDeviceResult;

import app.service.ToggleItem;

// Wraps a device authentication result
public class AuthenticateDeviceResult implements ToggleItem {

    public AuthenticateDeviceResult(Json_WebV5_AuthenticateDeviceResult result) {
        this.result = result;
    }

    private Json_WebV5_AuthenticateDeviceResult result;

    @Override
    public boolean getLabel() {
        return result.Success;
    }

    @Override
    public String getValue() {
        return result.Message;
    }

    /**
     * True exactly when the server sent a message, whatever the success flag says.
     */
    @Override
    public boolean getScore() {
        return result.Message != null;
    }

    @Override
    public String getCode() {
        return result.CompanyIdentifier;
    }
}
