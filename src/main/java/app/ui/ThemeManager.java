package app.ui;

import android.content.Context;

import theme.DrawableTheme;
import theme.ThemeTarget;

/**
 * Holds the survey's themes for the whole app: the widget drawables (a named style under which a
 * drawable has a styled variant), the backgrounds of the navigation bars, and the text palette
 * (font sizes and colour). SurveyController sets them from the survey's theme settings when a
 * survey is opened; the themed views resolve their resources through them.
 */
public class ThemeManager {

	private static DrawableTheme widgetTheme = null;
	private static ThemeTarget backgroundTheme = null;
	private static DimensionUtils palette = null;

	private ThemeManager() {
	}

	/** The widget theme: resolves drawables to the variant of the survey's widget style. */
	public static synchronized DrawableTheme getResolver(Context context) {
		if (widgetTheme == null) {
			widgetTheme = new DrawableTheme(context, "drawable");
		}
		return widgetTheme;
	}

	/** The navigation theme: the backgrounds of the navigation bars under the survey's style. */
	public static synchronized ThemeTarget getBackgroundTheme(Context context) {
		if (backgroundTheme == null) {
			backgroundTheme = new ThemeTarget(context);
		}
		return backgroundTheme;
	}

	/** The text palette: question and answer font sizes and the font colour of the survey. */
	public static synchronized DimensionUtils getPalette(Context context) {
		if (palette == null) {
			palette = new DimensionUtils(context);
		}
		return palette;
	}
}
