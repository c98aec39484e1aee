/*
 * Abstract camera preview surface. Implementations add their view to a FrameLayout, report surface
 * creation and loss to a PreviewListener, and release their resources. The create factory returns
 * a TexturePreview.
 */
package com.teltaria.engine.widget.media2;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class PreviewHost 
{
	public interface PreviewListener
	{
		void onSurfaceAvailable(PreviewHost previewHost);
		void onSurfaceDestroyed(PreviewHost previewHost);
	}
	
	public abstract void attachTo(FrameLayout container);
	public abstract void detachFrom(FrameLayout container);
	public abstract void release();
	public abstract void setListener(PreviewListener listener);

	// always uses the TextureView based preview
    public static PreviewHost create(Context context)
    {
    	return new TexturePreview(context);
    }
}
