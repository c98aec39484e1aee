package app.task;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import app.dialog.DialogUtils;
import app.dialog.ProgressDialogCompat;
import app.res.AppStrings;
import app.res.StringIds;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;

@SuppressLint({"HandlerLeak"})
public abstract class SurveyTask {
    private SurveyException lastError = null;
    private Context context;
    private String resultMessage = "";

    private Handler alertHandler;
    private String alertMessage;
    private String alertTitle;
    private boolean dialogDismissed;
    private Handler dismissHandler;
    private DialogStyle dialogStyle;
    private Integer currentProgress;
    private Handler maxHandler;
    private Integer maxProgress;
    private Handler messageHandler;
    private Handler progressHandler;
    private String progressMessage;
    private String progressTitle;
    private ProgressDialog progressDialog;
    private int savedMaxProgress;
    private int savedProgress;
    private AsyncTask<Void, Integer, TaskResult> taskRunner;
    private TaskListener listener;
    private boolean userConfirmed;

    public enum DialogStyle {
        None,
        SpinnerDialog,
        ProgressDialog
    }

    public interface TaskListener {
        void onException(SurveyTask surveyTask, SurveyException surveyException);

        void onFailure(SurveyTask surveyTask, String str);

        void onSuccess(SurveyTask surveyTask, String str);
    }

    public enum TaskResult {
        Success,
        Failure,
        Exception
    }

    protected abstract void cleanup();

    protected abstract TaskResult doWork() throws SurveyException;

    protected abstract void showStartDialog();

    public SurveyTask(Context context) {
        this.dialogStyle = DialogStyle.None;
        this.progressDialog = null;
        this.currentProgress = 0;
        this.maxProgress = 1;
        this.savedMaxProgress = 1;
        this.savedProgress = 0;
        this.progressTitle = "";
        this.progressMessage = "";
        this.listener = null;
        this.dismissHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SurveyTask.this.progressDialog.dismiss();
                SurveyTask.this.progressDialog = null;
                SurveyTask.this.createDialog();
            }
        };
        this.messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (SurveyTask.this.progressDialog != null) {
                    SurveyTask.this.progressDialog.setMessage(SurveyTask.this.progressMessage);
                }
            }
        };
        this.maxHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (SurveyTask.this.progressDialog != null) {
                    SurveyTask.this.progressDialog.setMax(SurveyTask.this.maxProgress.intValue());
                }
            }
        };
        this.progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (SurveyTask.this.progressDialog != null) {
                    SurveyTask.this.progressDialog.setProgress(SurveyTask.this.currentProgress.intValue());
                }
            }
        };
        this.alertHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (SurveyTask.this.progressDialog != null) {
                    SurveyTask.this.progressDialog.hide();
                }
                DialogUtils.showYesNoTextDialog(SurveyTask.this.getContext(), SurveyTask.this.alertTitle, SurveyTask.this.alertMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SurveyTask.this.userConfirmed = true;
                        SurveyTask.this.dialogDismissed = true;
                        SurveyTask.this.progressDialog.show();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SurveyTask.this.userConfirmed = false;
                        SurveyTask.this.dialogDismissed = true;
                        SurveyTask.this.progressDialog.show();
                    }
                });
            }
        };
        this.taskRunner = new AsyncTask<Void, Integer, TaskResult>() {
            @Override
            protected TaskResult doInBackground(Void... arg0) {
                try {
                    return SurveyTask.this.doWork();
                } catch (SurveyException err) {
                    SurveyTask.this.setError(err);
                    SurveyTask.this.cleanup();
                    return TaskResult.Exception;
                } catch (Exception fatalErr) {
                    SurveyTask.this.setError(new SurveyException(ErrorCode.SURVEYFATALERROR, fatalErr));
                    SurveyTask.this.cleanup();
                    return TaskResult.Exception;
                } catch (Throwable th) {
                    SurveyTask.this.setError(new SurveyException(ErrorCode.SURVEYFATALERROR, th));
                    SurveyTask.this.cleanup();
                    return TaskResult.Exception;
                }
            }

            @Override
            protected void onPostExecute(TaskResult result) {
                super.onPostExecute(result);
                SurveyTask.this.finish(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                SurveyTask.this.showStartDialog();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }
        };
        this.context = context;
        this.progressMessage = AppStrings.getReplacedString(context, StringIds.defaultProgressMessage);
    }

    public void start() {
        this.taskRunner.execute((Void[]) null);
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    protected void showDialog(DialogStyle style, int stringId) {
        showDialogWithText(style, AppStrings.getReplacedString(this.context, stringId));
    }

    protected void showDialogWithText(DialogStyle style, String text) {
        this.dialogStyle = style;
        this.progressTitle = text;
        if (this.progressDialog == null) {
            createDialog();
        } else {
            this.dismissHandler.sendMessage(this.dismissHandler.obtainMessage());
        }
    }

    private void createDialog() {
        switch (this.dialogStyle) {
            case SpinnerDialog:
                this.progressDialog = ProgressDialogCompat.create(this.context);
                this.progressDialog.setProgressStyle(0);
                this.progressDialog.setTitle(this.progressTitle);
                this.progressDialog.setCancelable(false);
                this.progressDialog.setMessage(this.progressMessage);
                this.progressDialog.show();
                return;
            case ProgressDialog:
                this.progressDialog = ProgressDialogCompat.create(this.context);
                this.progressDialog.setProgressStyle(1);
                this.progressDialog.setTitle(this.progressTitle);
                this.progressDialog.setCancelable(false);
                this.progressDialog.setMessage(this.progressMessage);
                this.progressDialog.setMax(this.maxProgress.intValue());
                this.progressDialog.show();
                return;
            default:
                return;
        }
    }

    protected void onFinished(TaskResult result) {
    }

    private void finish(TaskResult result) {
        onFinished(result);
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
            this.progressDialog = null;
        }

        if (this.listener != null) {
            switch (result) {
                case Exception:
                    this.listener.onException(this, this.lastError);
                    return;
                case Failure:
                    this.listener.onFailure(this, this.resultMessage);
                    return;
                case Success:
                    this.listener.onSuccess(this, this.resultMessage);
                    return;
                default:
                    return;
            }
        }
    }

    protected void setProgress(Integer progress) {
        this.currentProgress = progress;
        if (progress.intValue() <= this.maxProgress.intValue() && this.progressDialog != null) {
            this.progressHandler.sendMessage(this.progressHandler.obtainMessage());
        }
    }

    protected void pauseBriefly() {
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
    }

    protected void setProgressMessageRes(int stringId) {
        setProgressMessage(AppStrings.getReplacedString(this.context, stringId));
    }

    protected void setProgressMessageFormatted(int stringId, Object... args) {
        setProgressMessage(AppStrings.getFormattedString(this.context, stringId, args));
    }

    protected void setMaxProgress(Integer maxProgress) {
        this.maxProgress = maxProgress;
        if (this.progressDialog != null) {
            this.maxHandler.sendMessage(this.maxHandler.obtainMessage());
        }
    }

    protected void setProgressMessage(String progressMessage) {
        this.progressMessage = progressMessage;
        if (this.progressDialog != null) {
            this.messageHandler.sendMessage(this.messageHandler.obtainMessage());
        }
    }

    protected void setError(SurveyException err) {
        this.lastError = err;
    }

    protected void setResultMessageRes(int stringId) {
        this.resultMessage = AppStrings.getReplacedString(this.context, stringId);
    }

    protected void setResultMessageFormatted(int stringId, Object... args) {
        this.resultMessage = AppStrings.getFormattedString(this.context, stringId, args);
    }

    protected void setResultMessage(String message) {
        this.resultMessage = message;
    }

    protected void incrementProgress() {
        this.currentProgress = Integer.valueOf(this.currentProgress.intValue() + 1);
        if (this.currentProgress.intValue() > this.maxProgress.intValue()) {
            this.currentProgress = this.maxProgress;
        }
        setProgress(this.currentProgress);
    }

    protected void addProgress(int progress) {
        this.currentProgress = Integer.valueOf(this.currentProgress.intValue() + progress);
        setProgress(this.currentProgress);
    }

    protected void restoreProgress() {
        this.maxProgress = Integer.valueOf(this.savedMaxProgress);
        this.currentProgress = Integer.valueOf(this.savedProgress);
        if (this.progressDialog != null) {
            this.progressHandler.sendMessage(this.progressHandler.obtainMessage());
        }
    }

    protected void saveProgress() {
        this.savedMaxProgress = this.maxProgress.intValue();
        this.savedProgress = this.currentProgress.intValue();
    }

    protected Context getContext() {
        return this.context;
    }
}
