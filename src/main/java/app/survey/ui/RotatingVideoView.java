/*
 * Hosts a survey video holder inflated from a layout and keeps its rotation in step with the
 * device. An orientation tracker, started in the constructor, calls back with the screen rotation
 * and an upright flag. The callback then picks one of four video rotations from a fixed table
 * chosen by the reversed flag. release stops the tracker and clears the child views.
 */
package app.survey.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.dialog.OrientationTracker;
import app.dialog.ViewRecycler;
import app.res.LayoutIds;
import app.res.ResourceIds;

import com.teltaria.engine.widget.SurveyVideoHolder;

public class RotatingVideoView extends FrameLayout {
    private OrientationTracker orientationSensor;

    private SurveyVideoHolder videoHolder;
    /**
     * Fixed at construction; it selects which mapping table the callback uses and is also passed
     * to the tracker.
     */
    private boolean reversed;

    public RotatingVideoView(Context context, boolean reversed) {
        super(context);
        this.reversed = reversed;
        inflate(context, LayoutIds.y0, this);

        videoHolder = (SurveyVideoHolder) findViewById(ResourceIds.i4);

        orientationSensor = new OrientationTracker(context, this.reversed);
        // The listener field is already set here, because field initializers run after super and
        // before the rest of the constructor body, so the tracker never receives a null callback
        // from this call.
        orientationSensor.setCallback(orientationListener);
        orientationSensor.start();
    }

    public SurveyVideoHolder getSurveyVideoHolder() {
        return videoHolder;
    }

    public void release() {
        // The tracker is stopped before its callback is cleared so no update arrives during
        // teardown; a failure while clearing children is printed and swallowed.
        orientationSensor.stop();
        orientationSensor.setCallback(null);
        orientationSensor = null;
        orientationListener = null;

        try {
            ViewRecycler.clearChildViews(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Maps the reported screen rotation to the rotation applied to the video
    private OrientationTracker.OrientationCallback orientationListener = new OrientationTracker.OrientationCallback() {
        @Override
        public void onOrientationUpdate(float screenRotation, boolean upright) {
            // The reversed table is the non-reversed one turned a further 270 degrees: for screen
            // rotation 0 upright, non-reversed gives 180 and reversed gives 90, which is 180 plus
            // 270 modulo 360. In both tables flipping upright changes the result by 180. A screen
            // rotation other than exactly 0, 90, 180 or 270 leaves the video rotation unchanged.
            if (reversed) {
                if (screenRotation == 0) {
                    if (upright) {
                        videoHolder.setVideoRotation(90);
                    } else {
                        videoHolder.setVideoRotation(270);
                    }
                } else if (screenRotation == 180) {
                    if (upright) {
                        videoHolder.setVideoRotation(270);
                    } else {
                        videoHolder.setVideoRotation(90);
                    }
                } else if (screenRotation == 90) {
                    if (upright) {
                        videoHolder.setVideoRotation(180);
                    } else {
                        videoHolder.setVideoRotation(0);
                    }
                } else if (screenRotation == 270) {
                    if (upright) {
                        videoHolder.setVideoRotation(0);
                    } else {
                        videoHolder.setVideoRotation(180);
                    }
                }
            } else { // Non-reversed
                if (screenRotation == 0) {
                    if (upright) {
                        videoHolder.setVideoRotation(180);
                    } else {
                        videoHolder.setVideoRotation(0);
                    }
                } else if (screenRotation == 180) {
                    if (upright) {
                        videoHolder.setVideoRotation(0);
                    } else {
                        videoHolder.setVideoRotation(180);
                    }
                } else if (screenRotation == 90) {
                    if (upright) {
                        videoHolder.setVideoRotation(270);
                    } else {
                        videoHolder.setVideoRotation(90);
                    }
                } else if (screenRotation == 270) {
                    if (upright) {
                        videoHolder.setVideoRotation(90);
                    } else {
                        videoHolder.setVideoRotation(270);
                    }
                }
            }
        }
    };
}
