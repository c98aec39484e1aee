package app.task;

import android.content.Context;

import java.util.List;

import app.account.AccountChecker;
import app.data.SurveyLoader;
import app.data.SurveyResultStore;
import app.res.AppStrings;
import app.res.StringIds;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.service.SurveyPage;
import app.service.TimeRange;

/**
 * Troubleshooting "Report": reports this device (identifier, type, OS, version, language, name) to the survey server
 * through the app's ServiceClient (the device profile request) and tells the user what the server holds for it:
 * whether the device is registered, for which company and name, and which surveys are assigned to it,
 * compared with the surveys installed and the results still waiting for upload.
 */
public class ReportTask extends SurveyTask {

    public ReportTask(Context context) {
        super(context);
    }

    @Override
    protected void showStartDialog() {
        showDialog(DialogStyle.SpinnerDialog, StringIds.troubleshoot_report_progress);
    }

    @Override
    protected TaskResult doWork() throws SurveyException {
        SurveyPage profile;
        try {
            profile = AccountChecker.loadPage(getContext());
        } catch (SurveyException e) {
            if (e.getErrorCode() == ErrorCode.NETWORKCOMMUNICATIONERROR || e.getErrorCode() == ErrorCode.NETWORKCONNECTIONERROR) {
                SurveyLog.logErrorWithException(ReportTask.class, "Troubleshooting report: the server did not answer", e);
                setResultMessageRes(StringIds.troubleshoot_no_response);
                return TaskResult.Failure;
            }
            throw e;
        }
        if (profile == null) {
            setResultMessageRes(StringIds.troubleshoot_no_response);
            return TaskResult.Failure;
        }

        int assigned = 0;
        int installed = 0;
        List<TimeRange> surveys = profile.getRanges();
        if (surveys != null) {
            for (TimeRange survey : surveys) {
                assigned++;
                if (SurveyLoader.findById(getContext(), survey.getStart()) != null) {
                    installed++;
                }
            }
        }
        long waiting = SurveyResultStore.countResults(getContext());

        String message = AppStrings.getFormattedString(getContext(), StringIds.troubleshoot_report_result,
                profile.isComplete() ? "yes" : "no",
                valueOrDash(profile.getDescription()),
                valueOrDash(profile.getSubtitle()),
                assigned, installed, waiting);
        if (profile.getTitle() != null && profile.getTitle().length() > 0) {
            // the server's own error message
            message += "\n" + profile.getTitle();
        }
        SurveyLog.logInfo(ReportTask.class, "Troubleshooting report: " + message.replace('\n', ' '));
        setResultMessage(message);
        return profile.isComplete() ? TaskResult.Success : TaskResult.Failure;
    }

    @Override
    protected void cleanup() {
    }

    private static String valueOrDash(String value) {
        return (value == null || value.length() == 0) ? "-" : value;
    }
}
