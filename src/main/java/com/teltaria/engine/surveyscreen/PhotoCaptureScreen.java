/*
 * Screen for a single photo answer, built around a SurveyImageCapture widget: it loads a saved
 * photo into the widget and writes the widget's current photo back to the answer store. The busy
 * flag is true while the camera is open; startCapture sets it and isCaptureActive clears it. A
 * navigation request that arrives while busy first stops the camera, and the stored action runs
 * only after the capture has ended. onCameraAvailable launches the system camera with
 * ACTION_IMAGE_CAPTURE into a temporary bitmap, then scales and rotates the result before handing
 * it to the widget.
 */
package com.teltaria.engine.surveyscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import capture.CaptureListener;
import capture.CaptureType;
import capture.PermissionCallback;
import com.teltaria.engine.activity.SurveyHost;
import com.teltaria.engine.widget.media2.CameraView;
import com.teltaria.engine.widget.media2.SurveyImageCapture;
import app.res.BoolIds;
import app.res.SurveyErrors;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.SurveyLog;
import app.data.ImageResource;
import app.data.PhotoListFacade;
import app.data.RuleStore;
import app.data.TemporaryBitmap;
import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Question2;
import survey.model.Response;
import app.survey3.AnswerStore;
import app.config.DeviceUtils;

public class PhotoCaptureScreen extends BaseSurveyScreenView implements SurveyImageCapture.SurveyImageCaptureListener {

    /**
     * Holds the last MinAnswers rule found for the question; while it is null, a photo is
     * optional.
     */
    private Attribute minAnswersQuestion;
    private SurveyImageCapture photoCapture;
    private boolean busy = false;
    /**
     * A cancel that arrives while no capture is running is ignored.
     */
    private CaptureListener captureListener = new CaptureListener() {
        @Override
        public void onCancel() {
            if (!busy) {
                return;
            }
            photoCapture.stopCamera();
        }
    };
    boolean actionPending = false;
    private SurveyHost.NavigationAction pendingAction;
    private SurveyHost.NavigationCallback navigationListener = new SurveyHost.NavigationCallback() {
        @Override
        public void onNavigate(SurveyHost.NavigationAction navigationAction) {
            // Only the first navigation request is kept; later ones are dropped until
            // runPendingAction clears actionPending.
            if (actionPending) {
                return;
            }
            actionPending = true;
            pendingAction = navigationAction;
            // While the camera is open, the action is deferred: the camera is stopped on a posted
            // runnable, and isCaptureActive later runs the stored action.
            if (busy) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        photoCapture.stopCamera();
                    }
                });
            }
            else {
                runPendingAction();
            }
        }
    };

    private void runPendingAction() {
        if (!actionPending) {
            return;
        }
        // Each navigation action maps to one host call. The flag is cleared afterwards so that a
        // new navigation request can be accepted.
        switch (pendingAction) {
            case KioskRestart:
                hideLoading();
                break;
            case MoveBack:
                onSurveyEnd();
                break;
            case MoveNext:
                dismissDialog();
                break;
            case ResumeRestart:
                onHostInactive();
                break;
            case SaveRestart:
                resetHost();
                break;
            case SaveAndExit:
                setHostFlag(true);
                break;
        }
        actionPending = false;
    }
    public PhotoCaptureScreen(Context c, Question2 question, SurveyScreenHost screenHost) {
        super(c, question, screenHost);

        setContentView(LayoutIds.screen_photo_capture);

        photoCapture = (SurveyImageCapture) findViewById(ResourceIds.survey_image_capture);
        photoCapture.setSurveyImageCaptureListener(this);
        if (getSurveyActivity().isGpsEnabled())
            photoCapture.setStoreGpsLocation(true);
    }
    @Override
    public boolean startCapture(View cameraView) {
        // Returns false when a capture is already running, though closeHostScreen has already been
        // called by then.
        closeHostScreen();
        if (busy)
            return false;

        busy = true;
        // In a linked border layout the host is resumed while the camera is open; isCaptureActive
        // pauses it again if no navigation is waiting.
        if (isLinkedBorderLayout())
            resumeHost();
        handleViewEvent(cameraView, captureListener);
        return true;
    }
    @Override
    protected void clearViews() {
        // The widget listener is detached before any open camera is stopped, so the stop sends no
        // callbacks to this screen.
        photoCapture.setSurveyImageCaptureListener(null);
        if (busy)
            photoCapture.stopCamera();
        photoCapture = null;
    }

    @Override
    public boolean isCaptureActive() {
        // Ends a running capture and returns true; if none is running it returns false and changes
        // nothing.
        if (!busy)
            return false;

        busy = false;

        // Detaches the camera view and cancel listener that startCapture passed in.
        handleViewEvent(null, null);
        if (actionPending) {
            // The pending navigation runs on a posted runnable, after this call has returned.
            post(new Runnable() {
                @Override
                public void run() {
                    runPendingAction();
                }
            });
        }
        else if (isLinkedBorderLayout()) {
            pauseHost();
        }

        return true;
    }

    @Override
    protected void onFocusGained() {

    }

    @Override
    protected void onPrepare() {

    }

    @Override
    protected void onPause() {
        // Mirrors onStartScreen: the navigation listener is unregistered only when it was
        // registered, that is, outside a linked border layout.
        if (!isLinkedBorderLayout())
            registerListener(null);
        if (busy)
            photoCapture.stopCamera();
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    public void onPhotoSaved() {
        closeHostScreen();
        validateScreen();
    }

    @Override
    protected void onLoadContent() throws SurveyException {
        Question2 question = getScreen();
        try {
            // If several MinAnswers rules exist, the last one listed wins.
            for (Attribute rule : RuleStore.listRules(getContext(), question)) {
                if (rule.getKind() == Attribute.AttributeKind.MinAnswers)
                    minAnswersQuestion = rule;
            }
        }
        catch (SurveyException cause) {
            throw cause;
        }
        setScreenText(question.getLabel());
        setHeaderText(question.getDescription());
        setTextMaxHeightPercentage(30);
        // toInt(0) falls back to 0, so a missing or unreadable value does not mark the screen as
        // required.
        if (minAnswersQuestion != null && minAnswersQuestion.toInt(0) > 0)
            showRequiredIndicators();

        Response response  = null;

        try {
            response = getResult(true);
        }
        catch (SurveyException cause) {
            throw cause;
        }

        if (response == null) {
            throw new SurveyException(ErrorCode.SURVEYFATALERROR, "Failed to load result for screen.");
        }

        Attachment[] answers = null;
        try {
            answers = PhotoListFacade.listSorted(getContext(), response,null);
        }
        catch (SurveyException cause) {
            throw new SurveyException(ErrorCode.SURVEYFATALERROR, cause);
        }

        // Only the first sorted attachment is used, and only when it is flagged; an unflagged one
        // leaves the widget empty.
        if (answers != null && answers.length > 0 && answers[0].isFlagged()) {
            ImageResource photo = null;
            try {
                photo = AnswerStore.getDetails(getContext(), answers[0]);
            }
            catch (SurveyException cause) {
                throw cause;
            }

            TemporaryBitmap bitmap = null;

            try {
                bitmap = TemporaryBitmap.create(getContext(), photo);
            }
            catch (SurveyException cause) {
                throw cause;
            }

            // The image resource is released once its bitmap has been handed to the widget.
            if (photo != null) {
                photoCapture.setPhoto(bitmap);
                photo.release();
            }
        }
    }

    @Override
    protected void onStartAsync() throws SurveyException {

        Response response  = null;

        try {
            response = getResult(true);
        }
        catch (SurveyException cause) {
            throw cause;
        }

        if (response == null)
            throw new SurveyException(ErrorCode.SURVEYFATALERROR, "Failed to load result for screen.");

        Attachment[] answers = null;
        try {
            answers = PhotoListFacade.listSorted(getContext(), response,null);
        }
        catch (SurveyException cause) {
            throw new SurveyException(ErrorCode.SURVEYFATALERROR, cause);
        }

        // Four save cases. A newly taken photo with no attachment creates one, and only if the
        // bitmap is valid. A newly taken photo with an attachment replaces it. A photo that was
        // loaded, not taken, only re-flags the attachment. An empty widget with an existing
        // attachment updates it with a false flag and no bitmap.
        if (photoCapture.hasPhoto()) {
            if (photoCapture.isPhotoTaken()) {
                TemporaryBitmap photo = photoCapture.getPhoto();
                if (answers == null || answers.length == 0) {
                    if (photo != null && photo.isValid()) {
                        setResultChanged(true);
                        AnswerStore.sendMedia(getContext(), getSurveyResult(), response, null, null, true, photo);
                    }
                }
                else {
                    setResultChanged(true);
                    AnswerStore.updateMedia(getContext(), getSurveyResult(), answers[0], null, null, true, photo);
                }
            }
            else if (answers != null && answers.length > 0) {
                AnswerStore.updateFlag(getContext(), answers[0], true);
            }
        }
        else if (answers != null && answers.length > 0) {
            AnswerStore.updateMedia(getContext(), getSurveyResult(), answers[0], null, null, false, null);
        }
    }

    @Override
    protected boolean isValid() {
        // Example: with MinAnswers set to 1, the screen is valid only while the widget holds a
        // photo; with 0 or no rule, it is always valid.
        return minAnswersQuestion == null || minAnswersQuestion.toInt(0) <= 0 || photoCapture.hasPhoto();
    }

    @Override
    public void onCameraAvailable() {
        // Declared final so the result callback can use it; the camera writes its image to this
        // bitmap's URI through EXTRA_OUTPUT.
        final TemporaryBitmap tempPhoto = new TemporaryBitmap();
        Uri photoUri = null;
        try {
            photoUri = tempPhoto.getUri(getContext());
            // open camera
            Intent startCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityWithCallback(startCamera, new SurveyHost.ActivityResultCallback() {
                @Override
                public void onResult(int result, Intent payload) {
                    // Any result other than RESULT_OK leaves the widget unchanged.
                    if (result == Activity.RESULT_OK) {
                        boolean useLandscape = getResources().getBoolean(BoolIds.use_landscape_capture);
                        int longSide = 0;

                        int maxWidth;
                        int maxHeight;
                        try {
                            maxWidth = DeviceUtils.getPhotoWidth(getContext(), useLandscape);
                            maxHeight = DeviceUtils.getPhotoHeight(getContext(), useLandscape);
                        }
                        catch (SurveyException cause) {
                            SurveyLog.logSurveyException(CameraView.class, cause);
                            // fall back to a fixed size when the screen size is unavailable
                            maxWidth = 640;
                            maxHeight = 480;
                        }
                        // The photo is scaled by its long side; with the 640 by 480 fallback,
                        // longSide is 640.
                        longSide = Math.max(maxWidth, maxHeight);
                        try {
                            // Orientation is read before scaling and applied afterwards as a
                            // rotation; any other orientation value means no rotation.
                            TemporaryBitmap.Orientation orientation = tempPhoto.readOrientation();
                            tempPhoto.scale(getContext(), longSide);
                            switch (orientation) {
                                case Rotate90:
                                    tempPhoto.rotate(getContext(), 90);
                                    break;
                                case Rotate180:
                                    tempPhoto.rotate(getContext(), 180);
                                    break;
                                case Rotate270:
                                    tempPhoto.rotate(getContext(), 270);
                                    break;
                            }
                            photoCapture.setPhotoTaken(tempPhoto);
                        }
                        catch (SurveyException cause) {
                            // If scaling or rotating fails, the temporary photo is discarded and
                            // the widget keeps its previous photo.
                            tempPhoto.discard();
                            SurveyErrors.handle(getContext(), cause);
                        }
                    }
                }
            });
        }
        catch (SurveyException cause) {
            SurveyErrors.handle(getContext(), cause);
        }
    }
    @Override
    protected void onStartScreen() {
        if (!isLinkedBorderLayout())
            registerListener(navigationListener);
    }

    @Override
    public void onPermissionDenied() {
        // Requests camera permission again and retries the capture if it is granted; a denial does
        // nothing.
        requestPermission(CaptureType.Camera, new PermissionCallback() {
            @Override
            public void onGranted() {
                photoCapture.triggerCapture();
            }

            @Override
            public void onDenied() {

            }
        });
    }
}
