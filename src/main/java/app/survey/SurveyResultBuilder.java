/*
 * Accumulates one survey result for upload. The ClientSettings setters copy device, timing,
 * version and location values into fields of a single result object, and each getProfileWriter
 * call appends a fresh screen result and returns a writer bound to it. buildUploadResults then
 * wraps that same object, so setters and writers may be called in any order before building.
 */
package app.survey;

import com.teltaria.engine.net.service.model.json.WebV5JsonResult;

import java.util.ArrayList;

import app.service.ProfileWriter;
import app.service.ClientSettings;

public class SurveyResultBuilder implements ClientSettings {

    private WebV5JsonResult.Json_WebV5_SurveyResult surveyResult;

    /**
     * ScreenResults starts as an empty list so getProfileWriter can append without a null check.
     */
    public SurveyResultBuilder() {
        super();
        this.surveyResult = new WebV5JsonResult.Json_WebV5_SurveyResult();
        this.surveyResult.ScreenResults = new ArrayList<>();
    }

    /**
     * Creates a new empty screen result and returns an object to write details onto it
     * @return  The profile writer
     */
    @Override
    public ProfileWriter getProfileWriter() {
        // Screen results keep call order: calling this three times leaves three entries, each
        // filled only through its own writer.
        WebV5JsonResult.Json_WebV5_Result screenResult = new WebV5JsonResult.Json_WebV5_Result();
        surveyResult.ScreenResults.add(screenResult);
        return new ResultWriter(screenResult);
    }

    /**
     * Returns an upload results object wrapping the survey result
     * @return                  The upload results object
     */
    public WebV5JsonResult.Json_WebV5_UploadResults buildUploadResults() {
        WebV5JsonResult.Json_WebV5_UploadResults uploadResults = new WebV5JsonResult.Json_WebV5_UploadResults();
        // The upload wrapper holds the builder's own result, not a copy, so later setter or writer
        // calls still change what was built.
        uploadResults.SurveyResult = surveyResult;
        return uploadResults;
    }

    @Override
    public void setServer(String interviewerDeviceId) {
        this.surveyResult.ResultDeviceIdentifier = interviewerDeviceId;
    }

    @Override
    public void setTimeout(long surveyId) {
        surveyResult.SurveyId = surveyId;
    }

    @Override
    public void setVerbose(boolean isIncomplete) {
        surveyResult.IsIncomplete = isIncomplete;
    }

    @Override
    public void setRatio(double sensorAltitude) {
        surveyResult.ResultLocationAltitude = sensorAltitude;
    }

    @Override
    public void setSessionId(String startDateTimeString) {
        surveyResult.SurveyStartDate = startDateTimeString;
    }

    @Override
    public void setRetries(int locationStatus) {
        surveyResult.ResultLocationStatus = locationStatus;
    }

    @Override
    public void setLastSync(long surveyVersion) {
        surveyResult.SurveyVersion = surveyVersion;
    }

    @Override
    public void setRegion(String endDateTimeString) {
        surveyResult.SurveyEndDate = endDateTimeString;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
    }

    /**
     * The location arrives over four setters: setThreshold stores latitude, setDelay longitude,
     * setRatio altitude and setScale accuracy.
     */
    @Override
    public void setThreshold(double ratio) {
        surveyResult.ResultLocationLatitude = ratio;
    }

    @Override
    public void setDebug(boolean isDemo) {
    }

    @Override
    public void setScale(double accuracy) {
        surveyResult.ResultLocationAccuracy = accuracy;
    }

    @Override
    public void setCompression(boolean isAnonymousSurvey) {
    }

    @Override
    public void setCountry(String deviceGuid) {
        surveyResult.ResultDeviceGuid = deviceGuid;
    }

    @Override
    public void setDelay(double sensorLongitude) {
        surveyResult.ResultLocationLongitude = sensorLongitude;
    }
}
