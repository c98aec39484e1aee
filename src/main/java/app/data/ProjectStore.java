/*
 * Static forwarders that read and update Question2 projects through JoinedTable for a given
 * SurveyEntry, with no state of their own.
 */
package app.data;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import app.store.JoinedTable;
import survey.model.Link;
import survey.model.Question2;
import survey.model.SurveyEntry;

/* This class retrieves projects from the joined content tables */
public class ProjectStore {

    /**
     * getAllSorted differs only in calling selectSorted, so any ordering comes from JoinedTable.
     */
    public static Question2[] getAll(Context context, SurveyEntry survey) throws SurveyException {
        return JoinedTable.selectAll(context, survey);
    }

    public static Question2[] getAllSorted(Context context, SurveyEntry survey) throws SurveyException {
        return JoinedTable.selectSorted(context, survey);
    }

    public static Question2[] getActive(Context context, SurveyEntry survey) throws SurveyException {
        return JoinedTable.selectActive(context, survey);
    }

    public static long countByFilter(Context context, SurveyEntry survey, Question2.QuestionType filter) throws SurveyException {
        return JoinedTable.countByType(context, survey, filter);
    }

    /**
     * Looks up by the Link alone; no SurveyEntry takes part.
     */
    public static Question2 getById(Context context, Link link) {
        return JoinedTable.findByLink(context, link);
    }

    public static Question2 getForTime(Context context, SurveyEntry survey, long value) {
        return JoinedTable.findForTime(context, survey, value);
    }

    /**
     * Passes question.getPageId() as the key to JoinedTable.updateFlag, while setFlag passes
     * getRangeStart(). Apart from that the two calls match, and both return what updateFlag
     * returns.
     */
    public static Question2 setEnabled(Context context,
                                       Question2 question, boolean flag) {
        return JoinedTable.updateFlag(context, question, question.getPageId(), flag);
    }

    public static Question2 setFlag(Context context,
                                     Question2 question, boolean flag) {
        return JoinedTable.updateFlag(context, question, question.getRangeStart(), flag);
    }

    /* This method will remove an item */
    public static void removeItem(Context context, Question2 project) {
        // Hands the whole project object to JoinedTable.delete.
        JoinedTable.delete(context, project);
    }

}
