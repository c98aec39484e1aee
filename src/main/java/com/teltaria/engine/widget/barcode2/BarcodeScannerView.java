/*
 * Hosts a camera-backed barcode scanner: a preview area, a view finder over it, and a cancel
 * button in a strip along the bottom (portrait) or right edge (landscape). The constructor builds
 * the children and opens the camera through CameraManager, and that manager's callbacks then drive
 * the flow. onPreviewStarted attaches and sizes the preview, onShutterReady enables cancel and
 * starts decoding through ScanHandler, and onResult passes the decoded text to the ScanListener
 * and stops the preview. Camera callbacks hand their view work to post(), which holds runnables
 * until the view is attached to a window. release() ends the sequence and sets the camera manager
 * to null.
 */
package com.teltaria.engine.widget.barcode2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.SurveyErrors;
import app.res.SurveyLog;

import app.dialog.ViewRecycler;

import app.config.DeviceUtils;

import com.teltaria.engine.widget.media2.CameraManager;
import com.teltaria.engine.widget.media2.CameraView;
import com.teltaria.engine.widget.media2.DisplayOrientationHelper;
import com.teltaria.engine.widget.media2.PreviewHost;

import app.data.TemporaryBitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.teltaria.engine.widget.IconButton;

/**
 * Receives camera events from CameraManager and decoded results from ScanHandler; the constructor
 * registers this instance with both.
 */
public class BarcodeScannerView extends ViewGroup implements CameraManager.ScanCallback, ScanHandler.ResultListener {

	/**
	 * Callback to the owner: onBarcodeResult gets the format name and decoded text, and
	 * onScanCancelled is sent when capture fails.
	 */
	public interface ScanListener {
		public void onBarcodeResult(String format, String content);

		public void onScanCancelled();
	};

	private FrameLayout previewLayout;
	private IconButton cancelButton;
	private BarcodeViewFinder viewFinder;
	private LinearLayout messageLayout;
	private PreviewHost progressOverlay;

	private boolean hasError = false;

	private ScanHandler scanController;

	private BeepPlayer beeper;

	private ImageView overlayImage;

	private CameraManager cameraScanner;

	/**
	 * Three regions set by updateScanBounds. scanBounds holds the preview layout and cancelBounds
	 * the cancel button. finderBounds holds the view finder, which runs from the preview's
	 * top-left corner to where the cancel strip begins.
	 */
	private Rect scanBounds;
	private Rect finderBounds;
	private Rect cancelBounds;

	/**
	 * Factor that turns the side the preview fills completely into its other side: height times it
	 * in landscape, width times it in portrait. It is null until the first preview starts, and in
	 * that case the preview takes 85% of the view.
	 */
	private Double aspectRatio = null;

	private ScanListener listener = null;

	/**
	 * Set whenever the bounds must be recomputed; updateScanBounds clears it only after a pass
	 * with a non-zero size, so a zero-size layout is retried later.
	 */
	private boolean layoutPending = true;
	private boolean stopped = false;
	private boolean landscape = false;
	/**
	 * Together with pendingRunnables, this lets post() defer work until the view has a window; the
	 * list is drained in onAttachedToWindow and cleared in release().
	 */
	boolean attachedToWindow;
	List<Runnable> pendingRunnables = new ArrayList<Runnable>();

	public BarcodeScannerView(Context context, int cameraId) {
		super(context);
		setBackgroundColor(context.getResources().getColor(
				ColorIds.barcode_scanner_background));
		previewLayout = (FrameLayout) View.inflate(context,
				LayoutIds.barcode_scanner, null);
		addView(previewLayout);

		cancelButton = new IconButton(context);
		// Stays disabled until onShutterReady, so cancel cannot be pressed before decoding has
		// started.
		cancelButton.setEnabled(false);
		cancelButton.setIconDrawable(DrawableIds.ic_cancel);
		cancelButton
				.setBackgroundResource(DrawableIds.cancel_button_background);
		cancelButton.setIconScaleHeight(80);
		cancelButton.setOnClickListener(cancelClickListener);
		cancelButton.setContentDescription("Cancel Scan");
		addView(cancelButton);

		overlayImage = (ImageView) previewLayout
				.findViewById(ResourceIds.scanner_overlay_image);
		overlayImage.setVisibility(View.VISIBLE);

		viewFinder = new BarcodeViewFinder(getContext());
		viewFinder.setVisibility(View.INVISIBLE);
		addView(viewFinder);

		messageLayout = (LinearLayout) previewLayout
				.findViewById(ResourceIds.scanner_message_layout);
		// Shown only by onCameraError.
		messageLayout.setVisibility(View.GONE);

		progressOverlay = PreviewHost.create(getContext());

		cameraScanner = new CameraManager(context);
		cameraScanner.setScanCallback(this);
		cameraScanner.setPreviewHost(progressOverlay);
		cameraScanner.setCameraId(cameraId);
		// From here on, camera callbacks may arrive before the view is attached; they route their
		// work through post(), which queues it.
		cameraScanner.openCamera();

		// The decoder is given both the camera and the view finder, and it reports back through
		// onResult.
		scanController = new ScanHandler(cameraScanner, viewFinder);
		scanController.setResultListener(this);

		scanBounds = new Rect();

		finderBounds = new Rect();

		cancelBounds = new Rect();

		beeper = new BeepPlayer(context);
	}

	/**
	 * Splits the view into preview, finder and cancel regions. Without an aspect ratio, the cancel
	 * strip takes 15% of the width in landscape or of the height in portrait. Example, portrait
	 * 1080x1920: the margin is round(1920/100*15)=288, so scanBounds is (0,0,1080,1632),
	 * cancelBounds is (0,1633,1080,1920) and finderBounds is (0,0,1080,1633).
	 */
	private void updateScanBounds() {
		if (!layoutPending)
			return;
		int width = getWidth();
		int height = getHeight();

		// Before the first real layout the size is zero; returning here leaves layoutPending set,
		// so the next onLayout tries again.
		if (width == 0 || height == 0) {
			return;
		}

		if (aspectRatio == null) {
			if (landscape) {
				int interMarginWidth = Math.round((float) width / 100
						* 15.0F);

				scanBounds.set(0, 0, width - interMarginWidth, height);

				cancelBounds
						.set(scanBounds.right + 1, 0, width, scanBounds.bottom);

				finderBounds.set(scanBounds.left, scanBounds.top, cancelBounds.left, scanBounds.bottom);

			} else {
				// portrait
				int interMarginHeight = Math.round((float) height / 100
						* 15.0F);

				scanBounds.set(0, 0, width, height - interMarginHeight);

				cancelBounds
						.set(0, scanBounds.bottom + 1, width, height);

				finderBounds.set(scanBounds.left, scanBounds.top, scanBounds.right, cancelBounds.top);
			}
		} else {
			// With a known aspect ratio, the preview is sized to the camera image and the cancel
			// strip takes whatever space is left, but never less than 15%.
			if (landscape) {
				// landscape
				int previewWidth = (int) Math.ceil(height
						* aspectRatio);

				// scale preview to match camera image size
				scanBounds.set(0, 0, previewWidth, height);

				// cancel bounds
				int interMarginWidth = Math
						.round((float) width
								/ 100
								* 15.0F);

				// let the cancel button take the remaining space
				if (previewWidth + interMarginWidth < width) {
					interMarginWidth = width - previewWidth;
				}

				// The strip is anchored to the right edge, so its width alone decides where it
				// starts.
				cancelBounds.set(width - interMarginWidth, 0, width, height);

				finderBounds.set(scanBounds.left, scanBounds.top, cancelBounds.left, scanBounds.bottom);

			} else {
				// portrait
				int previewHeight = (int) Math.ceil(width
						* aspectRatio);

				// scale preview to match camera image size
				scanBounds.set(0, 0, width, previewHeight);

				// cancel bounds
				int interMarginHeight = Math
						.round((float) height
								/ 100
								* 15.0F);

				// let the cancel button take the remaining space
				if (previewHeight + interMarginHeight < height) {
					// Example, portrait 1080x1920 with aspect ratio 1.5: previewHeight is 1620 and
					// the 15% margin is 288. Since 1620+288 < 1920, the margin grows to 300 and
					// the button fills 1620..1920. When preview plus 15% reaches the full height,
					// the margin stays at 15% and the strip starts above the preview's bottom
					// edge.
					interMarginHeight = height - previewHeight;
				}

				cancelBounds.set(0, height - interMarginHeight, width, height);

				finderBounds.set(scanBounds.left, scanBounds.top, scanBounds.right, cancelBounds.top);
			}
		}

		layoutPending = false;
	}

	@Override
	public void onOrientationChanged(float limit, DisplayOrientationHelper.Rotation orientation) {
	}

	@Override
	public void onCameraError(Exception error) {
		// The flag is set at once on the calling thread, while the view changes below wait for
		// post().
		hasError = true;
		post(new Runnable() {

			@Override
			public void run() {
				// Decoding stops and the preview is detached before the error message replaces the
				// overlay image and finder.
				scanController.stopDecoding();
				progressOverlay.detachFrom(previewLayout);
				messageLayout.setVisibility(View.VISIBLE);
				overlayImage.setVisibility(View.GONE);
				viewFinder.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	public void onResult(DecodeResult result, Bitmap scannedBitmap) {
		// Disabled before the listener runs; only a later onShutterReady enables it again.
		cancelButton.setEnabled(false);

		// The beep plays only when a bitmap came with the result and a beeper exists.
		if (scannedBitmap != null)
			if (beeper != null) {
				beeper.playBeep();
			}

		SurveyLog.logTech(BarcodeScannerView.class,
				"Successfull scan. Stopped Scanning");

		if(listener != null) {
			listener.onBarcodeResult(result.getFormatName(),
					result.getContents().toString());
		}

		// The preview stops after the listener has the result. The bitmap is recycled last, so it
		// must not be used once this method returns.
		cameraScanner.stopPreview();

		if (scannedBitmap != null) {
			scannedBitmap.recycle();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachedToWindow = true;
		// Flushes runnables queued while detached, in their original order, handing each to the
		// framework's post and removing it from the list.
		for (Iterator<Runnable> i = pendingRunnables.iterator(); i.hasNext();) {
			super.post(i.next());
			i.remove();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cleared before the super call; later post() calls queue their work again until the next
		// attach.
		attachedToWindow = false;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// A size or position change forces a new bounds pass; otherwise updateScanBounds returns
		// at once unless another caller has set layoutPending.
		if (changed) {
			layoutPending = true;
		}
		updateScanBounds();
		// position preview layout
		previewLayout.measure(MeasureSpec.makeMeasureSpec(scanBounds.width(),
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
				scanBounds.height(), MeasureSpec.EXACTLY));
		// The preview layout is measured with EXACTLY specs to scanBounds, so its contents fit the
		// computed region before it is placed there.
		previewLayout.layout(scanBounds.left, scanBounds.top,
				scanBounds.right, scanBounds.bottom);

		// position view finder
		viewFinder.layout(finderBounds.left, finderBounds.top,
				finderBounds.right, finderBounds.bottom);

		// position close button
		cancelButton.layout(cancelBounds.left, cancelBounds.top,
				cancelBounds.right, cancelBounds.bottom);
	}

	// queue runnables until the view is attached to a window
	@Override
	public boolean post(Runnable action) {
		// Returns true even for queued runnables, so callers cannot tell a deferred post from an
		// immediate one.
		if (attachedToWindow) {
			return super.post(action);
		} else {
			pendingRunnables.add(action);
		}
		return true;
	}

	/**
	 * Passes the orientation to the camera and the finder, then forces a bounds pass so the cancel
	 * strip moves between the bottom and right edges.
	 */
	public void setLandscapeMode(boolean isLandscape) {
		cameraScanner.setLandscape(isLandscape);
		viewFinder.setLandscape(isLandscape);
		landscape = isLandscape;
		layoutPending = true;
		requestLayout();
	}

	/**
	 * Failures while clearing child views are printed and ignored, so the camera is still
	 * released. Removing the callback and dropping queued runnables keeps queued work from
	 * running; runnables already handed to the framework check cameraScanner for null.
	 */
	public void release() {
		try {
			ViewRecycler.clearChildViews(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		cameraScanner.setScanCallback(null);
		pendingRunnables.clear();

		cameraScanner.release();
		cameraScanner = null;
	}

	/**
	 * Calls cameraScanner directly, so it must run before release().
	 */
	public void stopScanning() {
		stopped = true;
		cameraScanner.stopPreview();
	}

	@Override
	public void onPhotoCaptured(TemporaryBitmap previewBitmap) {
		// do nothing
	}

	/**
	 * Treated as a cancel: decoding stops, the overlay image comes back and the listener receives
	 * onScanCancelled.
	 */
	@Override
	public void onCaptureFailed() {
		this.post(new Runnable() {

			@Override
			public void run() {

				scanController.stopDecoding();
				cancelButton.setEnabled(false);

				progressOverlay.detachFrom(previewLayout);
				overlayImage.setVisibility(View.VISIBLE);
				viewFinder.setVisibility(View.INVISIBLE);

				if (listener != null) {
					listener.onScanCancelled();
				}
			}
		});
	}

	@Override
	public void onFocusRequested() {
		this.post(new Runnable() {

			@Override
			public void run() {
				// Null after release(); this runnable may have been posted before that.
				if (cameraScanner == null)
					return;
				cameraScanner.startPreview();
			}
		});
	}

	@Override
	public void onPreviewStarted() {
		this.post(new Runnable() {

			@Override
			public void run() {
				if (cameraScanner == null)
					return;
				// need to recompute aspect ratio
				aspectRatio = cameraScanner.computeAspectRatio(
						scanBounds.width(), scanBounds.height());
				
				// force layout to fit aspect ratio
				layoutPending = true;
				// The aspect ratio comes from the current scanBounds, and layoutPending then
				// forces updateScanBounds to resize the preview to match it.
				requestLayout();

				// keep cancel button disabled until scanning starts
				cancelButton.setEnabled(false);

				// show view finder
				viewFinder.setVisibility(View.VISIBLE);

				// hide overlay image and attach preview
				overlayImage.setVisibility(View.GONE);
				// The preview replaces the overlay image in the preview layout; onCameraError and
				// onCaptureFailed detach it again.
				progressOverlay.attachTo(previewLayout);

				// configure camera
				int width;
				int height;

				try {
                    width = DeviceUtils.getPhotoWidth(getContext(), false);
                    height = DeviceUtils.getPhotoHeight(getContext(), false);
				} catch (SurveyErrors.SurveyException e) {
					SurveyLog.logSurveyException(CameraView.class, e);
					// Falls back to 640x480 when the device photo size cannot be read.
					width = 640;
					height = 480;
				}

				// The preview size changes after the first requestLayout, so a second request
				// follows to apply it.
				cameraScanner.setPreviewSize(width, height);

				// trigger request layout in order to apply right preview size
				requestLayout();
			}
		});
	}

	@Override
	public void onShutterReady() {
		this.post(new Runnable() {

			@Override
			public void run() {
				if (cameraScanner == null)
					return;
				// Cancel becomes usable, and decoding begins, only once the camera reports it is
				// ready.
				cancelButton.setEnabled(true);
				scanController.startDecoding();
			}
		});
	}

	private OnClickListener cancelClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only stops the preview; the listener is not called here. It dereferences
			// cameraScanner, so a click must not come after release().
			cameraScanner.stopPreview();
		}
	};

	/**
	 * May be null; every call site checks for it. Set it before scanning starts to receive
	 * results.
	 */
	public void setBarcodeScannerV2Listener(ScanListener listener) {
		this.listener = listener;
	}

	public void setFocusMode(int focusMode) {
		cameraScanner.setFocusMode(focusMode);
	}
}
