/*
 * Read-only item with a name and a selected flag.
 */
package app.service;

public interface SelectableItem {
    String getName();

    boolean isSelected();
}
