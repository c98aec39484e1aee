/*
 * Gives a MediaPlayer a drawing surface backed by a TextureView. Two events arrive in no fixed
 * order: setMediaPlayer from the owner, and onSurfaceTextureAvailable from the view once its
 * texture exists. Whichever runs second calls setSurface, so the player gets the surface either
 * way. Both handlers hold surfaceLock while they read and write the shared fields, so the two
 * cannot interleave.
 */
package app.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import app.res.SurveyLog;

import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
public class TextureVideoSurface extends VideoSurface implements TextureView.SurfaceTextureListener
{
    private TextureView textureView;
    /**
     * Guards surface, surfaceAvailable, mediaPlayer and mediaPlayerAttached across the two
     * connection paths.
     */
    private ReentrantLock surfaceLock;
    private Surface surface;
    private boolean surfaceAvailable;
    private MediaPlayer mediaPlayer;
    private boolean mediaPlayerAttached;

    @SuppressLint("NewApi")
    protected TextureVideoSurface(Context context)
    {
        surfaceLock = new ReentrantLock();
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        surface = null;
        surfaceAvailable = false;
        mediaPlayer = null;
        mediaPlayerAttached = false;
    }

    @Override
    public void release()
    {
        // A Surface exists only once the texture has become available, so otherwise there is
        // nothing to release.
        if (surfaceAvailable)
        {
            surface.release();
            surface = null;
        }

        // The view and the lock are gone after this point, so no other method may be called on
        // this object.
        textureView = null;
        surfaceLock = null;
    }

    @Override
    protected void setMediaPlayer(MediaPlayer mediaPlayer)
    {
        surfaceLock.lock();
        SurveyLog.logDebug(TextureVideoSurface.class,
                           "setMediaPlayer " +
                                   (surfaceAvailable ? "With Surface Available" : "No Surface Available"));

        this.mediaPlayer = mediaPlayer;
        mediaPlayerAttached = true;
        if (surfaceAvailable)
        {
            // The surface already exists, so the player is connected now; otherwise
            // onSurfaceTextureAvailable connects it later.
            mediaPlayer.setSurface(surface);
        }
        surfaceLock.unlock();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2)
    {
        surfaceLock.lock();
        SurveyLog.logDebug(TextureVideoSurface.class,
                           "onSurfaceTextureAvailable " +
                                   (mediaPlayerAttached ? "With Media Player" : "No Media Player"));
        // Wraps the view's texture in a Surface the player can draw into; the two size arguments
        // are not used.
        surface = new Surface(surfaceTexture);
        surfaceAvailable = true;
        if (mediaPlayerAttached)
        {
            mediaPlayer.setSurface(surface);
        }
        surfaceLock.unlock();
    }

    @Override
    protected void attachTo(ViewGroup container)
    {
        container.addView(textureView,
                          new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                     ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected boolean isReady()
    {
        // Always reports ready, so VideoPlayerView shows its full-screen button.
        return true;
    }

    @Override
    protected void detachFrom(ViewGroup container)
    {
        container.removeView(textureView);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
    {
        SurveyLog.logDebug(TextureVideoSurface.class, "onSurfaceTextureDestroyed");
        // Returning false tells TextureView not to release the SurfaceTexture itself, and the
        // Surface built from it is left until release().
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2)
    {
        SurveyLog.logDebug(TextureVideoSurface.class, "onSurfaceTextureSizeChanged");
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
    {
    }
}
