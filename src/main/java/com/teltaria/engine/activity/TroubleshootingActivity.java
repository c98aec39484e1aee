/*
 * Shows a troubleshooting screen with the app version, a scrolling description and buttons that
 * run report and diagnostic tasks, whose outcomes appear as titled dialogs through a shared
 * DialogController. Between onResume and onPause it registers an AlarmDialogPresenter with
 * SyncManager. Between onStart and onStop it pauses survey alarm notifications. The diagnostics
 * button tells a short press from a hold of over five seconds by timing the touch itself. The hold
 * variant may first request storage permission, and onResume carries on with it once the grant is
 * seen.
 */
package com.teltaria.engine.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.res.BoolIds;
import app.res.ColorIds;
import app.res.ResourceIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.AppStrings;
import app.res.SurveyErrors;
import app.res.SurveyErrors.SurveyException;

import app.dialog.DialogController;

import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;

import app.task.SurveyTask;
import app.task.SurveyTask.TaskListener;
import app.task.DiagnosticTask;
import app.task.ReportTask;

import com.teltaria.engine.service.AlarmDialogPresenter;
import com.teltaria.engine.service.SurveyAlarmManager;
import com.teltaria.engine.service.SyncManager;
import com.teltaria.engine.service.SyncManager.SyncType;

public class TroubleshootingActivity extends Activity {
	private TextView versionText;
	private TextView descriptionText;
	private Button closeButton;
	private Button reportButton;
	private Button diagnosticsButton;
	private Button hiddenButton;
	
	/**
	 * Used by every task listener here for result dialogs; its visibility flag follows onResume
	 * and onPause.
	 */
	private DialogController troubleshootHelper;
	/**
	 * Added to SyncManager as a listener only while the activity is resumed.
	 */
	private AlarmDialogPresenter surveyService;
	/**
	 * Set when the hold action asks for storage permission; onResume clears it and reruns the hold
	 * action if the permission is now granted.
	 */
	private boolean awaitingPermission=false;
	
	/* Handling for 5 seconds hold */
	private boolean touchStarted=false;
	/**
	 * System time in milliseconds of the last ACTION_DOWN on the diagnostics button.
	 */
	private long touchDownTime=0;
	
	/**
	 * Builds a vertical gradient over the top half of the window, mirrored below it. With height
	 * 1000 the gradient spans 0 to 500 px, reaching the middle color at 400 px (position 0.8) and
	 * the bottom color at 500. MIRROR then repeats it in reverse down to 1000.
	 */
	ShapeDrawable.ShaderFactory gradientFactory=new ShapeDrawable.ShaderFactory() {
		public Shader resize(int width, int height) {
			float[] gradientPositions = new float[]{0, 0.8f, 1};
	    	int[] gradientColors = new int[] { TroubleshootingActivity.this.getResources().getColor(ColorIds.gradient_top), TroubleshootingActivity.this.getResources().getColor(ColorIds.gradient_middle), TroubleshootingActivity.this.getResources().getColor(ColorIds.gradient_bottom)};
	    	LinearGradient grad=new LinearGradient(0f,0f,0f,height/2,gradientColors,gradientPositions,Shader.TileMode.MIRROR);
	    	return grad;
		}
	};
				
	private View.OnClickListener closeListener=new View.OnClickListener() {		
		
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener reportListener=new View.OnClickListener() {				
		public void onClick(View v) {	
			
			try {
				// If the authentication check itself throws, the error is only logged and the
				// report task still runs.
				if (!DeviceIdentityConfig.isDeviceAuthenticated(TroubleshootingActivity.this)){
					showConnectionError();
					return;
				}
			} catch (SurveyException e1) {
				Log.e("Troubleshoot","Troubleshoot failure",e1);
			}
						
			// Success and failure messages both show in the same titled dialog; only a
			// SurveyException goes through SurveyErrors.
			SurveyTask task=new ReportTask(TroubleshootingActivity.this);			
			task.setListener(new TaskListener() {
				
				public void onSuccess(SurveyTask task, String message) {															
					troubleshootHelper.showTitledMessage(TroubleshootingActivity.this,StringIds.troubleshoot_title,message);	
				}
				
				public void onFailure(SurveyTask task, String message) {
					troubleshootHelper.showTitledMessage(TroubleshootingActivity.this,StringIds.troubleshoot_title,message);																			
				}
				
				public void onException(SurveyTask task, SurveyException e) {					
					SurveyErrors.showError(TroubleshootingActivity.this,e);																						
				}
			});
			task.start();			
		}
	};

	private View.OnClickListener diagnosticListener=new View.OnClickListener() {
		public void onClick(View v) {	
			try {
				if (!DeviceIdentityConfig.isDeviceAuthenticated(TroubleshootingActivity.this)){
					showConnectionError();
					return;
				}
			} catch (SurveyException e1) {
				Log.e("Troubleshoot","Troubleshoot failure",e1);
			}
			// The false argument selects the plain diagnostic run; the hold path passes true.
			SurveyTask task=new DiagnosticTask(TroubleshootingActivity.this,false);
			task.setListener(new TaskListener() {
				
				public void onSuccess(SurveyTask task, String message) {															
					troubleshootHelper.showTitledMessage(TroubleshootingActivity.this,StringIds.troubleshoot_title,message);	
				}
				
				public void onFailure(SurveyTask task, String message) {
					troubleshootHelper.showTitledMessage(TroubleshootingActivity.this,StringIds.troubleshoot_title,message);																			
				}
				
				public void onException(SurveyTask task, SurveyException e) {					
					SurveyErrors.showError(TroubleshootingActivity.this,e);																						
				}
			});
			task.start();
		}
	};
	
	private View.OnLongClickListener longClickListener=new View.OnLongClickListener() {

		public boolean onLongClick(View v) {
			// Below Android Q, WRITE_EXTERNAL_STORAGE must be granted before the true-flag
			// diagnostic runs. Without it the code requests the permission, marks
			// awaitingPermission and returns false without starting the task.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
						TroubleshootingActivity.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

					awaitingPermission = true;
					ActivityCompat.requestPermissions(TroubleshootingActivity.this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							99856);
					return false;
				}

			SurveyTask task = new DiagnosticTask(TroubleshootingActivity.this, true);
			task.setListener(new TaskListener() {
				public void onSuccess(SurveyTask task, String message) {
					troubleshootHelper.showTitledMessage(TroubleshootingActivity.this, StringIds.troubleshoot_title, message);
				}

				public void onFailure(SurveyTask task, String message) {
					troubleshootHelper.showTitledMessage(TroubleshootingActivity.this, StringIds.troubleshoot_title, message);
				}

				public void onException(SurveyTask task, SurveyException e) {
					SurveyErrors.showError(TroubleshootingActivity.this, e);
				}
			});
			task.start();

			return true;
		}
	};

	private View.OnTouchListener hiddenListener=new View.OnTouchListener() {

		public boolean onTouch(View view, MotionEvent event) {
			// Every touch event, not only a tap, schedules an auto upload, and the event is
			// consumed by returning true.
			SyncManager.getInstance().scheduleAutoUpload(TroubleshootingActivity.this, true);	
			return true;
		}
		
	};

	private View.OnTouchListener diagListener=new View.OnTouchListener() {

		public boolean onTouch(View view, MotionEvent event) {
			// A hold of over 5000 ms between down and up runs the hold action; anything shorter
			// runs the normal diagnostic. For example, down at 10000 and up at 16000 gives 6000 ms
			// and the hold path, while up at 11200 gives 1200 ms and the short path.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDownTime=System.currentTimeMillis();
				touchStarted = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (touchStarted) {
					if (System.currentTimeMillis()-touchDownTime>5000){
						longClickListener.onLongClick(view);
					} else {
						diagnosticListener.onClick(view);
					}
				}

			}
			// Returning false leaves the event unconsumed, so the button's own touch handling
			// still proceeds.
			return false;
		};
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		troubleshootHelper=new DialogController();
		// Both SyncCallback methods are empty, so sync start and release events trigger nothing on
		// this screen.
		surveyService = new AlarmDialogPresenter(this, troubleshootHelper, true, new AlarmDialogPresenter.SyncCallback() {
			
			public void release() {
				
			}
			
			public void onSyncStarted(SyncType type) {				
			}
		});
		
		setContentView(LayoutIds.troubleshooting);
		closeButton=(Button)findViewById(ResourceIds.troubleshoot_close);
		closeButton.setOnClickListener(closeListener);
		
		descriptionText=(TextView)findViewById(ResourceIds.troubleshoot_description);
		versionText=(TextView)findViewById(ResourceIds.troubleshoot_version);

		
		reportButton=(Button)findViewById(ResourceIds.troubleshoot_report);
		reportButton.setOnClickListener(reportListener);
		
		diagnosticsButton=(Button)findViewById(ResourceIds.troubleshoot_diagnostics);
		// Uses a touch listener rather than a click listener so diagListener can time the press
		// itself.
		diagnosticsButton.setOnTouchListener(diagListener);
		
		hiddenButton=(Button)findViewById(ResourceIds.troubleshoot_hidden);
		hiddenButton.setOnTouchListener(hiddenListener);
		
		// The hidden button starts out gone and disabled.
		hiddenButton.setVisibility(View.GONE);
		hiddenButton.setEnabled(false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Only the close and report buttons are detached here; the other listeners stay attached.
		closeButton.setOnClickListener(null);
		closeListener=null;
		closeButton=null;
		
		reportButton.setOnClickListener(null);
		reportListener=null;
		reportButton=null;
	}




	private void applyGradientBackground(){
		ShapeDrawable drawable=new PaintDrawable();
		drawable.setShape(new RectShape());
		drawable.setShaderFactory(gradientFactory);		
		
		getWindow().setBackgroundDrawable(drawable);			
	}
	
	@Override
	protected void onPause() {
		// Any exception while removing the listener is ignored so pausing still completes; the
		// same holds for adding it in onResume.
		try {
			SyncManager.getInstance().removeListener(surveyService);
		} catch (Exception e) {
		}
		troubleshootHelper.setVisible(false);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		troubleshootHelper.setVisible(true);
		try {
			SyncManager.getInstance().addListener(surveyService);
		} catch (Exception e) {
		}		
		super.onResume();
		// The permission request from the hold action returns to the activity through onResume. If
		// access was granted, the hold action runs again on the diagnostics button; if not, the
		// flag is just cleared.
		if (awaitingPermission){
			awaitingPermission=false;
			if (ContextCompat.checkSelfPermission(TroubleshootingActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
				longClickListener.onLongClick(diagnosticsButton);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with resumeNotifications in onStop, so alarm notifications stay paused while this
		// screen is started.
		SurveyAlarmManager.getInstance().pauseNotifications(TroubleshootingActivity.this);
		// Applied on each start; the shader factory recomputes the gradient whenever the drawable
		// is resized.
		applyGradientBackground();
		
		// A branded build shows its own app_name resource; otherwise a fixed product label
		// precedes the version.
		if (getResources().getBoolean(BoolIds.branded_app)){
			String version = DeviceUtils.getVersion(TroubleshootingActivity.this);
            String appName = getResources().getString(StringIds.app_name);
			versionText.setText(appName+" Version "+version);
		}else{
			String version = DeviceUtils.getVersion(TroubleshootingActivity.this);
    		versionText.setText("PollDesk Version "+version);	
		}

		descriptionText.setText(AppStrings.getReplacedString(TroubleshootingActivity.this, StringIds.troubleshoot_description));
		// The scrolling movement method lets a long description scroll inside the TextView, and
		// the scrollbar is kept from fading.
		descriptionText.setMovementMethod(new ScrollingMovementMethod());
		descriptionText.setScrollbarFadingEnabled(false);
	}
	
	@Override
	protected void onStop() {
		SurveyAlarmManager.getInstance().resumeNotifications();
		super.onStop();
	}
	
	
	private void showConnectionError(){
		// Shown when the device is not authenticated, in which case the report or diagnostic task
		// is not started.
		troubleshootHelper.showTitledMessage(this, StringIds.error_title, AppStrings.getReplacedString(this,StringIds.troubleshoot_no_response));
	}

	
}
