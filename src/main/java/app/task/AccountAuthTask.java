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
import app.service.SurveyPage;
import app.service.TextSink;
import app.service.ToggleItem;
import app.service.ValidatedItem;
import app.account.AccountChecker;

import survey.model.SurveyEntry;

public class AccountAuthTask extends SurveyTask {
    private String username;
    private String password;

    public AccountAuthTask(Context context, String username, String password) {
        super(context);
        this.username = username;
        this.password = password;
    }

    private static boolean resetAuthState(Context context, SurveyEngine engine, ServiceClient client) {
        ValidatedItem status;
        try {
            status = client.getQuestionnaire(DeviceUtils.getDeviceUUID(context), new Cancellation.CancelCheck() {
                @Override
                public boolean isCancelled() {
                    return false;
                }
            });
        } catch (SurveyException err) {
            return false;
        }
        if (status.isValid()) {
            try {
                DeviceIdentityConfig.setCompanyPin(context, "");
                DeviceIdentityConfig.setCompanyIdentifier(context, "");
                DeviceIdentityConfig.setDeviceAuthenticated(context, false);
            } catch (SurveyException err) {
            }
            try {
                engine.updateSurvey(null, false);
                SurveyEntry[] entries = SurveyLoader.loadAll(context);
                for (SurveyEntry entry : entries) {
                    SurveyLoader.deleteSurvey(context, entry);
                }
                BaselineStore.deleteAll(context);
                engine.updateSurveyId(ConfigException.forAccount(context, DeviceUtils.getActiveConfigIndex(context)).getId(), false);
            } catch (SurveyException err2) {
            }
            try {
                CacheCleaner.clean(context);
            } catch (SurveyException err3) {
            }
            return true;
        }
        return false;
    }

    public static boolean authenticateWithAccount(Context context, SurveyTask task, String username, String password) throws SurveyException {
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

        if (task != null && item.getScore()) {
            task.setResultMessage(item.getValue());
        }

        if (item.getLabel()) {
            DeviceIdentityConfig.setDeviceName(context, password);
            DeviceIdentityConfig.setCompanyPin(context, username);
            DeviceIdentityConfig.setCompanyIdentifier(context, item.getCode());
            DeviceIdentityConfig.setDeviceAuthenticated(context, true);

            new Cancellation.CancelCheck() {
                @Override
                public boolean isCancelled() {
                    return false;
                }
            };
            SurveyPage page;
            try {
                page = AccountChecker.loadPage(context);
            } catch (SurveyException e) {
                if (resetAuthState(context, engine, client)) {
                    if (task != null) {
                        task.setResultMessage("Account not setup correctly");
                    }
                    client.close();
                    return false;
                }
                client.close();
                return true;
            }
            if (page.getRanges().size() > 0) {
                client.close();
                return true;
            }
            // authenticated, but no survey is available for the account
            if (resetAuthState(context, engine, client)) {
                if (task != null) {
                    task.setResultMessage("We are unable to download your I\u2019m OK survey at this time.  Please contact your account administrator");
                }
                client.close();
                return false;
            }
            client.close();
            return true;
        }

        client.close();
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
            if (authenticateWithAccount(getContext(), this, this.username, this.password)) {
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
