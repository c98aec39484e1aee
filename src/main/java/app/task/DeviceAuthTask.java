package app.task;

import android.content.Context;

import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.http.Cancellation;
import app.res.StringIds;
import app.res.SurveyEngine;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.service.ServiceClient;
import app.service.TextSink;
import app.service.ToggleItem;

public class DeviceAuthTask extends SurveyTask {
    private String username;
    private String password;

    public DeviceAuthTask(Context context, String username, String password) {
        super(context);
        this.username = username;
        this.password = password;
    }

    public static boolean authenticateDevice(Context context, SurveyTask task, String username, String password) throws SurveyException {
        SurveyEngine engine = SurveyEngine.getInstance(context);
        engine.clearData();
        ServiceClient client = DeviceUtils.createServiceClient(context, ServiceClient.ServiceType.ServicesV5);
        TextSink sink = client.getSink();
        sink.setTitle(DeviceUtils.getDeviceUUID(context));
        sink.setSuffix(DeviceUtils.getDeviceSizeLabel(context));
        sink.setSubtitle(DeviceUtils.getVersionName(context));
        sink.setNote(DeviceUtils.getLocale());
        sink.setPrefix(DeviceUtils.getVersion());
        sink.setFooter(DeviceUtils.getLanguage());
        sink.setLabel(username);
        sink.setPlaceholder(password);
        ToggleItem item;
        try {
            item = client.sendResponse(sink, new Cancellation.CancelCheck() {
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
        if (task != null && item.getScore()) {
            task.setResultMessage(item.getValue());
        }
        if (item.getLabel()) {
            DeviceIdentityConfig.setDeviceName(context, password);
            DeviceIdentityConfig.setCompanyPin(context, username);
            DeviceIdentityConfig.setCompanyIdentifier(context, item.getCode());
            DeviceIdentityConfig.setDeviceAuthenticated(context, true);
            return true;
        }
        return false;
    }

    @Override
    protected void showStartDialog() {
        showDialog(DialogStyle.SpinnerDialog, StringIds.authenticateDeviceTitle);
        setProgressMessageRes(StringIds.authenticatingDevice);
    }

    @Override
    protected TaskResult doWork() {
        SurveyLog.logInfo(DeviceAuthTask.class, "Starting device authentication");
        pauseBriefly();
        try {
            if (authenticateDevice(getContext(), this, this.username, this.password)) {
                SurveyLog.logInfo(DeviceAuthTask.class, "Device authentication succeeded");
                return TaskResult.Success;
            }
            SurveyLog.logInfo(DeviceAuthTask.class, "Device authentication failed");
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
