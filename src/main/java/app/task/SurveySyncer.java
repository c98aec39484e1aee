package app.task;

import android.content.Context;

import java.io.IOException;

import app.config.DeviceIdentityConfig;
import app.data.SurveyLoader;
import app.download.SurveyDownloader;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.survey.SurveyDefinition;

import com.teltaria.engine.service.SyncManager;

import survey.model.SurveyEntry;

/**
 * Gives the device a survey to run when it has none: installs the demo survey shipped in the app's
 * assets (demosurvey/<id>-survey.json, -surveyflow.json, -surveytheme.json) into the local survey store.
 */
public class SurveySyncer {

    private static final String DEMO_FOLDER = "demosurvey";
    private static final String DEMO_SUFFIX = "-survey.json";

    private SurveySyncer() {
    }

    /**
     * Installs the demo survey, or returns it when it is installed already. When the device is online and signed in
     * a survey sync is requested too, so that the surveys of the device's account follow the demo.
     *
     * @return the installed demo survey
     */
    public static synchronized SurveyEntry syncSurveys(Context context, boolean online) throws SurveyException {
        long demoId = findDemoSurveyId(context);

        SurveyEntry entry = SurveyLoader.findById(context, demoId);
        if (entry == null) {
            SurveyLog.logInfo(SurveySyncer.class, "Installing demo survey " + demoId + " from assets");
            SurveyDefinition definition = SurveyDefinition.loadFromAssets(context, demoId);
            entry = SurveyDownloader.download(context, definition);
            // the demo survey has no media to fetch, so it can run at once
            entry.setStatus(SurveyEntry.Status.Available);
            SurveyLoader.saveEntry(context, entry);
        } else {
            SurveyLog.logDebug(SurveySyncer.class, "Demo survey " + demoId + " is installed already");
        }

        if (online && DeviceIdentityConfig.isDeviceAuthenticated(context)) {
            SyncManager.getInstance().scheduleSurveySync(context);
        }
        return entry;
    }

    /** The id of the demo survey in the assets: the number that its survey file name starts with. */
    public static long findDemoSurveyId(Context context) throws SurveyException {
        String[] files;
        try {
            files = context.getAssets().list(DEMO_FOLDER);
        } catch (IOException e) {
            throw new SurveyException(ErrorCode.SURVEYFATALERROR, e);
        }
        if (files != null) {
            for (String file : files) {
                if (file.endsWith(DEMO_SUFFIX)) {
                    try {
                        return Long.parseLong(file.substring(0, file.length() - DEMO_SUFFIX.length()));
                    } catch (NumberFormatException e) {
                        SurveyLog.logError(SurveySyncer.class, "Demo survey file with no id: " + file);
                    }
                }
            }
        }
        throw new SurveyException(ErrorCode.SURVEYFATALERROR, "No demo survey in the app's assets");
    }
}
