package app.res;

/**
 * The colour resource identifiers.
 */
public final class ColorIds
{
	public static final int BACKGROUND = R.color.BACKGROUND;
	public static final int FRAME_BACKGROUND = R.color.FRAME_BACKGROUND;
	public static final int TEXT = R.color.TEXT;
	public static final int backgroundColor = R.color.backgroundColor;
	public static final int barcode_scanner_background = R.color.barcode_scanner_background;
	public static final int baseline_background = R.color.baseline_background;
	public static final int baseline_text = R.color.baseline_text;
	public static final int cameraBackground = R.color.cameraBackground;
	public static final int captureLabelText = R.color.captureLabelText;
	public static final int cornerColor = R.color.cornerColor;
	public static final int fab_active_disabled = R.color.fab_active_disabled;
	public static final int fab_active_normal = R.color.fab_active_normal;
	public static final int fab_active_pressed = R.color.fab_active_pressed;
	public static final int fab_idle_disabled = R.color.fab_idle_disabled;
	public static final int fab_idle_normal = R.color.fab_idle_normal;
	public static final int fab_idle_pressed = R.color.fab_idle_pressed;
	public static final int flashBackground = R.color.flashBackground;
	public static final int flashText = R.color.flashText;
	public static final int generic_button_text = R.color.generic_button_text;
	public static final int gradientEnd = R.color.gradientEnd;
	public static final int gradientMiddle = R.color.gradientMiddle;
	public static final int gradientStart = R.color.gradientStart;
	public static final int gradient_bottom = R.color.gradient_bottom;
	public static final int gradient_middle = R.color.gradient_middle;
	public static final int gradient_top = R.color.gradient_top;
	public static final int imageLabelText = R.color.imageLabelText;
	public static final int laserColor = R.color.laserColor;
	public static final int listRowEven = R.color.listRowEven;
	public static final int listRowOdd = R.color.listRowOdd;
	public static final int lockScreenBackground = R.color.lockScreenBackground;
	public static final int maskColor = R.color.maskColor;
	public static final int message_highlight = R.color.message_highlight;
	public static final int photoPreviewBackground = R.color.photoPreviewBackground;
	public static final int placeholder_background = R.color.placeholder_background;
	public static final int placeholder_text = R.color.placeholder_text;
	public static final int result_background = R.color.result_background;
	public static final int result_text = R.color.result_text;
	public static final int rowBackground = R.color.rowBackground;
	public static final int rowBackgroundAlternate = R.color.rowBackgroundAlternate;
	public static final int splashBackground = R.color.splashBackground;
	public static final int textColor = R.color.textColor;
	public static final int validationTint = R.color.validationTint;
	public static final int value_set = R.color.value_set;
	public static final int value_unset = R.color.value_unset;
	public static final int wheel_highlight = R.color.wheel_highlight;
	public static final int windowBackground = R.color.windowBackground;
	public static final int highlighted_text = R.color.highlighted_text;
	public static final int bubble_text = R.color.bubble_text;
}
