package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import app.res.ColorIds;

/**
 * The text palette of the survey theme: the question and answer font sizes and the font colour.
 * A size setting is either a number (a size in sp) or a style name; under a style name a text size
 * resource has a styled variant, the dimen resource named "<dimen>_<style>" (lower case). Question
 * sizes apply to the dimens whose name contains "question", answer sizes to the others.
 */
public class DimensionUtils {

	/** Views whose text size follows the palette. */
	public interface TextSizeListener {
		void onTextSizeChanged();
	}

	/** Views whose text colour follows the palette. */
	public interface ColorThemeListener {
		void onTextColorChanged();
	}

	private final Context context;
	private String questionSize = null;
	private String answerSize = null;
	private Integer fontColour = null;

	DimensionUtils(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** Puts the palette back to the app's own sizes and colours. */
	public static void applyDefaults(Context context) {
		DimensionUtils palette = ThemeManager.getPalette(context);
		palette.resetQuestionSize();
		palette.resetAnswerSize();
		palette.resetFontColour();
	}

	/**
	 * Converts a text size as resolveTextSize gives it to pixels: a dimen resource id is read from the
	 * resources, any other value is a size in sp.
	 */
	public static float toPixels(Context context, int textSize) {
		Resources resources = context.getResources();
		if (isResourceId(textSize)) {
			return resources.getDimension(textSize);
		}
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, resources.getDisplayMetrics());
	}

	private static boolean isResourceId(int value) {
		return (value >>> 24) != 0;
	}

	public void resetQuestionSize() {
		questionSize = null;
	}

	public void setQuestionSize(String value) {
		questionSize = normalize(value);
	}

	public void resetAnswerSize() {
		answerSize = null;
	}

	public void setAnswerSize(String value) {
		answerSize = normalize(value);
	}

	public void resetFontColour() {
		fontColour = null;
	}

	public void setFontColour(int colour) {
		fontColour = colour;
	}

	private static String normalize(String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return value.trim().toLowerCase();
	}

	/**
	 * The text size for the dimen textSizeRes under the survey's sizes: the size in sp when the
	 * applying setting is a number, the styled variant of the dimen when it is a style name that has
	 * one, else textSizeRes itself.
	 */
	public int resolveTextSize(int textSizeRes) {
		if (textSizeRes == 0) {
			return 0;
		}
		Resources resources = context.getResources();
		String name;
		String packageName;
		try {
			name = resources.getResourceEntryName(textSizeRes);
			packageName = resources.getResourcePackageName(textSizeRes);
		} catch (Resources.NotFoundException e) {
			return textSizeRes;
		}
		String setting = name.toLowerCase().contains("question") ? questionSize : answerSize;
		if (setting == null) {
			return textSizeRes;
		}
		String number = setting.endsWith("sp") ? setting.substring(0, setting.length() - 2).trim() : setting;
		try {
			int sp = Math.round(Float.parseFloat(number));
			return sp > 0 ? sp : textSizeRes;
		} catch (NumberFormatException e) {
			// a style name
		}
		int styled = resources.getIdentifier(name + "_" + setting, "dimen", packageName);
		return styled != 0 ? styled : textSizeRes;
	}

	/** The colour of question and answer texts: the survey's font colour, else the app's text colour. */
	public int normalTextColor() {
		if (fontColour != null) {
			return fontColour;
		}
		return context.getResources().getColor(ColorIds.textColor);
	}

	/** The colour of a selected answer's text. */
	public int highlightedTextColor() {
		return context.getResources().getColor(ColorIds.highlighted_text);
	}

	/** The colour of the value shown in the slider's bubble. */
	public int getBubbleTextColor() {
		return context.getResources().getColor(ColorIds.bubble_text);
	}
}
