package com.teltaria.engine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout of the survey screen. The survey's theme sets its background (ThemeHelper.setBackground).
 */
public class SurveyBackgroundRelativeLayout extends RelativeLayout {

	public SurveyBackgroundRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
