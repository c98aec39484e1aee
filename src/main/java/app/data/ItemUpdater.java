/*
 * Re-evaluates the Rule items of a question and pushes each result through a
 * ConditionDao.ConditionInsert batch, and forwards single answer writes to ConditionDao. Each
 * setter fixes which of the page or selection arguments is passed as null, so one ConditionDao
 * method serves two kinds of owner.
 */
package app.data;

import android.content.Context;

import java.util.List;

import app.res.SurveyErrors.SurveyException;
import app.store.ConditionDao;
import survey.model.Callback;
import survey.model.Question;
import survey.model.Question2;
import survey.model.Response;
import survey.model.Rule;
import survey.model.Sample;

/* The purpose of this class is to manage the updating of items since they have various
   mechanisms for being updated such as notification and callback */
public class ItemUpdater {

    /**
     * The batch receives onAttach, then one onItem per rule with its isSatisfied state, then
     * onFinish and onStart, in that order. With no rules, only the three lifecycle calls are made.
     */
    public static void notifyItems(Context context, Question2 question, Response response) {
        // first get the required tests
        List<Rule> conditions = ItemDao.findAll(context, question);
        // iterate over each one and tell it to re-evaluate
        ItemCallback callback = ItemUpdater.newBatch();
        callback.onAttach(context);
        for (Rule condition : conditions) {
            boolean state = condition.isSatisfied();
            callback.onItem(response, condition, state);
        }
        callback.onFinish();
        callback.onStart();

    }

    public static ItemUpdater.ItemCallback newBatch() {
        return new ConditionDao.ConditionInsert();
    }

    public static void updateDoubleValue(Context context,
                                         Response entry, Question2 question, Double value) {
        ConditionDao.setRealAnswer(context, entry, question, null, value);
    }

    /**
     * Passes null for the page so the value is tied to the selection; updateLongByPolicy passes
     * null for the selection instead.
     */
    public static void updateLongByAccount(Context context, Response entry, Sample selection, Long value) {
        ConditionDao.setIntegerAnswer(context, entry, null, selection, value);
    }

    public static void updateLongByPolicy(Context context,
                                          Response entry, Question2 page, Long value) {
        ConditionDao.setIntegerAnswer(context, entry, page, null, value);
    }

    public static void updateFlag(Context context, Response entry,
                                  Question page, Sample rule, boolean included) throws SurveyException {
        ConditionDao.updateSelection(context, entry, page, rule, included);
    }

    public interface ItemCallback extends Callback {
        public void onItem(Response event, Rule condition, boolean state);
    }

}
