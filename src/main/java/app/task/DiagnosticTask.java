package app.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import com.teltaria.engine.service.AlarmNotifier;
import com.teltaria.engine.service.AlarmScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.config.SurveyConfig;
import app.data.SurveyResultStore;
import app.dialog.AppLogger;
import app.res.StringIds;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import survey.model.SurveyEntry;

/**
 * Troubleshooting "Diagnostics": collects the state of the app on this device (versions, device identity,
 * network, current survey, results waiting, notification and alarm permissions, free space).
 * Without saveToFile the summary is the result message shown to the user. With saveToFile (long press) the summary
 * and the application log files are written to a text file in the device's Downloads folder (app's own external
 * folder from Android 10), and the message tells where.
 */
public class DiagnosticTask extends SurveyTask {
    private final boolean saveToFile;
    private File packedLog = null;

    public DiagnosticTask(Context context, boolean saveToFile) {
        super(context);
        this.saveToFile = saveToFile;
    }

    @Override
    protected void showStartDialog() {
        showDialog(DialogStyle.SpinnerDialog, StringIds.troubleshoot_diagnostics_progress);
    }

    @Override
    protected TaskResult doWork() throws SurveyException {
        String summary = collect(getContext());
        SurveyLog.logInfo(DiagnosticTask.class, "Diagnostics collected");
        if (!saveToFile) {
            setResultMessage(summary);
            return TaskResult.Success;
        }

        File target = new File(getOutputDir(getContext()), "diagnostics-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".txt");
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            out.write(summary.getBytes(StandardCharsets.UTF_8));
            packedLog = AppLogger.packLogs(getContext());
            if (packedLog != null) {
                out.write("\n\n--- application log ---\n".getBytes(StandardCharsets.UTF_8));
                copy(packedLog, out);
            }
        } catch (IOException e) {
            SurveyLog.logErrorThrowable(DiagnosticTask.class, "Failed to save diagnostics", e);
            setResultMessageFormatted(StringIds.troubleshoot_diagnostics_not_saved, e.getMessage());
            return TaskResult.Failure;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            cleanup();
        }
        SurveyLog.logInfo(DiagnosticTask.class, "Diagnostics saved to " + target.getAbsolutePath());
        setResultMessageFormatted(StringIds.troubleshoot_diagnostics_saved, target.getAbsolutePath());
        return TaskResult.Success;
    }

    @Override
    protected void cleanup() {
        if (packedLog != null) {
            packedLog.delete();
            packedLog = null;
        }
    }

    private static File getOutputDir(Context context) {
        File dir;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // needs WRITE_EXTERNAL_STORAGE, which TroubleshootingActivity asks for before the task starts
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        }
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static void copy(File file, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }

    /**
     * The diagnostic summary, one "name: value" line each. A part that cannot be read says why instead.
     */
    static String collect(Context context) {
        StringBuilder sb = new StringBuilder();
        line(sb, "Diagnostics", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date()));
        line(sb, "Application", context.getPackageName() + " " + DeviceUtils.getVersion(context));
        line(sb, "Device", Build.MANUFACTURER + " " + Build.MODEL);
        line(sb, "System", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        try {
            line(sb, "Device authenticated", DeviceIdentityConfig.isDeviceAuthenticated(context) ? "yes" : "no");
            line(sb, "Device name", DeviceIdentityConfig.getDeviceName(context));
            line(sb, "Company", DeviceIdentityConfig.getCompanyIdentifier(context));
        } catch (RuntimeException e) {
            line(sb, "Device identity", unavailable(context, e));
        }
        line(sb, "Network", describeNetwork(context));
        try {
            SurveyEntry survey = SurveyConfig.getCurrentSurvey(context);
            line(sb, "Current survey", survey == null ? "none"
                    : survey.getStartTime() + (survey.hasName() ? " " + survey.getName() : "") + " version " + survey.getEndTime());
        } catch (RuntimeException e) {
            line(sb, "Current survey", unavailable(context, e));
        }
        try {
            line(sb, "Results waiting for upload", String.valueOf(SurveyResultStore.countResults(context)));
        } catch (RuntimeException e) {
            line(sb, "Results waiting for upload", unavailable(context, e));
        }
        try {
            line(sb, "Notifications allowed", AlarmNotifier.canShowNotifications(context) ? "yes" : "no");
            line(sb, "Exact alarm permission missing", AlarmScheduler.needsExactAlarmPermission(context) ? "yes" : "no");
        } catch (RuntimeException e) {
            line(sb, "Alarms", unavailable(context, e));
        }
        line(sb, "Free space", (context.getFilesDir().getUsableSpace() / (1024 * 1024)) + " MB");
        return sb.toString();
    }

    private static String describeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "unknown";
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "not connected";
        }
        return "connected (" + info.getTypeName() + ")";
    }

    private static String unavailable(Context context, RuntimeException e) {
        if (e instanceof SurveyException) {
            return "unavailable (" + ((SurveyException) e).getMessage(context) + ")";
        }
        return "unavailable (" + e + ")";
    }

    private static void line(StringBuilder sb, String name, String value) {
        sb.append(name).append(": ").append(value == null ? "-" : value).append('\n');
    }
}
