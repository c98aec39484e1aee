/*
 * Adapts a survey screen model to QuestionItem, building its answer, choice and child-screen lists
 * once at construction, so the list getters return the same objects on every call. Child screens
 * are wrapped recursively through wrapScreens, so one constructor call wraps the whole subtree
 * beneath a screen. Scalar getters read the underlying model on each call and map its fields onto
 * the interface's names.
 */
package app.survey.wrap;

import com.teltaria.engine.net.service.model.json.ApiV2JsonSurvey;

import app.service.Choice;
import app.service.QuestionItem;
import app.service.SurveyOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScreenWrapper implements QuestionItem
{
    private ApiV2JsonSurvey.Json_ApiV2_ScreenModel screen;
    private List<Choice> questions;
    private List<SurveyOption> answers;
    private List<QuestionItem> screens;

    /**
     * Null input gives an empty list; otherwise it makes one wrapper per screen, in order, and
     * each wrapper wraps its own children in turn.
     */
    protected static  List<QuestionItem> wrapScreens(List<ApiV2JsonSurvey.Json_ApiV2_ScreenModel> value)
    {
        List<QuestionItem> screens = new ArrayList<>();
        if(value == null) return screens;
        for(ApiV2JsonSurvey.Json_ApiV2_ScreenModel m : value)
            screens.add(new ScreenWrapper(m));
        return screens;
    }

    public ScreenWrapper(ApiV2JsonSurvey.Json_ApiV2_ScreenModel screen)
    {
        this.screen = screen;
        // These three lists are built from the model as it stands now, so later edits to the
        // model's answer, question or screen lists are not reflected.
        this.answers = AnswerWrapper.wrapAnswers(this.screen.answers);
        this.questions = InactivityTimer.wrapChoices(this.screen.questions);
        this.screens = wrapScreens(this.screen.screens);
    }

    @Override
    public String getHint()
    {
        // Returns null when the screen has no image, rather than dereferencing it.
        return (screen.image == null ) ? null : screen.image.url;
    }

    @Override
    public long getMaxAnswers()
    {
        // A missing next-screen id reads as 0, so null gives 0L and 42 gives 42L.
        return (screen.nextScreenId == null ) ? 0L : screen.nextScreenId.longValue();

    }

    @Override
    public String getCode()
    {
        return screen.customAttribute;
    }

    @Override
    public String getSubtitle()
    {
        return screen.customIdentifier;
    }

    @Override
    public Long getSortOrder() { return screen.flowToScreenId; }

    @Override
    public Map<String, String> getExtras()
    {
        return screen.options;
    }

    @Override
    public List<QuestionItem> getSubQuestions()
    {
        return screens;
    }

    @Override
    public List<Choice> getChoices()
    {
        return questions;
    }

    @Override
    public long getId()
    {
        return screen.id;
    }

    @Override
    public String getText()
    {
        return screen.text;
    }

    @Override
    public String getPlaceholder()
    {
        return screen.shortName;
    }

    @Override
    public boolean isRequired()
    {
        // The required flag is taken from whether the next screen is linked.
        return screen.nextScreenIsLinked;
    }

    @Override
    public String getValidationMessage()
    {
        return screen.instructionText;
    }

    @Override
    public String getFormat()
    {
        return screen.selectListData;
    }

    @Override
    public long getCreatedAt()
    {
        return screen.questionNumber;
    }

    @Override
    public Long getUpdatedAt()
    {
        return screen.loopControllerScreenId;
    }

    @Override
    public String getCategory()
    {
        return screen.jsonText;
    }

    @Override
    public String getIconUrl()
    {
        return screen.screenType;
    }

    @Override
    public Long getDeadline()
    {
        return screen.loopContainerScreenId;
    }

    @Override
    public List<SurveyOption> getOptions()
    {
        return answers;
    }

}
