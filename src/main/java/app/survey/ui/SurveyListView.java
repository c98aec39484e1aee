/*
 * Shows a table of saved survey results and, when one is tapped, a review of that result in a web
 * view. showSurveys loads the entries and stored results, keeps only results with a matching
 * entry, and adds one clickable row for each after the table's first row. A row click starts a
 * ResultLoader whose listener either fills the web view or restores the list. The back and close
 * buttons cancel a running load, and with no load pending they report to the
 * ResultReviewClosedListener. Panel, button and loader state is shared by these listeners, and
 * release tears it down.
 */
package app.survey.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.data.SurveyLoader;
import app.data.SurveyResultStore;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors;
import app.survey2.ResultLoader;
import app.survey2.ResultView;

import com.teltaria.engine.widget.SurveyEngineButton;
import com.teltaria.engine.widget.SurveyEngineTextView;

import survey.model.SurveyEntry;
import survey.model.SurveyResult;

public class SurveyListView extends FrameLayout {
    /**
     * Set after a successful fill so that later calls remove the old rows first.
     */
    private boolean populated = false;
    /**
     * showSurveys resets this to null, and the touch listener skips highlighting for this row.
     */
    private TableRow focusRow = null;
    /**
     * The row drawn with the pressed background between a touch down and its up or cancel.
     */
    private TableRow pressedRow = null;

    private LinearLayout resultsPanel;
    private RelativeLayout reviewPanel;
    private WebView webView;

    private View loadingView;
    private SurveyEngineButton backButton, closeButton, nextButton;
    private TableLayout rowTable;

    private ResultView reviewView = null;
    /**
     * Non-null while a review is loading or shown; its presence changes what the back, close and
     * row click listeners do.
     */
    private ResultLoader reviewLoader = null;
    private ResultReviewClosedListener closeListener = null;

    private Drawable normalRowBackground, alternateRowBackground, pressedRowBackground;
    private Drawable arrowDrawable;

    public SurveyListView(Context context) {
        super(context);
        inflate(context, LayoutIds.E, this);

        resultsPanel = (LinearLayout) findViewById(ResourceIds.P1);
        reviewPanel = (RelativeLayout) findViewById(ResourceIds.J1);

        normalRowBackground = context.getResources().getDrawable(DrawableIds.w);
        alternateRowBackground = context.getResources().getDrawable(DrawableIds.x);
        pressedRowBackground = context.getResources().getDrawable(DrawableIds.y);
        arrowDrawable = context.getResources().getDrawable(DrawableIds.v);

        rowTable = (TableLayout) findViewById(ResourceIds.O1);

        backButton = (SurveyEngineButton) findViewById(ResourceIds.K1);
        backButton.setOnClickListener(backClickListener);
        backButton.setVisibility(View.INVISIBLE);

        closeButton = (SurveyEngineButton) findViewById(ResourceIds.L1);
        closeButton.setOnClickListener(closeClickListener);
        closeButton.setText(StringIds.b2);

        nextButton = (SurveyEngineButton) findViewById(ResourceIds.Q1);

        nextButton.setVisibility(View.GONE);

        webView = (WebView) findViewById(ResourceIds.N1);
        // Zoom controls, overview mode and a wide viewport let a wide review page open zoomed out
        // to fit and then be zoomed in.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // The listener consumes the long click and long clicks are disabled, so a long press never
        // reaches the web view's own handling.
        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);

        loadingView = findViewById(ResourceIds.M1);
    }

    /**
     * Linear scan: a result counts when some entry's start time equals surveyId and its end time
     * equals respondentId; an empty array gives false.
     */
    private static boolean hasResponse(SurveyEntry[] entries, long surveyId, long respondentId) {
        for (SurveyEntry surv : entries) {
            if (surv.getStartTime() == surveyId && surv.getEndTime() == respondentId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels and drops any pending review load, then nulls the row drawables, callback, panels
     * and buttons. After this call the view should not be filled or clicked again, because those
     * handlers dereference the nulled fields.
     */
    public void release() {
        if (reviewLoader != null) {
            reviewLoader.cancel();
            reviewLoader.release();
            reviewLoader = null;
        }
        normalRowBackground = null;
        alternateRowBackground = null;
        pressedRowBackground = null;
        arrowDrawable = null;

        if (reviewLoader != null) {
            reviewLoader.setListener(null);
            reviewLoader.release();
            reviewLoader = null;
        }
        reviewCallback = null;

        resultsPanel = null;
        reviewPanel = null;

        closeButton.setOnClickListener(null);
        closeButton = null;

        backButton.setOnClickListener(null);
        backButton = null;
    }

    public void showSurveys(SurveyResult focus) {

        // Remove the rows left from a previous call, keeping the first row
        if (populated) {
            int count = rowTable.getChildCount();

            if (count > 1) {
                // Index 1 is removed count minus one times because each removal shifts the next
                // row down; with 5 children, 4 removals leave only row 0.
                for (int i = 1; i < count; i++) {
                    rowTable.removeViewAt(1);
                }
            }
        }

        // Fill the list with the results that have a matching entry
        SurveyEntry[] resultEntries;
        SurveyResult[] resultData;
        boolean alternate = true;

        // If either load throws, the method returns with the old rows already removed and
        // populated left unchanged.
        try {
            resultEntries = SurveyLoader.loadAll(getContext());
            resultData = SurveyResultStore.loadResults(getContext(), 50, true);
        } catch (SurveyErrors.SurveyException e) {
            return;
        }

        focusRow = null;

        // A supplied focus result gets its own row first, always with the normal background, and
        // clears alternate. As a result, the first listed result after it gets the alternate
        // background; without a focus result, the first gets the normal one.
        if (focus != null) {
            TableRow row = (TableRow) View.inflate(getContext(), LayoutIds.D0, null);
            row.setTag(focus);

            ((ImageView) row.findViewById(ResourceIds.i2)).setImageResource(DrawableIds.u);

            row.setOnClickListener(rowClickListener);
            row.setOnTouchListener(rowTouchListener);

            SurveyEngineTextView text = (SurveyEngineTextView) row.findViewById(ResourceIds.j2);
            text.setText(focus.getEndTime().toLocaleString());
            text.setCompoundDrawables(null, null, arrowDrawable, null);

            row.setBackgroundDrawable(normalRowBackground);
            rowTable.addView(row);
            alternate = false;
        }

        // Results without a matching entry are skipped and do not flip alternate, so striping runs
        // only over the rows shown.
        for (SurveyResult result : resultData) {
            boolean found = hasResponse(resultEntries, result.getSurveyId(), result.getRespondentId());

            if (found) {
                TableRow row = (TableRow) View.inflate(getContext(), LayoutIds.D0, null);
                row.setTag(result);

                ((ImageView) row.findViewById(ResourceIds.i2)).setImageResource(DrawableIds.u);

                row.setOnClickListener(rowClickListener);
                row.setOnTouchListener(rowTouchListener);

                SurveyEngineTextView text = (SurveyEngineTextView) row.findViewById(ResourceIds.j2);
                text.setText(result.getEndTime().toLocaleString());
                text.setCompoundDrawables(null, null, arrowDrawable, null);

                if (alternate) {
                    row.setBackgroundDrawable(normalRowBackground);
                } else {
                    row.setBackgroundDrawable(alternateRowBackground);
                }

                alternate = !alternate;
                rowTable.addView(row);
            }
        }

        if (focusRow != null) {
            focusRow.requestFocus();
        }

        populated = true;
    }

    private OnClickListener rowClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Any earlier review view is released before the new row is handled.
            if (reviewView != null) {
                reviewView.release();
                reviewView = null;
            }

            TableRow selected = (TableRow) view;

            if (selected != null) {
                SurveyResult result = (SurveyResult) selected.getTag();

                if (result == null) {
                    return;
                }

                // A tap while a loader exists only cancels and drops it and returns; the tapped
                // result is not opened until a later tap.
                if (reviewLoader != null) {
                    reviewLoader.cancel();
                    reviewLoader.release();
                    reviewLoader = null;
                    return;
                }

                // Switches to review mode: the spinner and review panel are shown, the list is
                // hidden, back is shown and close is hidden. reviewCallback or the back button
                // switches the view back.
                loadingView.setVisibility(View.VISIBLE);
                reviewPanel.setVisibility(View.VISIBLE);
                resultsPanel.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.INVISIBLE);

                reviewLoader = new ResultLoader(getContext(), result, true);
                reviewLoader.setListener(reviewCallback);
                reviewLoader.start();
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private OnTouchListener rowTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            TableRow row = (TableRow) v;

            // Touches on focusRow are left alone. Returning false in every case lets the click
            // listener still receive the tap.
            if (row == focusRow) {
                return false;
            }

            // On down, the row is drawn pressed and its h2 child hidden. On up or cancel, the
            // background is chosen from the row's current table index, with an even index giving
            // the alternate background (the row at index 2 gets alternateRowBackground), and the
            // child is shown again.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressedRow = row;
                pressedRow.setBackgroundDrawable(pressedRowBackground);
                ((LinearLayout) pressedRow.findViewById(ResourceIds.h2)).setVisibility(View.INVISIBLE);
                pressedRow.postInvalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (pressedRow != null) {
                    int pos = rowTable.indexOfChild(pressedRow);

                    pressedRow.setBackgroundDrawable(pos % 2 == 0 ? alternateRowBackground : normalRowBackground);
                    ((LinearLayout) pressedRow.findViewById(ResourceIds.h2)).setVisibility(View.VISIBLE);
                    pressedRow.postInvalidate();
                    pressedRow = null;
                }
            }

            return false;
        }
    };

    private ResultLoader.ResultLoadListener reviewCallback = new ResultLoader.ResultLoadListener() {
        @Override
        public void onAborted() {
            // Restores the state from before the load: list visible, spinner and review panel
            // hidden, back hidden, close shown.
            resultsPanel.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            reviewPanel.setVisibility(View.GONE);
            backButton.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSucceeded(String html) {
            // The review panel stays visible and the HTML is loaded as UTF-8 text/html with no
            // base URL.
            loadingView.setVisibility(View.GONE);
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }

        @Override
        public void onFailed(SurveyErrors.SurveyException exception) {
            // The list is restored only when the user clicks in the error dialog, not at the
            // moment the failure is reported.
            SurveyErrors.showErrorDialog(getContext(), exception, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultsPanel.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    reviewPanel.setVisibility(View.GONE);
                    backButton.setVisibility(View.INVISIBLE);
                    closeButton.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    private OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back works as in-view navigation while a loader exists: it cancels, restores the
            // list and drops the loader. Otherwise it reports closing with false.
            if (reviewLoader != null) {
                reviewLoader.cancel();

                resultsPanel.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                reviewPanel.setVisibility(View.GONE);

                reviewLoader.release();
                reviewLoader = null;

                backButton.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.VISIBLE);
            } else if (closeListener != null) {
                closeListener.onClosed(false);
            }
        }
    };

    private OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike back, close always notifies the listener after cancelling any load, and
            // leaves the button visibility as it was.
            if (reviewLoader != null) {
                reviewLoader.cancel();

                resultsPanel.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                reviewPanel.setVisibility(View.GONE);

                reviewLoader.release();
                reviewLoader = null;
            }

            if (closeListener != null) {
                closeListener.onClosed(false);
            }
        }
    };

    public void setOnResultReviewClosedListener(ResultReviewClosedListener closeListener) {
        this.closeListener = closeListener;
    }

    public interface ResultReviewClosedListener {
        void onClosed(boolean canceled);
    }
}
