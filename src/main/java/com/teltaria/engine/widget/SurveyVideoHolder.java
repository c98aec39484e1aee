/*
 * Sizes a FrameLayout to the aspect ratio reported by an attached VideoPlayerView and can turn the
 * whole view by a rotation angle. setVideoController attaches the player. setVideoRotation takes
 * effect only once the player's surface is ready: it stores the angle, rotates the view and flags
 * a relayout. onMeasure derives an exact size from the available space and the video ratio, and
 * onLayout then hands this view and the angle to the player's layoutTo.
 */
package com.teltaria.engine.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.video.VideoPlayerView;

public class SurveyVideoHolder extends FrameLayout {
	private VideoPlayerView videoController;
	private boolean rotated;
	private float rotation;
	private boolean layoutDirty = false;
	
	public SurveyVideoHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initState(context);
	}
	
	private void initState(Context context)
	{		
			this.rotated = false;
			this.rotation = 0;
			this.videoController = null;
	}
	
	@SuppressLint("NewApi")
	public void setVideoRotation(float rot) {
		
		if(this.videoController == null)
			return;
		if(!this.videoController.isSurfaceReady())
			return;
		
		this.rotation = rot;
		this.setRotation(this.rotation);
		
		// Only 90 and 270 count as sideways for measuring; 180 or any other angle measures like 0.
		this.rotated = this.rotation == 90 || this.rotation == 270;
		layoutDirty = true;
		requestLayout();
		postInvalidate();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if (this.videoController != null && (changed || layoutDirty)) {
			layoutDirty = false;
			this.videoController.layoutTo(this, this.rotation);
		} 
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		float widthsize = MeasureSpec.getSize(widthMeasureSpec);
		float heightsize = MeasureSpec.getSize(heightMeasureSpec);
		
		int videoDisplayWidth = this.videoController == null ? 0 : this.videoController
				.getVideoWidth();
		int videoDisplayHeight = this.videoController == null ? 0 : this.videoController
				.getVideoHeight();

		float BASEHEIGHTPERCENT = 0.5f;

		// height to width ratio, with a fallback until the video size is known
		float videoAspect = BASEHEIGHTPERCENT;

		if (videoDisplayWidth > 0 && videoDisplayHeight > 0) {
			videoAspect = videoDisplayHeight / (float) videoDisplayWidth;
		}

		
		// Worked case: 1080x1920 space, a 1920x1080 video (aspect 0.5625) and rotated gives 1920
		// by 1080. An AT_MOST width of 1080 then clamps this to 1080 by 607.5.
		float newWidth = this.rotated ? heightsize : widthsize;
		float newHeight = this.rotated ? heightsize * videoAspect : widthsize * videoAspect;		
		
		if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST && newWidth > widthsize) {
			newWidth = widthsize;
			newHeight = widthsize * videoAspect;
		}
		
		if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST && newHeight > heightsize) {
			newHeight = heightsize;
			newWidth = heightsize / videoAspect;
		}

		
		
		// Both dimensions are forced EXACTLY so the children measure to this box; fractions are
		// truncated by the int cast.
		super.onMeasure(MeasureSpec.makeMeasureSpec((int)newWidth, MeasureSpec.EXACTLY), 
									MeasureSpec.makeMeasureSpec((int)newHeight, MeasureSpec.EXACTLY));		
	}
	
	public void setVideoController(VideoPlayerView videoController) {
		this.videoController = videoController;
		
		if(this.videoController != null)
			this.videoController.attach();
	}

}
