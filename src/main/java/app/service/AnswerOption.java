/*
 * Read-only view of an answer option: key, label, value, image URL and a boxed position.
 */
package app.service;

public interface AnswerOption {
    String getImageUrl();

    String getKey();

    String getLabel();

    Long getPosition();

    String getValue();
}
