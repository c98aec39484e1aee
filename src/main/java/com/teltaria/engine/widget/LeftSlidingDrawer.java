package com.teltaria.engine.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A drawer that slides in from the left edge of the screen, like android.widget.SlidingDrawer but horizontal and
 * anchored on the left. Its two children are named by the android:handle and android:content attributes: the
 * handle stays visible at the drawer's right edge and a tap on it opens or closes the drawer.
 */
public class LeftSlidingDrawer extends ViewGroup {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final long ANIMATION_DURATION = 250;

	public interface OnDrawerOpenListener {
		void onDrawerOpen();
	}

	private final int handleId;
	private final int contentId;
	private View handle;
	private View content;
	private boolean opened = false;
	/** 0 = closed, 1 = open. */
	private float openFraction = 0f;
	private ValueAnimator animator;
	private OnDrawerOpenListener openListener;

	public LeftSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.handleId = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "handle", 0);
		this.contentId = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "content", 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.handle = this.handleId != 0 ? findViewById(this.handleId) : null;
		this.content = this.contentId != 0 ? findViewById(this.contentId) : null;
		if (this.handle == null && getChildCount() > 0) {
			this.handle = getChildAt(0);
		}
		if (this.content == null && getChildCount() > 1) {
			this.content = getChildAt(1);
		}
		if (this.handle != null) {
			this.handle.setClickable(true);
			this.handle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (opened) {
						animateClose();
					} else {
						animateOpen();
					}
				}
			});
		}
		if (this.content != null) {
			// the content must not let touches fall through to the survey below while open
			this.content.setClickable(true);
			this.content.setVisibility(View.INVISIBLE);
		}
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		this.openListener = listener;
	}

	public boolean isOpened() {
		return this.opened;
	}

	/** Opens the drawer at once. */
	public void open() {
		cancelAnimation();
		setFraction(1f);
		onOpened();
	}

	/** Closes the drawer at once. */
	public void close() {
		cancelAnimation();
		setFraction(0f);
		this.opened = false;
		if (this.content != null) this.content.setVisibility(View.INVISIBLE);
	}

	public void animateOpen() {
		animateTo(1f);
	}

	public void animateClose() {
		animateTo(0f);
	}

	private void animateTo(final float target) {
		cancelAnimation();
		if (this.content != null) this.content.setVisibility(View.VISIBLE);
		this.animator = ValueAnimator.ofFloat(this.openFraction, target);
		this.animator.setDuration((long) (ANIMATION_DURATION * Math.abs(target - this.openFraction)));
		this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setFraction((Float) animation.getAnimatedValue());
			}
		});
		this.animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				this.cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (this.cancelled) return;
				animator = null;
				if (target >= 1f) {
					onOpened();
				} else {
					close();
				}
			}
		});
		this.animator.start();
	}

	private void cancelAnimation() {
		if (this.animator != null) {
			ValueAnimator running = this.animator;
			this.animator = null;
			running.cancel();
		}
	}

	private void onOpened() {
		boolean wasOpened = this.opened;
		this.opened = true;
		if (this.content != null) this.content.setVisibility(View.VISIBLE);
		if (!wasOpened && this.openListener != null) {
			this.openListener.onDrawerOpen();
		}
	}

	private void setFraction(float fraction) {
		this.openFraction = Math.max(0f, Math.min(1f, fraction));
		requestLayout();
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		cancelAnimation();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int handleWidth = 0;
		if (this.handle != null) {
			measureChild(this.handle, widthMeasureSpec, heightMeasureSpec);
			handleWidth = this.handle.getMeasuredWidth();
		}
		if (this.content != null) {
			int contentWidth = Math.max(0, width - handleWidth);
			this.content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		int contentWidth = this.content != null ? this.content.getMeasuredWidth() : 0;
		int offset = (int) (-contentWidth * (1f - this.openFraction));
		if (this.content != null) {
			this.content.layout(offset, 0, offset + contentWidth, height);
		}
		if (this.handle != null) {
			int handleWidth = this.handle.getMeasuredWidth();
			int handleHeight = this.handle.getMeasuredHeight();
			int top = (height - handleHeight) / 2;
			int left = offset + contentWidth;
			this.handle.layout(left, top, left + handleWidth, top + handleHeight);
		}
	}
}
