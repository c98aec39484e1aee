package app.data;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import app.store.RecordDao2;
import survey.model.SurveyEntry;
import survey.model.SurveyResult;

/**
 * Stores the survey results.
 */
public class SurveyResultStore {

    /** @return the number of finished results */
    public static long countResults(Context context) throws SurveyException {
        return RecordDao2.countRecords(context);
    }

    public static void insert(Context context, SurveyResult result) throws SurveyException {
        RecordDao2.insertRecord(context, result);
    }

    public static boolean update(Context context, SurveyResult result) throws SurveyException {
        return RecordDao2.updateRecord(context, result);
    }

    /** @return the finished results, oldest first */
    public static SurveyResult[] loadResults(Context context) throws SurveyException {
        return RecordDao2.getAllRecords(context);
    }

    /** @return at most {@code limit} finished results, ordered by row id (descending unless {@code asc}) */
    public static SurveyResult[] loadResults(Context context, int limit, boolean asc) throws SurveyException {
        return RecordDao2.getRecordPage(context, limit, asc);
    }

    /** Deletes the result with its files; its screen results and states go with it. */
    public static boolean delete(Context context, SurveyResult result) throws SurveyException {
        ResourceCleaner.deleteForType(context, result);
        return RecordDao2.hasRecord(context, result);
    }

    /** Deletes every result and the files of the results. */
    public static boolean deleteAll(Context context) throws SurveyException {
        ResourceCleaner.deleteAll(context);
        return RecordDao2.hasRecords(context);
    }

    /** @return the unfinished result of the survey, or null */
    public static SurveyResult find(Context context, SurveyEntry survey) {
        return RecordDao2.getRecord(context, survey);
    }

    /** @return the sum of the scores of the selected answers of the result */
    public static float computeScore(Context context, SurveyResult result) {
        return RecordDao2.sumValues(context, result);
    }
}
