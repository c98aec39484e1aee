/*
 * Plays a video file over a layout by combining a MediaPlayer, a VideoSurface that gives the
 * player something to draw on, and a RotatableLayout overlay added to a container view. The
 * constructor wires these parts together. setVideoFile starts asynchronous preparation, attach
 * puts the overlay into the container, and layoutTo sizes, places and rotates the video so it
 * covers a given anchor view. The class is also the control target of a MediaControllerView: it
 * passes play, pause and seek calls straight to the player, and it shows the controller when the
 * video is touched. release tears every part down and leaves the object unusable.
 */
package app.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.res.ResourceIds;
import app.res.SurveyLog;

import com.teltaria.engine.widget.MediaControllerView;

import java.io.File;
import java.io.IOException;

public class VideoPlayerView
        implements MediaControllerView.MediaPlayerControl, MediaPlayer.OnPreparedListener
{
    private MediaPlayer mediaPlayer;
    private RotatableLayout surfaceView;
    private VideoSurface videoSurface;
    private ViewGroup container;
    /**
     * True while surfaceView is a child of container; it stops attach and detach from adding or
     * removing the view twice.
     */
    private boolean attached;
    /**
     * Video size in pixels, which stays 0 until onPrepared has run.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Only reported to the controller. It is set by setFullScreen and is not changed by
     * toggleFullScreen.
     */
    private boolean fullScreen = false;

    private View.OnClickListener clickListener = null;
    private MediaControllerView surfaceController;

    public VideoPlayerView(Context context, ViewGroup container)
    {
        this.container = container;
        surfaceView = new RotatableLayout(context);
        surfaceView.setId(ResourceIds.videoLayout);

        // touchListener has a field initializer, which Java runs before this constructor body, so
        // a non-null listener is passed here.
        surfaceView.setTouchCallback(touchListener);

        mediaPlayer = new MediaPlayer();

        videoSurface = VideoSurface.create(context);
        // The player is connected now; if the texture is not yet available, the surface joins it
        // later.
        videoSurface.setMediaPlayer(mediaPlayer);
        videoSurface.attachTo(surfaceView.getContent());

        surfaceController = new MediaControllerView(context);
        surfaceController.setAnchorView(surfaceView.getContent());
        surfaceController.setMediaPlayer(this);
        // The full-screen button is shown only when the surface reports ready.
        if (videoSurface.isReady())
        {
            surfaceController.setFullScreenVisible(true);
        }
        else
        {
            surfaceController.setFullScreenVisible(false);
        }

        attached = false;
    }

    @Override
    public void toggleFullScreen()
    {
        if (clickListener != null)
        {
            // Full-screen handling is left to the owner's click listener, which receives the
            // controller view; with no listener set, the button does nothing.
            clickListener.onClick(surfaceController);
        }
    }

    public void attach()
    {
        SurveyLog.logDebug(VideoPlayerView.class,
                           "attach" + (attached ? " but already attached" : ""));

        if (attached)
        {
            return;
        }

        // Every player gives its layout the same id, so this removes a layout that an earlier
        // player left in the container before this one is added.
        View old = container.findViewById(ResourceIds.videoLayout);
        if (old != null)
        {
            container.removeView(old);
        }

        container.addView(surfaceView, new ViewGroup
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                              ViewGroup.LayoutParams.MATCH_PARENT));
        // Brought to the front so the video draws above the container's other children.
        surfaceView.bringToFront();
        container.requestLayout();
        container.invalidate();
        attached = true;
    }

    public void keepOnTop()
    {
        // Before attach there is nothing in the container to reorder.
        if (!attached)
        {
            return;
        }

        surfaceView.bringToFront();
    }

    public boolean isSurfaceReady()
    {
        if (videoSurface == null)
        {
            return false;
        }
        // The surface is null after release, so a released player reports not ready instead of
        // throwing.
        return videoSurface.isReady();
    }

    public void detach()
    {
        SurveyLog.logDebug(VideoPlayerView.class,
                           "detached" + (attached ? "" : " but not attached"));

        if (!attached)
        {
            return;
        }

        container.removeView(surfaceView);
        attached = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        SurveyLog.logDebug(VideoPlayerView.class, "onPrepared");
        // Read from the prepared player. Until preparation finishes, getVideoWidth and
        // getVideoHeight return 0.
        this.videoWidth = mediaPlayer.getVideoWidth();
        this.videoHeight = mediaPlayer.getVideoHeight();
    }

    public void release()
    {
        // Removes the overlay first, then unhooks the callbacks, surface, player and layout. Every
        // field ends up null, so no method may be called afterwards.
        detach();
        surfaceView.setTouchCallback(null);
        touchListener = null;

        surfaceController.setAnchorView(null);
        surfaceController.setMediaPlayer(null);
        surfaceController = null;

        videoSurface.detachFrom(surfaceView.getContent());
        videoSurface.release();
        videoSurface = null;

        // reset returns the player to its idle state before release frees it.
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;

        surfaceView.release();
        surfaceView = null;

        container = null;
    }

    public void layoutTo(View anchor, float rotation)
    {
        SurveyLog.logDebug(VideoPlayerView.class,
                           "layout to " + (attached ? "attached" : "not attached"));
        // The video follows the anchor's position and size at the moment of this call, so call
        // again whenever the anchor moves or resizes.
        surfaceView.anchorTo(anchor, rotation);
    }

    public void setVideoFile(File file)
    {
        SurveyLog.logDebug(VideoPlayerView.class, "setVideoFile");
        // A null file is ignored. Setting a source a second time throws IllegalStateException,
        // which, like the other errors, is only printed, and the player then stays unprepared.
        if (file != null)
        {
            try
            {
                mediaPlayer.setDataSource(file.getPath());
                mediaPlayer.setOnPreparedListener(this);
                // Preparation runs in the background, and onPrepared fires when it completes.
                mediaPlayer.prepareAsync();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isFullScreen()
    {
        return fullScreen;
    }

    @Override
    public boolean isPlaying()
    {
        return mediaPlayer.isPlaying();
    }

    @Override
    public boolean canPause()
    {
        return true;
    }

    @Override
    public int getBufferPercentage()
    {
        // No buffering progress is reported; the source is a file path.
        return 0;
    }

    @Override
    public void pause()
    {
        mediaPlayer.pause();
    }

    @Override
    public boolean canSeekBackward()
    {
        return true;
    }

    @Override
    public boolean canSeekForward()
    {
        return true;
    }

    @Override
    public int getDuration()
    {
        return mediaPlayer.getDuration();
    }

    @Override
    public void seekTo(int i)
    {
        mediaPlayer.seekTo(i);
    }

    @Override
    public int getCurrentPosition()
    {
        return mediaPlayer.getCurrentPosition();
    }

    public int getVideoHeight()
    {
        return videoHeight;
    }

    public int getVideoWidth()
    {
        return videoWidth;
    }

    @Override
    public void start()
    {
        mediaPlayer.start();
    }

    public void setFullScreen(boolean fullScreen)
    {
        this.fullScreen = fullScreen;
    }

    /**
     * Shows the controller each time the video content is touched.
     */
    private RotatableLayout.VideoTouchListener touchListener = new RotatableLayout.VideoTouchListener()
    {
        @Override
        public void onVideoTouched()
        {
            SurveyLog.logDebug(VideoPlayerView.class, "onVideoViewTouch");
            surfaceController.show();
        }
    };

    public void setOnVideoClickListener(View.OnClickListener listener)
    {
        clickListener = listener;
    }

    /**
     * Overlay that fills the container and positions its single FrameLayout child so it covers an
     * anchor view, rotated about the anchor's top-left corner. The layout's own measurement is
     * left to ViewGroup; only the child's placement is computed here.
     */
    private static class RotatableLayout extends ViewGroup
    {
        private FrameLayout content;
        private int[] location;
        /**
         * Size of the anchor view, not of the video stream.
         */
        private int videoWidth;
        private int videoHeight;
        /**
         * This layout's own position in the window, refreshed on each layout pass.
         */
        private int[] windowLocation;
        private float rotation;
        private VideoTouchListener touchCallback = null;

        public RotatableLayout(Context context)
        {
            super(context);
            content = new FrameLayout(context);
            addView(content);
            content.setOnTouchListener(onTouchListener);

            location = new int[2];
            videoWidth = 0;
            videoHeight = 0;
            windowLocation = new int[2];
            rotation = 0f;
        }

        private void layoutContent()
        {
            if (content != null)
            {
                // anchor position relative to this layout's own window position
                int x = location[0] - windowLocation[0];
                int y = location[1] - windowLocation[1];

                int widthSpec, heightSpec;

                // The content is measured at exactly the anchor's size. Before anchorTo has run,
                // both values are 0, so the content is empty.
                widthSpec = View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY);
                heightSpec = View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY);

                content.measure(widthSpec, heightSpec);
                // Example: an anchor at window (100, 300) that is 640 by 360, with this layout at
                // (0, 80), places the content from (100, 220) to (740, 580).
                content.layout(x, y, videoWidth + x, videoHeight + y);
            }
        }

        public void release()
        {
            content.setOnTouchListener(null);
            onTouchListener = null;
            removeView(content);
            content = null;
        }

        @SuppressLint("NewApi")
        public void anchorTo(View anchor, float rotation)
        {
            anchor.getLocationInWindow(location);
            videoWidth = anchor.getWidth();
            videoHeight = anchor.getHeight();
            // Rotation and pivot are changed only when the angle changes. A pivot of (0, 0) makes
            // the content turn about its top-left corner, which sits on the anchor's top-left.
            if (this.rotation != rotation)
            {
                this.rotation = rotation;
                content.setRotation(rotation);
                content.setPivotX(0);
                content.setPivotY(0);
            }

            layoutContent();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            // This layout's window offset can change between passes, so it is read again before
            // the child is positioned.
            getLocationInWindow(windowLocation);
            layoutContent();
        }

        public FrameLayout getContent()
        {
            return content;
        }

        public void setTouchCallback(VideoTouchListener callback)
        {
            touchCallback = callback;
        }

        public interface VideoTouchListener
        {
            void onVideoTouched();
        }

        /**
         * Java runs this field initializer after super(context) and before the rest of the
         * constructor body, so the constructor can install it on content.
         */
        private View.OnTouchListener onTouchListener = new View.OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                SurveyLog.logDebug(RotatableLayout.class, "OnTouch");
                if (touchCallback != null)
                {
                    touchCallback.onVideoTouched();
                }
                // Returning false leaves the touch unconsumed, so other handlers can still receive
                // it.
                return false;
            }
        };
    }

}
