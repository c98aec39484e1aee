package com.teltaria.engine.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import app.res.SurveyController;

import app.helpers.SpeechController;

import common.CaptureType;
import common.CaptureListener;
import common.PermissionCallback;

import survey.model.Question2;
import survey.model.Response;
import survey.model.SurveyEntry;

public interface SurveyHost {
	public enum NavigationAction{  
		MoveNext,
		MoveBack,
		KioskRestart,
		ResumeRestart,
		SaveRestart,
		SaveAndExit
	}
	
	public enum NavigationDirection{
		Forward,
		Backward,
		None		
	}
	
	public interface NavigationCallback{
		public void onNavigation(NavigationAction action);
	}	
	
	public interface ActivityResultCallback {
		public void onActivityResult(int code,Intent data);					
	}

	void updateNavigation(boolean showNext,boolean showBack,NavigationDirection direction, boolean forceSync,boolean isManualAction);
	void updateSkip(boolean showSkip, boolean forceSync, boolean isManualAction);
	void moveNext();	
	void moveBack();
	void cancelSurvey();	
	void completeSurvey();
	void saveResponse(boolean handleResponse);
	void restartSurvey();
	void startActivityWithCallback(Intent me, ActivityResultCallback callback);	
	void hideKeyboard(View view);
	void enableBackEvents();
	void disableBackEvents();
	void startSurveyIntent(Intent intent);	
	void showProgress();	
	void hideProgress();
	void finishSurvey(boolean handleResponse);	
	void pauseSurvey();
	void resumeSurvey();
	void startCapture(View questionLayout,CaptureListener listener);
	void showKeyboard(View view);
	void stopTimer();
	
	ViewGroup getSurveyMainLayout();
	SurveyEntry getCurrentSurvey();
	SpeechController getTTSHelper();
	SurveyController getSurveyController();
	
	public void requestCapture(CaptureType capture, PermissionCallback callback);
	public boolean isKioskMode();
	public Response createResponse(Context context,Question2 question);
	public boolean isPreviewMode();
	public void startTimer(Long time);
	public int getStatusBarHeight();
	public int getSurveyViewHeight();
	public int getHeaderHeight();
	public int getScreenDensityDpi();
	public void setNavigationCallback(NavigationCallback navigationCallback);
	public void setHeaderText(String string);
	public Activity getActivity();
}
