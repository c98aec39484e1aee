package theme;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * The widget theme: a named style (from the survey's theme settings) under which a
 * drawable has a styled variant, the resource named "<drawable>_<style>" (lower case).
 * resolve() gives the variant of the current style, or the drawable itself. Views that
 * draw themed drawables listen for style changes.
 */
public class DrawableTheme {

	public interface ThemeListener {
		void onThemeChanged();
	}

	private final Context context;
	private final String resourceType;
	private final List<ThemeListener> listeners = new ArrayList<ThemeListener>();
	private String style = null;

	public DrawableTheme(Context context, String resourceType) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.resourceType = resourceType;
	}

	/** Selects a style by name; null or empty selects the default drawables. */
	public void applyStyle(String styleName) {
		String newStyle = (styleName == null || styleName.trim().length() == 0) ? null : styleName.trim().toLowerCase();
		if (newStyle == null ? style == null : newStyle.equals(style)) {
			return;
		}
		style = newStyle;
		notifyListeners();
	}

	public void resetToDefault() {
		applyStyle(null);
	}

	public String getStyle() {
		return style;
	}

	/** The resource id of the current style's variant of resId, or resId when it has none. */
	public int resolve(int resId) {
		if (style == null || resId == 0) {
			return resId;
		}
		Resources resources = context.getResources();
		try {
			String name = resources.getResourceEntryName(resId);
			String packageName = resources.getResourcePackageName(resId);
			int styled = resources.getIdentifier(name + "_" + style, resourceType, packageName);
			return styled != 0 ? styled : resId;
		} catch (Resources.NotFoundException e) {
			return resId;
		}
	}

	public synchronized void addListener(ThemeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeListener(ThemeListener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners() {
		List<ThemeListener> current;
		synchronized (this) {
			current = new ArrayList<ThemeListener>(listeners);
		}
		for (ThemeListener listener : current) {
			listener.onThemeChanged();
		}
	}
}
