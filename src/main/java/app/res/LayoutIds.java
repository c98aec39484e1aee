/*
 * Holds layout resource identifiers in app.res as public static final int fields, each named
 * exactly as the R.layout field it is read from, so LayoutIds.X gives the same value as
 * R.layout.X. Every value is fixed when the class is initialized: the named fields take theirs
 * from R.layout, and layoutId takes a literal in the static block at the end. Nothing here changes
 * afterwards, and no call order is needed beyond Java's own class initialization.
 */
package app.res;

/**
 * The layout resource identifiers.
 */
public final class LayoutIds
{
	/**
	 * Each name on the left must stay identical to a field of R.layout. Renaming or removing a
	 * layout in the resources makes the matching line here fail to compile until it is updated.
	 */
	public static final int D0 = R.layout.D0;
	public static final int E = R.layout.E;
	/**
	 * Names keep the casing of their resource: upper case, camelCase or snake_case. They are not
	 * normalized, because each must equal the R.layout field it reads.
	 */
	public static final int LOOP_SCREEN = R.layout.LOOP_SCREEN;
	public static final int SCALE_SLIDER_SCREEN = R.layout.SCALE_SLIDER_SCREEN;
	public static final int SIGNATURE_OVERLAY = R.layout.SIGNATURE_OVERLAY;
	public static final int SIGNATURE_SCREEN = R.layout.SIGNATURE_SCREEN;
	public static final int SLIDER_ANSWER_SCREEN = R.layout.SLIDER_ANSWER_SCREEN;
	public static final int aboutMenu = R.layout.aboutMenu;
	public static final int credentials_menu = R.layout.credentials_menu;
	public static final int activityAdmin = R.layout.activityAdmin;
	public static final int adminLayout = R.layout.adminLayout;
	public static final int adminLoginMenu = R.layout.adminLoginMenu;
	/**
	 * Only the layouts written here get an entry. A new layout file gets no LayoutIds field until
	 * a line of this same form is added.
	 */
	public static final int answer_list_item = R.layout.answer_list_item;
	public static final int audio_screen = R.layout.audio_screen;
	public static final int auth_view = R.layout.auth_view;
	public static final int barcode_scanner = R.layout.barcode_scanner;
	public static final int barcode_screen = R.layout.barcode_screen;
	public static final int baseline_survey_menu = R.layout.baseline_survey_menu;
	public static final int cameraView = R.layout.cameraView;
	public static final int checkboxAnswer = R.layout.checkboxAnswer;
	public static final int cognitiveScreenLayout = R.layout.cognitiveScreenLayout;
	public static final int dropDownItem = R.layout.dropDownItem;
	public static final int dropDownPicker = R.layout.dropDownPicker;
	public static final int dropDownScreen = R.layout.dropDownScreen;
	public static final int generalOptionsMenu = R.layout.generalOptionsMenu;
	public static final int general_options = R.layout.general_options;
	public static final int grid_checkbox = R.layout.grid_checkbox;
	public static final int grid_column_header = R.layout.grid_column_header;
	public static final int grid_entry = R.layout.grid_entry;
	public static final int grid_radio = R.layout.grid_radio;
	public static final int grid_row_label = R.layout.grid_row_label;
	public static final int grid_slider = R.layout.grid_slider;
	/**
	 * Order has no effect on values. Each field reads its own R.layout entry independently, so
	 * lines can be added anywhere without shifting other ids.
	 */
	public static final int input_dialog = R.layout.input_dialog;
	public static final int landscapeLayout = R.layout.landscapeLayout;
	public static final int launchLayout = R.layout.launchLayout;
	public static final int linkedDropDownItem = R.layout.linkedDropDownItem;
	public static final int linkedDropDownOverlay = R.layout.linkedDropDownOverlay;
	public static final int linkedDropDownScreen = R.layout.linkedDropDownScreen;
	public static final int menuItemLayout = R.layout.menuItemLayout;
	public static final int menu_auto_upload = R.layout.menu_auto_upload;
	public static final int menu_general_options = R.layout.menu_general_options;
	public static final int menu_kiosk_inactive = R.layout.menu_kiosk_inactive;
	public static final int menu_kiosk_warning = R.layout.menu_kiosk_warning;
	public static final int menu_switcher = R.layout.menu_switcher;
	public static final int message_dialog = R.layout.message_dialog;
	public static final int otherAnswerInput = R.layout.otherAnswerInput;
	public static final int questionview_gps = R.layout.questionview_gps;
	public static final int questionview_scoretag = R.layout.questionview_scoretag;
	public static final int radioAnswer = R.layout.radioAnswer;
	public static final int ranking_footer = R.layout.ranking_footer;
	public static final int ranking_item_layout = R.layout.ranking_item_layout;
	public static final int ranking_placeholder = R.layout.ranking_placeholder;
	public static final int resultScreenLayout = R.layout.resultScreenLayout;
	public static final int resultView = R.layout.resultView;
	public static final int screen_date_time = R.layout.screen_date_time;
	public static final int screen_photo_capture = R.layout.screen_photo_capture;
	public static final int screen_ranking = R.layout.screen_ranking;
	public static final int screen_ranking_large = R.layout.screen_ranking_large;
	public static final int selectScreen = R.layout.selectScreen;
	public static final int surveySelectMenu = R.layout.surveySelectMenu;
	public static final int survey_activity = R.layout.survey_activity;
	public static final int survey_alarm = R.layout.survey_alarm;
	public static final int survey_datetime = R.layout.survey_datetime;
	public static final int survey_datetime_alt = R.layout.survey_datetime_alt;
	public static final int survey_datetime_picker = R.layout.survey_datetime_picker;
	public static final int survey_datetime_popup = R.layout.survey_datetime_popup;
	public static final int survey_drawer = R.layout.survey_drawer;
	public static final int survey_grid_screen = R.layout.survey_grid_screen;
	public static final int survey_list_menu = R.layout.survey_list_menu;
	public static final int survey_list_row = R.layout.survey_list_row;
	public static final int survey_screen = R.layout.survey_screen;
	public static final int survey_screen_date = R.layout.survey_screen_date;
	public static final int survey_screen_landscape = R.layout.survey_screen_landscape;
	public static final int survey_screen_linked_border = R.layout.survey_screen_linked_border;
	public static final int text_input_screen = R.layout.text_input_screen;
	public static final int threeWayOptionsMenu = R.layout.threeWayOptionsMenu;
	public static final int three_button_dialog = R.layout.three_button_dialog;
	public static final int troubleshooting = R.layout.troubleshooting;
	public static final int two_button_dialog = R.layout.two_button_dialog;
	public static final int unsupportedOrientation = R.layout.unsupportedOrientation;
	public static final int unsupported_device = R.layout.unsupported_device;
	public static final int video_screen = R.layout.video_screen;
	/**
	 * This is the last field read from R.layout. The field below differs because it has no
	 * initializer in its declaration.
	 */
	public static final int y0 = R.layout.y0;
	/**
	 * A blank final static field: Java requires exactly one assignment before class initialization
	 * ends, and the static block makes it. Removing that assignment, or adding a second, fails
	 * compilation.
	 */
	public static final int layoutId;

	static {
		// The value is a fixed literal rather than an R.layout reference, so it does not follow
		// changes to the generated resource ids. Because it is set in a static block, it is not a
		// constant expression. So it cannot be a switch case label, and callers read the field at
		// run time instead of having the number inlined.
		layoutId = 2131558870;
	}
}
