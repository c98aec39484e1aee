/*
 * A ListView that measures itself to the full height of its rows instead of scrolling, which suits
 * placement inside another scrolling parent.
 */
package com.teltaria.engine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ExpandingListView extends ListView {


	public ExpandingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a huge bound lets the list report the total height of all rows. The shift
		// keeps the size within the 30 bits a MeasureSpec has for size, because the mode takes the
		// top two bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
