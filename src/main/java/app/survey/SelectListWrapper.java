package app.survey;

import com.teltaria.engine.net.service.model.json.WebV5JsonSurvey;

import java.util.ArrayList;
import java.util.List;

import app.service.TagList;

/**
 * Adapts a select list to TagList. Item names are copied once here, so later changes to Items are
 * not seen.
 */
public class SelectListWrapper implements TagList {
    private WebV5JsonSurvey.Json_WebV5_SelectList selectList;
    private List<String> itemNames;

    public SelectListWrapper(WebV5JsonSurvey.Json_WebV5_SelectList selectList) {
        super();
        this.selectList = selectList;
        this.itemNames = new ArrayList<>();
        // Items must be non-null. Item order is kept, and duplicate names stay as separate tags.
        for (WebV5JsonSurvey.Json_WebV5_SelectListItem item : this.selectList.Items) {
            this.itemNames.add(item.Name);
        }
    }

    /**
     * Wraps a list of select list [Json_WebV5_SelectList] data objects into a list of [SelectListWrapper] wrapper objects
     * @param selectLists   The list of select list [Json_WebV5_SelectList] data objects
     * @return              The list of [SelectListWrapper] wrapper objects
     */
    protected static List<TagList> wrapSelectLists(List<WebV5JsonSurvey.Json_WebV5_SelectList> selectLists) {
        List<TagList> wrappedSelectLists = new ArrayList<>();
        // A null input gives an empty list, never null.
        if (selectLists == null)
            return wrappedSelectLists;

        for (WebV5JsonSurvey.Json_WebV5_SelectList selectList : selectLists) {
            wrappedSelectLists.add(new SelectListWrapper(selectList));
        }

        return wrappedSelectLists;
    }

    @Override
    public long getCount() {
        // The select list's Version is reported as the count.
        return selectList.Version;
    }

    @Override
    public List<String> getTags() {
        // Returns the internal list itself, so changes made by a caller show up in later calls.
        return itemNames;
    }

    @Override
    public long getId() {
        return selectList.Id;
    }

    @Override
    public String getName() {
        return selectList.Name;
    }
}
