/*
 * Turns raw device-orientation sensor angles into one of four quarter-turn rotations, optionally
 * forced to a portrait or landscape value, and pairs each with the display's current rotation.
 * enable starts the sensor listener; each reading goes through updateRotation, which notifies the
 * registered listener only when either the rotation or the display rotation has changed. release
 * disables the sensor and drops the display and listener references.
 */
package com.teltaria.engine.widget.media2;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

public class DisplayOrientationHelper
{
	private OrientationEventListener orientationListener;
	private Display display;
	private Rotation displayRotation;
	private float rotation;
	
	private OrientationListener listener = null;
	private boolean locked = false;
	private LockMode lockMode = LockMode.Portrait;
	
	/**
	 * Quantized angle before the lock is applied, as returned by getRawAngle.
	 */
	private float rawAngle = 0;
	
	public enum Rotation
	{
		Rotation_0,
		Rotation_90,
		Rotation_180,
		Rotation_270
	}
	
	public enum LockMode
	{
		Portrait,
		Landscape
	}
	
	public interface OrientationListener
	{
		void onRotationChanged(float angle, Rotation displayRotation);
	}
	
	/**
	 * Helper class to determine the correct orientation for certain camera setups.
	 * 
	 * It will report current rotation dependent on different contexts. The portrait / landscape lock will always bring the rotation angle to 0, 90,
	 * 180 or 270 depending on the way the device was held for current rotation.
	 * 
	 * The display rotation returns one of the 4 display rotations depending on the display orientation. The orientation is always limited to 0, 90,
	 * 180 and 270 and is not influenced by the portrait and landscape lock.
	 * 
	 * @param context Context needed for listener subscriptions
	 */
	public DisplayOrientationHelper(Context context)
	{
		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI)
		{
			@Override
			public void onOrientationChanged(int angle) 
			{
				updateRotation(angle);
			}
		};		

		displayRotation = displayRotationOf(display);
		rotation = 0;
	}
	
	/**
	 * A value outside the four Surface constants falls back to Rotation_0.
	 */
	private static Rotation displayRotationOf(Display display)
	{
		Rotation displayRotation;
		if(display.getRotation() == Surface.ROTATION_0)
		{
			displayRotation = Rotation.Rotation_0;
		}
		else if(display.getRotation() == Surface.ROTATION_90)
		{
			displayRotation = Rotation.Rotation_90;
		}
		else if(display.getRotation() == Surface.ROTATION_180)
		{
			displayRotation = Rotation.Rotation_180;
		}
		else if(display.getRotation() == Surface.ROTATION_270)
		{
			displayRotation = Rotation.Rotation_270;
		}
		else
		{
			displayRotation = Rotation.Rotation_0;
		}
		
		return displayRotation;
	}
	
	private void notifyListener()
	{
		if(listener != null)
		{
			listener.onRotationChanged(getRotation(), getDisplayRotation());
		}
	}
	
	private void updateRotation(int angle)
	{
		float rawAngle;
		// Buckets are inverted relative to the sensor angle. For example, 100 maps to 270, 300
		// maps to 90, and 135–225 map to 180. Anything at or below 45, at or above 315, or the
		// sensor's -1 for an unknown orientation maps to 0.
		if (angle > 45 && angle < 315)
		{
			if (angle >= 135 && angle <= 225)
			{
				rawAngle = 180;
			}
			else if (angle > 45 && angle < 135)
			{
				rawAngle = 270;
			}
			else if (angle > 225 && angle < 315)
			{
				rawAngle = 90;
			}
			else
			{
				rawAngle = 0;
			}
		}
		else
		{
			rawAngle = 0;
		}
		
		this.rawAngle = rawAngle;
		
		float newRotation;
		// In portrait lock, 90 and 270 collapse to 0; in landscape lock, 0 and 180 collapse to 90.
		// Both 180 in portrait and 270 in landscape pass through unchanged.
		if(locked)
		{
			if(lockMode == LockMode.Portrait)
			{
				if(rawAngle == 270 || rawAngle == 90)
				{
					rawAngle = 0;
				}
			}
			else if(lockMode == LockMode.Landscape)
			{
				if(rawAngle == 0 || rawAngle == 180)
				{
					rawAngle = 90;
				}
			}
			
			newRotation = rawAngle;
		}
		else
		{
			newRotation = rawAngle;
		}
		
		Rotation newDisplayRotation = displayRotationOf(display);
		
		// Notifies only on change, so repeated sensor readings in the same bucket produce no
		// callbacks.
		if(newRotation != rotation || newDisplayRotation != displayRotation)
		{
			rotation = newRotation;
			displayRotation = newDisplayRotation;
			
			notifyListener();
		}
	};
	
	public void release()
	{
		disable();
		orientationListener = null;
		display = null;
	}
	
	/**
	 * Takes effect from the next sensor reading; the stored rotation is not recomputed here.
	 */
	public void setOrientationLock(boolean locked, LockMode lockMode)
	{
		this.locked = locked;
		this.lockMode = lockMode;
	}
	
	public static float degreesOf(Rotation rotation)
	{
		switch(rotation)
		{
		case Rotation_0:
			return 0;
		case Rotation_90:
			return 90;
		case Rotation_180:
			return 180;
		case Rotation_270:
			
			return 270;
		}
		
		return 0;
	}
	
	public void disable() 
	{
		orientationListener.disable();
	}

	public void enable()
	{
		orientationListener.enable();
	}

	public float getRawAngle()
	{
		return rawAngle;
	}
	
	public float getRotation()
	{
		return rotation;
	}
	
	public Rotation getDisplayRotation()
	{
		return displayRotation;
	}
	
	public void setListener(OrientationListener listener)
	{
		this.listener = listener;
	}
}
