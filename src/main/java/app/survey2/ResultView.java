/*
 * A full-screen overlay that shows a survey result as HTML in a WebView and offers close, continue
 * and email actions. The constructor inflates the layout and wires up a ResultLoader; bind
 * attaches the host activity, reads the email settings and installs the view as the overlay; show2
 * starts loading. bind must therefore run before any button or loader callback touches the
 * activity. Closing removes the overlay and tells the ResultClosedListener whether to reset. A
 * button pressed during a load cancels the loader, and the close is then carried out in onAborted
 * if the load ends as aborted.
 */
package app.survey2;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.data.SurveyLoader;
import app.dialog.DialogUtils;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors;
import app.res.SurveyErrors.SurveyException;
import app.task.EmailPdfTask;
import app.task.PdfExporter;
import app.task.SurveyTask;
import app.task.SurveyTask.TaskListener;

import capture.CaptureListener;

import com.teltaria.engine.activity.SurveyHost;
import com.teltaria.engine.widget.SurveyEngineButton;

import survey.model.SurveyEntry;
import survey.model.SurveyResult;
import survey.model.SurveySetting;

import java.io.File;

@SuppressLint("ViewConstructor")
public class ResultView extends FrameLayout {
    private SurveyHost activity = null;
    private SurveyResult survey;
    private ResultLoader htmlLoader;

    private View progressView;
    private WebView webView;
    private SurveyEngineButton continueButton;
    private SurveyEngineButton closeButton;
    private SurveyEngineButton emailButton;

    private ResultClosedListener resultClosedListener = null;
    private PdfExporter emailSender;
    private SurveySetting triggerEmailSetting;
    private SurveySetting emailAddressesSetting;
    private SurveySetting deviceEmailSetting;

    public ResultView(Context context, SurveyResult survey) {
        super(context);
        this.survey = survey;
        View.inflate(getContext(), LayoutIds.resultView, this);

        closeButton = (SurveyEngineButton)findViewById(ResourceIds.resultCloseButton);
        closeButton.setOnClickListener(finishClickListener);

        continueButton = (SurveyEngineButton)findViewById(ResourceIds.resultContinueButton);
        continueButton.setOnClickListener(continueClickListener);

        emailButton = (SurveyEngineButton)findViewById(ResourceIds.resultEmailButton);
        emailButton.setOnClickListener(sendClickListener);

        webView = (WebView)findViewById(ResourceIds.resultWebView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Returning true consumes long presses so they are not handled any further.
        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        webView.setLongClickable(false);
        progressView = findViewById(ResourceIds.resultProgress);

        // The loader is created with includeUnanswered false, so getItemHtml never hides empty
        // items in this view.
        htmlLoader = new ResultLoader(context, survey, false);
        htmlLoader.setListener(resultCallback);
    }

    /**
     * Drops the view and listener references and detaches the loader's listener, so a load that
     * finishes later reports to no one. An export already in progress keeps emailPdfCallback,
     * which checks emailButton for null and returns early.
     */
    public void release() {
        progressView = null;
        webView = null;
        continueButton = null;
        closeButton = null;
        emailButton.setOnClickListener(null);
        sendClickListener = null;
        emailButton = null;
        htmlLoader.setListener(null);
        resultCallback = null;
        htmlLoader.release();
        htmlLoader = null;
        if(emailSender != null) {
            emailSender = null;
        }
    }

    /**
     * Must be called after construction and before release. The progress view stays visible until
     * onSucceeded hides it.
     */
    public void show2() {
        progressView.setVisibility(View.VISIBLE);
        htmlLoader.start();
    }


    // Activity interface
    public void bind(SurveyHost activity) {
        this.activity = activity;
        triggerEmailSetting = activity.getSurveyController().findTheme(SurveySetting.Key.AllowDeviceTriggerEmailResult);
        emailAddressesSetting = this.activity.getSurveyController().findTheme(SurveySetting.Key.EmailResultAddresses);
        deviceEmailSetting = this.activity.getSurveyController().findTheme(SurveySetting.Key.AllowDeviceEmailResult);

        if(triggerEmailSetting != null && triggerEmailSetting.getBooleanValue()) {
            emailButton.setVisibility(VISIBLE);
        }
        else if(deviceEmailSetting != null && deviceEmailSetting.getBooleanValue()) {
            emailButton.setVisibility(VISIBLE);
        }
        else {
            emailButton.setVisibility(INVISIBLE);
        }

        this.activity.setOverlayView(this, closeListener);
    }


    // Event listeners
    private boolean closeWhenDone = false;
    private boolean emailWhenDone = false;

    private CaptureListener closeListener = new CaptureListener() {
        @Override
        public void onCancel() {
            activity.setOverlayView(null, null);
            if(resultClosedListener != null) {
                resultClosedListener.onClosed(true);
            }
        }
    };

    /**
     * Close reports reset true. During a load it only cancels and sets closeWhenDone; otherwise it
     * removes the overlay at once.
     */
    private OnClickListener finishClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(htmlLoader.isRunning()) {
                closeWhenDone = true;
                emailWhenDone = false;
                htmlLoader.cancel();
            }
            else {
                activity.setOverlayView(null, null);
                if(resultClosedListener != null) {
                    resultClosedListener.onClosed(true);
                }
            }
        }
    };

    /**
     * Works like close but reports reset false. During a load it sets emailWhenDone, so onAborted
     * closes and passes closeWhenDone, which is false.
     */
    private OnClickListener continueClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(htmlLoader.isRunning()) {
                closeWhenDone = false;
                emailWhenDone = true;
                htmlLoader.cancel();
            }
            else {
                activity.setOverlayView(null, null);
                if(resultClosedListener != null) {
                    resultClosedListener.onClosed(false);
                }
            }
        }
    };

    /**
     * The button stays disabled until the chosen sender's callback re-enables it. Trigger email is
     * checked first, in the same order as in bind.
     */
    private OnClickListener sendClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            emailButton.setEnabled(false);
            if(triggerEmailSetting != null && triggerEmailSetting.getBooleanValue()) {
                SurveyTask task = new EmailPdfTask(getContext(), survey);
                task.setListener(emailTextCallback);
                task.start();
            }
            else if(deviceEmailSetting != null && deviceEmailSetting.getBooleanValue()) {
                emailSender = new PdfExporter(getContext(), survey);
                emailSender.setListener(emailPdfCallback);
                emailSender.start();
            }
        }
    };

    private ResultLoader.ResultLoadListener resultCallback = new ResultLoader.ResultLoadListener() {
        @Override
        public void onSucceeded(String html) {
            progressView.setVisibility(View.GONE);
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }

        @Override
        public void onFailed(SurveyException error) {
            SurveyErrors.showErrorDialog(activity.getActivity(), error, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.setOverlayView(null, null);
                    if(resultClosedListener != null) {
                        resultClosedListener.onClosed(false);
                    }
                }
            });
        }

        @Override
        public void onAborted() {
            if(closeWhenDone || emailWhenDone) {
                activity.setOverlayView(null, null);
                if(resultClosedListener != null) {
                    resultClosedListener.onClosed(closeWhenDone);
                }
            }
        }
    };

    /**
     * Callbacks for the EmailPdfTask path: each outcome shows a dialog and then re-enables the
     * email button.
     */
    private TaskListener emailTextCallback = new TaskListener() {
        @Override
        public void onSuccess(SurveyTask task, String message) {
            DialogUtils.showMessage(getContext(), StringIds.resultEmailedTitle, StringIds.resultEmailedMessage);
            emailButton.setEnabled(true);
        }

        @Override
        public void onFailure(SurveyTask task, String message) {
            DialogUtils.showMessageText(getContext(), StringIds.resultEmailErrorTitle, message);
            emailButton.setEnabled(true);
        }

        @Override
        public void onException(SurveyTask task, SurveyException error) {
            SurveyErrors.showError(getContext(), error);
            emailButton.setEnabled(true);
        }
    };

    /**
     * Callbacks for the PdfExporter path. Each one returns early once release has cleared
     * emailButton.
     */
    private TaskListener emailPdfCallback = new TaskListener() {
        @Override
        public void onSuccess(SurveyTask task, String message) {
            if(emailButton == null) return;
            // emailSender is still set at this point, because release clears emailButton before
            // emailSender and that would have caused the early return above.
            File file = emailSender.getFile();
            SurveyEntry survey;

            try {
                survey = SurveyLoader.findById(getContext(), ResultView.this.survey.getSurveyId());
            } catch (SurveyException ex) {
                ex.printStackTrace();
                return;
            }

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");

            // Adds a single recipient: the setting's whole value as one address string.
            if(emailAddressesSetting != null) {
                String[] tos = { emailAddressesSetting.getValue() };
                emailIntent.putExtra(Intent.EXTRA_EMAIL, tos);
            }

            // Shares the exported file as a FileProvider content URI whose authority comes from a
            // string resource, so the mail app reads it through the provider rather than through a
            // file path.
            Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getResources().getString(StringIds.fileProviderAuthority),
                    file);

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Formly survey result for " + survey.getTitle());
            emailIntent.putExtra(Intent.EXTRA_TEXT, "See PDF attachments");
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

            // If no app can handle the chooser, a short toast is shown instead of letting the
            // exception propagate.
            try {
                getContext().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }

            emailSender = null;
            emailButton.setEnabled(true);
        }

        @Override
        public void onFailure(SurveyTask task, String message) {
            if(emailButton == null) return;
            DialogUtils.showMessageText(getContext(), StringIds.resultEmailErrorTitle, message);
            emailSender = null;
            emailButton.setEnabled(true);
        }

        @Override
        public void onException(SurveyTask task, SurveyException error) {
            if(emailButton == null) return;
            SurveyErrors.showError(getContext(), error);
            emailSender = null;
            emailButton.setEnabled(true);
        }
    };


    // Accessor methods
    public void setOnResultViewClosedListener(ResultClosedListener listener) { this.resultClosedListener = listener; }


    // Public interface
    public interface ResultClosedListener {
        public void onClosed(boolean reset);
    }
}
