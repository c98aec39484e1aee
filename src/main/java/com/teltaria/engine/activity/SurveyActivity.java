/*
 * Runs one survey session on screen: onCreate builds the header, switcher, bars and helper objects
 * once, onStart creates a SurveyController from the current configuration, onResume checks the
 * survey window, applies per-survey settings and shows the controller's current screens, and
 * onStop releases the controller again. Forward navigation goes advanceSurvey, collectAlerts,
 * showNextAlert, validateAndAdvance, showScreen, while goBack, startLoop and completeAndAdvance
 * reach showScreen by their own routes. The shared navigating flag blocks overlapping navigation
 * from the moment a move starts until the screen switch completes or the move aborts. The
 * waitingForResult, waitingForActivity and requestingPermission flags make the lifecycle callbacks
 * skip teardown and reload while another activity or a permission prompt is in front, so the
 * screen that asked for it survives.
 */
package com.teltaria.engine.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.res.AnimIds;
import app.res.AppStrings;
import app.res.BoolIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResources;
import app.res.SurveyController;
import app.res.SurveyEngine;
import app.res.SurveyErrors;
import app.res.SurveyLog;

import app.config.DeviceUtils;
import app.config.SurveyConfig;

import app.survey.Survey;
import screen.SurveyScreenFactory;
import screen.SurveyScreenView;

import capture.CaptureListener;
import capture.CaptureType;
import capture.PermissionCallback;

import app.data.BaselineStore;
import app.data.ConditionEvaluator;
import app.data.SurveyResultStore;

import app.dialog.DialogController;
import app.dialog.DialogUtils;
import app.dialog.ViewRecycler;

import app.helpers.AdminSettings;
import app.helpers.AutoAdvanceHelper;
import app.helpers.BackVisibilityHelper;
import app.helpers.BaseMenuView;
import app.helpers.FooterHelper;
import app.helpers.GpsHelper;
import app.helpers.LanguageManager;
import app.helpers.LockScreenController;
import app.helpers.OrientationUtils;
import app.helpers.ProgressBarController;
import app.helpers.ResultsFabController;
import app.helpers.SpeechController;
import app.helpers.SurveyDrawerController;
import app.helpers.SurveyTimeoutController;
import app.helpers.ThemeHelper;

import location.LocationHelper;

import app.survey2.SurveySelector;

import com.teltaria.engine.developer.SurveyDevToolsBase;
import com.teltaria.engine.service.AlarmDialogPresenter;
import com.teltaria.engine.service.SurveyAlarmManager;
import com.teltaria.engine.service.SyncManager;
import com.teltaria.engine.widget.CaptureRelativeLayout;
import com.teltaria.engine.widget.LegacySurveyHeader;
import com.teltaria.engine.widget.SurveyBackgroundRelativeLayout;
import com.teltaria.engine.widget.SurveyEngineTextView;

import survey.model.Alert;
import survey.model.Question2;
import survey.model.Response;
import survey.model.SurveyEntry;
import survey.model.SurveyResult;
import survey.model.SurveySetting;

import java.util.ArrayList;
import java.util.List;

public class SurveyActivity extends Activity implements SurveyHost
{


    /**
     * Set in onCreate only when the SINGLECALLMODE extra is true. When set, completeAndAdvance and
     * exitToMenu finish with RESULT_FIRST_USER and result extras instead of opening AdminActivity.
     * The dev panel, the results drawer and the resume dialog are also skipped in this mode.
     */
    private boolean singleCallMode = false;
    /**
     * Guard against overlapping navigation. advanceSurvey, goBack and startLoop return at once
     * while it is true, and onUserInteraction leaves the idle timer alone. A successful move
     * clears it in the switch-complete listener set up in showScreen, so every early return on an
     * abort path must reset it, or next and back stop responding.
     */
    private boolean navigating = false;
    /**
     * Tracks the soft keyboard. showKeyboard, hideKeyboard and the resize listener set it.
     * showScreen reads it to decide whether the keyboard must be hidden when the new screen does
     * not need one.
     */
    private boolean keyboardShown = false;
    /**
     * The resume/restart dialog built in onResume. While it is non-null onResume returns before
     * building another one, and every button in it sets it back to null.
     */
    private AlertDialog resumeDialog = null;
    /**
     * True until showScreen has handled the first display of the start screen (lock screen, admin
     * screen, confirm dialog). completeAndAdvance sets it back to true so these checks run again
     * for each new run. onUserInteraction only starts the idle timer on the start screen once it
     * is false.
     */
    private boolean firstLoad = true;
    /**
     * True until the result has been marked started. It is cleared by the first advance off the
     * start screen, in either validateAndAdvance or completeAndAdvance, and set again by
     * completeAndAdvance, so each run marks its own result once.
     */
    private boolean startPending = true;
    /**
     * Set by each full onStart. The next showScreen at the start screen with firstLoad set clears
     * it and skips the admin screen and the confirm dialog for that pass.
     */
    private boolean resumeFromStart = false;
    /**
     * Taken from BackVisibilityHelper in applySurveyState. It keeps the header back button hidden
     * off the start screen and makes the hardware back key a no-op.
     */
    private boolean backHidden = false;
    /**
     * True from launchForResult until the next onResume. While set, onPause, onStop and onStart
     * return early so the screen that launched the activity stays in place to receive its result.
     */
    private boolean waitingForResult = false;
    /**
     * Receives the outcome of a launchForResult call when onActivityResult sees request code 8554.
     */
    private ActivityResultCallback resultCallback = null;
    /**
     * Set by launchActivity and cleared in onActivityResult for request code 7415, which then
     * restarts the survey through completeAndAdvance. While set, onPause, onStop, onStart and
     * onResume skip their usual work.
     */
    private boolean waitingForActivity = false;
    /**
     * True while a prompt started by requestPermission is pending. A second request is ignored
     * until onResume clears this flag and acts on the pending type and callback.
     */
    private boolean requestingPermission = false;
    /**
     * The permission the pending request asked for. onResume rechecks it through hasPermission,
     * and it is reset to None once handled.
     */
    private CaptureType pendingCaptureType = CaptureType.None;
    private PermissionCallback pendingPermissionCallback = null;
    /**
     * When set, back, next, restart, save-and-exit and timeout actions are handed to it as
     * NavigationAction values instead of being carried out directly here.
     */
    private NavigationCallback navigationCallback = null;
    /**
     * A capture overlay covering captureLayout, managed by setOverlayView. While it is present,
     * the back key and the header back and next buttons only call overlayCallback.onCancel.
     */
    private View overlayView = null;
    private CaptureListener overlayCallback = null;

    /**
     * Set in onCreate when the orientation check fails. Every lifecycle and key method then only
     * calls super, because no views or helpers were created.
     */
    private boolean unsupported = false;
    /**
     * Mirrors whether showScreen last showed the start screen. The header's onExit only leaves for
     * the menu while it is true.
     */
    private boolean atStart = false;
    /**
     * Set when creating the controller fails in onStart, so the following onResume returns right
     * after super and never reaches the null controller. onResume and onStop reset it.
     */
    private boolean skipResume = false;

    /**
     * Largest layout height seen by the resize listener. Any smaller height is read as the
     * keyboard being open. For example, heights of 1800 then 1100 mean the keyboard is shown, and
     * a return to 1800 means it is hidden.
     */
    private long maxHeight;
    /**
     * Last height the resize listener acted on. A repeat callback with the same height is ignored.
     */
    private long lastHeight;

    /**
     * Taken from the ShowResumeSurveyDialog setting in onStart. When false, onResume never offers
     * resume or restart.
     */
    private boolean showResumeDialog = true;
    /**
     * False when the disable_partial_save resource is set, otherwise taken from
     * AllowSavingPartialResultOnExit. It chooses between the three-button and two-button forms of
     * the restart and resume dialogs.
     */
    private boolean allowPartialSave = true;

    private CaptureRelativeLayout captureLayout;
    private LegacySurveyHeader header;
    private SurveyEngineTextView titleText;
    private LinearLayout topBar;
    private RelativeLayout menuContainer;
    private LinearLayout footer;
    /**
     * Holds at most two SurveyScreenView children: the current screen and the one before it.
     * showScreen replaces the non-current child and flips between them.
     */
    private ViewSwitcher screenSwitcher;
    private LinearLayout middleBar;

    private SurveyDrawerController drawerController;
    private SurveyController controller;
    private ThemeHelper themeHelper;
    private SurveyBackgroundRelativeLayout background;
    private FooterHelper footerHelper;
    private SurveyTimeoutController timeoutController;
    private LockScreenController lockScreen;
    private GpsHelper gpsHelper;
    private AdminSettings adminSettings;
    private ProgressBarController progressController;
    private AutoAdvanceHelper autoAdvance;
    private SpeechController speechController;
    private BaseMenuView menuView;
    private ResultsFabController resultsFab;
    private DialogController dialogController;
    private AlarmDialogPresenter alarmPresenter;

    /**
     * The screen whose alerts are being walked. validateAndAdvance runs on it once the alert queue
     * drains.
     */
    private SurveyScreenView pendingScreen;
    /**
     * Queue of WARNING and STOP alerts still to be checked for pendingScreen, filled by
     * collectAlerts and drained from the front by showNextAlert.
     */
    private List<Alert> pendingAlerts;

    /**
     * Walks the alert queue one entry at a time, calling itself until the queue is empty, and then
     * hands the screen to validateAndAdvance. A STOP alert whose condition matches shows a plain
     * alert and ends the move without advancing. A matching WARNING shows a yes/no dialog and
     * waits; Yes resumes this walk and No ends the move. Alerts that do not match are skipped.
     * Example: for [WARNING matches, STOP does not], the dialog appears, Yes brings the STOP,
     * which is skipped, and the screen then advances.
     */
    private void showNextAlert()
    {
        if (pendingAlerts.size() == 0)
        {
            validateAndAdvance(pendingScreen);
            return;
        }

        Alert next = pendingAlerts.get(0);
        // The head is removed before any dialog is shown, so the confirm listener's re-entry
        // starts at the next alert instead of repeating this one.
        pendingAlerts.remove(0);

        if (next.getMode() == Alert.DisplayMode.STOP)
        {
            try
            {
                if (ConditionEvaluator.matchesTarget(getActivity(), next, controller.getResult(), controller.getLoopId()))
                {
                    DialogUtils.showAlert(getActivity(), next.getTitle(), next.getMessage());
                    // A matching stop ends the navigation here, so the user stays on the screen
                    // and can change answers and press next again.
                    navigating = false;
                    return;
                }
            }
            catch (SurveyErrors.SurveyException e)
            {
                // If evaluating the condition fails, the rest of the queue is abandoned and the
                // error dialog takes over. Its button runs completeAndAdvance.
                showErrorDialog(e);
                return;
            }
        }
        else if (next.getMode() == Alert.DisplayMode.WARNING)
        {
            try
            {
                if (ConditionEvaluator.matchesTarget(getActivity(), next, controller.getResult(), controller.getLoopId()))
                {
                    // Control leaves this walk here. One of the two listeners below decides
                    // whether it continues.
                    DialogUtils.showYesNoTextDialog(getActivity(), next.getTitle(), next.getMessage(), alertConfirmListener, alertDismissListener);
                    return;
                }
            }
            catch (SurveyErrors.SurveyException e)
            {
                showErrorDialog(e);
                return;
            }
        }

        // An alert that does not match, or whose mode is neither STOP nor WARNING, moves straight
        // on to the next one.
        showNextAlert();
    }

    /**
     * Yes on a warning dialog resumes the alert walk with the next queued alert.
     */
    private DialogInterface.OnClickListener alertConfirmListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            showNextAlert();
        }
    };

    /**
     * No on a warning ends the move, so the user remains on the current screen with navigation
     * unlocked.
     */
    private DialogInterface.OnClickListener alertDismissListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            navigating = false;
        }
    };

    /**
     * Builds the alert queue for the screen and starts the walk. Only WARNING and STOP alerts are
     * queued, in the order the screen returns them.
     */
    private void collectAlerts(SurveyScreenView screen)
    {
        pendingScreen = screen;
        pendingAlerts = new ArrayList<Alert>();

        try
        {
            for (Alert alert : screen.getAlerts(getActivity()))
            {
                if (alert.getMode() == Alert.DisplayMode.WARNING ||
                    alert.getMode() == Alert.DisplayMode.STOP)
                {
                    pendingAlerts.add(alert);
                }
            }
        }
        catch (SurveyErrors.SurveyException e)
        {
            // ignore
        }

        // With an empty queue this goes straight to validateAndAdvance, so a screen without alerts
        // advances without any dialog.
        showNextAlert();
    }

    /**
     * Final stage of a forward move, reached once no alert has stopped it. It validates the
     * screen, marks the result started on the first move off the start screen, stamps GPS and
     * saves it, then collects the screen's response, asks the controller for the next screens and
     * shows them. Each failure clears navigating and returns, leaving the current screen in place.
     */
    private void validateAndAdvance(SurveyScreenView surveyView)
    {
        try
        {
            // A validation failure only logs; the screen itself is left to show what is wrong, and
            // the user stays on it.
            surveyView.validateResults();
        }
        catch (SurveyErrors.SurveyException e)
        {
            SurveyLog.logError(getLogClass(), "Current views screens did not validate their results. Aborting user request.");
            navigating = false;
            return;
        }

        // Record GPS location on first advancement (survey start)
        if (controller.isAtStart())
        {
            // Start marking and the GPS stamp only happen while the controller is still at the
            // start screen, that is, on the first forward move of a run.
            SurveyResult tempResult = controller.getResult();
            boolean needsUpdate = false;

            if (startPending)
            {
                tempResult.markStarted();
                startPending = false;
                needsUpdate = true;
            }

            if (gpsHelper.isEnabled())
            {
                gpsHelper.applyLocation(tempResult);
                needsUpdate = true;
            }

            if (needsUpdate && tempResult != null)
            {
                try
                {
                    // The result is saved only if it was marked started or stamped with a
                    // location.
                    SurveyResultStore.update(getActivity(), tempResult);
                }
                catch (SurveyErrors.SurveyException e)
                {
                    SurveyLog.logError(getLogClass(), "Unable to update survey result with GPS location");
                    navigating = false;
                    SurveyErrors.SurveyException err = new SurveyErrors.SurveyException(
                            SurveyErrors.ErrorCode.SURVEYFATALERROR,
                            new Exception("Unable to update survey result with GPS location"));
                    showErrorDialog(err);
                    return;
                }
            }
        }

        // collect survey result for current screen
        Response surveyResult;
        try
        {
            surveyResult = surveyView.collectResponse(false);
        }
        catch (SurveyErrors.SurveyException e)
        {
            navigating = false;
            return;
        }

        // get next set of screens
        Question2[] screens;
        try
        {
            // The controller takes the collected response and returns the next set of questions,
            // or null when nothing follows.
            screens = controller.advance(getActivity(), surveyResult);
        }
        catch (SurveyErrors.SurveyException e)
        {
            SurveyLog.logSurveyException(getLogClass(), e);
            navigating = false;
            return;
        }

        if (screens == null)
        {
            SurveyLog.logError(getLogClass(), "No next screen found. Aborting user request.");
            navigating = false;
            return;
        }

        // When the controller reports a pending reload, the new screens slide in with the backward
        // animation instead of the forward one.
        boolean reload = controller.consumeReloadPending();
        NavigationDirection direction = reload ? NavigationDirection.Backward : NavigationDirection.Forward;

        // assign survey views
        try
        {
            // A false return means the screen factory built no view; the current screen stays and
            // the move just ends.
            if (!showScreen(screens, direction))
            {
                navigating = false;
            }
        }
        catch (SurveyErrors.SurveyException e)
        {
            navigating = false;
            handleSurveyError(e);
        }
    }

    /**
     * Handles a restart request from the menu. With partial saving allowed, it offers restart,
     * restart-and-save (confirmed in a second dialog) and cancel; otherwise only restart and
     * cancel. Restart goes through restartSurvey, which drops the answers, and restart-and-save
     * goes through restartFromStart, which saves them, unless a navigation callback takes the
     * action.
     */
    private BaseMenuView.MenuListener menuListener = new BaseMenuView.MenuListener()
    {
        @Override
        public void onRestartRequested()
        {
            if (allowPartialSave)
            {
                DialogUtils.showThreeButtonDialog(getActivity(),
                        StringResources.restart_survey_title,
                        StringResources.restart_survey_message,
                        StringResources.restart_button,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SurveyLog.logInfo(getLogClass(), "User chooses to restart survey");
                                // navigating is set before the restart is handed off so taps made
                                // while it runs are ignored; showScreen's switch listener clears
                                // it again.
                                navigating = true;
                                resumeDialog = null;
                                if (navigationCallback != null)
                                    navigationCallback.onNavigate(NavigationAction.ResumeRestart);
                                else
                                    restartSurvey();
                            }
                        },
                        StringResources.restart_and_save_button,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SurveyLog.logInfo(getLogClass(), "User chooses to restart survey and save partial results");
                                DialogUtils.showDialogNoTitle(getActivity(),
                                        StringResources.save_partial_title,
                                        StringResources.save_partial_message,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                navigating = true;
                                                resumeDialog = null;
                                                // Saving restart reaches the callback as
                                                // SaveRestart, or runs restartFromStart when no
                                                // callback is set.
                                                if (navigationCallback != null)
                                                    navigationCallback.onNavigate(NavigationAction.SaveRestart);
                                                else
                                                    restartFromStart();
                                            }
                                        },
                                        StringResources.cancel_button,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // User chose No, so do nothing.
                                            }
                                        }
                                );
                            }
                        },
                        StringResources.cancel_button,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SurveyLog.logInfo(getLogClass(), "User chooses not to restart survey");
                            }
                        }
                );
            }
            else
            {
                DialogUtils.showTwoButtonCustomDialog(getActivity(),
                        StringResources.restart_survey_title,
                        StringResources.restart_survey_message,
                        StringResources.restart_button,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SurveyLog.logInfo(getLogClass(), "User chooses to restart survey");
                                navigating = true;
                                resumeDialog = null;
                                if (navigationCallback != null)
                                    navigationCallback.onNavigate(NavigationAction.ResumeRestart);
                                else
                                    restartSurvey();
                            }
                        },
                        StringResources.cancel_button,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SurveyLog.logInfo(getLogClass(), "User chooses not to restart survey");
                            }
                        }
                );
            }
        }
    };

    /**
     * Maps a capture type to a runtime permission check. None always counts as granted, Camera and
     * Storage check their platform permissions, GPS asks LocationHelper, and any other type counts
     * as not granted.
     */
    private boolean hasPermission(CaptureType captureType)
    {
        if (captureType == CaptureType.None)
        {
            return true;
        }
        else if (captureType == CaptureType.Camera)
        {
            return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        }
        else if (captureType == CaptureType.Storage)
        {
            return (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }
        else if (captureType == CaptureType.GPS)
        {
            return !LocationHelper.isPermissionMissing(this);
        }
        return false;
    }

    /**
     * Applies the loaded survey's settings to the helpers: drawer options, GPS, idle timeout,
     * admin settings, back visibility, auto-advance, progress bar placement, text-to-speech, menu
     * and results button. It is called from onResume and from completeAndAdvance after a restart,
     * so the controller must exist before it runs.
     */
    private void applySurveyState()
    {
        SurveyEntry surveyEntry = controller.getSurvey();

        if (!singleCallMode)
        {
            // Drawer options are only set outside single call mode, where the drawer can be shown.
            drawerController.setSurveySelectAllowed(SurveyDrawerController.supportsResultsLayout(getActivity()));
            drawerController.setResultsAllowed(SurveyDrawerController.isReviewableResultsEnabled(getActivity(), controller));
        }

        boolean gpsRequired;
        boolean isStarting;

        // GPS required at the start makes the helper active on the start screen. GPS required only
        // elsewhere starts the helper but leaves it inactive.
        if (GpsHelper.isRequiredAtStart(controller))
        {
            gpsRequired = true;
            isStarting = true;
        }
        else
        {
            gpsRequired = GpsHelper.isRequired(getActivity(), surveyEntry);
            isStarting = false;
        }

        if (gpsRequired)
        {
            // If location permission is missing, an OK dialog leads to requestPermission with no
            // callback. onResume then handles the GPS case itself: it exits to the menu if the
            // permission is still missing, or restarts location updates if it was granted.
            if (LocationHelper.isPermissionMissing(this))
            {
                DialogUtils.showOkDialog(this,
                        StringResources.location_permission_title,
                        StringResources.location_permission_message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                requestPermission(CaptureType.GPS, null);
                            }
                        }
                );
            }
            else
            {
                if (!gpsHelper.isStarted())
                    gpsHelper.start();

                if (isStarting)
                    gpsHelper.setActive(true);
                else
                    gpsHelper.setActive(false);
            }
        }
        else
        {
            gpsHelper.setActive(false);
        }

        // The survey's start delay becomes the idle timeout in seconds, and its end delay becomes
        // the countdown total. Surveys without a delay turn the timeout off.
        if (SurveyTimeoutController.hasDelayConfigured(surveyEntry))
        {
            timeoutController.setTimeoutSeconds(SurveyTimeoutController.getStartDelay(surveyEntry));
            timeoutController.setCountdownTotal(SurveyTimeoutController.getEndDelay(surveyEntry));
            timeoutController.setEnabled(true);
        }
        else
        {
            timeoutController.setEnabled(false);
        }

        if (AdminSettings.isConfigured(getActivity(), surveyEntry))
        {
            adminSettings.setSettings(AdminSettings.getSettings(getActivity(), surveyEntry));
            adminSettings.setEnabled(true);
        }
        else
        {
            adminSettings.setEnabled(false);
        }

        if (BackVisibilityHelper.isBackHidden(controller))
            backHidden = true;
        else
            backHidden = false;

        if (AutoAdvanceHelper.isAllowed(getActivity(), controller))
            autoAdvance.setEnabled(true);
        else
            autoAdvance.setEnabled(false);

        ProgressBarController.ProgressBarPosition progressBarPosition = ProgressBarController.getProgressBarPosition(controller);

        // Top places the progress bar in the top bar and hides the footer. Bottom places it in the
        // footer and shows the footer. None detaches it and hides the footer.
        switch (progressBarPosition)
        {
            case Top:
                progressController.attach(topBar);
                footer.setVisibility(View.GONE);
                break;

            case Bottom:
                progressController.attach(footer);
                footer.setVisibility(View.VISIBLE);
                break;

            case None:
                progressController.attach(null);
                footer.setVisibility(View.GONE);
                break;

            default:
                break;
        }

        // Both refresh calls run after any re-attach, so the bar reflects the controller's current
        // position in its new container.
        progressController.update();
        progressController.updateProgress();

        if (SpeechController.isTtsEnabled(getActivity(), controller))
        {
            speechController.setEnabled(true);

            try
            {
                // The speech language comes from the configured language and falls back to "en" if
                // that lookup throws.
                speechController.setLanguage(SurveyConfig.getLanguage(getApplicationContext()));
            }
            catch (SurveyErrors.SurveyException e)
            {
                SurveyLog.logSurveyException(SurveyActivity.class, e);
                speechController.setLanguage("en");
            }
        }

        if (BaseMenuView.isAllowed(getActivity(), controller))
        {
            menuView.setEnabled(true);
        }
        else
        {
            menuView.setEnabled(false);
        }

        if (ResultsFabController.isFabAllowed(getActivity(), controller))
        {
            resultsFab.setFabVisible(true);
        }
        else
        {
            resultsFab.setFabVisible(false);
        }
    }

    /**
     * A tap on the results button asks for confirmation first. Upload schedules an automatic
     * upload through SyncManager with false as its flag, and cancel leaves everything as it was.
     */
    private ResultsFabController.ClickListener fabClickListener = new ResultsFabController.ClickListener()
    {
        @Override
        public void onClick()
        {
            DialogUtils.showTwoButtonDialog(SurveyActivity.this,
                    StringResources.pending_results_title,
                    StringResources.pending_results_message,
                    StringResources.cancel_button,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Do nothing if user cancels
                        }
                    },
                    StringResources.upload_button,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SyncManager.getInstance().scheduleAutoUpload(SurveyActivity.this, false);
                        }
                    }
            );
        }
    };

    /**
     * Builds a view for the given questions and puts it in the switcher with an animation chosen
     * by direction. It then sets the header buttons, drawer, idle timer, progress bar, menu and
     * results button for the start, end or middle position, and shows the new view. On the first
     * display of the start screen it runs the lock screen, admin screen and confirm checks. It
     * returns false only when the factory builds no view. navigating is not cleared here but by
     * the listener when the switch completes.
     */
    private boolean showScreen(Question2[] screens, NavigationDirection navigationDirection) throws SurveyErrors.SurveyException
    {
        SurveyScreenView surveyView = SurveyScreenFactory.create(getHost(), screens);

        if (surveyView == null)
            return false;

        // assign survey views
        surveyView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The outgoing screen stores its response before it is replaced, so the controller keeps
        // its answers when the user comes back to it.
        if (screenSwitcher.getCurrentView() != null)
            ((SurveyScreenView) screenSwitcher.getCurrentView()).storeResponse();

        // The switcher never holds more than two children. When it is full, the non-current child
        // (the screen before the current one) is removed and released, and the new view takes its
        // place. Example: with [A current, B], B is released and C added as [A, C]; showNext then
        // makes C current.
        if (screenSwitcher.getChildCount() < 2)
        {
            screenSwitcher.addView(surveyView);
        }
        else
        {
            SurveyScreenView oldView;

            if (screenSwitcher.getCurrentView() == screenSwitcher.getChildAt(0))
                oldView = (SurveyScreenView) screenSwitcher.getChildAt(1);
            else
                oldView = (SurveyScreenView) screenSwitcher.getChildAt(0);

            screenSwitcher.removeView(oldView);
            oldView.release();
            System.gc();
            screenSwitcher.addView(surveyView);
        }

        switch (navigationDirection)
        {
            case Forward:
                screenSwitcher.setInAnimation(getActivity(), AnimIds.forward_in);
                screenSwitcher.setOutAnimation(getActivity(), AnimIds.forward_out);
                break;

            case Backward:
                screenSwitcher.setInAnimation(getActivity(), AnimIds.backward_in);
                screenSwitcher.setOutAnimation(getActivity(), AnimIds.backward_out);
                break;

            // None is used on resume, reload and survey selection: the new screen just appears,
            // with no out animation.
            case None:
                screenSwitcher.setInAnimation(getActivity(), AnimIds.screen_appear);
                screenSwitcher.setOutAnimation(null);
                break;

            default:
                break;
        }

        // If reading the skip-start or end-screen-timeout setting fails, each falls back to false.
        boolean skipStart = false;
        try
        {
            skipStart = controller.shouldSkipStart(getActivity());
        }
        catch (SurveyErrors.SurveyException e)
        {
            // do nothing
        }

        boolean endTimeoutDisabled = false;
        try
        {
            endTimeoutDisabled = SurveyConfig.isEndScreenTimeoutDisabled(getActivity());
        }
        catch (SurveyErrors.SurveyException e)
        {
            // do nothing
        }

        header.resetButtons();

        // Update navigation buttons
        if (controller.isAtStart())
        {
            header.setBackVisible(false);
            if (skipStart)
                header.setNextVisible(true);
            else
                header.setNextVisible(false);

            atStart = true;

            if (!singleCallMode && SurveyDrawerController.canShowResults(getActivity(), controller))
                drawerController.showDrawer();
            else
                drawerController.hideDrawer();

            if (timeoutController.isIdleTimerRunning())
                timeoutController.resetTimestamp();

            progressController.hide();
            menuView.hide();
            resultsFab.startLoading();
        }
        else if (controller.isAtEnd())
        {
            if (backHidden)
                header.setBackVisible(false);
            else
                header.setBackVisible(true);

            header.setNextVisible(false);
            drawerController.hideDrawer();

            if (!endTimeoutDisabled)
                timeoutController.startIdleTimer();

            atStart = false;

            progressController.show();
            progressController.updateProgress();
            menuView.hide();
            resultsFab.finishLoading();
        }
        else
        {
            if (backHidden)
                header.setBackVisible(false);
            else
                header.setBackVisible(true);

            header.setNextVisible(true);
            drawerController.hideDrawer();
            timeoutController.startIdleTimer();

            atStart = false;

            progressController.show();
            progressController.updateProgress();
            menuView.show();
            resultsFab.finishLoading();
        }

        // The footer is updated only after the header state is settled, and prepare runs before
        // the view is shown.
        footerHelper.update(controller, skipStart);
        surveyView.prepare();

        // Runs once the switch animation has finished. It restarts auto-advance, opens or closes
        // the keyboard for the new view, calls onShown and clears navigating. If the view was
        // released in the meantime, only navigating is cleared.
        surveyView.setOnViewSwitchCompleteListener(new SurveyScreenView.ViewSwitchCompleteListener()
        {
            @Override
            public void onViewSwitchComplete(SurveyScreenView currentView)
            {
                if (currentView != null && !currentView.isReleased())
                {
                    autoAdvance.onScreenShown();

                    if (currentView.needsKeyboard())
                    {
                        keyboardShown = true;
                        showKeyboard(currentView);
                    }
                    else if (keyboardShown)
                    {
                        keyboardShown = false;
                        currentView.requestFocus();
                        hideKeyboard(currentView);
                    }

                    try
                    {
                        currentView.onShown();
                    }
                    catch (SurveyErrors.SurveyException e)
                    {
                        navigating = false;
                        handleSurveyError(e);
                        return;
                    }

                    navigating = false;
                }
                else
                {
                    navigating = false;
                }
            }
        });

        // The view is flagged as animating in before showNext starts the transition that will fire
        // the listener above.
        surveyView.setAnimatingIntoView(true);
        screenSwitcher.showNext();

        // Only the first display of the start screen in a run shows the lock screen (when enabled)
        // and, unless resumeFromStart is set, the admin screen. The confirm dialog follows only
        // when there is no pending data and no admin screen was shown.
        if (controller.isAtStart() && firstLoad)
        {
            if (LockScreenController.isLockScreenEnabled(controller))
                lockScreen.showLockScreen(controller);

            if (resumeFromStart)
            {
                resumeFromStart = false;
            }
            else
            {
                boolean showAdminScreen = false;

                if (adminSettings.isEnabled())
                    showAdminScreen = adminSettings.showIfNeeded(getActivity(), controller);

                boolean hasPendingUpload = false;
                if (SurveyEngine.getInstance(getActivity()).hasPendingData())
                    hasPendingUpload = true;

                if (!hasPendingUpload && !showAdminScreen)
                    dialogController.showConfirm(this, false);
            }

            firstLoad = false;
        }

        // Show the end screen text only on the end screen
        boolean titleDisabled = getResources().getBoolean(BoolIds.hide_end_screen_text);

        // On the end screen the text is shown and the middle bar is laid out above it. Elsewhere
        // the middle bar goes to the bottom and the text is hidden. Layout params only change when
        // the visibility actually changes.
        if (controller.isAtEnd())
        {
            if (!titleDisabled && titleText.getVisibility() != View.VISIBLE)
            {
                titleText.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ABOVE, ResourceIds.survey_end_text);
                middleBar.setLayoutParams(params);
            }
        }
        else if (titleText.getVisibility() != View.GONE)
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            middleBar.setLayoutParams(params);
            titleText.setVisibility(View.GONE);
        }

        // Update Auto Advance status
        if (autoAdvance.isEnabled())
        {
            if (surveyView.hasAutoAdvance())
            {
                autoAdvance.start();

                if (!surveyView.canMoveNext())
                    header.setNextVisible(false);
            }
            else
            {
                autoAdvance.stop();
            }
        }

        return true;
    }

    /**
     * Restart used by the idle timeout when no navigation callback is set. Results are saved only
     * when the survey's timeout is delayed, and the baseline is kept only when it is delayed and
     * not on the end screen. The first screen appears without animation, and forceAdvance is true
     * so the exit-to-menu checks are skipped. Does nothing before onStart has created a
     * controller.
     */
    @Override
    public void reloadSurvey()
    {
        if (controller == null)
            return;

        boolean timeoutDelayed = SurveyTimeoutController.isDelayed(getCurrentSurvey());

        completeAndAdvance(
                timeoutDelayed,
                (timeoutDelayed && !controller.isAtEnd()),
                NavigationDirection.None,
                true,
                false
        );
    }

    /**
     * Starts the idle timer only when the controller is enabled and the timer is not already
     * running. Before onCreate, or after onDestroy, it does nothing.
     */
    @Override
    public void ensureIdleTimer()
    {
        if (timeoutController != null)
        {
            if (timeoutController.isEnabled())
            {
                if (!timeoutController.isIdleTimerRunning())
                    timeoutController.startIdleTimer();
            }
        }
    }

    /**
     * Entry point for forward navigation from the header, the auto-advance helper and startLoop.
     * It locks navigation and stops the idle timer, auto-advance and speech. At the start screen
     * it lets the survey go on only when hasPendingUpload is true, and otherwise shows the
     * unavailable dialog. It then requires canMoveNext and a successful commitInput, and hands the
     * screen to collectAlerts, which may continue later through dialog buttons.
     */
    @Override
    public void advanceSurvey()
    {
        if (navigating)
            return;

        navigating = true;
        // Timers and speech stop before anything else, so they cannot fire while the move is under
        // way.
        timeoutController.stopIdleTimer();
        autoAdvance.cancel();
        speechController.stop();

        SurveyScreenView surveyView = currentScreen();

        // With no current screen there is nothing to collect, so the move ends with an error
        // dialog instead of a crash.
        if (surveyView == null)
        {
            SurveyLog.logError(getLogClass(), "current survey view is NULL. Aborting user request.");
            navigating = false;
            SurveyErrors.SurveyException err = new SurveyErrors.SurveyException(
                    SurveyErrors.ErrorCode.SURVEYSCREENLOADERROR,
                    new Exception("Current survey view is NULL"));
            showErrorDialog(err);
            return;
        }

        // Ensure survey can move past start component
        if (controller.isAtStart())
        {
            try
            {
                // A false answer from the controller stops the user at the start screen with the
                // unavailable dialog.
                if (!controller.hasPendingUpload(getActivity()))
                {
                    // The title comes from a string resource and the message is a fixed default. A
                    // survey configuration can override each one separately.
                    String title = AppStrings.getReplacedString(this, StringResources.survey_unavailable_title); // default
                    String message = "Not Yet";  // default

                    Survey survey = controller.getSurveyConfig();
                    if (survey != null)
                    {
                        if (survey.hasUnavailableTitle())
                            title = survey.getUnavailableTitle();
                        if (survey.hasUnavailableMessage())
                            message = survey.getUnavailableMessage();
                    }

                    dialogController.showAlert(this, title, message);
                    navigating = false;
                    return;
                }
            }
            catch (SurveyErrors.SurveyException e)
            {
                SurveyLog.logError(getLogClass(), "Failed to check if survey can collect response. Aborting user request.");
                navigating = false;
                SurveyErrors.SurveyException err = new SurveyErrors.SurveyException(
                        SurveyErrors.ErrorCode.SURVEYSCREENLOADERROR,
                        new Exception("Failed to check if survey can collect response"));
                showErrorDialog(err);
                return;
            }
        }

        // A screen that cannot move on yet just ends the move quietly.
        if (!surveyView.canMoveNext())
        {
            navigating = false;
            return;
        }

        try
        {
            surveyView.commitInput();
        }
        catch (SurveyErrors.SurveyException e)
        {
            navigating = false;
            handleSurveyError(e);
            return;
        }

        // Collect alert/stop message for current view.
        collectAlerts(surveyView);
    }

    /**
     * The keep_screen_on resource forces the keep-awake flag on whatever the argument says.
     * Otherwise the argument adds or clears the flag. Any failure is ignored.
     */
    @Override
    public void setKeepScreenOn(boolean disableSleep)
    {
        try
        {
            boolean forceWake = getResources().getBoolean(BoolIds.keep_screen_on);
            if (forceWake)
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                if (disableSleep)
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch (Exception e)
        {
            // do nothing
        }
    }

    /**
     * Reads the density from the default display's metrics.
     */
    @Override
    public int getScreenDensityDpi()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi;
    }

    /**
     * Display height minus the measured height of the main layout. Example: a 1920-pixel display
     * and an 1848-pixel layout give 72. Before the layout is measured its measured height is 0, so
     * the result is the full display height.
     */
    @Override
    public int getStatusBarHeight()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels - captureLayout.getMeasuredHeight();
    }

    /**
     * Space left for a screen: the main layout's height minus the header, the middle bar while
     * visible, and the top bar. Example: 1800 - 120 - 150 - 40 = 1490.
     */
    @Override
    public int getSurveyViewHeight()
    {
        int height = captureLayout.getHeight() - getHeaderHeight();
        if (middleBar.getVisibility() == View.VISIBLE)
            height -= middleBar.getHeight();
        height -= topBar.getHeight();
        return height;
    }

    /**
     * The flag is set before the launch, so the onPause and onStop that follow skip teardown.
     * onResume clears the flag, and onActivityResult with code 8554 delivers the result to the
     * callback.
     */
    @Override
    public void launchForResult(Intent launchIntent, ActivityResultCallback launchCallback)
    {
        resultCallback = launchCallback;
        waitingForResult = true;
        startActivityForResult(launchIntent, 8554);
    }

    /**
     * Clears focus first, then hides the keyboard using the view's window token, and records that
     * the keyboard is closed.
     */
    @Override
    public void hideKeyboard(View view)
    {
        view.clearFocus();
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        keyboardShown = false;
    }

    /**
     * Moves the controller to the start of a loop (the current loop when loopId is null) and then
     * advances. Like the other moves it is ignored while navigating is set.
     */
    @Override
    public void startLoop(Long loopId)
    {
        if (navigating)
            return;

        navigating = true;
        autoAdvance.cancel();
        speechController.stop();

        // jump to start or top of this loop
        try
        {
            if (loopId == null)
                controller.beginLoopAtCurrent(this.getActivity());
            else
                controller.beginLoop(this.getActivity(), loopId);
        }
        catch (SurveyErrors.SurveyException e)
        {
            navigating = false;
            handleSurveyError(e);
            return;
        }

        // The flag has to be cleared before advanceSurvey, which returns at once while it is set.
        navigating = false;
        advanceSurvey();
    }

    /**
     * On the start screen an error is treated as fatal and its dialog leads to the menu. Elsewhere
     * showErrorDialog is used, whose button finishes the run with partial results saved.
     */
    public void handleSurveyError(SurveyErrors.SurveyException ex)
    {
        if (controller.isAtStart())
        {
            showFatalDialog(ex);
            return;
        }

        showErrorDialog(ex);
    }

    /**
     * Ignored while another request is pending. Otherwise it stores the type and callback and asks
     * for one permission with request code 99856. onResume later rechecks the permission directly
     * and calls onGranted or onDenied. Types other than Camera, Storage and GPS clear the pending
     * state without asking.
     */
    @Override
    public void requestPermission(CaptureType captureType, PermissionCallback permissionCallback)
    {
        if (requestingPermission)
        {
            return;
        }

        pendingCaptureType = captureType;
        pendingPermissionCallback = permissionCallback;

        if (captureType == CaptureType.Camera)
        {
            requestingPermission = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 99856);
        }
        else if (captureType == CaptureType.Storage)
        {
            requestingPermission = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99856);
        }
        else if (captureType == CaptureType.GPS)
        {
            requestingPermission = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99856);
        }
        else
        {
            pendingCaptureType = CaptureType.None;
            pendingPermissionCallback = null;
            requestingPermission = false;
        }
    }

    /**
     * The error code is forced to fatal, and dismissing the dialog leaves for the menu through
     * exitToMenu(false, false, false).
     */
    public void showFatalDialog(SurveyErrors.SurveyException ex)
    {
        ex.setErrorCode(SurveyErrors.ErrorCode.SURVEYFATALERROR);

        SurveyErrors.showErrorDialog(getActivity(), ex, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exitToMenu(false, false, false);
            }
        });
    }

    /**
     * Starts the GPS helper if it exists and is not yet started.
     */
    @Override
    public void ensureGps()
    {
        if (gpsHelper == null)
            return;

        if (!gpsHelper.isStarted())
            gpsHelper.start();
    }

    /**
     * Request code 7415 is matched in onActivityResult, which then completes the run. The flag
     * keeps the lifecycle methods from tearing the screen down in the meantime.
     */
    @Override
    public void launchActivity(Intent intent)
    {
        waitingForActivity = true;
        startActivityForResult(intent, 7415);
    }

    /**
     * Stops the idle timer only if it is running. Before onCreate, or after onDestroy, it does
     * nothing.
     */
    @Override
    public void pauseIdleTimer()
    {
        if (timeoutController != null)
        {
            if (timeoutController.isIdleTimerRunning())
                timeoutController.stopIdleTimer();
        }
    }

    /**
     * Backward counterpart of advanceSurvey. It locks navigation, stops timers, auto-advance and
     * speech, commits and then clears the current screen's response, asks the controller for the
     * previous screens and shows them with the backward animation. Any failure or a missing screen
     * ends the move and keeps the current screen.
     */
    @Override
    public void goBack()
    {
        if (navigating)
            return;

        navigating = true;
        timeoutController.stopIdleTimer();
        autoAdvance.cancel();
        speechController.stop();

        SurveyScreenView surveyView = currentScreen();

        if (surveyView == null)
        {
            navigating = false;
            return;
        }

        try
        {
            surveyView.commitInput();
        }
        catch (SurveyErrors.SurveyException e)
        {
            navigating = false;
            handleSurveyError(e);
            return;
        }

        try
        {
            // The current screen's answers are cleared before stepping back. A failure here is
            // ignored and the move goes on.
            surveyView.clearResponse();
        }
        catch (SurveyErrors.SurveyException e)
        {
        }

        // get previous set of screens
        Question2[] screens;
        try
        {
            screens = controller.goBack(getActivity());
        }
        catch (SurveyErrors.SurveyException e)
        {
            navigating = false;
            return;
        }

        if (screens == null)
        {
            SurveyLog.logError(getLogClass(), "No previous screen found. Aborting user request.");
            navigating = false;
            return;
        }

        // assign survey views
        try
        {
            if (!showScreen(screens, NavigationDirection.Backward))
            {
                navigating = false;
            }
        }
        catch (SurveyErrors.SurveyException e)
        {
            navigating = false;
            handleSurveyError(e);
        }
    }

    /**
     * Request code 8554 passes the result to the launchForResult callback; waitingForResult itself
     * is cleared in onResume. Request code 7415 clears waitingForActivity and completes the run:
     * results are saved and validated, the baseline is not kept, the first screen slides in
     * backward, and the exit-to-menu checks still apply.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (this.unsupported)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 8554:
                if (resultCallback != null)
                {
                    resultCallback.onResult(resultCode, data);
                }
                break;

            case 7415:
                waitingForActivity = false;
                completeAndAdvance(true, false, NavigationDirection.Backward, false, false);
                break;
        }
    }

    /**
     * Creates the chrome and helpers once per activity instance. The controller is created in
     * onStart, not here. The orientation check runs first, and on failure every other lifecycle
     * method becomes a plain call to super.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        dialogController = new DialogController();

        // The alarm presenter is registered with SyncManager in onResume and removed in onPause.
        // Its release callback refreshes the results button.
        alarmPresenter = new AlarmDialogPresenter(this, dialogController, false,
                new AlarmDialogPresenter.SyncCallback()
                {
                    @Override
                    public void onSyncStarted(SyncManager.SyncType syncType)
                    {
                    }

                    @Override
                    public void release()
                    {
                        resultsFab.refresh();
                    }
                });

        // When this activity may not run in the current orientation, the orientation is locked and
        // the activity marked unsupported. The unsupported_device layout is set only if the device
        // is in landscape right now.
        if (!OrientationUtils.isLandscapeForActivity(getActivity()))
        {
            if (OrientationUtils.isLandscape(getActivity()))
                setContentView(LayoutIds.unsupported_device);

            OrientationUtils.applyOrientationLock(getActivity());
            this.unsupported = true;
            return;
        }

        this.unsupported = false;

        SurveyEngine.startSession(this.getActivity());

        SurveyEngine.requestNoTitle(this.getActivity());

        // Check for single call mode
        Intent currentIntent = getIntent();
        // Single call mode is turned on only when the intent has extras that contain
        // SINGLECALLMODE set to true.
        boolean isSet = ((currentIntent != null));
        isSet = isSet & ((currentIntent.getExtras() != null));

        if (isSet)
        {
            if ((currentIntent.getExtras().containsKey("SINGLECALLMODE")))
            {
                if (currentIntent.getExtras().getBoolean("SINGLECALLMODE"))
                {
                    singleCallMode = true;
                    overridePendingTransition(AnimIds.forward_in, AnimIds.forward_out);
                }
            }
        }

        // Check/reset FLAG_KEEP_SCREEN_ON (keep device awake) flag.
        try
        {
            // Same rule as setKeepScreenOn(false): the resource forces the flag on, and otherwise
            // it is cleared.
            boolean forceWake = getResources().getBoolean(BoolIds.keep_screen_on);
            if (forceWake)
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        catch (Exception e)
        {
        }

        // set the survey view content
        setContentView(LayoutIds.survey_activity);
        
        captureLayout = (CaptureRelativeLayout) findViewById(ResourceIds.survey_main_layout);
        captureLayout.setOnLayoutResizeListener(layoutResizeListener);
        // Posted to the main layout, so window configuration runs once the layout is attached.
        captureLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                SurveyEngine.configureWindow(getActivity());
            }
        });

        header = (LegacySurveyHeader) findViewById(ResourceIds.survey_header);
        header.setSurveyHeaderListener(headerListener);
        header.setHeaderText("");
        header.setTestMessageVisible(false);

        background = (SurveyBackgroundRelativeLayout) findViewById(ResourceIds.survey_background);

        topBar = (LinearLayout) findViewById(ResourceIds.survey_top_bar);
        menuContainer = (RelativeLayout) findViewById(ResourceIds.survey_menu_container);
        footer = (LinearLayout) findViewById(ResourceIds.survey_footer);
        screenSwitcher = (ViewSwitcher) findViewById(ResourceIds.survey_switcher);
        middleBar = (LinearLayout) findViewById(ResourceIds.survey_middle_bar);
        titleText = (SurveyEngineTextView) findViewById(ResourceIds.survey_end_text);

        themeHelper = new ThemeHelper(getActivity());
        themeHelper.setBackground(background);

        footerHelper = new FooterHelper(getActivity());
        footerHelper.attach(middleBar);

        timeoutController = new SurveyTimeoutController(getActivity());
        timeoutController.setListener(timeoutListener);

        lockScreen = new LockScreenController(getActivity());
        lockScreen.setContainer(captureLayout);

        gpsHelper = new GpsHelper(getActivity());
        adminSettings = new AdminSettings(getActivity());

        // The drawer receives this activity through its SurveyHost interface, and its survey
        // picker reports choices to surveySelectListener.
        drawerController = new SurveyDrawerController(getHost());
        drawerController.addTo(captureLayout);
        drawerController.getSurveySelectView().setOnSurveySelectRequestListener(surveySelectListener);

        progressController = new ProgressBarController(getActivity());
        // The progress bar starts in the top bar. applySurveyState may move it to the footer or
        // detach it for each survey.
        progressController.attach(topBar);

        autoAdvance = new AutoAdvanceHelper();
        autoAdvance.setListener(autoAdvanceListener);

        speechController = new SpeechController(getActivity());

        menuView = new BaseMenuView(getActivity());
        menuView.attach(menuContainer);
        menuView.setMenuListener(menuListener);

        resultsFab = new ResultsFabController(getActivity());
        resultsFab.attachTo(menuContainer);
        resultsFab.setListener(fabClickListener);

        // The dev panel is only added outside single call mode. onDestroy removes it.
        if (!singleCallMode)
            SurveyEngine.addDevPanel(getActivity());

        // listen for language change
        try
        {
            // Language changes update the header labels. The listener is removed in onDestroy, and
            // a failure to reach the engine just skips it.
            SurveyEngine.getInstance(this.getActivity()).addResultListener(languageListener);
        }
        catch (SurveyErrors.SurveyException e)
        {
        }
    }

    /**
     * Undoes onCreate: it unregisters the language listener, removes the dev panel, releases every
     * helper, detaches view listeners and sets fields to null, then ends the engine session. The
     * posted runnables in the resize listener check middleBar and screenSwitcher for null because
     * they may run after this.
     */
    @Override
    protected void onDestroy()
    {
        if (this.unsupported)
        {
            super.onDestroy();
            return;
        }

        try
        {
            SurveyEngine.getInstance(this.getActivity()).removeResultListener(languageListener);
        }
        catch (SurveyErrors.SurveyException e)
        {

        }

        languageListener = null;

        SurveyEngine.removeDevPanel(getActivity());

        controllerListener = null;

        themeHelper.release();
        themeHelper = null;

        footerHelper.release();
        footerHelper = null;

        timeoutController.release();
        timeoutController = null;
        timeoutListener = null;

        lockScreen.releaseImage();
        lockScreen = null;

        gpsHelper.release();
        gpsHelper = null;

        adminSettings.release();
        adminSettings = null;

        drawerController.release();
        drawerController = null;
        surveySelectListener = null;

        progressController.clear();
        progressController = null;

        autoAdvance.setListener(null);
        autoAdvanceListener = null;
        autoAdvance.release();
        autoAdvance = null;

        speechController.release();
        speechController = null;

        titleText = null;
        middleBar = null;
        screenSwitcher = null;
        topBar = null;
        background = null;

        // Listeners are detached from the header and main layout before the fields are nulled, so
        // callbacks arriving late do not reach a torn-down activity.
        header.setSurveyHeaderListener(null);
        headerListener = null;
        header = null;

        captureLayout.setOnLayoutResizeListener(null);
        layoutResizeListener = null;
        captureLayout = null;

        ViewRecycler.clearActivityViews(getActivity(), android.R.id.content);


        SurveyEngine.endSession(this.getActivity());
        System.gc();
        super.onDestroy();
    }


    /**
     * The back key is always consumed. An open overlay gets a cancel, a navigation callback gets
     * MoveBack, and otherwise goBack runs. When backHidden is set and no overlay is open, back
     * does nothing at all.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (this.unsupported)
        {
            return super.onKeyDown(keyCode, event);
        }

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // capture overlay in front of activity: cancel takes precedence over moving back
            if (overlayView != null)
            {
                if (overlayCallback != null)
                {
                    overlayCallback.onCancel();
                }
            }
            else if (this.navigationCallback != null && !backHidden)
            {
                this.navigationCallback.onNavigate(NavigationAction.MoveBack);
            }
            else if (!backHidden)
            {
                goBack();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unregisters the alarm presenter and hides dialogs. While a result, an activity or a
     * permission is pending, it stops there so the screen survives. Otherwise it locks navigation
     * until onResume rebuilds, stops the idle timer, GPS, lock screen and speech, stops media if
     * configured, and stores and releases every screen view.
     */
    @Override
    protected void onPause()
    {
        SurveyLog.logDebug(getLogClass(), "onPause");

        if (this.unsupported)
        {
            super.onPause();
            return;
        }

        // De-register with the alarm dialog presenter
        try
        {
            SyncManager.getInstance().removeListener(alarmPresenter);
        }
        catch (Exception e)
        {
            // do nothing
        }

       dialogController.setVisible(false);

        if (waitingForResult)
        {
            // we'll pause, then call result callback
            super.onPause();
            return;
        }

        if (waitingForActivity)
        {
            // we'll pause, then call activity result
            super.onPause();
            return;
        }

        if (requestingPermission)
        {
            // we'll pause, then call our permission callback
            super.onPause();
            return;
        }


        // Navigation stays locked while paused; the showScreen call in onResume unlocks it when
        // its switch completes.
        navigating = true;

        timeoutController.stopIdleTimer();

        gpsHelper.setActive(false);

        if (lockScreen.isShowing())
            lockScreen.removeView();

        speechController.setEnabled(false);

        // Stop media playback on the current screen if configured
        if (getResources().getBoolean(BoolIds.stop_media_on_pause))
        {
            SurveyScreenView screen = currentScreen();

            if (screen != null)
            {
                try
                {
                    screen.stopMedia(true);
                }
                catch (SurveyErrors.SurveyException e)
                {
                    SurveyLog.logSurveyException(getLogClass(), e);
                }
            }
        }

        // Clean up all screen views
        int numViews = screenSwitcher.getChildCount();
        // The child count is read once and child 0 is taken each time, because every removal
        // shifts the remaining children down.
        for (int i = 0; i < numViews; i++)
        {
            SurveyScreenView currentView = (SurveyScreenView) screenSwitcher.getChildAt(0);

            try
            {
                currentView.storeResponse();
            }
            catch (SurveyErrors.SurveyException e)
            {
                SurveyLog.logSurveyException(getLogClass(), e);
            }

            screenSwitcher.removeView(currentView);
            currentView.release();
        }

        System.gc();
        super.onPause();
    }

    /**
     * Restores the session in a fixed order: skipResume, then a pending result, then a pending
     * permission, then a pending activity, and only then a full reload. The full reload checks the
     * survey window, applies SKIPSTART, runs applySurveyState, shows the current screens without
     * animation and, off the start screen, may offer resume or restart.
     */
    @Override
    protected void onResume()
    {
        SurveyLog.logDebug(getLogClass(), "onResume");

        if (this.unsupported)
        {
            super.onResume();
            return;
        }

        dialogController.setVisible(true);

        try
        {
            SyncManager.getInstance().addListener(alarmPresenter);
        }
        catch (Exception e)
        {
            // do nothing
        }

        super.onResume();

        // Set when controller creation failed in onStart; the fatal dialog is already showing, so
        // nothing else is done.
        if (skipResume)
        {
            skipResume = false;
            return;
        }

        // The screen was kept through the pause, so no reload happens after returning from
        // launchForResult.
        if (waitingForResult)
        {
            waitingForResult = false;
            return;
        }

        // With a callback, the permission is checked again and onGranted or onDenied is called,
        // with no reload, since onPause kept the screen. Without a callback, the GPS case exits to
        // the menu if the permission is still missing, or restarts location updates and goes on to
        // a full reload if it was granted. Any other type just clears the pending state.
        if (requestingPermission)
        {
            requestingPermission = false;

            if (pendingPermissionCallback != null)
            {
                boolean hasPermission = hasPermission(pendingCaptureType);

                if (hasPermission)
                {
                    pendingPermissionCallback.onGranted();
                }
                else
                {
                    pendingPermissionCallback.onDenied();
                }

                pendingCaptureType = CaptureType.None;
                pendingPermissionCallback = null;
                return;
            }
            else if (pendingCaptureType == CaptureType.GPS)
            {
                boolean hasPermission = hasPermission(CaptureType.GPS);

                if (!hasPermission)
                {
                    exitToMenu(true, true, false);
                    return;
                }
                else
                {
                    try
                    {
                        LocationHelper.stopUpdates(this.getActivity());
                        LocationHelper.startUpdates(this.getActivity());
                    }
                    catch (Exception e)
                    {
                        SurveyLog.logException(SurveyEngine.class, e);
                    }

                    pendingCaptureType = CaptureType.None;
                    pendingPermissionCallback = null;
                }
            }
            else
            {
                pendingCaptureType = CaptureType.None;
                pendingPermissionCallback = null;
                return;
            }
        }

        if (waitingForActivity)
        {
            // we'll resume, then call activity result
            return;
        }

        // Navigation is locked during the reload and unlocked by the switch listener of the screen
        // shown below.
        navigating = true;

        if (controller == null)
        {
            SurveyErrors.SurveyException fatal = new SurveyErrors.SurveyException(
                    SurveyErrors.ErrorCode.SURVEYFATALERROR,
                    "Survey controller is null when survey activity resumed.");
            showFatalDialog(fatal);
            return;
        }

        boolean callFromAlarm = true;

        // The from-alarm extra is read once and then set to false, so a later resume of the same
        // intent is not treated as coming from an alarm again.
        if (getIntent() == null)
        {
            callFromAlarm = false;
        }
        else if (getIntent().getBooleanExtra("from-alarm", false))
        {
            getIntent().putExtra("from-alarm", false);
        }
        else
        {
            callFromAlarm = false;
        }

        try
        {

            // The window check is told whether the alarm opened the survey. Any failure, typed or
            // not, becomes a fatal dialog that leads to the menu.
            controller.checkWindow(getActivity(), callFromAlarm);
        }
        catch (SurveyErrors.SurveyException e)
        {
            showFatalDialog(e);
            return;
        }
        catch (Exception e)
        {
            SurveyErrors.SurveyException fatal = new SurveyErrors.SurveyException(
                    SurveyErrors.ErrorCode.SURVEYFATALERROR,
                    e);
            showFatalDialog(fatal);
            return;
        }


        // Check for skipped start saved screen
        if (getIntent() != null)
        {
            if (getIntent().getExtras() != null)
            {
                // SKIPSTART advances past the start screen once, but only while the controller is
                // at the start and the survey does not already skip it.
                if (getIntent().getBooleanExtra("SKIPSTART", false))
                {
                    try
                    {
                        if (controller.isAtStart() && !controller.shouldSkipStart(this))
                        {
                            // skip start component
                            controller.advance(this, null);
                        }
                    }
                    catch (SurveyErrors.SurveyException e)
                    {
                        SurveyErrors.SurveyException fatal = new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYFATALERROR, e);
                        showFatalDialog(fatal);
                    }
                }
            }
        }

        // Apply any settings for the loaded survey.
        try
        {
            applySurveyState();
        }
        catch (Exception e)
        {
            SurveyErrors.SurveyException fatal = new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYFATALERROR, e);
            showFatalDialog(fatal);
            return;
        }

        // load survey view component for current survey context
        final Question2[] screens = controller.getScreens();
        if (screens == null || screens.length == 0)
        {
            // no valid screens for this survey
            return;
        }

        // write log entry
        SurveyLog.logInfo(getLogClass(), "Started survey using survey " + controller.getSurvey().getStartTime() +
                " at screen " + screens[0].getPageId());

        // refresh the drawer
        drawerController.refreshView();

        // assign survey views
        try
        {
            showScreen(screens, NavigationDirection.None);
        }
        catch (SurveyErrors.SurveyException e)
        {
            showFatalDialog(e);
            return;
        }

        // The resume prompt only appears off the start screen, with the dialog enabled, outside
        // single call mode and not when opened from an alarm.
        if (controller.isAtStart())
            return; // no resume dialog() in START position

        // Prompt user for resume state (Resume, or Restart survey)
        if (!showResumeDialog || callFromAlarm || singleCallMode)
            return;

        if (resumeDialog != null)
            return; // already shown resume dialog

        // The three-button form with exit-and-save needs both partial saving and the
        // resume_dialog_save_option resource.
        if (allowPartialSave && getResources().getBoolean(BoolIds.resume_dialog_save_option))
        {
            resumeDialog = DialogUtils.DialogFactory.createThreeButtonDialog(getActivity(),
                    StringResources.resume_survey_title,
                    StringResources.resume_survey_message,
                    StringResources.resume_button,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Resume keeps the screen that was just shown, so the dialog only
                            // needs to forget itself.
                            resumeDialog = null;
                            SurveyLog.logInfo(getLogClass(), "User chooses to resume survey");

                        }
                    },
                    StringResources.exit_and_save_button,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SurveyLog.logInfo(getLogClass(), "User chooses to exit survey and save partial results");
                            navigating = true;
                            resumeDialog = null;
                            // Exit-and-save goes to the callback as SaveAndExit, or to exitSurvey,
                            // which saves and keeps the baseline.
                            if (navigationCallback != null)
                                navigationCallback.onNavigate(NavigationAction.SaveAndExit);
                            else
                                exitSurvey(true);
                        }
                    },
                    StringResources.start_over_button,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SurveyLog.logInfo(getLogClass(), "User chooses to restart survey");

                            navigating = true;
                            resumeDialog = null;
                            if (navigationCallback != null)
                                navigationCallback.onNavigate(NavigationAction.ResumeRestart);
                            else
                                restartSurvey();

                        }
                    });

            try
            {
                resumeDialog.show();
            }
            catch (Exception e)
            {
                SurveyLog.logErrorThrowable(getLogClass(), "Error showing resume dialog", e);
            }
        }
        else
        {
            resumeDialog = DialogUtils.DialogFactory.createTwoButtonDialog(getActivity(),
                    StringResources.resume_survey_title,
                    StringResources.resume_survey_message,
                    StringResources.resume_button,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            resumeDialog = null;
                            SurveyLog.logInfo(getLogClass(), "User chooses to resume survey");

                        }
                    },
                    StringResources.start_over_button,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SurveyLog.logInfo(getLogClass(), "User chooses to restart survey");

                            navigating = true;
                            resumeDialog = null;
                            if (navigationCallback != null)
                                navigationCallback.onNavigate(NavigationAction.ResumeRestart);
                            else
                                restartSurvey();

                        }
                    });

            try
            {
                resumeDialog.show();
            }
            catch (Exception e)
            {
                SurveyLog.logErrorThrowable(getLogClass(), "Error showing resume dialog", e);
            }
        }
    }

    /**
     * Pauses alarm notifications and starts location updates when permitted. When a result, an
     * activity or a permission is pending, it returns early and keeps the existing controller.
     * Otherwise it creates a new controller and applies its theme, end text, next-button flashing,
     * progress source, resume-dialog and partial-save settings, and clears any screen views left
     * from before. onResume then shows the screens.
     */
    @Override
    protected void onStart()
    {
        SurveyLog.logDebug(getLogClass(), "onStart");

        if (this.unsupported)
        {
            super.onStart();
            return;
        }

        SurveyLog.logInfo(getLogClass(), "Started surveying");

        SurveyAlarmManager.getInstance().pauseNotifications(this);

        try
        {
            if (!LocationHelper.isPermissionMissing(this))
            {
                LocationHelper.startUpdates(this.getActivity());
            }
        }
        catch (Exception e)
        {
            SurveyLog.logException(SurveyEngine.class, e);
        }

        super.onStart();

        if (waitingForResult)
        {
            // we'll start, then call result callback
            return;
        }

        if (waitingForActivity)
        {
            // we'll start, then call activity result
            return;
        }

        if (requestingPermission)
        {
            // we'll start, then call our permission callback
            return;
        }

        // Set only on a full start, so the first start-screen display skips the admin screen and
        // the confirm dialog.
        resumeFromStart = true;

        // Show the test message when test mode is set
        try
        {
            if (getActivity().getResources().getBoolean(BoolIds.show_test_message))
            {
                // The test banner is shown only when the show_test_message resource is set and the
                // device test mode is not 0.
                if (DeviceUtils.getTestMode(getActivity()) != 0)
                {
                    header.setTestMessageVisible(true);
                }
                else
                {
                    header.setTestMessageVisible(false);
                }
            }
        }
        catch (SurveyErrors.SurveyException e)
        {
            SurveyLog.logSurveyException(getLogClass(), e);
        }
        catch (Exception e)
        {
            SurveyLog.logException(getLogClass(), e);
        }

        // Create the survey view controller
        try
        {
            // If creation fails, skipResume keeps onResume from going on with a null controller,
            // and the fatal dialog leads back to the menu.
            controller = SurveyController.create(this.getActivity());

            // Check for no save mode
            if (getIntent() != null)
            {
                if (getIntent().getExtras() != null)
                {
                    // The DoNotSave extra suspends the controller for this session.
                    if (getIntent().getBooleanExtra("DoNotSave", false))
                        controller.setSuspended(Boolean.TRUE);
                }
            }
        }
        catch (SurveyErrors.SurveyException e)
        {
            skipResume = true;
            showFatalDialog(e);
            return;
        }

        // Provide access to the survey controller in developer mode.
        SurveyEngine.setDevObject(this.getActivity(), SurveyDevToolsBase.SurveyDevToolsObjectType.SurveyController, controller);

        // Refresh stats
        try
        {
            SurveyEngine.getInstance(this.getActivity()).refreshStats();
        }
        catch (SurveyErrors.SurveyException e)
        {
        }

        controller.setListener(controllerListener);

        themeHelper.apply(controller);

        // The configured end_screen_text is used when it has any characters; otherwise
        // default_end_screen_text is used. The text is only made visible on the end screen by
        // showScreen.
        if (getResources().getString(StringResources.end_screen_text).length() > 0)
        {
            titleText.setText(AppStrings.getReplacedString(this.getActivity(), StringResources.end_screen_text));
        }
        else
        {
            titleText.setText(AppStrings.getReplacedString(this.getActivity(), StringResources.default_end_screen_text));
        }

        boolean titleCentered = getResources().getBoolean(BoolIds.center_end_screen_text);

        if (titleCentered)
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);

        try
        {
            // The next button flashes when this survey is the configured default survey. A failed
            // check leaves it steady.
            if (SurveyConfig.isDefaultSurvey(this.getActivity(), controller.getSurvey().getStartTime()))
                header.setNextFlashing(true);
        }
        catch (SurveyErrors.SurveyException e)
        {
        }

        progressController.setSurvey(controller);

        // Check for resume dialog() settings
        SurveySetting setting;
        // Both settings keep their field defaults of true when the survey does not define them.
        setting = controller.findTheme(SurveySetting.Key.ShowResumeSurveyDialog);
        if (setting != null)
            showResumeDialog = setting.getBooleanValue();

        // Check for allow save partial result settings
        boolean disableOption = getResources().getBoolean(BoolIds.disable_partial_save);

        if (disableOption)
        {
            allowPartialSave = false;
        }
        else
        {
            setting = controller.findTheme(SurveySetting.Key.AllowSavingPartialResultOnExit);
            if (setting != null)
                allowPartialSave = setting.getBooleanValue();
        }

        // Ensure all survey views have been cleared
        int numViews = screenSwitcher.getChildCount();
        // Views built for the old controller are removed so onResume starts fresh from the new
        // one.
        for (int i = 0; i < numViews; i++)
        {
            SurveyScreenView currentView = (SurveyScreenView) screenSwitcher.getChildAt(0);

            screenSwitcher.removeView(currentView);
            currentView.release();
        }

        System.gc();
    }

    /**
     * Location updates stop on every stop. Unless something is pending, it also removes any
     * overlay, detaches and releases the controller, clears skipResume and resumes alarm
     * notifications. onStart creates a new controller next time.
     */
    @Override
    protected void onStop()
    {
        SurveyLog.logDebug(getLogClass(), "onStop");

        if (this.unsupported)
        {
            super.onStop();
            return;
        }


        try
        {
            LocationHelper.stopUpdates(this.getActivity());
        }
        catch (Exception e)
        {
            SurveyLog.logException(SurveyEngine.class, e);
        }

        if (waitingForResult)
        {
            // we'll stop, then call result callback
            super.onStop();
            return;
        }

        if (waitingForActivity)
        {
            // we'll stop, then call activity result
            super.onStop();
            return;
        }

        if (requestingPermission)
        {
            // we'll stop, then call our permission callback
            super.onStop();
            return;
        }

        // Remove any displayed overlay
        if (overlayView != null)
        {
            setOverlayView(null, null);
        }

        if (controller != null)
        {
            controller.setListener(null);
            controller.release();
            controller = null;
        }

        skipResume = false;
        SurveyAlarmManager.getInstance().resumeNotifications();


        super.onStop();
    }

    /**
     * A touch pushes back a running idle timer. If the timer is not running, it is started only on
     * the start screen of a survey that skips its start screen, after the first load and while the
     * lock screen is hidden. Nothing changes during navigation or while the timeout is disabled.
     */
    @Override
    public void onUserInteraction()
    {
        if (this.unsupported)
        {
            super.onUserInteraction();
            return;
        }

        // Restart the idle timer on user interaction
        if (timeoutController.isEnabled() && !navigating)
        {
            if (timeoutController.isIdleTimerRunning())
                timeoutController.resetTimestamp();
            else
            {
                try
                {
                    if (!firstLoad && controller.isAtStart() && controller.shouldSkipStart(getActivity()))
                    {
                        if (!lockScreen.isShowing())
                            timeoutController.startIdleTimer();
                    }
                }
                catch (SurveyErrors.SurveyException e)
                {
                }
            }
        }

        super.onUserInteraction();
    }

    public SurveyHost getHost()
    {
        return this;
    }

    /**
     * Valid only while a controller exists, which is between a successful onStart and the next
     * onStop.
     */
    @Override
    public SurveyEntry getCurrentSurvey()
    {
        return controller.getSurvey();
    }

    /**
     * Cancels any pending auto-advance and shows next, so the user moves on by hand.
     */
    @Override
    public void showNext()
    {
        autoAdvance.cancel();
        header.setNextVisible(true);
    }

    @Override
    public int getHeaderHeight()
    {
        return header.getHeaderHeight();
    }

    /**
     * Null removes the current overlay. Passing the current view again does nothing. A different
     * view replaces the old one and fills captureLayout. The listener is stored with the view and
     * receives back and next presses as a cancel.
     */
    @Override
    public void setOverlayView(View view, CaptureListener listener)
    {
        if (view == null)
        {
            if (overlayView != null)
            {
                if (captureLayout != null)
                    captureLayout.removeView(overlayView);

                overlayView = null;
                overlayCallback = null;
            }
            return;
        }

        if (overlayView == view)
            return; // nothing to do

        // Remove previous overlay
        if (overlayView != null)
        {
            captureLayout.removeView(overlayView);
        }

        // Add the overlay
        overlayView = view;
        overlayCallback = listener;
        RelativeLayout.LayoutParams pms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        pms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        pms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        captureLayout.addView(overlayView, pms);
    }

    @Override
    public SurveyController getSurveyController()
    {
        return controller;
    }

    @Override
    public ViewGroup getSurveyMainLayout()
    {
        return captureLayout;
    }

    @Override
    public SpeechController getTTSHelper()
    {
        return speechController;
    }

    @Override
    public void disableNext()
    {
        header.setNextEnabled(false);
    }

    @Override
    public void enableNext()
    {
        header.setNextEnabled(true);
    }

    /**
     * On the start screen with the lock screen up, the keyboard is not requested. keyboardShown is
     * still set to true, so the next screen that does not need the keyboard will try to hide it.
     */
    @Override
    public void showKeyboard(View view)
    {
        // Avoid showing keyboard while lock screen service is running on start screen
        if (controller.isAtStart() && lockScreen.isShowing())
        {
            // do nothing
        }
        else
        {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }

        keyboardShown = true;
    }

    /**
     * Ends the current run and starts the next one. saveResults commits, validates and stores the
     * current screen (unless skipValidation) and marks the start and GPS on the start screen.
     * Without it, only the screen's response is stored. The controller then restarts, keeping the
     * baseline when preserveBaseline is set. The activity may then return to the caller, go to the
     * menu, or show the first screen with the navDirection animation; forceAdvance skips the
     * privacy and enabled checks that would exit.
     */
    @Override
    public void completeAndAdvance(
            boolean saveResults,
            boolean preserveBaseline,
            NavigationDirection navDirection,
            boolean forceAdvance,
            boolean skipValidation
    )
    {
        // Disable timeout
        timeoutController.stopIdleTimer();
        // The timeout is switched off for the restart; the applySurveyState call further down
        // switches it on again if the survey configures it.
        timeoutController.setEnabled(false);

        // If saving, collect current results
        if (saveResults)
        {
            if (!skipValidation)
            {
                SurveyScreenView surveyView = currentScreen();

                if (surveyView != null)
                {
                    try
                    {
                        surveyView.commitInput();
                    }
                    catch (SurveyErrors.SurveyException e)
                    {
                        showFatalDialog(e);
                        return;
                    }

                    try
                    {
                        // Unlike forward navigation, a validation failure here is only logged and
                        // the run still finishes.
                        surveyView.validateResults();
                    }
                    catch (SurveyErrors.SurveyException e)
                    {
                        SurveyLog.logError(getLogClass(), "Current views screens did not validate their results. Continuing anyway.");
                    }

                    try
                    {
                        surveyView.storeResponse();
                    }
                    catch (SurveyErrors.SurveyException e)
                    {
                        showFatalDialog(e);
                        return;
                    }
                }
            }

            // Record GPS location on first advancement (survey start)
            if (controller.isAtStart())
            {
                SurveyResult tempResult = controller.getResult();
                boolean needsUpdate = false;

                if (startPending)
                {
                    tempResult.markStarted();
                    startPending = false;
                    needsUpdate = true;
                }

                if (gpsHelper.isEnabled())
                {
                    gpsHelper.applyLocation(tempResult);
                    needsUpdate = true;
                }

                if (needsUpdate)
                {
                    try
                    {
                        SurveyResultStore.update(getActivity(), tempResult);
                    }
                    catch (SurveyErrors.SurveyException e)
                    {
                        SurveyLog.logError(getLogClass(), "Unable to update survey result with GPS location");
                        navigating = false;
                        SurveyErrors.SurveyException err = new SurveyErrors.SurveyException(
                                SurveyErrors.ErrorCode.SURVEYFATALERROR,
                                new Exception("Unable to update survey result with GPS location"));
                        showFatalDialog(err);
                        return;
                    }
                }
            }
        }
        else
        {
            SurveyScreenView surveyView = currentScreen();
            if (surveyView != null)
            {
                try
                {
                    surveyView.storeResponse();
                }
                catch (SurveyErrors.SurveyException e)
                {
                    showFatalDialog(e);
                    return;
                }
            }
        }

        // These values are taken from the finished result before controller.restart and go into
        // the single-call reply.
        long resultId = controller.getResult().getRemoteId();
        String resultGuid = controller.getResult().getComments();
        boolean isFollowup = controller.getResult().hasParentId();

        // restart controller using results
        try
        {
            controller.restart(this.getActivity(), saveResults, preserveBaseline);
        }
        catch (SurveyErrors.SurveyException e)
        {
            e.setErrorCode(SurveyErrors.ErrorCode.SURVEYFATALERROR);
            showFatalDialog(e);
            navigating = false;
            return;
        }

        // Check if we are running in single call mode, return to caller
        if (singleCallMode)
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("SUCCESS", true);
            resultIntent.putExtra("SURVEYRUNSUCCESS", true);
            resultIntent.putExtra("SURVEYRESULTID", resultId);
            resultIntent.putExtra("SURVEYRESULTGUID", resultGuid);

            setResult(Activity.RESULT_FIRST_USER, resultIntent);
            finish();
            return;
        }

        // Check if we are a follow up survey and if we have a baseline. If so return to menu.
        try
        {
            // A follow-up result finished while baseline records exist goes back to the menu with
            // FromBaseline set.
            if (isFollowup && BaselineStore.count(getActivity()) > 0)
            {
                exitToMenu(false, false, true);
                navigating = false;
                return;
            }
        }
        catch (SurveyErrors.SurveyException e)
        {
            SurveyLog.logSurveyException(SurveyActivity.class, e);
        }

        // Check if we should always go back to the menu after submitting a survey
        if (getActivity().getResources().getBoolean(BoolIds.return_to_menu_after_submit))
        {
            exitToMenu(false, false, true);
            navigating = false;
            return;
        }


        // Determine if the survey should be restarted with current user settings
        if (!forceAdvance)
        {
            boolean isUserValid;
            boolean isUserAnonymous = true;

            try
            {
                isUserValid = SurveyConfig.isPrivacyAccepted(getActivity());
                isUserAnonymous = SurveyConfig.isAnonymous(getActivity());
            }
            catch (SurveyErrors.SurveyException e)
            {
                isUserValid = true;
            }

            if (isUserValid && !isUserAnonymous)
            {
                // Exit survey and return to the menu
                exitToMenu(false, false, false);
                navigating = false;
                return;
            }
            else if (isUserValid && isUserAnonymous)
            {
                if (!controller.getSurvey().isEnabled())
                {
                    // Exit survey and return to the menu
                    exitToMenu(false, false, false);
                    navigating = false;
                    return;
                }
            }
        }

        // move to first component
        startPending = true;
        firstLoad = true;

        final Question2[] screens = controller.getScreens();
        if (screens == null || screens.length == 0)
        {
            // no valid screens for this survey
            return;
        }

        // write log entry
        SurveyLog.logInfo(getLogClass(), "Restarting survey " + controller.getSurvey().getStartTime() +
                " at screen " + screens[0].getPageId());

        try
        {
            SurveyEngine.getInstance(this.getActivity()).setConsent(true);
        }
        catch (SurveyErrors.SurveyException e)
        {
            // do nothing
        }

        // Settings are reapplied for the survey the controller now holds, which may differ after a
        // survey selection.
        applySurveyState();

        // clear the current screen transitions
        screenSwitcher.setInAnimation(null);
        screenSwitcher.setOutAnimation(null);

        // Clean up all screen views
        int numViews = screenSwitcher.getChildCount();
        for (int i = 0; i < numViews; i++)
        {
            SurveyScreenView currentView = (SurveyScreenView) screenSwitcher.getChildAt(0);
            screenSwitcher.removeView(currentView);
            currentView.release();
        }

        System.gc();

        // assign survey views
        try
        {
            showScreen(screens, navDirection);
        }
        catch (SurveyErrors.SurveyException e)
        {
            showFatalDialog(e);
            return;
        }
    }

    /**
     * Dismissing the error finishes the run with results saved, the baseline kept, no animation,
     * the exit checks skipped and validation skipped, so the failing screen is not checked again.
     */
    public void showErrorDialog(SurveyErrors.SurveyException ex)
    {
        SurveyErrors.showErrorDialog(getActivity(), ex, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                completeAndAdvance(true, true, NavigationDirection.None, true, true);
            }
        });
    }

    /**
     * With adminScreen set, the controller restarts first with adminScreen as its save flag and
     * the given baseline flag, then clears its path; errors there are ignored. Single call mode
     * finishes with SURVEYRUNSUCCESS false. Otherwise AdminActivity opens with
     * FLAG_ACTIVITY_CLEAR_TASK and this activity finishes. FromBaseline and
     * STARTUPMODEAUTHTOSURVEY are added when they apply.
     */
    @Override
    public void exitToMenu(boolean adminScreen, boolean preserveBaseline, boolean fromBaseline)
    {
        SurveyLog.logInfo(getLogClass(), "User exited survey to menu");

        timeoutController.stopIdleTimer();

        try
        {
            if (controller != null)
            {
                if (adminScreen)
                {
                    controller.restart(this.getActivity(), adminScreen, preserveBaseline);
                }
                controller.clearPath(this.getActivity());
            }
        }
        catch (SurveyErrors.SurveyException e)
        {
            // do nothing
        }

        // Check if we are running in single call mode, return to caller
        if (singleCallMode)
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("SUCCESS", true);
            resultIntent.putExtra("SURVEYRUNSUCCESS", false);
            setResult(Activity.RESULT_FIRST_USER, resultIntent);
            this.finish();
        }
        else
        {
            // return to admin screen
            Intent intent = new Intent();
            intent.setClass(getActivity(), AdminActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (fromBaseline)
            {
                intent.putExtra("FromBaseline", true);
            }

            // check if it's required to perform authentication to access the survey
            if (getResources().getBoolean(BoolIds.startup_auth_to_survey) && getCurrentSurvey().isRequired())
            {
                intent.putExtra("STARTUPMODEAUTHTOSURVEY", true);
            }

            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns null while the switcher is empty, for example after onPause has released every view.
     */
    private SurveyScreenView currentScreen()
    {
        return (SurveyScreenView) screenSwitcher.getCurrentView();
    }

    /**
     * Leaves for the menu through exitToMenu(true, true, false), so the controller restarts with
     * the save flag set and the baseline kept before the menu opens.
     */
    @Override
    public void exitSurvey(boolean askUserExit)
    {
        exitToMenu(true, true, false);
    }

    @Override
    public void setHeaderText(String text)
    {
        header.setHeaderText(text);
    }

    @Override
    public void resetAutoAdvance()
    {
        autoAdvance.reset();
    }

    @Override
    public Response getScreenResult(Context context, Question2 component)
    {
        return controller.getScreenResult(context, component);
    }

    /**
     * Finishes the run with answers saved and validated, the baseline kept, the backward animation
     * and the exit-to-menu checks applied.
     */
    @Override
    public void restartFromStart()
    {
        completeAndAdvance(true, true, NavigationDirection.Backward, false, false);
    }

    /**
     * Discards the run: only the current screen's response is stored, and the controller restarts
     * without saving or keeping the baseline, with the backward animation and the exit checks
     * applied.
     */
    @Override
    public void restartSurvey()
    {
        completeAndAdvance(false, false, NavigationDirection.Backward, false, false);
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

    @Override
    public boolean isGpsEnabled()
    {
        return gpsHelper.isEnabled();
    }

    @Override
    public boolean isThemeActive()
    {
        return this.themeHelper.isActive();
    }

    @Override
    public void setNavigationCallback(NavigationCallback navigationCallback)
    {
        this.navigationCallback = navigationCallback;
    }

    public final Class<?> getLogClass()
    {
        return SurveyActivity.class;
    }

    /**
     * The controller calls back as a result completes: a location is stamped on it while GPS is
     * enabled, and admin settings are refreshed once it is done.
     */
    private SurveyController.SurveyListener controllerListener = new SurveyController.SurveyListener()
    {
        @Override
        public void onResultCompleting(SurveyResult result)
        {
            if (gpsHelper.isEnabled())
                gpsHelper.applyLocation(result);
        }

        @Override
        public void onResultCompleted(SurveyResult result)
        {
            if (adminSettings.isEnabled())
                adminSettings.refresh(getActivity());
        }
    };

    /**
     * On idle timeout, navigation is locked so no other move starts, and the restart is posted to
     * the main layout's queue. There it goes to a navigation callback as KioskRestart or runs
     * reloadSurvey; the screen shown by that restart clears the lock when its switch completes.
     */
    private SurveyTimeoutController.TimeoutListener timeoutListener = new SurveyTimeoutController.TimeoutListener()
    {
        @Override
        public void onTimeout()
        {
            navigating = true;

            captureLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (navigationCallback != null)
                        navigationCallback.onNavigate(NavigationAction.KioskRestart);
                    else
                        reloadSurvey();
                }
            });
        }
    };

    /**
     * Connects the header buttons to navigation. Reset is forwarded to the current screen. Back
     * and next first cancel an open overlay, then defer to a navigation callback, and only then
     * run goBack or advanceSurvey. Exit leaves for the menu only from the start screen.
     */
    private LegacySurveyHeader.SurveyHeaderListener headerListener = new LegacySurveyHeader.SurveyHeaderListener()
    {
        @Override
        public void onReset()
        {
            // notify current screen that reset was requested
            if (screenSwitcher.getCurrentView() != null)
                ((SurveyScreenView) screenSwitcher.getCurrentView()).onResetRequested();

        }

        @Override
        public void onBack()
        {
            if (overlayView != null)
            {
                if (overlayCallback != null)
                    overlayCallback.onCancel();
                return;
            }
            if (navigationCallback != null)
            {
                navigationCallback.onNavigate(NavigationAction.MoveBack);
                return;
            }
            goBack();
        }

        @Override
        public void onNext()
        {
            // if capture overlay is open, this button should close it.
            if (overlayView != null)
            {
                if (overlayCallback != null)
                    overlayCallback.onCancel();
                return;
            }
            if (navigationCallback != null)
            {
                navigationCallback.onNavigate(NavigationAction.MoveNext);
                return;
            }
            advanceSurvey();
        }

        @Override
        public void onExit()
        {
            // when at start of survey, go to survey menu on exit call
            if (atStart)
                exitToMenu(false, false, false);
        }
    };

    /**
     * Infers the keyboard from height changes of the main layout. A height below the tallest seen
     * means the keyboard is open: the middle bar is hidden, the footer is pinned to the bottom and
     * the screen is told. A return to the tallest height reverses this. Example: 1800, then 1100
     * (open), then 1800 (closed); a second 1100 in a row is ignored.
     */
    private CaptureRelativeLayout.LayoutResizeListener layoutResizeListener = new CaptureRelativeLayout.LayoutResizeListener()
    {
        @Override
        public void onResize(int w, int h)
        {
            long newHeight = h;

            // maxHeight is updated before the comparison, so the first callback, at full height,
            // counts as keyboard hidden.
            if (newHeight > maxHeight)
            {
                maxHeight = newHeight;
            }

            if (newHeight == lastHeight)
            {
                return;
            }

            lastHeight = newHeight;

            if (newHeight < maxHeight)
            {
                // The keyboard popped out
                keyboardShown = true;

                // Hides the middleBar
                middleBar.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (middleBar == null)
                        {
                            // Might be null if app is being destroyed
                            return;
                        }

                        middleBar.setVisibility(View.GONE);
                    }
                });

                // Make the footer appear at the bottom
                screenSwitcher.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (screenSwitcher != null && footer != null)
                        {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            footer.setLayoutParams(params);
                            if (screenSwitcher.getCurrentView() != null)
                                ((SurveyScreenView) screenSwitcher.getCurrentView()).onKeyboardShown();
                        }
                    }
                });
            }
            else
            {
                keyboardShown = false;

                // The keyboard hid itself
                middleBar.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (middleBar == null)
                        {
                            // Might be null if app is being destroyed
                            return;
                        }

                        middleBar.setVisibility(View.VISIBLE);
                    }
                });
                // Make the footer appear above the middle bar
                screenSwitcher.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (screenSwitcher != null && footer != null)
                        {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.ABOVE, ResourceIds.survey_middle_bar);
                            footer.setLayoutParams(params);
                            if (screenSwitcher.getCurrentView() != null)
                                ((SurveyScreenView) screenSwitcher.getCurrentView()).onKeyboardHidden();
                        }
                    }
                });
            }
        }
    };

    /**
     * Fires when the engine reports a language change and refreshes the back and next labels.
     */
    LanguageManager.LanguageListener languageListener = new LanguageManager.LanguageListener()
    {
        @Override
        public void onLanguageChanged(String language)
        {
            updateHeaderLabels();
        }
    };

    /**
     * Posted to the main layout so the header is changed from its queue. A failure to read the
     * labels leaves the old text.
     */
    public void updateHeaderLabels()
    {
        captureLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    header.setBackText(AppStrings.getReplacedString(getActivity(), StringResources.back_button));
                    header.setNextText(AppStrings.getReplacedString(getActivity(), StringResources.next_button));
                }
                catch (Exception e)
                {
                    // do nothing
                }
            }
        });
    }

    /**
     * Switching surveys from the drawer clears the stored survey name and updates the engine's
     * survey id; if that fails nothing changes. It then discards the current run without
     * animation, skipping the exit checks, reapplies the theme for the new controller survey, and
     * refreshes and closes the drawer.
     */
    SurveySelector.SurveySelectListener surveySelectListener = new SurveySelector.SurveySelectListener()
    {
        @Override
        public void onSurveySelected(SurveyEntry survey)
        {
            // update survey id
            try
            {
                SurveyConfig.setSurveyName(getActivity(), null);

                SurveyEngine.getInstance(getActivity()).
                        updateSurveyId(survey.getStartTime(), true);
            }
            catch (SurveyErrors.SurveyException e)
            {
                return;
            }

            completeAndAdvance(false, false, NavigationDirection.None, true, false);
            themeHelper.apply(controller);

            drawerController.refreshView();
            drawerController.closeDrawer();
        }
    };

    /**
     * The auto-advance helper's trigger posts advanceSurvey to the switcher's queue. If a move is
     * already under way when it runs, advanceSurvey ignores it.
     */
    private AutoAdvanceHelper.AutoAdvanceListener autoAdvanceListener = new AutoAdvanceHelper.AutoAdvanceListener()
    {
        @Override
        public void onAdvance()
        {
            screenSwitcher.post(new Runnable()
            {
                @Override
                public void run()
                {
                    advanceSurvey();
                }
            });
        }
    };
}
