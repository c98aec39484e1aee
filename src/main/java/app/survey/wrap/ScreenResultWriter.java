/*
 * Writes ProfileWriter values straight into the one screen-result model given at construction. A
 * later set on the same property overwrites the earlier value, and the change is seen by anyone
 * else holding the model, such as the result list in SurveyResultBuilder.
 */
package app.survey.wrap;

import com.teltaria.engine.net.service.model.json.ApiV2JsonResult;

import app.service.ProfileWriter;

public class ScreenResultWriter implements ProfileWriter
{
    private ApiV2JsonResult.Json_ApiV2_ScreenResultModel model;
    /**
     * The model must be non-null, since every setter dereferences it.
     */
    public ScreenResultWriter(ApiV2JsonResult.Json_ApiV2_ScreenResultModel model1)
    {
        model = model1;
    }

    @Override
    public void setEmail(String value)
    {
        model.answerDate = value;
    }

    @Override
    public void setUserId(long value)
    {
        model.screenId = value;
    }

    @Override
    public void setToken(String value)
    {
        model.answerText = value;
    }

    @Override
    public void setLastSeen(Long value)
    {
        model.answerId = value;
    }

    @Override
    public void setLocale(String value)
    {
        model.contentType = value;
    }

    @Override
    public void setAge(Integer value)
    {
        model.loopIteration = value;
    }

    @Override
    public void setPoints(Long value)
    {
        model.questionId = value;
    }
}
