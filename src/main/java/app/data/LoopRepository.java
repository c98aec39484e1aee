package app.data;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import app.store.ValueDao;
import survey.model.Link;
import survey.model.Question2;
import survey.model.Rule2;
import survey.model.SurveyResult;

/**
 * Stores the state (Rule2) of the loops that a result runs through.
 */
public class LoopRepository {

    /** Deletes every loop state. */
    public static boolean init(Context context) throws SurveyException {
        return ValueDao.count(context);
    }

    /** @return the loop state that the path step was made in, or null */
    public static Rule2 getRule(Context context, Link step) {
        return ValueDao.findByEntry(context, step);
    }

    /** @return the state of the given iteration of the loop container, stored first if it is new */
    public static Rule2 startLoop(Context context, Question2 container, SurveyResult result, long iteration) {
        Rule2 rule = ValueDao.findByKeys(context, container, result, iteration);
        if (rule == null) {
            rule = new Rule2(container, result);
            rule.setSequence(iteration);
            ValueDao.save(context, rule);
        }
        return rule;
    }
}
