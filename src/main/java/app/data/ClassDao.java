package app.data;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import app.store.PageTable;
import survey.model.Callback;
import survey.model.Question;
import survey.model.Question2;

/**
 * Static forwarders to PageTable for loading and removing Question pages, plus the ClassCallback
 * type whose batch implementation is PageTable.PageInserter.
 */
public class ClassDao {

    /**
     * Each call builds a new PageTable.PageInserter, so separate batches get separate instances.
     */
    public static ClassDao.ClassCallback newBatch() {
        return new PageTable.PageInserter();
    }

    public static Question[] loadTags(Context context,
            Question2 page) throws SurveyException {
        return PageTable.loadPages(context, page);
    }

    public static void delete(Context context, Question question) {
        PageTable.deletePage(context, question);
    }

    public interface ClassCallback extends Callback {
        void onTag(Question2 page, long tagId, String fieldName, String value, String variable) throws SurveyException;
    }

}
