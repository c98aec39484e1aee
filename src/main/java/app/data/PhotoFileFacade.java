/*
 * Forwards score storage to ScoreDao: save inserts the entry, and isSaved runs
 * ScoreDao.updateScore and returns its boolean result.
 */
package app.data;

import android.content.Context;

import app.res.SurveyErrors;
import app.store.ScoreDao;
import survey.model.ProjectEntry;

public class PhotoFileFacade {
    public static void save(Context context, ProjectEntry entry) {
        ScoreDao.insertScore(context, entry);
    }

    public static boolean isSaved(Context context, ProjectEntry entry) throws SurveyErrors.SurveyException {
        return ScoreDao.updateScore(context, entry);
    }
}
