package app.res;

/**
 * More string resource identifiers (survey screen texts and option labels).
 */
public final class StringResources
{
	public static final int appFolderName = R.string.appFolderName;
	public static final int back_button = R.string.back_button;
	public static final int camera = R.string.camera;
	public static final int camera_config_change_message = R.string.camera_config_change_message;
	public static final int camera_facing_back = R.string.camera_facing_back;
	public static final int camera_facing_front = R.string.camera_facing_front;
	public static final int camera_facing_other = R.string.camera_facing_other;
	public static final int cancel_button = R.string.cancel_button;
	public static final int confirm_title = R.string.confirm_title;
	public static final int custom = R.string.custom;
	public static final int default_end_screen_text = R.string.default_end_screen_text;
	public static final int delete_confirm_message = R.string.delete_confirm_message;
	public static final int delete_surveys_title = R.string.delete_surveys_title;
	public static final int device_registered_message = R.string.device_registered_message;
	public static final int device_registered_title = R.string.device_registered_title;
	public static final int device_type_small = R.string.device_type_small;
	public static final int device_type_tablet = R.string.device_type_tablet;
	public static final int end_screen_text = R.string.end_screen_text;
	public static final int exit_and_save_button = R.string.exit_and_save_button;
	public static final int flash_auto = R.string.flash_auto;
	public static final int flash_off = R.string.flash_off;
	public static final int flash_on = R.string.flash_on;
	public static final int focus_auto = R.string.focus_auto;
	public static final int focus_continuous = R.string.focus_continuous;
	public static final int focus_fixed = R.string.focus_fixed;
	public static final int general_options_header = R.string.general_options_header;
	public static final int location_permission_message = R.string.location_permission_message;
	public static final int location_permission_title = R.string.location_permission_title;
	public static final int next_button = R.string.next_button;
	public static final int orientation_change_message = R.string.orientation_change_message;
	public static final int orientation_change_title = R.string.orientation_change_title;
	public static final int orientation_landscape = R.string.orientation_landscape;
	public static final int orientation_portrait = R.string.orientation_portrait;
	public static final int pending_results_message = R.string.pending_results_message;
	public static final int pending_results_title = R.string.pending_results_title;
	public static final int restart_and_save_button = R.string.restart_and_save_button;
	public static final int restart_button = R.string.restart_button;
	public static final int restart_survey_message = R.string.restart_survey_message;
	public static final int restart_survey_title = R.string.restart_survey_title;
	public static final int resume_button = R.string.resume_button;
	public static final int resume_survey_message = R.string.resume_survey_message;
	public static final int resume_survey_title = R.string.resume_survey_title;
	public static final int save_partial_message = R.string.save_partial_message;
	public static final int save_partial_title = R.string.save_partial_title;
	public static final int select_camera_config_title = R.string.select_camera_config_title;
	public static final int size_setting_message = R.string.size_setting_message;
	public static final int size_setting_title = R.string.size_setting_title;
	public static final int start_over_button = R.string.start_over_button;
	public static final int survey_unavailable_title = R.string.survey_unavailable_title;
	public static final int upload_button = R.string.upload_button;
}
