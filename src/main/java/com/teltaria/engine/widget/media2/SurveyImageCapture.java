package com.teltaria.engine.widget.media2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.config.DeviceUtils;
import app.data.TemporaryBitmap;
import app.helpers.OrientationUtils;
import app.res.ColorIds;
import app.res.DimenIds;
import app.res.DrawableIds;
import app.res.StringIds;
import app.res.SurveyErrors;
import app.res.SurveyLog;

import com.teltaria.engine.widget.IconButton;


/**
 * A widget that shows a photo preview, or, while no photo is present,
 * a frame with a button that starts a camera capture through the host.
 * Captured photos are rotated according to the orientation settings
 * before they are shown in the preview.
 */
public class SurveyImageCapture extends ViewGroup implements CameraView.PhotoCaptureListener {
    /**
     * Only one mode shows at a time. Camera mode (no photo) shows the frame, capture button and
     * label. Photo mode shows the preview and the clear button.
     */
    private PhotoPreview photoPreview;
    private IconButton captureButton;
    private IconButton clearButton;

    private TextView statusLabel;

    //  constraints
    private int maxWidth = 640; // 4:3
    private int maxHeight = 480;
    private final float outerFrameInsetFactor = 6.25f;      // percent of width inset around the frame
    private final float buttonInsetFactor = 3.00f;          // percent of frame width inset around the capture button
    private final float buttonPanelHeightFactor = 17.12f;   // percent of height reserved for the button panel

    //  rects
    private Rect previewRect;           // bitmap drawn here
    private RectF frameRect;            // visible when no preview
    private Rect clearButtonRect;       // visible on preview
    private Rect captureButtonRect;     // visible when no preview
    private Rect labelRect;             // visible when no preview

    //  paints
    private Paint backgroundPaint;      // previewRect
    private Paint framePaint;           // frameRect

    private boolean layoutDirty = true;
    private CameraView cameraCapture = null;
    private boolean photoPending = false;

    // GPS location
    private boolean storeGpsLocation = false;

    // Callback provided by views that host this one
    private SurveyImageCaptureListener captureListener = null;

    // Was a photo taken at one point
    private boolean photoTaken = false;

    public SurveyImageCapture(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }


    /** Computes the layout based on a given (width, height) tuple. This is called from
     *  both onSizeChanged() and onDraw(); but the onSizeChanged is likely called with
     *  (0, 0). That should be handled gracefully.
     */
    private void computeLayout(int width, int height) {

        // Calculate the area for the preview, and place the children
        // views accordingly.
        previewRect.set(0, 0, width, height);

        // The frame is inset on the sides and top; the bottom leaves room for the button panel.
        final float insetFactor = outerFrameInsetFactor;
        // The frame's side and top inset both come from the width. Example for 640x480: insetWidth
        // = 40, heightFraction = 82.176, frameRect = (40, 40, 600, 397.824).
        float insetWidth  = (float) width  / 100 * insetFactor;

        // calculate panel height
        final float heightFactor = buttonPanelHeightFactor;
        float heightFraction = (float) height / 100 * heightFactor;

        frameRect.set(insetWidth, insetWidth, width - insetWidth, height - heightFraction);

        // button panel
        clearButtonRect.set(previewRect.left, Math.round(frameRect.bottom), previewRect.right, previewRect.bottom);


        final float inset =  buttonInsetFactor;
        // The vertical inset of the capture button comes from the frame width. For a 560-wide
        // frame, round(16.8) = 17, giving a button rect of (40, 415, 600, 463).
        int hInset = Math.round(frameRect.width() / 100 * inset);

        captureButtonRect.set(Math.round(frameRect.left), clearButtonRect.top + hInset,
                Math.round(frameRect.right), clearButtonRect.bottom - hInset);

        labelRect.set( (int) frameRect.left, (int) frameRect.top, (int) frameRect.right, (int) frameRect.bottom );
        // With a (0, 0) size every rect is empty and the label is measured at exactly 0x0.
        statusLabel.measure(MeasureSpec.makeMeasureSpec(labelRect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(labelRect.height(), MeasureSpec.EXACTLY));

        // The layout is now up to date.
        layoutDirty = false;

        // If pending photo, refresh existing preview photo
        if (photoPending) {
            // Refitting waits for the layout, so a photo set before the size was known still gets
            // fitted.
            refreshPreview();
        }

    }

    private void initViews(Context context) {

        // A ViewGroup skips onDraw by default. The frame is painted in onDraw.
        setWillNotDraw(false);

        // Scale the maximum size by the screen density.
        maxWidth = (int) (640 * Resources.getSystem().getDisplayMetrics().density);
        // Both limits scale by density. At density 2.0 they are 1280x960, which keeps 4:3.
        maxHeight = (int) (480 * Resources.getSystem().getDisplayMetrics().density);


        // Create the Rects value holders for Canvas drawing.
        previewRect = new Rect();
        frameRect = new RectF();
        clearButtonRect = new Rect();
        captureButtonRect= new Rect();
        labelRect = new Rect();

        // Set the paints
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.rgb(224, 224, 224));
        framePaint = new Paint();
        framePaint.setColor(Color.rgb(51, 51, 50));

        photoPreview = new PhotoPreview(context);
        photoPreview.setBackgroundColor(context.getResources().getColor(ColorIds.photoPreviewBackground));
        addView(photoPreview);

        captureButton = new IconButton(context);
        captureButton.setIconDrawable(DrawableIds.cameraIcon);
        captureButton.setIconScaleHeight(80);
        captureButton.setOnClickListener(captureClickListener);
        captureButton.setContentDescription("Load Camera");
        addView(captureButton);

        // Sets up the button to clean images from the preview.
        clearButton = new IconButton(context);
        clearButton.setIconDrawable(DrawableIds.clearIcon);
        clearButton.setBackgroundResource(DrawableIds.clearButtonBackground);
        clearButton.setIconScaleHeight(80);
        clearButton.setOnClickListener(clearClickListener);
        clearButton.setContentDescription("Clear Photo");
        addView(clearButton);

        // The label inside the frame (only displayed while there is no photo)
        statusLabel = new TextView(getContext());
        statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(DimenIds.captureLabelTextSize));
        statusLabel.setTextColor(context.getResources().getColor(ColorIds.captureLabelText));
        statusLabel.setText(StringIds.captureLabel);
        statusLabel.setGravity(Gravity.CENTER);
        addView(statusLabel);

        updateVisibility();
    }

    /** Refresh the preview view. */
    private void refreshPreview() {
        // Cleared before posting, so a later computeLayout does not queue a second refit for the
        // same photo.
        photoPending = false;
        // Posted so fitToSize runs after the current layout or draw pass, using the previewRect
        // computed here.
        post(new Runnable() {
            @Override
            public void run() {
                // PhotoPreview will size itself to fit the given size
                photoPreview.fitToSize(previewRect.width(), previewRect.height());
            }
        });
    }

    /** Sets the visibility of children views. */
    private void updateVisibility() {
        if (isCameraVisible()) {
            photoPreview.setVisibility(GONE);
            captureButton.setVisibility(VISIBLE);
            clearButton.setVisibility(GONE);
            statusLabel.setVisibility(VISIBLE);
        } else {
            photoPreview.setVisibility(VISIBLE);
            captureButton.setVisibility(GONE);
            clearButton.setVisibility(VISIBLE);
            statusLabel.setVisibility(GONE);
        }
    }

    private OnClickListener captureClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Disable the button to prevent multiple camera launches
            if (!captureButton.isEnabled())
                return;
            // The button is disabled before any check. Exits where a retry should be possible
            // re-enable it.
            captureButton.setEnabled(false);

            // If a camera already exists, nothing more happens and the button stays disabled.
            if (cameraCapture != null)
                return;

            // If the camera permission is disabled, ignore
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (captureListener != null) {
                    captureListener.onPermissionDenied();
                }
                captureButton.setEnabled(true);
                return;
            }

            // The camera can only be launched through a host listener
            if (captureListener != null) {
                boolean cameraFault = false;
                try {
                    // If the setting cannot be read, the built-in CameraView path is taken.
                    cameraFault = DeviceUtils.hasCustomFacing(getContext());
                } catch(SurveyErrors.SurveyException ignored) {
                }

                if (cameraFault) {
                    // The host handles the camera itself here. No CameraView is created and the
                    // button is enabled again.
                    captureListener.onCameraAvailable();
                    captureButton.setEnabled(true);
                }
                else {

                    // If the setting cannot be read, facing, flash and focus all fall back to 0.
                    int cameraAssigned = 0;
                    try {
                        cameraAssigned = DeviceUtils.getCameraFacing(getContext());
                    }
                    catch (SurveyErrors.SurveyException ignored) {
                    }

                    // Create a new CameraView.
                    cameraCapture = new CameraView(getContext(), cameraAssigned);
                    if (OrientationUtils.isLandscape(getContext())) {
                        cameraCapture.setLandscapeMode(true);
                    }

                    //  retrieve camera settings and apply
                    int flashMode = 0;
                    try {
                        flashMode = DeviceUtils.getFlashMode(getContext());
                    }
                    catch (SurveyErrors.SurveyException ignored) {
                    }
                    cameraCapture.setFlashMode(flashMode);

                    int focusMode = 0;
                    try {
                        focusMode = DeviceUtils.getFocusMode(getContext());
                    }
                    catch (SurveyErrors.SurveyException ignored) {
                    }
                    cameraCapture.setFocusMode(focusMode);

                    //  retrieve GPS location preference
                    cameraCapture.setStoreLocation(storeGpsLocation);

                    cameraCapture.setPhotoCaptureV2Listener(SurveyImageCapture.this);

                    // Hand the camera to the host; release it if the host can't start the capture
                    if (!captureListener.startCapture(cameraCapture)) {
                        // The camera is released and the field cleared, so a later click can
                        // create a fresh one.
                        cameraCapture.destroy();
                        cameraCapture = null;
                        captureButton.setEnabled(true);
                    }
                }

            }
            else {
                // Enable button if we couldn't launch
                captureButton.setEnabled(true);
            }
        }
    };

    private OnClickListener clearClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Remove the photo from the preview.
            photoPreview.clearPhoto();
            // Marked pending so the next computeLayout refits the preview.
            photoPending = true;

            updateVisibility();
            // Marks the layout dirty and invalidates, so onDraw recomputes the layout and redraws
            // the frame for camera mode.
            layoutDirty = true;

            invalidate();
        }
    };


    @Override
    public void onPhotoCaptured(TemporaryBitmap photo) {

        // check photo orientation and device orientation,
        // correct photo orientation when needed
        int orientMode = 0;
        try {
            // Any value other than the two Configuration orientations, including the 0 used when
            // the setting cannot be read, leaves the photo unrotated.
            orientMode = DeviceUtils.getFixMode(getContext());
        }
        catch (SurveyErrors.SurveyException ignored) {
        }

        if (orientMode == Configuration.ORIENTATION_PORTRAIT) {

                // This reads from cameraCapture, so it relies on the camera that delivered the
                // photo still being held.
                float deviceOrient = cameraCapture.getCurrentOrientation();
                float photoSubjectOrient = cameraCapture.getInternalOrientation();

                SurveyLog.logDebug(SurveyImageCapture.class, "Orientation = " + deviceOrient + " Dest = " + photoSubjectOrient);

                try {

                    // Portrait
                if (deviceOrient == 0 && photoSubjectOrient == 90) {
                    // The float values are compared exactly. Any pair not listed in these branches
                    // leaves the photo as it is.
                    photo.rotate(getContext(), 0);
                }
                else
                    // Inverted Portrait
                if (deviceOrient == 0 && photoSubjectOrient == 270) {
                        photo.rotate(getContext(), 180);
                }
            }
            catch (SurveyErrors.SurveyException e) {
                // A failed rotation is only logged. The photo is still shown and reported as
                // saved.
                SurveyLog.logSurveyException(SurveyImageCapture.class, e);
            }

        }
        else
        if (orientMode == Configuration.ORIENTATION_LANDSCAPE) {

            float deviceOrient = cameraCapture.getCurrentOrientation();
            float photoSubjectOrient = cameraCapture.getInternalOrientation();

            SurveyLog.logDebug(SurveyImageCapture.class, "Orientation = " + deviceOrient + " Dest = " + photoSubjectOrient);

            try {

            // Right Landscape
            if (deviceOrient == 90 && photoSubjectOrient == 0) {
                photo.rotate(getContext(), 90);
            }
            else
            // Left Landscape
            if (deviceOrient == 90 && photoSubjectOrient == 180) {
                photo.rotate(getContext(), 270);
            }
            }
            catch (SurveyErrors.SurveyException e) {
                SurveyLog.logSurveyException(SurveyImageCapture.class, e);
            }

        }


        // Set the Preview and refresh the preview panel
        photoPreview.setPhoto(photo);
        photoPending = true;

        updateVisibility();
        layoutDirty = true;

        invalidate();

        // Let the host know that the photo has been taken.
        photoTaken = true;
        if (captureListener != null) {
            captureListener.onPhotoSaved();
        }
    }

    // If the host reports the capture as active, the camera is released
    // and the capture button re-enabled. Otherwise the listener is
    // re-attached to the camera.
    @Override
    public void onCaptureFailed() {
        // Nothing to do once the camera has been released.
        if (cameraCapture == null)
            return;

        cameraCapture.setPhotoCaptureV2Listener(null);

        if (captureListener != null) {
            if (!captureListener.isCaptureActive()) {
                cameraCapture.setPhotoCaptureV2Listener(this);
            }
            else {
                cameraCapture.destroy();
                cameraCapture = null;
                captureButton.setEnabled(true);
            }
        }
        else {
            cameraCapture.setPhotoCaptureV2Listener(this);
        }

    }

    public void stopCamera() {
        if (cameraCapture == null)
            return;
        // The camera is paused but kept. While it is held, capture clicks return early.
        cameraCapture.pauseCapture();
    }

    // -- View overrides --

    @Override
    protected void onDraw(Canvas canvas) {
        // If we're dirty, re-compute layout.
        if (layoutDirty) {
            // Covers changes that were marked dirty without a size change, such as a photo being
            // set or cleared.
            computeLayout(getWidth(), getHeight());
        }

        // Draw the frame if we're in Camera mode
        if (isCameraVisible()) {
            canvas.drawRect(previewRect, backgroundPaint);
            canvas.drawRect(frameRect, framePaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout the preview panel
        photoPreview.layout(previewRect.left, previewRect.top, previewRect.right, previewRect.bottom);
        // Layout the interior buttons
        captureButton.layout(captureButtonRect.left, captureButtonRect.top,
                captureButtonRect.right, captureButtonRect.bottom);

        // The label is measured again before layout, because it must be measured at its rect size
        // before being laid out.
        statusLabel.measure(MeasureSpec.makeMeasureSpec(labelRect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(labelRect.height(), MeasureSpec.EXACTLY));

        statusLabel.layout(labelRect.left, labelRect.top, labelRect.right, labelRect.bottom);

        clearButton.layout(clearButtonRect.left, clearButtonRect.top,
                clearButtonRect.right, clearButtonRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calculate the available size
        float w = MeasureSpec.getSize(widthMeasureSpec);
        float h = MeasureSpec.getSize(heightMeasureSpec);

        // Make sure proportions are respected.
        float proportion = (float) maxWidth / (float) maxHeight;
        float inverseProportion = (float) maxHeight / (float) maxWidth;

        if (isLandscapeMode()) {
            // In landscape the height is capped at maxHeight. A width given as EXACTLY still
            // recomputes the height from the width.
            if (h > maxHeight) { h = maxHeight; }
            // && binds tighter than ||. The condition is (AT_MOST and too wide for the height) or
            // width EXACTLY.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST && (proportion * h) > w ||
                    MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                // Example at 1280x960 limits: an exact width of 1080 gives h = 0.75 * 1080 = 810.
                h = inverseProportion * w;
            }
            else {
                w = proportion * h;
            }
        }
        else {
            // Portrait uses the 4:3 shape on its side. Width is capped by maxHeight and height =
            // width * maxWidth / maxHeight.
            if (w > maxHeight) { w = maxHeight; }
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST && (proportion * w) > h ||
                    MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                w = inverseProportion * h;
            }
            else {
                // Example: an AT_MOST width of 1080 is capped to 960, giving h = 1.333 * 960 =
                // 1280.
                h = proportion * w;
            }
        }

        // Ask the main layout for a measurement first, otherwise Android complains
        // because this isn't called.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) h, MeasureSpec.EXACTLY));

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Ask the main layout to update width/height values accordingly
        super.onSizeChanged(w, h, oldw, oldh);

        // Re-compute the layout if the size has changed.
        computeLayout(w, h);

    }

    // Clicks the capture button from a posted runnable
    public void triggerCapture() {

        // The click runs later on the UI thread and passes through the same enabled, permission
        // and host checks as a tap.
        SurveyImageCapture.this.post(new Runnable() {
            @Override
            public void run() {
                captureButton.performClick();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Forward to the children if they're visible
        if (isCameraVisible()) {
            // Only DOWN, UP and CANCEL reach the capture button. Other actions, such as MOVE, are
            // not consumed in camera mode.
            if (e.getAction() == MotionEvent.ACTION_DOWN ||
                e.getAction() == MotionEvent.ACTION_UP ||
                e.getAction() == MotionEvent.ACTION_CANCEL) {
                e.offsetLocation(captureButton.getLeft(), captureButton.getTop());
                captureButton.onTouchEvent(e);
                return true;
            }
            return false;
        }
        else {
            return super.onTouchEvent(e);
        }
    }

    // Setters and getters

    public interface SurveyImageCaptureListener {

        boolean startCapture(View v);
        void onPermissionDenied();
        boolean isCaptureActive();
        void onPhotoSaved();
        void onCameraAvailable();
    }

    /**
     * This refreshes the same way as a capture but leaves photoTaken unchanged.
     */
    public void setPhoto(TemporaryBitmap bitmap) {
        photoPreview.setPhoto(bitmap);
        photoPending = true;

        updateVisibility();
        layoutDirty = true;

        invalidate();
    }

    public void setPhotoTaken(TemporaryBitmap bitmap) {
        setPhoto(bitmap);

        // Always keep a photo taken flag on in this widget
        photoTaken = true;
    }

    private boolean isCameraVisible() {
        // Camera mode is derived only from whether the preview holds a photo.
        return (!photoPreview.hasPhoto());
    }

    private boolean isLandscapeMode() {
        return photoPreview.isLandscape();
    }

    public TemporaryBitmap getPhoto() {
        return photoPreview.getPhoto();
    }

    // Whether a photo was taken at some point;
    // the flag stays set even if the photo is cleared
    public boolean isPhotoTaken() {
        return photoTaken;
    }

    public boolean hasPhoto() {
        return photoPreview.hasPhoto();
    }

    public void setStoreGpsLocation(boolean storeLocation) {
        this.storeGpsLocation = storeLocation;
    }

    public void setSurveyImageCaptureListener(SurveyImageCaptureListener captureListener) {
        this.captureListener = captureListener;
    }
}
