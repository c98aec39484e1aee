package app.survey.wrap;

import com.teltaria.engine.net.service.model.json.ApiV2JsonSurvey;

import app.service.SurveyOption;

import java.util.ArrayList;
import java.util.List;

// Wraps a V2 answer (the V2 twin of app.survey.AnswerItem); the branch target is carried by the answer itself
public class AnswerWrapper implements SurveyOption
{
    private ApiV2JsonSurvey.Json_ApiV2_AnswerModel answer;

    protected static List<SurveyOption> wrapAnswers(List<ApiV2JsonSurvey.Json_ApiV2_AnswerModel> value)
    {
        List<SurveyOption> answers = new ArrayList<>();
        if(value == null) return answers;
        for(ApiV2JsonSurvey.Json_ApiV2_AnswerModel m : value)
            answers.add(new AnswerWrapper(m));
        return answers;
    }

    public AnswerWrapper(ApiV2JsonSurvey.Json_ApiV2_AnswerModel answer)
    {
        this.answer = answer;
    }

    @Override
    public String getCode()
    {
        return (answer.image == null) ? null : answer.image.url;
    }

    @Override
    public long getId()
    {
        return answer.id;
    }

    @Override
    public String getLabel()
    {
        return answer.customIdentifier;
    }

    @Override
    public long getOrder()
    {
        return answer.order;
    }

    @Override
    public Float getWeight()
    {
        return answer.score;
    }

    @Override
    public String getValue()
    {
        return answer.customAttribute;
    }

    @Override
    public Long getScore()
    {
        return answer.flowToScreenId;
    }

    @Override
    public String getText()
    {
        return answer.text;
    }
}
