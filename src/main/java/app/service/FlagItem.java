/*
 * Read-only item with a name, a tag, and enabled and visible flags.
 */
package app.service;

public interface FlagItem {
    String getName();

    String getTag();

    boolean isEnabled();

    boolean isVisible();
}
