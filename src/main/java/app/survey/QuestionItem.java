/*
 * Adapts one survey question to the Choice interface, giving its id and text and null for key and
 * label. ScreenItem uses wrapQuestions to turn a screen's question list into these items.
 */
package app.survey;

import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_Question;

import java.util.ArrayList;
import java.util.List;

import app.service.Choice;

// Wraps a survey question
public class QuestionItem implements Choice {

    private Json_WebV5_Question question;

    public QuestionItem(Json_WebV5_Question question) {
        this.question = question;
    }

    /**
     * A null list yields an empty list; otherwise there is one wrapper per question, in the same
     * order.
     */
    protected static List<Choice> wrapQuestions(List<Json_WebV5_Question> questions) {
        List<Choice> wrappedQuestions = new ArrayList<>();
        if (questions == null) {
            return wrappedQuestions;
        }
        for (Json_WebV5_Question question : questions) {
            wrappedQuestions.add(new QuestionItem(question));
        }
        return wrappedQuestions;
    }

    @Override
    public long getId() {
        return question.QuestionId;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getText() {
        return question.QuestionText;
    }
}
