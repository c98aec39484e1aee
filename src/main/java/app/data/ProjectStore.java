package app.data;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import app.store.JoinedTable;
import survey.model.Link;
import survey.model.Question2;
import survey.model.SurveyEntry;

/* This class retrieves projects from the joined content tables */
public class ProjectStore {

    public static Question2[] getAll(Context context, SurveyEntry step) throws SurveyException {
        return JoinedTable.selectAll(context, step);
    }

    public static Question2[] getAllSorted(Context context, SurveyEntry step) throws SurveyException {
        return JoinedTable.selectSorted(context, step);
    }

    public static Question2[] getActive(Context context, SurveyEntry step) throws SurveyException {
        return JoinedTable.selectActive(context, step);
    }

    public static long countByFilter(Context context, SurveyEntry alert, Question2.QuestionType filter) throws SurveyException {
        return JoinedTable.countByType(context, alert, filter);
    }

    public static Question2 getById(Context context, Link joined) {
        return JoinedTable.findByLink(context, joined);
    }

    public static Question2 getForTime(Context context, SurveyEntry step, long value) {
        return JoinedTable.findForTime(context, step, value);
    }

    public static Question2 setEnabled(Context context,
                                       Question2 Collector, boolean flag) {
        return JoinedTable.updateFlag(context, Collector, Collector.getPageId(), flag);
    }

    public static Question2 setFlag(Context context,
                                     Question2 Collector, boolean flag) {
        return JoinedTable.updateFlag(context, Collector, Collector.getRangeStart(), flag);
    }

    /* This method will remove an item */
    public static void removeItem(Context context, Question2 project) {
        JoinedTable.delete(context, project);
    }

}
