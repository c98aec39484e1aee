/*
 * Sends log messages to two places: a file-style sink opened by AppLogger while a session is
 * active, and Android Logcat whenever the engine is not in release mode. initialize and shutdown
 * bracket the sink's lifetime, and isActive reports whether it is open. Each level method writes
 * to the sink only when active and to Logcat only outside release, except logDebug, which writes
 * only to Logcat.
 */
package app.res;

import android.content.Context;
import android.util.Log;

import app.dialog.AppLogger;
import app.res.SurveyErrors.SurveyException;

public class SurveyLog {

	private static SurveyLog instance = null;

	/**
	 * Opens the sink only when no logger exists yet, so repeated calls keep the first one. The
	 * static field is set only after the sink is opened, so isActive never reports true while the
	 * sink is still unset.
	 */
	public static void initialize(Context context) {
		if (instance == null) {
			SurveyLog instance = new SurveyLog();
			instance.logSink = AppLogger.open(context);
			SurveyLog.instance = instance;
		}
	}

	/**
	 * Closes and drops the sink and the instance, so the next initialize opens a fresh sink.
	 */
	public static void shutdown(Context context) {
		if (instance != null) {
			if (instance.logSink != null) {
				instance.logSink.close();
				instance.logSink = null;
			}
			instance = null;
		}
	}

	public static void logSurveyException(Class<?> cla, SurveyException exception) {
		if (SurveyLog.isActive()) {
			SurveyLog.getInstance().getLogSink().exception(cla.getName(), "Exception", exception.getDetails());
		}
		// Depends on the engine's static release flag, which stays false until the engine has been
		// initialized. Earlier messages therefore always reach Logcat.
		if (!SurveyEngine.isRelease()) {
			Log.e(cla.getName(), "Exception", exception.getDetails());
		}
	}

	public static void logInfo(Class<?> cla, String log) {
		if (SurveyLog.isActive()) {
			SurveyLog.getInstance().getLogSink().action(cla.getName(), log);
		}
		if (!SurveyEngine.isRelease()) {
			Log.i(cla.getName(), "[Action] " + log);
		}
	}

	public static void logDebug(Class<?> cla, String log) {
		if (!SurveyEngine.isRelease()) {
			Log.d(cla.getName(), log);
		}
	}

	public static void logError(Class<?> cla, String log) {
		if (SurveyLog.isActive()) {
			SurveyLog.getInstance().getLogSink().error(cla.getName(), log);
		}
		if (!SurveyEngine.isRelease()) {
			Log.e(cla.getName(), log);
		}
	}

	public static void logErrorWithException(Class<?> cla, String log, SurveyException exception) {
		if (SurveyLog.isActive()) {
			SurveyLog.getInstance().getLogSink().exception(cla.getName(), log, exception.getDetails());
		}
		if (!SurveyEngine.isRelease()) {
			Log.e(cla.getName(), log, exception.getDetails());
		}
	}

	public static void logErrorThrowable(Class<?> cla, String log, Throwable throwable) {
		if (SurveyLog.isActive()) {
			SurveyLog.getInstance().getLogSink().exception(cla.getName(), log, throwable);
		}
		if (!SurveyEngine.isRelease()) {
			Log.e(cla.getName(), log, throwable);
		}
	}

	public static void logException(Class<?> cla, Throwable throwable) {
		if (SurveyLog.isActive()) {
			SurveyLog.getInstance().getLogSink().exception(cla.getName(), "Exception", throwable);
		}
		if (!SurveyEngine.isRelease()) {
			Log.e(cla.getName(), "Exception", throwable);
		}
	}

	public static void logTech(Class<?> cla, String log) {
		if (SurveyLog.isActive()) {
			SurveyLog.getInstance().getLogSink().tech(cla.getName(), log);
		}
		if (!SurveyEngine.isRelease()) {
			Log.d(cla.getName(), "[TECH] " + log);
		}
	}

	/**
	 * Returns null when no session is open, so callers check isActive first.
	 */
	public static SurveyLog getInstance() {
		return instance;
	}

	public static boolean isActive() {
		return instance != null;
	}

	public AppLogger getLogSink() {
		return logSink;
	}

	private AppLogger logSink;

}
