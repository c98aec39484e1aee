// Stand-in for the "android-wheel" library (kankan.wheel.widget), which is not published
// in a registry that this build reaches: only the members that the app uses.
package kankan.wheel.widget;

/**
 * Wheel changed listener interface.
 * <p>The onChanged() method is called whenever the current wheel item is changed.
 */
public interface OnWheelChangedListener {
    /**
     * Callback method to be invoked when the current item has changed
     * @param wheel the wheel view whose state has changed
     * @param oldValue the old value of the current item
     * @param newValue the new value of the current item
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
