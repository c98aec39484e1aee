// Stand-in for the "android-wheel" library (kankan.wheel.widget.adapters), which is not published
// in a registry that this build reaches: only the members that the app uses.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Numeric Wheel adapter: the integers from minValue to maxValue.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private int minValue;
    private int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index >= 0 && index < getItemsCount()) {
            return Integer.toString(minValue + index);
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }
}
