package app.task;

import android.content.Context;

import app.config.DeviceUtils;
import app.data.BaselineStore;
import app.data.CacheCleaner;
import app.data.SurveyLoader;
import app.res.AppStrings;
import app.res.StringIds;
import app.res.SurveyEngine;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

import survey.model.SurveyEntry;

import com.teltaria.engine.service.AlarmScheduler;

public class DeleteAllSurveysTask extends SurveyTask {

    public DeleteAllSurveysTask(Context context) {
        super(context);
    }

    @Override
    protected TaskResult doWork() throws SurveyException {
        SurveyLog.logInfo(DeleteAllSurveysTask.class, "Started delete all surveys");
        pauseBriefly();
        setProgressMessageRes(StringIds.deletingSurveys);
        try {
            SurveyEngine engine = SurveyEngine.getInstance(getContext());
            engine.updateSurvey(null, false);
            try {
                SurveyEntry[] entries = SurveyLoader.loadAll(getContext());
                for (SurveyEntry entry : entries) {
                    SurveyLoader.deleteSurvey(getContext(), entry);
                }
                BaselineStore.truncate(getContext());
                engine.updateSurveyId(ConfigException.forAccount(getContext(), DeviceUtils.getActiveConfigIndex(getContext())).getId(), false);
                try {
                    CacheCleaner.clean(getContext());
                } catch (SurveyException e) {
                }
                AlarmScheduler.refreshAlarms(getContext());
                SurveyLog.logInfo(DeleteAllSurveysTask.class, "Delete all surveys complete");
                setResultMessage(AppStrings.getReplacedString(getContext(), StringIds.allSurveysDeleted));
                return TaskResult.Success;
            } catch (SurveyException err) {
                setError(err);
                return TaskResult.Exception;
            }
        } catch (SurveyException err2) {
            setError(err2);
            return TaskResult.Exception;
        }
    }

    @Override
    protected void showStartDialog() {
        showDialog(DialogStyle.SpinnerDialog, StringIds.deleteAllSurveysTitle);
    }

    @Override
    protected void cleanup() {
    }
}
