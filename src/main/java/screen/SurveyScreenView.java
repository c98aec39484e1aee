package screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.teltaria.engine.activity.SurveyHost;
import com.teltaria.engine.surveyscreen.BaseSurveyScreenView;
import com.teltaria.engine.surveyscreen.SliderAnswerScreen;
import com.teltaria.engine.surveyscreen.SurveyScreenHost;
import com.teltaria.engine.surveyscreen.SurveyScreenView2;

import java.util.ArrayList;
import java.util.List;

import app.data.ConditionEvaluator;
import app.dialog.ScoreCollector;
import app.helpers.SpeechController;
import app.res.SurveyController;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import capture.CaptureListener;
import capture.CaptureType;
import capture.PermissionCallback;
import survey.model.Alert;
import survey.model.Question2;
import survey.model.Response;
import survey.model.SurveyEntry;

/**
 * One page of the survey as SurveyActivity shows it: the question views of the
 * current Question2[] (one, or several linked ones stacked in a scroll view).
 * It drives their lifecycle for the activity and is the SurveyScreenHost they
 * talk to, passing their requests on to the SurveyHost.
 */
@SuppressLint("ViewConstructor")
public class SurveyScreenView extends FrameLayout implements SurveyScreenHost {

    public interface ViewSwitchCompleteListener {
        void onViewSwitchComplete(SurveyScreenView currentView);
    }

    private SurveyHost surveyHost;
    private final ScreenLayoutType layoutType;
    private final List<BaseSurveyScreenView> screens = new ArrayList<BaseSurveyScreenView>();
    private final ScoreCollector scoreCollector = new ScoreCollector();
    private ScrollView scrollView;
    private LinearLayout screenLayout;
    private BaseSurveyScreenView activeScreen;
    private View overlayView;
    private CaptureListener overlayListener;
    private ViewSwitchCompleteListener switchCompleteListener;
    private boolean prepared = false;
    private boolean released = false;
    private boolean animatingIntoView = false;

    public SurveyScreenView(Context context, SurveyHost surveyHost, ScreenLayoutType layoutType) {
        super(context);

        this.surveyHost = surveyHost;
        this.layoutType = layoutType;

        if (layoutType == ScreenLayoutType.SurveyScreenLayoutTypeLinkedBorder) {
            scrollView = new ScrollView(context);
            scrollView.setFillViewport(true);
            screenLayout = new LinearLayout(context);
            screenLayout.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(screenLayout, new ScrollView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(scrollView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    void addScreen(BaseSurveyScreenView screen) {
        screens.add(screen);

        if (screenLayout != null) {
            screenLayout.addView(screen, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            screen.setOnSurveyScreenFocusRequestListener(focusRequestListener);
        } else {
            addView(screen, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private final BaseSurveyScreenView.SurveyScreenFocusRequestListener focusRequestListener =
            new BaseSurveyScreenView.SurveyScreenFocusRequestListener() {
        @Override
        public void onFocusRequested(BaseSurveyScreenView screenView) {
            if (released || screenView == activeScreen) {
                return;
            }
            if (activeScreen != null) {
                activeScreen.clearFocusState();
            }
            activeScreen = screenView;
            activeScreen.activate();
        }
    };

    // [A] Called by SurveyActivity

    /** Loads every question view and starts it (content, answers, score groups). */
    public void prepare() throws SurveyException {
        scoreCollector.reset();
        for (BaseSurveyScreenView screen : screens) {
            screen.loadScreen();
            scoreCollector.collect(screen);
        }
        for (BaseSurveyScreenView screen : screens) {
            screen.beginScreen();
        }
        prepared = true;
    }

    /** Called once the page has been switched in: the first question gets the focus. */
    public void onShown() throws SurveyException {
        if (released || screens.isEmpty()) {
            return;
        }
        activeScreen = screens.get(0);
        activeScreen.activate();
    }

    public void setAnimatingIntoView(boolean animatingIntoView) {
        this.animatingIntoView = animatingIntoView;

        if (animatingIntoView) {
            // without an animation (none set, or none run) the switch is complete once laid out
            post(new Runnable() {
                @Override
                public void run() {
                    if (SurveyScreenView.this.animatingIntoView && getAnimation() == null) {
                        completeViewSwitch();
                    }
                }
            });
        }
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();

        if (animatingIntoView) {
            completeViewSwitch();
        }
    }

    private void completeViewSwitch() {
        animatingIntoView = false;

        if (switchCompleteListener != null) {
            switchCompleteListener.onViewSwitchComplete(this);
        }
    }

    public void setOnViewSwitchCompleteListener(ViewSwitchCompleteListener listener) {
        this.switchCompleteListener = listener;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        animatingIntoView = false;
        switchCompleteListener = null;

        if (overlayView != null && surveyHost != null) {
            surveyHost.setOverlayView(null, null);
        }
        overlayView = null;
        overlayListener = null;

        for (BaseSurveyScreenView screen : screens) {
            screen.stop();
            screen.release();
        }
        screens.clear();
        scoreCollector.reset();
        activeScreen = null;

        removeAllViews();
        scrollView = null;
        screenLayout = null;
        surveyHost = null;
    }

    /** The alerts (warning, stop, show/hide triggers) attached to the questions of this page. */
    public List<Alert> getAlerts(Context context) throws SurveyException {
        List<Alert> alerts = new ArrayList<Alert>();
        for (BaseSurveyScreenView screen : screens) {
            alerts.addAll(ConditionEvaluator.listFor(context, screen.getScreen()));
        }
        return alerts;
    }

    /** Ends any editing in progress so that the views hold their final input. */
    public void commitInput() {
        for (BaseSurveyScreenView screen : screens) {
            screen.clearFocusState();
        }
    }

    /** Validates every question; the invalid ones show their error. Throws if any is invalid. */
    public void validateResults() throws SurveyException {
        boolean valid = true;
        for (BaseSurveyScreenView screen : screens) {
            if (!screen.validateScreen()) {
                screen.onHidden();
                valid = false;
            }
        }
        if (!valid) {
            scrollToTop();
            throw new SurveyException(ErrorCode.UNDEFINEDERROR, "The answers on this screen are not valid");
        }
    }

    /**
     * Saves the answers of every question and marks their results complete (or, when
     * partial, incomplete); returns the result of the last question, which decides the path.
     */
    public Response collectResponse(boolean partial) throws SurveyException {
        Response response = null;
        for (BaseSurveyScreenView screen : screens) {
            screen.beginLoad();
            response = screen.getResult(true);
            if (partial) {
                screen.suspendResult();
            } else {
                screen.resumeResult();
            }
        }
        return response;
    }

    /** Saves the answers as they are (leaving the page, pausing). */
    public void storeResponse() throws SurveyException {
        if (released) {
            return;
        }
        for (BaseSurveyScreenView screen : screens) {
            screen.beginLoad();
        }
    }

    /** Going back: the answers are kept but the results no longer count as complete. */
    public void clearResponse() throws SurveyException {
        for (BaseSurveyScreenView screen : screens) {
            screen.beginLoad();
            screen.suspendResult();
        }
    }

    /** Stops media, camera and sensors of the questions. */
    public void stopMedia(boolean pausing) throws SurveyException {
        for (BaseSurveyScreenView screen : screens) {
            screen.stop();
        }
        if (pausing && overlayView != null && overlayListener != null) {
            overlayListener.onCancel();
        }
    }

    /** Auto advance applies to a page with a single choice-like question (select, interval). */
    public boolean hasAutoAdvance() {
        if (screens.size() != 1) {
            return false;
        }
        BaseSurveyScreenView screen = screens.get(0);
        return screen instanceof SurveyScreenView2 || screen instanceof SliderAnswerScreen;
    }

    /** The page can be left while no picker or capture overlay of its questions is open. */
    public boolean canMoveNext() {
        return !released && prepared && overlayView == null;
    }

    public boolean needsKeyboard() {
        for (BaseSurveyScreenView screen : screens) {
            if (screen.isBlocked()) {
                return true;
            }
        }
        return false;
    }

    public void onKeyboardShown() {
        for (BaseSurveyScreenView screen : screens) {
            screen.notifyHostActive();
        }
    }

    public void onKeyboardHidden() {
        for (BaseSurveyScreenView screen : screens) {
            screen.notifyHostInactive();
        }
    }

    /** The header's reset: an open overlay is closed first, otherwise the survey restarts. */
    public void onResetRequested() {
        if (overlayView != null && overlayListener != null) {
            overlayListener.onCancel();
            return;
        }
        if (surveyHost != null) {
            surveyHost.restartSurvey();
        }
    }

    private boolean allValidated() {
        for (BaseSurveyScreenView screen : screens) {
            if (!screen.isValidated()) {
                return false;
            }
        }
        return true;
    }

    // [B] SurveyScreenHost: requests of the question views

    @Override
    public boolean isLoading() {
        return !prepared;
    }

    @Override
    public void setScreenScore(BaseSurveyScreenView screen, float score) {
        scoreCollector.setScore(screen, score);
    }

    @Override
    public void startLoop(Long loopId) {
        surveyHost.startLoop(loopId);
    }

    @Override
    public void refreshScreen() {
        if (prepared && hasAutoAdvance() && allValidated()) {
            surveyHost.resetAutoAdvance();
        }
    }

    @Override
    public void onInputChanged() {
        surveyHost.ensureIdleTimer();
    }

    @Override
    public void onAutomationTriggered() {
        surveyHost.resetAutoAdvance();
    }

    @Override
    public void setHeaderText(String headerText) {
        surveyHost.setHeaderText(headerText);
    }

    @Override
    public void setNavigationCallback(SurveyHost.NavigationCallback navigationCallback) {
        surveyHost.setNavigationCallback(navigationCallback);
    }

    @Override
    public void showOverlay(View view, final SurveyHost.NavigationCallback navigationCallback) {
        CaptureListener listener = null;
        if (view != null && navigationCallback != null) {
            // Back or Next while the overlay is up closes it like the back action
            listener = new CaptureListener() {
                @Override
                public void onCancel() {
                    navigationCallback.onNavigate(SurveyHost.NavigationAction.MoveBack);
                }
            };
        }
        setOverlayView(view, listener);
    }

    @Override
    public void setOverlayView(View view, CaptureListener listener) {
        overlayView = view;
        overlayListener = view == null ? null : listener;
        surveyHost.setOverlayView(view, overlayListener);
    }

    @Override
    public void moveNext() {
        surveyHost.advanceSurvey();
    }

    @Override
    public void moveBack() {
        surveyHost.goBack();
    }

    @Override
    public void reloadSurvey() {
        surveyHost.reloadSurvey();
    }

    @Override
    public void restartSurvey() {
        surveyHost.restartSurvey();
    }

    @Override
    public void restartFromStart() {
        surveyHost.restartFromStart();
    }

    @Override
    public void restart(boolean saveResults, boolean preserveBaseline) {
        surveyHost.completeAndAdvance(saveResults, preserveBaseline, SurveyHost.NavigationDirection.Backward, false, false);
    }

    @Override
    public void exitSurvey(boolean askUserExit) {
        surveyHost.exitSurvey(askUserExit);
    }

    @Override
    public void exitToMenu(boolean preserveBaseline, boolean fromBaseline) {
        surveyHost.exitToMenu(true, preserveBaseline, fromBaseline);
    }

    @Override
    public void launchActivity(Intent intent) {
        surveyHost.launchActivity(intent);
    }

    @Override
    public void launchForResult(Intent intent, SurveyHost.ActivityResultCallback callback) {
        surveyHost.launchForResult(intent, callback);
    }

    @Override
    public void requestPermission(CaptureType captureType, PermissionCallback callback) {
        surveyHost.requestPermission(captureType, callback);
    }

    @Override
    public void showKeyboard(View view) {
        surveyHost.showKeyboard(view);
    }

    @Override
    public void hideKeyboard() {
        surveyHost.hideKeyboard(this);
    }

    @Override
    public boolean isSpeechEnabled() {
        return SpeechController.isTtsEnabled(getContext(), surveyHost.getSurveyController());
    }

    @Override
    public void keepScreenAwake(boolean keepAwake) {
        surveyHost.setKeepScreenOn(keepAwake);
    }

    @Override
    public void pauseIdleTimer() {
        surveyHost.pauseIdleTimer();
    }

    @Override
    public void resumeIdleTimer() {
        surveyHost.ensureIdleTimer();
    }

    @Override
    public void ensureGps() {
        surveyHost.ensureGps();
    }

    @Override
    public int getSurveyViewHeight() {
        return surveyHost.getSurveyViewHeight();
    }

    @Override
    public int getStatusBarHeight() {
        return surveyHost.getStatusBarHeight();
    }

    @Override
    public int getHeaderHeight() {
        return surveyHost.getHeaderHeight();
    }

    @Override
    public int getScreenDensityDpi() {
        return surveyHost.getScreenDensityDpi();
    }

    @Override
    public SurveyHost getSurveyActivity() {
        return surveyHost;
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(getContext());
    }

    @Override
    public ViewGroup getSurveyMainLayout() {
        return surveyHost.getSurveyMainLayout();
    }

    @Override
    public ScreenLayoutType getScreenLayoutType() {
        return layoutType;
    }

    @Override
    public SpeechController getTTSHelper() {
        return surveyHost.getTTSHelper();
    }

    @Override
    public SurveyController getSurveyController() {
        return surveyHost.getSurveyController();
    }

    @Override
    public SurveyEntry getCurrentSurvey() {
        return surveyHost.getCurrentSurvey();
    }

    @Override
    public Response createSurveyResult(Context context, Question2 parentQuestion) {
        return surveyHost.getScreenResult(context, parentQuestion);
    }

    @Override
    public void scrollToTop() {
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    @Override
    public ScrollView getMainScrollView() {
        return scrollView;
    }
}
