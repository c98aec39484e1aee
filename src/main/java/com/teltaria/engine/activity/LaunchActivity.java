/*
 * Shows a splash screen and, after a timed delay on a background thread, decides where the app
 * goes next: to a troubleshooting screen if two fingers are held on the splash, to a database
 * upgrade if one is needed, or to the administration or survey screen depending on the current
 * survey. A ReentrantLock guards the launch flags that the delay thread, UI-thread runnables,
 * lifecycle callbacks and upgrade listeners all read and write. onStart starts the delay or
 * reattaches to a running upgrade, onStop requests an abort or detaches upgrade progress, and
 * onDestroy waits for the delay thread or cancels the upgrade. Navigation and dialogs are posted
 * to the splash container so they run on the UI thread. A failed upgrade leads to a dialog
 * offering to wipe the database or upload results, to retry, or to cancel.
 */
package com.teltaria.engine.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.AppStrings;
import app.res.BoolIds;
import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.PathController;
import app.res.SurveyEngine;
import app.res.SurveyErrors;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

import app.dialog.DialogUtils;
import app.dialog.ViewRecycler;

import app.resolver.SurveyActivityResolver;

import survey.model.SurveyEntry;

import app.data.CacheCleaner;
import app.data.SurveyLoader;

import app.store.EngineDatabaseHelper;

import app.db.DatabaseUpgrader;
import app.db.DatabaseUpgrader.ProgressListener;
import app.db.LegacyUploadTask;
import app.db.OldPathUpgrader;
import app.db.SurveyResultQueries;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.config.SurveyConfig;

import app.helpers.OrientationUtils;

import app.task.SurveySyncer;
import app.task.SurveyTask;
import app.task.SurveyTask.TaskListener;

import com.teltaria.engine.service.SurveyAlarmManager;

@SuppressLint("Registered")
public class LaunchActivity extends Activity {

    /**
     * Set to true in onCreate when the activity finishes at once or only applies the orientation
     * lock; in those cases the views and stateLock are never set up, so the other lifecycle
     * callbacks and onKeyDown skip all launch logic.
     */
    @SuppressWarnings("unused")
    private boolean skipLifecycle = false;

    /**
     * Milliseconds that must pass since the delay started, or since two fingers last left the
     * screen, before the standard launch begins.
     */
    private static final int LAUNCH_DELAY = 4000; /* four seconds in milliseconds */
    /**
     * A two-finger hold must last longer than 5000 milliseconds to start the recovery launch
     * instead.
     */
    private static final int ALTERNATIVE_DELAY = LAUNCH_DELAY + 1000;

    private LinearLayout splashContainer;
    private ImageView splashImage;
    private TextView statusText;
    private LinearLayout progressContainer;
    private LinearLayout footerLayout;
    
	/* Launch and upgrade state */
	private boolean upgradeNeeded = false;
	/**
	 * True between onStart and onStop; the upgrade listeners check it to decide whether to
	 * continue the launch or only record the result.
	 */
	private boolean started = false;
	/**
	 * True from startLaunchDelay until a launch path, an error or an abort clears it; onDestroy
	 * polls it to know when the delay thread has stopped.
	 */
	private boolean launchDelayRunning = false;
	/**
	 * Set by abortLaunchDelay and onDestroy. Each launch step checks it under the lock and, if it
	 * is set, clears both flags and stops, so a stopped activity does not navigate anywhere.
	 */
	private boolean launchAbortRequested = false;
	/**
	 * Tracks whether exactly two pointers are down, along with the time the pair appeared and the
	 * time it ended; the delay thread compares these timestamps with the current time.
	 */
	private boolean twoFingerGesture = false;
	private long singleTouchTime;
	private long twoFingerStartTime;
	private Thread launchDelayThread;
	/**
	 * Set on the UI thread when the upgrader starts and cleared by its listener; while it is set,
	 * the back key is swallowed and onStart reattaches to the upgrade instead of starting a new
	 * delay.
	 */
	private boolean upgradeInProgress = false;
	/**
	 * Gates whether posted status runnables write to statusText; it is false while the activity is
	 * stopped.
	 */
	private boolean statusUpdatesEnabled = false;
	/**
	 * Last status reported by the upgrader, kept so that onStart can show it again after a stop.
	 */
	private String statusMessage = "";
	/**
	 * Saved by showErrorDialog so the upload result dialogs can reopen the same error dialog, and
	 * closeErrorListener can show the error screen for the saved cause.
	 */
	private String errorMessage;
	private SurveyException errorCause;
	
	@SuppressLint("ClickableViewAccessibility")
	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
        public boolean onTouch(View view, MotionEvent event) {
			
			// Events are consumed only while the delay runs and no abort is pending. For example,
			// holding two fingers for 5001 ms starts the recovery launch, while lifting one finger
			// resets singleTouchTime and restarts the 4000 ms count.
			stateLock.lock();
			
			if (launchDelayRunning == true && launchAbortRequested == false) {
			
				int pointers = event.getPointerCount();
				
				// State changes only when the pointer count moves into or out of two, so repeated
				// move events do not reset the start time of the hold.
				if (pointers == 2 && twoFingerGesture == false) {
					twoFingerGesture = true;
					twoFingerStartTime = System.currentTimeMillis();
				}
				else if (pointers != 2 && twoFingerGesture == true) {
					twoFingerGesture = false;
					singleTouchTime = System.currentTimeMillis();
				}
				
				stateLock.unlock();
				
				return true;
			}
			
			stateLock.unlock();
			
			return false;
        	
        }
		
	};

	private Runnable launchDelayRunnable =  new Runnable() {

		@Override
		public void run() {
			
			// Waits until the launch delay has passed, or until a two finger
			// touch has been held long enough to start the recovery launch.
			// It checks every 500 milliseconds.
			
			while (true) {
				
				// The flags and timestamps are read under the lock. The lock is released before
				// each exit or continuation, and the continuation methods take it again
				// themselves.
				stateLock.lock();
				
				// An abort ends the thread and clears both flags, which lets the wait loop in
				// onDestroy see launchDelayRunning become false.
				if (launchAbortRequested == true) {
					
					launchDelayRunning = false;
					launchAbortRequested = false;
					
					stateLock.unlock();

					SurveyLog.logDebug(LaunchActivity.class, "Launch delay aborted");
					
					return;
				}
				
				long currentTime = System.currentTimeMillis();
				
				if (twoFingerGesture == true) {
					if (currentTime - twoFingerStartTime > ALTERNATIVE_DELAY) {
						SurveyLog.logDebug(LaunchActivity.class, "Gesture delay time has passed starting recovery launch");
						stateLock.unlock();
						continueRecoveryLaunch();
						return;
					}
				} else {
					// Checks happen every 500 ms. With no touches, the standard launch therefore
					// begins between 4000 and about 4500 ms after the delay starts.
					if (currentTime - singleTouchTime > LAUNCH_DELAY) {
						SurveyLog.logDebug(LaunchActivity.class, "Launch delay time has passed starting application launch");
						stateLock.unlock();
						continueStandardLaunch();
						return;
					}
				}
				
				stateLock.unlock();
				
				try {
					// An interrupt is ignored and the loop continues, so only an abort or an
					// elapsed delay ends the thread.
					Thread.sleep(500);
				} catch (InterruptedException interruptedException) {
					
				}
			}
		}
	};
	
	/**
	 * Abort is checked twice: once on the caller's thread and again inside the posted runnable,
	 * because an abort can arrive between the post and the run. Callers include the delay thread,
	 * through continueStandardLaunch, and the dialog buttons on the UI thread.
	 */
	private void startUpgrade() {
		
		/* The upgrade is started on the UI thread. */
		
		stateLock.lock();
		
		if (launchAbortRequested == true) {
			launchDelayRunning = false;
			launchAbortRequested = false;
			stateLock.unlock();
			return;
		}
		
		stateLock.unlock();
		
		splashContainer.post(new Runnable() {
			
			@Override
			public void run() {
				
				stateLock.lock();
				
				if (launchAbortRequested == true) {
					launchDelayRunning = false;
					launchAbortRequested = false;
					stateLock.unlock();
					return;
				}
				
				// The delay flags are cleared before the upgrade starts, so onStop and onDestroy
				// treat the activity as upgrading rather than waiting.
				launchDelayRunning = false;
				launchAbortRequested = false;
				upgradeInProgress = true;
				
				upgrader = new DatabaseUpgrader(LaunchActivity.this);
				upgrader.setProgressListener(progressListener);
				// Enabled before start so the first status updates from the upgrader are shown.
				statusUpdatesEnabled = true;
		        upgrader.setListener(upgradeTaskListener);
		        upgrader.start();
		        
		        stateLock.unlock();
			}
		});
	}

	/**
	 * Performs a final abort check, then opens the troubleshooting screen.
	 */
	private void continueRecoveryLaunch() {
	 	
	 	SurveyLog.logDebug(LaunchActivity.class, "Continuing recovery launch");
	 	
	 	stateLock.lock();
	 	 	
	 	if (launchAbortRequested) {
			launchDelayRunning = false;
			launchAbortRequested = false;
			stateLock.unlock();
			return;
		}
	 	
	 	stateLock.unlock();
	 	
	 	launchTroubleshooting();
	}

	/**
	 * Works through the launch decisions in order: abort check, upgrade, cleanup of the old
	 * database, clock check, engine, survey choice, a second abort check, path migration,
	 * authentication and routing. The lock is held throughout and released on every exit path
	 * before the next method is called.
	 */
	private void continueStandardLaunch() {
		
		SurveyLog.logDebug(LaunchActivity.class, "Continuing standard launch");
	 	
		stateLock.lock();
		
	 	if (launchAbortRequested == true) {
			launchDelayRunning = false;
			launchAbortRequested = false;
			stateLock.unlock();
			return;
		}

	 	// Upgrade the database first if needed.
	 	if (upgradeNeeded == true) {
			// Once the upgrade succeeds, upgradeTaskListener clears upgradeNeeded and calls this
			// method again from the top.
			stateLock.unlock();
			startUpgrade();
			return;
		 }
	 	
	 	try {
			EngineDatabaseHelper.cleanupOldDatabase(LaunchActivity.this);
		} catch (SurveyException e) {
			stateLock.unlock();
			showFatalError(e);
			return;
		}

		// Make sure dates are correct.
		Calendar now = Calendar.getInstance();
		
		// A device year before 2015 stops the launch with a dialog that finishes the activity.
		if (now.get(Calendar.YEAR) < 2015) {
			stateLock.unlock();
			showClockError();
			return;
		}
		
	 	// Create or load engine and determine current survey.
		SurveyEngine engine = null;
		
		try {
			engine = SurveyEngine.getInstance(LaunchActivity.this);
		} catch (SurveyException localException) {
			stateLock.unlock();
			showFatalError(localException);
			return;
		}
		
		SurveyEntry[] installedArray = null;
		SurveyEntry currentSurvey = null;
		SurveyEntry newSurvey = null;
		int availableCount = 0;
		
		try {
			installedArray = SurveyLoader.loadAll(this);
			currentSurvey = SurveyConfig.getCurrentSurvey(LaunchActivity.this);
		} catch (SurveyException exception) {
			stateLock.unlock();
			showFatalError(exception);
			return;
		}
		
		// An incomplete current survey is not used.
		
		if (currentSurvey != null) {
			// A current survey with Incomplete status is treated as though there were none.
			if (currentSurvey.getStatus() == SurveyEntry.Status.Incomplete) {
				currentSurvey = null;
			}
		}
		
		// If there is no current survey we need to look for an available
		// survey. If that isn't available we have to sync.
		
		if (currentSurvey == null) {
			
			// Counts the Available installed surveys and keeps the first one. For example, the
			// statuses [Incomplete, Available A, Available B] give availableCount 2 and newSurvey
			// A.
			for (SurveyEntry entry : installedArray) {
				
				if (entry.getStatus() == SurveyEntry.Status.Available) {
					availableCount++;
					if (newSurvey == null) {newSurvey = entry;}
				}
				
			}

			
			if (availableCount == 0) {
				
				try {
					
					// With no Available survey, the result of a sync becomes the current survey;
					// the network state is passed in rather than checked inside the sync.
					currentSurvey = SurveySyncer.syncSurveys(this, DeviceUtils.isNetworkAvailable(this));
					engine.updateSurvey(currentSurvey, false);
					
				} catch (SurveyException exception) {
					stateLock.unlock();
					showFatalError(exception);
					return;
				}
				
				// Clean up old files after a sync.
				
				try {CacheCleaner.clean(this);} 
				catch (SurveyException exception) {}
			
			} else {
				
				try {
					
					currentSurvey = newSurvey;
					engine.updateSurvey(currentSurvey, false);
					
				} catch (SurveyException exception) {
					stateLock.unlock();
					showFatalError(exception);
					return;
				}
			}
		}
		
		// Checked again because the sync above can take a long time, and the activity may have
		// been stopped in the meantime.
		if (launchAbortRequested == true) {
			launchDelayRunning = false;
			launchAbortRequested = false;
			stateLock.unlock();
			return;
		}
		
		try {
			OldPathUpgrader.migrateOldPath(this, currentSurvey);
		} catch (SurveyException exception) {
			// This doesn't need to be a fatal error.
			exception.printStackTrace();
		}
		
		// An unauthenticated device goes to administration. The extra added to this activity's
		// intent is copied to that screen by launchAdministration.
		if (getResources().getBoolean(BoolIds.authenticationRequired)) {
			try {
			
				if (DeviceIdentityConfig.isDeviceAuthenticated(LaunchActivity.this) == false) {
					
					getIntent().putExtra("STARTUPMODEAUTHTOSURVEY", true);
					stateLock.unlock();
					launchAdministration();
					return;
				}
				
			} catch (SurveyException exception) {
				stateLock.unlock();
				showFatalError(exception);
				return;
			}
		}
		
		if (currentSurvey != null) {
			
			// Routing by result count: a count of 1 goes to administration if the survey is
			// disabled and to the survey otherwise, more than 1 goes to the survey, and anything
			// below 1 goes to administration.
			long result = PathController.getResultCount(LaunchActivity.this, currentSurvey);
			
			if (result == 1) {
				if (currentSurvey.isEnabled() == false) {
					
					// Not enabled, launch to Administration.
					
					SurveyLog.logInfo(LaunchActivity.class, "Launching to administration");
					stateLock.unlock();
					launchAdministration();
					
				} else {

					// Report where we are going. 
					
					SurveyLog.logInfo(LaunchActivity.class, "Launching to survey becuase survey is purchased");
					stateLock.unlock();
					launchSurvey();
				}
			} else if (result > 1) {
				
				SurveyLog.logInfo(LaunchActivity.class, "Launching to survey due to existing incomplete survey");
				stateLock.unlock();
				launchSurvey();
			} else {
				
				// Report where we are going. 
				
				SurveyLog.logInfo(LaunchActivity.class, "Launching to administration");
				stateLock.unlock();
				launchAdministration();
			}
		} else {

			stateLock.unlock();
			launchAdministration();
		}
	}
	
	/**
	 * Clears the delay flags so onDestroy does not wait, then posts a dialog showing today's
	 * long-format date; an empty string is used if formatting throws. Pressing OK finishes the
	 * activity.
	 */
	private void showClockError() {

		stateLock.lock();
		
		launchDelayRunning = false;
		launchAbortRequested = false;
		
		stateLock.unlock();
		
		splashContainer.post(new Runnable() {
			
			@Override
			public void run() {
				
				String dateString;
				
				try {
					dateString = DateFormat.getLongDateFormat(LaunchActivity.this).format(new Date());
				} catch (Exception exception) {
					SurveyLog.logException(LaunchActivity.class, exception);
					dateString = "";
				}
				
				DialogUtils.showTitledDialog(LaunchActivity.this, 
						StringIds.clockErrorTitle, 
						AppStrings.getFormattedString(LaunchActivity.this, StringIds.clockErrorMessage, dateString), 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0,int arg1) {
								finish();
								
							}
						});
			}
		});
	}

	private void showFatalError(final SurveyException exception) {
		
		/* Shows the fatal error screen, which finishes the activity. */
		
		stateLock.lock();
		// The flags are cleared first so that onDestroy, reached after the finish, does not wait
		// on the delay thread.
		launchDelayRunning = false;
		launchAbortRequested = false;
		stateLock.unlock();
		
		splashContainer.post(new Runnable() {
			
			@Override
			public void run() {
				SurveyErrors.showFatalScreen(LaunchActivity.this, exception, new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						finish();
						
					}
				});
			}
		});
		
	}

	/**
	 * After an abort check, clears the flags and builds an intent on the UI thread that carries
	 * the launching intent's data URI and extras. launchTroubleshooting and launchSurvey follow
	 * the same steps and differ only in the target class.
	 */
	private void launchAdministration() {
		
		stateLock.lock();
		
		if (launchAbortRequested == true) {
			launchDelayRunning = false;
			launchAbortRequested = false;
			stateLock.unlock();
			return;
		}
		
		launchDelayRunning = false;
		launchAbortRequested = false;
		
		stateLock.unlock();
		
		splashContainer.post(new Runnable() {
			
			@Override
			public void run() {

				 Intent source = getIntent();
				 Uri uri = source.getData();
				 
				 Intent target = new Intent();
				 
				 if (uri != null) { target.setData(uri); }
				 
				 // Copying the extras carries the authentication flag set in
				 // continueStandardLaunch to the target screen.
				 target.putExtras(source);
				 target.setClass(LaunchActivity.this, AdminActivity.class);
				 target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); 
				 
				 startActivity(target);
				 // Finishing this activity after starting the target removes the splash from the
				 // back stack.
				 finish();
				 
			}
		});

	}
	
	private void launchTroubleshooting() {
		
		stateLock.lock();
		
		if (launchAbortRequested == true) {
			launchDelayRunning = false;
			launchAbortRequested = false;
			stateLock.unlock();
			return;
		}
		
		launchDelayRunning = false;
		launchAbortRequested = false;
		
		stateLock.unlock();
		
		splashContainer.post(new Runnable() {
			
			@Override
			public void run() {

				 Intent source = getIntent();
				 Uri uri = source.getData();
				 
				 Intent target = new Intent();
				 
				 if (uri != null) { target.setData(uri); }
				 
				 target.putExtras(source);
				 target.setClass(LaunchActivity.this, TroubleshootingActivity.class);
				 target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); 
				 
				 startActivity(target);
				 finish();
				 
			}
		});

	}
	
	private void launchSurvey() {

		stateLock.lock();
		
		if (launchAbortRequested == true) {
			launchDelayRunning = false;
			launchAbortRequested = false;
			stateLock.unlock();
			return;
		}
		
		launchDelayRunning = false;
		launchAbortRequested = false;
		
		stateLock.unlock();
		
		splashContainer.post(new Runnable() {
			
			@Override
			public void run() {

				 Intent source = getIntent();
				 Uri uri = source.getData();
				 
				 Intent target = new Intent();
				 
				 if (uri != null) { target.setData(uri); }
				 
				 target.putExtras(source);
				 // The survey screen's class is chosen at run time by the resolver rather than
				 // named here.
				 target.setClass(LaunchActivity.this, SurveyActivityResolver.getSurveyActivityClass(LaunchActivity.this));
				 target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); 
				 
				 startActivity(target);
				 finish();
				 
			}
		});
		
	}
	
	/**
	 * Created by startUpgrade and kept after the upgrade finishes, so onStart can reattach the
	 * progress listener and showUpgradeFailure can read its details.
	 */
	private DatabaseUpgrader upgrader;
	
	private ProgressListener progressListener = new ProgressListener() {
		
		@Override
		public void onStatusChanged(String status) {
			// Stored at once, even while updates are disabled, so the latest status survives a
			// stop and is shown by onStart.
			statusMessage = status;
			statusText.post(new Runnable() {
				
				@Override
				public void run() {
					stateLock.lock();
					// Applied only when statusUpdatesEnabled is true, checked under the lock when
					// the runnable actually runs.
					if (statusUpdatesEnabled == true) statusText.setText(statusMessage);
					stateLock.unlock();
				}
			});
		}
	};
	
	private TaskListener upgradeTaskListener = new TaskListener() {
		
		@Override
		public void onSuccess(SurveyTask task, String message) {

			SurveyLog.logDebug(LaunchActivity.class, "Update onSuccess: " + message);
			
			// stateLock is null once onDestroy has run; the listener then only logs and returns.
			// The other two callbacks do the same.
			if (stateLock == null) {
				SurveyLog.logTech(LaunchActivity.class, "Upgrade task completed but activity looks disposed.");
				return;
			}
			
			stateLock.lock();
			
			upgradeNeeded = false;
			upgradeInProgress = false;
			
			if (started == false) {
				SurveyLog.logTech(LaunchActivity.class, "Upgrade task completed but activity not running.");
				stateLock.unlock();
				return;
			}
			
			SurveyLog.logTech(LaunchActivity.class, "Upgrade task completed. Continuing with launch.");
			
			// Marks the delay as running again so that continueStandardLaunch's abort checks and
			// the wait in onDestroy behave as they do during the normal delay.
			launchDelayRunning = true;
			
			stateLock.unlock();
			
			continueStandardLaunch();
		}
		
		@Override
		public void onFailure(SurveyTask task, String message) {

			SurveyLog.logTech(LaunchActivity.class, "Upgrade database failed. Reason: " + message);
			
			if (stateLock == null) {
				SurveyLog.logTech(LaunchActivity.class, "Upgrade task failed but activity looks disposed.");
				return;
			}
			
			stateLock.lock();
			
			upgradeInProgress = false;
			
			if (started == false) {
				SurveyLog.logTech(LaunchActivity.class, "Upgrade task failed but activity not running.");
				stateLock.unlock();
				return;
			}

			SurveyLog.logTech(LaunchActivity.class, "Upgrade task failed with message: " + message + ". Showing alert to user.");
			
			stateLock.unlock();
			
			showUpgradeFailure(message);
		}
		
		@Override
		public void onException(SurveyTask task, final SurveyException exception) {

			SurveyLog.logErrorWithException(LaunchActivity.class, "Update onException", exception);
			
			if (stateLock == null) {
				SurveyLog.logTech(LaunchActivity.class, "Upgrade task exception but activity looks disposed.");
				return;
			}
			
			stateLock.lock();
			
			upgradeInProgress = false;
			
			if (started == false) {
				SurveyLog.logTech(LaunchActivity.class, "Upgrade task exception but activity not running.");
				stateLock.unlock();
				return;
			}

			stateLock.unlock();

			showExceptionDialog(exception); 
		}
	};
	
	/*
	 * ============================================ 
	 * Activity State Variables And Lifecyle
	 * ============================================ 
	 */

	private ReentrantLock stateLock;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		/* Finish right away if the activity was only brought to the front. */
		
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			skipLifecycle = true;
			finish();
			return;
		}
		
		skipLifecycle = false;
		
		SurveyLog.logDebug(LaunchActivity.class, "Started application launch");
		
		/* If the orientation is not yet the right one, lock it and
		 * skip the rest of the launch.
		 */
		
		if (OrientationUtils.isLandscapeForActivity(this) == false) {
			
			if (OrientationUtils.isLandscape(this)) {
				setContentView(LayoutIds.landscapeLayout);
			}
			
			OrientationUtils.applyOrientationLock(this);
			skipLifecycle = true;
			return;
		}
		
		skipLifecycle = false;
		
		/* Always do these before a call the setContentView on
		 * the same activity.
		 */
		
		SurveyEngine.startSession(this);
		SurveyEngine.requestNoTitle(this);
		
		setContentView(LayoutIds.launchLayout);
		
		/*
		 * Bind layout.
		 */
		
		splashContainer = (LinearLayout) findViewById(ResourceIds.splashContainerId);
		splashImage = (ImageView) findViewById(ResourceIds.splashImageId);
		statusText = (TextView) findViewById(ResourceIds.statusTextId);
		progressContainer = (LinearLayout) findViewById(ResourceIds.progressContainerId);
		footerLayout = (LinearLayout) findViewById(ResourceIds.footerLayoutId);
		
		/*
		 * Initialize variables.
		 */
		
		stateLock = new ReentrantLock();
		
		/* Change some of the basic elements of the layout based on
		 * application configuration.
		 */
		
		try {
			// When customized, fullscreen mode hides the progress and footer and fills the screen
			// with the cropped image; otherwise the image is hidden and the drawable becomes the
			// container's background. Failures are only logged, and the default layout is kept.
			if (getResources().getBoolean(BoolIds.splashCustomized)){
				
				boolean fullscreen = getResources().getBoolean(BoolIds.splashFullscreen);
				int backgroundColor = getResources().getColor(ColorIds.splashBackground);
				if (fullscreen) {
					progressContainer.setVisibility(View.GONE);
					footerLayout.setVisibility(View.GONE);
					splashImage.setImageResource(DrawableIds.splashDrawable);
					splashImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					splashImage.setScaleType(ScaleType.CENTER_CROP);
					splashContainer.setBackgroundColor(backgroundColor);
				} else {
					splashImage.setVisibility(View.GONE);
					splashContainer.setBackgroundResource(DrawableIds.splashDrawable);					
				}
			}
		} catch (Exception exception) {
			SurveyLog.logErrorThrowable(LaunchActivity.class, "Error chainging splash screen", exception);
		}
		
		splashContainer.setOnTouchListener(touchListener);
		
		// Posted so that window configuration runs after the layout is attached.
		splashContainer.post(new Runnable() {
			
			@Override
			public void run() {
				SurveyEngine.configureWindow(LaunchActivity.this);
				
			}
		});
		
		try {
			// Results are flushed on each launch; a failure here is ignored and does not block the
			// launch.
			SurveyEngine engine = SurveyEngine.getInstance(this);
			engine.flushResults();
		} catch (SurveyException exception) {}

	
    }

	@Override
	protected void onDestroy() {
		
		// Activities that skipped setup have no lock or views, so they go straight to the
		// superclass.
		if (skipLifecycle == true) {
			super.onDestroy();
			return;
		}
		
		stateLock.lock();
		
		// When the delay is running, an abort is requested, and the flag is then polled every 500
		// ms for the thread to clear it. Otherwise a running upgrade is cancelled.
		if (launchDelayRunning == true) {
			SurveyLog.logDebug(LaunchActivity.class, "onDestroy Waiting for launch delay to stop");
			if (launchAbortRequested == false) { launchAbortRequested = true;}
			stateLock.unlock();
			int count = 0;
			while (true) {
				
				stateLock.lock();
				
				if (launchDelayRunning == false) {
					stateLock.unlock();
					break;
				}
				
				stateLock.unlock();
				
				try { Thread.sleep(500); } catch (InterruptedException e) {}
				
				// Caps the wait. If the thread never clears the flag, ten sleeps of 500 ms give up
				// after about 5000 ms, and destruction continues.
				if (++count == 10) break;
			}
		} else {
			if (upgradeInProgress == true) {
				
				if (upgrader != null) { upgrader.cancel(); }
				
				stateLock.unlock();
			
			} else {
				
				stateLock.unlock();
				
			}
		}
		
		SurveyLog.logDebug(LaunchActivity.class, "onDestroy Continue destroy");
		
		splashContainer = null;
		splashImage = null;
		statusText = null;
		
		/* Release the views of this activity. */
		
		ViewRecycler.clearActivityViews(this, android.R.id.content);
		
		// Nulling the lock is the signal that upgrade callbacks arriving later use to return
		// without acting.
		stateLock = null;
		
		SurveyEngine.endSession(this);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown (int keyCode, android.view.KeyEvent event) {

		if (skipLifecycle == true) {
			return super.onKeyDown(keyCode, event);
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is swallowed during an upgrade, so it cannot close the activity partway
			// through.
			if (upgradeInProgress == true) return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		if (skipLifecycle == true) {
			return;
		}
		
		SurveyAlarmManager.getInstance().pauseNotifications(this);
		
		stateLock.lock();
		
        started = true;
        
        // upgradeNeeded is recomputed from the database's existence on every start, before the
        // delay is started.
        if (EngineDatabaseHelper.databaseExists(this)) upgradeNeeded = true;
        
        // If an upgrade is still running, the last status is restored and the progress listener
        // reattached instead of starting a new delay.
        if (upgradeInProgress == true) {
        	try { statusText.setText(statusMessage); } 
        	catch (Exception exception) {SurveyLog.logException(LaunchActivity.class, exception);}
        	if (upgrader != null) { upgrader.setProgressListener(progressListener); }
			statusUpdatesEnabled = true;
			stateLock.unlock();
        } else {
        	try  { statusText.setText(getResources().getString(StringIds.loadingText)); }
        	catch (Exception exception) {SurveyLog.logException(LaunchActivity.class, exception);}
        	stateLock.unlock();
        	startLaunchDelay();
        }
		
	}

	@Override
	protected void onStop() {
		
		if (skipLifecycle == true) {
			super.onStop();
			return;
		}
		
		stateLock.lock();
		
		// A running upgrade is left to continue but stops reporting progress; otherwise the delay
		// thread is asked to abort.
		if (upgradeInProgress == true) {
		
			if (upgrader != null)  upgrader.setProgressListener(null);
		
			statusUpdatesEnabled = false;
			
		} else {
			stateLock.unlock();
			abortLaunchDelay();
			stateLock.lock();
		}
		
        started = false;
		
		stateLock.unlock();
		
		// Reverses the pause made in onStart.
		SurveyAlarmManager.getInstance().resumeNotifications();
		
		super.onStop();
	}
	
    /*
	 * ============================================
	 * Private Launch Delay Methods
	 * ============================================
	 */

	private void startLaunchDelay() {
		
		stateLock.lock();
		
		// If a thread is still running, for example after onStop followed by onStart before the
		// thread saw the abort, the abort request is withdrawn and that thread continues.
		if (launchDelayRunning == true) {
			SurveyLog.logDebug(LaunchActivity.class, "Launch delay is already running.");
			launchAbortRequested = false;
			stateLock.unlock();
			return;
		}
		
		SurveyLog.logDebug(LaunchActivity.class, "Starting launch delay.");
		
		launchDelayRunning = true;
		launchAbortRequested = false;
		// Both timestamps start at now, so each delay is counted from the start of the launch.
		singleTouchTime = System.currentTimeMillis();
		twoFingerStartTime = System.currentTimeMillis();
		launchDelayThread = new Thread(launchDelayRunnable);
		
		stateLock.unlock();
		
		// The thread is started after the lock is released; it takes the lock itself on its first
		// check.
		launchDelayThread.start();
		
	}
	
	/**
	 * Only sets the abort flag; the delay thread notices it on its next check, within about 500
	 * ms, and clears the flags.
	 */
	private void abortLaunchDelay() {
		
		stateLock.lock();
		
		if (launchDelayRunning == true) {
			SurveyLog.logDebug(LaunchActivity.class, "Launch delay is running aborting.");
			launchAbortRequested = true;
			stateLock.unlock();
		} else {
			SurveyLog.logDebug(LaunchActivity.class, "Launch delay is not running.");
			stateLock.unlock();
		}
	}
	
	private OnClickListener uploadChoiceListener = new OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			SurveyLog.logTech(LaunchActivity.class, "User choose to upload existing results");
			uploadExistingResults();
		}
	};
	
	private OnClickListener wipeListener = new OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			// Asks for confirmation. Yes deletes the main database file; No retries the upgrade.
			DialogUtils.showYesNoDialog(LaunchActivity.this, StringIds.wipeDatabaseTitle, StringIds.wipeDatabaseMessage, 
					new OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							
							SurveyLog.logTech(LaunchActivity.class, "User choose to wipe database");
							
							File dbFile = null;
							
							try {
								dbFile = EngineDatabaseHelper.getMainDatabaseFile(LaunchActivity.this);
								dbFile.delete();
							} catch (Exception e) {
								e.printStackTrace();
							}

							// If the file still exists after the delete, the upgrade is retried.
							// Otherwise, including when the lookup threw and dbFile is null, the
							// database is recreated, the engine instance cleared and the delay
							// restarted with no upgrade needed.
							if (dbFile != null && dbFile.exists()) {
								SurveyLog.logTech(LaunchActivity.class, "Old database still exists.");
								startUpgrade();
							} else {
								EngineDatabaseHelper.recreateDatabase(LaunchActivity.this);
								try { SurveyEngine.clearInstance(LaunchActivity.this); } 
								catch (SurveyException exception) { exception.printStackTrace(); }
								upgradeNeeded = false;
								startLaunchDelay();
							}
						}
					},
					
					new OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							
							SurveyLog.logTech(LaunchActivity.class, "User choose to retry upgrade");
							startUpgrade();
							
						}
					});
		}
	};
	
	private OnClickListener retryListener = new OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			SurveyLog.logTech(LaunchActivity.class, "User choose to retry upgrade");
			startUpgrade();
		}
	};
	
	private OnClickListener cancelListener = new OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			SurveyLog.logTech(LaunchActivity.class, "User canceled the upgrade");
			finish();
		}
	};
	
	private OnClickListener closeErrorListener = new OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			// Uses the cause saved by showErrorDialog; this button is shown only when that cause
			// is not null.
			SurveyErrors.showErrorScreen(LaunchActivity.this, errorCause, 
					new View.OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					});
		}
	};

    /**
     * Runs LegacyUploadTask. After its success or failure dialog, OK reopens the error dialog with
     * the saved message and cause so the user returns to the same choices; an exception replaces
     * them through showExceptionDialog.
     */
    private void uploadExistingResults() {
    	
		LegacyUploadTask task = new LegacyUploadTask(this);
		
		task.setListener(new TaskListener() {
			
			@Override
			public void onException(SurveyTask task, SurveyException exception) {
				SurveyLog.logErrorWithException(LaunchActivity.class, "Upload onException", exception);
				showExceptionDialog(exception);
			}
			
			@Override
			public void onSuccess(SurveyTask task, String message) {
				
				DialogUtils.showTitledDialog(LaunchActivity.this, StringIds.uploadSuccessTitle, message, new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						showErrorDialog(errorMessage, errorCause);
					}
				});
			}
			
			@Override
			public void onFailure(SurveyTask task, String message) {
				
				DialogUtils.showTitledDialog(LaunchActivity.this, StringIds.uploadFailureTitle, message, new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						showErrorDialog(errorMessage, errorCause);
					}
				});
			}
		});
		
		task.start();
    }

	/**
	 * Builds the message from the upgrade error prefix, the exception's description and a header
	 * line, then shows the four-button dialog because the exception is not null.
	 */
	private void showExceptionDialog(final SurveyException exception) {
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(getString(StringIds.upgradeErrorPrefix));
		builder.append(exception.describe(this));
		builder.append("\n\n");
		builder.append(getString(StringIds.exceptionHeader));
		builder.append(" Exception");
		
		showErrorDialog(builder.toString(), exception);
	}
	
	/**
	 * Saves the message and cause, then chooses the first button from the number of complete
	 * surveys. A count of 0 offers to wipe, 1 offers to upload one, and more offers to upload
	 * many, with the count as the format argument; if the query fails, the count stays 0.
	 */
	private void showErrorDialog(String message, SurveyException exception) {
		
		this.errorMessage = message;
		this.errorCause = exception;
		
		long count = 0;
		
		try { 
			count = SurveyResultQueries.countCompleteSurveys(LaunchActivity.this);
		} catch (SurveyException e) {}
		
		String primaryLabel;
		OnClickListener primaryListener;
		
		if (count == 0) {
			primaryLabel = getString(StringIds.wipeLabel);
			primaryListener = wipeListener;
		} else if (count == 1) {
			primaryLabel = getString(StringIds.uploadOneLabel);
			primaryListener = uploadChoiceListener;
		} else {
			primaryLabel = getString(StringIds.uploadManyLabel, count);
			primaryListener = uploadChoiceListener;
		}
		
		// Only a dialog with an exception adds the Close button, which leads to the error screen
		// for that exception.
		if (exception != null) {
			DialogUtils.showTextFourButtonDialog(this,
					getString(StringIds.fatalErrorTitle),
					message,
					primaryLabel,
					primaryListener,
					getString(StringIds.retryLabel),
					retryListener,
					getString(StringIds.cancelLabel),
					cancelListener,
					getString(StringIds.closeLabel),
					closeErrorListener);	
		} else {
			DialogUtils.showTextThreeButtonDialog(this,
				getString(StringIds.errorTitle),
				message,
				primaryLabel,
				primaryListener,
				getString(StringIds.retryLabel),
				retryListener,
				getString(StringIds.cancelLabel),
				cancelListener);
		}
	}

	/**
	 * Adds the upgrader's details when an upgrader exists, and passes a null exception, so the
	 * three-button dialog is shown.
	 */
	private void showUpgradeFailure(String reason) {
		
		StringBuilder message = new StringBuilder();
		
		message.append(getString(StringIds.upgradeErrorPrefix));
		message.append(reason);
		
		if (upgrader != null) {
			message.append("\n\n");
			message.append(getString(StringIds.exceptionHeader));
			message.append(" ");
			message.append(upgrader.getDetails());
		}
		
		showErrorDialog(message.toString(), null);
	}
	
	
}
