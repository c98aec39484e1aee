/*
 * Adapts a legacy select list to TagList, exposing the names of its items as tags and reading the
 * id, name and version from the model.
 */
package app.survey.wrap;

import com.teltaria.engine.net.service.model.json.ApiV2JsonSurvey;

import app.service.TagList;

import java.util.ArrayList;
import java.util.List;

public class SelectListWrapper implements TagList
{
    private ApiV2JsonSurvey.Json_ApiV2_SelectListLegacy selectList;
    private List<String> names;

    /**
     * Null input gives an empty list; otherwise it makes one wrapper per select list, in order.
     */
    protected static List<TagList> wrapSelectLists(List<ApiV2JsonSurvey.Json_ApiV2_SelectListLegacy> value)
    {
        List<TagList> groups = new ArrayList<>();
        if(value == null) return groups;
        for (ApiV2JsonSurvey.Json_ApiV2_SelectListLegacy l : value)
            groups.add(new SelectListWrapper(l));
        return groups;
    }

    public SelectListWrapper(ApiV2JsonSurvey.Json_ApiV2_SelectListLegacy subject)
    {
        this.selectList = subject;
        // Item names are copied once into a new list in item order, so the item list must be
        // non-null; duplicate names are kept.
        this.names = new ArrayList<>();
        for(ApiV2JsonSurvey.Json_ApiV2_SelectListItemLegacy it : this.selectList.items)
            this.names.add(it.name);
    }

    @Override
    public long getCount()
    {
        // The count returned is the list's version, not the number of tags.
        return selectList.version;
    }

    @Override
    public List<String> getTags()
    {
        return this.names;
    }

    @Override
    public long getId()
    {
        return selectList.id;
    }

    @Override
    public String getName()
    {
        return selectList.name;
    }
}
