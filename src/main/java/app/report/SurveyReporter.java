package app.report;

import android.content.Context;

import java.util.concurrent.ScheduledFuture;

import app.config.DeviceUtils;
import app.config.SurveyConfig;
import app.data.SurveyResultStore;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.scheduler.SurveyScheduler;

/**
 * Writes the state of the device to the app log while an application session runs: when the session
 * starts, every few minutes while it runs (current survey, results waiting for upload) and, with the
 * session's length, when it stops.
 */
public class SurveyReporter {

	private static final long REPORT_PERIOD_MILLIS = 15 * 60 * 1000L;

	private static ScheduledFuture<?> job = null;
	private static long startedAt = 0L;

	private SurveyReporter() {
	}

	public static synchronized void start(Context context) {
		if (job != null) {
			return;
		}
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		startedAt = System.currentTimeMillis();
		SurveyLog.logInfo(SurveyReporter.class, "Session report started. Version:" + DeviceUtils.getVersionName(appContext));
		report(appContext);
		job = SurveyScheduler.scheduleRepeating(new Runnable() {
			@Override
			public void run() {
				report(appContext);
			}
		}, REPORT_PERIOD_MILLIS);
	}

	public static synchronized void stop(Context context) {
		if (job == null) {
			return;
		}
		SurveyScheduler.cancel(job);
		job = null;
		report(context);
		long seconds = (System.currentTimeMillis() - startedAt) / 1000L;
		SurveyLog.logInfo(SurveyReporter.class, "Session report stopped after " + seconds + " s.");
	}

	private static void report(Context context) {
		try {
			long surveyId = SurveyConfig.getCurrentSurveyId(context);
			long pending = SurveyResultStore.countResults(context);
			SurveyLog.logInfo(SurveyReporter.class, "Current survey:" + surveyId + " Results waiting for upload:" + pending);
		} catch (SurveyException e) {
			SurveyLog.logSurveyException(SurveyReporter.class, e);
		} catch (RuntimeException e) {
			SurveyLog.logException(SurveyReporter.class, e);
		}
	}
}
