/*
 * Shows a score inside the question label by replacing one of three tags, &SectionScore,
 * &TotalScore or &FinalScore, and stores the score as a text answer. A final-score screen computes
 * its value from the survey result on load, while other screens show the collector score the host
 * passes to setCollectorScoreValue. onStartAsync writes whichever score applies and flags the
 * result as changed when the stored text differs.
 */
package com.teltaria.engine.surveyscreen;

import android.content.Context;

import app.data.SurveyResultStore;
import app.data.PhotoListFacade;
import app.res.LayoutIds;
import app.res.SurveyErrors;
import app.res.SurveyErrors.SurveyException;
import app.survey3.AnswerStore;
import survey.model.Attachment;
import survey.model.Question2;
import survey.model.Response;

public class ScoreScreen extends BaseSurveyScreenView {
    /**
     * Score pushed by the host; used unless the label has the final-score tag.
     */
    private float collectorScore = 0;
    /**
     * Score computed from the whole survey result on load; used only for final-score labels.
     */
    private float computedScore = 0;

    public ScoreScreen(Context context, Question2 screen, SurveyScreenHost host) {
        super(context, screen, host);
        this.setContentView(LayoutIds.questionview_scoretag);
        this.getContentFrame().setVisibility(GONE);
    }

    /**
     * Replaces only the first tag kind found, checked in the order section, total, final. A
     * whole-number score prints without decimals, so 7.0 becomes 7 while 7.5 stays 7.5. A label
     * with none of the tags is returned as it is.
     */
    static public String formatScoreText(Question2 screen, final float score) {

        if (hasSectionScoreTag(screen)) {
            long left = (long)score;
            if(score == left) {
                return screen.getLabel().replace("&SectionScore", String.format("%d", left));
            }else {
                return screen.getLabel().replace("&SectionScore", String.format("%s", score));
            }
        } else if (hasTotalScoreTag(screen)) {
            long left = (long)score;
            if(score == left) {
                return screen.getLabel().replace("&TotalScore", String.format("%d", left));
            }else {
                return screen.getLabel().replace("&TotalScore", String.format("%s", score));
            }
        } else if (hasFinalScoreTag(screen)) {
            long left = (long)score;
            if(score == left) {
                return screen.getLabel().replace("&FinalScore", String.format("%d", left));
            }else {
                return screen.getLabel().replace("&FinalScore", String.format("%s", score));
            }
        }
        return screen.getLabel();
    }

    private void refreshScoreText() {
        if (this.usesFinalScore()) {
            this.setScreenText(formatScoreText(getScreen(),this.computedScore));
        } else {
            this.setScreenText(formatScoreText(getScreen(),this.collectorScore));
        }
    }

    @Override
    protected void onLoadContent() {
        this.getSurvey();
        this.getScreen();

        this.getResult(true);

        if(this.usesFinalScore()) {
            this.computedScore = SurveyResultStore.computeScore(getContext(),getSurveyResult());
        }
        refreshScoreText();
    }

    /**
     * Only Text screens store the score. The text is String.valueOf of the float, so a score of
     * 7.0 is stored as 7.0 although it is shown as 7.
     */
    @Override
    protected void onStartAsync() throws SurveyException {
        Question2 screen = this.getScreen();
        if (screen.getType() != Question2.QuestionType.Text) {
            return;
        }

        Response result = this.getResult(true);
        if (result == null) {
            throw new SurveyException(SurveyErrors.ErrorCode.SURVEYTECHNICALERROR, "Error in screen save. Screen has no result.");
        }

        Attachment[] attachments = PhotoListFacade.listSorted(this.getContext(), result, null);

        String score = this.usesFinalScore() ? String.valueOf(this.computedScore) : String.valueOf(this.collectorScore);
        // The first attachment holds the score. It is created when none exists and rewritten on
        // every save otherwise, with setResultChanged called only when its text differs.
        if ((attachments == null) || (attachments.length == 0)) {
            setResultChanged(true);
            AnswerStore.createTextAnswer(this.getContext(), result, null, null, true, score);
        } else {
            if (!AnswerStore.matches(attachments[0], null, null, true, score)) {
                setResultChanged(true);
            }
            AnswerStore.updateText(this.getContext(), attachments[0], null, null, true, score);
        }
    }


    @Override
    protected void onPrepare() {

    }

    @Override
    protected void onFocusGained() {

    }

    @Override
    protected void clearViews() {

    }

    @Override
    protected void onPause() {
    }

    @Override
    protected void onStartScreen() {

    }

    @Override
    protected void onRefresh() {

    }

    @Override
    public void setCollectorScoreValue(float score) {
        this.collectorScore = score;
        this.refreshScoreText();
    }

    /**
     * ScreenFactory uses this to route a Text question to this screen.
     */
    static public boolean hasScoreTag(Question2 screen) {
        return ScoreScreen.hasSectionScoreTag(screen) || ScoreScreen.hasTotalScoreTag(screen)
                || ScoreScreen.hasFinalScoreTag(screen);
    }

    public static boolean hasSectionScoreTag(Question2 screen) {
        return screen.getLabel().contains("&SectionScore");
    }

    public static boolean hasFinalScoreTag(Question2 screen) {
        return screen.getLabel().contains("&FinalScore");
    }

    public static boolean hasTotalScoreTag(Question2 screen) {
        return screen.getLabel().contains("&TotalScore");
    }

    public boolean usesFinalScore() {
        return ScoreScreen.hasFinalScoreTag(this.getScreen());
    }

    /**
     * Startable only for section-score labels, and interactive only for total-score labels.
     */
    @Override
    public boolean isStartable() {
        return ScoreScreen.hasSectionScoreTag(this.getScreen());
    }

    @Override
    public boolean isInteractive() {
        return ScoreScreen.hasTotalScoreTag(getScreen());
    }

    @Override
    protected boolean isValid() {
        return true;
    }
}
