/*
 * Runs the admin login screen, where an admin can authenticate the device with a username and
 * password, reset using the password field while authenticated, de-authenticate, open a
 * trial-account web page, or switch the active configuration between index 0 and 1. Each click
 * listener guards against re-entry with its own in-progress flag, checks the text fields, and
 * starts a SurveyTask whose listener clears the flag, shows a result dialog and then calls
 * refreshUi. refreshUi rebuilds every label, icon and button from the stored authentication state
 * and the active config index, so the cached deviceAuthenticated flag is only as fresh as its last
 * call. Network exceptions are counted per operation, so repeated failures switch from a network
 * dialog to the generic error dialog. onStart calls refreshUi(true, true) to fill the screen
 * before first use.
 */
package com.teltaria.engine.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.data.BaselineStore;
import app.data.SurveyResultStore;
import app.dialog.DialogUtils;
import app.dialog.NetworkErrors;
import app.res.AppStrings;
import app.res.BoolIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.res.SurveyEngine;
import app.task.DeviceAuthTask;
import app.task.DeviceDeauthTask;
import app.task.ManualUploadTask;
import app.task.ResetPasswordTask;
import app.task.SurveyTask;
import com.teltaria.engine.activity.AdminActivity;
import com.teltaria.engine.widget.SurveyEngineButton;
import com.teltaria.engine.widget.uxui.UiIconTextBox;
import com.teltaria.engine.widget.uxui.UiLabel;

/**
 * <pre>
 * <b>ADMIN LOGIN MENU UI</b>
 *
 * The administrative login usercontrols to let
 * admin users enter an authentication code and
 * either authenticate or de-authenticate the current
 * device.
 *
 * </pre>
 */
public class AdminLoginMenu extends BaseMenuView {
    // ================================
    // STATIC FIELDS
    // ================================

    private static final String TRIAL_ACCOUNT_URL = "https://www.survey-trial.example/landing/free-trial/";

    // ================================
    // INSTANCE FIELDS
    // ================================

    private boolean deviceAuthenticated;
    /**
     * Set when a login attempt begins; every early return in loginClickListener and every
     * loginTaskListener callback clears it, so while it is set, further taps on the login button
     * do nothing.
     */
    private boolean loginInProgress;
    /**
     * Stays set across the whole de-auth flow: the pending-upload dialog, an upload chained into
     * de-auth, and the de-auth task itself. It is cleared by the deauthTaskListener callbacks, by
     * a failed count, and by the dismiss, delete-error and cancel handlers of that flow.
     */
    private boolean deauthInProgress;
    /**
     * Guards the reset branch of loginClickListener the same way, and is cleared by each
     * resetTaskListener callback.
     */
    private boolean resetInProgress;
    /**
     * Number of network exceptions in a row for login; below 2 a network dialog is shown and the
     * count goes up, otherwise the generic error dialog is shown and the count returns to 0.
     */
    private int loginFailures;
    /**
     * Same network-error count for the reset task.
     */
    private int resetFailures;
    /**
     * Shared by deauthTaskListener and uploadTaskListener, so network errors during the upload
     * before a de-auth and during the de-auth itself add to one count.
     */
    private int deauthFailures;

    private MenuOverlayView menuOverlay;

    // ================================
    // UI COMPONENTS
    // ================================

    private UiLabel headerLabel;
    /**
     * Holds the password for login and reset; refreshUi can also load the stored company
     * identifier into it.
     */
    private UiIconTextBox passwordField;
    private UiLabel usernameLabel;
    /**
     * Editable only while the device is unauthenticated; refreshUi masks and disables it once
     * authenticated.
     */
    private UiIconTextBox usernameField;
    private LinearLayout optionsLayout;
    private ImageView statusIcon;
    private UiLabel detailLabel;
    private UiLabel statusLabel;
    private UiLabel statusDetailLabel;
    /**
     * Logs in while unauthenticated and resets while authenticated; refreshUi swaps its text and
     * icon to match.
     */
    private SurveyEngineButton loginButton;
    private UiLabel optionsLabel;
    /**
     * De-authenticates while authenticated and opens the trial-account page otherwise.
     */
    private SurveyEngineButton secondaryButton;
    /**
     * Lets the user switch the active config index; refreshUi hides it while authenticated.
     */
    private ImageView modeToggleIcon;

    // ================================
    // CLICK LISTENERS
    // ================================

    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        // The branch taken depends on deviceAuthenticated as last set by refreshUi, not on a fresh
        // read of the stored state.
        @Override
        public void onClick(View view) {
            if(!deviceAuthenticated) {
                // redundancy check
                if(loginInProgress) {
                    return;
                }
                // The flag is set before validation. Each failed check shows its own dialog and
                // then clears the flag, so the next tap can try again.
                loginInProgress = true;

                // validate password text box
                if(!validatePasswordField()) {
                    loginInProgress = false;
                    return;
                }

                // validate username text box
                if(!validateUsernameField()) {
                    loginInProgress = false;
                    return;
                }

                // dismiss keyboard
                hideKeyboard();

                // create device auth task
                SurveyTask task = new DeviceAuthTask(
                        getContext(),
                        usernameField.getText().toString(),
                        passwordField.getText().toString());
                // The listener is attached before start so the task's outcome reaches
                // loginTaskListener, which clears loginInProgress.
                task.setListener(loginTaskListener);
                task.start();


            } else { // reset logic while authenticated
                // The reset path checks only the password field, because the username field is
                // masked and disabled in this state.
                if(resetInProgress) return;
                resetInProgress = true;

                // validate password field
                if(!validatePasswordField()) {
                    resetInProgress = false;
                    return;
                }

                // dismiss keyboard
                hideKeyboard();

                // create reset task
                SurveyTask task = new ResetPasswordTask(
                        getContext(),
                        passwordField.getText().toString());
                // ResetPasswordTask receives only the password text, and resetTaskListener handles
                // its outcome.
                task.setListener(resetTaskListener);
                task.start();

            }
        }
    };

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(deviceAuthenticated) {
                // redundancy check
                if(deauthInProgress) return;
                // The flag is set before the pending-results count, so a second tap while the
                // upload dialog is open does nothing.
                deauthInProgress = true;

                // dismiss keyboard if open
                hideKeyboard();

                // are there pending surveys to upload?
                // if so show a warning dialog to offer upload before de-auth
                long pendingCount;
                try {
                    // If counting fails, the flag is cleared and the error is shown, and de-auth
                    // does not start.
                    pendingCount = SurveyResultStore.countResults(getContext());
                } catch (SurveyException e) {
                    deauthInProgress = false;
                    SurveyErrors.showError(getContext(), e);
                    return;
                }
                // With 3 pending results, for example, the three-button dialog opens with that
                // count; de-auth waits for the upload, delete or cancel choice.
                if(pendingCount > 0) {
                    showPendingUploadDialog((int)pendingCount);
                    return; // dialog handler will un-flag deauthInProgress when done
                }

                // create de-auth task
                SurveyTask task = new DeviceDeauthTask(getContext());
                // With no pending results, de-auth starts right away.
                task.setListener(deauthTaskListener);
                task.start();


            } else {
                // open account creation website
                String url = getResources().getBoolean(BoolIds.useCustomTrialUrl) ?
                        getResources().getString(StringIds.trialUrl) :
                        TRIAL_ACCOUNT_URL;
                // The URL comes from the trialUrl string resource when the useCustomTrialUrl flag
                // is set, and from the built-in constant otherwise; the activity opens it with an
                // ACTION_VIEW intent.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getAdminActivity().startActivity(intent);
            }
        }
    };

    /**
     * Given to both text boxes in the constructor; their right icons are hidden, so taps on them
     * do nothing.
     */
    private UiIconTextBox.IconBoxRightClickListener noOpIconClickListener = new UiIconTextBox.IconBoxRightClickListener(){
        // no-op listener for the hidden right icons of the text boxes
        @Override
        public void onRightIconClick() {
            // do nothing
        }
    };

    private View.OnClickListener modeToggleListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            int mode;
            try {
                // If the index can't be read, mode 0 is assumed, which toggles without asking.
                mode = DeviceUtils.getActiveConfigIndex(getContext());
            } catch (SurveyException e) {
                SurveyLog.logSurveyException(AdminLoginMenu.class, e);
                mode = 0;
            }

            // Leaving index 0 happens at once. From any other index a yes/no dialog asks first;
            // Yes toggles, and No only redraws the screen.
            if(mode == 0) {
                // toggling away from mode 0 needs no confirmation,
                // toggling back to it asks the user first
                toggleDeviceMode();
            } else {
                DialogUtils.showYesNoDialog(
                        getContext(),
                        StringIds.modeToggleTitle,
                        StringIds.modeToggleMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                toggleDeviceMode();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                refreshUi(false, false);
                            }
                        }
                );
            }

        }
    };

    /**
     * Detaches itself from menuOverlay, removes the overlay from the activity and drops the
     * reference; menuOverlay must be non-null when a close is requested.
     */
    MenuOverlayView.MenuOverlayCloseRequestListener overlayCloseListener = new MenuOverlayView.MenuOverlayCloseRequestListener() {
        @Override
        public void onCloseRequested() {
            // remove overlay
            menuOverlay.setMenuOverlayCloseRequestListener(null);
            getAdminActivity().setOverlay(null);
            menuOverlay = null;
        }
    };

    // ================================
    // TASK LISTENERS
    // ================================

    private SurveyTask.TaskListener loginTaskListener = new SurveyTask.TaskListener() {
        @Override
        public void onSuccess(SurveyTask task, String msg) {
            // On success, the flag and the network-error count are cleared before the dialog
            // opens.
            loginInProgress = false;
            loginFailures = 0;
            DialogUtils.showTitledDialog(
                    getContext(),
                    StringIds.loginSuccessTitle,
                    msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // Dismissing the dialog re-reads the stored state, so the screen
                            // switches to the authenticated layout with reset and de-auth buttons.
                            refreshUi(true, false);
                        }
                    }
            );

            // after login, try uploading any queued surveys
            SurveyEngine.triggerUpload(getContext());
        }

        @Override
        public void onFailure(SurveyTask task, String msg) {
            loginInProgress = false;
            // A failure reported by the server (not an exception) ends any run of network errors.
            loginFailures = 0;
            DialogUtils.showTitledDialog(
                    getContext(),
                    StringIds.loginFailureTitle,
                    msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // The username is cleared but the password is kept, because
                            // refreshUi(false, false) leaves the field text alone.
                            usernameField.setText("");
                            refreshUi(false, false);
                        }
                    }
            );
        }

        @Override
        public void onException(SurveyTask task, SurveyException e){
            loginInProgress = false;
            // check for network error
            if(NetworkErrors.isNetworkError(e) && loginFailures < 2) {
                loginFailures++;
                DialogUtils.showOkDialog(
                        getContext(),
                        StringIds.networkErrorTitle,
                        StringIds.loginNetworkErrorMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                refreshUi(false, false);
                            }
                        }
                );
            } else {
                loginFailures = 0;
                SurveyErrors.showErrorDialog(
                        getContext(),
                        e,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshUi(false, false);
                            }
                        }
                );
            }
        }
    };

    /**
     * Each callback clears deauthInProgress and redraws with clearPassword true, so the login
     * layout that follows has an empty username field.
     */
    private SurveyTask.TaskListener deauthTaskListener = new SurveyTask.TaskListener() {
        @Override
        public void onSuccess(SurveyTask task, String msg) {
            deauthInProgress = false;
            deauthFailures = 0;
            DialogUtils.showTitledDialog(
                    getContext(),
                    StringIds.deauthSuccessTitle,
                    msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // After a successful de-auth, refreshUi reads the device as
                            // unauthenticated, empties the masked username and shows the login and
                            // trial buttons again.
                            refreshUi(true, false);
                        }
                    }
            );
        }

        @Override
        public void onFailure(SurveyTask task, String msg) {
            deauthInProgress = false;
            deauthFailures = 0;
            DialogUtils.showTitledDialog(
                    getContext(),
                    StringIds.deauthFailureTitle,
                    msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // The failure and exception paths redraw the same way; refreshUi
                            // re-reads the stored state, so whichever layout matches it is shown.
                            refreshUi(true, false);
                        }
                    }
            );
        }

        @Override
        public void onException(SurveyTask task, SurveyException e){
            deauthInProgress = false;
            // Same two-network-dialog limit as login, but it counts against deauthFailures, which
            // upload errors also increase.
            if(NetworkErrors.isNetworkError(e) && deauthFailures < 2) {
                deauthFailures++;
                DialogUtils.showOkDialog(
                        getContext(),
                        StringIds.networkErrorTitle,
                        StringIds.deauthNetworkErrorMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                refreshUi(true, false);
                            }
                        }
                );
            } else {
                deauthFailures = 0;
                SurveyErrors.showErrorDialog(
                        getContext(),
                        e,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshUi(true, false);
                            }
                        }
                );
            }
        }
    };

    /**
     * Used only for the upload offered before de-auth; deauthInProgress stays set until this chain
     * ends.
     */
    private SurveyTask.TaskListener uploadTaskListener = new SurveyTask.TaskListener() {
        @Override
        public void onSuccess(SurveyTask task, String msg) {
            // A successful upload starts de-auth, reusing deauthTaskListener, which clears the
            // flag when it ends.
            deauthFailures = 0;
            SurveyTask nextTask = new DeviceDeauthTask(getContext());
            nextTask.setListener(deauthTaskListener);
            nextTask.start();
        }

        @Override
        public void onFailure(SurveyTask task, String msg) {
            // The flag is cleared only when the failure dialog is dismissed, so the de-auth button
            // stays inactive while the dialog is open.
            deauthFailures = 0;
            DialogUtils.showTitledDialog(
                    getContext(),
                    StringIds.uploadFailureTitle,
                    msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            deauthInProgress = false;
                            refreshUi(false, false);
                        }
                    }
            );
        }

        @Override
        public void onException(SurveyTask task, SurveyException e) {
            // Unlike the other exception handlers, this one does not clear the flag at once; both
            // dialog branches clear it only when dismissed.
            if(NetworkErrors.isNetworkError(e) && deauthFailures < 2) {
                deauthFailures++;
                DialogUtils.showOkDialog(
                        getContext(),
                        StringIds.uploadFailureTitle,
                        StringIds.uploadNetworkErrorMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                deauthInProgress = false;
                                refreshUi(false, false);
                            }
                        }
                );
            } else {
                deauthFailures = 0;
                SurveyErrors.showErrorDialog(
                        getContext(),
                        e,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deauthInProgress = false;
                                refreshUi(false, false);
                            }
                        }
                );
            }
        }
    };

    /**
     * Success redraws with restoreCompanyIdentifier true, so the stored company identifier is
     * loaded into the password field.
     */
    private SurveyTask.TaskListener resetTaskListener = new SurveyTask.TaskListener() {
        @Override
        public void onSuccess(SurveyTask task, String msg) {
            resetInProgress = false;
            resetFailures = 0;
            DialogUtils.showTitledDialog(
                    getContext(),
                    StringIds.resetSuccessTitle,
                    msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            refreshUi(true, true);
                        }
                    }
            );
        }

        @Override
        public void onFailure(SurveyTask task, String msg) {
            resetInProgress = false;
            resetFailures = 0;
            DialogUtils.showTitledDialog(
                    getContext(),
                    StringIds.resetFailureTitle,
                    msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // Failure and exception paths keep the authenticated layout's data as
                            // stored; refreshUi decides the layout from the stored state.
                            refreshUi(true, false);
                        }
                    }
            );
        }

        @Override
        public void onException(SurveyTask task, SurveyException e){
            resetInProgress = false;
            if(NetworkErrors.isNetworkError(e) && resetFailures < 2) {
                resetFailures++;
                DialogUtils.showOkDialog(
                        getContext(),
                        StringIds.networkErrorTitle,
                        StringIds.resetNetworkErrorMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                refreshUi(true, false);
                            }
                        }
                );
            } else {
                resetFailures = 0;
                SurveyErrors.showErrorDialog(
                        getContext(),
                        e,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshUi(true, false);
                            }
                        }
                );
            }
        }
    };

    // ================================
    // CONSTRUCTOR
    // ================================

    /**
     * constructs the admin login menu for the
     * given admin activity
     */
    public AdminLoginMenu(AdminActivity parent) {
        // Every flag and counter starts at false or 0. No refreshUi call happens here, so widgets
        // show their layout defaults until onStart.
        super(parent);

        // set initial state
        deviceAuthenticated = false;
        loginInProgress = false;
        deauthInProgress = false;
        resetInProgress = false;
        loginFailures = 0;
        resetFailures = 0;
        deauthFailures = 0;
        menuOverlay = null;

        // inflate content for display
        setContentView(LayoutIds.adminLoginMenu);

        // get reference to components
        headerLabel = findViewById(ResourceIds.headerLabel);
        // Both text boxes get a hidden right icon with a no-op listener.
        passwordField = findViewById(ResourceIds.passwordField);
        passwordField.setOnRightIconClickListener(noOpIconClickListener);
        passwordField.setRightIconVisible(false);
        usernameLabel = findViewById(ResourceIds.usernameLabel);
        usernameField = findViewById(ResourceIds.usernameField);
        usernameField.setOnRightIconClickListener(noOpIconClickListener);
        usernameField.setRightIconVisible(false);
        optionsLayout = findViewById(ResourceIds.optionsLayout);
        statusIcon = findViewById(ResourceIds.statusIcon);
        detailLabel = findViewById(ResourceIds.detailLabel);
        statusLabel = findViewById(ResourceIds.statusLabel);
        statusDetailLabel = findViewById(ResourceIds.statusDetailLabel);
        loginButton = findViewById(ResourceIds.loginButton);
        // The login button takes both the login and reset paths, chosen in loginClickListener by
        // deviceAuthenticated.
        loginButton.setOnClickListener(loginClickListener);
        optionsLabel = findViewById(ResourceIds.optionsLabel);
        secondaryButton = findViewById(ResourceIds.secondaryButton);
        secondaryButton.setOnClickListener(actionClickListener);
        modeToggleIcon = findViewById(ResourceIds.modeToggleIcon);
        // Tapping the toggle icon runs modeToggleListener, which may ask for confirmation before
        // switching.
        modeToggleIcon.setOnClickListener(modeToggleListener);
    }

    // ================================
    // METHODS
    // ================================

    /**
     * validates username text box has data
     * if it does not then we show an error dialog
     * and refresh the ui if the user responds
     *
     * @return true if username is good, false if an error was shown
     */
    private boolean validateUsernameField() {
        // Input is trimmed, so a username of only spaces, such as "  ", has length 0 and fails the
        // check.
        String username = usernameField.getText().toString().trim();
        if(username.length() == 0) {
            DialogUtils.showOkDialog(
                    getContext(),
                    StringIds.usernameEmptyTitle,
                    StringIds.usernameEmptyMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // On dismiss the screen is redrawn, focus moves to this menu and then
                            // to the username box, and the keyboard is shown for it.
                            refreshUi(false, false);
                            requestFocus();
                            usernameField.requestFocus();
                            showKeyboard(usernameField);
                        }
                    }
            );
            // Returns right after the dialog is shown; the caller clears its in-progress flag.
            return false;
        }

        return true;
    }

    /**
     * validates password text box has data
     * if it does not then we show an error dialog
     * and refresh the ui if the user responds
     *
     * @return true if password is good, false if error was shown
     */
    private boolean validatePasswordField() {
        // Same trimmed empty check as the username, and on dismiss it focuses the password box
        // instead.
        String passedPassword = passwordField.getText().toString().trim();
        if (passedPassword.length() == 0) {
            DialogUtils.showOkDialog(
                    getContext(),
                    StringIds.passwordEmptyTitle,
                    StringIds.passwordEmptyMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            refreshUi(false, false);
                            requestFocus();
                            passwordField.requestFocus();
                            showKeyboard(passwordField);
                        }
                    }
            );
            return false;
        }

        return true;
    }

    /**
     * dismisses the keyboard if it is open
     */
    private void hideKeyboard() {
        // Hides the keyboard with both fields' window tokens, whichever field had focus.
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
    }

    /**
     * show soft input for a UI view containing a focusable
     * edit text box
     *
     * @param child focusable edit text box
     */
    private void showKeyboard(View child) {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags value 0 asks for the keyboard without extra options.
        imm.showSoftInput(child, 0);
    }

    /**
     * shows pending upload dialog (tells
     * user they have x files pending upload when trying
     * to de-authenticate the device)
     *
     * @param fileCount pending file count
     */
    @SuppressLint("StringFormatMatches")
    private void showPendingUploadDialog(int fileCount) {
        // The pending count is put into the formatted message shown in the dialog.
        String text = AppStrings.getFormattedString(getContext(), StringIds.pendingUploadsMessage, fileCount);
        DialogUtils.showMixedThreeButtonDialog(
                getContext(),
                StringIds.pendingUploadsTitle,
                text,
                StringIds.uploadButtonText,
                new DialogInterface.OnClickListener() { // upload
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // Upload path: ManualUploadTask reports to uploadTaskListener, which
                        // starts de-auth on success.
                        SurveyTask task = new ManualUploadTask(getContext());
                        task.setListener(uploadTaskListener);
                        task.start();
                    }
                },
                StringIds.deleteButtonText,
                new DialogInterface.OnClickListener() { // delete
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // delete all data & move to next task
                        try {
                            // Survey results are deleted before baselines. If either step throws,
                            // de-auth is abandoned, the flag is cleared and the screen redrawn; if
                            // the second step throws, the results are already gone.
                            SurveyResultStore.deleteAll(getContext());
                            BaselineStore.deleteAll(getContext());
                        } catch (SurveyException e) {
                            deauthInProgress = false;
                            refreshUi(false, false);
                            return;
                        }
                        // De-auth starts only after both deletes succeed.
                        SurveyTask nextTask = new DeviceDeauthTask(getContext());
                        nextTask.setListener(deauthTaskListener);
                        nextTask.start();
                    }
                },
                StringIds.cancelButtonText,
                new DialogInterface.OnClickListener() { // cancel
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // Cancel ends the de-auth flow without any task.
                        deauthInProgress = false;
                        refreshUi(false, false);
                    }
                });
    }

    /**
     * toggles device between mode 0 and mode 1,
     * only when the device level is at least 2
     */
    private void toggleDeviceMode() {
        // get level, nothing to do below level 2
        int level;
        try {
            // If the config count can't be read, it counts as 1, so the method returns without
            // toggling.
            level = DeviceUtils.getConfigCount(getContext());
        } catch (SurveyException e) {
            SurveyLog.logSurveyException(AdminLoginMenu.class, e);
            level = 1;
        }
        // With fewer than two configurations there is nothing to switch to.
        if(level < 2) return;

        // get current mode
        int mode;
        try {
            // If the current index can't be read, it counts as 0, so the toggle writes 1.
            mode = DeviceUtils.getActiveConfigIndex(getContext());
        } catch (SurveyException e) {
            SurveyLog.logSurveyException(AdminLoginMenu.class, e);
            mode = 0;
        }

        // switch mode 0 to 1 and mode 1 to 0
        try {
            // Only 0 and 1 are swapped; any other index is left as it is, but the screen is still
            // redrawn.
            if (mode == 0) {
                DeviceUtils.setActiveConfigIndex(getContext(), 1);
            } else if (mode == 1) {
                DeviceUtils.setActiveConfigIndex(getContext(), 0);
            }
        } catch (SurveyException e) {
            // A failed write is only logged; the redraw below then shows whatever index is stored.
            SurveyLog.logSurveyException(AdminLoginMenu.class, e);
        }

        // display status
        refreshUi(false, false);
    }

    /**
     * refreshes the ui from the current authentication
     * status and device mode
     *
     * @param clearPassword should the username field be cleared when not authenticated?
     * @param restoreCompanyIdentifier load the stored company identifier into the password field?
     */
    private void refreshUi(boolean clearPassword, boolean restoreCompanyIdentifier) {
        // get device authentication status
        try {
            // If the state can't be read, the device counts as unauthenticated and the login
            // layout is shown.
            deviceAuthenticated = DeviceIdentityConfig.isDeviceAuthenticated(getContext());
        } catch (SurveyException e) {
            SurveyLog.logSurveyException(AdminLoginMenu.class, e);
            deviceAuthenticated = false;
        }

        // restore the stored company identifier if requested
        if(restoreCompanyIdentifier) {
            String companyIdentifier;
            try {
                // If the identifier can't be read, an empty string is used, which clears the
                // password field.
                companyIdentifier = DeviceIdentityConfig.getCompanyIdentifier(getContext());
            } catch (SurveyException e) {
                SurveyLog.logSurveyException(AdminLoginMenu.class, e);
                companyIdentifier = "";
            }

            // Replaces whatever the admin had typed in the password field.
            passwordField.setText(companyIdentifier);
        }

        // setting mode stuff
        int mode;
        try {
            // Same fallback to 0 as elsewhere, so an unreadable index shows the test-mode visuals.
            mode = DeviceUtils.getActiveConfigIndex(getContext());
        } catch (SurveyException e) {
            SurveyLog.logSurveyException(AdminLoginMenu.class, e);
            mode = 0;
        }
        // Index 0 shows the test-mode icon and labels; 1 and every other index show the live-mode
        // ones.
        if(mode == 0) {
            // test mode
            statusIcon.setImageResource(DrawableIds.testModeStatusIcon);
            modeToggleIcon.setImageResource(DrawableIds.testModeToggleIcon);
            statusLabel.setText(StringIds.testModeStatus);
            statusDetailLabel.setText(StringIds.testModeDetail);
        } else if(mode == 1){
            // live mode
            statusIcon.setImageResource(DrawableIds.liveModeStatusIcon);
            modeToggleIcon.setImageResource(DrawableIds.liveModeToggleIcon);
            statusLabel.setText(StringIds.liveModeStatus);
            statusDetailLabel.setText(StringIds.liveModeDetail);
        } else { // any other mode
            // Any index other than 0 or 1 looks the same as index 1.
            statusIcon.setImageResource(DrawableIds.liveModeStatusIcon);
            modeToggleIcon.setImageResource(DrawableIds.liveModeToggleIcon);
            statusLabel.setText(StringIds.liveModeStatus);
            statusDetailLabel.setText(StringIds.liveModeDetail);
        }

        if(deviceAuthenticated) {
            // mask and lock the username field while authenticated
            usernameField.setText("******");
            // The username shows a fixed six-asterisk mask and is locked, since the reset branch
            // never reads it.
            usernameField.setEnabled(false);

            // change button text
            loginButton.setText(getResources().getString(StringIds.resetButtonText));
            // While authenticated, the login button becomes the reset button.
            loginButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(DrawableIds.resetIcon), null, null, null);

            // hide detail label
            detailLabel.setVisibility(View.GONE);

            // hide status label and detail
            statusLabel.setVisibility(View.GONE);
            // The status labels were set above even when hidden, so they are correct as soon as
            // the layout switches back to visible.
            statusDetailLabel.setVisibility(View.GONE);

            // hide options label
            optionsLabel.setVisibility(View.GONE);

            // change button text for de-authentication
            secondaryButton.setText(getResources().getString(StringIds.deauthButtonText));
            // The secondary button becomes de-auth, matching the authenticated branch of
            // actionClickListener.
            secondaryButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(DrawableIds.deauthIcon), null, null, null);

            // hide auto toggle icon
            modeToggleIcon.setVisibility(View.GONE);
        } else {
            // not authenticated, prompt user
            if(clearPassword) {
                // When clearPassword is true, the username field is emptied, which also removes
                // the asterisk mask left by the authenticated layout.
                usernameField.setText("");
            }
            // Re-enabled here because the authenticated layout disables it.
            usernameField.setEnabled(true);

            // change button text
            loginButton.setText(getResources().getString(StringIds.loginButtonText));
            // Back to login text and icon, matching the unauthenticated branch of
            // loginClickListener.
            loginButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(DrawableIds.loginIcon), null, null, null);

            // show detail label
            detailLabel.setVisibility(View.VISIBLE);

            // show status label and detail
            statusLabel.setVisibility(View.VISIBLE);
            // Status labels become visible again, showing the mode set earlier in this method.
            statusDetailLabel.setVisibility(View.VISIBLE);

            // show options label
            optionsLabel.setVisibility(View.VISIBLE);

            // change button text for get a trial account web link
            secondaryButton.setText(getResources().getString(StringIds.trialButtonText));
            // The secondary button opens the trial-account page in this state.
            secondaryButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(DrawableIds.trialIcon), null, null, null);

            // show auto toggle icon
            modeToggleIcon.setVisibility(View.VISIBLE);
        }
    }

    // ================================
    // ABSTRACT BASE OVERRIDES
    // ================================

    /**
     * returns the value to print in the header label control
     *
     * @return header label string
     */
    @Override
    public String getHeaderString() {
        // The header string is looked up through AppStrings rather than read directly from
        // resources.
        return AppStrings.getReplacedString(getContext(), StringIds.adminLoginHeader);
    }

    /**
     * nothing to release for this menu
     */
    @Override
    protected void releaseViews() {
        // no views to release
    }

    /**
     * handles back press
     *
     * @return always true
     */
    @Override
    public boolean onBackPressed() {
        // request page swap back to admin menu
        getAdminActivity().switchMode(AdminActivity.Mode.Admin);
        // Returning true marks the back press as handled after asking the activity to show the
        // admin menu.
        return true; // true to prevent system from going back
    }

    // ================================
    // ACTIVITY LIFE CYCLE
    // ================================

    /**
     * called when menu is paused (lifecycle override)
     */
    @Override
    protected void onPause() {
        // nothing to pause
    }

    /**
     * called when menu is made active (lifecycle override)
     */
    @Override
    protected void onResume() {
        // nothing to resume
    }

    /**
     * Called when the activity lifecycle calls the onStart event
     */
    @Override
    protected void onStart() {
        // update ui components
        refreshUi(true, true);
    }
}
