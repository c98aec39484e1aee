package app.survey.wrap;

import com.teltaria.engine.net.service.model.json.ApiV2JsonSurvey;

import app.service.Choice;

import java.util.ArrayList;
import java.util.List;

// Wraps a V2 question of a screen (the V2 twin of app.survey.QuestionItem)
public class InactivityTimer implements Choice
{
    private ApiV2JsonSurvey.Json_ApiV2_QuestionModel question;

    protected static List<Choice> wrapChoices(List<ApiV2JsonSurvey.Json_ApiV2_QuestionModel> value)
    {
        List<Choice> questions = new ArrayList<>();
        if(value == null) return questions;
        for(ApiV2JsonSurvey.Json_ApiV2_QuestionModel m : value)
            questions.add(new InactivityTimer(m));
        return questions;
    }

    public InactivityTimer(ApiV2JsonSurvey.Json_ApiV2_QuestionModel question)
    {
        this.question = question;
    }

    @Override
    public String getKey()
    {
        return question.customIdentifier;
    }

    @Override
    public String getLabel()
    {
        return question.customAttribute;
    }

    @Override
    public long getId()
    {
        return question.id;
    }

    @Override
    public String getText()
    {
        return question.text;
    }
}
