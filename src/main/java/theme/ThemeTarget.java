package theme;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation theme: the backgrounds of the navigation bars under a named style.
 * A background has a styled variant "<drawable>_<style>" like the widget drawables
 * (see DrawableTheme); listeners (ThemedNavigationBar) redraw when the style changes.
 */
public class ThemeTarget {

	public interface ThemeTargetListener {
		void onThemeChanged();
	}

	private final DrawableTheme backgrounds;
	private final List<ThemeTargetListener> listeners = new ArrayList<ThemeTargetListener>();

	public ThemeTarget(Context context) {
		backgrounds = new DrawableTheme(context, "drawable");
		backgrounds.addListener(new DrawableTheme.ThemeListener() {
			@Override
			public void onThemeChanged() {
				notifyListeners();
			}
		});
	}

	public void applyStyle(String styleName) {
		backgrounds.applyStyle(styleName);
	}

	public void resetToDefault() {
		backgrounds.resetToDefault();
	}

	/** The background resource of the current style for backgroundRes. */
	public int resolveBackground(int backgroundRes) {
		return backgrounds.resolve(backgroundRes);
	}

	public synchronized void addListener(ThemeTargetListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeListener(ThemeTargetListener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners() {
		List<ThemeTargetListener> current;
		synchronized (this) {
			current = new ArrayList<ThemeTargetListener>(listeners);
		}
		for (ThemeTargetListener listener : current) {
			listener.onThemeChanged();
		}
	}
}
