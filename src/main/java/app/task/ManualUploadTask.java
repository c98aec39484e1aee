package app.task;

import android.content.Context;

import app.config.ConfigFlags;
import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.data.ResourceCleaner;
import app.data.SurveyResultStore;
import app.http.Cancellation;
import app.res.StringIds;
import app.res.SurveyEngine;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.service.ServiceClient;
import app.store.EngineDatabaseHelper;
import app.survey.SurveySender;
import app.survey.upload.SurveyUploadService;

import survey.model.SurveyResult;

import java.util.ArrayList;
import java.util.List;

public class ManualUploadTask extends SurveyTask {
    private static boolean uploadInProgress;
    public long totalResults = 0;
    public long successCount = 0;
    public List<String> surveyNames = new ArrayList<>();

    public ManualUploadTask(Context context) {
        super(context);
    }

    private void deleteSurveyResult(SurveyResult result) {
        boolean deleted = false;
        try {
            deleted = SurveyResultStore.delete(getContext(), result);
        } catch (SurveyException err) {
        }
        if (!deleted) {
            String comments = result.getComments();
            SurveyLog.logError(ManualUploadTask.class, "Failed to delete survey result [" + comments + "]. Updating result details.");
            updateResult(result);
        }
    }

    public static synchronized void setUploadInProgress(boolean inProgress) {
        uploadInProgress = inProgress;
    }

    @Override
    protected TaskResult doWork() {
        SurveyLog.logInfo(ManualUploadTask.class, "Starting manual upload results");
        ManualUploadTask.setUploadInProgress(true);
        try {
            if (SurveyEngine.getInstance(getContext()).isAutoUploadEnabled()) {
                setResultMessageFormatted(StringIds.resultsUploadedCount, 0);
                ManualUploadTask.setUploadInProgress(false);
                return TaskResult.Success;
            }
        } catch (SurveyException err) {
            setError(err);
            ManualUploadTask.setUploadInProgress(false);
            return TaskResult.Exception;
        }
        pauseBriefly();
        SurveyResult[] surveyResults;
        try {
            surveyResults = SurveyResultStore.loadResults(getContext());
        } catch (SurveyException err) {
            setError(err);
            ManualUploadTask.setUploadInProgress(false);
            return TaskResult.Exception;
        }
        if (surveyResults.length == 0) {
            setResultMessageFormatted(StringIds.resultsUploadedCount, 0);
            ManualUploadTask.setUploadInProgress(false);
            return TaskResult.Success;
        }
        String appKey = DeviceUtils.getDeviceUUID(getContext());
        String companyIdentifier = DeviceIdentityConfig.getCompanyIdentifier(getContext());
        ServiceClient client = DeviceUtils.getServiceClient(getContext());
        ConfigFlags config = DeviceUtils.getConfigFlags(getContext());
        int length = surveyResults.length;
        totalResults = length;
        setMaxProgress(length);
        setProgress(0);
        String errorMessage = "";
        SurveyException lastException = null;
        int uploaded = 0;
        int failed = 0;
        boolean hasException = false;
        boolean hasError = false;
        for (SurveyResult result : surveyResults) {
            if (length == 1) {
                setProgressMessageRes(StringIds.uploadingResult);
            } else {
                setProgressMessageFormatted(StringIds.uploadingResultOfTotal, uploaded + failed + 1, length);
            }
            SurveySender.SendResult sent;
            if (result.hasDeviceDetails()) {
                sent = SurveySender.send(getContext(), result, appKey, companyIdentifier, client, new Cancellation.CancelCheck() {
                    @Override
                    public boolean isCancelled() {
                        return false;
                    }
                });
            } else if (config.isUploadServiceEnabled()) {
                sent = SurveyUploadService.uploadSurvey(getContext(), result, appKey, companyIdentifier, config.getUploadUrl());
            } else {
                sent = SurveySender.send(getContext(), result, appKey, companyIdentifier, client, new Cancellation.CancelCheck() {
                    @Override
                    public boolean isCancelled() {
                        return false;
                    }
                });
            }
            if (sent.success) {
                deleteSurveyResult(result);
                uploaded++;
            } else {
                // only the first exception is reported
                if (sent.error != null && !hasException) {
                    lastException = sent.error;
                    hasException = true;
                }
                if (sent.message != null) {
                    errorMessage = sent.message;
                    hasError = true;
                }
                if (result.hasParentId()) {
                    surveyNames.add(result.getExtraData());
                }
                updateResult(result);
                failed++;
            }
            incrementProgress();
        }
        client.close();
        this.successCount = uploaded;
        try {
            ResourceCleaner.clean(getContext());
        } catch (SurveyException e) {
        }
        EngineDatabaseHelper.cleanupOldDatabase(getContext());
        if (hasException) {
            SurveyLog.logErrorWithException(ManualUploadTask.class, "Manual upload results failed.", lastException);
            setError(lastException);
            ManualUploadTask.setUploadInProgress(false);
            return TaskResult.Exception;
        } else if (uploaded == 0) {
            SurveyLog.logInfo(ManualUploadTask.class, "Manual upload results failed. FailureCount:" + failed);
            String message = "Failed to upload any results";
            if (hasError) {
                message = message + "\n\n" + errorMessage;
            }
            setResultMessage(message);
            ManualUploadTask.setUploadInProgress(false);
            return TaskResult.Failure;
        } else if (uploaded == 1) {
            SurveyLog.logInfo(ManualUploadTask.class, "Manual upload results succeeded. SuccessCount:" + uploaded + " FailureCount:" + failed);
            setResultMessageRes(StringIds.resultUploaded);
            ManualUploadTask.setUploadInProgress(false);
            return TaskResult.Success;
        } else {
            SurveyLog.logInfo(ManualUploadTask.class, "Manual upload results succeeded. SuccessCount:" + uploaded + " FailureCount:" + failed);
            setResultMessageFormatted(StringIds.resultsUploadedCount, Integer.valueOf(uploaded));
            ManualUploadTask.setUploadInProgress(false);
            return TaskResult.Success;
        }
    }

    private void updateResult(SurveyResult result) {
        try {
            SurveyResultStore.update(getContext(), result);
        } catch (SurveyException err) {
        }
    }

    @Override
    protected void showStartDialog() {
        showDialog(DialogStyle.ProgressDialog, StringIds.uploadResultsTitle);
    }

    @Override
    protected void cleanup() {
        ManualUploadTask.setUploadInProgress(false);
    }
}
