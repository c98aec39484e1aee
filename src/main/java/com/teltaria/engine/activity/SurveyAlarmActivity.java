/*
 * Handles a survey alarm launch. On start it reads the survey id, alarm id and notification code
 * from the launching intent, cancels that notification and looks the alarm up. It then either
 * forwards to the survey activity or shows a blocking dialog when another survey is current. A
 * survey engine session is opened in onCreate and closed in onDestroy. The dialog kept in
 * alarmDialog is dismissed in onStop and shown again by onStart, which then skips reprocessing the
 * intent.
 */
package com.teltaria.engine.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.AppStrings;
import app.res.SurveyEngine;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

import app.dialog.DialogUtils;

import app.resolver.SurveyActivityResolver;

import app.config.SurveyConfig;

import com.teltaria.engine.service.AlarmNotifier;
import com.teltaria.engine.service.AlarmScheduler;

public class SurveyAlarmActivity extends Activity {
	/**
	 * Holds the different-survey dialog between onStop and onStart so it can be shown again; it
	 * stays null on the direct launch path.
	 */
	private AlertDialog alarmDialog=null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds.survey_alarm);
		SurveyLog.logDebug(SurveyAlarmActivity.class,"OnCreate");
		SurveyEngine.startSession(this);
	}

	@Override
	protected void onDestroy() {
		SurveyLog.logDebug(SurveyAlarmActivity.class,"onDestroy");
		
		if (alarmDialog!=null){
			alarmDialog=null;
		}
		
		SurveyEngine.endSession(this);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		SurveyLog.logDebug(SurveyAlarmActivity.class,"onStart");
				
		// Returning here means a restart after onStop only shows the dialog again; it does not
		// cancel the notification or look up the alarm a second time.
		if (alarmDialog!=null){
			SurveyLog.logDebug(SurveyAlarmActivity.class,"Alert dialog exists. Showing Dialog");
			alarmDialog.show();
			return;					
		}

		Intent intent=getIntent();
		
		// A launch without an action is rejected before equals is called on it.
		if (intent.getAction()==null){
			SurveyLog.logError(SurveyAlarmActivity.class,"Invalid survey alarm activity call");
			finishWithError("Invalid survey alarm activity call.");
			return;
		}
				
		// Only this action is handled; any other action falls to the else branch and closes the
		// activity.
		if (intent.getAction().equals("com.teltaria.alarm.start")){ 
			// Missing extras read as 0, and that 0 then goes into the notification cancel and the
			// alarm lookup.
			long survey_id=intent.getLongExtra("survey-id",0);
			int survey_alarm_id=intent.getIntExtra("alarm-id",0);	        
			int alarm_code=intent.getIntExtra("alarm-code",0);
			
			SurveyLog.logDebug(SurveyAlarmActivity.class,"Received action start for alarm "+survey_id+"-"+survey_alarm_id+"-"+alarm_code);
	         		         
			SurveyLog.logDebug(SurveyAlarmActivity.class,"Closing Notification");
			AlarmNotifier.cancelNotification(this,alarm_code);
									
			SurveyLog.logDebug(SurveyAlarmActivity.class,"Getting Survey alarm");
			
			// A null result means the id pair did not resolve, and the activity closes without
			// launching anything.
			Object survey_alarm=AlarmScheduler.findSurvey(this,survey_id,survey_alarm_id);
			
			if (survey_alarm==null){
				SurveyLog.logError(SurveyAlarmActivity.class,"Invalid survey alarm activity call. Cannot get survey alarm from provider");
				finishWithError("Error in survey alarm activity call.");
				return;			
			}
			
			try {
				// Compares the alarm's survey id with the getStartTime() value of the current
				// survey. Any mismatch blocks the launch behind the dialog, e.g. an alarm carrying
				// 42 while the current value is 17.
				if (SurveyConfig.getCurrentSurvey(this).getStartTime()!=survey_id){
					showDifferentSurveyDialog();
				}else{
			       	SurveyLog.logDebug(SurveyAlarmActivity.class,"Lunching to survey");
			       	launchSurvey();
				}
			} catch (SurveyException e) {
				SurveyLog.logErrorWithException(SurveyAlarmActivity.class,"Error in survey alarm activity call.",e);
				finishWithError("Error in survey alarm activity call.");
				return;
			}					
		}else{
			String action=intent.getAction();
			SurveyLog.logError(SurveyAlarmActivity.class,"Invalid survey alarm activity call action: "+action);
			finishWithError("Invalid survey alarm activity call.");
			return;
		}		
	}

	@Override
	protected void onStop() {
		SurveyLog.logDebug(SurveyAlarmActivity.class,"onStop");
		if (alarmDialog!=null){
			alarmDialog.dismiss();
		}
		super.onStop();
	}
	
	/**
	 * Each error branch of onStart ends here, and this only finishes the activity.
	 */
	private void finishWithError(String error){
		finish();
	}
	
	/**
	 * Close this activity and open the survey activity 
	 */
	private void launchSurvey(){
		// The target class comes from SurveyActivityResolver at run time, so which screen opens
		// depends on what it returns for this context.
		Intent survey_intent=new Intent();
		survey_intent.setClass(this,SurveyActivityResolver.getSurveyActivityClass(this));  
		survey_intent.putExtra("from-alarm",true);
		survey_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); 
		finish();
		startActivity(survey_intent);
	}
	
	private void showDifferentSurveyDialog(){
		// Stored in the field before showing so onStop can dismiss it and onStart can show it
		// again.
		alarmDialog=DialogUtils.createBuilder(this).create();
		alarmDialog.setTitle("Survey Alarm");
		alarmDialog.setMessage("You are currently running a different survey. Please switch to the required survey");
		// Not cancelable, so back presses or outside taps cannot dismiss it; the OK button is the
		// only way out, and it finishes the activity.
		alarmDialog.setCancelable(false);
		alarmDialog.setButton(AppStrings.getReplacedString(this,StringIds.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();					
			}
		});
		alarmDialog.show();
	}

}
