/*
 * Read-only survey option with code, label, value, text, order, and a boxed weight and score.
 */
package app.service;

public interface SurveyOption {
    String getCode();

    long getId();

    String getLabel();

    long getOrder();

    Float getWeight();

    String getValue();

    Long getScore();

    String getText();
}
