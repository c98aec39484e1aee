/*
 * Exposes an upload reply through SelectableItem, giving the success flag and the server message.
 * Only SurveyApiClient.uploadObject in this package creates one.
 */
package app.survey;

import com.teltaria.engine.net.service.model.json.WebV5JsonResult.Json_WebV5_UploadResultsResult;

import app.service.SelectableItem;

// Wraps an upload result
class UploadResultsResult implements SelectableItem {

    protected UploadResultsResult(Json_WebV5_UploadResultsResult result) {
        this.result = result;
    }

    private Json_WebV5_UploadResultsResult result;

    @Override
    public boolean isSelected() {
        return result.Success;
    }

    @Override
    public String getName() {
        return result.Message;
    }
}
