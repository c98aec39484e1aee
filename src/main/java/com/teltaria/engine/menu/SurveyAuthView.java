/*
 * Drives the admin screen where a device is authenticated against the survey service, or has its
 * authentication removed, using a typed code and a numeric password. Button taps check the fields
 * and start background tasks (DeviceAuthTask, ResetPasswordTask, ManualUploadTask,
 * DeviceDeauthTask, SurveyDownloadTask). The tasks report through TaskListener callbacks, which
 * show dialogs and then call updateViewState to rebuild the screen from the stored authentication
 * flag. Two watchers mirror the field text into savedCode and savedPassword, which
 * updateFieldLabels writes back and onPause persists. onStart reads resource flags and registers
 * the engine listener, onPause removes it, and each task family keeps its own network-retry
 * counter.
 */
package com.teltaria.engine.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import app.account.AccountChecker.StateChange;
import app.account.AccountChecker.StateListener;
import app.config.ConfigFlags;
import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.config.SurveyConfig;
import app.res.AppStrings;
import app.res.BoolIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyEngine;
import app.res.SurveyErrors;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.data.BaselineStore;
import app.data.SurveyResultStore;
import app.dialog.DialogUtils;
import app.dialog.NetworkErrors;
import app.resolver.SurveyActivityResolver;
import app.task.DeviceAuthTask;
import app.task.DeviceDeauthTask;
import app.task.ManualUploadTask;
import app.task.ResetPasswordTask;
import app.task.SurveyDownloadTask;
import app.task.SurveyTask;
import app.task.SurveyTask.TaskListener;
import com.teltaria.engine.activity.AdminActivity;
import com.teltaria.engine.widget.SurveyEngineButton;
import com.teltaria.engine.widget.SurveyEngineEditText;
import com.teltaria.engine.widget.SurveyEngineTextView;

/**
 * The only constructor takes an AdminActivity, so lint's demand for the standard View constructors
 * is suppressed; this view cannot be inflated by the framework from XML.
 */
@SuppressLint("ViewConstructor")
public class SurveyAuthView extends BaseMenuView {
    /**
     * Picks between the "create" and plain string ids for labels and dialog titles. It starts
     * true, and the shown code only ever sets it to false: in onStart and in both option
     * listeners.
     */
    private boolean isCreateMode = true;
    private SurveyEngineTextView headerView;
    private SurveyEngineEditText codeInput;
    private SurveyEngineTextView codeLabel;
    private SurveyEngineEditText passwordInput;
    private SurveyEngineButton submitButton;
    private SurveyEngineButton resetButton;
    private SurveyEngineButton confirmButton;
    private SurveyEngineButton trialButton;
    private LinearLayout notesLayout;
    private SurveyEngineTextView footerText;
    /**
     * Read from a resource in onStart. When true, the password row is hidden and defaultPassword
     * is sent instead of anything typed.
     */
    private boolean isPasswordFixed
            = false;
    /**
     * When true, success dialogs show an empty body, or for de-authentication a fixed resource
     * message, instead of the task's message.
     */
    private boolean skipPasswordMessage = false;
    private String defaultPassword ="";
    /**
     * savedCode and savedPassword are kept equal to the field text by the watchers below.
     * updateFieldLabels can then replace filters and re-set the text without losing input, and
     * onPause stores savedCode as the device name.
     */
    private String savedCode = "";
    private String savedPassword = "";
    /**
     * The two option rows each have a layout, a captionless toggle, an icon and a label, and they
     * select active config index 0 or 1.
     */
    private LinearLayout option1Layout;
    private ToggleButton option1Toggle;
    private android.widget.ImageView option1Icon;
    private SurveyEngineTextView option1Label;
    private LinearLayout option2Layout;
    private ToggleButton option2Toggle;
    private android.widget.ImageView option2Icon;
    private SurveyEngineTextView option2Label;
    /**
     * Filled in onStart only when the option rows are shown. They supply the icon and title for
     * each row.
     */
    private ConfigFlags firstAuthMethod;
    private ConfigFlags secondAuthMethod;
    /**
     * Consecutive network-error retries, with one counter per task family. Each allows two plain
     * "network error" dialogs before errors go to SurveyErrors.handleWithRetry. Example: the third
     * network exception in a row finds the counter at 2, takes the general handler and resets the
     * counter to 0.
     */
    private int loginAttempts = 0;
    private int recoveryAttempts = 0;
    private int retryCount = 0;
    /**
     * Only afterTextChanged does work. The other two callbacks are required by the interface.
     */
    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Also fires when code calls setText, so programmatic writes such as updateFieldLabels
            // restoring savedCode pass through here too.
            savedCode = s.toString();
        }
    };

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any setText on the password field, including the "******" placeholder set in
            // updateViewState, is copied here.
            savedPassword = s.toString();
        }
    };

    /**
     * Reacts only to RegistrationChanged. post queues the refresh on the view's UI thread, so the
     * view changes happen there whatever thread delivers the event.
     */
    private StateListener registrationListener = new StateListener() {
        @Override
        public void onStateChanged(StateChange event) {
            if (event == StateChange.RegistrationChanged) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateViewState(true);
                    }
                });
            }
        }
    };

    private View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled at once so repeated taps cannot start a second task. It becomes enabled
            // again only through updateViewState, which every dialog and task callback on these
            // paths ends in.
            submitButton.setEnabled(false);
            // Checked in order: code first, then the password unless it is fixed. Only the first
            // missing value is reported.
            if (codeInput.length() == 0) {
                if (isCreateMode) {
                    showCodeRequired();
                } else {
                    showCodeCreationPrompt();
                }
            } else {
                if (!isPasswordFixed && passwordInput.length() == 0) {
                    if (isCreateMode) {
                        showPasswordEntryPrompt();
                    } else {
                        showPasswordResetPrompt();
                    }
                } else {
                    // Both keyboards are hidden before the network task starts, so no input stays
                    // open over the result dialog.
                    InputMethodManager imm = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

                    // authenticate takes the key first and the device name second. The password,
                    // or defaultPassword when fixed, becomes the key, and the code text becomes
                    // the device name.
                    authenticate(
                            (isPasswordFixed ? defaultPassword : passwordInput.getText())
                                    .toString(), codeInput.getText().toString());

                }
            }
        }
    };

    private View.OnClickListener recoverClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled at once, in the same way as the submit button, until a dialog or task
            // callback calls updateViewState.
            resetButton.setEnabled(false);
            try {
                // If any stored results exist, the user must choose to upload or delete them
                // before de-authenticating. With zero results, only a yes/no confirmation is
                // shown.
                long resultCount = SurveyResultStore.countResults(getContext());
                if (resultCount > 0) {
                    showDeauthDialog((int) resultCount);
                } else {
                    showRetryDialog();
                }
            } catch (SurveyException e) {
                SurveyErrors.handle(getContext(), e);
            }
        }
    };

    private View.OnClickListener submitCodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This path needs only the code; the password field is neither checked nor sent.
            confirmButton.setEnabled(false);
            if (codeInput.length() == 0) {
                if (isCreateMode) {
                    showCodeRequired();
                } else {
                    showCodeCreationPrompt();
                }
            } else {
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

                // The code text is passed as the company identifier, and the outcome arrives in
                // codeCallback.
                startPasswordCheck(codeInput.getText().toString());
            }
        }
    };

    private View.OnClickListener trialClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url;
            // A resource flag chooses between a configured trial URL and the built-in default.
            // ACTION_VIEW lets any app that handles the URI open it.
            if (getResources().getBoolean(BoolIds.use_custom_trial_link)) {
                url = getResources().getString(StringIds.trial_url);
            } else {
                url = "https://www.trial-signup.example/landing/free-trial/";
            }
            Intent I = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getAdminActivity().startActivity(I);

        }
    };

    private View.OnClickListener option1Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's toggle is disabled while the device is authenticated (see
            // updateViewState), so a tap then shows the locked message. Otherwise, checking the
            // toggle fires option1Changed.
            if (!option1Toggle.isEnabled()) {
                showLockedMessage();
            } else {
                option1Toggle.setChecked(true);
            }
        }
    };

    private View.OnClickListener option2Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same rule as option1Click, applied to the second row.
            if (!option2Toggle.isEnabled()) {
                showLockedMessage();
            } else {
                option2Toggle.setChecked(true);
            }
        }
    };

    /**
     * Keeps the two toggles exclusive, with one of them always checked. Example: option1 is on and
     * option2 is off, and the user switches option1 off. isChecked is false and option2 is not
     * checked, so option1 is checked again, which re-enters this listener with isChecked true.
     */
    private CompoundButton.OnCheckedChangeListener option1Changed = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (!isChecked && !option2Toggle.isChecked()) {
                option1Toggle.setChecked(true);
                return;
            } else {
                if (isChecked) {
                    // Unchecking the other toggle fires option2Changed with false. Because this
                    // toggle is already checked by then, that call does nothing.
                    option2Toggle.setChecked(false);
                    isCreateMode = false;
                    // The label refresh is posted so it runs after the current check-change
                    // dispatch has finished.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            updateFieldLabels();
                        }
                    });
                }
            }
        }
    };


    /**
     * Mirror of option1Changed for the second toggle, with the same exclusivity rule.
     */
    private CompoundButton.OnCheckedChangeListener option2Changed = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (!isChecked && !option1Toggle.isChecked()) {
                option2Toggle.setChecked(true);
                return;
            } else {
                if (isChecked) {
                    option1Toggle.setChecked(false);
                    isCreateMode = false;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            updateFieldLabels();
                        }
                    });
                }
            }
        }
    };

    /**
     * Listener for the upload started from the de-authentication dialog. Only a successful upload
     * goes on to startActivation, so results are sent before that task runs.
     */
    private TaskListener setupCallback = new TaskListener() {
        @Override
        public void onSuccess(SurveyTask task, String resultMsg) {
            retryCount = 0;
            startActivation();
        }

        @Override
        public void onFailure(SurveyTask task, String message) {
            // A plain failure ends the retry sequence, so the counter starts fresh next time.
            retryCount = 0;
            DialogUtils.showTitledDialog(getContext(), StringIds.error_title, message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateViewState(true);
                        }
                    });
        }

        @Override
        public void onException(SurveyTask task, SurveyException e) {
            // Shares retryCount with deauthCallback. Up to two network errors in a row get the
            // simple dialog, and later ones go to the general handler.
            if (NetworkErrors.isNetworkError(e) && retryCount < 2) {
                ++retryCount;
                DialogUtils.showOkDialog(getContext(), StringIds.error_title,
                        StringIds.deauth_network_error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Passing false keeps any typed password so the user can retry
                                // without typing it again.
                                updateViewState(false);
                            }
                        });

            } else {
                retryCount = 0;
                SurveyErrors.handleWithRetry(getContext(), e,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateViewState(false);
                            }
                        });
            }
        }
    };

    /**
     * Listener for DeviceAuthTask. Unlike the setup listener, every dialog here is gated on the
     * activity's isTracking; otherwise the screen is refreshed silently.
     */
    private TaskListener authCallback = new TaskListener() {
        @Override
        public void onSuccess(SurveyTask task, String resultMsg) {
            loginAttempts = 0;
            // When the activity was started with this extra, a successful login skips the success
            // dialog and downloads surveys. exitCallback then leaves for the survey activity.
            if (getAdminActivity().getIntent().getBooleanExtra("STARTUPMODEAUTHTOSURVEY",false)){
                SurveyTask downloadTask = new SurveyDownloadTask(getContext());
                downloadTask.setListener(exitCallback);
                downloadTask.start();
            }else {
                // A non-empty resource string replaces the server's message, and an empty one
                // keeps the server text.
                String overrideMessage = getResources().getString(StringIds.auth_success_message);
                if (overrideMessage.length() > 0) {
                    resultMsg = overrideMessage;
                }
                if (getAdminActivity().isTracking()) {
                    DialogUtils.showTitledDialog(getContext(), StringIds.auth_success_title,
                            skipPasswordMessage ? "" : resultMsg,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updateViewState(true);
                                }
                            });
                    // Started right after the success dialog is shown, without waiting for the
                    // user to dismiss it.
                    SurveyEngine.triggerUpload(getContext());
                } else {
                    updateViewState(true);
                }
            }
        }

        @Override
        public void onFailure(SurveyTask task, String message) {
            // Any non-exception failure clears the network retry count.
            loginAttempts = 0;
            if (getAdminActivity().isTracking()) {
                DialogUtils.showTitledDialog(getContext(), StringIds.auth_failure_title, message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateViewState(true);
                            }
                        });
            } else {
                updateViewState(true);
            }
        }

        @Override
        public void onException(SurveyTask task, SurveyException e) {
            if (getAdminActivity().isTracking()) {
                // Example: the first and second network errors raise loginAttempts to 1 and 2 and
                // show the OK dialog. The third fails the "< 2" test and goes to handleWithRetry.
                if (NetworkErrors.isNetworkError(e) && loginAttempts < 2) {
                    ++loginAttempts;
                    DialogUtils.showOkDialog(getContext(), StringIds.error_title,
                            StringIds.auth_network_error, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    updateViewState(false);
                                }
                            });
                } else {
                    loginAttempts = 0;
                    SurveyErrors.handleWithRetry(getContext(), e,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateViewState(false);
                                }
                            });
                }
            } else {
                updateViewState(false);
            }
        }
    };

    /**
     * Listener for DeviceDeauthTask, reached from the upload path, the delete path or the plain
     * confirmation.
     */
    private TaskListener deauthCallback = new TaskListener() {
        @Override
        public void onSuccess(SurveyTask task, String resultMsg) {
            retryCount = 0;
            try {

                // In startup mode, once the device is no longer authenticated, the admin activity
                // is relaunched with the same extra and the current one is finished. The return
                // skips the success dialog.
                if (getAdminActivity().getIntent().getBooleanExtra("STARTUPMODEAUTHTOSURVEY", false)
                        && !DeviceIdentityConfig.isDeviceAuthenticated(getContext()) ) {

                    Intent i = new Intent();
                    i.setClass(getContext(), AdminActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra("STARTUPMODEAUTHTOSURVEY",true);
                    getAdminActivity().finish();
                    getContext().startActivity(i);
                    return;
                }
            } catch (SurveyException e) {
                e.printStackTrace();
            }
            if (getAdminActivity().isTracking()) {
                DialogUtils.showTitledDialog(
                        getContext(),
                        StringIds.deauth_success_title,
                        skipPasswordMessage ? getResources().getString(StringIds.deauth_success_message) : resultMsg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateViewState(true);
                            }
                        }
                );
            } else {
                updateViewState(true);
            }
        }

        @Override
        public void onFailure(SurveyTask task, String message) {
            retryCount = 0;
            if (getAdminActivity().isTracking()) {
                DialogUtils.showTitledDialog(getContext(), StringIds.error_title,
                                             message, new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     updateViewState(true);
                                                 }
                                             }
                );
            } else {
                updateViewState(true);
            }
        }

        @Override
        public void onException(SurveyTask task, SurveyException e) {
            if (getAdminActivity().isTracking()) {
                // Same two-retry rule as the other listeners, using the retryCount shared with
                // setupCallback.
                if (NetworkErrors.isNetworkError(e) && retryCount < 2) {
                    ++retryCount;
                    DialogUtils.showOkDialog(getContext(), StringIds.error_title,
                            StringIds.deauth_network_error, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    updateViewState(false);
                                }
                            });
                } else {
                    retryCount = 0;
                    SurveyErrors.handleWithRetry(getContext(), e,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateViewState(false);
                                }
                            });
                }
            } else {
                updateViewState(false);
            }
        }
    };

    /**
     * Listener for ResetPasswordTask. Dialog titles switch on isCreateMode between the "create"
     * and "reset" string ids.
     */
    private TaskListener codeCallback = new TaskListener() {
        @Override
        public void onSuccess(SurveyTask task, String resultMsg) {
            recoveryAttempts = 0;
            if (getAdminActivity().isTracking()) {
                DialogUtils.showTitledDialog(
                        getContext(),
                        isCreateMode ? StringIds.create_success_title : StringIds.reset_success_title,
                        skipPasswordMessage ? "" : resultMsg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateViewState(true);
                            }
                        }
                );
            } else {
                updateViewState(true);
            }
        }

        @Override
        public void onFailure(SurveyTask task, String message) {
            recoveryAttempts = 0;
            if (getAdminActivity().isTracking()) {
                DialogUtils.showTitledDialog(
                        getContext(),
                        isCreateMode ? StringIds.create_failure_title
                                : StringIds.reset_failure_title, message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateViewState(true);
                            }
                        }
                );
            } else {
                updateViewState(true);
            }
        }

        @Override
        public void onException(SurveyTask task, SurveyException e) {
            if (getAdminActivity().isTracking()) {
                // Counts up to two network errors in recoveryAttempts before handing the exception
                // to SurveyErrors.handleWithRetry.
                if (NetworkErrors.isNetworkError(e) &&
                        recoveryAttempts < 2) {
                    ++recoveryAttempts;
                    DialogUtils
                            .showOkDialog(
                                    getContext(),
                                    StringIds.error_title,
                                    isCreateMode ? StringIds.reset_network_error
                                            : StringIds.reset_network_error,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            updateViewState(false);
                                        }
                                    });
                } else {
                    recoveryAttempts = 0;
                    SurveyErrors.handleWithRetry(getContext(), e,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateViewState(false);
                                }
                            });
                }
            } else {
                updateViewState(false);
            }
        }
    };

    /**
     * Listener for the survey download started after a startup-mode login. On success it leaves
     * the admin activity for the survey activity.
     */
    private TaskListener exitCallback = new TaskListener() {
        @Override
        public void onSuccess(SurveyTask task, String resultMsg) {
            try{
                // The current baseline is cleared before the survey activity opens. An exception
                // here is only printed, and the launch still proceeds.
                SurveyConfig.setCurrentBaseline(getContext(),null);
            }catch (SurveyException e){
                e.printStackTrace();
            }
                Intent I = new Intent();
                // The resolver chooses the concrete survey activity class for this context.
                I.setClass(getContext(), SurveyActivityResolver.getSurveyActivityClass(getContext()));
                I.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getContext().startActivity(I);
                getAdminActivity().finish();
        }

        @Override
        public void onFailure(SurveyTask task, String message) {
            // On failure, and on exception below, the admin activity is restarted after the
            // dialog. When isTracking is false, neither path shows a dialog or restarts anything.
            if (getAdminActivity().isTracking()) {
                DialogUtils.showTitledDialog(getContext(), StringIds.download_failure_title, message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent I = new Intent();
                                I.setClass(getContext(), AdminActivity.class);
                                I.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                getContext().startActivity(I);
                                getAdminActivity().finish();
                            }
                        }
                );
            }
        }

        @Override
        public void onException(SurveyTask task, SurveyException e) {
            if (getAdminActivity().isTracking()){
                DialogUtils.showOkDialog(getContext(),
                        StringIds.error_title, StringIds.download_network_error,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent I = new Intent();
                                I.setClass(getContext(), AdminActivity.class);
                                I.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                getContext().startActivity(I);
                                getAdminActivity().finish();
                            }
                        }
                );
            }
        }
    };

    /**
     * Binds every view and attaches its listeners. No stored state is read here; onStart loads it.
     */
    public SurveyAuthView(final AdminActivity activity) {
        super(activity);
        setContentView(LayoutIds.auth_view);

        headerView = (SurveyEngineTextView) findViewById(ResourceIds.auth_header_text);
        codeInput = (SurveyEngineEditText) findViewById(ResourceIds.auth_code_input);
        codeInput.addTextChangedListener(codeWatcher);
        codeLabel = (SurveyEngineTextView) findViewById(ResourceIds.auth_password_label);
        passwordInput = (SurveyEngineEditText) findViewById(ResourceIds.auth_password_input);
        passwordInput.addTextChangedListener(passwordWatcher);
        submitButton = (SurveyEngineButton) findViewById(ResourceIds.auth_submit_button);
        submitButton.setOnClickListener(submitClick);
        resetButton = (SurveyEngineButton) findViewById(ResourceIds.auth_reset_button);
        resetButton.setOnClickListener(recoverClick);
        confirmButton  = (SurveyEngineButton) findViewById(ResourceIds.auth_confirm_button);
        confirmButton.setOnClickListener(submitCodeClick);
        trialButton = (SurveyEngineButton) findViewById(ResourceIds.auth_trial_button);
        trialButton.setOnClickListener(trialClick);
        notesLayout = (LinearLayout) findViewById(ResourceIds.auth_options_layout);
        footerText = (SurveyEngineTextView) findViewById(ResourceIds.auth_footer_text);
        option1Layout = (LinearLayout) findViewById(ResourceIds.auth_option1_layout);
        option1Layout.setOnClickListener(option1Click);
        option1Toggle = (ToggleButton) findViewById(ResourceIds.auth_option1_toggle);
        // The captions are cleared, so the toggle shows only its checked state and not the on/off
        // text.
        option1Toggle.setText(null);
        option1Toggle.setTextOn(null);
        option1Toggle.setTextOff(null);
        option1Toggle.setOnCheckedChangeListener(option1Changed);
        option1Icon = (android.widget.ImageView) findViewById(ResourceIds.auth_option1_icon);
        option1Label = (SurveyEngineTextView) findViewById(ResourceIds.auth_option1_label);
        option2Layout = (LinearLayout) findViewById(ResourceIds.auth_option2_layout);
        option2Layout.setOnClickListener(option2Click);
        option2Toggle = (ToggleButton) findViewById(ResourceIds.auth_option2_toggle);
        option2Toggle.setText(null);
        option2Toggle.setTextOn(null);
        option2Toggle.setTextOff(null);
        option2Toggle.setOnCheckedChangeListener(option2Changed);
        option2Icon = (android.widget.ImageView) findViewById(ResourceIds.auth_option2_icon);
        option2Label = (SurveyEngineTextView) findViewById(ResourceIds.auth_option2_label);
    }

    /**
     * Asks the input method to show the keyboard for the given view, which should already have
     * focus.
     */
    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * Stores the selected option as active config index 0 or 1 before logging in. When neither
     * toggle is checked, as when the option rows are hidden, the stored index is left unchanged.
     */
    private void authenticate(String authenticationKey, String deviceName) {
        try {
            if (option1Toggle.isChecked()) {
                DeviceUtils.setActiveConfigIndex(getContext(), 0);
            } else if (option2Toggle.isChecked()) {
                DeviceUtils.setActiveConfigIndex(getContext(), 1);
            }
        } catch (SurveyException e) {
            // If the index cannot be stored, the method returns without starting the login task.
            return;
        }

        SurveyTask task = new DeviceAuthTask(getContext(), authenticationKey,
                deviceName);
        task.setListener(authCallback);
        task.start();
    }

    /**
     * Starts DeviceDeauthTask. It is reached from setupCallback success, the delete choice and the
     * yes/no confirmation.
     */
    private void startActivation() {
        SurveyTask task = new DeviceDeauthTask(getContext());
        task.setListener(deauthCallback);
        task.start();
    }

    /**
     * The identifier is the raw code field text, which submitCodeClick has already checked is
     * non-empty.
     */
    private void startPasswordCheck(String companyIdentifier) {
        SurveyTask task = new ResetPasswordTask(getContext(),
                companyIdentifier);
        task.setListener(codeCallback);
        task.start();
    }

    /**
     * Starts ManualUploadTask. Its success is what leads on to startActivation.
     */
    private void startSetupFlow() {
        SurveyTask task = new ManualUploadTask(getContext());
        task.setListener(setupCallback);
        task.start();
    }

    /**
     * Both branches apply the same limits, 50 characters for the code and 10 for the password, and
     * differ only in the string ids used. Cursor positions are read first because re-setting the
     * text moves the cursor.
     */
    private void updateFieldLabels() {
        int activeSelectionCode = codeInput.getSelectionEnd();
        int activeSelectionPassword = passwordInput.getSelectionEnd();

        if (isCreateMode) {
            headerView.setText(AppStrings.getReplacedString(getContext(),StringIds.create_code_label));
            int maxLength = 50;
            codeInput.setMaxLines(1);
            // setFilters replaces the whole filter array, so only this length filter applies to
            // the field afterwards.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(maxLength);
            codeInput.setFilters(filterArray);
            // The text is written back from savedCode, which the watcher copies straight back into
            // savedCode.
            codeInput.setText(savedCode);
            codeLabel.setText(AppStrings.getReplacedString(getContext(),StringIds.create_password_label));
            maxLength = 10;
            passwordInput.setMaxLines(1);
            filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(maxLength);
            passwordInput.setFilters(filterArray);
            passwordInput.setText(savedPassword);
            confirmButton.setText(AppStrings.getReplacedString(getContext(),StringIds.create_confirm_button));
        } else {
            headerView.setText(AppStrings.getReplacedString(getContext(),StringIds.code_label));
            int maxLength = 50;
            codeInput.setMaxLines(1);
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(maxLength);
            codeInput.setFilters(filterArray);
            codeInput.setText(savedCode);
            codeLabel.setText(AppStrings.getReplacedString(getContext(),StringIds.password_label));
            maxLength = 10;
            passwordInput.setMaxLines(1);
            filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(maxLength);
            passwordInput.setFilters(filterArray);
            passwordInput.setText(savedPassword);
            confirmButton.setText(AppStrings.getReplacedString(getContext(),StringIds.confirm_button));
        }

        try {
            // The input type is set after the text, and the selection is restored after each
            // input-type change.
            codeInput.setInputType(InputType.TYPE_CLASS_TEXT
                                   | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            // Example: the cursor was at 12 and the restored text has 20 characters, so it goes
            // back to 12. If the text has 8 characters, 8 > 12 is false and the cursor goes to the
            // end at 8.
            if (codeInput.getText().length() > activeSelectionCode) {
                codeInput.setSelection(activeSelectionCode);
            } else {
                codeInput.setSelection(codeInput.getText().length());
            }

            // Numeric class, so the keyboard offers digits. Together with the 10-character filter,
            // this limits the password entry.
            passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER
                                       | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            if (passwordInput.getText().length() > activeSelectionPassword) {
                passwordInput.setSelection(activeSelectionPassword);
            } else {
                passwordInput.setSelection(passwordInput.getText().length());
            }
        } catch (Exception e) {

        }
    }


    /**
     * Lint's format-argument check is suppressed for the message built from the result count.
     */
    @SuppressLint("StringFormatMatches")
    private void showDeauthDialog(int surveyCount) {
        // There are three outcomes. Upload goes to startSetupFlow and then de-authentication.
        // Delete removes local data and then de-authenticates. Cancel just refreshes the screen.
        DialogUtils.showMixedThreeButtonDialog(
                getContext(),
                StringIds.deauth_title,
                AppStrings.getFormattedString(getContext(),
                        StringIds.deauth_results_message,
                        surveyCount),
                StringIds.deauth_upload_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSetupFlow();
                    }
                },
                StringIds.deauth_delete_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Results and baselines are both deleted before de-authentication. If
                        // either delete throws, the screen is refreshed and de-authentication is
                        // not started.
                        try {
                            SurveyLog.logInfo(GeneralOptionsView.class, "User has deleted all results while de-authenticating");
                            SurveyResultStore.deleteAll(getContext());
                            BaselineStore.deleteAll(getContext());
                        } catch (SurveyException e) {
                            updateViewState(true);
                            return;
                        }
                        startActivation();
                    }
                },
                StringIds.deauth_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateViewState(true);
                    }
                }
        );
    }

    /**
     * Rebuilds the whole screen from the stored authentication flag. When authenticated, only the
     * reset and confirm buttons show and the options are locked. When not, submit shows and the
     * options are editable. resetPassword only matters in the unauthenticated branch.
     */
    private void updateViewState(boolean resetPassword) {
        try {
            if (DeviceIdentityConfig.isDeviceAuthenticated(getContext())) {
                submitButton.setEnabled(false);
                submitButton.setVisibility(View.GONE);
                resetButton.setEnabled(true);
                resetButton.setVisibility(View.VISIBLE);
                confirmButton.setEnabled(true);
                confirmButton.setVisibility(View.VISIBLE);
                trialButton.setEnabled(false);
                trialButton.setVisibility(View.GONE);
                // With a fixed password there is no password row at all. Otherwise a masked
                // placeholder is shown in a disabled field.
                if(isPasswordFixed) {
                    codeLabel.setVisibility(GONE);
                    passwordInput.setVisibility(GONE);
                }else {
                    codeLabel.setVisibility(View.VISIBLE);
                    passwordInput.setVisibility(View.VISIBLE);
                    // This setText goes through passwordWatcher, so savedPassword also holds the
                    // placeholder until the field is cleared or edited.
                    passwordInput.setText("******");
                    passwordInput.setEnabled(false);
                }
                footerText.setVisibility(View.GONE);

                // Disabling the toggles is what makes option1Click and option2Click show the
                // locked message instead of switching options.
                option1Toggle.setEnabled(false);
                option1Icon.setEnabled(false);
                option1Label.setEnabled(false);
                option2Toggle.setEnabled(false);
                option2Icon.setEnabled(false);
                option2Label.setEnabled(false);

            } else {
                submitButton.setEnabled(true);
                submitButton.setVisibility(View.VISIBLE);
                resetButton.setEnabled(false);
                resetButton.setVisibility(View.GONE);
                confirmButton.setEnabled(false);
                confirmButton.setVisibility(View.GONE);
                if(isPasswordFixed) {
                    trialButton.setEnabled(false);
                    trialButton.setVisibility(View.GONE);
                    codeLabel.setVisibility(GONE);
                    passwordInput.setVisibility(GONE);
                } else {
                    // The trial button is only made visible here when the resource does not hide
                    // it. When it is hidden, the state set in onStart stays.
                    if(!getResources().getBoolean(BoolIds.hide_trial_button)) {
                        trialButton.setEnabled(true);
                        trialButton.setVisibility(View.VISIBLE);
                    }
                    codeLabel.setVisibility(View.VISIBLE);
                    passwordInput.setVisibility(View.VISIBLE);
                    // True clears the password. False keeps it, which the network-error paths use
                    // so the user can retry.
                    if (resetPassword) {
                        passwordInput.setText("");
                    }
                    passwordInput.setEnabled(true);
                }
                footerText.setVisibility(View.VISIBLE);

                option1Toggle.setEnabled(true);
                option1Icon.setEnabled(true);
                option1Label.setEnabled(true);
                option2Toggle.setEnabled(true);
                option2Icon.setEnabled(true);
                option2Label.setEnabled(true);
            }
        } catch (SurveyException e) {
            return;
        }
    }

    /**
     * Detaches listeners and drops every view reference. After this, nothing may call methods that
     * use these fields, since they are null.
     */
    @Override
    protected void releaseViews() {
        option2Label = null;
        option2Icon = null;
        option2Toggle.setOnClickListener(null);
        option2Changed = null;
        option2Toggle = null;
        option2Layout.setOnClickListener(null);
        option2Click = null;
        option2Layout = null;
        option1Label = null;
        option1Icon = null;
        option1Toggle.setOnClickListener(null);
        option1Changed = null;
        option1Toggle = null;
        option1Layout.setOnClickListener(null);
        option1Click = null;
        option1Layout = null;
        footerText = null;
        notesLayout = null;
        trialButton.setOnClickListener(null);
        trialClick = null;
        trialButton = null;
        confirmButton.setOnClickListener(null);
        submitCodeClick = null;
        confirmButton = null;
        resetButton.setOnClickListener(null);
        recoverClick = null;
        resetButton = null;
        submitButton.setOnClickListener(null);
        submitClick = null;
        submitButton = null;
        passwordInput.removeTextChangedListener(passwordWatcher);
        passwordWatcher = null;
        passwordInput = null;
        codeLabel = null;
        codeInput.removeTextChangedListener(codeWatcher);
        codeWatcher = null;
        codeInput = null;
        headerView = null;
        secondAuthMethod = null;
        firstAuthMethod = null;
    }

    /**
     * Outside startup mode, Back switches the activity to Admin mode and consumes the event. In
     * startup mode it returns false and leaves handling to the caller.
     */
    @Override
    public boolean onBackPressed() {
        if (!getAdminActivity().getIntent().getBooleanExtra("STARTUPMODEAUTHTOSURVEY", false)) {
            getAdminActivity().switchMode(AdminActivity.Mode.Admin);
            return true;
        }
        return false;
    }

    @Override
    public String getHeaderString() {
        return AppStrings.getReplacedString(getContext(),StringIds.auth_header);
    }

    /**
     * Order matters. The resource flags and isCreateMode are settled before updateViewState and
     * updateFieldLabels run, because both read them.
     */
    @Override
    protected void onStart() {
        try {
            SurveyEngine engine = SurveyEngine.getInstance(getContext());
            // Preloads the stored company identifier, which updateFieldLabels then puts into the
            // code field.
            savedCode = DeviceIdentityConfig.getCompanyIdentifier(getContext());

            isPasswordFixed = getResources().getBoolean(BoolIds.use_fixed_password);
            if(isPasswordFixed){
                defaultPassword = getResources().getString(StringIds.fixed_password);
            }
            skipPasswordMessage = getResources().getBoolean(BoolIds.hide_success_messages);
            if(getResources().getBoolean(BoolIds.hide_footer_text)){
                footerText.setText("");
            }
            if(getResources().getBoolean(BoolIds.hide_trial_button)){
                trialButton.setEnabled(false);
                trialButton.setVisibility(GONE);
            }else if(getResources().getBoolean(BoolIds.use_custom_trial_link)){
                trialButton.setText(getResources().getString(StringIds.trial_button_text));
            }

            int currentMode = DeviceUtils.getActiveConfigIndex(getContext());
            int camerasAvailable = DeviceUtils.getConfigCount(getContext());

            // The option rows are hidden when the resource says so, when the active index is above
            // 1, or when fewer than two configs exist. Example: 3 configs with active index 2
            // hides them.
            if (getContext().getResources().getBoolean(BoolIds.hide_mode_options) || currentMode > 1
                    || camerasAvailable < 2) {
                notesLayout.setVisibility(View.GONE);
                isCreateMode = false;
            } else {
                firstAuthMethod = DeviceUtils.getConfig(getContext(), 0);
                secondAuthMethod = DeviceUtils.getConfig(getContext(), 1);

                option1Icon.setImageDrawable(firstAuthMethod
                        .getIcon(getContext()));
                option1Label.setText(firstAuthMethod.getTitle());
                // Checking a toggle here already fires its listener, which unchecks the other
                // toggle and posts a label refresh.
                if (currentMode == 0) {
                    option1Toggle.setChecked(true);
                    isCreateMode = false;
                } else {
                    option1Toggle.setChecked(false);
                }

                option2Icon.setImageDrawable(secondAuthMethod
                        .getIcon(getContext()));
                option2Label.setText(secondAuthMethod.getTitle());
                if (currentMode == 1) {
                    option2Toggle.setChecked(true);
                    isCreateMode = false;
                } else {
                    option2Toggle.setChecked(false);
                }
            }

            updateViewState(true);
            // Run after updateViewState so the labels and text limits reflect the final
            // isCreateMode.
            updateFieldLabels();

            // Puts the cursor after the preloaded code so typing appends to it.
            if (codeInput.length() > 0) {
                codeInput.setSelection(codeInput.length());
            }

            // Registered here and removed in onPause, so registration events are only handled
            // while the view is started. The retry counters also restart on each start.
            engine.addStateListener(registrationListener);
            loginAttempts = 0;
            recoveryAttempts = 0;
            retryCount = 0;
        } catch (SurveyException e) {
            return;
        }
    }

    @Override
    protected void onResume() {
        // Refreshes the screen without clearing a typed password.
        updateViewState(false);
    }

    @Override
    protected void onPause() {
        try {
            SurveyEngine engine = SurveyEngine.getInstance(getContext());
            // The typed code is kept as the device name only while the device is not
            // authenticated.
            if (!DeviceIdentityConfig.isDeviceAuthenticated(getContext())) {
                DeviceIdentityConfig.setDeviceName(getContext(),savedCode);
            }
            engine.removeStateListener(registrationListener);
        } catch (SurveyException e) {
            return;
        }
    }

    /**
     * Used when no stored results exist. Yes goes straight to de-authentication, and No re-enables
     * the screen.
     */
    private void showRetryDialog() {
        DialogUtils.showYesNoDialog(getContext(), StringIds.deauth_title,
                StringIds.deauth_confirm_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivation();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateViewState(true);
                    }
                });
    }

    /**
     * Each missing-field prompt re-enables the screen, moves focus to this view and then to the
     * field, and opens the keyboard on that field.
     */
    private void showCodeRequired() {
        DialogUtils.showOkDialog(getContext(), StringIds.create_code_missing_title,
                StringIds.create_code_missing_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateViewState(true);
                        requestFocus();
                        codeInput.requestFocus();
                        showKeyboard(codeInput);
                    }
                });
    }

    /**
     * Shown from submitClick when no password was typed and isCreateMode is false.
     */
    private void showPasswordResetPrompt() {
        DialogUtils.showOkDialog(getContext(), StringIds.password_missing_title,
                StringIds.password_missing_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateViewState(true);
                        requestFocus();
                        passwordInput.requestFocus();
                        showKeyboard(passwordInput);
                    }
                });
    }

    /**
     * Shown when an option row is tapped while its toggle is disabled.
     */
    private void showLockedMessage() {
        DialogUtils.showMessage(getContext(), StringIds.options_locked_title, StringIds.options_locked_message);
    }


    /**
     * Shown from the code checks when the code is empty and isCreateMode is false.
     */
    private void showCodeCreationPrompt() {
        DialogUtils.showOkDialog(getContext(), StringIds.code_missing_title,
                StringIds.code_missing_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateViewState(true);
                        requestFocus();
                        codeInput.requestFocus();
                        showKeyboard(codeInput);
                    }
                });
    }

    /**
     * Shown from submitClick when no password was typed and isCreateMode is true.
     */
    private void showPasswordEntryPrompt() {
        DialogUtils.showOkDialog(getContext(), StringIds.create_password_missing_title,
                StringIds.create_password_missing_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateViewState(true);
                        requestFocus();
                        passwordInput.requestFocus();
                        showKeyboard(passwordInput);
                    }
                });
    }
}
