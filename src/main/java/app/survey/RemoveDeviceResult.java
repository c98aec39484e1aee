/*
 * Exposes a device removal result through ValidatedItem, returning the success flag and the server
 * message. hasMessage is true whenever a message is present, independent of success.
 */
package app.survey;

import com.teltaria.engine.net.service.model.json.WebV5JsonDevice.Json_WebV5_RemoveDeviceResult;

import app.service.ValidatedItem;

// Wraps a device removal result
public class RemoveDeviceResult implements ValidatedItem {

    public RemoveDeviceResult(Json_WebV5_RemoveDeviceResult result) {
        this.result = result;
    }

    private Json_WebV5_RemoveDeviceResult result;

    @Override
    public boolean isValid() {
        return result.Success;
    }

    @Override
    public String getMessage() {
        return result.Message;
    }

    @Override
    public boolean hasMessage() {
        return result.Message != null;
    }
}
