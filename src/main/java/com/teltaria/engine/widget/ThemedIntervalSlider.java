/*
 * Draws a discrete slider: a panel showing the selected item's label and optional scaled image, a
 * track below it split at the thumb into left and right drawables, tick marks for unselected
 * positions, a thumb taken from a cached bitmap, and an arrow under the panel. The constructor
 * reads resource ids from attributes, then init loads the themed drawables, folds the background's
 * padding into the paddings and runs a first layout. Each onDraw recomputes the geometry with
 * updateLayout, moves thumbOffset to the selected index and paints. Touch and trackball events
 * turn an x position into selectedIndex and notify the listener. Most methods return early once
 * release() has set released.
 */
package com.teltaria.engine.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.Vector;

import app.res.DrawableIds;
import app.res.StyleableAttrs;
import app.ui.DimensionUtils;
import app.ui.ThemeManager;
import theme.DrawableTheme;

public class ThemedIntervalSlider extends SurveyEngineTextView implements DrawableTheme.ThemeListener, DimensionUtils.ColorThemeListener, DimensionUtils.TextSizeListener {

	private int leftTrackRes;
	private int rightTrackRes;
	private int backgroundRes;
	private int thumbRes;
	private int arrowRes;
	private int tickRes;
	
	private int height;
	
	/**
	 * Horizontal shift of the thumb, added in updateLayout to edgeInset minus half the thumb
	 * width; onDraw resets it from selectedIndex, and touch handlers set it from the finger
	 * position.
	 */
	private int thumbOffset;
	
	private Rect trackRect;
	private Rect thumbRect;
	private Rect rightTrackRect;
	private Rect leftTrackRect;
	private Rect boundsRect;
	private Rect arrowRect;
	
	private Drawable rightTrack;
	private Drawable leftTrack;
	private Drawable background;
	private Drawable thumb;
	private Drawable arrow;
	private Drawable tickDrawable;
	
	private Paint cachePaint;
	/**
	 * Built once by buildCache and reused; onThemeChanged sets it to null so the next layout
	 * rebuilds it with the new drawables.
	 */
	private Bitmap cacheBitmap;
	
	private boolean initialized;
	
	private int paddingTop;
	private int paddingLeft;
	private int paddingRight;
	private int paddingBottom;
	/**
	 * View top padding plus the background's top padding; used as the image's y and added again to
	 * the panel height when an image is shown.
	 */
	private int contentTop;
	private int extraTop;
	private int extraBottom;
	private int imageGap;
	
	/**
	 * Zero marks the label and image heights as stale, so the next updateLayout measures them
	 * again; addItem, onLayout and onAttachedToWindow reset both.
	 */
	private int labelHeight;
	private int imageHeight;
	private int imageWidth;
	private int defaultImageHeight;
	
	private StaticLayout labelLayout;
	private TextPaint labelPaint;
	
	private Bitmap selectedImage;
	private int selectedImageX;
	private int selectedImageY;
	private int textSizeRes;
	
	private Vector<SliderItem> items;
	
	/**
	 * Half the arrow width; it insets the track from both view edges and from the ends of the tick
	 * range.
	 */
	private int edgeInset;
	private int stepWidth;
	private int itemCount;
	private int selectedIndex;
	/**
	 * When true, touches whose y falls outside the track rows are not consumed.
	 */
	private boolean touchLimited;
	
	private int alpha;
	private boolean arrowHidden; 
	
	private boolean released;
	
	private OnIntervalChangedListener listener;
	
	private boolean useDefaultColor;

    private boolean hideLabels;
	
	public ThemedIntervalSlider(Context context, AttributeSet set) {
		super(context, set);
		
		thumbOffset = 0;
		
		cachePaint = null;
		cacheBitmap = null;
		
		initialized = false;
		
		height = 0;
		paddingTop = 0;
		paddingLeft = 0;
		paddingRight = 0;
		paddingBottom = 0;
		contentTop = 0;
		extraTop = 0;
		extraBottom = 0;
		imageGap = 0;
		
		labelHeight = 0;
		imageHeight = 0;
		imageWidth = 100;
		defaultImageHeight = 100;
		
		selectedImage = null;
		selectedImageX = 0;
		selectedImageY = 0;
		
		edgeInset = 0;
		stepWidth = 0;
		itemCount = 0;
		selectedIndex = 0;
		touchLimited = false;
		
		alpha = 255;
		arrowHidden = false;
		
		released = false;
		
		listener = null;

        useDefaultColor = true;
        hideLabels = false;
		
		// Attributes must be read before init, because loadDrawables resolves the resource ids
		// they fill in.
		readAttributes(context, set);
		
		init(context);
	}

	/**
	 * Sets imageHeight to defaultImageHeight whatever width is passed.
	 */
	private void resetImageHeight(int parentWidth){

		if (released) return;
		
		imageHeight = defaultImageHeight;
	}
	
	/**
	 * Recomputes every rectangle from the current width, the drawables' intrinsic sizes and
	 * thumbOffset, then stores itemCount and stepWidth and builds the thumb cache. onDraw calls it
	 * each frame and again after moving the thumb.
	 */
	private void updateLayout(){

		if (released) return;
		
		int width = getWidth();

		int thumbWidth = thumb.getIntrinsicWidth();
		int arrowHeight = arrow.getIntrinsicHeight();
		int arrowWidth = arrow.getIntrinsicWidth();
		int bgHeight = rightTrack.getMinimumHeight();
		
		int availableWidth = width - (paddingLeft+paddingRight);
		
		// A negative width would be invalid for StaticLayout, so it is clamped to 2 pixels.
		if (availableWidth<0){
			availableWidth = 2;
		}
		
		if (imageHeight==0){
			resetImageHeight(availableWidth);
		}
		
		if (labelHeight==0){
			measureLabels(availableWidth);
		}
		
		if (items!=null && items.size()>0 && items.size()>selectedIndex){
			if (items.get(selectedIndex).hasImage()){
				
				selectedImage = items.get(selectedIndex).getImage();
				
				// The item's bitmap is scaled to imageWidth by defaultImageHeight (100 by 100
				// unless changed) on every layout pass.
				selectedImage = Bitmap.createScaledBitmap(selectedImage, imageWidth, defaultImageHeight, true);
				
				// The image is centred: a 300 px view and a 100 px image give x = 100; an image as
				// wide as the view starts at 0.
				if (width <= selectedImage.getWidth()){
					selectedImageX = 0;	
				}
				else{
					selectedImageX = (width-selectedImage.getWidth())/2;
				}
				
				selectedImageY = contentTop;
			}
			else{
				selectedImage = null;
			}
		}
		else{
			selectedImage = null;
		}
		
		if (items.size()>selectedIndex){
			// Rebuilt after measureLabels because measureLabels leaves labelLayout holding
			// whichever item it measured last.
			labelLayout = new StaticLayout(items.get(selectedIndex).getLabel(), labelPaint, availableWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
		}
		else{
			labelLayout = new StaticLayout("...", labelPaint, availableWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
		}
		edgeInset   = arrowWidth/2;
		
		// Panel height is the paddings plus labelHeight, plus contentTop, imageHeight and imageGap
		// when an image is shown; paddings of 10 and 10 with a 31 px label give 51.
		boundsRect.set(0, 0, width, paddingTop+labelHeight+paddingBottom+((selectedImage!=null)?(contentTop+imageHeight+imageGap):0));

		// The track sits directly below the panel, inset by edgeInset at each side, with the right
		// track's minimum height.
		trackRect.set(boundsRect.left+edgeInset, boundsRect.bottom, width-edgeInset, boundsRect.bottom+bgHeight);
		
		// With thumbOffset 0 the thumb's centre lies at edgeInset, the track's left edge.
		int thumbX = edgeInset-(thumbWidth/2)+thumbOffset;
		
		thumbRect.set(thumbX, trackRect.top, thumbX+thumbWidth, trackRect.bottom);
		
		// The arrow hangs from the panel's bottom edge, its left side aligned with the thumb's
		// left side.
		arrowRect.set(thumbRect.left, boundsRect.bottom-arrowHeight, thumbRect.left+arrowWidth, boundsRect.bottom);
		
		// These two rectangles clip the track drawables to the parts right and left of the thumb.
		rightTrackRect.set(thumbRect.right, trackRect.top, trackRect.right, trackRect.bottom);
		leftTrackRect.set (trackRect.left, trackRect.top, thumbRect.left, trackRect.bottom);

		itemCount = items.size();
		
		if (itemCount<2){
			stepWidth = 0;
		}
		else{
			// Steps span the track minus an edgeInset at each end: a 320 px view with edgeInset 10
			// gives a 300 px track, 280 px of range, and 70 px per step for 5 items.
			stepWidth = (trackRect.width()-(edgeInset*2))/(itemCount-1);
		}

		// The total height feeds onMeasure, so a change asks for a new measure pass.
		if (height != trackRect.height()+boundsRect.height()){
			height = trackRect.height()+boundsRect.height();
			
			requestLayout();
		}
		
		buildCache();
	}
	
	/**
	 * Finds the tallest label at the given width and stores it plus one pixel. When labels are
	 * hidden or all empty, h stays 0, labelHeight remains 0, and the labels are measured again on
	 * the next layout.
	 */
	private void measureLabels(int parentWidth){
		if (released) return;
		
		if (items.size()>0){
			
			for (int i=0;i<items.size();i++){
				
				int h = 0;
				
				if (!hideLabels && items.get(i).getLabel().length()>0){

					labelLayout = new StaticLayout(items.get(i).getLabel(), labelPaint, parentWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
					
					h = labelLayout.getHeight();
				}
				
				if (h>labelHeight){
					labelHeight=h+1;
				}
			}
		}
		else{
			// With no items a placeholder is measured so the panel still gets a height.
			labelLayout = new StaticLayout("...", labelPaint, parentWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
			
			labelHeight = labelLayout.getHeight()+1;
		}
	}
	
	// pre-renders the thumb over both track halves into a bitmap
	private void buildCache(){
		if (released) return;
		
		if (cacheBitmap!=null){
			return;
		}
		
		// The bitmap takes thumbRect's size, so it must run after thumbRect is set in
		// updateLayout.
		cacheBitmap = Bitmap.createBitmap(thumbRect.width(), thumbRect.height(), Bitmap.Config.ARGB_8888);

		Canvas temp = new Canvas(cacheBitmap);
		
		int half = thumbRect.width()/2;
		
		// Both track drawables are stretched half a thumb beyond each side; the clips below put
		// the left track in the left half and the right track in the right half, with the thumb
		// drawn over both. onDraw sets their bounds back to trackRect before drawing them.
		leftTrack.setBounds (0-half, 0, thumbRect.width()+half, leftTrack.getMinimumHeight());
		rightTrack.setBounds(0-half, 0, thumbRect.width()+half, rightTrack.getMinimumHeight());
		
		temp.save();
		temp.clipRect(0, 0, half, cacheBitmap.getHeight());
		leftTrack.draw(temp);
		temp.restore();
		
		temp.save();
		temp.clipRect(half, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight());
		rightTrack.draw(temp);
		temp.restore();
		
		thumb.setBounds(0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight());
		thumb.draw(temp);
		
		cachePaint = new Paint();
	}

	/**
	 * Scans the raw attribute set for the attribute id and returns its resource reference, or 0
	 * when the attribute is absent or not a reference.
	 */
	private int readAttrResource(AttributeSet set, int resId){
		int count = set.getAttributeCount();

		for (int i=0;i<count;i++){
			if (set.getAttributeNameResource(i)==resId){
				return set.getAttributeResourceValue(i,0);
			}
		}
	
		return 0;
	}

	/**
	 * Same scan, but returns def only when the attribute is absent; a present non-reference value
	 * still gives 0.
	 */
	private int readAttrResourceOrDefault(AttributeSet set, int resId, int def){
		int count = set.getAttributeCount();

		for (int i=0;i<count;i++){
			if (set.getAttributeNameResource(i)==resId){
				return set.getAttributeResourceValue(i,0);
			}
		}
	
		return def;
	}
	
	private void init(Context context){
		
		// The flag stops a second init from reloading drawables and replacing the item list.
		if (initialized) return;
		
		initialized = true;
		
		loadDrawables(context);
		
		setupBubbleTextPaint(context);
		
		Rect r = new Rect();

		contentTop = getPaddingTop();
		
		paddingTop    = getPaddingTop();
		paddingLeft   = getPaddingLeft();
		paddingRight  = getPaddingRight();
		paddingBottom = getPaddingBottom();
		
		// A background with padding, such as a nine-patch, adds its insets on top of the view's
		// own padding.
		if (background.getPadding(r)){
			contentTop+=r.top;
			
			paddingTop    +=r.top;
			paddingLeft   +=r.left;
			paddingRight  +=r.right;
			paddingBottom +=r.bottom;
		}
		
		// The rectangles and the item list must exist before updateLayout runs below.
		boundsRect = new Rect();
		
		arrowRect = new Rect();
		
		thumbRect = new Rect();
		
		trackRect = new Rect();

		rightTrackRect = new Rect();
		leftTrackRect  = new Rect();
		
		items = new Vector<SliderItem>();
		
		imageHeight = 0;
		labelHeight = 0;
		
		updateLayout();
	}
	
	private void loadDrawables(Context context){

		if (released) return;
		
		// In edit mode the raw ids are used; otherwise each id passes through the theme resolver
		// first.
		if (isInEditMode()){
			rightTrack  = getResources().getDrawable(rightTrackRes);
			leftTrack   = getResources().getDrawable(leftTrackRes);
			background  = getResources().getDrawable(backgroundRes);
			thumb       = getResources().getDrawable(thumbRes);
			arrow       = getResources().getDrawable(arrowRes);
			tickDrawable= getResources().getDrawable(tickRes);
		}
		else{
			DrawableTheme resolver = ThemeManager.getResolver(context);
			
			int rightTrack  = resolver.resolve(rightTrackRes);
			int leftTrack   = resolver.resolve(leftTrackRes);
			int background  = resolver.resolve(backgroundRes);
			int thumb       = resolver.resolve(thumbRes);
			int arrow       = resolver.resolve(arrowRes);
			int tickDrawable= resolver.resolve(tickRes);
			
			this.rightTrack  = getResources().getDrawable(rightTrack);
			this.leftTrack   = getResources().getDrawable(leftTrack);
			this.background  = getResources().getDrawable(background);
			this.thumb       = getResources().getDrawable(thumb);
			this.arrow       = getResources().getDrawable(arrow);
			this.tickDrawable= getResources().getDrawable(tickDrawable);
		}
	}
	
	private void readAttributes(Context context, AttributeSet set){
		
		rightTrackRes = readAttrResourceOrDefault(set, StyleableAttrs.sliderRightTrack, DrawableIds.sliderRightTrack);
		leftTrackRes  = readAttrResourceOrDefault(set, StyleableAttrs.sliderLeftTrack, DrawableIds.sliderLeftTrack);
		backgroundRes = readAttrResourceOrDefault(set, StyleableAttrs.sliderBackground, DrawableIds.sliderBackground);
		thumbRes      = readAttrResourceOrDefault(set, StyleableAttrs.sliderThumb, DrawableIds.sliderThumb);
		arrowRes	  = readAttrResourceOrDefault(set, StyleableAttrs.sliderArrow, DrawableIds.sliderArrow);
		tickRes		  = readAttrResourceOrDefault(set, StyleableAttrs.sliderTick, DrawableIds.sliderTick);
		// The text size is kept as a resource id so later palette changes can resolve it again.
		textSizeRes   = readAttrResource(set, android.R.attr.textSize);
		
		int dim = textSizeRes;
		
		if (isInEditMode()){
			dim = textSizeRes;
		}
		else{
			dim = ThemeManager.getPalette(context).resolveTextSize(textSizeRes);
		}
		
		// The size is applied only when resolution yields a nonzero value other than the id
		// itself; in edit mode dim equals the id, so nothing is set.
		if (dim!=0){
			if (textSizeRes != dim){
				setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionUtils.toPixels(context, dim));
			}
		}
	}

	/**
	 * Updates both the view's own text colour and the paint used for the panel label.
	 */
	@Override
	public void onTextColorChanged() {
		
		if (released) return;
		
		setTextColor(ThemeManager.getPalette(getContext()).normalTextColor());
		
		setupBubbleTextPaint(getContext());
	}

	/**
	 * Reloads the drawables and drops the thumb cache so the next draw rebuilds it with the new
	 * theme.
	 */
	@Override
	public void onThemeChanged() {
		loadDrawables(getContext());
		
		cacheBitmap = null;
		
		postInvalidate();
	}

	@Override
	public void onTextSizeChanged() {

		if (released) return;
		
		int dim = ThemeManager.getPalette(getContext()).resolveTextSize(textSizeRes);
		
		if (dim!=0){
			if (textSizeRes != dim){
				setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionUtils.toPixels(getContext(), dim));
			}
		}

		setupBubbleTextPaint(getContext());
		
		postInvalidate();
	}

	/**
	 * Creates the label paint on first use and copies the view's text size and typeface into it;
	 * the colour comes from the palette, the bubble colour when useDefaultColor is set, or opaque
	 * black in edit mode.
	 */
	private void setupBubbleTextPaint(Context context){
		if (labelPaint == null){
			labelPaint = new TextPaint();
		}
		
		if (!isInEditMode()){
			if (useDefaultColor){
				labelPaint.setColor(ThemeManager.getPalette(getContext()).getBubbleTextColor());
			}
			else{
				labelPaint.setColor(ThemeManager.getPalette(getContext()).normalTextColor());
			}
		}
		else{
			labelPaint.setARGB(255, 0, 0, 0);
		}

		labelPaint.setTextSize(getTextSize());
		labelPaint.setTypeface(getTypeface());
		labelPaint.setAntiAlias(true);
	}
	
	/**
	 * Returns the new item's index; after release it returns 0. Resetting the heights makes the
	 * next layout measure the new label.
	 */
	public int addItem(String item, Object tag){

		if (released) return 0;
		
		SliderItem si = new SliderItem(item, tag);

		items.add(si);
		
		imageHeight = 0;
		labelHeight = 0;
		
		invalidate();
		
		return items.size()-1;
	}

	public int addItemWithImage(String item, Object tag, Bitmap img){

		if (released) return 0;
		
		SliderItem si = new SliderItem(item, tag, img);

		items.add(si);
		
		imageHeight = 0;
		labelHeight = 0;
		
		invalidate();
		
		return items.size()-1;
	}
	
	/**
	 * Returns null when the index is past the end of the list.
	 */
	public SliderItem getSelected(){

		if (released) return null;
		
		if (selectedIndex<items.size()){
			return items.get(selectedIndex);
		}
		
		return null;
	}

	public Object getSelectedTag(){
		
		if (released) return null;
		
		if (selectedIndex<items.size()){
			return items.get(selectedIndex).getTag();
		}
		
		return null;
	}
	
	public String getSelectedText(){

		if (selectedIndex<items.size()){
			return items.get(selectedIndex).getLabel();
		}
		
		return "";
	}
	
	/**
	 * Empties the list from the front, clearing each item's image and tag, then drops the
	 * drawables and cache; later calls to most methods return at once.
	 */
	public void release(){
		
		released = true;
		
		if (items!=null){
			int count = items.size();

			for (int i=0;i<count;i++){
				SliderItem item = items.get(0);
				items.remove(0);
				
				item.clear();
			}
				
			items.clear();
			items = null;
		}
		
		cacheBitmap = null;
		cachePaint = null;
		
		rightTrack = null;
		leftTrack = null;
		background = null;
		thumb = null;
		arrow = null;
		tickDrawable = null;
		
		selectedImage = null;
		
		initialized = false;
	}
	
	/**
	 * When switched on, the view text turns black and the label takes the palette's bubble colour;
	 * when off, both use the normal text colour.
	 */
	public void setUseDefaultColor(boolean value){
		if (useDefaultColor != value){
			useDefaultColor = value;
			
			if (useDefaultColor){
				setTextColor(Color.BLACK);
			}
			else{
                setTextColor(ThemeManager.getPalette(getContext()).normalTextColor());
			}
			
			setupBubbleTextPaint(getContext());
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		imageHeight = 0;
		labelHeight = 0;
		
		super.onAttachedToWindow();
	}

	@SuppressLint({ "DrawAllocation", "DrawAllocation", "DrawAllocation", "DrawAllocation" })
	@Override
	protected void onDraw(Canvas canvas) {
		if (released){
			super.onDraw(canvas);
			return;
		}
		
		updateLayout();
		
		// With fewer than two items the thumb is centred on the track; otherwise it goes to its
		// step, for example track left 10, step 70, index 2 gives 150. A changed offset needs a
		// second layout so the rectangles follow it.
		if (itemCount<2){
			if (thumbOffset!=trackRect.left+(trackRect.width()/2 - thumbRect.width()/2)){
				thumbOffset = trackRect.left+(trackRect.width()/2 - thumbRect.width()/2);
				
				updateLayout();
			}
		}
		else{
			if (thumbOffset!=trackRect.left+ (stepWidth*selectedIndex)){
				thumbOffset = trackRect.left+ (stepWidth*selectedIndex);
		
				updateLayout();
			}
		}
		
		//draw the top panel
		if (itemCount>0){
			//draw background
			canvas.save();
			
				canvas.clipRect(boundsRect);
				background.setBounds(boundsRect);
				background.draw(canvas);
			
			canvas.restore();
			
			//draw selected image
			if (selectedImage!=null){
				canvas.drawBitmap(selectedImage, selectedImageX, selectedImageY, null);
			}
			
			canvas.save();

				// The label starts below the top padding and any image; hPad centres it in what
				// remains, so a 51 px panel with 20 px of padding and a 25 px label gives hPad 3.
				int topY = boundsRect.top + paddingTop+((selectedImage!=null)?(contentTop+imageHeight+imageGap):(0));
				int h = boundsRect.height();
				int vPad = paddingTop+((selectedImage!=null)?(contentTop+imageHeight+imageGap):(0))+paddingBottom;
				int eh = labelLayout.getHeight();
				int hPad = (h-vPad-eh)/2;
				
				if (hPad > 0){
					topY += hPad;					
				}

				if (!hideLabels){
					
					// The label is shifted one pixel left and up; both branches restore the save
					// made above.
					canvas.translate(boundsRect.left+paddingLeft-1, topY-1);
				
					labelLayout.draw(canvas);
				
					canvas.restore();
				}
				else{

					canvas.restore();
				}
		}
		
		// Ticks are drawn only for unselected positions, starting at the first step and spaced
		// stepWidth, centred on the track's middle.
		if (itemCount>1){

			int x = trackRect.left + edgeInset;
			
			int xh =  tickDrawable.getIntrinsicHeight()/2;
			int xw =  tickDrawable.getIntrinsicWidth();
			
			for (int i=0;i<itemCount;i++){
				if (selectedIndex != i){
					Rect r = new Rect();
					r.set(x, trackRect.centerY()-xh, x+xw, trackRect.centerY()+xh);

		
					//draw tick marks
					canvas.save();
					
					canvas.clipRect(r);
					
					tickDrawable.setBounds(r);
					tickDrawable.setAlpha(alpha);
					tickDrawable.draw(canvas);
					
					canvas.restore();
				}
				x+=stepWidth;
			}
		}
		
		//draw track
		canvas.save();

		// Each track drawable spans the whole track but is clipped to its own side of the thumb.
		canvas.clipRect(rightTrackRect);
		rightTrack.setBounds(trackRect);
		rightTrack.setAlpha(alpha);
		rightTrack.draw(canvas);
		
		canvas.restore();
		
		canvas.save();
			
		canvas.clipRect(leftTrackRect);
		leftTrack.setBounds(trackRect);
		leftTrack.setAlpha(alpha);
		leftTrack.draw(canvas);
		
		canvas.restore();
		
		//draw thumb
		canvas.save();
		
		canvas.clipRect(thumbRect);

		// The cache paint carries the slider alpha onto the pre-rendered thumb.
		if (cacheBitmap!=null && cachePaint!=null){
			cachePaint.setAlpha(alpha);
			canvas.drawBitmap(cacheBitmap, thumbRect.left, thumbRect.top, cachePaint);
		}
		
		canvas.restore();
		
		if (itemCount>0 && !arrowHidden){
			canvas.save();
				
			canvas.clipRect(arrowRect);
				
			arrow.setBounds(arrowRect);
			arrow.draw(canvas);
				
			canvas.restore();
		}

		// The TextView's own text is drawn last, over the slider.
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (changed){
			// A changed layout marks the heights stale so they are measured at the new width.
			imageHeight = 0;
			labelHeight = 0;
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Height comes from the height field that updateLayout sets, whose change calls
		// requestLayout.
		setMeasuredDimension(getDefaultSize(getWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));  
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (released) return super.onTouchEvent(event);
		
		int action = event.getAction();
		
		switch (action){
		// Down and move are handled alike: fewer than two items are consumed with no change;
		// otherwise the x position picks an index.
		case MotionEvent.ACTION_DOWN:{
			if (itemCount<2){
				//there is nothing to do here
				return true;
			}
						
			int px = (int)event.getX();
			int py = (int)event.getY();
						
			if (touchLimited){
				if (trackRect.top<=py && trackRect.bottom>=py){
				}
				else{
					return false;
				}
			}
			
			// The offset is measured from the first step and clamped to the step range, from 0 to
			// the track width less two edgeInsets.
			thumbOffset = px - (trackRect.left+edgeInset);
			
			if (thumbOffset<0) thumbOffset = 0;
			
			if (thumbOffset > trackRect.width()-(edgeInset*2)){
				thumbOffset = trackRect.width()-(edgeInset*2);
			}
			
			int prev = selectedIndex;
			
			// Rounds to the nearest step: with stepWidth 70, offset 100 gives (100+35)/70 = 1 and
			// offset 110 gives 2. The listener hears drag=true only when the index changes.
			if (thumbOffset<stepWidth/2){
				selectedIndex = 0;
			}
			else if (thumbOffset>(itemCount-1)*stepWidth){
				selectedIndex = itemCount-1;
			}
			else{
				selectedIndex = (thumbOffset+(stepWidth/2))/stepWidth;
			}

			if (selectedIndex!=prev){
				if (listener!=null){
					listener.onIntervalChanged(selectedIndex, true);
				}
			}
			
			invalidate();
			
			return true;
		}
		case MotionEvent.ACTION_MOVE:{
			if (itemCount<2){
				//there is nothing to do here
				return true;
			}
			
			int px = (int)event.getX();
			int py = (int)event.getY();
						
			if (touchLimited){
				if (trackRect.top<=py && trackRect.bottom>=py){
				}
				else{
					return false;
				}
			}
			
			thumbOffset = px - (trackRect.left+edgeInset);
			
			if (thumbOffset<0) thumbOffset = 0;
			
			if (thumbOffset > trackRect.width()-(edgeInset*2)){
				thumbOffset = trackRect.width()-(edgeInset*2);
			}
			
			int prev = selectedIndex;
			
			if (thumbOffset<stepWidth/2){
				selectedIndex = 0;
			}
			else if (thumbOffset>(itemCount-1)*stepWidth){
				selectedIndex = itemCount-1;
			}
			else{
				selectedIndex = (thumbOffset+(stepWidth/2))/stepWidth;
			}
			
			if (selectedIndex!=prev){
				if (listener!=null){
					listener.onIntervalChanged(selectedIndex, true);
				}
			}
			
			invalidate();
			
			return true; 
		}
		// Release always reports the current index with drag=false, even if it did not change;
		// onDraw then snaps thumbOffset to the step.
		case MotionEvent.ACTION_UP:{
			if (itemCount>1){
				thumbOffset = stepWidth*selectedIndex;
			}
			
			if (listener!=null){
				listener.onIntervalChanged(selectedIndex, false);
			}
			
			invalidate();
			return true;
		}
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (released) return super.onTrackballEvent(event);
		
		// A scaled horizontal move of at least 3 in either direction moves one step; the index is
		// clamped to the list, and the listener is told on every move event, changed or not.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (event.getX() * event.getXPrecision() <= -3) {
                selectedIndex--;
            }

            if (event.getX() * event.getXPrecision() >= 3) {
                selectedIndex++;
            }
            
            if (selectedIndex<0) selectedIndex = 0;

            if (selectedIndex>items.size()-1) selectedIndex = items.size()-1;
            
            thumbOffset = stepWidth*selectedIndex;
            
    		if (listener!=null){
    			listener.onIntervalChanged(selectedIndex, false);
    		}
            
            invalidate();
            
            return super.onTrackballEvent(event);
        }
		
		return super.onTrackballEvent(event);
	}
	
	/**
	 * drag is true for touch down and move changes, and false for touch release and trackball
	 * moves.
	 */
	public interface OnIntervalChangedListener{
		void onIntervalChanged(int index, boolean drag);
	}
	
	public class SliderItem{
		
		private String label;
		
		private Object tag;
		
		private Bitmap image;
		
		public SliderItem(String label, Object tag){
			this.label = label;
			this.tag   = tag;
			this.image = null;
		}
		
		/**
		 * Drops the image and tag but keeps the label.
		 */
		public void clear(){
			image = null;
			tag   = null;
		}

		public SliderItem(String label, Object tag, Bitmap image){
			this.label = label;
			this.tag   = tag;
			this.image = image;
		}

		public Bitmap getImage(){
			return image;
		}
		
		public Object getTag(){
			return tag;
		}

		public String getLabel(){
			return label;
		}

		public boolean hasImage(){
			return image != null;
		}
	}
	
	public void setArrowHidden(boolean value){
		if (arrowHidden != value){
			arrowHidden = value;
			
			postInvalidate();
		}
	}

	/**
	 * No range check and no listener call; getSelected returns null for an index past the end.
	 */
	public void setSelected(int index){
		
		if (released) return;
		
		selectedIndex = index;
		
		invalidate();
	}
	
	public void setSliderAlpha(int alpha){
		if (this.alpha != alpha){
			this.alpha = alpha;
			
			postInvalidate();
		}
	}

	/**
	 * itemCount is stored by updateLayout, so after addItem it stays old until the next draw.
	 */
	public int getItemCount(){
		return itemCount;
	}

    public void setHideLabels(boolean hideLabels){
        this.hideLabels = hideLabels;
    }

	public void setOnIntervalValueChangedListener(OnIntervalChangedListener listener){
		this.listener = listener;
	}
	
	public void setTouchLimitedToSlider(boolean value){
		this.touchLimited = value;
	}
}
