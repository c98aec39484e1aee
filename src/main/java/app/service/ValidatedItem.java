/*
 * Validation result with a validity flag and a message whose presence hasMessage reports.
 */
package app.service;

public interface ValidatedItem {
    String getMessage();

    boolean hasMessage();

    boolean isValid();
}
