/*
 * Uploads completed survey results kept in an older-format database file, one request per result,
 * and shows a progress dialog while it runs. doWork opens the old database through
 * SurveyOpenHelper and collects the IDs of complete surveys. It then picks the service endpoint
 * whose resource index matches the stored server connection ID, and reads the device identifier
 * before any upload starts. Each survey is added to the client's settings by LegacyRequestBuilder
 * and sent with createUpload; rows the service accepts are deleted from the old database, and the
 * rest are left in place. The success and failure counts, plus the first upload exception, decide
 * the task result and its message.
 */
package app.db;

import android.content.Context;
import android.content.res.TypedArray;

import app.config.ConfigFlags;
import app.http.Cancellation;
import app.res.EndpointResources;
import app.res.StringIds;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.service.ClientSettings;
import app.service.FlagItem;
import app.service.ServiceClient;
import app.task.SurveyTask;

import java.io.File;

/**
 * Class that performs the work of uploading legacy survey results, stored in an older database format.
 */
public class LegacyUploadTask extends SurveyTask
{
    // ******************** Public Methods ********************

    /**
     * Constructor that supplies dependent objects.
     *
     * @param context refers to a Context from calling application
     */
    public LegacyUploadTask(Context context)
    {
        super(context);
    }

    // ******************** Protected Methods ********************

    /**
     * {@inheritDoc}
     */
    @Override
    protected void showStartDialog()
    {
        // display progress dialog while we communicate with the service
        showDialog(DialogStyle.ProgressDialog, StringIds.uploadingResults);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TaskResult doWork() {
        SurveyLog.logInfo(LegacyUploadTask.class, "Starting Legacy old database upload results");

        pauseBriefly();


        //Open the old database
        String oldDBName = getContext().getString(StringIds.legacyDatabaseName) + ".db";
        // getDatabasePath only builds a path under the app's database directory, so the existence
        // check below decides whether a legacy database is present; a missing file ends the task
        // as a Failure with a plain message rather than an error.
        File oldDBFile = getContext().getDatabasePath(oldDBName);
        if(!oldDBFile.exists()) {
            setResultMessage("Failed to load old database");
            return TaskResult.Failure;
        }

        SurveyOpenHelper helper = new SurveyOpenHelper(getContext(), oldDBName);

        //If no surveys were completed, no work will be done check for that here to handle earlier than later
        Long[] completeSurveys;
        try {
            completeSurveys = SurveyResultQueries.getCompleteSurveyIds(helper);
        } catch (SurveyException e) {
            setError(e);
            return TaskResult.Exception;
        }

        // With no complete surveys the task succeeds with a count of zero, before any endpoint
        // lookup or service connection is made.
        if(completeSurveys.length == 0) {
            setResultMessageFormatted(StringIds.uploadedResultsCount, 0);
            return TaskResult.Success;
        }

        //Get the survey server ID
        long serverConnectionId;
        try {
            // The stored connection ID is used as an index into the endpoint resource array below.
            serverConnectionId = SystemStateReader.getServerConnectionId(helper);
        } catch (SurveyException e) {
            setError(e);
            return TaskResult.Exception;
        }

        //Make server Endpoint string from ID
        TypedArray endpointArray = getContext().getResources().obtainTypedArray(EndpointResources.endpoints);
        String endpointString = "";
        // Each entry of the endpoints array is itself a typed-array resource; entries are read and
        // recycled one by one, and the loop stops once index equals the connection ID, leaving
        // that entry's endpoint in endpointString. For example, an ID of 2 reads entries 0, 1 and
        // 2 and keeps entry 2's value, while an ID past the end leaves the last entry's value.
        for (int index = 0; index < endpointArray.length(); index++)
        {
            int resourceId = endpointArray.getResourceId(index, 0);
            TypedArray endpointEntry = getContext().getResources().obtainTypedArray(resourceId);
            endpointString = ConfigFlags.readEndpoint(endpointEntry);
            endpointEntry.recycle();
            if (index == serverConnectionId) break;
        }
        endpointArray.recycle();
        // An empty endpoint, from an empty array or from an entry that yields no endpoint, is
        // reported as a read error.
        if (endpointString.length() == 0) {
            setError(new SurveyException(ErrorCode.PROVIDERREADERROR, "Legacy Unable to get communication Endpoint"));
            return TaskResult.Exception;
        }

        //Open a connection with the service
        ServiceClient legacyClient = ServiceClient.create(getContext(), endpointString, ServiceClient.ServiceType.ServicesV5);

        int surveyCount = completeSurveys.length;
        int successCount = 0;
        int failureCount = 0;

        //Update progress
        setMaxProgress(surveyCount);
        setProgress(0);

        //Read the local device identifier
        String localDevice = "";
        // The client is already open at this point, so each early return from here on closes
        // legacyClient first.
        try {
            localDevice = SystemStateReader.getDeviceUuid(helper);
        } catch (SurveyException e) {
            legacyClient.close();
            setError(e);
            return TaskResult.Exception;
        }

        //Ensure there was a local device identifier
        if(localDevice.length() == 0) {
            legacyClient.close();
            setError(new SurveyException(ErrorCode.PROVIDERREADERROR, "Legacy Unable to get local device identifier"));
            return TaskResult.Exception;
        }

        //Upload surveys
        FlagItem results = null;
        SurveyException failureException = null;
        boolean uploadFailed = false;
        boolean returnedFailure = false;
        String failureMessage = "";
        for(Long surveyID : completeSurveys) {
            if (surveyCount == 1) {
                setProgressMessageRes(StringIds.uploadingSingleResult);
            } else {
                // The counter is one-based: with five surveys and two already processed, the
                // message shows result 3 of 5.
                setProgressMessageFormatted(StringIds.uploadingResultProgress, (successCount + failureCount + 1), surveyCount);
            }

            // The same settings object is filled by LegacyRequestBuilder with this survey's result
            // and then passed to createUpload.
            ClientSettings tempClientSettings = legacyClient.getSettings();

            //Add the legacy survey result to the request
            try {
                LegacyRequestBuilder.addSurveyResult(getContext(), helper, localDevice, surveyID, tempClientSettings);
            } catch (SurveyException buildFailure) {
                // A request that cannot be built stops the whole task, unlike an upload exception,
                // which only marks this survey and moves on to the next.
                legacyClient.close();
                setError(buildFailure);
                return TaskResult.Exception;
            }

            //Upload the survey results
            try {
                // The cancel check always answers false, so each upload runs to completion.
                results = legacyClient.createUpload(tempClientSettings, new Cancellation.CancelCheck() {
                    @Override
                    public boolean isCancelled() {
                        return false;
                    }
                });
            } catch (SurveyException uploadFailure) {
                // Only the first upload exception is kept; later ones are dropped, but every
                // failing survey is still counted as a failure.
                results = null;
                //Record only the first
                if (!uploadFailed) {
                    failureException = uploadFailure;
                    uploadFailed = true;
                }
            }

            //If worked delete the uploaded result, otherwise skip and attempt next
            if (results != null) {
                // An enabled reply means the service accepted the result, so its row is removed
                // from the old database and counted as a success.
                if (results.isEnabled()) {
                    //Delete the survey result
                    deleteUploadedRow(helper, surveyID);
                    successCount++;
                } else {
                    //If visible then take message and display in result
                    if(results.isVisible()) {
                        // When the reply is visible, its name carries the service's failure
                        // reason; if several surveys fail this way, only the last reason is kept
                        // for the final message.
                        String failureReason = results.getName();

                        SurveyLog.logError(LegacyUploadTask.class, "Legacy UploadResults returned with failure! Error \"" + failureReason + "\". Updating result details.");

                        failureMessage = results.getName();
                        returnedFailure = true;
                    }

                    // skipRecord does nothing, so a rejected or failed survey keeps its row in the
                    // old database.
                    skipRecord(surveyID);
                    failureCount++;
                }
            }else{
                skipRecord(surveyID);
                failureCount++;
            }

            incrementProgress();
        }

        //Close the connection
        legacyClient.close();

        //Update the result message
        if (uploadFailed) {
            // Any upload exception ends the task as an Exception carrying the first failure, even
            // when other surveys were uploaded and deleted; with three surveys where only the
            // second throws, two rows are gone yet the result is Exception.
            SurveyLog.logErrorWithException(LegacyUploadTask.class, "Legacy upload results failed.", failureException);

            setError(failureException);
            return TaskResult.Exception;
        } else if (successCount == 0) {
            String failCountStr = String.valueOf(failureCount);

            SurveyLog.logInfo(LegacyUploadTask.class, "Legacy upload results failed. FailureCount:" + failCountStr);
            
            // With no successes and no exception, the message gains the last service-supplied
            // reason when one was returned.
            if(returnedFailure) {
                setResultMessage("Failed to upload any results\n\n" + failureMessage);
            } else {
                setResultMessage("Failed to upload any results");
            }

            return TaskResult.Failure;
        } else if (successCount == 1) {
            String failCountStr = String.valueOf(failureCount);
            String successCountStr = String.valueOf(successCount);

            SurveyLog.logInfo(LegacyUploadTask.class, "Legacy upload results succeeded. SuccessCount:" + successCountStr + " FailureCount:" + failCountStr);

            setResultMessageRes(StringIds.uploadedOneResult);

            return TaskResult.Success;
        } else {
            String failCountStr = String.valueOf(failureCount);
            String successCountStr = String.valueOf(successCount);

            SurveyLog.logInfo(LegacyUploadTask.class, "Legacy upload results succeeded. SuccessCount:" + successCountStr + " FailureCount:" + failCountStr);

            setResultMessageFormatted(StringIds.uploadedResultsCount, successCount);
            return TaskResult.Success;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void cleanup(){
    }

    // ******************** Private Methods ********************

    private void deleteUploadedRow(SurveyOpenHelper database, long rowID) {
        try {
            // A failed delete is only printed; the caller still counts the survey as uploaded.
            SurveyResultQueries.deleteSurveyResult(database, rowID);
        } catch (SurveyException e) {
            e.printStackTrace();
        }
    }

    private void skipRecord(long rowID) {
        // nothing is recorded for results that were not uploaded
    }
}
