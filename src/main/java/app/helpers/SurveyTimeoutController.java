package app.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import app.dialog.DialogUtils;
import app.res.AppStrings;
import app.res.StringIds;
import survey.model.SurveyEntry;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A background idle timer checks once a second whether timeoutSeconds have passed since the last
 * resetTimestamp. When they have, it either fires onTimeout at once (countdownTotal of 0 or less)
 * or shows a countdown dialog with Continue and End buttons.
 */
public class SurveyTimeoutController {
	
	private Timer idleTimer = null;
	private int timeoutSeconds = 10;
	private boolean enabled;
	private long lastTickMillis;
	private TimeoutListener listener;
	private int countdownTotal = 10;
	private int remainingSeconds;
	private Timer countdownTimer = null;
	private AlertDialog countdownDialog = null;
	private Context context;
	private Handler handler = null;
	
	private boolean dialogShowing = false;
	
	
	
	/**
	 * Listener interface for timeout events.
	 */
	public interface TimeoutListener {
		public void onTimeout();
	}
	
	/**
	 * Constructs a SurveyTimeoutController with the given context.
	 * Initializes default timeout values and disables the timer by default.
	 */
	public SurveyTimeoutController(Context context) {
		this.context = context;
		timeoutSeconds = 10;
		countdownTotal = 10;
		enabled = false;
		// enabled is still false here, so this leaves lastTickMillis unset. Call setEnabled(true)
		// before startIdleTimer, or the first check after enabling sees the timeout as already
		// passed.
		resetTimestamp();
		idleTimer = null;
		// The Handler uses the main looper, so the dialog work posted from Timer threads runs on
		// the UI thread.
		handler = new Handler(context.getMainLooper());
	}
	
	/**
	 * Shows the countdown dialog to the user, allowing them to continue or expire the survey.
	 * Starts a timer to update the countdown display.
	 */
	private void showCountdownDialog() {
		remainingSeconds = countdownTotal;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					dialogShowing = true;
					countdownDialog = DialogUtils.createBuilder(context).create();
					countdownDialog.setTitle(StringIds.timeoutDialogTitle);
					countdownDialog.setMessage(AppStrings.getFormattedString(context, StringIds.timeoutCountdownMessage, remainingSeconds));
					countdownDialog.setButton(AppStrings.getReplacedString(context, StringIds.timeoutContinueButton), continueListener);
					countdownDialog.setButton2(AppStrings.getReplacedString(context, StringIds.timeoutEndButton), expireListener);
					countdownDialog.setCancelable(false);
					countdownDialog.show();
					// The first tick comes 1 s after the dialog shows, then one every second. With
					// a total of 10, the message counts down 10, 9 … 2, shows the last-second text
					// at 1, and times out at 0 about 10 s after the dialog appeared.
					countdownTimer = new Timer();
					countdownTimer.schedule(new TimerTask() {
								public void run() {
									tickCountdown();
								}
							},
							1000,
							1000
					);
				}
			});
		}
	}
	
	/**
	 * Updates the countdown timer and dialog message.
	 * When the countdown reaches zero, cancels the dialog and countdown timer,
	 * and notifies the listener of the timeout.
	 */
	private void tickCountdown() {
		// The count is decremented on the timer thread and read on the UI thread in the posted
		// runnable.
		remainingSeconds--;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					
					// After Continue or End, a tick that was already posted does nothing.
					if (!dialogShowing) {
						return;
					}
					
					if (remainingSeconds == 0) {
						if (countdownTimer != null) {
							countdownTimer.cancel();
							countdownTimer = null;
						}
						if (countdownDialog != null) {
							countdownDialog.dismiss();
							if (listener != null) {
								listener.onTimeout();
							}
						}
					} else if (remainingSeconds == 1) {
						countdownDialog.setMessage(AppStrings.getReplacedString(context, StringIds.timeoutLastSecondMessage));
					} else {
						countdownDialog.setMessage(AppStrings.getFormattedString(context, StringIds.timeoutCountdownMessage, remainingSeconds));
					}
				}
			});
		}
	}
	
	
	
	/**
	 * Returns the current question of a locked entry that has one, otherwise its page count; 0 for null.
	 */
	public static int getStartDelay(SurveyEntry surveyEntry) {
		if(surveyEntry == null){
			return 0;
		}
		else if(surveyEntry.isLocked() && surveyEntry.hasCurrentQuestion()) {
			return surveyEntry.getCurrentQuestion();
		}else {
			return surveyEntry.getPageCount();
		}
	}
	
	/**
	 * Returns the last answer index of a locked entry that has one, otherwise its question count; 0 for null.
	 */
	public static int getEndDelay(SurveyEntry surveyEntry) {
		if(surveyEntry == null) {
			return 0;
		}else if(surveyEntry.isLocked() && surveyEntry.hasLastAnswer()) {
			return surveyEntry.getLastAnswerIndex();
		}else {
			return surveyEntry.getQuestionCount();
		}
	}
	
	/**
	 * Checks if the timeout has expired since the last activity.
	 * If so, stops the idle timer and either shows a countdown dialog or notifies the listener directly.
	 */
	private void checkTimeout() {
		if (!enabled) {
			return;
		}
		// The timeout is converted to milliseconds; for example, 10 s gives 10000. The int product
		// overflows above 2147483 seconds.
		if (System.currentTimeMillis() - lastTickMillis > timeoutSeconds * 1000) {
			// The idle timer stops first so that the timeout is not detected again while the
			// dialog is up. Continue starts the timer again.
			stopIdleTimer();
			if (countdownTotal <= 0) {
				if(listener != null) {
					listener.onTimeout();
				}
			} else {
				showCountdownDialog();
			}
		}
	}
	
	/**
	 * Starts the idle timer to periodically check for timeout.
	 * Initializes the timer and schedules periodic checks using a TimerTask.
	 */
	public void startIdleTimer() {
		// Starting while the timer runs is a no-op, so two timers never check at once.
		if (idleTimer != null) {
			return;
		}
		resetTimestamp();
		idleTimer = new Timer();
		idleTimer.schedule(new TimerTask() {
				public void run() {
					checkTimeout();
				}
			},
			1000,
			1000
		);
	}
	
	/**
	 * Stops the idle timer and cancels any scheduled tasks.
	 */
	public void stopIdleTimer() {
		if (idleTimer == null) {
			return;
		}
		try {
			idleTimer.cancel();
		} catch (Exception ex) {
		}
		idleTimer = null;
	}
	
	/**
	 * Disables the timeout controller and clears the handler reference.
	 */
	public void release() {
		// This does not stop the idle timer; its checks return early once disabled. With no
		// handler, no dialog or tick gets posted.
		setEnabled(false);
		handler = null;
	}
	
	/**
	 * Resets the last tick timestamp to the current time if enabled.
	 */
	public void resetTimestamp() {
		if (enabled) {
			lastTickMillis = System.currentTimeMillis();
		}
	}
	
	/**
	 * Returns whether the entry is archived; false for null.
	 */
	public static boolean isDelayed(SurveyEntry surveyEntry) {
		if(surveyEntry == null) {
			return false;
		}
		return surveyEntry.isArchived();
	}
	
	/**
	 * Returns whether the entry is locked; false for null.
	 */
	public static boolean isStartActive(SurveyEntry surveyEntry) {
		if(surveyEntry == null) {
			return false;
		}
		return surveyEntry.isLocked();
	}
	
	/**
	 * Checks if there is no start delay configured for the survey.
	 */
	public static boolean hasNoStartDelay(SurveyEntry surveyEntry) {
		if(surveyEntry == null) {
			return true;
		}
		return getStartDelay(surveyEntry) == 0;
	}
	
	/**
	 * Returns whether the entry has a current question; false for null.
	 */
	public static boolean isStartTimed(SurveyEntry surveyEntry) {
		if(surveyEntry == null) {
			return false;
		}
		return surveyEntry.hasCurrentQuestion();
	}
	
	/**
	 * Checks if a delay is configured for the survey based on visibility and lock state.
	 */
	public static boolean hasDelayConfigured(SurveyEntry surveyEntry) {
		if(surveyEntry == null) {
			return false;
		}
		// For a visible entry, the only case without a delay is a locked entry whose current
		// question is 0.
		return surveyEntry.isVisible() && !(surveyEntry.isLocked() && surveyEntry.getCurrentQuestion() == 0);
	}
	
	/**
	 * Checks if there is no end delay configured for the survey.
	 */
	public static boolean hasNoEndDelay(SurveyEntry surveyEntry) {
		if(surveyEntry == null) {
			return true;
		}
		return getEndDelay(surveyEntry) == 0;
	}
	
	/**
	 * Returns whether the entry has a last answer; false for null.
	 */
	public static boolean isEndTimed(SurveyEntry surveyEntry) {
		if(surveyEntry == null) {
			return false;
		}
		return surveyEntry.hasLastAnswer();
	}
	
	/**
	 * Enables or disables the timeout controller.
	 */
	public void setEnabled(boolean b) {
		enabled = b;
	}
	
	/**
	 * Sets the timeout duration in seconds.
	 */
	public void setTimeoutSeconds(int i) {
		timeoutSeconds = i;
	}
	
	/**
	 * Sets the listener to be notified on timeout events.
	 */
	public void setListener(TimeoutListener l) {
		listener = l;
	}
	
	/**
	 * Sets the total countdown duration in seconds.
	 */
	public void setCountdownTotal(int i) {
		countdownTotal = i;
	}
	
	/**
	 * Returns true if the timeout controller is enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Returns true if the idle timer is currently running.
	 */
	public boolean isIdleTimerRunning() {
		return idleTimer != null;
	}
	
	private DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
		/**
		 * Handles the click event when the user chooses to continue the survey.
		 * Resets state and restarts the idle timer.
		 */
		public void onClick(DialogInterface dialogInterface, int i) {
			dialogShowing = false;
			// The countdown timer is created in the same UI runnable that shows the dialog, so it
			// exists by the time a button can be pressed.
			countdownTimer.cancel();
			countdownTimer = null;
			// checkTimeout cleared idleTimer, so this starts a fresh timer and resets the
			// timestamp.
			startIdleTimer();
		}
	};
	
	private DialogInterface.OnClickListener expireListener = new DialogInterface.OnClickListener() {
		/**
		 * Handles the click event when the user chooses to expire the survey.
		 * Cancels timers and notifies the listener of the timeout.
		 */
		public void onClick(DialogInterface dialogInterface, int i) {
			dialogShowing = false;
			countdownTimer.cancel();
			countdownTimer = null;
			if (listener != null) {
				listener.onTimeout();
			}
		}
	};
}
