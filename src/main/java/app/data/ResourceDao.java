package app.data;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import app.store.AnswerTable;
import app.store.SessionTable;
import survey.model.Answer;
import survey.model.Callback;
import survey.model.Session;
import survey.model.SurveyEntry;

/**
 * Static forwarders to AnswerTable and SessionTable for loading, finding and removing answers and
 * sessions. It also declares the ResourceCallback type, whose batch implementation is
 * AnswerTable.AnswerBatch.
 */
public class ResourceDao {

    /**
     * A new AnswerTable.AnswerBatch is created on each call and returned as a ResourceCallback.
     */
    public static ResourceDao.ResourceCallback newBatch() {
        return new AnswerTable.AnswerBatch();
    }

    public static Answer[] loadItems(Context context,
                                     Session session) throws SurveyException {
        return AnswerTable.loadAnswers(context, session);
    }

    public static Session findByTime(Context context, SurveyEntry policy, long timestamp) {
        return SessionTable.findByTime(context, policy, timestamp);
    }

    /**
     * remove goes to SessionTable for a Session, while delete goes to AnswerTable for an Answer.
     */
    public static void remove(Context context, Session result) {
        SessionTable.remove(context, result);
    }

    public static void delete(Context context, Answer result) {
        AnswerTable.delete(context, result);
    }

    public interface ResourceCallback extends Callback {
        void onResource(Session result, long rowIdx, String filename) throws SurveyException;
    }

}
