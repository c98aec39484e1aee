/*
 * Read-only group of answer options with id, title, description and position.
 */
package app.service;

import java.util.List;

public interface QuestionGroup {
    String getDescription();

    long getId();

    String getTitle();

    long getPosition();

    List<AnswerOption> getItems();
}
