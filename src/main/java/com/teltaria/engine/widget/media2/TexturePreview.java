/*
 * Camera preview backed by a TextureView, which is created in the constructor with this object as
 * its surface-texture listener. When the texture becomes available, it is stored and the listener
 * is notified; when it is destroyed, the flag is cleared and the listener is told. attachTo adds
 * the view to the container at full size, detachFrom removes it, and release frees a texture still
 * marked available and unhooks the view.
 */
package com.teltaria.engine.widget.media2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
class TexturePreview extends PreviewHost implements TextureView.SurfaceTextureListener
{
	private TextureView textureView;
	private PreviewListener listener = null;
	
	private boolean available;
	
	private ReentrantLock lock = new ReentrantLock();
	
	private SurfaceTexture surfaceTexture;
	
	protected TexturePreview(Context context)
	{
		super();
		textureView = new TextureView(context);
		textureView.setSurfaceTextureListener(this);
		surfaceTexture = null;
		available = false;
	}

	@Override
	public void attachTo(FrameLayout container) 
	{	
		container.addView(textureView);
		setFullSizeLayout();
	}
	
	@Override
	public void release()
	{

        // The texture is released only while it is marked available, because
        // onSurfaceTextureDestroyed clears the flag.
        if(available)
        {
        	surfaceTexture.release();
        	surfaceTexture = null;
        	available = false;
        }
        
        if(textureView != null)
        {
        	textureView.setSurfaceTextureListener(null);
        }
        textureView = null;
		lock = null;
	}
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) 
	{
		lock.lock();
		available = true;
		this.surfaceTexture = surface;
		lock.unlock();

		if(listener != null)
		{
			listener.onSurfaceAvailable(this);
		}
	}

	/**
	 * Size changes are ignored; the listener hears only about availability and destruction.
	 */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) 
	{

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) 
	{
		lock.lock();
        available = false;
        lock.unlock();
        
        if(listener != null)
        {
        	listener.onSurfaceDestroyed(this);
        }

        // Returning false tells the TextureView not to release the SurfaceTexture itself, leaving
        // that to this class.
        return false;
    }

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) 
	{
		
	}
	
	private void setFullSizeLayout()
	{
		textureView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
		    	FrameLayout.LayoutParams.MATCH_PARENT,
		    	Gravity.CENTER
		    ));
	}

	@Override
	public void detachFrom(FrameLayout container) 
	{
        container.removeView(textureView);
	}

	@Override
	public void setListener(PreviewListener listener) 
	{
		this.listener = listener;
	}

	/**
	 * Returns null until the texture first becomes available, and null again after release.
	 */
	protected SurfaceTexture getSurfaceTexture() 
	{
		return surfaceTexture;
	}
}
