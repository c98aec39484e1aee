/*
 * Builds the complete result HTML for one survey result, either synchronously through buildHtml or
 * on a background AsyncTask that reports through a listener. buildHtml fills the base template
 * with the header, the details section and the per-page items, concatenated in the order the
 * repository returns them. The loader keeps a running flag, set in onPreExecute and cleared in
 * onPostExecute, and an aborted flag set by cancel. When a listener is set, it receives one of
 * succeeded, failed or aborted.
 */
package app.survey2;

import android.content.Context;
import android.os.AsyncTask;

import app.data.ScreenResultRepository;
import app.data.SurveyLoader;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import survey.model.Response;
import survey.model.SurveyEntry;
import survey.model.SurveyResult;

public class ResultLoader {
    private Context context;
    private SurveyResult survey;
    private ResultLoadListener listener = null;
    private boolean running = false;
    private boolean aborted = false;
    private boolean includeUnanswered = false;

    public ResultLoader(Context context, SurveyResult survey, boolean includeUnanswered) {
        this.context = context;
        this.survey = survey;
        this.includeUnanswered = includeUnanswered;
    }

    /**
     * The base template must take three %s arguments: header, survey details, then the items.
     * includeUnanswered is passed on as getItemHtml's hiding flag.
     */
    public static String buildHtml(Context context, SurveyResult survey, boolean includeUnanswered) throws SurveyException {
        SurveyEntry surveyInfo = SurveyLoader.findById(context, survey.getSurveyId());
        String html = HtmlFragments.getBaseHtml(context);
        String surveyHeader = ResultHtmlBuilder.getSurveyHeaderHtml(context, surveyInfo);
        String surveyInfoItem = ResultHtmlBuilder.getSurveyInfoHtml(context, surveyInfo, survey);
        Response[] pages = ScreenResultRepository.listForResult(context, survey);
        int count = pages.length;
        String allScreenHtml = "";
        for (int i = 0; i < count; i++) {
            allScreenHtml += ResultHtmlBuilder.getItemHtml(context, surveyInfo, pages[i], includeUnanswered);
        }

        try {
            return String.format(html, surveyHeader, surveyInfoItem, allScreenHtml);
        } catch (Exception ex) {
            throw new SurveyException(ErrorCode.UNDEFINEDERROR, ex);
        }
    }

    private AsyncTask<Void, Integer, LoadOutcome> task;

    /**
     * start creates a fresh task each time because an AsyncTask instance can be executed only
     * once.
     */
    private AsyncTask<Void, Integer, LoadOutcome> createTask() {
        return new AsyncTask<Void, Integer, LoadOutcome>() {
        private SurveyException error;
        private String html;

        protected LoadOutcome doInBackground(Void... params) {
            html = "";
            // aborted is checked only here, so a cancel that arrives after this point does not
            // stop the build, and the outcome is still reported as Success.
            if (aborted) return LoadOutcome.Abort;

            try {
                html = buildHtml(context, survey, includeUnanswered);
            } catch (SurveyException ex) {
                error = ex;
                return LoadOutcome.Failure;
            }

            return LoadOutcome.Success;
        }

        protected void onPostExecute(LoadOutcome outcome) {
            super.onPostExecute(outcome);
            // running is cleared before the listener check, so isRunning turns false even when no
            // listener is attached.
            running = false;
            if (listener == null) return;

            switch(outcome) {
                case Success:
                    listener.onSucceeded(html);
                    break;

                case Failure:
                    listener.onFailed(error);
                    break;

                case Abort:
                    listener.onAborted();
                    break;
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
        }
    };
    }

    /**
     * Calls made while a task is running are ignored. aborted is cleared so a loader that was
     * cancelled earlier can run again.
     */
    public void start() {
        if (running) return;
        aborted = false;
        task = createTask();
        task.execute();
    }

    public void cancel() {
        aborted = true;
    }

    public void release() {

    }

    public boolean isRunning() { return running; }

    public void setListener(ResultLoader.ResultLoadListener listener) { this.listener = listener; }


    // Private enumerations
    private enum LoadOutcome {
        Success,
        Failure,
        Abort
    }

    // Public interfaces
    public interface ResultLoadListener {
        public void onSucceeded(String html);
        public void onFailed(SurveyException error);
        public void onAborted();
    }

}
