package app.data;

import android.content.Context;

import java.util.List;

import app.res.SurveyErrors.SurveyException;
import app.store.EntryQuery;
import app.store.ProjectTable;
import survey.model.Assessment;
import survey.model.Question2;
import survey.model.Response;
import survey.model.SurveyResult;

/**
 * Stores the screen results (Response) of the survey results.
 */
public class ScreenResultRepository {

    /** @return the result of the screen in the given loop iteration (null: outside a loop), or null */
    public static Response findResponse(Context context, SurveyResult result, Question2 screen, Long iteration) throws SurveyException {
        return ProjectTable.find(context, result, screen.getPageId(), iteration);
    }

    /** @return the result of the screen with the given id in the given loop iteration, or null */
    public static Response findResponse(Context context, SurveyResult result, long screenId, Long iteration) throws SurveyException {
        return ProjectTable.find(context, result, screenId, iteration);
    }

    /** @return the screen results of the survey result in the order they were made */
    public static Response[] listForResult(Context context, SurveyResult result) throws SurveyException {
        return ProjectTable.listFor(context, result);
    }

    public static void insert(Context context, Response response) throws SurveyException {
        ProjectTable.insert(context, response);
    }

    public static boolean save(Context context, Response response) throws SurveyException {
        return ProjectTable.update(context, response);
    }

    /** @return the iterations (baseline and result) of the loop container, titled by the given screen */
    public static List<Assessment> listLoopItems(Context context, SurveyResult result, Question2 container,
                                                 long titleScreenId, String defaultTitle) {
        return EntryQuery.loadEntries(context, result, container, titleScreenId, defaultTitle);
    }

    /** @return the number of the next iteration of the loop container */
    public static long findLoopVersion(Context context, SurveyResult result, Question2 container) {
        return EntryQuery.nextEntryId(context, result, container);
    }
}
