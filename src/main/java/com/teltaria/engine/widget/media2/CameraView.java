/*
 * Camera screen widget that splits its area into a preview region and a shutter-button strip, and
 * relays camera events to the UI. The constructor builds the inflated preview container, the
 * shutter button and a PreviewHost, then opens the camera through a CameraManager that reports
 * back through the ScanCallback methods here. Each callback posts its UI work through the
 * overridden post, which queues actions until the view is attached. Once the preview has started,
 * the aspect ratio it yields reshapes the layout and the preview is attached. Once onShutterReady
 * enables the button, a tap takes a picture, and the result goes to the PhotoCaptureListener or is
 * discarded.
 */
package com.teltaria.engine.widget.media2;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.res.BoolIds;
import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.SurveyErrors;
import app.res.SurveyLog;

import app.config.DeviceUtils;

import com.teltaria.engine.widget.IconButton;

import app.dialog.ViewRecycler;

import app.data.TemporaryBitmap;

import location.LocationHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraView extends ViewGroup implements CameraManager.ScanCallback
{
	private PreviewHost preview;
    private IconButton shutterButton;

	private Rect previewRect;
	private Rect overlayRect;

	private ImageView placeholder;
	private LinearLayout errorView;
	private FrameLayout previewContainer;
	
	private CameraManager controller;
	
	private boolean failed = false;
	private Double aspectRatio = null;

	private PhotoCaptureListener captureListener = null;
	
	/**
	 * When true, the next computeRects call recomputes both rects; it is set by a layout change, a
	 * landscape switch or a new aspect ratio.
	 */
	private boolean layoutDirty = true;
	/**
	 * Set by pauseCapture; while true, captured photos are discarded instead of reaching the
	 * listener.
	 */
	private boolean capturing = false;
	
	private boolean landscape = false;
	private boolean storeLocation = false;
	
	// in case a task is submitted before onAttachedToWindow() was called
	boolean attached;
	List<Runnable> pendingActions = new ArrayList<Runnable>();
	
	public interface PhotoCaptureListener 
	{
		void onPhotoCaptured(TemporaryBitmap bmp);

		void onCaptureFailed();
	}

	public CameraView(Context context, int cameraIndex)
	{
		super(context);

		setBackgroundColor(context.getResources().getColor(ColorIds.cameraBackground));

		this.previewContainer = (FrameLayout)View.inflate(context, LayoutIds.cameraView, null);

		addView(previewContainer);

		shutterButton = new IconButton(context);
		// The button stays disabled until onShutterReady, so a picture cannot be requested before
		// the camera is ready.
		shutterButton.setEnabled(false);
		shutterButton.setIconDrawable(DrawableIds.captureIcon);
		shutterButton.setBackgroundResource(DrawableIds.captureBackground);
		shutterButton.setIconScaleHeight(80);
		shutterButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Disabled at once so repeated taps cannot start a second capture while one is
				// running.
				shutterButton.setEnabled(false);
				
				if(storeLocation)
				{
					// The location is attached only if a last fix exists; otherwise the picture is
					// taken without it.
					Location fix = LocationHelper.getLastLocation();
					
					if(fix != null)
					{
						controller.takePictureWithLocation(fix.getLatitude(), fix.getLongitude(), fix.getAltitude(), fix.getTime(), fix.getProvider());
					}
					else
					{
						controller.takePicture();
					}
				}
				else
				{
					controller.takePicture();
				}
			}
		});
		shutterButton.setContentDescription("Take Photo");
		addView(shutterButton);
		
		this.placeholder = (ImageView)previewContainer.findViewById(ResourceIds.placeholder);
		placeholder.setVisibility(View.VISIBLE);
		
		this.errorView = (LinearLayout)previewContainer.findViewById(ResourceIds.errorView);
		errorView.setVisibility(View.GONE);

		preview = PreviewHost.create(getContext());

		this.controller = new CameraManager(context);
		this.controller.setScanCallback(this);
		this.controller.setPreviewHost(preview);
		this.controller.setCameraId(cameraIndex);
		this.controller.openCamera();
		
		previewRect = new Rect();
		overlayRect = new Rect();
	}

	/**
	 * Fills previewRect and overlayRect from the current size, orientation and aspect ratio, and
	 * caches the result until layoutDirty is set again. With a zero width or height it returns
	 * early and leaves layoutDirty set, so a later layout pass can retry.
	 */
	private void computeRects()
	{		
		if (!layoutDirty)
		{
			return;
		}

		int availWidth = getWidth();
		int availHeight = getHeight();
		
		if (availWidth == 0 || availHeight == 0)
		{
			return;
		}
		
		// Before the preview reports an aspect ratio, a fixed 15% split is used; for a landscape
		// width of 1000, the preview covers 0–850 and the button covers 851–1000.
		if(aspectRatio == null)
		{
			if(landscape)
			{
				// in landscape mode the shutter button takes 15% of the width
				int minPreviewWidth = availWidth - Math.round((availWidth / 100.0f) * 15.0f);

				// set the rect covering the camera preview
				previewRect.set(0, 0, minPreviewWidth, availHeight);

				// set the shutter button rect (15% of the width)
				overlayRect.set(minPreviewWidth + 1, 0, availWidth, availHeight);
			}
			else
			{
				// in portrait mode the shutter button takes 15% of the height
				int minPreviewHeight = availHeight - Math.round((availHeight / 100.0f) * 15.0f);


				// set the rect covering the camera preview
				previewRect.set(0, 0, availWidth, minPreviewHeight);
				
				// set the shutter button rect (15% of the height)
				overlayRect.set(0, minPreviewHeight + 1, availWidth, availHeight);
			}
		}
		else
		{
			// With a known ratio, the preview keeps its shape and the button gets what is left,
			// but at least 15%. For example, in portrait with width 1080, ratio 1.333 and height
			// 1920, the preview height is ceil(1439.64) = 1440 and the button gets the remaining
			// 480. With height 1600 the remainder of 160 is below the minimum of 240, so the
			// button starts at 1360, above the preview's bottom edge.
			if(landscape)
			{
				// in landscape mode we calculate the width from the height
				int minPreviewWidth = (int)Math.ceil((double)availHeight * aspectRatio);

				// set the rect covering the camera preview
				previewRect.set(0, 0, minPreviewWidth, availHeight);

				// get possible remaining width and assign it to the shutter button
				int minOverlayWidth = Math.round((availWidth / 100.0f) * 15.0f);
				int shutterButtonWidth = (availWidth - minPreviewWidth);

				if(shutterButtonWidth < minOverlayWidth)
				{
					shutterButtonWidth = minOverlayWidth;
				}

				// set the shutter button rect
				overlayRect.set(availWidth - shutterButtonWidth, 0, availWidth, availHeight);
			}
			else
			{
				// in portrait mode we calculate the height from the width
				int minPreviewHeight = (int)Math.ceil((double)availWidth * aspectRatio);


				// set the rect covering the camera preview
				previewRect.set(0, 0, availWidth, minPreviewHeight);

				// get possible remaining height and assign it to the shutter button
				int minOverlayHeight = Math.round((availHeight / 100.0f) * 15.0f);
				int shutterButtonHeight = availHeight - minPreviewHeight;

				if(shutterButtonHeight < minOverlayHeight)
				{
					shutterButtonHeight = minOverlayHeight;
				}

				// set the shutter button rect
				overlayRect.set(0, availHeight - shutterButtonHeight, availWidth, availHeight);
			}
		}
		
		// Cleared only after a full computation, so the early returns above cause a retry on the
		// next layout.
		layoutDirty = false;
	}
	
	@Override
	public void onCameraError(Exception cause)
	{
		failed = true;

		post(new Runnable()
		{
			@Override
			public void run()
			{
				preview.detachFrom(previewContainer);
				errorView.setVisibility(View.VISIBLE);
				placeholder.setVisibility(View.GONE);
			}
		});

	}

	@Override
	public void onOrientationChanged(float angle, DisplayOrientationHelper.Rotation displayRotation)
	{
		// Stays 0 if the fix mode cannot be read, so the display rotation is used below.
		int devOrientation = 0;
		
		try
		{
			devOrientation = DeviceUtils.getFixMode(getContext());
		}
		catch (SurveyErrors.SurveyException e)
		{
			
		}
		
		float deviceOrientationAngle;
		
		if(devOrientation == 1)
		{
			deviceOrientationAngle = 0;
		}
		else if(devOrientation == 2)
		{
			deviceOrientationAngle = 90;
		}
		else
		{
			deviceOrientationAngle = DisplayOrientationHelper.degreesOf(displayRotation);
		}
		
		// Adding 360 keeps the result non-negative before the modulo; a sensor angle of 90 with a
		// display rotation of 270 gives (90 - 270 + 360) % 360 = 180.
		float rotation = (angle - deviceOrientationAngle + 360) % 360;
        shutterButton.setIconRotation(rotation);
	}

	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		attached = true;
		
		Iterator<Runnable> iterator = pendingActions.iterator();
		while(iterator.hasNext())
		{
			// super.post is used so that flushed actions go straight to the view's queue instead
			// of passing back through the overridden post; removing each entry leaves the list
			// empty.
			super.post(iterator.next());
			iterator.remove();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
		// Once this is cleared, posted actions are queued again and run on the next attach.
		attached = false;
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onLayout(boolean anythingChanged, int l, int t, int r, int b)
	{
		if (anythingChanged)
		{
			layoutDirty = true;
		}
		
		// Rects are recomputed before measuring, because the container is measured to exactly the
		// preview rect's size.
		computeRects();

		previewContainer.measure(
				MeasureSpec.makeMeasureSpec(previewRect.width(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(previewRect.height(), MeasureSpec.EXACTLY)
		);
		
		// layout the preview container and the shutter button into their rects
		previewContainer.layout(previewRect.left, previewRect.top, previewRect.right, previewRect.bottom);
		shutterButton.layout(overlayRect.left, overlayRect.top, overlayRect.right, overlayRect.bottom);
	}

	@Override
	public boolean post(Runnable action)
	{
		// Before attachment, the action is queued and true is reported, so callers cannot tell a
		// queued action from a posted one.
		if (attached)
		{
			return super.post(action);
		}
		else
		{
			pendingActions.add(action);
			return true;
		}
	}
	
	/**
	 * The controller is told first; the layout is then invalidated so the split switches between
	 * width-based and height-based.
	 */
	public void setLandscapeMode(boolean landscape)
	{
		controller.setLandscape(landscape);
		this.landscape = landscape;
		layoutDirty = true;
		requestLayout();
	}
	
	public void destroy()
	{
		try
		{
			ViewRecycler.clearChildViews(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// detach from the controller and release it
		controller.setScanCallback(null);
		controller.release();
		controller = null;
	}

	public void pauseCapture()
	{
		this.capturing = true;
		this.controller.stopPreview();
	}
	
	@Override
	public void onPhotoCaptured(final TemporaryBitmap photoData)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				shutterButton.setEnabled(false);
				
				// A photo is passed on only when a listener is set and capture was not paused;
				// otherwise it is discarded here.
				if(captureListener != null && !capturing)
				{
					captureListener.onPhotoCaptured(photoData);
				}
				else
				{
					photoData.discard();
				}
				if(controller != null)
				{
					controller.stopPreview();
				}
			}
		});
	}

	@Override
	public void onCaptureFailed()
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				shutterButton.setEnabled(false);
				preview.detachFrom(previewContainer);
				placeholder.setVisibility(View.VISIBLE);

				if(captureListener != null)
				{
					captureListener.onCaptureFailed();
				}
			}
		});
	}

	@Override
	public void onFocusRequested()
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				// A focus request leads to a restart of the preview; the null check skips this
				// after destroy.
				if(controller != null)
				{
					controller.startPreview();
				}
			}
		});
	}

	@Override
	public void onPreviewStarted()
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if(controller == null)
				{
					return;
				}
				
				int width;
				int height;
				
				// Picture size comes from device settings, depending on tablet or phone; if they
				// cannot be read, the error is logged and 640×480 is used.
				boolean isTablet = getResources().getBoolean(BoolIds.isTablet);
				
				try
				{
					width = DeviceUtils.getPhotoWidth(getContext(), isTablet);
					height = DeviceUtils.getPhotoHeight(getContext(), isTablet);
				}
				catch (SurveyErrors.SurveyException e)
				{
					SurveyLog.logSurveyException(CameraView.class, e);
					width = 640;
					height = 480;
				}
				
				controller.setPictureSize(width, height);
				
				// The ratio is derived from the current preview rect; setting layoutDirty makes
				// the next layout pass use the ratio-based branch of computeRects.
				aspectRatio = controller.computeAspectRatio(previewRect.width(), previewRect.height());
				layoutDirty = true;
				requestLayout();

				shutterButton.setEnabled(false);
				placeholder.setVisibility(View.GONE);

				// attach the preview view to the container
				preview.attachTo(previewContainer);
				
			}
		});
	}
	
	public float getCurrentOrientation()
	{
		return controller.currentOrientation();
	}
	
	public float getInternalOrientation()
	{
		return controller.internalOrientation();
	}
	
	@Override
	public void onShutterReady()
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				shutterButton.setEnabled(true);
			}
		});
	}
	
	public void setFlashMode(int flashMode)
	{
		controller.setFlashMode(flashMode);
	}
	
	public void setFocusMode(int focusMode)
	{
		controller.setFocusMode(focusMode);
	}
	
	public void setPhotoCaptureV2Listener(PhotoCaptureListener captureListener)
	{
		this.captureListener = captureListener;
	}
	
	public void setStoreLocation(boolean store)
	{
		this.storeLocation = store;
	}
}
