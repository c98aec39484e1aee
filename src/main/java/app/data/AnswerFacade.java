package app.data;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import app.store.ImageDao;
import survey.model.Question2;
import survey.model.Sample;

/**
 * Reads the answer options (Sample) of a screen.
 */
public class AnswerFacade {

    public static Sample[] loadAnswers(Context context, Question2 screen) throws SurveyException {
        return ImageDao.loadImages(context, screen);
    }
}
