/*
 * Presents a store-result response as a FlagItem: success becomes the enabled flag, the status
 * message supplies the name and visibility, and the result PDF url becomes the tag.
 */
package app.survey.wrap;

import com.teltaria.engine.net.service.model.json.ApiV2JsonResult;

import app.service.FlagItem;

public class StoreResponseWrapper implements FlagItem
{
    private ApiV2JsonResult.Json_ApiV2_StoreResultResponseModel response;
    public StoreResponseWrapper(ApiV2JsonResult.Json_ApiV2_StoreResultResponseModel value)
    {
        response = value;
    }

    @Override
    public boolean isEnabled()
    {
        return response.success;
    }

    @Override
    public String getName()
    {
        // Falls back to an empty string when either the status or its message is missing.
        if(response.responseStatus != null && response.responseStatus.message != null) return response.responseStatus.message;
        return "";
    }

    @Override
    public boolean isVisible()
    {
        // Visible exactly when getName returns the status message rather than its empty fallback.
        if(response.responseStatus == null) return false;
        return response.responseStatus.message != null;
    }

    @Override
    public String getTag()
    {
        return response.resultPdfUrl;
    }


}
