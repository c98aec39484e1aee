/*
 * Displays one ranking entry (title, thumbnail and an optional screen image) and turns touches
 * into requests to its ItemActionListener. A long press on the body asks to start a drag at the
 * point recorded on ACTION_DOWN. Pressing the thumbnail asks at once, with the point converted to
 * item coordinates. A click asks for removal, and the style only swaps the background border.
 */
package com.teltaria.engine.widget.ranking;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;

import com.teltaria.engine.widget.ThemedAnswerTextView;

public class RankingItemView extends LinearLayout {
	public enum ItemStyle {
		RankingSourceStyle,
		RankingDestStyle,
	}
	
	private ItemStyle style = ItemStyle.RankingSourceStyle;
	private ThemedAnswerTextView answerText;
	private ImageView thumbnail;
	private ImageView screenImage;
	private Integer defaultPosition = null;
	private RankingItemHolder rankingItem;
	
	public RankingItemView(Context context, RankingItemHolder rankingItem) {
		super(context);
		this.rankingItem = rankingItem;
		setBackgroundResource(DrawableIds.ranking_source_border);
		View.inflate(context, LayoutIds.ranking_item_layout, this);
		answerText = (ThemedAnswerTextView) findViewById(ResourceIds.RankingItemText);  
		answerText.setText(rankingItem.getTitle());
		thumbnail = (ImageView) findViewById(ResourceIds.RankingThumbnail);
		screenImage = (ImageView) findViewById(ResourceIds.RankingItemImage);
		screenImage.setVisibility(GONE);
		setOnTouchListener(touchListener);
		setOnClickListener(clickListener);
		setOnLongClickListener(longClickListener);
		thumbnail.setOnTouchListener(touchListener);
	}
	
	/**
	 * Sums left offsets up the parent chain to a direct child of this item, so the view must be a
	 * descendant.
	 */
	private int offsetLeftInItem(View child) {
		if (child.getParent() == this) {
			return child.getLeft();
		} else {
			return child.getLeft() + offsetLeftInItem((View) child.getParent());
		}
	}

	private int offsetTopInItem(View child) {
		if (child.getParent() == this) {
			return child.getTop();
		} else {
			return child.getTop() + offsetTopInItem((View) child.getParent());
		}
	}
	
	/**
	 * Set by ACTION_DOWN on the body and cleared once a drag starts, so a later long click cannot
	 * start a second drag.
	 */
	private boolean touchReady=false;
	private int touchX=0;
	private int touchY=0;
	
	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		  final int action = event.getAction() & MotionEvent.ACTION_MASK;
		  if (action == MotionEvent.ACTION_DOWN) {
			  // Body touches return false so the framework still detects clicks and long clicks.
			  if (v == RankingItemView.this) {
				  touchX = (int)event.getX();
				  touchY = (int)event.getY();
				  touchReady = true;
			  } else if (v == thumbnail) {
				  // touching the thumbnail starts a drag right away, in item coordinates
				  int pointX = (int) event.getX()+offsetLeftInItem(thumbnail);
				  int pointY = (int) event.getY()+offsetTopInItem(thumbnail);
				  
				  if (actionListener != null) {
					  // Returning true consumes the touch once the listener accepts the drag.
					  if (actionListener.onStartDrag(RankingItemView.this, pointX, pointY)) {
							  touchReady = false;
							  return true;
					  }
				  }
			  }
		  }
		  return false;
		}
		 
	};
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (actionListener != null) actionListener.onItemClick(RankingItemView.this);
		}
	};
	private OnLongClickListener longClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Only a long press whose ACTION_DOWN landed on the body can start a drag. With no
			// listener, or if the listener refuses, the long click stays unhandled.
			if (touchReady) {
				if (actionListener != null)
					if (actionListener.onStartDrag(RankingItemView.this, touchX, touchY)) {
						touchReady = false;
						return true;
					}
				return false;
			} else {
				return false;
			}
		}
	};
	
	
	public int getDefaultPosition() {
		// Yields 0 when none is set; hasDefaultPosition tells the two cases apart.
		return defaultPosition == null ? 0 : defaultPosition;
	}

	public void setRankingItemStyle(ItemStyle style) {
		// Setting the same style does nothing; otherwise the border drawable is swapped and a
		// redraw is requested.
		if (this.style != style) {
			this.style = style;
			switch (this.style) {
			case RankingSourceStyle:
				setBackgroundResource(DrawableIds.ranking_source_border);
				break;
			case RankingDestStyle:
				setBackgroundResource(DrawableIds.ranking_dest_border);
				break;
			}
			postInvalidate();
		}
	}

	public void setScreenRankingItemImage(Drawable image) {
		// A null image hides the image view rather than clearing it.
		if (image == null) {
			screenImage.setVisibility(GONE);
		} else {
			screenImage.setVisibility(VISIBLE);
			screenImage.setImageDrawable(image);
		}
	}

	public RankingItemHolder getRankingItem() {
		return rankingItem;
	}
	
	public interface ItemActionListener {
		public boolean onStartDrag(RankingItemView view, int touchX, int touchY);
		public boolean onItemClick(RankingItemView view);
	}

	private ItemActionListener actionListener;

	public boolean hasDefaultPosition() {
		return defaultPosition != null;
	}

	public void hideAnswerText() {
		// INVISIBLE keeps the text's space in the layout, unlike GONE.
		answerText.setVisibility(INVISIBLE);
	}
	
	public void setDefaultPosition(Integer defaultPosition) {
		this.defaultPosition = defaultPosition;
	}
	public void setOnRankingItemActionListener(ItemActionListener listener) {
		actionListener = listener;
	}

}
