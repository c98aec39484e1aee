/*
 * Lists what a survey screen can ask of the activity hosting it: navigation and restarts, overlays
 * and header text, launching activities and requesting permissions, keyboard, speech and
 * idle-timer control, layout sizes, and access to the current survey, its controller and new
 * results. The screens in this package receive it through their constructor, and ScreenFactory
 * reads the layout type and the controller from it to choose a screen class.
 */
package com.teltaria.engine.surveyscreen;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import capture.CaptureListener;
import capture.CaptureType;
import capture.PermissionCallback;
import app.helpers.SpeechController;
import app.res.SurveyController;
import com.teltaria.engine.activity.SurveyHost;
import survey.model.Question2;
import survey.model.Response;
import survey.model.SurveyEntry;

public interface SurveyScreenHost {
    boolean isLoading();
    void setScreenScore(BaseSurveyScreenView screen, float score);

    void startLoop(Long loopId);
    void refreshScreen();
    void onInputChanged();
    void onAutomationTriggered();
    void setHeaderText(String headerText);
    void setNavigationCallback(SurveyHost.NavigationCallback navigationCallback);
    void showOverlay(View overlayView, SurveyHost.NavigationCallback navigationCallback);
    void setOverlayView(View view, CaptureListener listener);

    void moveNext();
    void moveBack();
    void reloadSurvey();
    void restartSurvey();
    void restartFromStart();
    void restart(boolean saveResults, boolean preserveBaseline);
    void exitSurvey(boolean askUserExit);
    void exitToMenu(boolean preserveBaseline, boolean fromBaseline);

    void launchActivity(Intent intent);
    void launchForResult(Intent intent, SurveyHost.ActivityResultCallback callback);
    void requestPermission(CaptureType captureType, PermissionCallback callback);

    void showKeyboard(View view);
    void hideKeyboard();
    boolean isSpeechEnabled();
    void keepScreenAwake(boolean keepAwake);
    void pauseIdleTimer();
    void resumeIdleTimer();
    void ensureGps();

    int getSurveyViewHeight();
    int getStatusBarHeight();
    int getHeaderHeight();
    int getScreenDensityDpi();

    SurveyHost getSurveyActivity();
    LayoutInflater getLayoutInflater();
    ViewGroup getSurveyMainLayout();
    ScreenLayoutType getScreenLayoutType();
    SpeechController getTTSHelper();
    /**
     * ScreenFactory reads isAtStart and isAtEnd from this controller when it chooses the screen
     * for an information question.
     */
    SurveyController getSurveyController();
    SurveyEntry getCurrentSurvey();

    Response createSurveyResult(Context context, Question2 parentQuestion);

    void scrollToTop();
    ScrollView getMainScrollView();


    /**
     * For the linked-border layout, ScreenFactory always gives information questions a
     * SurveyResultScreen.
     */
    public enum ScreenLayoutType {

        /// Undefined
        SurveyScreenLayoutTypeNone,
        SurveyScreenLayoutTypeLinkedBorder,
        SurveyScreenLayoutTypeLandscape
    }
}
