package com.teltaria.engine.widget.uxui;

import android.content.Context;
import android.util.AttributeSet;

import com.teltaria.engine.widget.SurveyEngineTextView;

/**
 * Plain label of the admin login screen, drawn in the app's font.
 */
public class UiLabel extends SurveyEngineTextView {

	public UiLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
