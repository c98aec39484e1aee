/*
 * Runs the survey sync as a WorkManager task. doWork calls performSync, which sorts the sync jobs,
 * sizes a progress range from the job types and runs each job in order: deletes, baseline
 * downloads, demo installs, or full survey downloads through downloadSurvey. downloadSurvey
 * fetches the survey record, then its images, setting assets, sample images and videos. It deletes
 * the partial survey when most steps fail or the work is stopped. The two progress fields are
 * shared by every step and pushed to SyncManager on each change, so setProgressRange must run
 * before any increment.
 */
package com.teltaria.engine.service;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.teltaria.engine.service.SyncManager.SyncType;

import app.config.DeviceUtils;
import app.config.SurveyConfig;
import app.data.AssetRepository;
import app.data.BaselineStore;
import app.data.CacheCleaner;
import app.data.PhotoStorageFacade;
import app.data.ProjectStore;
import app.data.SurveyLoader;
import app.dialog.DeviceScreen;
import app.dialog.ImageCache;
import app.dialog.MediaUrlUtils;
import app.download.SurveyDownloader;
import app.http.Cancellation;
import app.http.HttpResponse;
import app.survey3.ImageLoader;
import app.account.AccountChecker;
import app.res.AppStrings;
import app.res.StringIds;
import app.res.SurveyEngine;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.service.QuestionGroup;
import app.service.ServiceClient;
import app.service.SurveyDetails;
import app.service.SurveyPage;
import app.sync.SurveyConverter;
import app.sync.SyncJobs;
import app.sync.SyncJobs.SyncJob;
import app.task.SurveySyncer;
import survey.model.LogEntry;
import survey.model.MediaItem;
import survey.model.Question2;
import survey.model.Sample;
import survey.model.SurveyEntry;
import survey.model.SurveyEntry.Status;
import survey.model.SurveySetting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One run of this worker covers every pending sync job; progress state lives in the two fields
 * below and is reset by setProgressRange at the start of performSync.
 */
public class SyncSurveyWorkManager extends Worker {

    /**
     * Units of work done so far; it never exceeds maxProgress because every update clamps it with
     * Math.min.
     */
    private int progress = 0;
    /**
     * Upper bound of the progress range, set from the per-job budget computed in performSync and
     * kept at zero or above.
     */
    private int maxProgress = 0;

    public SyncSurveyWorkManager(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Performs sync survey task as an android job service
     * @return False if sync was cancelled, true otherwise
     */
    private boolean performSync() throws SurveyException {
        SurveyLog.logInfo(SyncSurveyWorkManager.class, "Starting sync surveys");
        // Marks the SyncSurveys work as started before any job runs; the returns below close it
        // through finishWork, reportError, or a false result that doWork turns into
        // notifyCancelled.
        SyncManager.getInstance().startWork(SyncType.SyncSurveys);

        SurveyEngine engine = SurveyEngine.getInstance(getApplicationContext());
        // The device UUID is passed to downloadSurvey as the auth token, and the device size label
        // as the device id.
        String authToken = DeviceUtils.getDeviceUUID(getApplicationContext());
        String deviceId = DeviceUtils.getDeviceSizeLabel(getApplicationContext());
        SurveyPage page = AccountChecker.loadPage(getApplicationContext());
        List<SyncJob> jobs = SyncJobs.getJobs(getApplicationContext(), page);

        // Jobs are sorted before both the progress count and the run, so they execute in the order
        // sortJobs defines.
        SyncJobs.sortJobs(jobs);

        // A stop request before any job runs ends the run as cancelled with nothing done.
        if(isSurveyCancelled()) {
            return false;
        }

        int surveysToUpdate = 0;
        int maxProgress = 0;
        // Budgets progress per job type: each survey download gets 26 units, which downloadSurvey
        // uses up through its own advance calls, and every other job gets one. InstallDemoSurvey
        // counts toward surveysToUpdate and then falls through to the default to add its one unit.
        // Example: two downloads, one delete and one demo install give surveysToUpdate 3 and
        // maxProgress 26 + 26 + 1 + 1 = 54.
        for(SyncJob job : jobs){
            switch(job.getType()) {
                case DownloadSurveyRunnable:
                case DownloadSurveyAsset:
                    surveysToUpdate++;
                    maxProgress+=26;
                    break;
                case InstallDemoSurvey:
                    surveysToUpdate++;
                default:
                    maxProgress++;
            }
        }

        // This local maxProgress becomes the field value here, and progress restarts at zero.
        setProgressRange(0, maxProgress);

        List<Long> surveyFailIds = new ArrayList<>();
        // Download, baseline and demo-install failures are collected so later jobs still run; only
        // the last one is reported after the loop.
        List<SurveyException> surveyExceptions = new ArrayList<>();
        // surveysProcessed counts attempted downloads and demo installs, failed ones included, and
        // drives the summary wording; surveysDeleted lets a deletions-only run still report
        // completion.
        int surveysProcessed = 0;
        int surveysDeleted = 0;
        for(SyncJob job : jobs) {

            final String jobName = job.getName();
            SurveyLog.logInfo(SyncSurveyWorkManager.class, "Running sync job " + jobName);

            // A failed delete stops the whole run at once: the error is reported and true is
            // returned, so doWork returns success while the remaining jobs are skipped.
            if(job.getType() == SyncJobs.SyncJobType.DeleteSurvey) {

                try {
                    SurveyLoader.removeById(getApplicationContext(), job.getSurveyRef().getId());
                }
                catch (SurveyException e) {
                    SyncManager.getInstance().reportError(SyncType.SyncSurveys, e);
                    return true;
                }

                surveysDeleted++;
                incrementProgress();
            }
            else if(job.getType() == SyncJobs.SyncJobType.DeleteBaseline) {

                try {
                    BaselineStore.deleteById(getApplicationContext(), job.getBaselineRef().getId());
                }
                catch (SurveyException e) {
                    // Same early stop as a failed survey delete.
                    SyncManager.getInstance().reportError(SyncType.SyncSurveys, e);
                    return true;
                }

                incrementProgress();
            }
            else if(job.getType() == SyncJobs.SyncJobType.DownloadSurveyRunnable) {

                // The pre-increment makes the first format argument the 1-based position, so the
                // second download job passes 2 together with surveysToUpdate.
                SyncManager.getInstance().setDescription(SyncType.SyncSurveys, getApplicationContext().getString(StringIds.SYNC_DOWNLOADING, ++surveysProcessed, surveysToUpdate));

                try {
                    long id = job.getSurveyRef().getId();
                    SurveyEntry survey = downloadSurvey(id, authToken, deviceId, () -> isSurveyCancelled());
                    // A null result means downloadSurvey saw the stop request and already deleted
                    // the partial survey, so the run ends as cancelled. A thrown error is recorded
                    // instead, and the loop moves on.
                    if(survey == null){
                        return false;
                    }
                }
                catch (SurveyException e) {
                    surveyFailIds.add(job.getSurveyRef().getId());
                    surveyExceptions.add(e);
                }
            }
            else if(job.getType() == SyncJobs.SyncJobType.DownloadSurveyAsset) {

                SyncManager.getInstance().setDescription(SyncType.SyncSurveys, getApplicationContext().getString(StringIds.SYNC_DOWNLOADING, ++surveysProcessed, surveysToUpdate));

                try {
                    // Handled like DownloadSurveyRunnable; only the cancellation callback differs,
                    // and both callbacks return isStopped().
                    SurveyEntry survey = downloadSurvey(job.getSurveyRef().getId(), authToken, deviceId, () -> isAssetCancelled());
                    if(survey == null){
                        return false;
                    }
                }
                catch (SurveyException e) {
                    surveyFailIds.add(job.getSurveyRef().getId());
                    surveyExceptions.add(e);
                }
            }
            else if(job.getType() == SyncJobs.SyncJobType.DownloadBaseline) {

                try {
                    long id = job.getBaselineRef().getId();
                    long created = job.getBaselineRef().getVersion();
                    // A failure is kept for the final report without a survey id, and the job
                    // still takes its one progress unit.
                    downloadBaseline(id, created, authToken, () -> isBaselineCancelled());
                }
                catch (SurveyException e) {
                    surveyExceptions.add(e);
                }

                incrementProgress();
            }
            else if(job.getType() == SyncJobs.SyncJobType.InstallDemoSurvey) {
                try {
                    // The demo install counts as processed and takes one progress unit whether or
                    // not it failed.
                    SurveySyncer.syncSurveys(getApplicationContext(), true);
                }
                catch (SurveyException e) {
                    surveyFailIds.add(job.getSurveyRef().getId());
                    surveyExceptions.add(e);
                }

                surveysProcessed++;
                incrementProgress();
            }
            else {
                SurveyLog.logError(SyncSurveyWorkManager.class, "Unknown sync job type. Cannot process!");
                // Unknown job types still consume their one budgeted unit, so the bar can reach
                // its end.
                incrementProgress();
            }

            // Checked after every job, so a stop request takes effect between jobs even when the
            // job itself did not check it.
            if(isSurveyCancelled()){
                return false;
            }
        }

        //active survey configuration
        SurveyEntry current = null;
        try {
            current = SurveyConfig.getCurrentSurvey(getApplicationContext());
        }
        catch (SurveyException e) {
            //ignore. configuration not found, code below handles this scenario.
        }

        //if active survey not found
        if(current == null) {
            try {
                //get/find available survey
                SurveyEntry available = null;
                // Takes the first entry with status Available in the order listEntries returns
                // them; downloadSurvey sets that status only after a survey and its media are
                // saved.
                for(SurveyEntry e : SurveyLoader.listEntries(getApplicationContext())){
                    if(e.getStatus() == Status.Available){
                        available = e;
                        break;
                    }
                }

                if(available == null){
                    // With no Available entry, a fresh sync is run and its result becomes the
                    // engine's survey; a failure here is reported and ends the run with true.
                    current = SurveySyncer.syncSurveys(getApplicationContext(), true);
                    engine.updateSurvey(current, false);
                }
                else {
                    engine.updateSurvey(available, false);
                }
            }
            catch (SurveyException ex) {
                SyncManager.getInstance().reportError(SyncType.SyncSurveys, ex);
                return true;
            }
        }

        // Runs even when some downloads failed, so the surveys that were stored reach the engine
        // before any error is reported.
        engine.syncData();

        if(surveyExceptions.size() > 0) {
            // Only the last collected exception is reported; with failures for two surveys in
            // turn, only the second one's error is shown. The cache clean and the summary message
            // are skipped.
            SyncManager.getInstance().reportError(SyncType.SyncSurveys, surveyExceptions.get(surveyExceptions.size() - 1));
            return true;
        }

        if(isSurveyCancelled()){
            return false;
        }

        try {
            // Cache cleaning failures are swallowed and do not change the outcome.
            CacheCleaner.clean(getApplicationContext());
        }
        catch (SurveyException e) { }

        // Reset any alarm notification.
        AlarmScheduler.refreshAlarms(getApplicationContext());

        // Example: 3 processed gives the completion text, a newline and the N-surveys text with 3.
        // With none processed, deletions alone give just the completion text, and otherwise the
        // nothing-changed text is used.
        String message = "";
        //if single survey, use singular wording.
        if(surveysProcessed == 1) {
            message += AppStrings.getReplacedString(getApplicationContext(), StringIds.SYNC_ONE_SURVEY_DONE);
        }
        else if(surveysProcessed > 1) {
            message += AppStrings.getFormattedString(getApplicationContext(), StringIds.SYNC_N_SURVEYS_DONE, surveysProcessed);
        }

        if(message.length() > 0) {
            message = AppStrings.getReplacedString(getApplicationContext(), StringIds.SYNC_COMPLETE) + "\n" + message;
        }
        //only deletions happened
        else if(surveysDeleted > 0){
            message = AppStrings.getReplacedString(getApplicationContext(), StringIds.SYNC_COMPLETE);
        }
        else {
            message = AppStrings.getReplacedString(getApplicationContext(), StringIds.SYNC_NOTHING_CHANGED);
        }

        SurveyLog.logDebug(SyncSurveyWorkManager.class, "Finished sync survey");
        // Finishing with success and the message closes the SyncSurveys work opened by startWork.
        SyncManager.getInstance().finishWork(SyncType.SyncSurveys, true, message);
        return true;
    }

    /**
     * Downloads and caches an image so that it can be used later
     * @param context Application context to use
     * @param connection Http client with proper credentials to make queries
     * @param imageRef Link to resource
     * @param surveyRef Survey that this image falls under
     * @param width Width of desired image in pixels. Used for resizing
     * @param height Height of desired image in pixels. Used for resizing
     * @param check Cancellation check. Used to determine when queries/downloads must stop
     */
    private static void downloadResizedImage(Context context,
                                             Cancellation connection,
                                             String imageRef,
                                             SurveyEntry surveyRef,
                                             int width,
                                             int height,
                                             Cancellation.CancelCheck check)
            throws SurveyException
    {
        //if file exists in cache
        if(CacheCleaner.findCachedFile(context, surveyRef, imageRef) != null){
            return; //nothing to do
        }

        // The image is fetched into a temporary ImageCache and cropped to the requested box before
        // the survey's cache file is written; the buffer is cleared only after that write.
        ImageCache image = fetchBitmap(context, connection, imageRef, check);
        if(image == null){
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, new Exception("Downloaded bitmap was null exception."));
        }

        //resize image
        image.cropToFit(context, width, height);

        //only create cache file for image if nothing exists in cache
        ImageLoader.createImage(context, surveyRef, imageRef, image);

        //release memory used/buffer
        image.clear();
    }

    /**
     * Fetches the trimmed reference with the caller's cancellation check and streams the body into
     * a new ImageCache's output. The response is closed on each path. A non-success status and any
     * write failure both become NETWORKCOMMUNICATIONERROR.
     */
    private static ImageCache fetchBitmap
            (
                    Context context,
                    Cancellation connection,
                    String imageRef,
                    Cancellation.CancelCheck check
            ) throws SurveyException
    {
        // Only surrounding whitespace is removed here; unlike downloadVideo, spaces inside the
        // reference are not percent-encoded.
        String corrected = imageRef.trim();
        HttpResponse response = connection.fetch(corrected, 3, check);
        if(!response.isSuccessful()){
            response.close();
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "Server returned invalid response.");
        }

        try {
            ImageCache image = new ImageCache();

            //save to temporary cache
            OutputStream os = image.openOutputStream(context);
            response.writeBody(os);
            // The stream is closed before the response, so buffered bytes reach the cache before
            // the image is returned.
            os.close();
            response.close();
            return image;
        }
        catch (Exception ex){
            response.close();
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }
    }

    /**
     * Downloads and caches an image so that it can be used later
     * @param context Context to use
     * @param connection Http client with proper credentials to make queries
     * @param imageRef Link to resource
     * @param surveyRef Survey that this image falls under
     * @param check Cancellation check. Used to determine when queries must stop
     */
    private static void downloadImage(Context context, Cancellation connection, String imageRef, SurveyEntry surveyRef, Cancellation.CancelCheck check) throws SurveyException {
        //if file exists in cache
        if(CacheCleaner.findCachedFile(context, surveyRef, imageRef) != null){
            return; //found file
        }

        // Same flow as downloadResizedImage without the crop step; the cache file is keyed by the
        // survey and the reference as given.
        ImageCache image = fetchBitmap(context, connection, imageRef, check);
        if(image == null){
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, new Exception("Downloaded bitmap was null exception."));
        }

        //only create cache file for image if nothing exists in cache
        ImageLoader.createImage(context, surveyRef, imageRef, image);

        //release memory used/buffer
        image.clear();
    }

    /**
     * Downloads one video into a MediaItem file tied to the survey, and skips any reference that
     * is already cached.
     */
    private static void downloadVideo(Context context, Cancellation connection, String videoRef, SurveyEntry surveyRef, boolean measureProgress, Cancellation.CancelCheck check) throws SurveyException {
        //if file exists in cache
        if(CacheCleaner.findCachedFile(context, surveyRef, videoRef) != null){
            return; //nothing to do
        }

        String trimmed = videoRef.trim();
        // Spaces are percent-encoded only in the request URL; the MediaItem keeps the trimmed,
        // unencoded reference as its path.
        String corrected = trimmed.replace(" ", "%20");
        // This request uses a check that never reports cancellation, so the caller's check is not
        // consulted while the video downloads.
        HttpResponse response = connection.fetch(corrected, 3, new Cancellation.CancelCheck(){
            @Override
            public boolean isCancelled() {
                return false;
            }
        });

        if(!response.isSuccessful()){
            response.close();
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "Server returned invalid response.");
        }

        MediaItem item = new MediaItem(surveyRef);
        item.setType(MediaItem.MediaType.Video);
        item.setFilePath(trimmed);

        //register video in database
        CacheCleaner.store(context, item);

        //write to disk
        File file = item.getFile(context);
        BufferedOutputStream os = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            os = new BufferedOutputStream(fos);
        }
        catch (Exception ex){
            response.close();
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }

        // With measureProgress the body is written through a listener whose callback ignores the
        // percent, so both branches write the same bytes.
        if(measureProgress){
            response.writeBody(os, new HttpResponse.ProgressListener() {
                @Override
                public void onProgress(int percent) {
                }
            });
        }
        else {
            response.writeBody(os);
        }


        try {
            // Flush then close pushes the buffered bytes to disk; a failure here closes the
            // response and is rethrown as a network error.
            os.flush();
            os.close();
        }
        catch (IOException e) {
            response.close();
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, e);
        }

        response.close();
    }

    /**
     * Downloads baseline from server
     * @param baseId Id of baseline to download
     * @param created Ticks when baseline was created
     * @param authToken Server token for authentication purposes
     * @param check Cancellation check. Used to determine when queries must stop
     * @return Baseline
     * @throws SurveyException Error if failure during read/write
     */
    private LogEntry downloadBaseline(long baseId, long created, String authToken, Cancellation.CancelCheck check) throws SurveyException {
        QuestionGroup baseline;
        // Fetches the baseline through the service client's getUser call and converts it to a
        // LogEntry; the client is closed on the failure path.
        ServiceClient client = DeviceUtils.getServiceClient(getApplicationContext());
        try {
            baseline = client.getUser(baseId, created, authToken,  check);
            return SurveyConverter.convert(getApplicationContext(), baseline);
        }
        catch (SurveyException e){
            client.close();
            throw e;
        }
    }

    /**
     * Downloads survey from server and caches local resources
     * @param surveyId Id of survey to download
     * @param authToken Server token for authentication purposes
     * @param deviceId Device identifier for authentication purposes
     * @param check Cancellation check. Used to determine when queries must stop
     * @return Survey converted from cached contents
     * @throws SurveyException Error if failure during read/write
     */
    private SurveyEntry downloadSurvey(long surveyId, String authToken, String deviceId, Cancellation.CancelCheck check) throws SurveyException {
        // Steps run in a fixed order: status, record download, name image, question images,
        // setting assets, sample images, then question videos. Only after all of them is the entry
        // marked Available and saved.
        ServiceClient network = DeviceUtils.getServiceClient(getApplicationContext());

        //save entry details
        SurveyDetails details = network.getSurveyStatus(surveyId, authToken, deviceId,  check);
        // These advances use up part of the 26 units that performSync budgeted per download: 3
        // here, 3 after the record, 1 after the question images, about 6 per asset loop, and 1
        // before the videos.
        advanceProgressBy(3);

        //stop if cancelled
        if(check.isCancelled()){
            // A stop at this point is raised as an error instead of returning null, so performSync
            // records it as a download failure.
            throw new SurveyException(ErrorCode.UNDEFINEDERROR, "Cancelled");
        }

        //download objects from server and register
        SurveyEntry entry;
        try {
            entry = SurveyDownloader.download(getApplicationContext(), details);
        }
        catch (SurveyException e){
            // No entry object exists yet, so a failed record download removes the survey by id;
            // later failures delete through the entry instead.
            SurveyLoader.removeById(getApplicationContext(), surveyId);
            throw e;
        }

        advanceProgressBy(3);

        //download survey image
        if (entry.hasName()) {
            // A failed name image deletes the partial survey before rethrowing, and the image
            // steps below follow the same pattern.
            try {
                downloadImage(getApplicationContext(), network.getNetwork(), entry.getName(), entry, check);
            }
            catch (SurveyException e) {
                SurveyLoader.deleteSurvey(getApplicationContext(), entry);
                throw e;
            }
        }

        //cancel survey creation
        if(isSurveyCancelled()){
            SurveyLoader.deleteSurvey(getApplicationContext(), entry);
            return null;
        }

        // Each question's format value is used as its image reference.
        Question2[] datapoints = ProjectStore.getAll(getApplicationContext(), entry);

        //download images for datapoints, if any exist
        for(Question2 d : datapoints){
            if(d.hasFormat()) {
                try {
                    downloadImage(getApplicationContext(), network.getNetwork(), d.getFormat(), entry, check);
                }
                catch (SurveyException e){
                    SurveyLoader.deleteSurvey(getApplicationContext(), entry);
                    throw e;
                }
            }

            //cancel survey creation
            if(isSurveyCancelled()){
                SurveyLoader.deleteSurvey(getApplicationContext(), entry);
                return null;
            }
        }

        //This progress amount is to keep the progress bar moving
        incrementProgress();

        SurveySetting[] settings;
        try {
            settings = AssetRepository.loadSettings(getApplicationContext(), entry);
        }
        catch (SurveyException e){
            SurveyLoader.deleteSurvey(getApplicationContext(), entry);
            throw e;
        }

        //download assets for settings
        if(settings.length > 0){
            // Progress comes in roughly sixths: progressModulo = length / 6, and a unit is added
            // each time i / progressModulo passes the last value seen, starting after index 0.
            // Example: 12 settings give modulo 2 and units at i = 2, 4, 6, 8 and 10, five in all;
            // 13 settings also reach i = 12, for six.
            int progressModulo = settings.length / 6;
            int lastMod = 0;
            for(int i = 0; i < settings.length; i++) {
                SurveySetting s = settings[i];

                //special case where image must be scaled to fill screen
                if ((s.getSettingKey() == SurveySetting.Key.BackgroundImageUrl || s.getSettingKey() == SurveySetting.Key.LockScreenImageUrl))
                {
                    int heightAr = DeviceScreen.getContentHeight(getApplicationContext());
                    int widthAr = DeviceScreen.getCachedWidth(getApplicationContext());

                    try {
                        downloadResizedImage(getApplicationContext(), network.getNetwork(), s.getValue(), entry, heightAr, widthAr, check);
                    }
                    catch (SurveyException e) {
                        SurveyLoader.deleteSurvey(getApplicationContext(), entry);
                        throw e;
                    }
                }
                //download whatever image was provided
                else {
                    try {
                        downloadImage(getApplicationContext(), network.getNetwork(), s.getValue(), entry, check);
                    }
                    catch (SurveyException e) {
                        SurveyLoader.deleteSurvey(getApplicationContext(), entry);
                        throw e;
                    }
                }

                try {
                    if(progressModulo > 0 && i > 0 && i / progressModulo > lastMod){
                        lastMod = i / progressModulo;
                        incrementProgress();
                    }
                }
                catch (Exception e) {
                    SurveyLoader.deleteSurvey(getApplicationContext(), entry);
                    throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
                }

                //cancel survey creation
                if(isSurveyCancelled()){
                    SurveyLoader.deleteSurvey(getApplicationContext(), entry);
                    return null;
                }
            }

            //too few items for intermediate progress steps
            if(progressModulo == 0){
                //no counters to proceed when not adding intermediate values
                advanceProgressBy(6);
            }

        }
        else {
            // An empty settings list advances the same six units as a list shorter than six, so
            // the per-job total stays the same.
            advanceProgressBy(6);
        }

        Sample[] piList;
        try {
            piList = PhotoStorageFacade.loadItemsFiltered(getApplicationContext(), entry);
        }
        catch (SurveyException e){
            SurveyLoader.deleteSurvey(getApplicationContext(), entry);
            throw e;
        }

        //download images from list
        if(piList.length > 0){

            // Sample images use the same sixths progress scheme, with each sample's note as the
            // image reference.
            int progressModulo = piList.length / 6;
            int lastMod = 0;
            for(int i = 0; i < piList.length; i++) {
                Sample pi = piList[i];

                //download whatever image was provided
                try {
                    downloadImage(getApplicationContext(), network.getNetwork(), pi.getNote(), entry, check);
                }
                catch (SurveyException e){
                    SurveyLoader.deleteSurvey(getApplicationContext(), entry);
                    throw e;
                }

                try {
                    if(progressModulo > 0 && i > 0 && i / progressModulo > lastMod){
                        lastMod = i / progressModulo;
                        incrementProgress();
                    }
                }
                catch (Exception e) {
                    SurveyLoader.deleteSurvey(getApplicationContext(), entry);
                    throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
                }

                //cancel survey creation
                if(isSurveyCancelled()){
                    SurveyLoader.deleteSurvey(getApplicationContext(), entry);
                    return null;
                }
            }

            //too few items for intermediate progress steps
            if(progressModulo == 0){
                //no counters to proceed when not adding intermediate values
                advanceProgressBy(6);
            }

            if(isSurveyCancelled()){
                SurveyLoader.deleteSurvey(getApplicationContext(), entry);
                return null;
            }
        }
        else {
            advanceProgressBy(6);
        }

        //This progress amount is to keep the progress bar moving
        incrementProgress();

        Question2[] questions;

        try {
            // Active questions are scanned for a media base URL in their label; an empty URL means
            // the question has no video.
            questions = ProjectStore.getActive(getApplicationContext(), entry);
        }
        catch (SurveyException e) {
            SurveyLoader.deleteSurvey(getApplicationContext(), entry);
            throw e;
        }

        if(questions.length > 0) {
            for (Question2 q : questions) {
                String url = MediaUrlUtils.getMediaBaseUrl(q.getLabel());
                if(url.length() > 0){
                    // Videos are fetched without interruption, and the stop check runs once after
                    // all of them rather than per video.
                    downloadVideo(getApplicationContext(), network.getNetwork(), url, entry, true, check);
                }
            }

            //cancel survey creation
            if(isSurveyCancelled()){
                SurveyLoader.deleteSurvey(getApplicationContext(), entry);
                return null;
            }
        }

        // Available is set only after every media step has passed; performSync looks for this
        // status when it picks a current survey.
        entry.setStatus(Status.Available);

        try {
            // A failed save deletes the entry and wraps the error as UNDEFINEDERROR.
            SurveyLoader.saveEntry(getApplicationContext(), entry);
        }
        catch (Exception e) {
            SurveyLoader.deleteSurvey(getApplicationContext(), entry);
            throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
        }

        return entry;
    }

    /**
     * Adds one unit, clamped so progress never exceeds maxProgress, and publishes the new pair to
     * SyncManager.
     */
    void incrementProgress() {
        progress = Math.min(progress + 1, maxProgress);
        SyncManager.getInstance().setProgress(SyncType.SyncSurveys, progress, maxProgress);
    }

    void advanceProgressBy(int amount) {
        // Same clamp for larger steps: progress 50 of 54 advanced by 6 gives 54, not 56.
        progress = Math.min(progress + amount, maxProgress);
        SyncManager.getInstance().setProgress(SyncType.SyncSurveys, progress, maxProgress);
    }

    void setProgressRange(int min, int max) {
        progress = min;
        // A negative maximum becomes 0, so an empty job list shows a 0-of-0 range.
        maxProgress = Math.max(max, 0);
        SyncManager.getInstance().setProgress(SyncType.SyncSurveys, progress, maxProgress);
    }

    @Override
    public Result doWork() {

        // A SurveyException that escapes performSync is reported and fails the work. False means
        // the run was stopped, so it is announced as cancelled before failing. True succeeds, even
        // when performSync reported an error itself.
        boolean isSuccess = false;
        try {
            isSuccess = performSync();
        }
        catch (SurveyException ex) {
            SyncManager.getInstance().reportError(SyncType.SyncSurveys, ex);
            return Result.failure();
        }

        if(!isSuccess) {
            SyncManager.getInstance().notifyCancelled(SyncType.SyncSurveys);
            return Result.failure();
        }

        return Result.success();
    }

    private boolean isSurveyCancelled(){
        // All three cancellation checks read Worker.isStopped, so a stop request ends survey,
        // asset and baseline work alike.
        return isStopped();
    }

    private boolean isAssetCancelled(){
        return isStopped();
    }

    private boolean isBaselineCancelled(){
        return isStopped();
    }

}
