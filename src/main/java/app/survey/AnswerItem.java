/*
 * Adapts one survey answer to the SurveyOption interface, reading id, order, text and image URL
 * straight from the answer and returning null for label, weight and value. ScreenItem creates
 * these through wrapAnswers, so every answer of a screen shares one transitions list. getScore
 * searches that list for the transition whose value node names this answer and returns the screen
 * it leads to.
 */
package app.survey;

import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_Answer;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_Node;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_Transition;

import java.util.ArrayList;
import java.util.List;

import app.service.SurveyOption;

// Wraps a survey answer together with the survey transitions
public class AnswerItem implements SurveyOption {

    private Json_WebV5_Answer answer;
    private List<Json_WebV5_Transition> transitions;

    public AnswerItem(Json_WebV5_Answer answer, List<Json_WebV5_Transition> transitions) {
        this.answer = answer;
        this.transitions = transitions;
    }

    /**
     * A null answer list yields an empty list, never null; otherwise there is one item per answer,
     * in the same order, all holding the one transitions list passed in.
     */
    protected static List<SurveyOption> wrapAnswers(List<Json_WebV5_Answer> answers, List<Json_WebV5_Transition> transitions) {
        List<SurveyOption> wrappedAnswers = new ArrayList<>();
        if (answers == null) {
            return wrappedAnswers;
        }
        for (Json_WebV5_Answer answer : answers) {
            wrappedAnswers.add(new AnswerItem(answer, transitions));
        }
        return wrappedAnswers;
    }

    @Override
    public long getId() {
        return answer.AnswerId;
    }

    @Override
    public String getCode() {
        return answer.AnswerImageUrl;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public long getOrder() {
        return answer.AnswerOrder;
    }

    @Override
    public Float getWeight() {
        return null;
    }

    @Override
    public Long getScore() {
        // Target screen of the first transition with a value node matching this answer
        for (Json_WebV5_Transition transition : transitions) {
            for (Json_WebV5_Node node : transition.Nodes) {
                if (node.NodeTypeRefCode.compareTo(SurveyApiClient.VALUE_REF_CODE) == 0) {
                    // The node value, converted with Long.valueOf, is compared with the answer id.
                    // For example, a transition to screen 42 whose value node holds 7 gives 42 for
                    // answer 7. Transitions are scanned in list order whatever screen they leave
                    // from, so the first match wins.
                    if (Long.valueOf(node.NodeValue) == answer.AnswerId) {
                        return transition.ScreenIdTo;
                    }
                }
            }
        }
        // Null means no transition carries a value node for this answer.
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public String getText() {
        return answer.AnswerText;
    }
}
