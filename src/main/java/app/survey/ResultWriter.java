/*
 * Writes survey answer data into a result record that the caller supplies, one ProfileWriter
 * setter per field. The names do not follow the fields: setEmail stores the response date,
 * setPoints the question id, setLastSeen the answer id. setAge is ignored.
 */
package app.survey;

import com.teltaria.engine.net.service.model.json.WebV5JsonResult.Json_WebV5_Result;

import app.service.ProfileWriter;

// Fills in a survey result record
public class ResultWriter implements ProfileWriter {

    /**
     * Keeps the caller's record itself, so every setter call changes the object the caller still
     * holds.
     */
    public ResultWriter(Json_WebV5_Result result) {
        this.result = result;
    }

    private Json_WebV5_Result result;

    @Override
    public void setUserId(long id) {
        result.ScreenId = id;
    }

    @Override
    public void setEmail(String date) {
        result.ResponseDate = date;
    }

    @Override
    public void setToken(String answer) {
        result.ResultAnswer = answer;
    }

    @Override
    public void setAge(Integer age) {
        // No action taken
    }

    @Override
    public void setPoints(Long id) {
        result.QuestionId = id;
    }

    @Override
    public void setLastSeen(Long timestamp) {
        result.AnswerId = timestamp;
    }

    @Override
    public void setLocale(String type) {
        result.ContentType = type;
    }
}
