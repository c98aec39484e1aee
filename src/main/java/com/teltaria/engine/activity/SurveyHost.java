/*
 * Declares what a host screen must provide to survey components. This covers navigation through
 * the survey and its exits, next-button and timer control, launching activities and permission
 * requests with callbacks, keyboard and overlay handling, and layout metrics. Navigation events
 * and the results of launched activities come back through the two nested callback interfaces.
 */
package com.teltaria.engine.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import app.res.SurveyController;

import app.helpers.SpeechController;

import capture.CaptureType;
import capture.CaptureListener;
import capture.PermissionCallback;

import survey.model.Question2;
import survey.model.Response;
import survey.model.SurveyEntry;

public interface SurveyHost {
	/**
	 * Actions delivered one at a time to the NavigationCallback registered through
	 * setNavigationCallback.
	 */
	public enum NavigationAction{  
		MoveNext,
		MoveBack,
		KioskRestart,
		ResumeRestart,
		SaveRestart,
		SaveAndExit
	}
	
	/**
	 * Direction value passed into completeAndAdvance alongside its boolean flags.
	 */
	public enum NavigationDirection{
		Forward,
		Backward,
		None		
	}
	
	public interface NavigationCallback{
		public void onNavigate(NavigationAction action);
	}	
	
	/**
	 * Receives the result code and data Intent for a launch made through launchForResult.
	 */
	public interface ActivityResultCallback {
		public void onResult(int code,Intent data);					
	}

	void advanceSurvey();
	void showNext();
	void goBack();
	/**
	 * Takes flags for saving results, keeping the baseline, forcing the advance and skipping
	 * validation, plus the direction of travel.
	 */
	void completeAndAdvance(boolean saveResults, boolean preserveBaseline, NavigationDirection navDirection, boolean forceAdvance, boolean skipValidation);
	void reloadSurvey();
	void restartSurvey();
	void restartFromStart();
	void exitSurvey(boolean askUserExit);
	void exitToMenu(boolean adminScreen, boolean preserveBaseline, boolean fromBaseline);
	void enableNext();
	void disableNext();
	void resetAutoAdvance();
	void ensureIdleTimer();
	void pauseIdleTimer();
	void setKeepScreenOn(boolean disableSleep);
	void startLoop(Long loopId);
	void launchActivity(Intent intent);
	void launchForResult(Intent launchIntent, ActivityResultCallback launchCallback);
	/**
	 * Permission outcomes are reported to the given PermissionCallback for the requested capture
	 * type.
	 */
	void requestPermission(CaptureType captureType, PermissionCallback permissionCallback);
	void setOverlayView(View view, CaptureListener listener);
	void ensureGps();
	boolean isGpsEnabled();
	boolean isThemeActive();
	void hideKeyboard(View view);
	void showKeyboard(View view);
	
	ViewGroup getSurveyMainLayout();
	SurveyEntry getCurrentSurvey();
	SpeechController getTTSHelper();
	SurveyController getSurveyController();
	
	public Response getScreenResult(Context context, Question2 component);
	public int getStatusBarHeight();
	public int getSurveyViewHeight();
	public int getHeaderHeight();
	public int getScreenDensityDpi();
	public void setNavigationCallback(NavigationCallback navigationCallback);
	public void setHeaderText(String text);
	public Activity getActivity();
}
