package com.teltaria.engine.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.bezier.SketchView;

/**
 * Area in which the respondent signs with a finger. The strokes are kept by {@link SketchView} (as an SVG-like path
 * string); a signature saved earlier can be shown as a bitmap. In read-only mode a tap is reported to the
 * {@link SignatureClickListener} instead of drawing (the linked-border layout then opens a larger signing overlay).
 */
public class SignatureView extends View {

	public interface SignListener {
		void onSign();
	}

	public interface SignatureClickListener {
		void onSignatureClick();
	}

	private final SketchView sketch = new SketchView();
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect destRect = new Rect();
	private Bitmap displayBitmap;
	private boolean readonly = false;
	private boolean modified = false;
	private int forcedHeight = 0;
	private SignListener signListener;
	private SignatureClickListener clickListener;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param height the height of the signing area in dp, whatever the layout asks for (0 = as laid out)
	 */
	public void setForcedHeight(int height) {
		this.forcedHeight = height;
		requestLayout();
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public void setOnSignListener(SignListener listener) {
		this.signListener = listener;
	}

	public void setOnSignatureClickListener(SignatureClickListener listener) {
		this.clickListener = listener;
	}

	public void clear() {
		if (!isEmpty()) {
			this.modified = true;
		}
		this.sketch.clear();
		this.displayBitmap = null;
		invalidate();
	}

	public boolean isEmpty() {
		return this.sketch.pathCount() == 0 && this.displayBitmap == null;
	}

	/**
	 * @return true when the signature changed since it was loaded (drawn, cleared or replaced)
	 */
	public boolean isModified() {
		return this.modified;
	}

	public String getSVGPath() {
		return this.sketch.toPathString();
	}

	public void setSVGPath(String path) {
		this.displayBitmap = null;
		this.sketch.fromPathString(path == null ? "" : path);
		this.modified = true;
		invalidate();
	}

	/**
	 * Shows a signature saved earlier; it counts as unmodified until the respondent changes it.
	 */
	public void setDisplayBitmap(Bitmap bitmap) {
		this.sketch.clear();
		this.displayBitmap = bitmap;
		this.modified = false;
		invalidate();
	}

	/**
	 * @return the signature as it is shown, in the view's size
	 */
	public Bitmap getBitmap() {
		int width = Math.max(1, getWidth());
		int height = Math.max(1, getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0xFFFFFFFF);
		drawSignature(canvas, width, height);
		return bitmap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (this.forcedHeight > 0) {
			int height = (int) (this.forcedHeight * getResources().getDisplayMetrics().density + 0.5f);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.sketch.setSize(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		if (this.readonly) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP && this.clickListener != null) {
				this.clickListener.onSignatureClick();
			}
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			if (this.displayBitmap != null) {
				// a new signature replaces the one that was loaded
				this.displayBitmap = null;
			}
			this.sketch.startPath(x, y);
			this.modified = true;
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++) {
				this.sketch.addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			this.sketch.addPoint(x, y);
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			this.sketch.addPoint(x, y);
			this.sketch.finishStroke();
			getParent().requestDisallowInterceptTouchEvent(false);
			invalidate();
			if (this.signListener != null) {
				this.signListener.onSign();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			this.sketch.finishStroke();
			getParent().requestDisallowInterceptTouchEvent(false);
			invalidate();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void drawSignature(Canvas canvas, int width, int height) {
		Bitmap bitmap = this.displayBitmap;
		if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			int dw = Math.round(bitmap.getWidth() * scale);
			int dh = Math.round(bitmap.getHeight() * scale);
			int left = (width - dw) / 2;
			int top = (height - dh) / 2;
			this.destRect.set(left, top, left + dw, top + dh);
			canvas.drawBitmap(bitmap, null, this.destRect, this.bitmapPaint);
		}
		this.sketch.draw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawSignature(canvas, getWidth(), getHeight());
	}
}
