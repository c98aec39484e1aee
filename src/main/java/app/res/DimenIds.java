package app.res;

/**
 * The dimension resource identifiers.
 */
public final class DimenIds
{
	public static final int button_icon_size = R.dimen.button_icon_size;
	public static final int button_icon_spacing = R.dimen.button_icon_spacing;
	public static final int button_icon_start_margin = R.dimen.button_icon_start_margin;
	public static final int button_text_end_padding = R.dimen.button_text_end_padding;
	public static final int button_text_size = R.dimen.button_text_size;
	public static final int captureLabelTextSize = R.dimen.captureLabelTextSize;
	public static final int contentPadding = R.dimen.contentPadding;
	public static final int imageLabelTextSize = R.dimen.imageLabelTextSize;
	public static final int linkTextSize = R.dimen.linkTextSize;
	public static final int maxButtonSize = R.dimen.maxButtonSize;
	public static final int questionIconSize = R.dimen.questionIconSize;
	public static final int survey_screen_text_padding = R.dimen.survey_screen_text_padding;
	public static final int textSize = R.dimen.textSize;
	public static final int wheel_text_size = R.dimen.wheel_text_size;
}
