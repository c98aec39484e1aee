// Stand-in for the "android-wheel" library (kankan.wheel.widget), which is not published
// in a registry that this build reaches: only the members that the app uses.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A vertical wheel of items taken from a WheelViewAdapter. The current item is shown in
 * the middle with its neighbours above and below; dragging or flinging the wheel, or
 * tapping a neighbour, changes the current item and notifies the changing listeners.
 */
public class WheelView extends LinearLayout {

    private static final int DEF_VISIBLE_ITEMS = 5;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private int visibleItems = DEF_VISIBLE_ITEMS;
    private boolean isCyclic = false;
    private float scrollRemainder = 0;
    private final List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
    private final GestureDetector gestureDetector;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setClickable(true);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    // Adapter

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        int count = getItemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        rebuildItems();
    }

    // Items

    public int getVisibleItems() {
        return visibleItems;
    }

    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        rebuildItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Sets the current item; the changing listeners hear of the change. Out of range: wraps when cyclic, else ignored. */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (isCyclic) {
                index = ((index % count) + count) % count;
            } else {
                return;
            }
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            rebuildItems();
            notifyChangingListeners(old, currentItem);
        }
    }

    public boolean isCyclic() {
        return isCyclic;
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        rebuildItems();
    }

    // Listeners

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    protected void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    // Scrolling

    /** Moves the current item by the given number of items (negative: up). */
    public void scroll(int itemsToScroll) {
        if (itemsToScroll == 0 || getItemsCount() == 0) {
            return;
        }
        int target = currentItem + itemsToScroll;
        if (!isCyclic) {
            target = Math.max(0, Math.min(getItemsCount() - 1, target));
        }
        setCurrentItem(target);
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private int getItemHeight() {
        View middle = getChildAt(getChildCount() / 2);
        if (middle != null && middle.getHeight() > 0) {
            return middle.getHeight();
        }
        return getHeight() > 0 ? getHeight() / visibleItems : 1;
    }

    private void rebuildItems() {
        removeAllViews();
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int half = visibleItems / 2;
        for (int offset = -half; offset <= half; offset++) {
            int index = currentItem + offset;
            if (isCyclic) {
                index = ((index % count) + count) % count;
            }
            View item = (index >= 0 && index < count) ? viewAdapter.getItem(index, null, this) : null;
            if (item == null) {
                item = new View(getContext());
                item.setMinimumHeight(1);
            }
            if (offset != 0) {
                item.setAlpha(0.4f);
            }
            final int step = offset;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    scroll(step);
                }
            });
            addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the wheel is as wide as its widest item (as set on a text adapter, else all items)
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY && getItemsCount() > 0) {
            int widest = 0;
            int from = 0, to = getItemsCount() - 1;
            if (viewAdapter instanceof AbstractWheelTextAdapter && ((AbstractWheelTextAdapter) viewAdapter).getWidestItem() >= 0) {
                from = to = Math.min(to, ((AbstractWheelTextAdapter) viewAdapter).getWidestItem());
            }
            for (int i = from; i <= to && i - from < 100; i++) {
                View item = viewAdapter.getItem(i, null, this);
                if (item != null) {
                    item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    widest = Math.max(widest, item.getMeasuredWidth());
                }
            }
            widest += getPaddingLeft() + getPaddingRight();
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                widest = Math.min(widest, MeasureSpec.getSize(widthMeasureSpec));
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(widest, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // drags go to the wheel, taps to the item under the finger
        gestureDetector.onTouchEvent(event);
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && scrollRemainder != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            scrollRemainder = 0;
        }
        return true;
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            scrollRemainder = 0;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // dragging the finger up (positive distance) brings the next items up
            scrollRemainder += distanceY;
            int itemHeight = getItemHeight();
            int items = (int) (scrollRemainder / itemHeight);
            if (items != 0) {
                scrollRemainder -= items * itemHeight;
                scroll(items);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int items = (int) (-velocityY / (getItemHeight() * 4f));
            scroll(items);
            return true;
        }
    };
}
