/*
 * Accumulates a survey result model that callers fill through the ClientSettings setters and
 * through one ProfileWriter per screen result, then fetch with build. Each setter stores its value
 * in a result field under a different name and overwrites any earlier value. Screen results are
 * appended in the order getProfileWriter is called, and each returned writer keeps editing its own
 * entry.
 */
package app.survey.wrap;

import com.teltaria.engine.net.service.model.json.ApiV2JsonResult;

import java.util.ArrayList;

import app.service.ClientSettings;
import app.service.ProfileWriter;

public class SurveyResultBuilder implements ClientSettings
{
    private ApiV2JsonResult.Json_ApiV2_SurveyResultModel result;
    public SurveyResultBuilder()
    {
        result = new ApiV2JsonResult.Json_ApiV2_SurveyResultModel();
        // The list is created here so that getProfileWriter can append to it without a null check.
        result.screenResults = new ArrayList<>();
    }
    @Override
    public ProfileWriter getProfileWriter()
    {
        // Every call adds a fresh, empty entry even if the writer is never used, so calling it
        // twice for one screen leaves an extra blank entry.
        ApiV2JsonResult.Json_ApiV2_ScreenResultModel model = new ApiV2JsonResult.Json_ApiV2_ScreenResultModel();
        result.screenResults.add(model);
        return new ScreenResultWriter(model);
    }

    @Override
    public void setServer(String value)
    {
        result.deviceIdentifier = value;
    }

    @Override
    public void setTimeout(long value)
    {
        result.surveyId =  value;
    }

    @Override
    public void setVerbose(boolean value)
    {
        result.isIncomplete = value;
    }

    @Override
    public void setRatio(double value)
    {
        result.locationAltitude = value;

    }

    @Override
    public void setSessionId(String value)
    {
        result.surveyedDate = value;

    }

    @Override
    public void setRetries(int value)
    {
        result.locationStatus = value;

    }

    @Override
    public void setLastSync(long value) {
        result.surveyVersion = value;
    }

    @Override
    public void setRegion(String value)
    {
        result.surveyEndDate = value;

    }

    @Override
    public void setEnabled(boolean value)
    {
        result.generateResultPdf = value;

    }

    @Override
    public void setThreshold(double value)
    {
        result.locationLatitude = value;
    }

    @Override
    public void setDebug(boolean value)
    {
        result.doNotStore = value;
    }

    @Override
    public void setScale(double value)
    {
        result.locationAccuracy = value;

    }

    @Override
    public void setCompression(boolean value)
    {
        result.emailResult = value;
    }


    @Override
    public void setCountry(String value)
    {
        result.resultUniqueIdentifier = value;
    }

    @Override
    public void setDelay(double value)
    {
        result.locationLongitude = value;
    }

    public  ApiV2JsonResult.Json_ApiV2_SurveyResultModel build()
    {
        // Returns the same live object on every call, so setters or writers used after build still
        // change it.
        return result;
    }
}
