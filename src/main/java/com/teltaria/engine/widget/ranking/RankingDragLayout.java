/*
 * Coordinates drag-and-drop of ranking items between the RankingListView children of this layout,
 * which may sit inside a ScrollView. A drag begins in startDrag, which a list calls after an item
 * is grabbed. From then on, the item, its source list and position, and the current target list
 * are fields shared by both drag listeners. While the pointer moves, the list under it is told to
 * show, move or hide its placeholder, and near the scroll view's edges a posted runnable keeps
 * scrolling. A drop inserts the item into the target list, or returns it to its source position
 * when no list is under the pointer.
 */
package com.teltaria.engine.widget.ranking;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.res.SurveyLog;

public class RankingDragLayout extends LinearLayout {

	private ScrollView scrollView = null;
	
	private RankingItemView draggedItem = null;
	private RankingListView sourceList = null;
	/**
	 * Child index the item held in its source list, used to put it back when the drop lands on no
	 * list.
	 */
	private int sourcePosition = 0;
	private boolean dragging = false;
	/**
	 * Top of this layout within the scroll view's content, measured at drag start so drag Y values
	 * can be turned into viewport positions.
	 */
	private int scrollOffset = 0;
	/**
	 * List currently showing the placeholder; null means a drop returns the item to its source.
	 */
	private RankingListView targetList = null;

	public RankingDragLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnDragListener(dragListener);
	}

	/**
	 * Adds each ancestor's top until it reaches the direct child of scrollView, so the view must
	 * lie inside scrollView.
	 */
	private int getOffsetTop(View child) {
		if (child.getParent() == scrollView) {
			return child.getTop();
		} else {
			return child.getTop() + getOffsetTop((View) child.getParent());
		}
	}
	
	private boolean autoScrolling;
	
	/**
	 * Handles only drops that reach the scroll view itself. Before calling dropItemAt, the
	 * coordinates are shifted by this layout's left and top and by the target list's left and top.
	 * Other actions return false.
	 */
	@SuppressLint("NewApi")
	private OnDragListener scrollViewDragListener = new OnDragListener() {
		
		public boolean onDrag(View v, DragEvent event) {
			switch (event.getAction()) {
			case DragEvent.ACTION_DROP:
				if (dragging) {
					dragging = false;
					if (targetList == null) {
						sourceList.returnItemTo(draggedItem, sourcePosition);
					} else {
						targetList.dropItemAt(draggedItem, event.getX()-getLeft()-targetList.getLeft(), event.getY()-getTop()-targetList.getTop()); 
					}
					draggedItem = null;
					sourceList = null;
					targetList = null;
				}
				return true;
			}
			return false;
		}
	};

	@SuppressLint("NewApi") 
	private OnDragListener dragListener = new OnDragListener() {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			// Events are reported unhandled unless startDrag has marked a drag in progress.
			if (!dragging) return false;
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:

				break;
			case DragEvent.ACTION_DRAG_ENTERED:

				break;
			case DragEvent.ACTION_DRAG_EXITED:

				// On exit, the target is looked up with findDropTarget. The placeholder is then
				// handed between lists the same way as on ACTION_DRAG_LOCATION.
				View target;
				target = findDropTarget(event.getX(), event.getY());
				if (target == null) {
					if (targetList != null) {
						targetList.hidePlaceholder();
						targetList = null;
					}
				} else {
					if (targetList == null) {
						targetList = (RankingListView) target;
						targetList.showPlaceholder(draggedItem, event.getX()-target.getLeft(), event.getY()-target.getTop());
					} else if (targetList != target) {
						targetList.hidePlaceholder();
						targetList = (RankingListView) target;
						targetList.showPlaceholder(draggedItem, event.getX()-target.getLeft(), event.getY()-target.getTop());
					} else {
						targetList.movePlaceholder(event.getX()-target.getLeft(), event.getY()-target.getTop());
					}
				}
				break;
			case DragEvent.ACTION_DROP:
				// Resetting the fields here turns the later ACTION_DRAG_ENDED into a no-op, so the
				// item is inserted only once.
				stopAutoScroll();
				if (dragging) {
					dragging = false;
					if (targetList == null) {
						sourceList.returnItemTo(draggedItem, sourcePosition);
					} else {
						targetList.dropItemAt(draggedItem, event.getX()-targetList.getLeft(), event.getY()-targetList.getTop()); 
					}
					draggedItem = null;
					sourceList = null;
					targetList = null;
				}

				break;
			case DragEvent.ACTION_DRAG_ENDED:

				// Dragging is still true here only if no drop was handled, so the item goes back
				// to its source position.
				stopAutoScroll();
				if (dragging) {
					dragging = false;
					sourceList.returnItemTo(draggedItem, sourcePosition);
					draggedItem = null;
					sourceList = null;
					targetList = null;
				}
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				
				if (dragging) {
					// A list under the pointer becomes the target, and a change of list hides the
					// old placeholder first. Leaving all lists hides the placeholder and clears
					// targetList.
					autoScrollIfNeeded(event.getY());
					target = findChildAt(event.getX(), event.getY());
					if (target != null && target instanceof RankingListView) {
						if (targetList == null) {
							targetList = (RankingListView) target;
							targetList.showPlaceholder(draggedItem, event.getX()-target.getLeft(), event.getY()-target.getTop());
						} else if (targetList != target) {
							targetList.hidePlaceholder();
							targetList = (RankingListView) target;
							targetList.showPlaceholder(draggedItem, event.getX()-target.getLeft(), event.getY()-target.getTop());
						} else {
							targetList.movePlaceholder(event.getX()-target.getLeft(), event.getY()-target.getTop());
						}
					} else {
						if (targetList != null) {
							targetList.hidePlaceholder();
							targetList = null;
						}
					}
				}

				break;
			}
			return true;
		}
	};
	
	/**
	 * Converts y to a position inside the viewport (y plus scrollOffset minus the current scroll)
	 * and compares it with edge bands one tenth of the viewport high. Example: viewport 800 gives
	 * band 80; y 100, offset 50 and scroll 120 give 30, so scrolling up by 30 starts.
	 */
	private void autoScrollIfNeeded(float y) {
		if (scrollView == null) return;
		int locX = Math.round(y);
		int offset = scrollView.getScrollY();
		int y1 = locX+scrollOffset-offset;
		int d = 30;
		int bandSize = scrollView.getHeight()/10;
		if (y1 < bandSize) {
			startAutoScroll(-d); 
		} else if (y1 > scrollView.getHeight()-bandSize)  {
			startAutoScroll(d);
		} else {
			stopAutoScroll();
		}
	}
	
	private int scrollStep = 0;
	
	/**
	 * The step is always updated, but the runnable is posted only when no chain is running, so one
	 * chain reposts itself at a time.
	 */
	private void startAutoScroll(int step) {
		if (scrollView == null) return;
		scrollStep = step;
		if (!autoScrolling) {
			autoScrolling = true;
			post(autoScrollRunnable);
		}
	}
	
	private Runnable autoScrollRunnable = new Runnable() { 
		@Override
		public void run() {
			// stopAutoScroll clears the flag, and the chain then ends on its next run instead of
			// reposting.
			if (!autoScrolling) return;
			if (scrollStep > 0) {
				// Example: layout height 2000, offset 100 and viewport 800 give a limit of 1330.
				// At scroll 1320 with step 30, the remaining 10 is smaller than the step, so it
				// snaps to 1330 and stops.
				int maxScroll = getHeight()+scrollOffset - scrollView.getHeight();
				maxScroll += 30;
				if (scrollView.getScrollY() >= maxScroll) {
					autoScrolling = false;
					return;
				}
				if (maxScroll-scrollView.getScrollY() < scrollStep) {
					scrollView.scrollTo(0, maxScroll);
					autoScrolling = false;
					return;
				}
			} else {
				int minScroll = scrollOffset; 
				minScroll+=30;
				if (scrollView.getScrollY() < scrollOffset) {
					autoScrolling = false;
					return;
				}
				if (scrollView.getScrollY()-scrollOffset < scrollStep) {
					scrollView.scrollTo(0, minScroll);
					autoScrolling = false;
					return;
				}
			}
			scrollView.scrollBy(0, scrollStep);
			RankingDragLayout.this.post(autoScrollRunnable);
		}
	};
	
	private void stopAutoScroll() {
		if (autoScrolling) {
			autoScrolling = false;
		}
	}
	
	@TargetApi(11)
	private class ItemShadowBuilder extends View.DragShadowBuilder {

		int shadowWidth;
		int shadowHeight;
		
		public ItemShadowBuilder(View v, int width, int height) {
			super(v);
			shadowWidth = width;
			shadowHeight = height;
		}
		
		@Override
		public void onProvideShadowMetrics(Point outShadowSize, Point outTouchPoint) {
			super.onProvideShadowMetrics(outShadowSize, outTouchPoint);
			// The touch point is set to where the item was grabbed, so the shadow keeps that spot
			// under the finger.
			outTouchPoint.set(shadowWidth,shadowHeight);
		}
	}
	
	/**
	 * Returns false while another drag holds draggedItem. targetList starts as the source list
	 * because the caller puts a placeholder there.
	 */
	public boolean startDrag(RankingItemView item, RankingListView list, int sourcePosition, int touchX, int touchY) {
		if (draggedItem != null) return false;
		draggedItem = item;
		sourceList = list;
		this.sourcePosition = sourcePosition;
		SurveyLog.logDebug(RankingDragLayout.class, "Starting drag of item at position "+this.sourcePosition);
		
		if (scrollView != null) {
			scrollOffset = getOffsetTop(this);
		}
		ItemShadowBuilder shadow = new ItemShadowBuilder(draggedItem, touchX, touchY);
		// The clip data is empty; drag state lives in this layout's fields instead.
		ClipData data = ClipData.newPlainText("","");
		
		draggedItem.startDrag(data, shadow, null, 0);
		targetList = sourceList;
		dragging = true;
		return true;
	}
	
	/**
	 * Among children spanning x, keeps each later one that starts at or below the bottom of the
	 * one kept so far. It returns that child only if y is at or below its bottom, and null
	 * otherwise.
	 */
	public View findDropTarget(float x, float y) {
		View target = null;
		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x <= child.getRight() && 
				(target == null || child.getTop() >= target.getBottom()))
			{
				target = child;
			}
		}
		if (target == null) return null;
		if (y >= target.getBottom()) {
			return target;
		} else {
			return null;
		}
	}

	public void setRankingScrollView(ScrollView v) {
		// The old scroll view loses its drag listener before the new one gets it; passing the same
		// view changes nothing.
		if (scrollView == v) return;
		if (scrollView != null) {
			scrollView.setOnDragListener(null);
			scrollView = null;
		}
		if (v != null) {
			scrollView = v;
			scrollView.setOnDragListener(scrollViewDragListener);
		}
	}
	
	public View findChildAt(float x, float y) {
		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x <= child.getRight() && 
				y >= child.getTop() && y <= child.getBottom()) return child;
		}
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchDragEvent(DragEvent event) {
		return super.dispatchDragEvent(event);
	}
}
