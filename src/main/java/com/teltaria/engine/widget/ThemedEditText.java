/*
 * Edit text with SurveyEngine fonts whose text size is resolved through the ThemeManager palette
 * from its textSize resource id, at construction and on onTextSizeChanged. While disabled it still
 * turns a down followed by an up into a call to OnDisabledClickListener.
 */
package com.teltaria.engine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import app.ui.DimensionUtils;
import app.ui.ThemeManager;

public class ThemedEditText extends SurveyEngineEditText implements DimensionUtils.TextSizeListener {
	private int textSizeRes;
	/**
	 * Set by a down event while disabled and consumed by the next up.
	 */
	boolean pressed = false;
	public OnDisabledClickListener disabledClickListener;
	
	public ThemedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		disabledClickListener = null;
		applyTextSize(context, attrs);
	}

	private int findAttributeResource(AttributeSet attrs, int attribute) {
		int count = attrs.getAttributeCount();
		for(int i = 0; i < count; i++) {
			if(attrs.getAttributeNameResource(i) == attribute)
				return attrs.getAttributeResourceValue(i, 0);
		}
		
		return 0;
	}
	
	private void applyTextSize(Context context, AttributeSet attrs) {
		this.textSizeRes = findAttributeResource(attrs, android.R.attr.textSize);
		
		int textSize = isInEditMode() ? this.textSizeRes : ThemeManager.getPalette(context).resolveTextSize(this.textSizeRes);
		
		// Nonzero palette sizes different from the raw id replace the XML size, in pixels from
		// DimensionUtils.toPixels; otherwise the XML size stays.
		if(textSize != 0 && this.textSizeRes != textSize) {
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionUtils.toPixels(this.getContext(), textSize));
		}
	}

	
	@Override
	public void onTextSizeChanged() {
		int textSize = ThemeManager.getPalette(this.getContext()).resolveTextSize(this.textSizeRes);
		
		if(textSize != 0 && this.textSizeRes != textSize) {
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionUtils.toPixels(this.getContext(), textSize));
		}
		
		this.postInvalidate();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// a disabled field still reports a full tap to the listener
		if(this.isEnabled() == false) {
    		// A down and a matching up are consumed. Any other action, ACTION_CANCEL included,
    		// goes to the superclass and leaves pressed unchanged, and an up without a prior down
    		// also falls through.
    		if(event.getAction() == MotionEvent.ACTION_DOWN) {
    			this.pressed = true;
    			return true;
    		} else if(event.getAction() == MotionEvent.ACTION_UP) {
    			if(this.pressed) {
    				this.pressed = false;
    				if(this.disabledClickListener != null && this.isEnabled() == false)
    					disabledClickListener.onDisabledClick();
    				return true;
    			}
    		}
    	} else {
    		return super.onTouchEvent(event);
    	}
		
		return super.onTouchEvent(event);
	}
	
	@Override
    protected void onTextChanged(CharSequence text, int start,
            int lengthBefore, int lengthAfter) {

        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        
    }
    

	
	public static interface OnDisabledClickListener {
		public void onDisabledClick();
	}
	
	/**
	 * The listener field is also public, so it can be assigned directly.
	 */
	public void setOnDisabledClickListener(OnDisabledClickListener listener) {
		this.disabledClickListener = listener;
	}


}
