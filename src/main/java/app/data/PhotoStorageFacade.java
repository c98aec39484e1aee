/*
 * Static pass-through to ImageDao for loading, finding and saving Sample images, plus the factory
 * for the ItemCallback type. No method keeps state or adds checks, so results and exceptions are
 * those of ImageDao.
 */
package app.data;

import android.content.Context;

import app.res.SurveyErrors;
import app.store.ImageDao;
import survey.model.Callback;
import survey.model.Question2;
import survey.model.Response;
import survey.model.Sample;
import survey.model.SurveyEntry;

public class PhotoStorageFacade {

    /**
     * Each call returns a new ImageDao.ImageInsertStatement, which callers see only as an
     * ItemCallback.
     */
    public static ItemCallback newCallback() {
        return new ImageDao.ImageInsertStatement();
    }

    public static Sample[] loadItems(Context context, Question2 link) throws SurveyErrors.SurveyException {
        return ImageDao.loadImages(context, link);
    }

    public static Sample[] loadItemsFiltered(Context context, SurveyEntry filter) throws SurveyErrors.SurveyException {
        return ImageDao.queryImages(context, filter);
    }

    public static Sample loadItem(Context context, Response job) {
        return ImageDao.findImage(context, job);
    }

    public static void removeItem(Context context, Sample sample) throws SurveyErrors.SurveyException {
        ImageDao.saveImage(context, sample);
    }

    /**
     * Receives one item's fields and may reject them by throwing SurveyException; groupingIndex
     * and deflection are boxed, so they can be null.
     */
    public interface ItemCallback extends Callback {
        void onItemReady(Question2 link, long userId, long recordingId, String uid,
                         String fileName, Long groupingIndex, String square, String name,
                         Float deflection) throws SurveyErrors.SurveyException;
    }
}
