/*
 * Uploads stored survey results as a WorkManager task, running as an auto or a manual upload
 * chosen by the input data. doWork calls uploadResults, which loads every stored result and sends
 * each one through the path that its details and the device config select. Sent results are
 * deleted and failed ones updated; the engine data is then synced and the old database cleaned.
 * jobType routes every progress and status update to this upload kind's SyncManager entry. The
 * first send error is rethrown at the end; otherwise the success and failure counts choose the
 * final message.
 */
package com.teltaria.engine.service;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.config.ConfigFlags;
import app.config.DeviceUtils;
import app.config.DeviceIdentityConfig;
import app.data.SurveyResultStore;
import app.survey.SurveySender;
import app.res.AppStrings;
import app.res.StringIds;
import app.res.SurveyEngine;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.store.EngineDatabaseHelper;
import app.survey.upload.SurveyUploadService;
import app.service.ServiceClient;
import survey.model.SurveyResult;

import java.util.ArrayList;
import java.util.List;

public class SyncUploadWorkManager extends Worker {

    private int progress = 0;
    private int maxProgress = 0;

    /**
     * Fixed per instance from the "AutoUpload" input flag; selects which SyncManager entry
     * receives progress, descriptions and the final result.
     */
    private final SyncManager.SyncType jobType;
    /**
     * Copied from the "Fallback" input flag and applied to the service client as its offline
     * setting.
     */
    private boolean fallbackEnabled;

    public SyncUploadWorkManager(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        // Missing keys read as false, so a request without input data runs as a manual upload
        // without fallback.
        if(workerParams.getInputData().getBoolean("AutoUpload", false)) {
            jobType = SyncManager.SyncType.AutoUpload;
        }
        else {
            jobType = SyncManager.SyncType.ManualUpload;
        }

        fallbackEnabled = workerParams.getInputData().getBoolean("Fallback", false);
    }

    private static void tryDeleteResult(Context context, SurveyResult result) {
        // A failed delete, whether it returns false or throws, is logged, and the result's stored
        // details are updated instead.
        boolean success = false;
        try {
            success = SurveyResultStore.delete(context, result);
        }
        catch (SurveyException e) {
            //do nothing.
            //additional failure details recorded below
        }

        if(!success) {
            SurveyLog.logError(SyncUploadWorkManager.class, "Failed to delete survey result [" + result.getComments() + "]. Updating result details.");
            updateResultDetails(context, result);
        }
    }

    /**
     * Uploads results to the server
     * @return True if there was nothing to upload or at least one result was uploaded, false otherwise
     * @throws SurveyException Error if upload fails
     */
    private boolean uploadResults() throws SurveyException {
        String methodName;
        if(jobType == SyncManager.SyncType.AutoUpload) {
            SurveyLog.logInfo(SyncUploadWorkManager.class, "Starting auto upload results");
            SyncManager.getInstance().startWork(SyncManager.SyncType.AutoUpload);
            methodName = "Auto upload results";
        }
        else {
            SurveyLog.logInfo(SyncUploadWorkManager.class, "Starting manual upload results");
            SyncManager.getInstance().startWork(SyncManager.SyncType.ManualUpload);
            methodName = "Manual upload results";
        }

        SurveyResult[] results = SurveyResultStore.loadResults(getApplicationContext());

        // An empty store finishes at once as success with the no-results message, before any
        // service client is created.
        if(results.length == 0) {
            SyncManager.getInstance().finishWork(jobType, true, AppStrings.getFormattedString(getApplicationContext(), StringIds.UPLOAD_NO_RESULTS, 0));
            return true;
        }

        String authToken = DeviceUtils.getDeviceUUID(getApplicationContext());
        String deviceId = DeviceIdentityConfig.getCompanyIdentifier(getApplicationContext());

        // A stop before sending ends as cancelled; this check is used for both upload kinds, since
        // both cancellation checks read isStopped.
        if(isAutoUploadCancelled()){
            return false;
        }

        int success = 0;
        int failure = 0;

        SurveyException mostRecentErr = null;
        boolean foundError = false;

        String mostRecentErrorMsg = "";
        boolean hasErrorMessage = false;

        ServiceClient network = DeviceUtils.getServiceClient(getApplicationContext());
        // Fallback mode applies to every send in this run that goes through this client.
        network.setOffline(fallbackEnabled);

        ConfigFlags deviceConfig;
        try {
            // A config load failure closes the client before the error leaves the method.
            deviceConfig = DeviceUtils.getConfigFlags(getApplicationContext());
        }
        catch (SurveyException e){
            network.close();
            throw e;
        }


        int totalItems = results.length;

        List<Long> rollbackIds = new ArrayList<>();
        setProgressRange(0, totalItems);
        for(SurveyResult result : results) {

            // A single result uses the singular status. Otherwise the status shows the 1-based
            // position: the third of five results passes 3 and 5, because two have already been
            // handled.
            if(totalItems == 1) {
                showStatus(StringIds.UPLOAD_SINGLE_IN_PROGRESS);
            }
            else {
                showStatusWithArgs(StringIds.UPLOAD_IN_PROGRESS, success + failure + 1, totalItems);
            }

            SurveySender.SendResult sendResult;
            try {
                // Results with device details always go through SurveySender. Others use the
                // upload service at the configured URL when it is enabled, and SurveySender
                // otherwise.
                if(result.hasDeviceDetails()){
                    sendResult = SurveySender.send(getApplicationContext(), result, authToken, deviceId, network, () -> isAutoUploadCancelled());
                }
                else {
                    if(deviceConfig.isUploadServiceEnabled()) {
                        sendResult = SurveyUploadService.uploadSurvey(getApplicationContext(), result, authToken, deviceId, deviceConfig.getUploadUrl());
                    }
                    else {
                        sendResult = SurveySender.send(getApplicationContext(), result, authToken, deviceId, network, () -> isManualUploadCancelled());
                    }
                }
            }
            catch (Exception e) {
                // Any exception from a send, checked or not, closes the client and aborts the run
                // as UNDEFINEDERROR; results not yet reached stay unsent.
                network.close();
                throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
            }

            // A sent result is deleted from the store. A failed one keeps its first error, its
            // latest message and its parent id, and its stored details are updated.
            if(sendResult.success) {
                tryDeleteResult(getApplicationContext(), result);
                success++;
            }
            else {
                //keep the first error
                if(sendResult.error != null && !foundError) {
                    mostRecentErr = sendResult.error;
                    foundError = true;
                }

                if(sendResult.message != null) {
                    mostRecentErrorMsg = sendResult.message;
                    hasErrorMessage = true;
                }

                if(result.hasParentId()) {
                    rollbackIds.add(result.getParentId());
                }

                updateResultDetails(getApplicationContext(), result);
                failure++;
            }

            incrementProgress();

            // The stop check runs after each result, so the current result is fully handled before
            // the run ends as cancelled.
            if(isAutoUploadCancelled()){
                network.close();
                return false;
            }
        }

        network.close();

        try {
            // Engine sync runs no matter how many sends failed, and its errors are ignored.
            SurveyEngine.getInstance(getApplicationContext()).syncData();
        }
        catch (SurveyException e) {
            //ignore
        }

        //stop if cancelled
        if(isAutoUploadCancelled()){
            return false;
        }

        // Clean up old database
        try {
            EngineDatabaseHelper.cleanupOldDatabase(getApplicationContext());
        }
        catch (SurveyException e) {
            // Ignore
        }

        //rethrow the first upload error, if any
        if(foundError){
            // A recorded send error takes priority over the counts: it is logged and thrown, so
            // doWork reports it even when other results succeeded.
            SurveyLog.logErrorWithException(SyncUploadWorkManager.class, methodName + " failed.", mostRecentErr);
            throw mostRecentErr;
        }
        else if(success == 0){
            // No successes and no recorded error finish as failure, with the last message appended
            // if one exists; returning false also makes doWork call notifyCancelled.
            String failureString = String.valueOf(failure);
            SurveyLog.logInfo(SyncUploadWorkManager.class, methodName + " failed. " + "FailureCount:" + failureString);

            String status = hasErrorMessage ? "Failed to upload any results\n\n" + mostRecentErrorMsg : "Failed to upload any results";

            SyncManager.getInstance().finishWork(jobType, false, status);
            return false;
        }
        //exactly one result uploaded
        else if(success == 1 && failure == 0){
            // Only exactly one success with no failures uses the all-succeeded text. Every other
            // mix, such as 3 successes or 1 success with 2 failures, uses the some-succeeded text
            // with the success count.
            String successString = String.valueOf(success);
            String failureString = String.valueOf(failure);
            SurveyLog.logInfo(SyncUploadWorkManager.class, methodName + " succeeded. " + "SuccessCount:" + successString + " FailureCount:" + failureString);

            String status = AppStrings.getReplacedString(getApplicationContext(), StringIds.UPLOAD_ALL_SUCCEEDED);
            SyncManager.getInstance().finishWork(jobType, true, status);
            return true;
        }
        else {
            String successString = String.valueOf(success);
            String failureString = String.valueOf(failure);
            SurveyLog.logInfo(SyncUploadWorkManager.class, methodName + " succeeded. " + "SuccessCount:" + successString + " FailureCount:" + failureString);

            String status = AppStrings.getFormattedString(getApplicationContext(), StringIds.UPLOAD_SOME_SUCCEEDED, success);
            SyncManager.getInstance().finishWork(jobType, true, status);
            return true;
        }
    }

    /**
     * Try to upload as much as possible. Continues after failure, only detects one error time
     */
    @Override
    public Result doWork() {

        // Thrown errors are reported and fail the work; a false result, from a stop or from zero
        // successes, is announced as cancelled and also fails.
        boolean status = false;
        try {
            status = uploadResults();
        }
        catch (SurveyException ex) {
            SyncManager.getInstance().reportError(jobType, ex);
            return Result.failure();
        }

        if(status){
            return Result.success();
        }

        SyncManager.getInstance().notifyCancelled(jobType);
        return Result.failure();
    }

    void incrementProgress() {
        // Clamped to maxProgress, which setProgressRange sets to the number of results.
        progress = Math.min(progress + 1, maxProgress);
        SyncManager.getInstance().setProgress(jobType, progress, maxProgress);
    }

    void setProgressRange(int min, int max) {
        progress = min;
        maxProgress = Math.max(max, 0);
        SyncManager.getInstance().setProgress(jobType, progress, maxProgress);
    }

    private static void updateResultDetails(Context context, SurveyResult surveyResult) {
        try {
            // Update failures are ignored, so callers never see an error from this step.
            SurveyResultStore.update(context, surveyResult);
        }
        catch (SurveyException e) {
            //ignore.
        }
    }

    private boolean isAutoUploadCancelled(){
        return isStopped();
    }

    private boolean isManualUploadCancelled(){
        return isStopped();
    }

    void showStatus(int statusStringId) {
        // Both status helpers set the description on this upload kind's SyncManager entry; the
        // second passes its arguments to the formatted string.
        SyncManager.getInstance().setDescription(jobType, AppStrings.getReplacedString(getApplicationContext(), statusStringId));
    }

    void showStatusWithArgs(int statusStringId, Object... args) {
        SyncManager.getInstance().setDescription(jobType, AppStrings.getFormattedString(getApplicationContext(), statusStringId, args));
    }
}
