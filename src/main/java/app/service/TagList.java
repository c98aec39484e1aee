/*
 * Read-only named tag list with an id, a count and its tag strings.
 */
package app.service;

import java.util.List;

public interface TagList {
    long getCount();

    long getId();

    String getName();

    List<String> getTags();
}
