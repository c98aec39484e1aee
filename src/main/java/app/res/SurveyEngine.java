/*
 * Runs a single shared survey engine for the app and ties its session lifecycle to logging,
 * third-party helpers, reporting, scheduling and developer tools. The first getInstance call
 * builds the engine and runs initialize, which sets the static release flag, creates the account
 * and language collaborators, resolves the survey locale and loads the fonts. startSession and
 * endSession keep a nesting count, so only the outermost pair does setup and teardown.
 * Developer-tool entry points do nothing in release builds. Until the first initialize, release
 * stays false and those entry points pass through.
 */
package app.res;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Window;

import app.account.AccountChecker;
import app.config.DeviceIdentityConfig;
import app.config.DeviceSetup;
import app.config.DeviceUtils;
import app.config.SurveyConfig;
import app.dialog.DeviceScreen;
import app.helpers.LanguageManager;
import app.report.SurveyReporter;
import app.res.SurveyErrors.SurveyException;
import app.scheduler.SurveyScheduler;
import com.teltaria.engine.developer.SurveyDevToolsBase;
import com.teltaria.engine.developer.SurveyDevToolsHelper;
import com.teltaria.engine.service.SyncManager;
import com.teltaria.engine.thirdparty.ThirdPartyHelper;
import survey.model.SurveyEntry;

public class SurveyEngine {

	/**
	 * Nesting count of open sessions. For example, two startSession calls give 2, one endSession
	 * gives 1 with no teardown, and a second gives 0 and tears down.
	 */
	public static int sessionDepth = 0;

	/**
	 * Set only in initialize, as neither debug nor preview mode, and shared by every static guard
	 * and by SurveyLog.
	 */
	private static boolean release;
	private static SurveyEngine instance = null;

	private Typeface boldFont;
	private Typeface regularFont;
	private Context ctx = null;

	private AccountChecker surveyRepository = null;
	private LanguageManager resultUploader = null;

	private SurveyEngine(Context context) {
		this.ctx = context;
	}

	public static void clearInstance(Context context) {
		instance.cleanup();
		instance = null;
	}

	public static void setDevObject(Activity a, SurveyDevToolsBase.SurveyDevToolsObjectType t, Object obj) {
		if (isRelease()) {
			return;
		}
		try {
			SurveyDevToolsHelper.setDevObject(a, t, obj);
		} catch (Throwable t2) {
		}
	}

	/**
	 * Only the call made at depth 0 opens the log, builds the engine and starts the helpers. If
	 * getInstance throws SurveyException, the method returns before incrementing, so the next call
	 * tries setup again.
	 */
	public static void startSession(Context context) {
		if (sessionDepth == 0) {
			SurveyLog.initialize(context);
			SurveyLog.logInfo(SurveyEngine.class, "Application session started.");
			SurveyEngine engine;
			try {
				engine = SurveyEngine.getInstance(context);
			} catch (SurveyException e) {
				return;
			}

			// Third-party helpers start before the account check runs.
			ThirdPartyHelper.InitializeAll(context);
			engine.surveyRepository.checkAccount();

			isDebugMode(context);
			try {
				SurveyEngine.initDevTools(context);
			} catch (Exception e) {
			}
			try {
				SurveyReporter.start(context);
			} catch (Exception e) {
			}
		}
		sessionDepth++;
	}

	/**
	 * Starts from the default language and overrides it with the current survey's language when a
	 * survey is set. The result is stored as the current locale and passed to the language manager
	 * only when shouldNotifyLanguage is true.
	 */
	private void refreshIdentity(boolean shouldNotifyLanguage) throws SurveyException {
		String surveyLanguage = LanguageManager.getDefaultLanguage(this.ctx);
		SurveyEntry cs = SurveyConfig.getCurrentSurvey(this.ctx);
		if (cs != null) {
			surveyLanguage = LanguageManager.getSurveyLanguage(this.ctx, cs);
		}
		SurveyConfig.setCurrentLocale(this.ctx, surveyLanguage);
		if (shouldNotifyLanguage) {
			resultUploader.setLanguage(this.ctx, surveyLanguage);
		}
	}

	public Typeface getBoldFont() {
		return this.boldFont;
	}

	public Typeface getRegularFont() {
		return this.regularFont;
	}

	/**
	 * When either font-name resource cannot be read, both fonts fall back to sans serif. Otherwise
	 * each style is handled on its own.
	 */
	private void loadFonts() {
		String rFontName, bFontName;
		try {
			rFontName = ctx.getResources().getString(StringIds.REGULAR_FONT);
			bFontName = ctx.getResources().getString(StringIds.BOLD_FONT);
		} catch (Exception e) {
			this.regularFont = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
			this.boldFont = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
			return;
		}

		// An empty name means use sans serif. A name such as "a.ttf" is loaded from the asset path
		// "fonts/a.ttf", and a failed load falls back to sans serif in the same style.
		if (rFontName.length() == 0) {
			this.regularFont = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		} else {
			Typeface tmpFont;
			try {
				tmpFont = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + rFontName);
			} catch (Exception e) {
				tmpFont = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
			}
			this.regularFont = tmpFont;
		}

		if (bFontName.length() == 0) {
			this.boldFont = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		} else {
			Typeface tmpFont;
			try {
				tmpFont = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + bFontName);
			} catch (Exception e) {
				tmpFont = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
			}
			this.boldFont = tmpFont;
		}
	}

	private void initialize() throws SurveyException {
		// Computed first, so that the version log line at the end reports the mode that every
		// guard will use.
		release = !(isDebugMode(this.ctx) || isPreviewMode(this.ctx));

		DeviceSetup.init(this.ctx);
		this.surveyRepository = new AccountChecker(this.ctx);
		// Both collaborators must exist before the synchronized accessors below are used.
		// refreshIdentity is called with false here because nothing has been set up yet to receive
		// a language notification.
		this.resultUploader = new LanguageManager();
		refreshIdentity(false);
		initDeviceIdentifier();
		loadFonts();

		String vName = DeviceUtils.getVersionName(this.ctx);
		String isR = String.valueOf(release);

		SurveyLog.logInfo(SurveyEngine.class, "Engine initialized: Version:" + vName + " Release:" + isR);
	}

	public static void triggerUpload(Context context) {
		try {
			getInstance(context).surveyRepository.checkAccount();
		} catch (SurveyException e) {
			SurveyLog.logSurveyException(SurveyEngine.class, e);
		}
	}

	public static void addDevPanel(Activity _activity) {
		if (isRelease()) {
			return;
		}
		SurveyDevToolsHelper.addDevPanelToActivity(_activity);
	}

	public static void addDevToolsListener(Context context, SurveyDevToolsBase.OnDevToolsCallbackListener listener) {
		if (isRelease()) {
			return;
		}
		SurveyDevToolsHelper.addDevToolsCallbackListener(context, listener);
	}

	public static void destroyDevTools(Context context) {
		if (isRelease()) {
			return;
		}
		SurveyDevToolsHelper.destroyTools(context);
	}

	/**
	 * An extra call that drives the count below zero is clamped to 0 and runs teardown again. Each
	 * teardown step is wrapped, except DestroyAll, so a failure in one does not skip the rest.
	 */
	public static void endSession(Context context) {
		sessionDepth--;
		if (sessionDepth <= 0) {
			sessionDepth = 0;

			try {
				SurveyReporter.stop(context);
			} catch (Exception e) {
			}
			try {
				SurveyScheduler.cancelAll();
			} catch (Exception e) {
				SurveyLog.logException(SurveyEngine.class, e);
			}
			ThirdPartyHelper.DestroyAll(context);
			try {
				SurveyEngine.destroyDevTools(context);
			} catch (Exception e) {
			}
			isDebugMode(context);
			SurveyLog.logInfo(SurveyEngine.class, "Application session ended.");
			// The log is shut down last, so the "session ended" line above still reaches the sink.
			SurveyLog.shutdown(context);
		}
	}

	/**
	 * Builds and initializes the engine on first use. Later calls only swap in the given context.
	 * If initialize throws a RuntimeException, instance is reset to null so the next call rebuilds
	 * it before the exception is rethrown.
	 */
	public static SurveyEngine getInstance(Context context) throws SurveyException {
		if (instance == null) {
			instance = new SurveyEngine(context);
			try {
				instance.initialize();
			} catch (RuntimeException e) {
				instance = null;
				throw e;
			}
		} else {
			instance.setContext(context);
		}
		return instance;
	}

	public static void initDevTools(Context context) {
		if (isRelease()) {
			return;
		}
		SurveyDevToolsHelper.initTools(context);
	}

	public static boolean isResultServiceEnabled(Context context) {
		if (isRelease()) {
			return false;
		}
		try {
			// Returns false in release builds, when the option is unset (false is the default) and
			// when the lookup throws.
			return SurveyDevToolsHelper.getDevToolsOptionValue(context, SurveyDevToolsBase.SurveyDevToolsConfigOption.ResultServiceOption, false);
		} catch (Exception e) {
			return false;
		}
	}

	public static void removeDevPanel(Activity _activity) {
		if (isRelease()) {
			return;
		}
		SurveyDevToolsHelper.removeDevPanelFromActivity(_activity);
	}

	public static void removeDevToolsListener(Context context, SurveyDevToolsBase.OnDevToolsCallbackListener listener) {
		if (isRelease()) {
			return;
		}
		SurveyDevToolsHelper.removeDevToolsCallbackListener(context, listener);
	}

	/**
	 * Does nothing when the id is unchanged. Otherwise it stores the new id, clears PathController
	 * and re-resolves the locale and device identifier, in that order.
	 */
	public void updateSurveyId(long surveyId, boolean uploadPendingResults) throws SurveyException {
		long oldSurveyId = SurveyConfig.getCurrentSurveyId(this.ctx);
		if (oldSurveyId != surveyId) {
			SurveyConfig.setCurrentSurveyId(this.ctx, surveyId);
			PathController.clearAll(this.ctx);
			refreshIdentity(uploadPendingResults);
			initDeviceIdentifier();
		}
	}

	/**
	 * Unlike updateSurveyId, this always resets. A null survey stores -1, and any other survey is
	 * keyed by its start time.
	 */
	public void updateSurvey(SurveyEntry survey, boolean uploadPendingResults) throws SurveyException {
		if (survey == null) {
			SurveyConfig.setCurrentSurveyId(this.ctx, -1L);
		} else {
			SurveyConfig.setCurrentSurveyId(this.ctx, survey.getStartTime());
		}
		PathController.clearAll(this.ctx);
		refreshIdentity(uploadPendingResults);
		initDeviceIdentifier();
	}

	public void flushResults() {
		// resultUploader is null until initialize has run, so this guard makes the call a no-op
		// before then.
		if (resultUploader == null) {
			return;
		}
		resultUploader.applyDefaultLanguage(this.ctx);
	}

	/**
	 * Synchronized on the engine instance. Like the other accessors below, it relies on initialize
	 * having created surveyRepository and resultUploader.
	 */
	public synchronized void setConsent(boolean consent) {
		surveyRepository.setConsent(this.ctx, consent);
	}

	public void initDeviceIdentifier() {
		// Skipped in debug mode. Any SurveyException raised while reading the identity values ends
		// the method quietly.
		if (isDebugMode(ctx)) {
			return;
		}
		try {
			long sid = SurveyConfig.getCurrentSurveyId(this.ctx);
			String sidString = String.valueOf(sid);
			boolean isAuth = DeviceIdentityConfig.isDeviceAuthenticated(this.ctx);
			String devName = DeviceIdentityConfig.getDeviceName(this.ctx);
			String compPIN = DeviceIdentityConfig.getCompanyPin(this.ctx);
			String compId = DeviceIdentityConfig.getCompanyIdentifier(this.ctx);
			String devDisplay = DeviceUtils.getDeviceSizeLabel(this.ctx);

			SurveyLog.logTech(SurveyEngine.class, "Init Device Identifier : " + devDisplay);
		} catch (SurveyException e) {
			return;
		}
	}

	public synchronized void clearData() {
		surveyRepository.clearAccount(this.ctx);
	}

	public synchronized void addResultListener(LanguageManager.LanguageListener listener) {
		resultUploader.addListener(listener);
	}

	public synchronized void addStateListener(AccountChecker.StateListener listener) {
		surveyRepository.addListener(listener);
	}

	public synchronized void syncData() {
		surveyRepository.syncAccount(this.ctx);
	}

	public synchronized boolean isAutoUploadEnabled() {
		// Checks whether the SyncManager is currently running an AutoUpload sync.
		return SyncManager.getInstance().isRunningType(SyncManager.SyncType.AutoUpload);
	}

	public synchronized boolean hasPendingData() {
		return surveyRepository.hasPendingUploads();
	}

	public synchronized void removeResultListener(LanguageManager.LanguageListener listener) {
		resultUploader.removeListener(listener);
	}

	public synchronized void removeStateListener(AccountChecker.StateListener listener) {
		surveyRepository.removeListener(listener);
	}

	public static void requestNoTitle(Activity _activity) {
		_activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static void configureWindow(Activity _activity) {
		DeviceScreen.measureWindow(_activity);
	}

	private void setContext(Context context) {
		this.ctx = context;
	}

	private void cleanup() {
	}

	public static boolean isDebugMode(Context context) {
		return context.getResources().getBoolean(BoolIds.DEBUG_MODE);
	}

	public static boolean isRelease() {
		return release;
	}

	public static boolean isPreviewMode(Context context) {
		return context.getResources().getBoolean(BoolIds.PREVIEW_MODE);
	}

	public static void handleError(final Context context, final SurveyException e) {

	}

	/**
	 * Re-sends the stored locale code to the language manager, ignoring a SurveyException.
	 */
	public void refreshStats() {
		try {
			resultUploader.setLanguage(ctx, SurveyConfig.getLocaleCode(ctx));
		} catch (SurveyException e) {
		}
	}
}
