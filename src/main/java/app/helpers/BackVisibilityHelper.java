package app.helpers;

import app.res.SurveyController;
import survey.model.SurveySetting;

/**
 * Whether the survey hides the back button (DisableBackButton), so that answers cannot be revisited.
 */
public class BackVisibilityHelper {

	private BackVisibilityHelper() {
	}

	public static boolean isBackHidden(SurveyController controller) {
		SurveySetting setting = controller.findTheme(SurveySetting.Key.DisableBackButton);
		if (setting == null) {
			return false;
		}
		return setting.getBooleanValue();
	}
}
