/*
 * Adapts an upload-results response to FlagItem: success becomes isEnabled, the message becomes
 * the name, and isVisible is true only when a message exists.
 */
package app.survey;

import com.teltaria.engine.net.service.model.json.WebV5JsonResult;

import app.service.FlagItem;

public class UploadResultAdapter implements FlagItem {
    private WebV5JsonResult.Json_WebV5_UploadResultsResult uploadResult;

    public UploadResultAdapter(WebV5JsonResult.Json_WebV5_UploadResultsResult uploadResult) {
        this.uploadResult = uploadResult;
    }

    @Override
    public boolean isEnabled() {
        return uploadResult.Success;
    }

    @Override
    public String getName() {
        // An absent message yields an empty name, never null.
        return uploadResult.Message != null ? uploadResult.Message : "";
    }

    @Override
    public boolean isVisible() {
        return uploadResult.Message != null;
    }

    @Override
    public String getTag() {
        return null;
    }
}
