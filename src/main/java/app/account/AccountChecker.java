package app.account;

import android.content.Context;

import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.data.SurveyLoader;
import app.data.SurveyResultStore;
import app.http.Cancellation;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.service.EventSink;
import app.service.ServiceClient;
import app.service.SurveyPage;

import com.teltaria.engine.service.SyncManager;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The account of this device: fetches its device profile from the server, and tells the
 * listeners (the sign-in and survey menus) when the registration changed or the survey list
 * needs an update.
 * </p>
 */
public class AccountChecker {

    public enum StateChange {
        RegistrationChanged,
        SurveyListRequiresUpdate
    }

    public interface StateListener {
        void onStateChanged(StateChange event);
    }

    private final Context context;
    private final List<StateListener> listeners = new ArrayList<>();
    /** Registration state as last told to the listeners. */
    private boolean registered;
    /** True while a survey is running: the survey list is not updated under it. */
    private boolean surveyRunning = false;

    public AccountChecker(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.registered = isRegistered();
    }

    /**
     * Fetches the device profile (GetDeviceProfile) of this device from the active service.
     * @return the profile: the surveys the device may download, its registration state
     */
    public static SurveyPage loadPage(Context context) throws SurveyException {
        ServiceClient client = DeviceUtils.getServiceClient(context);
        EventSink sink = client.getEventSink();
        sink.logName(DeviceUtils.getDeviceUUID(context));
        sink.logMessage(DeviceUtils.getDeviceSizeLabel(context));
        sink.logAction(DeviceUtils.getLocale());
        sink.logScreen(DeviceUtils.getLanguage());
        sink.logCategory(DeviceUtils.getVersionName(context));
        sink.logTarget(DeviceIdentityConfig.getDeviceName(context));
        sink.logSource(DeviceUtils.getVersion());
        try {
            return client.fetchSurvey(sink, new Cancellation.CancelCheck() {
                @Override
                public boolean isCancelled() {
                    return false;
                }
            });
        } finally {
            client.close();
        }
    }

    /**
     * Looks at the registration (telling the listeners when it changed) and, when the device is
     * registered and results wait, starts their upload.
     */
    public void checkAccount() {
        refreshRegistration();
        if (registered && hasPendingUploads()) {
            SyncManager.getInstance().scheduleAutoUpload(context, false);
        }
    }

    /**
     * Called after a survey or upload sync: the registration and the local surveys may have changed.
     */
    public void syncAccount(Context context) {
        refreshRegistration();
    }

    /**
     * Called before the device signs in or out: the registration known so far no longer holds.
     */
    public void clearAccount(Context context) {
        registered = false;
    }

    /**
     * @param surveyRunning true while a survey is run; false when the survey menu shows and no
     *                      sync runs, when a registered device without any survey asks for its list
     */
    public void setConsent(Context context, boolean surveyRunning) {
        this.surveyRunning = surveyRunning;
        refreshRegistration();
        if (!surveyRunning && registered) {
            boolean noSurvey;
            try {
                noSurvey = SurveyLoader.loadAll(this.context).length == 0;
            } catch (SurveyException e) {
                SurveyLog.logSurveyException(AccountChecker.class, e);
                return;
            }
            if (noSurvey) {
                notifyListeners(StateChange.SurveyListRequiresUpdate);
            }
        }
    }

    public boolean hasPendingUploads() {
        try {
            return SurveyResultStore.loadResults(context).length > 0;
        } catch (SurveyException e) {
            SurveyLog.logSurveyException(AccountChecker.class, e);
            return false;
        }
    }

    public synchronized void addListener(StateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    private boolean isRegistered() {
        try {
            return DeviceIdentityConfig.isDeviceAuthenticated(context);
        } catch (SurveyException e) {
            SurveyLog.logSurveyException(AccountChecker.class, e);
            return false;
        }
    }

    private void refreshRegistration() {
        boolean now = isRegistered();
        if (now != registered) {
            registered = now;
            notifyListeners(StateChange.RegistrationChanged);
        }
    }

    private void notifyListeners(StateChange event) {
        if (event == StateChange.SurveyListRequiresUpdate && surveyRunning) {
            return;
        }
        List<StateListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (StateListener listener : copy) {
            listener.onStateChanged(event);
        }
    }
}
