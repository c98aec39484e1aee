/*
 * Turns raw device tilt readings from an OrientationEventListener into one of four angles (0, 90,
 * 180, 270) and reports them, with a flag derived from the display rotation, to a single
 * registered callback. Readings only flow between start() and stop(). The callback fires only when
 * the snapped angle or the display rotation differs from the last stored values.
 */
package app.dialog;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import app.res.SurveyLog;

public class OrientationTracker {
	public interface OrientationCallback {
		public void onOrientationUpdate(float degree, boolean reversed);
	}

	/**
	 * Last reported snapped angle and display rotation, compared on every reading so that
	 * unchanged values are not reported again.
	 */
	private float orientation;
	private float rotation;
	private Display display;
	private OrientationEventListener orientationListener;
	private OrientationCallback callback;
	private boolean allowReverse;

	public OrientationTracker(Context ctx, boolean allowReverse) {
		this.allowReverse = allowReverse;
		WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		this.display = windowManager.getDefaultDisplay();
		this.orientationListener = new OrientationEventListener(ctx, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int dir) {
				updateOrientation(dir);
			}
		};
		
		// Seeded from the display with angle 0, so a first reading of angle 0 under the same
		// rotation produces no callback.
		this.rotation = display.getRotation();
		this.orientation = 0;
	}
	
	/**
	 * Snaps to the nearest quarter: readings above 45 and below 135 give 270, 135 to 225 give 180,
	 * above 225 and below 315 give 90, and everything else gives 0. That includes -1, the
	 * listener's value for an unknown orientation such as a device lying flat.
	 */
	private void updateOrientation(int sensorOrientation) {
		float newOrientation = 0;
		
		if ( (sensorOrientation > 45) && (sensorOrientation < 315) ) {
			if ( (sensorOrientation >= 135) && (sensorOrientation <= 225) ) {
				newOrientation = 180;
			} else if ( (sensorOrientation > 45) && (sensorOrientation < 135) ) {
				newOrientation = 270;
			} else if ( (sensorOrientation > 225) && (sensorOrientation < 315) ) {
			    newOrientation = 90;
			}
		}
		
		int curRotation = display.getRotation();
		
		if ( (newOrientation != this.orientation) ||
			    (curRotation != this.rotation) ) {
			this.orientation = newOrientation;
			this.rotation = curRotation;
			SurveyLog.logDebug(OrientationTracker.class, "New orientation "+this.orientation+" rotation "+this.rotation);
			if (this.callback != null) {
				// The reversed flag: without allowReverse any non-zero rotation counts as
				// reversed; with it, only rotation value 1 counts as not reversed, so rotation 0
				// and 2 both report true.
				this.callback.onOrientationUpdate(this.orientation,
						!(this.allowReverse) ? rotation != 0f : !(rotation == 1f));
			}
		}
	}

	public void stop() {
		this.orientationListener.disable();
	}
	
	public void start() {
		this.orientationListener.enable();
	}

	public void setCallback(OrientationCallback callback) {
		this.callback = callback;
	}

}
