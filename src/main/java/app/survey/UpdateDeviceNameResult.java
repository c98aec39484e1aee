/*
 * Exposes a device name update result through OptionalItem. isActive gives the success flag,
 * getLabel the server message, and isDefault is true whenever a message is present.
 */
package app.survey;

import com.teltaria.engine.net.service.model.json.WebV5JsonDevice.Json_WebV5_UpdateDeviceNameResult;

import app.service.OptionalItem;

// Wraps a device name update result
public class UpdateDeviceNameResult implements OptionalItem {

    public UpdateDeviceNameResult(Json_WebV5_UpdateDeviceNameResult result) {
        this.result = result;
    }

    private Json_WebV5_UpdateDeviceNameResult result;

    @Override
    public boolean isActive() {
        return result.Success;
    }

    @Override
    public String getLabel() {
        return result.Message;
    }

    @Override
    public boolean isDefault() {
        return result.Message != null;
    }
}
