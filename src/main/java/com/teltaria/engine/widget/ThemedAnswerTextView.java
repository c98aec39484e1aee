/*
 * Text view with SurveyEngine fonts whose text size and colour follow the ThemeManager palette.
 * The raw textSize resource id from XML is kept and resolved through the palette at construction
 * and on each onTextSizeChanged. The colour is the palette's highlighted or normal text colour
 * according to the highlighted flag. It is reapplied on theme colour changes, on setHighlighted
 * and on refreshTextColor.
 */
package com.teltaria.engine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import app.ui.DimensionUtils;
import app.ui.ThemeManager;

public class ThemedAnswerTextView extends SurveyEngineTextView implements
		DimensionUtils.TextSizeListener, DimensionUtils.ColorThemeListener {
	private boolean highlighted = false;
	private int textSizeRes;

	public ThemedAnswerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTextSize(context, attrs);

		if (isInEditMode())
			return;

		if (this.highlighted)
			setTextColor(ThemeManager.getPalette(this.getContext()).highlightedTextColor());
		else
			setTextColor(ThemeManager.getPalette(this.getContext()).normalTextColor());
	}

	/**
	 * Scans the raw attributes for the first with the given name and returns its resource id, or 0
	 * when it is absent or not a resource reference.
	 */
	private int findAttributeResource(AttributeSet attrs, int attribute) {
		int count = attrs.getAttributeCount();
		for (int i = 0; i < count; i++) {
			if (attrs.getAttributeNameResource(i) == attribute)
				return attrs.getAttributeResourceValue(i, 0);
		}

		return 0;
	}

	private void applyTextSize(Context context, AttributeSet attrs) {
		this.textSizeRes = findAttributeResource(attrs,
				android.R.attr.textSize);

		int textSize = isInEditMode() ? this.textSizeRes : ThemeManager.getPalette(context).resolveTextSize(this.textSizeRes);

		// A resolved size is applied only if it is nonzero and differs from the raw id. In the
		// layout editor both are equal, so the XML size stays.
		if (textSize != 0 && this.textSizeRes != textSize) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionUtils.toPixels(getContext(), textSize));
		}
	}

	@Override
	public void onTextColorChanged() {
		if (this.highlighted)
			setTextColor(ThemeManager.getPalette(this.getContext()).highlightedTextColor());
		else
			setTextColor(ThemeManager.getPalette(this.getContext()).normalTextColor());
	}

	@Override
	public void onTextSizeChanged() {
		int textSize = ThemeManager.getPalette(getContext()).resolveTextSize(textSizeRes);

		if (textSize != 0 && this.textSizeRes != textSize) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionUtils.toPixels(getContext(), textSize));
		}

		this.postInvalidate();

	}

	public void setHighlighted(boolean highlighted) {
		if (this.highlighted != highlighted) {
			this.highlighted = highlighted;
			if (this.highlighted)
				setTextColor(ThemeManager.getPalette(this.getContext()).highlightedTextColor());
			else
				setTextColor(ThemeManager.getPalette(this.getContext()).normalTextColor());
		}
	}

	public void refreshTextColor() {
		if (this.highlighted) {
			setTextColor(ThemeManager.getPalette(this.getContext()).highlightedTextColor());
		} else {
			setTextColor(ThemeManager.getPalette(this.getContext()).normalTextColor());
		}
	}
}
