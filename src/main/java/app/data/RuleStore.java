/*
 * Static forwarders to PageDao for listing, finding and saving the Attribute rules of pages and
 * projects. It also declares the RuleCallback type, whose batch implementation is
 * PageDao.PageInsertStatement.
 */
package app.data;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import app.store.PageDao;
import survey.model.Attribute;
import survey.model.Callback;
import survey.model.Question2;
import survey.model.SurveyEntry;

/* This class manages the storage of page attributes */
public class RuleStore {

    public static RuleCallback newBatch() {
        return new PageDao.PageInsertStatement();
    }

    public static Attribute[] listRules(Context context, Question2 entry) {
        return PageDao.loadPages(context, entry);
    }

    public static Attribute[] getRules(Context context,
            SurveyEntry project) throws SurveyException {
        return PageDao.queryPages(context, project);
    }

    /**
     * Looks up one attribute by page and kind together.
     */
    public static Attribute getRule(Context context, Question2 page, Attribute.AttributeKind type) {
        return PageDao.findPage(context, page, type);
    }

    /**
     * Hands the attribute to PageDao.savePage and returns nothing, so callers get no result back.
     */
    public static void deleteRule(Context context, Attribute pageOptions) {
        PageDao.savePage(context, pageOptions);
    }

    public interface RuleCallback extends Callback {
        void onRule(Question2 page, String property, String value) throws SurveyException;
    }

}
