/*
 * Holds a vertical column of RankingItemViews, an optional footer kept last, and one placeholder
 * view marking where a dragged item would land. When an item is grabbed, itemActionListener asks
 * the shared RankingDragLayout to start the drag, then swaps the item for a placeholder of the
 * same height. The drag layout then calls showPlaceholder, movePlaceholder, hidePlaceholder,
 * dropItemAt or returnItemTo. Most of these changes are posted to run later, and placeholderShown
 * is checked both before and after posting. With lockPositions set, insertion follows default
 * positions instead of the pointer.
 */
package com.teltaria.engine.widget.ranking;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.res.LayoutIds;

public class RankingListView extends LinearLayout {
	private RankingDragLayout dragLayout = null;
	private boolean lockPositions;
	private boolean destStyle = false;
	
	private View placeholderView = null;
	private boolean placeholderShown = false;
	
	public interface ListListener {
		public boolean onItemRemoveRequested(RankingListView list, RankingItemView item);
		public void onListChanged(RankingListView list);
	}

	private ListListener listListener = null;
	private View footerView = null;
	
	private RankingItemView draggingItem;
	private int pendingInsertIndex;
	private int targetIndex = 0;
	private int placeholderHeight = 0;
	private int placeholderIndex = 0;
	
	public RankingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		placeholderView = LayoutInflater.from(context).inflate(LayoutIds.ranking_placeholder, null);
	}
	
	/**
	 * The index is counted without the placeholder, so it fits once the runnable has removed the
	 * placeholder. The runnable then restores this list's style and listener and notifies
	 * ListListener.
	 */
	private void insertItemAt(RankingItemView item, final int index) {
		draggingItem = item;
		pendingInsertIndex = index;
		
		post(new Runnable() {
			@Override
			public void run() {
				if (placeholderShown) {
					removeView(placeholderView);
					placeholderShown = false;
				}
				addView(draggingItem, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); 
				if (destStyle) {
					draggingItem.setRankingItemStyle(RankingItemView.ItemStyle.RankingDestStyle);
				} else {
					draggingItem.setRankingItemStyle(RankingItemView.ItemStyle.RankingSourceStyle);
				}
				setListeners(draggingItem);
				if (listListener != null) {
					listListener.onListChanged(RankingListView.this);
				}
			}
		});
	
	}
	
	/**
	 * Both paths count only non-placeholder children. Without a default position, the item goes at
	 * the end, before any footer. Otherwise it counts items up to the first one with a larger
	 * default position; items without one never stop it. Example: with defaults 1, 3 and 5, a new
	 * item with 4 gets index 2.
	 */
	private int computeInsertIndex(RankingItemView item) {
		int insIndex = 0;
		int count = placeholderShown ? getChildCount()-1 : getChildCount();
		if (!item.hasDefaultPosition()) 
			return footerView == null ? count : count-1;
		int i = 0;
		while (i < getChildCount())  {
			View child = getChildAt(i);
			if (child != placeholderView && !(footerView != null && child == footerView) && child instanceof RankingItemView) {
				RankingItemView otherRankingItem = ((RankingItemView)child);
				if (otherRankingItem.hasDefaultPosition() &&
						otherRankingItem.getDefaultPosition() > item.getDefaultPosition()) {
					return insIndex;
				}
				insIndex += 1;
			}
			i += 1;
		}
		return insIndex;
	}
	
	/**
	 * Stacks child heights from 0, skipping the placeholder and footer, and returns the index
	 * whose band holds Y, or the item count past the end. Example: heights 50, 50, 50 with Y 120
	 * give 2, and Y 200 gives 3.
	 */
	private int indexAtY(float Y) {
		int insIndex = 0;
		int top = 0;
		for (int i = 0; i < getChildCount();++i) {
			View child = getChildAt(i);
			if (child == placeholderView || (footerView != null && child == footerView)) continue;
			if (Y >= top && Y < top+child.getHeight()) {
				return insIndex;
			}
			top += child.getHeight();
			insIndex += 1;
		}
		return insIndex;
	}
	
	/**
	 * The footer is appended last and inflated anew each time it is shown; hiding removes and
	 * discards it.
	 */
	public void setFooterVisible(boolean visible) {
		if (visible) {
			if (footerView == null) {
				footerView =  LayoutInflater.from(getContext()).inflate(LayoutIds.ranking_footer, null);
				int index = getChildCount();
				addView(footerView, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); 
			}
		} else {
			if (footerView != null) {
				removeView(footerView);
				footerView = null;
			}
		}
		requestLayout();
	}

	public int getItemCount() {
		int c = getChildCount();
		if (footerView != null) c -= 1;
		if (placeholderShown) c-=1;
		return c;
	};
	
	/**
	 * Unlike addItemView, builds the view from its holder and does not notify ListListener.
	 */
	public void addItem(RankingItemHolder item) {
		RankingItemView itemView = item.createView(getContext());
		itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (destStyle) {
			itemView.setRankingItemStyle(RankingItemView.ItemStyle.RankingDestStyle);
		} else {
			itemView.setRankingItemStyle(RankingItemView.ItemStyle.RankingSourceStyle);
		}
		setListeners(itemView);
		addView(itemView, lockPositions ? computeInsertIndex(itemView) : (footerView == null ? getChildCount() : getChildCount()-1));
		requestLayout();
	}
	
	public void addItemView(RankingItemView item) {
		item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (destStyle) {
			item.setRankingItemStyle(RankingItemView.ItemStyle.RankingDestStyle);
		} else {
			item.setRankingItemStyle(RankingItemView.ItemStyle.RankingSourceStyle);
		}
		setListeners(item);
		addView(item, lockPositions ? computeInsertIndex(item) : (footerView == null ? getChildCount() : getChildCount()-1));
		requestLayout();
		if (listListener != null) {
			listListener.onListChanged(this);
		}
	}
	
	
	public void dropItemAt(RankingItemView item, float x, float y) {
		// The index comes from y, or from default positions when positions are locked.
		insertItemAt(item, lockPositions ? computeInsertIndex(item) : indexAtY(y));
	}

	/**
	 * The index counts only RankingItemView children; returns null when out of range.
	 */
	public RankingItemHolder getRankingItemAt(int index) {
		int i = 0;
		for (int u = 0; u < getChildCount(); ++u) {
			View child = getChildAt(u);
			if (child instanceof RankingItemView) {
				if (i == index) {
					return ((RankingItemView) child).getRankingItem();
				}
				i += 1;
			}
		}
		return null;
	}

	/**
	 * Returns the raw child index, with placeholder and footer included, or -1 when absent.
	 */
	public int indexOfItem(RankingItemView item) {
		for (int i = 0; i < getChildCount(); ++i) {
			if (getChildAt(i) == item) return i;
		}
		return -1;
	}

	/**
	 * The flag is checked again in the runnable because other posted changes may run in between.
	 */
	public void hidePlaceholder() {
		if (!placeholderShown) return;
		post(new Runnable() {
			@Override
			public void run() {
				if (!placeholderShown) return;
				removeView(placeholderView);
				placeholderShown = false;
			}
		});

	}
	
	public void movePlaceholder(float x, float y) {
		if (!placeholderShown) return;
		// A locked list keeps the placeholder at its default-position slot, so pointer moves are
		// ignored.
		if (lockPositions) return;
		
		targetIndex = indexAtY(y);
	 
		if (placeholderIndex == targetIndex) return;

		// targetIndex is a shared field read at run time, so the latest target wins when several
		// moves are pending.
		post(new Runnable() {
			@Override
			public void run() {
				if (!placeholderShown) return;
				if (placeholderIndex == targetIndex) return;
				removeView(placeholderView);
				addView(placeholderView, targetIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				placeholderIndex = targetIndex;
			}
		});
	}
	
	public void showPlaceholder(RankingItemView item, float touchX, float touchY) {

		if (placeholderShown) return;
		if (lockPositions) {
			
			targetIndex = computeInsertIndex(item);
		} else {
			targetIndex = indexAtY(touchY);
		}
		// The placeholder takes the dragged item's height so the list keeps its size.
		placeholderHeight = item.getHeight();
		post(new Runnable() {
			@Override
			public void run() {
				if (placeholderShown) return;
				placeholderView.setMinimumHeight(placeholderHeight);
				addView(placeholderView, targetIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				placeholderIndex = targetIndex;
				placeholderShown = true;
			}
		});
	}
	
	private RankingItemView.ItemActionListener itemActionListener = new RankingItemView.ItemActionListener() {
		@Override
		public boolean onStartDrag(RankingItemView item, int pointX, int pointY) {
			// Needs setRankingDragLayout to have been called. Once the drag layout accepts, the
			// item is removed and loses its listener. The placeholder then fills its slot right
			// away instead of being posted, so this list matches the drag layout's sourcePosition
			// and targetList.
			if (item == null) return false;
			int index = indexOfItem(item);
			if (dragLayout.startDrag(item, RankingListView.this, index, pointX, pointY)) {
				removeView(item);
				clearListeners(item);
				if (!placeholderShown) {
					placeholderView.setMinimumHeight(item.getHeight());
					addView(placeholderView, index);
					placeholderIndex = index;
					placeholderShown = true;
				}
				return true;
			} else {
				return false;
			}
		}
		@Override
		public boolean onItemClick(RankingItemView item) {
			if (listListener == null) return false;
			int index = indexOfItem(item);
			removeView(item);
			clearListeners(item);
			if (!listListener.onItemRemoveRequested(RankingListView.this, item)) {
				// removal refused: put the item back where it was
				addView(item, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				if (destStyle) {
					item.setRankingItemStyle(RankingItemView.ItemStyle.RankingDestStyle);
				} else {
					item.setRankingItemStyle(RankingItemView.ItemStyle.RankingSourceStyle);
				}
				setListeners(item);
				return false;
			} else {
				return true;
			}
		}
	};

	private void clearListeners(RankingItemView item) {
		item.setOnRankingItemActionListener(null);
	}

	private void setListeners(RankingItemView item) {
		item.setOnRankingItemActionListener(itemActionListener);
	}

	public void returnItemTo(RankingItemView item, int position) {
		// Uses the stored position as is, even when positions are locked.
		insertItemAt(item, position);
	}

	public void setLockPositions(boolean lockPositions) {
		this.lockPositions = lockPositions;
	}

	public void setOnRankingListListener(ListListener listener) {
		this.listListener = listener;
	}

	public void setRankingDestStyle (boolean b) {
		this.destStyle = b;
	}

	public void setRankingDragLayout(RankingDragLayout dragLayout) {
		this.dragLayout = dragLayout;
	}
}
