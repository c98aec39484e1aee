package app.data;

import android.content.Context;

import java.util.List;

import app.res.SurveyErrors.SurveyException;
import app.store.ItemTable;
import survey.model.Question2;
import survey.model.Rule;

/**
 * Static forwarders to ItemTable that list the Rule items of a Question2 or save a single Rule; no
 * state is held between calls.
 */
public class ItemDao {

    public static List<Rule> findAll(Context context, Question2 question) {
        return ItemTable.listItems(context, question);
    }

    public static void save(Context context, Rule condition) throws SurveyException {
        ItemTable.save(context, condition);
    }

}
