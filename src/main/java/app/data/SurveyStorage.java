package app.data;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import app.store.RecordDao;
import survey.model.Link;
import survey.model.Rule2;
import survey.model.SurveyEntry;
import survey.model.SurveyResult;

/**
 * Stores the path of screens (Link steps) that a result has gone through.
 */
public class SurveyStorage {

    public static void submit(Context context, Link step) {
        RecordDao.save(context, step);
    }

    /** Deletes every stored step. */
    public static boolean reset(Context context) throws SurveyException {
        return RecordDao.count(context);
    }

    /** @return the newest step of the result, or null */
    public static Link find(Context context, SurveyEntry survey, SurveyResult result) {
        return RecordDao.findByKeys(context, survey, result);
    }

    public static long count(Context context, SurveyEntry survey) throws SurveyException {
        return RecordDao.countFor(context, survey);
    }

    public static long lastModified(Context context, SurveyEntry survey, SurveyResult result) throws SurveyException {
        return RecordDao.countForKeys(context, survey, result);
    }

    public static boolean update(Context context, SurveyEntry survey, SurveyResult result, Rule2 loop) throws SurveyException {
        return RecordDao.existsForKeys(context, survey, result, loop);
    }

    /** Deletes the newest step of the result. */
    public static boolean delete(Context context, SurveyEntry survey, SurveyResult result) throws SurveyException {
        return RecordDao.isLatest(context, survey, result);
    }
}
