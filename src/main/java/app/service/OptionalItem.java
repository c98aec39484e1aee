/*
 * Read-only item with a label and active and default flags.
 */
package app.service;

public interface OptionalItem {
    String getLabel();

    boolean isActive();

    boolean isDefault();
}
