package app.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app's repeating background jobs of an application session on one daemon thread.
 * SurveyEngine cancels them all when the session ends.
 */
public class SurveyScheduler {

	private static ScheduledExecutorService executor = null;
	private static final List<ScheduledFuture<?>> jobs = new ArrayList<ScheduledFuture<?>>();

	private SurveyScheduler() {
	}

	/** Runs job every periodMillis, the first time after periodMillis. */
	public static synchronized ScheduledFuture<?> scheduleRepeating(Runnable job, long periodMillis) {
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "SurveyScheduler");
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		ScheduledFuture<?> future = executor.scheduleAtFixedRate(job, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
		jobs.add(future);
		return future;
	}

	/** Stops one job scheduled by scheduleRepeating. */
	public static synchronized void cancel(ScheduledFuture<?> job) {
		if (job == null) {
			return;
		}
		job.cancel(false);
		jobs.remove(job);
	}

	/** Stops every scheduled job and the thread that runs them. */
	public static synchronized void cancelAll() {
		for (ScheduledFuture<?> job : jobs) {
			job.cancel(false);
		}
		jobs.clear();
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}
}
