package app.data;

import app.res.SurveyErrors.SurveyException;
import survey.model.Callback;
import survey.model.Question2;

/**
 * Batch storage of the file paths of a screen.
 */
public class StatementBinder {

    public interface Binder extends Callback {
        void bindInsert(Question2 question, String file) throws SurveyException;
    }
}
