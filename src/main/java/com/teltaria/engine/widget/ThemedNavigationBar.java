/*
 * Sets a LinearLayout's background from android:background passed through the background theme, in
 * place of the raw resource. The constructor resolves and applies it, then registers for theme
 * changes outside edit mode. onThemeChanged reapplies the resolved background, and finalize
 * removes the listener.
 */
package com.teltaria.engine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.ui.ThemeManager;
import theme.ThemeTarget;

public class ThemedNavigationBar extends LinearLayout implements ThemeTarget.ThemeTargetListener {

	private int backgroundRes;
	
	public ThemedNavigationBar(Context context, AttributeSet set) {
		super(context, set);
		
		this.backgroundRes = 0;
		
		loadBackground(context, set);
		
		if (!isInEditMode()){
			ThemeManager.getBackgroundTheme(context).addListener(this);
		}
	}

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
	 * The resolved background is set only when it is nonzero and differs from the raw id, since
	 * LinearLayout already applies android:background itself.
	 */
	private void loadBackground(Context context, AttributeSet set){
		this.backgroundRes = readAttrResource(set, android.R.attr.background);

		int back = this.backgroundRes;
		
		if (isInEditMode()){
			back = this.backgroundRes;
		}
		else{
			back = ThemeManager.getBackgroundTheme(context).resolveBackground(this.backgroundRes);
		}
		
		if (back != 0){
			if (this.backgroundRes != back){
				setBackgroundResource(back);
			}
		}
	}

	@Override
	public void onThemeChanged() {
		// Unlike loadBackground, any nonzero result is applied, even if it equals the raw id.
		int back = ThemeManager.getBackgroundTheme(getContext()).resolveBackground(this.backgroundRes);
		if (back != 0){
			setBackgroundResource(back);
		}	
		
		postInvalidate();
	}

	@Override
	protected void finalize() throws Throwable {
		
		// Matches the registration in the constructor, which also skips edit mode.
		if (!isInEditMode()){
			ThemeManager.getBackgroundTheme(getContext()).removeListener(this);
		}
		
		super.finalize();
	}
}
