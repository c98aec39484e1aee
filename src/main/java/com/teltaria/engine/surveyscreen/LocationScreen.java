/*
 * Captures a GPS position for a survey question and stores it as six text answers: latitude,
 * longitude, altitude, accuracy, a status code and an extra-information string. onLoadContent
 * reads the screen's rules and its stored answers and restores any earlier fix. The action button
 * starts or cancels a capture, and during a capture GpsManager pushes fixes to onFixChanged. Each
 * fix passes through refreshLocationDisplay, which grades it against accuracyThreshold, decides
 * whether it becomes savedFix and ends the capture once it is accurate enough. onStartAsync writes
 * savedFix and its status when needsSave is set, and isValid gates the screen on the same fields.
 */
package com.teltaria.engine.surveyscreen;

import android.content.Context;
import android.view.View;

import com.teltaria.engine.widget.SurveyEngineButton;
import com.teltaria.engine.widget.SurveyEngineTextView;
import com.teltaria.engine.widget.location2.LocationDisplayView;

import app.data.PhotoListFacade;
import app.data.PhotoStorageFacade;
import app.data.RuleStore;
import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Question2;
import survey.model.Response;
import survey.model.Sample;
import survey.model.SurveyResult;
import survey.model.SurveyResult.LocationStatus;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import location.GpsFix;
import location.GpsManager;
import app.survey3.AnswerStore;

public class LocationScreen extends BaseSurveyScreenView implements GpsManager.FixListener {
    private LocationDisplayView locationView;
    private SurveyEngineButton actionButton;
    private SurveyEngineTextView statusText;

    /**
     * Latest fix, either pushed by GpsManager during a capture or restored from stored answers; it
     * drives the display and hasAccurateFix.
     */
    private GpsFix currentFix;
    /**
     * Fix that onStartAsync writes out. It takes currentFix only when refreshLocationDisplay
     * accepts it, and it is emptied on a cancel or a failed restore.
     */
    private GpsFix savedFix;

    /**
     * Rule attributes picked from RuleStore in onLoadContent; any of them stays null when the
     * screen has no rule of that kind.
     */
    private Attribute minAnswersResult;
    private Attribute accuracyResult;
    private Attribute overrideResult;

    /**
     * Question samples matched by exact, case-sensitive title in onLoadContent; each one names the
     * answer slot that one value is stored under.
     */
    private Sample latitudeAnswer;
    private Sample longitudeAnswer;
    private Sample altitudeAnswer;
    private Sample accuracyAnswer;
    private Sample locationStatusAnswer;
    private Sample extraInformationAnswer;

    /**
     * Largest accuracy value counted as accurate, replaced by the Accuracy rule on load; a fix at
     * exactly this value still passes.
     */
    private int accuracyThreshold = 10;
    /**
     * Set only when the MinAnswers rule equals 1; the screen is then valid only with an accurate
     * fix or an allowed cancel.
     */
    private boolean requireMinAnswers = false;
    /**
     * True while this screen is registered as a GpsManager listener and the location animator
     * runs.
     */
    private boolean tracking = false;
    /**
     * Set when the user stops a running capture; the stored status then becomes LocationFailed and
     * the extra information becomes User cancelled.
     */
    private boolean cancelled = false;
    private boolean gpsDisabled = false;
    /**
     * Tells onStartAsync that savedFix has to be written; set by an accepted fix or by a cancel.
     */
    private boolean needsSave = false;


    public LocationScreen(Context context, Question2 screen, SurveyScreenHost host) {
        super(context, screen, host);
        this.setContentView(LayoutIds.questionview_gps);


        locationView = (LocationDisplayView) this.findViewById(ResourceIds.locationView);
        actionButton = (SurveyEngineButton) this.findViewById(ResourceIds.button_action);
        actionButton.setOnClickListener(buttonClickListener);

        statusText = (SurveyEngineTextView) this.findViewById(ResourceIds.statusText);
        statusText.setVisibility(GONE);

        currentFix = GpsFix.empty();
        savedFix = GpsFix.empty();
    }

    /**
     * Accepts a fix only when one exists and its accuracy is no larger than the threshold; with
     * the default of 10, accuracy 10 passes and 10.5 fails.
     */
    private boolean hasAccurateFix() {
        if (currentFix == null) return false;

        return currentFix.hasFix() && currentFix.getAccuracy() <= accuracyThreshold;
    }

    @Override
    public double getAccuracyRequired() {
        return accuracyThreshold;
    }

    /**
     * Without the min-answers requirement any state is valid. Otherwise it needs an accurate fix,
     * or a cancel while the OverrideAllowedOnDevice rule is true.
     */
    @Override
    protected boolean isValid() {
        if (!requireMinAnswers) {
            return true;
        }

        if (hasAccurateFix()) {
            return true;
        }

        return cancelled
                && overrideResult != null
                && overrideResult.toBoolean();
    }

    /**
     * Toggles between capturing and idle; the button text shows the next action, cancel during a
     * capture and capture otherwise.
     */
    private final OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // The button stays disabled while the state changes, and each branch enables it again
            // at its end.
            actionButton.setEnabled(false);

            // Cancelling stops updates and resets the display, then clears both fixes and sets
            // needsSave. onStartAsync then overwrites any earlier answers with the empty fix and a
            // LocationFailed status.
            if (tracking) {
                GpsManager.removeListener(getContext(), LocationScreen.this);
                locationView.stopAnimator();
                locationView.reset();
                statusText.setVisibility(VISIBLE);

                tracking = false;
                cancelled = true;
                currentFix = GpsFix.empty();
                savedFix = GpsFix.empty();
                needsSave = true;
                validateScreen();

                actionButton.setText(getContext().getString(StringIds.gps_button_capture));
                actionButton.setEnabled(true);
            } else {
                // With GPS off no listener is added; the host is notified instead and the button
                // stays usable.
                if (gpsDisabled) {
                    notifyHostUpdate();
                    actionButton.setEnabled(true);
                } else {
                    // Starting a capture clears cancelled, so isValid stops accepting the override
                    // path until the next cancel.
                    locationView.startAnimator();
                    GpsManager.addListener(getContext(), LocationScreen.this);
                    statusText.setVisibility(GONE);

                    tracking = true;
                    cancelled = false;
                    validateScreen();

                    actionButton.setText(getContext().getString(StringIds.gps_button_cancel));
                    actionButton.setEnabled(true);
                }
            }
        }
    };

    /**
     * When the screen is hidden with GPS off, the host is notified, as it is on a button press.
     */
    @Override
    public void onHidden() {
        if (gpsDisabled) {
            notifyHostUpdate();
        }
    }

    /**
     * GpsManager calls this for each new fix while this screen is a listener; grading and saving
     * happen in refreshLocationDisplay.
     */
    @Override
    public void onFixChanged(GpsFix fix) {
        currentFix = fix;
        refreshLocationDisplay();
    }

    /**
     * Stops listening and the animation. Because tracking becomes false, onStartScreen does not
     * resume the capture on its own.
     */
    @Override
    protected void onPause() {
        if (tracking) {
            GpsManager.removeListener(getContext(), LocationScreen.this);
            locationView.stopAnimator();
            tracking = false;
        }
    }

    /**
     * Loads rules, question samples and stored answers, restores any earlier fix, and puts the
     * button and status text into the idle state; a capture itself waits for a button press.
     */
    @Override
    protected void onLoadContent() throws SurveyException {
        Question2 screen = this.getScreen();

        try {
            // Keeps the last rule of each of the three kinds and ignores all other kinds.
            for (Attribute attr : RuleStore.listRules(this.getContext(), screen)) {
                if (attr.getKind() == Attribute.AttributeKind.MinAnswers) {
                    this.minAnswersResult = attr;
                } else if (attr.getKind() == Attribute.AttributeKind.Accuracy) {
                    this.accuracyResult = attr;
                } else if (attr.getKind() == Attribute.AttributeKind.OverrideAllowedOnDevice) {
                    this.overrideResult = attr;
                }
            }
        } catch (SurveyException se) {
            // Without its rules the screen is left unconfigured
            return;
        }

        gpsDisabled = !GpsManager.isGpsEnabled(getContext());
        accuracyThreshold = this.accuracyResult.toInt(10);

        // Only a MinAnswers value of exactly 1 turns the requirement on, while the indicators
        // below show for any positive value; a value of 2, for example, shows them without
        // requiring a fix.
        if (this.minAnswersResult != null && this.minAnswersResult.toInt(0) == 1)
        {
            this.requireMinAnswers = true;
        }

        if (overrideResult != null && overrideResult.toBoolean()) {
            actionButton.setVisibility(VISIBLE);
            actionButton.setEnabled(true);
        } else {
            actionButton.setVisibility(INVISIBLE);
            actionButton.setEnabled(false);
        }

        this.setHeaderText(screen.getDescription());
        this.setScreenText(screen.getLabel());
        this.setTextMaxHeightPercentage(30);
        if (minAnswersResult != null && minAnswersResult.toInt(0)>0){
            showRequiredIndicators();
        }

        // Maps each stored sample to its slot by exact title; samples with other titles are
        // ignored, and a slot with no matching sample stays null.
        for (Sample sample : PhotoStorageFacade.loadItems(this.getContext(), screen)) {

            if (sample.getTitle().compareTo("Latitude")==0){
                this.latitudeAnswer = sample;
            } else if (sample.getTitle().compareTo("Longitude")==0){
                this.longitudeAnswer = sample;
            }else if (sample.getTitle().compareTo("Altitude")==0){
                this.altitudeAnswer = sample;
            } else if (sample.getTitle().compareTo("Accuracy")==0){
                this.accuracyAnswer = sample;
            } else if (sample.getTitle().compareTo("LocationStatus")==0){
                this.locationStatusAnswer = sample;
            } else if (sample.getTitle().compareTo("ExtraInformation")==0){
                this.extraInformationAnswer = sample;
            }
        }

        // getResult(true) must yield the response that the answers belong to; a null result aborts
        // loading with SURVEYSCREENLOADERROR.
        Response result = this.getResult(true);

        if (result == null) {
            throw new SurveyException(ErrorCode.SURVEYSCREENLOADERROR, "Error in screen load. Screen has no result.");
        }

        Attachment latitudeAttachment = null;
        Attachment longitudeAttachment = null;
        Attachment altitudeAttachment = null;
        Attachment accuracyAttachment = null;
        Attachment statusAttachment = null;
        Attachment extraInfoAttachment = null;

        // Sorts the response's stored answers into the six slots; each attachment goes to the
        // first sample it matches, in this order.
        Attachment[] answers = PhotoListFacade.listSorted(this.getContext(), result, null);

        if ((answers != null) && (answers.length > 0)) {
            for (Attachment attachment : answers) {
                if (attachment.matchesSample(latitudeAnswer)) {
                    latitudeAttachment = attachment;
                } else if (attachment.matchesSample(longitudeAnswer)) {
                    longitudeAttachment = attachment;
                } else if (attachment.matchesSample(altitudeAnswer)) {
                    altitudeAttachment = attachment;
                } else if (attachment.matchesSample(accuracyAnswer)) {
                    accuracyAttachment = attachment;
                } else if (attachment.matchesSample(locationStatusAnswer)) {
                    statusAttachment = attachment;
                } else if (attachment.matchesSample(extraInformationAnswer)) {
                    extraInfoAttachment = attachment;
                }
            }
        }

        // A fix is restored only when all six answers exist; otherwise the screen starts with an
        // empty fix and shows the status text.
        if ((latitudeAttachment != null) && (longitudeAttachment != null)
                && (altitudeAttachment != null) && (accuracyAttachment != null)
                && (statusAttachment != null) && (extraInfoAttachment != null)) {
            try {
                double accuracy = Double.parseDouble(accuracyAttachment.getDescription());
                boolean hasFix = true;

                // The stored status code adjusts the restored fix. LocationFailed clears hasFix,
                // and LocationAccuracyNotMet sets accuracy to the threshold plus one: with a
                // threshold of 10 it reads 11, so it shows as PartLock, not FullLock.
                int locationStatus = Integer.valueOf(statusAttachment.getDescription());
                if (locationStatus == SurveyResult.toCode(LocationStatus.LocationFailed)) {
                    hasFix = false;
                } else if (locationStatus == SurveyResult.toCode(LocationStatus.LocationAccuracyNotMet)) {
                    accuracy = accuracyThreshold + 1;
                }

                // Both fields point at the same restored fix, so it is shown and would be written
                // back unchanged.
                savedFix = currentFix = GpsFix.of(
                        Double.parseDouble(latitudeAttachment.getDescription()),
                        Double.parseDouble(longitudeAttachment.getDescription()),
                        Double.parseDouble(altitudeAttachment.getDescription()),
                        accuracy,
                        hasFix);
            } catch (Exception ex) {
                // Any value that fails to parse is logged, and both fixes fall back to empty
                // instead of failing the load.
                SurveyLog.logException(LocationScreen.class, ex);
                currentFix = GpsFix.empty();
                savedFix = GpsFix.empty();
            }

            tracking = false;
            refreshLocationDisplay();

            actionButton.setText(getContext().getString(StringIds.gps_button_capture));
            actionButton.setVisibility(VISIBLE);
            actionButton.setEnabled(true);
        } else {
            tracking = false;
            refreshLocationDisplay();

            actionButton.setText(getContext().getString(StringIds.gps_button_capture));
            actionButton.setVisibility(VISIBLE);
            actionButton.setEnabled(true);
            statusText.setVisibility(VISIBLE);
        }

        // Loading always ends outside a cancel, so isValid cannot use the override path until the
        // user cancels a capture.
        cancelled = false;

        // With GPS enabled, GpsManager.ensureTracking is called. With GPS disabled the idle layout
        // is applied again, status text included, even when a fix was restored.
        if (!gpsDisabled) {
            GpsManager.ensureTracking(getContext());
        } else {
            tracking = false;
            refreshLocationDisplay();

            actionButton.setText(getContext().getString(StringIds.gps_button_capture));
            actionButton.setVisibility(VISIBLE);
            actionButton.setEnabled(true);
            statusText.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onPrepare() {
    }

    @Override
    protected void onFocusGained() {

    }

    /**
     * Stops GpsManager tracking when the views are cleared.
     */
    @Override
    protected void clearViews() {
        GpsManager.stopTracking(this.getContext());
    }

    /**
     * Persists the location answers. It lists the attachments again to decide for each slot
     * between create and update, and it writes nothing unless needsSave is set.
     */
    @Override
    protected void onStartAsync() throws SurveyException {
        try {
            Response result = this.getResult(true);
            if (result == null) {
                throw new SurveyException(ErrorCode.SURVEYFATALERROR, "Failed to load result for screen.");
            }

            Attachment latitudeAttachment = null;
            Attachment longitudeAttachment = null;
            Attachment altitudeAttachment = null;
            Attachment accuracyAttachment = null;
            Attachment statusAttachment = null;
            Attachment extraInfoAttachment = null;

            // A failure while listing the answers is rethrown as SURVEYFATALERROR.
            try {
                Attachment[] answers = PhotoListFacade.listSorted(this.getContext(), result, null);
                if ((answers != null) && (answers.length > 0)) {
                    for (Attachment attachment : answers) {
                        if (attachment.matchesSample(latitudeAnswer)) {
                            latitudeAttachment = attachment;
                        } else if (attachment.matchesSample(longitudeAnswer)) {
                            longitudeAttachment = attachment;
                        } else if (attachment.matchesSample(altitudeAnswer)) {
                            altitudeAttachment = attachment;
                        } else if (attachment.matchesSample(accuracyAnswer)) {
                            accuracyAttachment = attachment;
                        } else if (attachment.matchesSample(locationStatusAnswer)) {
                            statusAttachment = attachment;
                        } else if (attachment.matchesSample(extraInformationAnswer)) {
                            extraInfoAttachment = attachment;
                        }
                    }
                }
            } catch (SurveyException se) {
                throw new SurveyException(ErrorCode.SURVEYFATALERROR, se);
            }

            if (needsSave) {
                // Each coordinate slot is written only when its sample exists. It is created if no
                // attachment was found and updated otherwise, with the value as String.valueOf
                // text.
                if (latitudeAnswer != null) {
                    if (latitudeAttachment == null) {
                        AnswerStore.createTextAnswer(this.getContext(), result, null, latitudeAnswer, true, String.valueOf(savedFix.getLatitude()));
                    } else {
                        AnswerStore.updateText(this.getContext(), latitudeAttachment, null, latitudeAnswer, true, String.valueOf(savedFix.getLatitude()));
                    }
                }

                if (longitudeAnswer != null) {
                    if (longitudeAttachment == null) {
                        AnswerStore.createTextAnswer(this.getContext(), result, null, longitudeAnswer, true, String.valueOf(savedFix.getLongitude()));
                    } else {
                        AnswerStore.updateText(this.getContext(), longitudeAttachment, null, longitudeAnswer, true, String.valueOf(savedFix.getLongitude()));
                    }
                }

                if (altitudeAnswer != null) {
                    if (altitudeAttachment == null) {
                        AnswerStore.createTextAnswer(this.getContext(), result, null, altitudeAnswer, true, String.valueOf(savedFix.getAltitude()));
                    } else {
                        AnswerStore.updateText(this.getContext(), altitudeAttachment, null, altitudeAnswer, true, String.valueOf(savedFix.getAltitude()));
                    }
                }

                if (accuracyAnswer != null) {
                    if (accuracyAttachment == null) {
                        AnswerStore.createTextAnswer(this.getContext(), result, null, accuracyAnswer, true, String.valueOf(savedFix.getAccuracy()));
                    } else {
                        AnswerStore.updateText(this.getContext(), accuracyAttachment, null, accuracyAnswer, true, String.valueOf(savedFix.getAccuracy()));
                    }
                }

                // The status is chosen in order: a cancel or no fix gives LocationFailed, accuracy
                // above the threshold gives LocationAccuracyNotMet, and anything else gives
                // LocationOk. With a threshold of 10, accuracy 12 is NotMet and 10 is Ok.
                // onLoadContent reads these same codes back.
                int locationStatus;
                if (cancelled) {
                    locationStatus = SurveyResult.toCode(LocationStatus.LocationFailed);
                } else if (!savedFix.hasFix()) {
                    locationStatus = SurveyResult.toCode(LocationStatus.LocationFailed);
                } else {
                    if (savedFix.getAccuracy() > accuracyThreshold) {
                        locationStatus = SurveyResult.toCode(LocationStatus.LocationAccuracyNotMet);
                    } else {
                        locationStatus = SurveyResult.toCode(LocationStatus.LocationOk);
                    }
                }

                if (statusAttachment == null) {
                    AnswerStore.createTextAnswer(this.getContext(), result, null, locationStatusAnswer, true, String.valueOf(locationStatus));
                } else {
                    AnswerStore.updateText(this.getContext(), statusAttachment, null, locationStatusAnswer, true, String.valueOf(locationStatus));
                }

                // Records whether the result came from a cancel or from GPS.
                String extraInformation = cancelled ? "User cancelled" : "GPS";
                if (extraInfoAttachment == null) {
                    AnswerStore.createTextAnswer(this.getContext(), result, null, extraInformationAnswer, true, extraInformation);
                } else {
                    AnswerStore.updateText(this.getContext(), extraInfoAttachment, null, extraInformationAnswer, true, extraInformation);
                }
            }
        } catch (SurveyException se) {
            throw se;
        }
    }

    /**
     * Resumes the listener, the animator and GpsManager tracking only when a capture is still
     * marked active.
     */
    @Override
    protected void onStartScreen() {
        if (tracking) {
            locationView.startAnimator();
            GpsManager.addListener(getContext(), LocationScreen.this);
            GpsManager.startTracking(getContext());
        }
    }

    @Override
    protected void onRefresh() {
    }

    /**
     * Grades currentFix, updates the view and savedFix, and ends the capture once the fix is
     * accurate. The work is queued with post, so the fields are read when the Runnable runs, not
     * when it is queued.
     */
    private void refreshLocationDisplay() {
        post(new Runnable() {
            @Override
            public void run() {
                // Lock state from accuracy: no fix or a value above 100 is NoLock, a value above
                // the threshold is PartLock, and anything else is FullLock. With a threshold of
                // 10, 150 gives NoLock, 40 PartLock and 8 FullLock.
                LocationDisplayView.LockState lockState = LocationDisplayView.LockState.NoLock;
                if (currentFix.hasFix()) {
                    if (currentFix.getAccuracy() > 100) {
                        lockState = LocationDisplayView.LockState.NoLock;
                    } else if (currentFix.getAccuracy() > accuracyThreshold) {
                        lockState = LocationDisplayView.LockState.PartLock;
                    } else {
                        lockState = LocationDisplayView.LockState.FullLock;
                    }
                } else {
                    lockState = LocationDisplayView.LockState.NoLock;
                }

                locationView.updateFix(currentFix, lockState);

                // Without the requirement any fix is kept, even a NoLock one above 100; with the
                // requirement, only a FullLock fix replaces savedFix.
                if (!requireMinAnswers && currentFix.hasFix()) {
                    savedFix = currentFix;
                    needsSave = true;
                } else if (lockState == LocationDisplayView.LockState.FullLock) {
                    savedFix = currentFix;
                    needsSave = true;
                }
                // An accurate fix during a capture stops listening and returns the button to
                // capture, leaving the kept fix in place.
                if (hasAccurateFix() && tracking) {
                    GpsManager.removeListener(getContext(), LocationScreen.this);
                    locationView.stopAnimator();

                    tracking = false;
                    cancelled = false;

                    actionButton.setText(getContext().getString(StringIds.gps_button_capture));
                    actionButton.setEnabled(true);
                }

                // Runs on every update, so the screen's validity follows the latest fix.
                validateScreen();
            }
        });
    }
}
