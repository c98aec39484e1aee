/*
 * Read-only item where getLabel and getScore return booleans and getValue and getCode return
 * strings.
 */
package app.service;

public interface ToggleItem {
    boolean getLabel();

    String getValue();

    String getCode();

    boolean getScore();
}
