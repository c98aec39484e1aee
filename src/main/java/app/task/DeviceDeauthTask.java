package app.task;

import android.content.Context;

import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.data.BaselineStore;
import app.data.CacheCleaner;
import app.data.SurveyLoader;
import app.http.Cancellation;
import app.res.StringIds;
import app.res.SurveyEngine;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.service.ServiceClient;
import app.service.ValidatedItem;

import survey.model.SurveyEntry;

import com.teltaria.engine.service.AlarmScheduler;

public class DeviceDeauthTask extends SurveyTask {

    public DeviceDeauthTask(Context context) {
        super(context);
    }

    public static boolean deauthenticateDevice(Context context, SurveyTask task) throws SurveyException {
        SurveyEngine engine = SurveyEngine.getInstance(context);
        engine.clearData();
        ServiceClient client = DeviceUtils.createServiceClient(context, ServiceClient.ServiceType.ServicesV5);
        ValidatedItem item;
        try {
            item = client.getQuestionnaire(DeviceUtils.getDeviceUUID(context), new Cancellation.CancelCheck() {
                @Override
                public boolean isCancelled() {
                    return false;
                }
            });
        } catch (SurveyException err) {
            client.close();
            throw err;
        }
        client.close();
        if (task != null && item.hasMessage()) {
            task.setResultMessage(item.getMessage());
        }
        if (item.isValid()) {
            DeviceIdentityConfig.setCompanyPin(context, "");
            DeviceIdentityConfig.setCompanyIdentifier(context, "");
            DeviceIdentityConfig.setDeviceAuthenticated(context, false);
            engine.updateSurvey(null, false);
            SurveyEntry[] entries = SurveyLoader.loadAll(context);
            for (SurveyEntry entry : entries) {
                SurveyLoader.deleteSurvey(context, entry);
            }
            BaselineStore.deleteAll(context);
            engine.updateSurveyId(ConfigException.forAccount(context, DeviceUtils.getActiveConfigIndex(context)).getId(), false);
            AlarmScheduler.refreshAlarms(context);
            try {
                CacheCleaner.clean(context);
            } catch (SurveyException err2) {
            }
            return true;
        }
        return false;
    }

    @Override
    protected void showStartDialog() {
        showDialog(DialogStyle.SpinnerDialog, StringIds.deauthenticateDeviceTitle);
        setProgressMessageRes(StringIds.deauthenticatingDevice);
    }

    @Override
    protected TaskResult doWork() {
        SurveyLog.logInfo(DeviceDeauthTask.class, "Starting device deauthentication");
        pauseBriefly();
        try {
            if (deauthenticateDevice(getContext(), this)) {
                SurveyLog.logInfo(DeviceDeauthTask.class, "Device deauthentication succeeded");
                return TaskResult.Success;
            }
            SurveyLog.logInfo(DeviceDeauthTask.class, "Device deauthentication failed");
            return TaskResult.Failure;
        } catch (SurveyException err) {
            setError(err);
            return TaskResult.Exception;
        }
    }

    @Override
    protected void cleanup() {
    }
}
