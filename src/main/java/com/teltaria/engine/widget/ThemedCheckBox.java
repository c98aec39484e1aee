/*
 * Check box whose android:background reference is passed through the ThemeManager resolver at
 * construction and again on every theme change.
 */
package com.teltaria.engine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import theme.DrawableTheme;
import app.ui.ThemeManager;

public class ThemedCheckBox extends CheckBox implements DrawableTheme.ThemeListener {
	
	private int backgroundRes = 0;
	
	public ThemedCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyBackground(context, attrs);
	}

	private int findAttributeResource(AttributeSet attrs, int attribute) {
		int count = attrs.getAttributeCount();
		for(int i = 0; i < count; i++) {
			if(attrs.getAttributeNameResource(i) == attribute)
				return attrs.getAttributeResourceValue(i, 0);
		}
		
		return 0;
	}
	
	private void applyBackground(Context context, AttributeSet attrs) {
		this.backgroundRes = findAttributeResource(attrs, android.R.attr.background);
		
		int backgroundResId = isInEditMode() ? this.backgroundRes : ThemeManager.getResolver(context).resolve(this.backgroundRes);
		
		// At construction the background is replaced only by a nonzero id different from the XML
		// one, while onThemeChanged applies any nonzero result. Without the attribute, 0 is what
		// gets resolved.
		if(backgroundResId != 0 && this.backgroundRes != backgroundResId) {
			this.setBackgroundResource(backgroundResId);
		}
	}


	@Override
	public void onThemeChanged() {
		int resolvedResource = ThemeManager.getResolver(this.getContext()).resolve(this.backgroundRes);

		if(resolvedResource != 0) {
			this.setBackgroundResource(resolvedResource);
		}

		this.postInvalidate();
		
	}
	
}
