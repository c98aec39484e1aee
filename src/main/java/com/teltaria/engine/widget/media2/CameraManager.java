package com.teltaria.engine.widget.media2;

import android.content.Context;
import android.hardware.Camera;

import app.data.TemporaryBitmap;
import app.res.SurveyErrors;
import app.res.SurveyLog;

import java.io.IOException;

/**
 * Drives one camera for a camera view (photo capture) or a barcode scanner: it opens the camera,
 * starts the preview once the preview host has a surface, takes pictures, hands out preview frames
 * and reports each step to its ScanCallback (from the camera's thread: the views post to their own).
 *
 * Order of the callbacks: onPreviewStarted (camera open, the view may size and attach the preview),
 * onFocusRequested (the preview surface is there, call startPreview), onShutterReady (the preview runs),
 * onPhotoCaptured, onCaptureFailed (the preview was stopped), onCameraError (the camera failed).
 */
public class CameraManager implements CameraEngine.CameraEventListener, PreviewHost.PreviewListener
{
	public interface ScanCallback
	{
		void onCameraError(Exception cause);

		void onOrientationChanged(float angle, DisplayOrientationHelper.Rotation displayRotation);

		void onPhotoCaptured(TemporaryBitmap photo);

		void onCaptureFailed();

		void onFocusRequested();

		void onPreviewStarted();

		void onShutterReady();
	}

	// focus mode of the general options that focuses on request
	private static final int FOCUS_MODE_AUTO = 0;

	private final Context context;
	private ScanCallback callback = null;
	private PreviewHost previewHost = null;
	private CameraEngine engine = null;
	private DisplayOrientationHelper orientationHelper;

	private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	private int flashMode = 0;
	private int focusMode = FOCUS_MODE_AUTO;

	private Camera.Size previewSize = null;

	private final CameraEngine.PictureCallback pictureCallback = new CameraEngine.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] jpegData, CameraEngine engine)
		{
			try
			{
				onPhotoReady(TemporaryBitmap.fromBytes(context, jpegData));
			}
			catch (SurveyErrors.SurveyException e)
			{
				SurveyLog.logSurveyException(CameraManager.class, e);
				ScanCallback current = callback;
				if (current != null)
				{
					current.onCameraError(e);
				}
			}
		}
	};

	public CameraManager(Context context)
	{
		this.context = context;

		orientationHelper = new DisplayOrientationHelper(context);
		orientationHelper.setListener(new DisplayOrientationHelper.OrientationListener()
		{
			@Override
			public void onRotationChanged(float angle, DisplayOrientationHelper.Rotation displayRotation)
			{
				ScanCallback current = callback;
				if (current != null)
				{
					current.onOrientationChanged(angle, displayRotation);
				}
			}
		});
	}

	public void setScanCallback(ScanCallback callback)
	{
		this.callback = callback;
	}

	public void setPreviewHost(PreviewHost previewHost)
	{
		this.previewHost = previewHost;
		previewHost.setListener(this);
	}

	/** The facing of the camera to open (Camera.CameraInfo.CAMERA_FACING_BACK / _FRONT, as the device settings hold it). */
	public void setCameraId(int cameraId)
	{
		this.cameraId = cameraId;
	}

	public void openCamera()
	{
		try
		{
			engine = CameraEngine.create(context, cameraId, this);
			engine.setFlashMode(flashMode);
			engine.setFocusMode(focusMode);
		}
		catch (RuntimeException e)
		{
			SurveyLog.logException(CameraManager.class, e);
			if (engine != null)
			{
				// released without onCaptureFailed, which the views take for a cancel: the error is reported below
				ScanCallback current = callback;
				callback = null;
				engine.release();
				callback = current;
			}
			engine = null;
			if (callback != null)
			{
				callback.onCameraError(e);
			}
			return;
		}

		orientationHelper.enable();

		if (callback != null)
		{
			callback.onPreviewStarted();
		}
	}

	public void setLandscape(boolean landscape)
	{
		// in landscape mode the reported rotation stays landscape (90 / 270)
		orientationHelper.setOrientationLock(landscape, DisplayOrientationHelper.LockMode.Landscape);
	}

	/**
	 * The aspect ratio (long side / short side) of the preview size that fits an area of width x height,
	 * or null while no camera is open. That preview size is used unless setPreviewSize chooses another.
	 */
	public Double computeAspectRatio(int width, int height)
	{
		if (engine == null || width <= 0 || height <= 0)
		{
			return null;
		}

		Camera.Size size = engine.getPreviewSize(width, height);
		if (size == null || size.width == 0 || size.height == 0)
		{
			return null;
		}
		previewSize = size;

		return (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
	}

	public void setPreviewSize(int width, int height)
	{
		if (engine == null)
		{
			return;
		}
		previewSize = engine.getPreviewSize(width, height);
	}

	public void setPictureSize(int width, int height)
	{
		if (engine == null)
		{
			return;
		}
		engine.setPictureSize(engine.getPictureSize(width, height, false));
	}

	public void setFlashMode(int flashMode)
	{
		this.flashMode = flashMode;
		if (engine != null)
		{
			engine.setFlashMode(flashMode);
		}
	}

	public void setFocusMode(int focusMode)
	{
		this.focusMode = focusMode;
		if (engine != null)
		{
			engine.setFocusMode(focusMode);
		}
	}

	public void startPreview()
	{
		if (engine == null || previewHost == null || engine.isPreviewing())
		{
			return;
		}

		try
		{
			if (previewSize != null)
			{
				engine.setPreviewSize(previewSize);
			}
			engine.setPreviewHost(previewHost);
			engine.startPreview();
		}
		catch (IOException | RuntimeException e)
		{
			SurveyLog.logException(CameraManager.class, e);
			if (callback != null)
			{
				callback.onCameraError(e);
			}
			return;
		}

		if (callback != null)
		{
			callback.onShutterReady();
		}
	}

	public void stopPreview()
	{
		if (engine != null)
		{
			engine.stopPreview();
		}

		if (callback != null)
		{
			callback.onCaptureFailed();
		}
	}

	public void takePicture()
	{
		if (engine == null || !engine.isPreviewing())
		{
			if (callback != null)
			{
				callback.onCaptureFailed();
			}
			return;
		}

		if (focusMode == FOCUS_MODE_AUTO)
		{
			// focus first, then take the picture whether the focus succeeded or not
			engine.setFocusCallback(new CameraEngine.FocusCallback()
			{
				@Override
				public void onFocusResult(boolean success, CameraEngine focusedEngine)
				{
					focusedEngine.takePicture(pictureCallback);
				}
			});
		}
		else
		{
			engine.takePicture(pictureCallback);
		}
	}

	public void takePictureWithLocation(double latitude, double longitude, double altitude, long time, String provider)
	{
		if (engine != null)
		{
			engine.setLocation(latitude, longitude, altitude, time, provider);
		}
		takePicture();
	}

	/** Sends the next preview frame to the callback (once). */
	public void requestPreviewFrame(CameraEngine.FrameCallback frameCallback)
	{
		if (engine != null && engine.isPreviewing())
		{
			engine.requestPreviewFrame(frameCallback);
		}
	}

	/** Runs one auto-focus cycle for the callback; only in the auto focus mode (the others focus by themselves). */
	public void requestAutoFocus(CameraEngine.FocusCallback focusCallback)
	{
		if (engine != null && engine.isPreviewing() && focusMode == FOCUS_MODE_AUTO)
		{
			engine.setFocusCallback(focusCallback);
		}
	}

	/** The device rotation in degrees (0, 90, 180, 270), as the orientation sensor reports it. */
	public float currentOrientation()
	{
		return orientationHelper.getRotation();
	}

	/** The orientation of the camera sensor (the rotation of its pictures against the natural device orientation). */
	public float internalOrientation()
	{
		return engine != null ? engine.getOrientation() : 0;
	}

	public void release()
	{
		orientationHelper.release();

		if (engine != null)
		{
			engine.release();
			engine = null;
		}

		if (previewHost != null)
		{
			previewHost.setListener(null);
			previewHost.release();
			previewHost = null;
		}
	}

	// -- CameraEngine.CameraEventListener --

	@Override
	public void onPhotoReady(TemporaryBitmap bitmap)
	{
		ScanCallback current = callback;
		if (current != null)
		{
			current.onPhotoCaptured(bitmap);
		}
		else
		{
			bitmap.discard();
		}
	}

	@Override
	public void onCameraReleased()
	{
		ScanCallback current = callback;
		if (current != null)
		{
			current.onCaptureFailed();
		}
	}

	// -- PreviewHost.PreviewListener --

	@Override
	public void onSurfaceAvailable(PreviewHost host)
	{
		if (callback != null)
		{
			callback.onFocusRequested();
		}
	}

	@Override
	public void onSurfaceDestroyed(PreviewHost host)
	{
		if (engine != null)
		{
			engine.stopPreview();
		}
	}
}
