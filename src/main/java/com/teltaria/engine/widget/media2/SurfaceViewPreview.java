/*
 * Camera preview backed by a SurfaceView, which is created on the first attachTo and again after
 * release. SurfaceHolder callbacks update the surface flags under a lock and notify the listener.
 * Surface availability is reported on the first surfaceChanged after each surfaceCreated, rather
 * than on creation itself, so the listener learns of the surface only once it has a size. Loss is
 * reported on every surfaceDestroyed.
 */
package com.teltaria.engine.widget.media2;

import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.concurrent.locks.ReentrantLock;

public class SurfaceViewPreview extends PreviewHost implements SurfaceHolder.Callback
{
	private SurfaceView surfaceView;
	private SurfaceHolder holder;
	
	private PreviewListener listener;
	
	private boolean surfaceReady;
	private boolean sized;
	
	private ReentrantLock lock = new ReentrantLock();
	
	@Override
	public void attachTo(FrameLayout container) 
	{
		if(surfaceView == null)
		{
			// release sets the lock to null, so the lock is recreated here when a new view is
			// built.
			if(lock == null)
			{
				lock = new ReentrantLock();
			}
			surfaceView = new SurfaceView(container.getContext());
			holder = surfaceView.getHolder();
			holder.addCallback(this);
		}
		container.addView(surfaceView);
		setFullSizeLayout();
	}

	@Override
	public void release() 
	{
		if(holder != null)
		{
			holder.removeCallback(this);
		}
		if(surfaceReady)
		{
			surfaceReady = false;
		}

		holder = null;
		surfaceView = null;
		lock = null;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		// sized keeps later size changes from repeating the notification; it is set only when a
		// listener is present, so a surface sized before a listener is set is reported on a later
		// change.
		if(listener != null && !sized)
		{
			lock.lock();
			sized = true;
			lock.unlock();
			listener.onSurfaceAvailable(this);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		lock.lock();
		surfaceReady = true;
		// Clearing sized lets the next surfaceChanged report the new surface.
		sized = false;
		lock.unlock();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		lock.lock();
		surfaceReady = false;
		lock.unlock();
		
		if(listener != null)
		{
			listener.onSurfaceDestroyed(this);
		}
	}
	
	private void setFullSizeLayout()
	{
		surfaceView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
		    	FrameLayout.LayoutParams.MATCH_PARENT,
		    	Gravity.CENTER
		    ));
	}

	@Override
	public void detachFrom(FrameLayout container) 
	{
		container.removeView(surfaceView);
	}

	@Override
	public void setListener(PreviewListener listener) 
	{
		this.listener = listener;
	}

	protected SurfaceHolder getHolder() 
	{
		return holder;
	}
}
