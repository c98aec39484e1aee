package app.task;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

import app.res.StringIds;
import app.res.SurveyErrors.SurveyException;

import com.teltaria.engine.service.SyncManager;
import com.teltaria.engine.service.SyncManager.SyncStatus;
import com.teltaria.engine.service.SyncManager.SyncType;

/**
 * Downloads the device's surveys now, as the survey sync does, and finishes when the sync has finished:
 * the sign-in that leads straight to the survey waits on it.
 */
public class SurveyDownloadTask extends SurveyTask {

    private final CountDownLatch finished = new CountDownLatch(1);
    private boolean success;
    private String title;
    private SurveyException error;

    private final SyncManager.SyncListener syncListener = new SyncManager.SyncListener() {
        public void onAttached(SyncStatus status) {
        }

        public void onError(SyncType type, SurveyException exception) {
            if (type == SyncType.SyncSurveys) {
                error = exception;
            }
        }

        public void onDescriptionChanged(SyncStatus status) {
            if (status.type == SyncType.SyncSurveys) {
                setProgressMessage(status.description);
            }
        }

        public void onProgressChanged(SyncStatus status) {
        }

        public void onFinished(SyncType type, boolean ok, String message) {
            if (type == SyncType.SyncSurveys) {
                success = ok;
                title = message;
                finished.countDown();
            }
        }

        public void onDetached() {
        }

        public void onCancelled(SyncType type) {
            if (type == SyncType.SyncSurveys) {
                finished.countDown();
            }
        }

        public void onStarted(SyncStatus status) {
        }
    };

    public SurveyDownloadTask(Context context) {
        super(context);
    }

    @Override
    protected void showStartDialog() {
        showDialog(DialogStyle.SpinnerDialog, StringIds.sync_surveys_title);
    }

    @Override
    protected TaskResult doWork() throws SurveyException {
        SyncManager manager = SyncManager.getInstance();
        manager.addListener(syncListener);
        try {
            manager.scheduleSurveySync(getContext());
            finished.await();
        } catch (InterruptedException e) {
            return TaskResult.Failure;
        } finally {
            manager.removeListener(syncListener);
        }
        if (error != null) {
            throw error;
        }
        setResultMessage(title);
        return success ? TaskResult.Success : TaskResult.Failure;
    }

    @Override
    protected void cleanup() {
    }
}
