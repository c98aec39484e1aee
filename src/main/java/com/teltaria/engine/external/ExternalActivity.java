/*
 * Handles external intents asking the engine to download surveys, upload results or run one
 * survey, and reports the outcome to the caller as result extras. onCreate dispatches on the
 * intent action. Download and upload are scheduled through SyncManager, and their outcome reaches
 * serviceListener through the AlarmDialogPresenter, which is registered only between onResume and
 * onPause. A survey run starts the survey activity with request code 1101, and its reply is
 * translated in handleSurveyResult. Every path ends in finish() with result code 0, so callers
 * tell success from failure by the SUCCESS extra.
 */
package com.teltaria.engine.external;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.config.SurveyConfig;
import app.data.BaselineStore;
import app.data.SurveyLoader;
import app.dialog.DialogController;
import app.res.AppStrings;
import app.res.StringIds;
import app.res.SurveyEngine;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.resolver.SurveyActivityResolver;

import com.teltaria.engine.service.AlarmDialogPresenter;
import com.teltaria.engine.service.SyncManager;
import com.teltaria.engine.service.SyncManager.SyncType;

import survey.model.SurveyEntry;
import survey.model.LogEntry;

public class ExternalActivity  extends Activity
{
	private DialogController activityState;
	private Intent launchIntent;

	/**
	 * Turns sync outcomes into the activity's result: success carries the message, while failures
	 * and cancellation go through finishWithError.
	 */
	private AlarmDialogPresenter.PresenterListener serviceListener = new AlarmDialogPresenter.PresenterListener()
	{
		@Override
		public void onFinished(SyncType syncType, boolean success, String message)
		{
			if (success)
				finishWithMessage(message);
			else
				finishWithError(message);
		}

		@Override
		public void onError(SyncType syncType, SurveyException appException)
		{
			if (appException != null)
				finishWithError(appException.getMessage(ExternalActivity.this));
			else
				finishWithError(AppStrings.getReplacedString(ExternalActivity.this, StringIds.SYNC_ERROR));
		}

		@Override
		public void onCancelled()
		{
			finishWithError("Canceled");
		}
	};
	private AlarmDialogPresenter serviceSession;

	
	/**
	 * Logs the message, then finishes with SUCCESS false and the text under ERROR;
	 * finishWithMessage is the counterpart that uses MESSAGE.
	 */
	private void finishWithError(String message)
	{
		SurveyLog.logError(ExternalActivity.class, message);
		
		Intent data = new Intent();


		data.putExtra("SUCCESS", false);
		data.putExtra("ERROR", message);

		setResult(0, data);
		finish();
	}

	private void finishWithMessage(String message)
	{
		Intent data = new Intent();

		data.putExtra("SUCCESS", true);
		data.putExtra("MESSAGE", message);

		setResult(0, data);
		finish();
	}

	/**
	 * Base intent for a completed survey run; handleSurveyResult adds RESULTGUID to it.
	 */
	private Intent createSuccessIntent()
	{
    	Intent data = new Intent();
    	 
    	data.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

    	data.putExtra("SUCCESS", true);
    	
    	return data;
	}
	
	/**
	 * BaselineIdentifier takes precedence, so if both extras are present the SurveyId branch never
	 * runs.
	 */
	private void runSurvey()
	{
		/* Start a specific baseline. */
		if (launchIntent.hasExtra("BaselineIdentifier"))
		{
			String baselineId = launchIntent.getStringExtra("BaselineIdentifier");
			
			if (baselineId == null)
			{
				finishWithError("Invalid baseline identifier [null]!");
				return;
			}
			LogEntry baseline;
			try
			{
				baseline = BaselineStore.findByName(this, baselineId);
			}
			catch (SurveyException e)
			{
				finishWithError(e.getMessage(this));
				return;
			}

			if (baseline == null)
			{
				finishWithError("Invalid baseline identifier [" + baselineId + "]!");
				return;
			}
			
			// An uploaded baseline is refused, so a finished baseline cannot be run a second time.
			if (baseline.isUploaded())
			{
				finishWithError("Cannot run baseline [" + baselineId + "]. Baseline has been completed!");
				return;
			}
			
			SurveyEntry survey;
			try
			{
				survey = SurveyLoader.findById(this, baseline.getDuration());
			}
			catch (SurveyException e)
			{
				finishWithError(e.getMessage(this));
				return;
			}
						
			if (survey ==  null)
			{
				finishWithError("Invalid survey in baseline [" + baseline.getDuration() + "]! Survey not found on device!");
				return;
			}

			// The survey activity intent carries only SINGLECALLMODE and SKIPSTART, so which
			// survey and baseline to run is handed over through SurveyConfig, written here before
			// the launch.
			try
			{
				SurveyConfig.setCurrentSurveyId(this, survey.getStartTime());
				SurveyConfig.setCurrentBaseline(this, baseline);
			}
			catch (SurveyException ex)
			{
				finishWithError(ex.getMessage(this));
				return;
			}
		
			Boolean bSkipStart = launchIntent.getBooleanExtra("SkipStart", false);
			
			// The concrete survey activity class is resolved at run time; request code 1101 is
			// what onActivityResult checks to route the reply to handleSurveyResult.
			Intent i = new Intent(this, SurveyActivityResolver.getSurveyActivityClass(this));
			
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.putExtra("SINGLECALLMODE", true);
			i.putExtra("SKIPSTART", bSkipStart);
			
	        startActivityForResult(i, 1101);
		}
		/* Run a specific survey */
		else if (launchIntent.hasExtra("SurveyId"))
		{
			Long surveyId = launchIntent.getLongExtra("SurveyId", 0);
			
			SurveyEntry survey;
			try
			{
				survey = SurveyLoader.findById(this, surveyId);
			}
			catch (SurveyException e)
			{
				finishWithError(e.getMessage(this));
				return;
			}

			if (survey == null)
			{
				finishWithError("Invalid Survey [" + surveyId + "]! Survey not found on device!");
				return;
			}

			try
			{
				SurveyConfig.setCurrentSurveyId(this, survey.getStartTime());
				// Clearing the baseline keeps a baseline from an earlier run from being attached
				// to this standalone survey.
				SurveyConfig.setCurrentBaseline(this, null);
			}
			catch (SurveyException ex)
			{
				finishWithError(ex.getMessage(this));
				return;
			}
		
			Boolean bSkipStart = launchIntent.getBooleanExtra("SkipStart", false);
			
			Intent i = new Intent(this, SurveyActivityResolver.getSurveyActivityClass(this));
			// CLEAR_TOP with SINGLE_TOP lets an existing survey activity instance in the task
			// receive the intent instead of a new one being created.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("SINGLECALLMODE", true);
			i.putExtra("SKIPSTART", bSkipStart);
			
	        startActivityForResult(i, 1101);
		}
		else
		{
			finishWithError("Unknown run survey command");
			return;
		}
	}
	
	/**
	 * resultCode is ignored, and the outcome comes only from extras. SUCCESS must be present and
	 * true. Then SURVEYRUNSUCCESS true yields a success result with RESULTGUID (an empty string
	 * when the child sent none), while false is reported as the user quitting.
	 */
	private void handleSurveyResult(int resultCode, Intent dataIntent)
	{
		if ((dataIntent == null) || (!dataIntent.hasExtra("SUCCESS")))
		{
			finishWithError("Survey ran with invalid result");
			return;
		}
		
		boolean success = dataIntent.getBooleanExtra("SUCCESS", false);
		
		if (!success)
		{
			finishWithError("Survey ran with invalid result");
		}
		else
		{
			 boolean surveyRunSuccess = dataIntent.getBooleanExtra("SURVEYRUNSUCCESS", false);
			 
			 if (surveyRunSuccess)
			 {
				 String resultGUID = dataIntent.getStringExtra("SURVEYRESULTGUID");
				 
				 if (resultGUID == null)
				 {
					 resultGUID = "";
				 }
				 
				 Intent data = createSuccessIntent();
				 
				 data.putExtra("RESULTGUID", resultGUID);
			
				 setResult(0, data);
				 
				 finish();
			 }
			 else
			 {
				 finishWithError("User quit survey");
			 }
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent)
	{
		// Any other request code is treated as a failed run and also finishes the activity.
		if (requestCode == 1101)
		{
			handleSurveyResult(resultCode, dataIntent);
		}
		else
		{
			finishWithError("Survey ran with invalid result");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The engine session opened here is closed in onDestroy, which runs after each of the
		// finish() paths below.
		SurveyEngine.startSession(this);
		setVisible(true);

		activityState = new DialogController();
		// The presenter is built with a callback whose hooks do nothing; only serviceListener
		// reacts to sync events.
		serviceSession = new AlarmDialogPresenter(this, activityState, true, new AlarmDialogPresenter.SyncCallback()
		{
			@Override
			public void onSyncStarted(SyncType syncType)
			{
			}

			@Override
			public void release()
			{
			}
		});
		serviceSession.setListener(serviceListener);

		launchIntent = getIntent();
		
		if (launchIntent.getAction() == null)
		{
			SurveyLog.logError(ExternalActivity.class, "Invalid External Call");
			finishWithError("Invalid external action.");
			return;
		}

		String action = launchIntent.getAction();

		// Actions are matched case-insensitively, so com.teltaria.download is accepted as well.
		if (action.compareToIgnoreCase("com.teltaria.DOWNLOAD") == 0)
		{
			startDownload();
		}
		else if (action.compareToIgnoreCase("com.teltaria.UPLOAD") == 0)
		{
			startUpload();
		}
		else if (action.compareToIgnoreCase("com.teltaria.RUNSURVEY") == 0)
		{
			runSurvey();
		}
		else
		{
			SurveyLog.logError(ExternalActivity.class, "Invalid external action value. " + action);

			finishWithError("Invalid external action.");
		}
	}

	@Override
	protected void onDestroy()
	{
		SurveyEngine.endSession(this);
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Unregistering here and registering in onResume keeps sync results from reaching the
		// presenter while the activity is not in the foreground; failures from SyncManager are
		// ignored.
		try {
			SyncManager.getInstance().removeListener(this.serviceSession);
		} catch (Exception e) {
			// ignore
		}
		this.activityState.setVisible(false);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		this.activityState.setVisible(true);
		try {
			SyncManager.getInstance().addListener(this.serviceSession);
		} catch (Exception e) {
			// ignore
		}
		super.onResume();
	}

	private void startDownload() {
		// This only schedules the work; the activity stays open until serviceListener receives the
		// outcome and finishes it.
		SyncManager.getInstance().scheduleSurveySync(this);
	}

	private void startUpload() {
		SyncManager.getInstance().scheduleAutoUpload(this, false);
	}
}
