/*
 * Holds at most one progress dialog and one alert dialog for an activity and decides which may
 * appear. The progress dialog takes precedence: showProgress dismisses any open alert, and the
 * alert methods return early while progress is showing. showAlert, showSyncPrompt and showConfirm
 * also need visible to be true and no current alert; each button clears alertDialog so the next
 * alert can show. setVisible hides or re-shows the current alert, and updateMessage and
 * updateProgress drive the progress dialog until dismiss drops it.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import app.res.AppStrings;
import app.res.StringIds;
import app.res.SurveyErrors;
import app.res.SurveyLog;
import com.teltaria.engine.service.SyncManager;

public class DialogController {
    /**
     * Non-null while a progress dialog is showing; the alert methods treat this as a lock.
     */
    private ProgressDialogCompat progressDialog = null;
    /**
     * The current alert; set back to null by its buttons so a new alert is allowed.
     */
    private AlertDialog alertDialog = null;
    /**
     * Set by setVisible; showAlert, showSyncPrompt and showConfirm show nothing while it is false.
     */
    private boolean visible = false;

    public DialogController() {
    }

    /**
     * Closes only the progress dialog; any alert is left as it is.
     */
    public void dismiss() {
        if(progressDialog != null) {
            SurveyLog.logDebug(DialogController.class, "Alert dialog dismiss");
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showAlert(final Activity activity, final String title, final String messsage) {
        if(progressDialog != null) {
            return;
        }

        // A second alert is ignored while one is still open, so messages are not stacked.
        if(isVisible() && alertDialog == null) {
            alertDialog = DialogUtils.createBuilder(activity).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(messsage);
            alertDialog.setCancelable(false);
            alertDialog.setButton(AppStrings.getReplacedString(activity, StringIds.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the field lets the next showAlert call create a new dialog.
                            alertDialog = null;
                        }
                    });
            alertDialog.show();
        }
    }

    public void showSyncPrompt(final Activity activity, boolean showSyncNow) {
        if(progressDialog != null) {
            return;
        }

        if(isVisible() && alertDialog == null) {
            alertDialog = DialogUtils.createBuilder(activity).create();
            alertDialog.setTitle(AppStrings.getReplacedString(activity, StringIds.notice_title));
            alertDialog.setMessage(AppStrings.getReplacedString(activity, StringIds.sync_prompt_message));
            alertDialog.setCancelable(false);
            // With showSyncNow true there is one OK button that schedules the sync; otherwise the
            // user picks between "sync now" and "later", and only "sync now" schedules it.
            if (showSyncNow) {
                alertDialog.setButton(AppStrings.getReplacedString(activity, StringIds.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SyncManager.getInstance().scheduleSurveySync(activity);
                                alertDialog = null;
                            }
                        });
            } else {
                alertDialog.setButton(AppStrings.getReplacedString(activity, StringIds.sync_now),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SyncManager.getInstance().scheduleSurveySync(activity);
                                alertDialog = null;
                            }
                        });
                alertDialog.setButton2(AppStrings.getReplacedString(activity, StringIds.later),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog = null;
                            }
                        });
            }
            alertDialog.show();
        }
    }

    public void showConfirm(final Activity activity, boolean closeApp) {
        if(progressDialog != null) {
            return;
        }

        if(isVisible() && alertDialog == null) {
            alertDialog = DialogUtils.createBuilder(activity).create();
            alertDialog.setTitle(AppStrings.getReplacedString(activity, StringIds.notice_title));
            alertDialog.setMessage(AppStrings.getReplacedString(activity, StringIds.confirm_message));
            // Unlike the other alerts this one can be cancelled with back or an outside tap, so
            // the cancel listener must also clear the field.
            alertDialog.setCancelable(true);
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Clears the field only if it still refers to this dialog, so cancelling an
                    // old dialog cannot drop a newer one.
                    if (alertDialog == dialog) {
                        alertDialog = null;
                    }
                }
            });
            alertDialog.setButton(AppStrings.getReplacedString(activity, StringIds.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog = null;
                        }
                    });
            alertDialog.show();
        }
    }

    public void showProgress(final Activity activity, SyncManager.SyncType syncType, DialogInterface.OnClickListener cancelListener) {
        // The progress dialog replaces any open alert instead of waiting for it.
        if(alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if(progressDialog == null) {
            SurveyLog.logDebug(DialogController.class, "Show alert dialog");
            progressDialog = ProgressDialogCompat.create(activity);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // There is no default branch, so a sync type not listed here leaves the title unset.
            switch (syncType) {
                case SyncSurveys:
                    progressDialog.setTitle(StringIds.sync_surveys_title);
                    break;
                case AutoUpload:
                    progressDialog.setTitle(StringIds.auto_upload_title);
                    break;
                case ManualUpload:
                    progressDialog.setTitle(StringIds.manual_upload_title);
                    break;
            }
            // Cannot be closed with back; the only exit is the Cancel button with the caller's
            // listener, or dismiss().
            progressDialog.setCancelable(false);
            progressDialog.setMessage("");
            progressDialog.setMax(1);
            progressDialog.setProgress(0);
            // Starts as a spinner with max 1 and progress 0 until updateProgress supplies real
            // counts.
            progressDialog.setIndeterminate(true);
            progressDialog.setButton(AppStrings.getReplacedString(activity, StringIds.cancel), cancelListener);
            progressDialog.show();
        }
    }

    /**
     * The message depends only on syncType: SyncSurveys gets the sync error text, every other type
     * the upload error text.
     */
    public void showError(final Activity activity, SyncManager.SyncType syncType, SurveyErrors.SurveyException error) {
        if(syncType == SyncManager.SyncType.SyncSurveys) {
            showTitledMessage(activity, StringIds.error_title, AppStrings.getReplacedString(activity, StringIds.sync_error_message));
        } else {
            showTitledMessage(activity, StringIds.error_title, AppStrings.getReplacedString(activity, StringIds.upload_error_message));
        }
    }

    public void showSyncMessage(final Activity activity, SyncManager.SyncType syncType, final String message) {
        if(syncType == SyncManager.SyncType.SyncSurveys) {
            showTitledMessage(activity, StringIds.sync_title, message);
        } else {
            // Non-sync types get the error title for any message text.
            showTitledMessage(activity, StringIds.error_title, message);
        }
    }

    public void updateMessage(String message) {
        if(progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * A max of 0 means the total is unknown and returns the dialog to a spinner; for example max 5
     * and progress 2 shows a bar two fifths full.
     */
    public void updateProgress(int max, int progress) {
        if(progressDialog != null) {
            if (max == 0) {
                progressDialog.setIndeterminate(true);
                progressDialog.setMax(1);
                progressDialog.setProgress(0);
            } else {
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(max);
                progressDialog.setProgress(progress);
            }
        }
    }

    /**
     * The alert reference is kept when hidden, so turning visible back on shows the same dialog
     * again.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if(alertDialog != null) {
            if(visible) {
                alertDialog.show();
            } else {
                alertDialog.dismiss();
            }
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Unlike showAlert, this skips the visible and existing-alert checks and assigns the field
     * directly.
     */
    public void showExactAlarmPermission(final Activity activity, final int requestCode) {
        if (progressDialog != null) {
            return;
        }

        // The exact alarm settings action exists only from Android 12 (S), so earlier versions
        // show nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        alertDialog = DialogUtils.createBuilder(activity).create();
        alertDialog.setTitle(AppStrings.getReplacedString(activity, StringIds.notice_title));
        alertDialog.setMessage(AppStrings.getReplacedString(activity, StringIds.exact_alarm_message));
        alertDialog.setCancelable(false);
        alertDialog.setButton(AppStrings.getReplacedString(activity, StringIds.open_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before leaving for settings so a later alert is not blocked
                        // after returning.
                        alertDialog = null;
                        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                        intent.putExtra("app_package", activity.getPackageName());
                        intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                        activity.startActivityForResult(intent, requestCode);
                    }
                });
        alertDialog.setButton2(AppStrings.getReplacedString(activity, StringIds.not_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog = null;
                    }
                });
        alertDialog.show();
    }


    /**
     * Like showExactAlarmPermission, this ignores the visible flag and any current alert.
     */
    public void showNotificationSettings(final Activity activity, final int requestCode) {
        if (progressDialog != null) {
            return;
        }
        alertDialog = DialogUtils.createBuilder(activity).create();
        alertDialog.setTitle(AppStrings.getReplacedString(activity, StringIds.notice_title));
        alertDialog.setMessage(AppStrings.getReplacedString(activity, StringIds.notification_permission_message));
        alertDialog.setCancelable(false);
        alertDialog.setButton(AppStrings.getReplacedString(activity, StringIds.open_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog = null;
                        Intent intent = new Intent();

                        // Above Android 7.1 (N_MR1) the package goes in the standard
                        // EXTRA_APP_PACKAGE extra; older versions get the "app_package" and
                        // "app_uid" extras with the same action.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                        } else {
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra("app_package", activity.getPackageName());
                            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                        }
                        activity.startActivityForResult(intent, requestCode);
                    }
                });
        alertDialog.setButton2(AppStrings.getReplacedString(activity, StringIds.not_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog = null;
                    }
                });
        alertDialog.show();
    }

    /**
     * Resolves the title string resource and defers to showAlert, so the same progress, visibility
     * and single-alert checks apply.
     */
    public void showTitledMessage(final Activity activity, int title, final String message) {
        showAlert(activity, AppStrings.getReplacedString(activity, title), message);
    }

    /**
     * Uses the status title for every sync type.
     */
    public void showSyncStatus(final Activity activity, SyncManager.SyncType syncType, final String message) {
        showTitledMessage(activity, StringIds.status_title, message);
    }
}
