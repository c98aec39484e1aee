/*
 * Read-only view of a survey: status flags, descriptive text, a metadata map, tag groups, page
 * count and version, plus two question lists, one of Question values and one of QuestionItem
 * values. getId and getSurveyId are separate values.
 */
package app.service;

import java.util.List;
import java.util.Map;

public interface SurveyDetails {
    boolean isActive();

    boolean isAnonymous();

    boolean isDraft();

    boolean isLocked();

    boolean isPublished();

    String getDescription();

    Integer getTimeLimit();

    String getLanguage();

    List<TagList> getTagGroups();

    long getId();

    Map<String, String> getMetadata();

    String getName();

    int getPageCount();

    List<Question> getQuestions();

    List<QuestionItem> getSurveyItems();

    long getSurveyId();

    String getTitle();

    String getUrl();

    int getVersion();

    String getSlug();

    long getUpdatedAt();
}
