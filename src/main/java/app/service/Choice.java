/*
 * Read-only view of a choice with id, key, label and text.
 */
package app.service;

public interface Choice {
    String getKey();

    String getLabel();

    long getId();

    String getText();
}
