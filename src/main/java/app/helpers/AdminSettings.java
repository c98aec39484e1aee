package app.helpers;

import android.content.Context;
import android.content.DialogInterface;

import app.data.AssetRepository;
import app.data.SurveyResultStore;
import app.dialog.DialogUtils;
import app.res.StringResources;
import app.res.SurveyController;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import com.teltaria.engine.service.SyncManager;
import survey.model.SurveyEntry;
import survey.model.SurveySetting;

/**
 * Automatic upload after a number of results. The survey sets the number (setting AutoUploadAfterQty), the
 * device may override it in the options when the survey allows it (AllowAutoUploadOverride; the override is
 * kept in the survey entry's current page, see AutoUploadPage). 0 turns the upload off.
 * An instance watches the results of a running survey: once the stored results reach the number, the upload
 * starts; if results are still waiting at the start screen and the survey asks for it
 * (AlertWhenAutoUploadFails), the user is told and may start the upload.
 */
public class AdminSettings {

	/** The auto-upload settings of one survey. */
	public static class Settings {
		private final int threshold;
		private final boolean alertOnFailure;

		public Settings(int threshold, boolean alertOnFailure) {
			this.threshold = threshold;
			this.alertOnFailure = alertOnFailure;
		}

		public int getThreshold() {
			return threshold;
		}

		public boolean isAlertOnFailure() {
			return alertOnFailure;
		}
	}

	private Context context;
	private Settings settings = null;
	private boolean enabled = false;

	public AdminSettings(Context context) {
		this.context = context;
	}

	private static SurveySetting findSetting(Context context, SurveyEntry entry, SurveySetting.Key key) {
		if (entry == null) {
			return null;
		}
		try {
			return AssetRepository.getSetting(context, entry, key);
		} catch (SurveyException ex) {
			SurveyLog.logSurveyException(AdminSettings.class, ex);
			return null;
		}
	}

	/** The number of results after which the survey itself uploads (0 when it sets none). */
	public static int getUploadDay(Context context, SurveyEntry entry) {
		SurveySetting setting = findSetting(context, entry, SurveySetting.Key.AutoUploadAfterQty);
		if (setting == null) {
			return 0;
		}
		return setting.parseIntOr(0);
	}

	/** Whether the device overrides the survey's number. */
	public static boolean hasScheduledUpload(SurveyEntry entry) {
		return entry != null && entry.hasCurrentPage();
	}

	/** The number of results after which the upload runs: the device's override, else the survey's number. */
	public static int getUploadDayIndex(Context context, SurveyEntry entry) {
		if (hasScheduledUpload(entry)) {
			return entry.getCurrentPage();
		}
		return getUploadDay(context, entry);
	}

	/** Whether an upload number is set at all, by the survey or by the device. */
	public static boolean isUploadScheduled(Context context, SurveyEntry entry) {
		if (hasScheduledUpload(entry)) {
			return true;
		}
		return findSetting(context, entry, SurveySetting.Key.AutoUploadAfterQty) != null;
	}

	/** Whether the survey lets the device override its upload number. */
	public static boolean isAutoUploadAllowed(Context context, SurveyEntry entry) {
		SurveySetting setting = findSetting(context, entry, SurveySetting.Key.AllowAutoUploadOverride);
		if (setting == null) {
			return false;
		}
		return setting.getBooleanValue();
	}

	/** Whether the results of the survey are uploaded automatically after a number of them. */
	public static boolean isConfigured(Context context, SurveyEntry entry) {
		return isUploadScheduled(context, entry) && getUploadDayIndex(context, entry) > 0;
	}

	public static Settings getSettings(Context context, SurveyEntry entry) {
		SurveySetting alert = findSetting(context, entry, SurveySetting.Key.AlertWhenAutoUploadFails);
		return new Settings(getUploadDayIndex(context, entry), alert != null && alert.getBooleanValue());
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	private long countPending(Context context) {
		try {
			return SurveyResultStore.countResults(context);
		} catch (SurveyException ex) {
			SurveyLog.logSurveyException(AdminSettings.class, ex);
			return 0;
		}
	}

	private boolean isThresholdReached(Context context) {
		if (!enabled || settings == null || settings.getThreshold() <= 0) {
			return false;
		}
		return countPending(context) >= settings.getThreshold();
	}

	/** Called when a result has been completed: starts the upload once enough results wait for it. */
	public void refresh(Context context) {
		if (!isThresholdReached(context)) {
			return;
		}
		if (SyncManager.getInstance().isRunning()) {
			return;
		}
		SurveyLog.logInfo(AdminSettings.class, "Upload threshold of " + settings.getThreshold() + " results reached. Starting upload.");
		SyncManager.getInstance().scheduleUpload(context);
	}

	/**
	 * At the start screen: when results are still waiting although the threshold was reached (the automatic
	 * upload failed) and the survey asks for it, tells the user and offers the upload.
	 *
	 * @return true when the message was shown
	 */
	public boolean showIfNeeded(final Context context, SurveyController controller) {
		if (settings == null || !settings.isAlertOnFailure() || controller == null || !controller.isAtStart()) {
			return false;
		}
		if (SyncManager.getInstance().isRunning() || !isThresholdReached(context)) {
			return false;
		}
		DialogUtils.showTwoButtonDialog(context,
				StringResources.pending_results_title,
				StringResources.pending_results_message,
				StringResources.cancel_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				},
				StringResources.upload_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SyncManager.getInstance().scheduleUpload(context);
					}
				});
		return true;
	}

	public void release() {
		enabled = false;
		settings = null;
		context = null;
	}
}
