/*
 * Adapts an Android MediaPlayer to MediaControllerView's control interface, so the controller
 * widget drives playback through this class's pass-through methods. The constructor creates the
 * player and the controller and links them, loadFile prepares a file asynchronously, and release
 * tears both down. After release every field is null, so no method may be called. Full screen is
 * always off and the buffer percentage is always 0.
 */
package video.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import com.teltaria.engine.widget.MediaControllerView;

import java.io.File;
import java.io.IOException;

public class VideoPlayerController implements MediaControllerView.MediaPlayerControl, MediaPlayer.OnPreparedListener {

    /*
     * Denetleyicinin bağlandığı görünüm
     */
    private ViewGroup anchorView;
    /*
     * MediaPlayer örneği
     */
    private MediaPlayer mediaPlayer;
    /*
     * Denetleyici örneği
     */
    private MediaControllerView controller;
    /*
     * Video hazır mı?
     */
    private boolean prepared;


    /**
     * Sınıfın örneğini başlatır
     *
     * @param context
     *            İçerik
     * @param anchorView
     *            Denetleyicinin bağlandığı görünüm
     */
    public VideoPlayerController(Context context, ViewGroup anchorView) {
        this.anchorView = anchorView;
        mediaPlayer = new MediaPlayer();
        controller = new MediaControllerView(context);
        controller.setAnchorView(this.anchorView);
        controller.setMediaPlayer(this);
        // The full-screen button is hidden, matching isFullScreen always returning false and
        // toggleFullScreen doing nothing.
        controller.setFullScreenVisible(false);
        controller.updatePausePlay();
        controller.updateFullScreen();
        prepared = false;
    }

    /**
     * Örneği siler
     */
    public void release() {
        // release MediaController
        controller.setAnchorView(null);
        // The controller is detached first, so it holds no reference to this object once the
        // player is gone.
        controller.setMediaPlayer(null);
        controller = null;
        // release MediaPlayer
        mediaPlayer.reset();
        // Reset has already returned the player to idle; release frees it, and from here on any
        // call on this instance throws NullPointerException.
        mediaPlayer.release();
        mediaPlayer = null;
        this.anchorView = null;
    }


    /**
     * Dosyayı oynatmaya hazırlar
     *
     * @param file
     *            Video dosyası
     */
    public void loadFile(File file) {
        // A null file is ignored silently, and errors are only printed, so callers get no signal
        // that loading failed.
        if (file != null) {
            try {
                // MediaPlayer accepts a data source only in its idle state, so a second loadFile
                // on the same instance raises IllegalStateException, which is only printed.
                mediaPlayer.setDataSource(file.getPath());
                // The listener is set before prepareAsync so the completion callback is not
                // missed.
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The measured size is meaningful only after measureView or a layout pass has run.
     */
    public int getViewHeight() {
        return controller.getMeasuredHeight();
    }

    public int getViewWidth() {
        return controller.getMeasuredWidth();
    }

    /**
     * Both values go unchanged to the controller's measure call, which sets what getViewWidth and
     * getViewHeight return.
     */
    public void measureView(int width, int height) {
        controller.measure(width, height);
    }

    /**
     * Finishing preparation takes no action here; playback begins only when start is called.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
    }


    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        // Always reports 0, whatever has been loaded.
        return 0;
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public void toggleFullScreen() {
    }


    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }
}
