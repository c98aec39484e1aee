/*
 * Check box that does all its own drawing: a white fill, an optional validation tint on top, then
 * a theme-resolved button drawable centred horizontally and placed vertically by gravity. The
 * drawable comes from the android:button reference, or a default, resolved through ThemeManager
 * and reloaded on every theme change. super.onDraw is never called, so no standard button or text
 * is painted.
 */
package com.teltaria.engine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;

import app.res.ColorIds;
import app.res.DrawableIds;
import theme.DrawableTheme;
import app.ui.ThemeManager;

public class ThemedCenterCheckBox extends CheckBox implements DrawableTheme.ThemeListener {
	private Drawable icon;
	private int iconRes;
	private boolean hidden = false;
	protected int alpha = 0;
	private int tintColor;
	
	public ThemedCenterCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		readIconAttribute(context, attrs);
		loadIcon(context);
		
		
		
		this.tintColor = this.getResources().getColor(ColorIds.validationTint);
	}

	/**
	 * An absent attribute yields defResource, while a present one that is not a resource reference
	 * yields 0.
	 */
	private int findAttributeResource(AttributeSet attrs, int attribute, int defResource) {
		int count = attrs.getAttributeCount();
		for(int i = 0; i < count; i++) {
			if(attrs.getAttributeNameResource(i) == attribute)
				return attrs.getAttributeResourceValue(i, 0);
		}
		
		return defResource;
	}
	
	private void loadIcon(Context context) {
		int drawableRes = isInEditMode() ? this.iconRes : ThemeManager.getResolver(context).resolve(iconRes);
		this.icon = context.getResources().getDrawable(drawableRes);
	}
	
	public void hideIcon() {
		this.hidden = true;
		// onDraw returns on hidden before it would dereference the cleared icon.
		this.icon = null;
	}
	
	@Override
	public void onThemeChanged() {
		this.loadIcon(this.getContext());
		this.postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (this.hidden)
			return;

		this.icon.setState(this.getDrawableState());
		int gravity = this.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
		int top = 0;
        int iconHeight = this.icon.getIntrinsicHeight();

        // Top gravity or none leaves top at 0. For a 100-pixel height and a 40-pixel icon, centre
        // gives 30 and bottom gives 60.
        switch (gravity) {
        case Gravity.CENTER_VERTICAL:
            top = ((this.getHeight() - iconHeight) / 2);
            break;
        case Gravity.BOTTOM:
        	top = this.getHeight() - iconHeight;
            break;
        }
        int iconWidth = icon.getIntrinsicWidth();
        int leftPadding = (this.getWidth() - iconWidth) / 2;
        icon.setBounds(leftPadding, top, iconWidth + leftPadding, iconHeight + top);
        
        canvas.drawColor(Color.WHITE);
        
	     // alpha is taken as the 0..255 alpha of the tint colour, whose own alpha is discarded; 0
	     // skips the overlay.
	     if(this.alpha != 0) {
			int color = Color.argb(this.alpha, 
		             Color.red(this.tintColor),
		             Color.green(this.tintColor),
		             Color.blue(this.tintColor));
			
		     canvas.drawColor(color);
		}
		
		
		this.icon.draw(canvas);
	}

	 public void setValidationAlpha(int newAlpha) {
		this.alpha = newAlpha;
		this.invalidate();
	 }
	 
	 private void readIconAttribute(Context context, AttributeSet attrs) {
		this.iconRes = findAttributeResource(attrs, android.R.attr.button, DrawableIds.checkBoxButton);
	}
}
