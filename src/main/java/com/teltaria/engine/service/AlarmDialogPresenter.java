/*
 * Bridges sync events to a progress dialog. SyncManager calls the SyncListener methods, possibly
 * off the main thread, and each one posts its work to the activity's UI thread before touching the
 * DialogController. Status updates for the AutoUpload type are dropped unless allowAutoUpload was
 * set. Error, finish and cancel outcomes first release the sync through SyncCallback and dismiss
 * the dialog. When a PresenterListener is set, error and finish outcomes go to it instead of the
 * view, while cancel notifies it as well; the dialog's button cancels the work, and repeated
 * presses force the dialog closed.
 */
package com.teltaria.engine.service;

import android.app.Activity;
import android.content.DialogInterface;

import app.dialog.DialogController;
import app.res.SurveyErrors;
import app.res.SurveyLog;

import com.teltaria.engine.activity.AdminActivity;

public class AlarmDialogPresenter implements SyncManager.SyncListener
{
    /**
     * Hooks back into the owner: release is called on each outcome and when progress is first
     * shown, and onSyncStarted only after a successful SyncSurveys finish with no listener set.
     */
    public interface SyncCallback
    {
        public void release();

        public void onSyncStarted(SyncManager.SyncType type);
    }

    /**
     * Optional receiver of outcomes; once set through setListener it takes over error and finish
     * reporting from the view.
     */
    public interface PresenterListener
    {
        void onError(SyncManager.SyncType type, SurveyErrors.SurveyException ex);

        void onFinished(SyncManager.SyncType type, boolean success, String message);

        void onCancelled();
    }

    private final Activity activity;
    private final DialogController view;
    /**
     * When false, events whose type is AutoUpload fail isAllowed, so those syncs run without any
     * dialog updates or result messages.
     */
    private final boolean allowAutoUpload;
    private final SyncCallback syncCallback;
    private PresenterListener listener;
    /**
     * Presses of the dialog button since a progress dialog was last shown; reset each time the
     * dialog is shown again.
     */
    private int clickCount = 0;

    public AlarmDialogPresenter(Activity syncOwner, DialogController view, boolean allowAutoUpload, SyncCallback syncCallback)
    {
        this.activity = syncOwner;
        this.view = view;
        this.syncCallback = syncCallback;
        this.allowAutoUpload = allowAutoUpload;
        this.listener = null;
    }

    /**
     * Both e and ex carry the same exception from onError; with a null exception the sync is still
     * released and the dialog dismissed, but nothing is reported.
     */
    private void handleError(SurveyErrors.SurveyException e, SyncManager.SyncType type, SurveyErrors.SurveyException ex)
    {
        releaseSync();
        dismiss();

        if (e != null && isAllowed(type))
        {
            if (this.listener != null)
            {
                listener.onError(type, ex);
            } else
            {
                view.showError(activity, type, ex);
            }
        }
    }

    /**
     * Shows the dialog for a newly started sync with a fresh click count, then releases the sync
     * callback.
     */
    private void showProgressFor(SyncManager.SyncStatus status)
    {
        resetClickCount();
        view.showProgress(activity, status.type, clickListener);
        releaseSync();
    }

    private void finishCancelled()
    {
        releaseSync();
        dismiss();
        if (this.listener != null)
        {
            listener.onCancelled();
        }
    }

    /**
     * Release failures are logged instead of thrown, so the dismiss and listener steps that follow
     * it in each outcome path still run.
     */
    private void releaseSync()
    {
        try
        {
            syncCallback.release();
        } catch (Exception e)
        {
            SurveyLog.logException(AdminActivity.class, e);
        }
    }

    /**
     * Used when attaching to a sync that is already running: the dialog is rebuilt and primed with
     * the current progress, and the description is applied only when one exists.
     */
    private void showSyncProgress(SyncManager.SyncType type, int max, int val, String message)
    {
        resetClickCount();
        view.showProgress(activity, type, clickListener);
        updateProgress(max, val);
        if (message != null)
        {
            updateMessage(message);
        }
    }

    /**
     * Without a listener, a SyncSurveys result is shown only on success, followed by
     * syncCallback.onSyncStarted, and a failed SyncSurveys shows nothing; other allowed types show
     * the status on success and the message on failure.
     */
    private void handleFinished(SyncManager.SyncType type, boolean success, String resourceId)
    {
        releaseSync();
        dismiss();

        if (this.listener != null)
        {
            listener.onFinished(type, success, resourceId);
        } else
        {
            if (isAllowed(type))
            {
                if (type == SyncManager.SyncType.SyncSurveys)
                {
                    if (success)
                    {
                        view.showSyncStatus(activity, type, resourceId);

                        syncCallback.onSyncStarted(type);
                    }
                } else
                {
                    if (success)
                    {
                        view.showSyncStatus(activity, type, resourceId);
                    } else
                    {
                        view.showSyncMessage(activity, type, resourceId);
                    }
                }
            }
        }
    }

    /**
     * Every press asks SyncManager to cancel, but the dialog stays open until the fourth press
     * since the last reset: presses 1 to 3 only request cancellation, and press 4 makes clickCount
     * 4 > 3, which dismisses and tells any listener it was cancelled.
     */
    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // cancel work
            SyncManager.getInstance().cancelWork(activity);

            // increment the number of clicks
            clickCount++;
            if (clickCount > 3)
            {
                // user clicked too many times, kill dialog
                dismiss();
                if (listener != null)
                {
                    listener.onCancelled();
                }
            }
        }
    };

    private void resetClickCount()
    {
        clickCount = 0;
    }

    /**
     * Example: AutoUpload with allowAutoUpload false gives false; every other type gives true
     * whatever the flag.
     */
    private boolean isAllowed(SyncManager.SyncType forType)
    {
        // if not an auto upload .. or auto upload is allowed .. then show this message
        return forType != SyncManager.SyncType.AutoUpload || allowAutoUpload;
    }

    private void updateMessage(String message)
    {
        this.view.updateMessage(message);
    }

    private void updateProgress(int max, int current)
    {
        this.view.updateProgress(max, current);
    }

    private void dismiss()
    {
        this.view.dismiss();
    }

    /**
     * Passing null falls back to the dialog view for errors and results; the handlers read this
     * field on the UI thread.
     */
    public void setListener(PresenterListener listener)
    {
        this.listener = listener;
    }

    // SyncListener interface
    @Override
    public void onError(SyncManager.SyncType type, SurveyErrors.SurveyException ex)
    {
        // handle on the ui thread
        activity.runOnUiThread(() -> handleError(ex, type, ex));
    }

    @Override
    public void onFinished(SyncManager.SyncType type, boolean success, String resultMessage)
    {
        // handle on the ui thread
        activity.runOnUiThread(() -> handleFinished(type, success, resultMessage));
    }

    /**
     * Only dismisses: unlike the cancel and finish paths, it neither releases the sync nor
     * notifies the listener.
     */
    @Override
    public void onDetached()
    {
        // handle on the ui thread
        activity.runOnUiThread(() -> dismiss());
    }

    @Override
    public void onCancelled(SyncManager.SyncType type)
    {
        // handle on the ui thread
        activity.runOnUiThread(() -> finishCancelled());
    }

    /**
     * The status fields are read into locals on the calling thread, so the posted update uses the
     * values as they were at this callback.
     */
    @Override
    public void onAttached(SyncManager.SyncStatus status)
    {
        if (status != null)
        {
            // filter using allowed
            if (isAllowed(status.type))
            {
                // handle on the ui thread
                SyncManager.SyncType type = status.type;
                int max = status.progressMax;
                int val = status.progressCurrent;
                String message = status.description;
                activity.runOnUiThread(() -> showSyncProgress(type, max, val, message));
            }
        }
    }

    @Override
    public void onDescriptionChanged(SyncManager.SyncStatus status)
    {
        if (status != null)
        {
            // filter using allowed
            if (isAllowed(status.type))
            {
                // handle on the ui thread
                String message = status.description;
                activity.runOnUiThread(() -> updateMessage(message));
            }
        }
    }

    @Override
    public void onProgressChanged(SyncManager.SyncStatus status)
    {
        if (status != null)
        {
            // filter using allowed
            if (isAllowed(status.type))
            {
                // handle on the ui thread
                int max = status.progressMax;
                int val = status.progressCurrent;
                activity.runOnUiThread(() -> updateProgress(max, val));
            }
        }
    }

    /**
     * Unlike the other status callbacks, the whole status object is handed to the UI thread, and
     * its type is read there.
     */
    @Override
    public void onStarted(SyncManager.SyncStatus status)
    {
        if (status != null)
        {
            // filter using allowed
            if (isAllowed(status.type))
            {
                // handle on the ui thread
                activity.runOnUiThread(() -> showProgressFor(status));
            }
        }
    }
}
