package com.teltaria.engine.widget.media2;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.Surface;
import android.view.WindowManager;

import app.res.SurveyLog;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The camera engine over android.hardware.Camera.
 *
 * Flash modes: 0 auto, 1 on, 2 off. Focus modes: 0 auto, 1 continuous, 2 fixed
 * (the values of the general options).
 */
class CameraEngineImpl extends CameraEngine
{
	private static final double ASPECT_TOLERANCE = 0.1;

	private final Context context;
	private final CameraEventListener listener;

	private Camera camera;
	private final int cameraId;
	private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

	private boolean previewing = false;
	private boolean recording = false;
	private MediaRecorder recorder = null;

	private FocusCallback focusCallback = null;
	private int flashMode = 0;

	CameraEngineImpl(Context context, int cameraFacing, CameraEventListener listener)
	{
		this.context = context;
		this.listener = listener;

		int count = Camera.getNumberOfCameras();
		int id = 0;
		for (int i = 0; i < count; i++)
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == cameraFacing)
			{
				id = i;
				break;
			}
		}
		this.cameraId = id;

		if (id < count)
		{
			Camera.getCameraInfo(id, cameraInfo);
		}

		// throws a RuntimeException when the camera is missing or in use
		camera = Camera.open(id);
		if (camera == null)
		{
			throw new RuntimeException("Camera " + id + " could not be opened");
		}
	}

	@Override
	public void release()
	{
		if (camera == null)
		{
			return;
		}

		if (recording)
		{
			stopRecording();
		}

		focusCallback = null;
		camera.setPreviewCallback(null);
		stopPreview();
		camera.release();
		camera = null;

		if (listener != null)
		{
			listener.onCameraReleased();
		}
	}

	@Override
	public void unlock()
	{
		camera.unlock();
	}

	@Override
	public boolean isFrontCamera()
	{
		return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	@Override
	public int getOrientation()
	{
		return cameraInfo.orientation;
	}

	@Override
	public void setRotation(int rotation)
	{
		Camera.Parameters parameters = camera.getParameters();
		parameters.setRotation(rotation);
		camera.setParameters(parameters);
	}

	@Override
	public void setPreviewHost(PreviewHost previewHost) throws IOException
	{
		if (previewHost instanceof TexturePreview)
		{
			camera.setPreviewTexture(((TexturePreview) previewHost).getSurfaceTexture());
		}
		else if (previewHost instanceof SurfaceViewPreview)
		{
			camera.setPreviewDisplay(((SurfaceViewPreview) previewHost).getHolder());
		}
		else
		{
			throw new IOException("Unsupported preview host " + previewHost);
		}
	}

	@Override
	public void startPreview()
	{
		camera.setDisplayOrientation(displayOrientation());
		camera.startPreview();
		previewing = true;
	}

	// the rotation that shows the preview upright on the current display
	private int displayOrientation()
	{
		int degrees = 0;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null)
		{
			switch (windowManager.getDefaultDisplay().getRotation())
			{
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				degrees = 0;
			}
		}

		if (isFrontCamera())
		{
			int result = (cameraInfo.orientation + degrees) % 360;
			return (360 - result) % 360; // compensate the mirror
		}
		return (cameraInfo.orientation - degrees + 360) % 360;
	}

	@Override
	public void stopPreview()
	{
		if (previewing)
		{
			try
			{
				camera.cancelAutoFocus();
			}
			catch (RuntimeException e)
			{
				SurveyLog.logException(CameraEngineImpl.class, e);
			}
			camera.stopPreview();
			previewing = false;
		}
	}

	@Override
	public boolean isPreviewing()
	{
		return previewing;
	}

	@Override
	public void setPreviewSize(Camera.Size dimensions)
	{
		if (dimensions == null)
		{
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(dimensions.width, dimensions.height);
		camera.setParameters(parameters);
	}

	/**
	 * The supported preview size that best fits width x height: the same aspect ratio if there is one
	 * (within a tolerance), and of those the one whose height is closest.
	 */
	@Override
	public Camera.Size getPreviewSize(int width, int height)
	{
		List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
		if (sizes == null || sizes.isEmpty() || width <= 0 || height <= 0)
		{
			return camera.getParameters().getPreviewSize();
		}

		// camera sizes are landscape
		int targetWidth = Math.max(width, height);
		int targetHeight = Math.min(width, height);
		double targetRatio = (double) targetWidth / targetHeight;

		Camera.Size best = null;
		double minDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes)
		{
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
			{
				continue;
			}
			if (Math.abs(size.height - targetHeight) < minDiff)
			{
				best = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		if (best == null)
		{
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes)
			{
				if (Math.abs(size.height - targetHeight) < minDiff)
				{
					best = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return best;
	}

	@Override
	public void setPictureSize(Camera.Size dimensions)
	{
		if (dimensions == null)
		{
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPictureSize(dimensions.width, dimensions.height);
		camera.setParameters(parameters);
	}

	/**
	 * The largest supported picture size if forceMax, else the smallest one that holds width x height
	 * (in either orientation), or the largest when none does.
	 */
	@Override
	public Camera.Size getPictureSize(int width, int height, boolean forceMax)
	{
		List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
		if (sizes == null || sizes.isEmpty())
		{
			return camera.getParameters().getPictureSize();
		}

		int longSide = Math.max(width, height);
		int shortSide = Math.min(width, height);

		Camera.Size largest = null;
		Camera.Size fitting = null;
		for (Camera.Size size : sizes)
		{
			long area = (long) size.width * size.height;
			if (largest == null || area > (long) largest.width * largest.height)
			{
				largest = size;
			}
			if (Math.max(size.width, size.height) >= longSide && Math.min(size.width, size.height) >= shortSide)
			{
				if (fitting == null || area < (long) fitting.width * fitting.height)
				{
					fitting = size;
				}
			}
		}

		if (forceMax || fitting == null)
		{
			return largest;
		}
		return fitting;
	}

	@Override
	public void setFocusMode(int mode)
	{
		String focusMode;
		switch (mode)
		{
		case 1:
			focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
			break;
		case 2:
			focusMode = Camera.Parameters.FOCUS_MODE_FIXED;
			break;
		default:
			focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
		}

		Camera.Parameters parameters = camera.getParameters();
		List<String> supported = parameters.getSupportedFocusModes();
		if (supported != null && supported.contains(focusMode))
		{
			parameters.setFocusMode(focusMode);
			camera.setParameters(parameters);
		}
	}

	@Override
	public void setFlashMode(int mode)
	{
		this.flashMode = mode;

		String cameraFlashMode;
		switch (mode)
		{
		case 1:
			cameraFlashMode = Camera.Parameters.FLASH_MODE_ON;
			break;
		case 2:
			cameraFlashMode = Camera.Parameters.FLASH_MODE_OFF;
			break;
		default:
			cameraFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
		}

		Camera.Parameters parameters = camera.getParameters();
		List<String> supported = parameters.getSupportedFlashModes();
		if (supported != null && supported.contains(cameraFlashMode))
		{
			parameters.setFlashMode(cameraFlashMode);
			camera.setParameters(parameters);
		}
	}

	@Override
	public int getFlashMode()
	{
		return flashMode;
	}

	/**
	 * Runs one auto-focus cycle and reports its result to the callback; null cancels a running cycle.
	 */
	@Override
	public void setFocusCallback(FocusCallback callback)
	{
		this.focusCallback = callback;

		if (callback == null)
		{
			camera.cancelAutoFocus();
			return;
		}

		try
		{
			camera.autoFocus(new Camera.AutoFocusCallback()
			{
				@Override
				public void onAutoFocus(boolean success, Camera cam)
				{
					FocusCallback current = focusCallback;
					focusCallback = null;
					if (current != null)
					{
						current.onFocusResult(success, CameraEngineImpl.this);
					}
				}
			});
		}
		catch (RuntimeException e)
		{
			// auto focus fails while there is no preview
			SurveyLog.logException(CameraEngineImpl.class, e);
			focusCallback = null;
			callback.onFocusResult(false, this);
		}
	}

	@Override
	public void takePicture(final PictureCallback callback)
	{
		camera.takePicture(null, null, new Camera.PictureCallback()
		{
			@Override
			public void onPictureTaken(byte[] data, Camera cam)
			{
				// the preview stops when a picture is taken
				previewing = false;
				if (callback != null)
				{
					callback.onPictureTaken(data, CameraEngineImpl.this);
				}
			}
		});
	}

	@Override
	public void requestPreviewFrame(final FrameCallback callback)
	{
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback()
		{
			@Override
			public void onPreviewFrame(byte[] data, Camera cam)
			{
				Camera.Size size = cam.getParameters().getPreviewSize();
				if (callback != null)
				{
					callback.onPreviewFrame(data, size.width, size.height, CameraEngineImpl.this);
				}
			}
		});
	}

	@Override
	public void setZoom(int zoom)
	{
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.isZoomSupported())
		{
			parameters.setZoom(Math.max(0, Math.min(zoom, parameters.getMaxZoom())));
			camera.setParameters(parameters);
		}
	}

	@Override
	public boolean isRecording()
	{
		return recording;
	}

	/**
	 * Records video (with audio) from this camera into the cache folder, showing it in the preview host.
	 */
	@Override
	public void startRecording(PreviewHost previewHost) throws IOException
	{
		if (recording)
		{
			return;
		}

		recorder = new MediaRecorder();
		camera.unlock();
		try
		{
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
			recorder.setOutputFile(new File(context.getCacheDir(), "camera_recording.mp4").getAbsolutePath());
			recorder.setOrientationHint(displayOrientation());

			if (previewHost instanceof TexturePreview)
			{
				recorder.setPreviewDisplay(new Surface(((TexturePreview) previewHost).getSurfaceTexture()));
			}
			else if (previewHost instanceof SurfaceViewPreview)
			{
				recorder.setPreviewDisplay(((SurfaceViewPreview) previewHost).getHolder().getSurface());
			}

			recorder.prepare();
			recorder.start();
			recording = true;
		}
		catch (IOException | RuntimeException e)
		{
			recorder.release();
			recorder = null;
			camera.lock();
			throw e;
		}
	}

	@Override
	public void stopRecording()
	{
		if (!recording)
		{
			return;
		}

		recording = false;
		try
		{
			recorder.stop();
		}
		catch (RuntimeException e)
		{
			// nothing was recorded
			SurveyLog.logException(CameraEngineImpl.class, e);
		}
		recorder.release();
		recorder = null;
		camera.lock();
	}

	@Override
	public void setLocation(double latitude, double longitude, double altitude, long time, String provider)
	{
		Camera.Parameters parameters = camera.getParameters();
		parameters.removeGpsData();
		parameters.setGpsLatitude(latitude);
		parameters.setGpsLongitude(longitude);
		parameters.setGpsAltitude(altitude);
		parameters.setGpsTimestamp(time / 1000); // seconds
		if (provider != null)
		{
			parameters.setGpsProcessingMethod(provider);
		}
		camera.setParameters(parameters);
	}

	@Override
	public void setJpegQuality(int quality)
	{
		Camera.Parameters parameters = camera.getParameters();
		parameters.setJpegQuality(quality);
		camera.setParameters(parameters);
	}
}
