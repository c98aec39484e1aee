// Stand-in for the "android-wheel" library (kankan.wheel.widget.adapters), which is not published
// in a registry that this build reaches: only the members that the app uses.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Abstract wheel adapter provides common functionality for text adapters:
 * each item is a TextView showing getItemText(index).
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    /** Default text color */
    public static final int DEFAULT_TEXT_COLOR = 0xFF101010;

    /** Default text size in pixels */
    public static final int DEFAULT_TEXT_SIZE = 24;

    protected Context context;

    private int textColor = DEFAULT_TEXT_COLOR;
    private int textSize = DEFAULT_TEXT_SIZE;
    private int widestItem = -1;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns text for specified item
     * @param index the item index
     * @return the text of specified items
     */
    protected abstract CharSequence getItemText(int index);

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    /** Sets the text size of the items, in pixels. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * Sets the item whose text is the widest: the wheel measures its width from it
     * (-1: every item is measured).
     */
    public void setWidestItem(int index) {
        this.widestItem = index;
    }

    public int getWidestItem() {
        return widestItem;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        CharSequence text = getItemText(index);
        textView.setText(text == null ? "" : text);
        configureTextView(textView);
        return textView;
    }

    /**
     * Configures text view. Is called for the TextView of each item.
     * @param view the text view to be configured
     */
    protected void configureTextView(TextView view) {
        view.setTextColor(textColor);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        view.setLines(1);
        view.setBackgroundColor(Color.TRANSPARENT);
    }
}
