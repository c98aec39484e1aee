/*
 * Static pass-through from callers to ItemDao for Attachment arrays tied to a Response, plus two
 * calls on a single Attachment. No method adds logic of its own, so results, empty or null
 * handling and any SurveyException come straight from the matching ItemDao call.
 */
package app.data;

import android.content.Context;

import app.res.SurveyErrors;
import app.store.ItemDao;
import survey.model.Attachment;
import survey.model.Question;
import survey.model.Response;
import survey.model.Sample;

public class PhotoListFacade {
    public static Attachment[] listAll(Context context, Response response) throws SurveyErrors.SurveyException {
        return ItemDao.queryItems(context, response);
    }

    public static Attachment[] listFiltered(Context context, Response parent, Sample remove) throws SurveyErrors.SurveyException {
        return ItemDao.queryItemsByKey(context, parent, remove);
    }

    /**
     * Unlike the other list calls, this one declares no SurveyException, matching
     * ItemDao.queryItemsByLink.
     */
    public static Attachment[] listSorted(Context context, Response company, Question link) {
        return ItemDao.queryItemsByLink(context, company, link);
    }

    public static Attachment[] listPage(Context context, Response selectedRecord) throws SurveyErrors.SurveyException {
        return ItemDao.queryActiveItems(context, selectedRecord);
    }

    public static boolean hasContent(Context context, Response offerItem) throws SurveyErrors.SurveyException {
        return ItemDao.hasItems(context, offerItem);
    }

    /**
     * Calls ItemDao.saveItem; the call to ItemDao.deleteItem is in canRemove, which returns its
     * result.
     */
    public static void removeEntry(Context context, Attachment entry) throws SurveyErrors.SurveyException {
        ItemDao.saveItem(context, entry);
    }

    public static boolean canRemove(Context context, Attachment candidate) throws SurveyErrors.SurveyException {
        return ItemDao.deleteItem(context, candidate);
    }
}
