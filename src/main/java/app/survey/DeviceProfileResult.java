/*
 * Turns a device profile result into a SurveyPage. The error message, company identifier and
 * device name are returned through the title, description and subtitle getters, and isComplete
 * reports whether the device is registered. The survey list is built once in the constructor
 * rather than on each call.
 */
package app.survey;

import com.teltaria.engine.net.service.model.json.WebV5JsonDevice.Json_WebV5_GetDeviceProfileResult;

import java.util.ArrayList;
import java.util.List;

import app.service.SurveyPage;
import app.service.TimeRange;
import app.service.TimestampRecord;

// Wraps a device profile result; demo profiles expose no surveys
public class DeviceProfileResult implements SurveyPage {

    public DeviceProfileResult(Json_WebV5_GetDeviceProfileResult result) {
        this.result = result;
        // A demo profile gets an empty survey list even if the result lists surveys. Otherwise
        // each survey reference becomes a SurveyRefItem, and a null list also gives an empty one.
        if (result.IsDemoSurvey) {
            surveys = new ArrayList<>();
        } else {
            surveys = SurveyRefItem.wrapSurveyRefs(result.Surveys);
        }
        // Starts empty, and nothing in this class adds to it.
        extraSurveys = new ArrayList<>();
    }

    private Json_WebV5_GetDeviceProfileResult result;
    private List<TimeRange> surveys;
    private List<TimestampRecord> extraSurveys;

    @Override
    public String getTitle() {
        return result.ErrorMessage;
    }

    @Override
    public String getDescription() {
        return result.CompanyIdentifier;
    }

    @Override
    public List<TimeRange> getRanges() {
        return surveys;
    }

    @Override
    public String getSubtitle() {
        return result.DeviceName;
    }

    @Override
    public List<TimestampRecord> getRecords() {
        return extraSurveys;
    }

    @Override
    public boolean isComplete() {
        return result.DeviceIsRegistered;
    }
}
