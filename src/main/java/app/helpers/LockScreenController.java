package app.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.data.ImageResource;
import app.survey3.ImageLoader;
import app.res.ColorIds;
import app.res.SurveyController;
import app.res.SurveyErrors.SurveyException;
import survey.model.MediaItem;
import survey.model.SurveySetting;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a full-screen image over a container until the user taps it or holds it for the unlock
 * delay. The image and the delay are cached and reloaded only when the survey end time changes.
 */
public class LockScreenController {
	
	private Context context;
	private ImageResource cachedImage = null;
	private LockScreenImageView lockScreenView;
	private RelativeLayout container;
	private long cachedVersion = 0;
	private int unlockDelay = 0;
	
	
	private interface LockScreenToken {}
	
	
	private class LockScreenImageView extends ImageView {
		
		private int holdDelaySeconds = 0;
		private Timer holdTimer;
		private boolean holdActive = false;
		private OnClickListener clickListener = null;
		
		/**
		 * Fires the click event for the lock screen image view if a click listener is set.
		 * This method simulates a click event by invoking the registered OnClickListener with this view as the argument.
		 */
		private void fireClick() {
			if(clickListener != null) {
				clickListener.onClick(this);	
			}
		}
		
		
		/**
		 * Handles touch events for the lock screen image view.
		 * A press fires the click at once when no hold delay is set, otherwise after the delay
		 * unless the press is released or cancelled first.

		 * @param event The motion event containing touch information.
		 * @return Always true.
		 */
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Returning true for every action, including ACTION_DOWN, keeps the UP and CANCEL
			// events of the same press coming to this view.
			switch(event.getAction()) {
			
				case MotionEvent.ACTION_DOWN:
					if(this.holdDelaySeconds == 0) {
						fireClick();
						return true;
					}
					this.holdActive = true;
					// A Timer runs its task on a background thread, so with a hold delay fireClick
					// runs off the UI thread. The handler set in attachView posts its work for
					// this reason.
					this.holdTimer = new Timer();
					// The delay is converted to milliseconds; for example, 3 seconds schedules the
					// task at 3000 ms.
					this.holdTimer.schedule(new TimerTask() {
							public void run() {
								// Releasing the press clears holdActive, so a task that comes due
								// after the press ended does nothing.
								if(holdActive) {
									holdActive = false;
									fireClick();
								}
							}
						}, 
						this.holdDelaySeconds * 1000       					
    			    );
					
					break;
					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// A timer exists only while a hold is pending. With a zero delay no timer is
					// created, and holdTimer is never touched here.
					if(this.holdActive == true) {
						this.holdActive = false;
						this.holdTimer.cancel();
					}
					
					break;
			
			
			}
			return true;
		}
		
		/**
		 * Constructor for LockScreenImageView.
		 * @param context The context of the application
		 */
		public LockScreenImageView(Context context) {
			super(context);
			
			this.holdDelaySeconds = 0;
			this.holdTimer = null;
			this.holdActive = false;
			this.clickListener = null;
			
			setClickable(true);
			setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		
		
		/**
		 * Sets the hold delay in seconds for the lock screen image view.
		 * @param holdDelaySeconds The number of seconds to hold before triggering a click event.
		 */
		public void setHoldDelaySeconds(int holdDelaySeconds) {
			this.holdDelaySeconds = holdDelaySeconds;
		}
		
		/**
		 * Sets the click handler for the lock screen image view.
		 * @param clickListener The OnClickListener to handle click events.
		 */
		public void setClickHandler(OnClickListener clickListener) {
			this.clickListener = clickListener;
		}
		
		
	}

    /**
     * Constructs a new LockScreenController with the given context.
     *
     * @param context The context of the application
     */
	public LockScreenController(Context context) {
		this.context = context;
	}
	
	
	/**
	 * Loads the lock screen image. Returns null if no image is set.
	 */
	public static ImageResource loadLockScreenImage(Context context, SurveyController surveyController) {
		MediaItem mediaItem = getLockScreenImage(context, surveyController);
		if(mediaItem == null) {
			return null;
		}
		return ImageLoader.getImageData(context, mediaItem);
	}
	
	/**
	 * Returns the media item named by the lock screen image setting. Returns null if the setting is not found.
	 */
	public static MediaItem getLockScreenImage(Context context, SurveyController surveyController) {
		
		MediaItem mediaItem;
		
		SurveySetting themeItem = surveyController.findTheme(SurveySetting.Key.LockScreenImageUrl);
		if(themeItem == null) {
			return null;
		}
		String value = themeItem.getValue();
		mediaItem = surveyController.lookupByName(context, value);
		return mediaItem;
	}
	
	/**
	 * Gets the unlock delay from the survey theme.
	 */
	public static int getUnlockDelay(SurveyController surveyController) {
		SurveySetting themeItem = surveyController.
				findTheme(SurveySetting.Key.LockScreenUnlockDelay);
		
		if(themeItem == null) {
			return 0;
		}
		// A non-numeric value gives 0, which unlocks on the first touch.
		return themeItem.parseIntOr(0);
	}
	
	/**
	 * Checks if the lock screen is enabled for the survey.
	 */
	public static boolean isLockScreenEnabled(SurveyController surveyController) {
		SurveySetting themeItem = surveyController.findTheme(SurveySetting.Key.LockScreenEnabled);
		if(themeItem == null) {
			return false;
		}
		// A true flag enables the lock screen. A false flag still enables it when an image URL is
		// set, but an absent flag always disables it.
		if(themeItem.getBooleanValue()) {
			return true;
		}
		themeItem = surveyController.findTheme(SurveySetting.Key.LockScreenImageUrl);
		if(themeItem == null) {
			return false;
		}
		if(themeItem.getValue().length() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Expects lockScreenView to be created and the container to be set.
	 */
	private void attachView() {

		this.lockScreenView.setHoldDelaySeconds(unlockDelay);
		this.lockScreenView.setClickHandler(new View.OnClickListener() {
			public void onClick(View view) {
				// The view may already be gone through removeView before the click arrives.
				if(lockScreenView == null) {
					return;
				}
				// The removal is posted so that it runs on the UI thread even when the click came
				// from the hold timer thread.
				lockScreenView.post(new Runnable() {
					public void run() {
						if(lockScreenView != null) {
							lockScreenView.setImageBitmap(null);
							container.removeView(lockScreenView);
						}
						lockScreenView = null;
					}
				});
			}
		});
		
		// MATCH_PARENT together with top and bottom alignment makes the image cover the whole
		// container.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.container.addView(this.lockScreenView, params);
	}
	
	/**
	 * Releases the lock screen image and removes the view.
	 */
	public void releaseImage() {
		// The view is removed before the image is released, so it no longer draws a released
		// bitmap.
		removeView();
		if(cachedImage != null) {
			cachedImage.release();
			cachedImage = null;
		}
	}
	
	/**
	 * Removes the lock screen view from the container.
	 */
	public void removeView() {
		if(lockScreenView != null) {
			lockScreenView.setImageBitmap(null);
			if(container != null) {
				container.removeView(lockScreenView);
			}
			lockScreenView = null;
		}
	}

	/**
	 * Shows the lock screen with the cached image and configuration.
	 */
	public void showLockScreen(SurveyController surveyController) {
		this.lockScreenView = new LockScreenImageView(this.context);
		// The survey end time serves as the cache key. cachedVersion starts at 0, so the first
		// call loads the image and the delay.
		if(cachedVersion != surveyController.getSurvey().getEndTime()) {
			if(cachedImage != null) {
				cachedImage.release();
				cachedImage = null;
			}
			try {
				cachedImage = loadLockScreenImage(this.context, surveyController);
			}catch(SurveyException ex) {
				// If loading fails, the plain background color is shown instead.
				cachedImage = null;
			}
			unlockDelay = getUnlockDelay(surveyController);
			cachedVersion = surveyController.getSurvey().getEndTime();
		}
		if(cachedImage == null) {
			lockScreenView.setImageDrawable(new ColorDrawable(this.context.getResources().getColor(ColorIds.lockScreenBackground)));
		}else {
			try {
				BitmapDrawable bitmapDrawable = cachedImage.getDrawable(null);
				if(bitmapDrawable == null) {
					lockScreenView.setImageDrawable(new ColorDrawable(this.context.getResources().getColor(ColorIds.lockScreenBackground)));
				}else {
					lockScreenView.setImageDrawable(bitmapDrawable);
				}
			}catch(SurveyException ex) {
				// The version check still matches after this, so later calls show the plain color
				// until the survey end time changes.
				cachedImage.release();
				cachedImage = null;
				lockScreenView.setImageDrawable(new ColorDrawable(this.context.getResources().getColor(ColorIds.lockScreenBackground)));
				return;
			}
		}
		attachView();
	}

	/**
	 * Returns true if the lock screen view is currently being shown.
	 */
	public boolean isShowing() {
		return (lockScreenView != null);
	}

	public void setContainer(RelativeLayout container) {
		this.container = container;	
	}
}
