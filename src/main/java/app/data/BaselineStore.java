/*
 * Static pass-through methods that forward baseline calls to BaselineTable with the caller's
 * Context. Only the two single-entry methods add a log line, and no state is kept here, so each
 * call stands alone.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.store.BaselineTable;
import survey.model.LogEntry;

/**
 * The baseline store coordinates baseline requests to the baseline table.
 */
public class BaselineStore {

    /**
     * Logs the id, then returns the boolean that BaselineTable.existsById reports for it.
     */
    public static boolean deleteById(Context context, long id) throws SurveyException {
        SurveyLog.logInfo(BaselineStore.class, "Deleting baseline " + String.valueOf(id));
        return BaselineTable.existsById(context, id);
    }

    /**
     * Reads account.getUserId() for the log text before any table call, so a null account throws a
     * NullPointerException here.
     */
    public static boolean deleteBaseline(Context context, LogEntry account) throws SurveyException {
        SurveyLog.logInfo(BaselineStore.class, "Deleting baseline " + String.valueOf(account.getUserId()));
        return BaselineTable.existsByKey(context, account);
    }

    /**
     * Fetches the list once through findAll, then calls deleteBaseline for each entry and ignores
     * its result. It returns true whenever no exception escapes, and an empty list returns true
     * with no further table calls.
     */
    public static boolean deleteAll(Context context) throws SurveyException {
        List<LogEntry> accounts = findAll(context);
        for (LogEntry account : accounts) {
            deleteBaseline(context, account);
        }
        return true;
    }

    public static boolean truncate(Context context) throws SurveyException {
        return BaselineTable.hasIncomplete(context);
    }

    /* This needs to be fixed to run a typed query */
    public static Cursor query(Context context, String[] columns, String where) throws SurveyException {
        return BaselineTable.queryBaselineSummaries(context, columns, where);
    }

    public static LogEntry findById(Context context, long id) {
        return BaselineTable.findById(context, id);
    }

    public static List<LogEntry> findAll(Context context) {
        return BaselineTable.listAll(context);
    }

    /**
     * Forwards to BaselineTable.listIncomplete; BaselineTable.listAll is reached through findAll
     * instead.
     */
    public static List<LogEntry> listAll(Context context) {
        return BaselineTable.listIncomplete(context);
    }

    public static long count(Context context) throws SurveyException {
        return BaselineTable.getFirstIncompleteId(context);
    }

    public static LogEntry findByName(Context context, String path) {
        return BaselineTable.findByName(context, path);
    }

    public static void insert(Context context, LogEntry statement) {
        BaselineTable.insertBaseline(context, statement);
    }

    public static boolean hasEntries(Context context) {
        return BaselineTable.clearCompleteFlags(context);
    }

    public static boolean delete(Context context, LogEntry account) throws SurveyException {
        return BaselineTable.updateBaseline(context, account);
    }

}
