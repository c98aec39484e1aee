/*
 * Adapts baseline screen-result models from the service to the AnswerOption interface. Each getter
 * reads the current model field on every call rather than a copy taken at construction.
 */
package app.survey.wrap;

import com.teltaria.engine.net.service.model.json.ApiV2JsonBaseline;

import app.service.AnswerOption;

import java.util.ArrayList;
import java.util.List;

public class BaselineResultWrapper implements AnswerOption
{
    private ApiV2JsonBaseline.Json_ApiV2_ScreenResultBaselineModel model;

    /**
     * Returns an empty list for null input, and otherwise one wrapper per element in the same
     * order; a null element still yields a wrapper, whose getters then throw.
     */
    protected static List<AnswerOption> wrapBaselineResults(List<ApiV2JsonBaseline.Json_ApiV2_ScreenResultBaselineModel> value)
    {
        List<AnswerOption> items = new ArrayList<>();
        if(value == null) return items;
        for(ApiV2JsonBaseline.Json_ApiV2_ScreenResultBaselineModel m : value)
            items.add(new BaselineResultWrapper(m));
        return items;
    }

    public BaselineResultWrapper(ApiV2JsonBaseline.Json_ApiV2_ScreenResultBaselineModel model)
    {
        this.model = model;
    }

    @Override
    public String getKey()
    {
        return model.questionCustomIdentifier;
    }

    @Override
    public String getLabel()
    {
        return model.screenCustomIdentifier;
    }

    @Override
    public String getValue()
    {
        return model.screenResultAnswerText;
    }

    @Override
    public String getImageUrl()
    {
        return model.answerCustomIdentifier;
    }

    @Override
    public Long getPosition()
    {
        // The position comes from the loop iteration, so it may be null.
        return model.loopIteration;
    }
}
