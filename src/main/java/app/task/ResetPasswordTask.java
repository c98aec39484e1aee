package app.task;

import android.content.Context;

import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.http.Cancellation;
import app.res.StringIds;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.service.OptionalItem;
import app.service.ServiceClient;

/**
 * Changes the name of this (authenticated) device on the server: UpdateDeviceName with the
 * device identifier and the new name. The name is the "password" of the device sign-in
 * (DeviceAuthTask stores it as the device name), so on success it is stored the same way.
 */
public class ResetPasswordTask extends SurveyTask {
    private String deviceName;

    public ResetPasswordTask(Context context, String deviceName) {
        super(context);
        this.deviceName = deviceName;
    }

    public static boolean updateDeviceName(Context context, SurveyTask task, String deviceName) throws SurveyException {
        ServiceClient client = DeviceUtils.createServiceClient(context, ServiceClient.ServiceType.ServicesV5);
        OptionalItem item;
        try {
            item = client.fetchProfile(DeviceUtils.getDeviceUUID(context), deviceName, new Cancellation.CancelCheck() {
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
        if (task != null && item.isDefault()) {
            task.setResultMessage(item.getLabel());
        }
        if (item.isActive()) {
            DeviceIdentityConfig.setDeviceName(context, deviceName);
            return true;
        }
        return false;
    }

    @Override
    protected void showStartDialog() {
        showDialog(DialogStyle.SpinnerDialog, StringIds.updateDeviceNameTitle);
        setProgressMessageRes(StringIds.updatingDeviceName);
    }

    @Override
    protected TaskResult doWork() {
        SurveyLog.logInfo(ResetPasswordTask.class, "Starting device name update");
        pauseBriefly();
        try {
            if (updateDeviceName(getContext(), this, this.deviceName)) {
                SurveyLog.logInfo(ResetPasswordTask.class, "Device name update succeeded");
                return TaskResult.Success;
            }
            SurveyLog.logInfo(ResetPasswordTask.class, "Device name update failed");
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
