package app.dsus;

import com.teltaria.engine.net.service.model.json.DsusJsonResult.Json_Dsus_ResponseModel;

import app.service.FlagItem;
import app.service.SelectableItem;

// Wraps the answer of the Dsus result store: success, its status text and the stored result's identifier
public class DsusResult implements FlagItem, SelectableItem {

    private Json_Dsus_ResponseModel response;

    public DsusResult(Json_Dsus_ResponseModel response) {
        this.response = response;
    }

    @Override
    public boolean isEnabled() {
        return response.success;
    }

    @Override
    public boolean isSelected() {
        return response.success;
    }

    @Override
    public String getName() {
        return response.Status == null ? "" : response.Status;
    }

    @Override
    public boolean isVisible() {
        return response.Status != null;
    }

    @Override
    public String getTag() {
        return response.ResultIdentifier;
    }
}
