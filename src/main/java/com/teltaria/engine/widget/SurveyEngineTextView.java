/*
 * TextView that routes every non-null typeface through SurveyEngine, replacing bold typefaces with
 * its bold font and all others, italic included, with its regular font. Both constructors load the
 * provider and then reapply the current typeface, so the substitution also covers the initial
 * font.
 */
package com.teltaria.engine.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import app.res.SurveyEngine;
import app.res.SurveyErrors;

public class SurveyEngineTextView extends TextView {
	private SurveyEngine fontProvider;

	public SurveyEngineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupTypeface(context);
	}
	
	private void setupTypeface(Context context) {
		if (isInEditMode()) {
			return;
		}

		try {
			this.fontProvider = SurveyEngine.getInstance(context);
		} catch (SurveyErrors.SurveyException e) {
			this.fontProvider = null;
		}
		
		Typeface tf = this.getTypeface();
		if (tf == null) {
			setTypeface(Typeface.SANS_SERIF);
		} else {
			setTypeface(tf);
		}
	}

	/**
	 * A null provider means the layout editor or a failed SurveyEngine.getInstance, and the
	 * caller's typeface is then used as is. Only isBold is checked, so a bold-italic request gets
	 * the plain bold font.
	 */
	private Typeface resolveTypeface(Typeface typeface) {
		if(this.fontProvider == null) 
			return typeface;
		
		if(typeface.isBold()) {
			return this.fontProvider.getBoldFont();
		} 
		
		return this.fontProvider.getRegularFont();
	}	
	
	@Override
	public void setTypeface(Typeface typeface, int style) {
		if(typeface == null) {
			super.setTypeface(typeface, style);
			return;
		}
		
		super.setTypeface(isInEditMode() ? typeface : this.resolveTypeface(typeface), style);
	}

	@Override
	public void setTypeface(Typeface typeface) {
		if(typeface == null) {
			super.setTypeface(typeface);
			return;
		}

		super.setTypeface(isInEditMode() ? typeface : this.resolveTypeface(typeface));
	}

	public SurveyEngineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupTypeface(context);
	}
	
	
}
