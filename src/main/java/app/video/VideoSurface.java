/*
 * Abstract drawing target that VideoPlayerView places in a container and connects to a
 * MediaPlayer; create always returns the TextureView-based TextureVideoSurface.
 */
package app.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.ViewGroup;

public abstract class VideoSurface
{
    protected static VideoSurface create(Context context)
    {
        return new TextureVideoSurface(context);
    }

    protected abstract void attachTo(ViewGroup container);

    protected abstract boolean isReady();

    protected abstract void detachFrom(ViewGroup container);

    public abstract void release();

    protected abstract void setMediaPlayer(MediaPlayer mediaPlayer);
}
