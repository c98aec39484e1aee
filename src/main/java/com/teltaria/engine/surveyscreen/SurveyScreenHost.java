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
    void setLoading(boolean isLoading, boolean resetActivity);
    void setBusy(boolean isLoading, boolean resetActivity);
    boolean isLoading();
    void setSaveEnabled(boolean saveEnabled);
    void setNavigationEnabled(boolean navEnabled);
    void setScreenScore(BaseSurveyScreenView screen, float score);

    void setRecordId(Long recordId);
    void onSurveyComplete();
    void updateNavigation();
    void requestFocus();
    void clearFocus();
    void clearScreen();
    void setHeaderText(String headerText);
    void attachClickListener(View clickView, SurveyHost.NavigationCallback listener);
    void showProgress();
    void hideProgress();
    void refreshScreen();
    void finishSurvey();

    void startActivity(Intent intent);
    void startActivityForResult(Intent intent, SurveyHost.ActivityResultCallback callback);
    void showDialog(CaptureType captureType, PermissionCallback callback);

    void showKeyboard(View view);
    boolean isKeyboardVisible();
    void hideKeyboard();
    void hideSoftInput();

    int getSurveyViewHeight();
    int getStatusBarHeight();
    int getHeaderHeight();
    int getScreenDensityDpi();

    SurveyHost getSurveyActivity();
    LayoutInflater getLayoutInflater();
    ViewGroup getSurveyMainLayout();
    ScreenLayoutType getScreenLayoutType();
    SpeechController getTTSHelper();
    SurveyController getSurveyController();
    SurveyEntry getCurrentSurvey();

    Response createSurveyResult(Context context, Question2 parentQuestion);

    void scrollToTop();
    void moveToNextScreen();
    void moveToPreviousScreen();
    void addViewWithListener(View view, CaptureListener listener);

    void registerListener(SurveyHost.NavigationCallback navigationCallback);
    ScrollView getMainScrollView();


    public enum ScreenLayoutType {

        /// Undefined
        SurveyScreenLayoutTypeNone,
        SurveyScreenLayoutTypeLinkedBorder,
        SurveyScreenLayoutTypeLandscape
    }
}
