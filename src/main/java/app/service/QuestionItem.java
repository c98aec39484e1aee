/*
 * Read-only view of a question item with text, hints, choices, options and an extras map. It nests
 * through getSubQuestions, and boxed getters such as getDeadline and getUpdatedAt may return null.
 */
package app.service;

import java.util.List;
import java.util.Map;

public interface QuestionItem {
    String getFormat();

    String getCategory();

    String getCode();

    long getCreatedAt();

    Long getDeadline();

    String getHint();

    Map<String, String> getExtras();

    String getIconUrl();

    long getId();

    long getMaxAnswers();

    Long getSortOrder();

    List<Choice> getChoices();

    String getPlaceholder();

    String getSubtitle();

    List<QuestionItem> getSubQuestions();

    String getText();

    String getValidationMessage();

    Long getUpdatedAt();

    List<SurveyOption> getOptions();

    boolean isRequired();
}
