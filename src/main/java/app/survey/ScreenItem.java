/*
 * Wraps one survey screen for the app.service.QuestionItem interface. At construction it wraps the
 * answers and questions and loads the screen options into a map. Afterwards the getters read from
 * the screen, the shared transitions, the theme and the select lists. getSortOrder follows the
 * transitions to the next screen, getFormat serializes the select list named by the SelectListId
 * option as a JSON tree, and getHint looks up an image attribute in the screen's theme class.
 * wrapScreens builds one item per screen, with all items sharing the same transitions, theme and
 * select lists.
 */
package app.survey;

import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_Element;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_GetSurveyThemeResult;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_Node;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_Screen;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_ScreenOption;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_SelectList;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_SelectListItem;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_ThemeClass;
import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey.Json_WebV5_Transition;
import com.teltaria.engine.net.service.model.json.LinkedDropDownItem;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.service.Choice;
import app.service.SurveyOption;

// Wraps a survey screen with its transitions and theme
public class ScreenItem implements app.service.QuestionItem {

    private Json_WebV5_Screen screen;
    private List<Json_WebV5_Transition> transitions;
    private Json_WebV5_GetSurveyThemeResult theme;
    private List<SurveyOption> answers;
    private List<Choice> questions;
    private List<app.service.QuestionItem> childScreens;
    private Map<String, String> optionValues;
    private List<Json_WebV5_SelectList> selectLists;

    public ScreenItem(Json_WebV5_Screen screen, List<Json_WebV5_Transition> transitions, Json_WebV5_GetSurveyThemeResult theme, List<Json_WebV5_SelectList> selectLists) {
        this.screen = screen;
        this.selectLists = selectLists;
        this.transitions = transitions;
        this.theme = theme;
        // Answers receive the same transitions list, so their getScore can find the screen each
        // answer leads to.
        this.answers = AnswerItem.wrapAnswers(screen.Answers, transitions);
        this.questions = QuestionItem.wrapQuestions(this.screen.Questions);
        // Nothing in this class adds child screens, so getSubQuestions returns an empty list
        // unless a caller fills it.
        this.childScreens = new ArrayList<>();
        this.optionValues = new HashMap<>();
        // Must run after optionValues is created, because it clears and fills that map.
        loadScreenOptions();
    }

    /**
     * A null screen list yields an empty list; otherwise one ScreenItem per screen, in order.
     */
    protected static List<app.service.QuestionItem> wrapScreens(List<Json_WebV5_Screen> screens, List<Json_WebV5_Transition> transitions, Json_WebV5_GetSurveyThemeResult theme, List<Json_WebV5_SelectList> selectLists) {
        List<app.service.QuestionItem> wrappedScreens = new ArrayList<>();
        if (screens == null) {
            return wrappedScreens;
        }

        for (Json_WebV5_Screen screen : screens) {
            wrappedScreens.add(new ScreenItem(screen, transitions, theme, selectLists));
        }
        return wrappedScreens;
    }

    @Override
    public long getId() {
        return screen.ScreenId;
    }

    @Override
    public String getCode() {
        return null;
    }

    @Override
    public long getCreatedAt() {
        // Gives the screen's question number, not a time.
        return screen.QuestionNumber;
    }

    @Override
    public Long getUpdatedAt() {
        return null;
    }

    @Override
    public Long getDeadline() {
        return null;
    }

    @Override
    public Long getSortOrder() {
        // Target screen of the first transition from this screen that has a non-value node
        for (Json_WebV5_Transition transition : transitions) {
            // Only transitions that leave this screen are considered. Any node whose type is not
            // the value code returns the target, so a transition 5→9 with one non-value node gives
            // 9 for screen 5.
            if (transition.ScreenIdFrom == screen.ScreenId) {
                for (Json_WebV5_Node node : transition.Nodes) {
                    if (node.NodeTypeRefCode.compareTo(SurveyApiClient.VALUE_REF_CODE) != 0) {
                        return transition.ScreenIdTo;
                    }
                }
            }
        }
        // Null when every transition from this screen has only value nodes, or none exists.
        return null;
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public String getText() {
        return screen.ScreenText;
    }

    @Override
    public String getPlaceholder() {
        return "";
    }

    @Override
    public String getValidationMessage() {
        return screen.ScreenInstruction;
    }

    @Override
    public String getFormat() {
        // the tree of the screen's select list (linked drop-down items, JSON)
        if (selectLists != null) {
            for (Json_WebV5_SelectList list : selectLists) {
                // The SelectListId option is text, so the list id is turned into a string to
                // compare. List 12 matches the option "12", and if the option is missing, nothing
                // matches.
                if (String.valueOf(list.Id).equals(optionValues.get("SelectListId"))) {
                    // A new Gson instance serializes the nested tree on every call, so the result
                    // is not cached.
                    return new GsonBuilder().create().toJson(toTree(list.Items));
                }
            }
        }
        return null;
    }

    /**
     * Recursive: each item becomes a node holding its name and its own children converted the same
     * way. A null list at any level becomes an empty list; for example A with child B gives
     * [A:[B:[]]].
     */
    private static List<LinkedDropDownItem> toTree(List<Json_WebV5_SelectListItem> items) {
        List<LinkedDropDownItem> tree = new ArrayList<>();
        for (Json_WebV5_SelectListItem item : items == null ? new ArrayList<Json_WebV5_SelectListItem>() : items) {
            LinkedDropDownItem node = new LinkedDropDownItem();
            node.value = item.Name;
            node.items = toTree(item.Items);
            tree.add(node);
        }
        return tree;
    }

    @Override
    public long getMaxAnswers() {
        // Gives the id of the next screen, not an answer count.
        return screen.ScreenIdNext;
    }

    @Override
    public String getIconUrl() {
        return screen.ScreenTypeRefCode;
    }

    @Override
    public boolean isRequired() {
        return screen.NextScreenIsLinked;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public List<app.service.QuestionItem> getSubQuestions() {
        return childScreens;
    }

    @Override
    public List<SurveyOption> getOptions() {
        return answers;
    }

    @Override
    public List<Choice> getChoices() {
        return questions;
    }

    @Override
    public Map<String, String> getExtras() {
        return optionValues;
    }

    @Override
    public String getHint() {
        for (Json_WebV5_ThemeClass themeClass : theme.ThemeClasses) {
            // Only the theme class with the screen's ThemeClassId is searched, and in it only
            // elements with the informationimage code. The first such element with a non-empty
            // attribute list supplies its first attribute's value. Elements with no attributes are
            // skipped and the search goes on.
            if (themeClass.ThemeClassId == screen.ThemeClassId) {
                for (Json_WebV5_Element element : themeClass.Elements) {
                    if (element.ElementRefCode.compareTo(SurveyApiClient.ELEMENT_REF_CODE) == 0) {
                        if (element.Attributes != null && !element.Attributes.isEmpty()) {
                            return element.Attributes.get(0).AttributeValue;
                        }
                    }
                }
            }
        }
        // Null when no matching theme class or element has an attribute.
        return null;
    }

    /**
     * Clearing first keeps a reload from leaving stale keys. When two options share a ref code,
     * the later one overwrites the earlier.
     */
    private void loadScreenOptions() {
        optionValues.clear();
        for (Json_WebV5_ScreenOption option : screen.ScreenOptions) {
            optionValues.put(option.ScreenOptionRefCode, option.ScreenOptionValueText);
        }
    }
}
