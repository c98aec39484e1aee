package com.teltaria.engine.widget.barcode2;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.ColorIds;
import app.res.DimenIds;
import app.res.DrawableIds;

import com.teltaria.engine.widget.IconButton;

/**
 * A row of the list of scanned barcodes: the barcode's text and a button that removes the row.
 * The list adapter sets the row's position and is told when the remove button is tapped.
 */
public class BarcodeItemView extends LinearLayout
{
	public interface SurveyBarcodeItemListener
	{
		void onItemRemoved(BarcodeItemView sender);
	}

	private TextView textView;
	private IconButton removeButton;
	private int itemPosition = -1;
	private SurveyBarcodeItemListener itemListener = null;

	public BarcodeItemView(Context context)
	{
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		int buttonSize = context.getResources().getDimensionPixelSize(DimenIds.maxButtonSize);

		textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(DimenIds.textSize));
		textView.setTextColor(context.getResources().getColor(ColorIds.textColor));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		removeButton = new IconButton(context);
		removeButton.setIconDrawable(DrawableIds.clearIcon);
		removeButton.setIconScaleHeight(60);
		removeButton.setContentDescription("Remove Barcode");
		removeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (itemListener != null)
				{
					itemListener.onItemRemoved(BarcodeItemView.this);
				}
			}
		});
		addView(removeButton, new LayoutParams(buttonSize, buttonSize));
	}

	public void setText(String text)
	{
		textView.setText(text);
	}

	public void setItemPosition(int position)
	{
		this.itemPosition = position;
	}

	public int getItemPosition()
	{
		return itemPosition;
	}

	public void setSurveyBarcodeItemListener(SurveyBarcodeItemListener listener)
	{
		this.itemListener = listener;
	}
}
