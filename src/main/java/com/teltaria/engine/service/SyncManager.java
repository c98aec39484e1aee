/*
 * A process-wide singleton that tracks at most one running sync job as a SyncStatus, reports that
 * job's lifecycle to registered listeners, and enqueues the WorkManager requests that run the
 * jobs. startWork creates the status. setDescription and setProgress update it in place.
 * finishWork, reportError and notifyCancelled clear it, and isRunning and isRunningType read it.
 * Every status change and listener callback happens while the reentrant lock is held. All three
 * schedule methods enqueue under the unique name "SyncWork" with KEEP, so a new request is dropped
 * while earlier unfinished work with that name exists.
 */
package com.teltaria.engine.service;

import android.content.Context;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SyncManager
{
	/**
	 * Callbacks run synchronously on the calling thread with the manager's lock held, so an
	 * implementation that waits on another thread which itself calls into this manager would
	 * deadlock.
	 */
	public interface SyncListener
	{

		/**
		 * Receives the status current at registration time, which is null when no job is active.
		 */
		void onAttached(SyncStatus status);
		void onError(SyncType type, SurveyException exception);
		void onDescriptionChanged(SyncStatus status);
		void onProgressChanged(SyncStatus status);
		void onFinished(SyncType type, boolean success, String title);
		void onDetached();
		void onCancelled(SyncType type);
		void onStarted(SyncStatus status);
	}

	public enum SyncType
	{
		SyncSurveys,
		ManualUpload,
		AutoUpload
	}

	/**
	 * Listeners receive this same mutable object, so a reference they keep shows later progress
	 * and description changes. As a non-static inner class, each instance also holds a reference
	 * to the manager.
	 */
	public class SyncStatus
	{
		public int progressCurrent;
		public int progressMax;
		public String description;
		public SyncType type;

		public SyncStatus(SyncType type)
		{
			this.progressCurrent = 0;
			this.progressMax = 0;
			this.description = null;
			this.type = type;
		}
	}

	private SyncManager()
	{
		this.currentStatus = null;
		this.lock = new ReentrantLock();
		this.listeners = new ArrayList<>();
	}

	private static SyncManager instance;

	public static SyncManager getInstance()
	{
		if (instance == null)
			instance = new SyncManager();
		return instance;
	}

	private SyncStatus currentStatus;
	private ReentrantLock lock;
	private List<SyncListener> listeners;

	/**
	 * Registering the same listener twice is ignored, and onAttached is not called again.
	 */
	public void addListener(SyncListener listener)
	{
		lock.lock();
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
			try
			{
				listener.onAttached(currentStatus);
			}
			catch (Exception e)
			{
				SurveyLog.logException(SyncManager.class, e);
			}
		}
		lock.unlock();
	}
	
	/**
	 * Cancels by the unique work name shared by all scheduled requests. notifyCancelled takes the
	 * same lock again, which the reentrant lock allows from this thread.
	 */
	public void cancelWork(Context context)
	{
		lock.lock();
		try
		{
			WorkManager.getInstance(context).cancelUniqueWork("SyncWork");
			if (currentStatus != null)
				notifyCancelled(currentStatus.type);
			SurveyLog.logInfo(SyncManager.class, "Canceled work");
		}
		catch (Exception e)
		{
			SurveyLog.logException(SyncManager.class, e);
		}
		lock.unlock();
	}

	public boolean isRunning()
	{
		boolean running = false;
		lock.lock();
		if (currentStatus != null)
			running = true;
		lock.unlock();
		return running;
	}

	/**
	 * Returns false when idle, whatever type is asked for.
	 */
	public boolean isRunningType(SyncType type)
	{
		boolean running = false;
		lock.lock();
		if (currentStatus != null)
		{
			if (this.currentStatus.type == type)
				running = true;
		}
		lock.unlock();
		return running;
	}

	/**
	 * The status is cleared before listeners are called, so an exception from a listener cannot
	 * leave isRunning reporting true.
	 */
	public void finishWork(SyncType type, boolean success, String title)
	{
		lock.lock();
		try
		{
			this.currentStatus = null;
			for (SyncListener listener : this.listeners)
			{
				listener.onFinished(type, success, title);
			}
		}
		catch (Exception e)
		{
			SurveyLog.logException(SyncManager.class, e);
		}
		lock.unlock();
	}

	/**
	 * Ignored unless a job of the same type is active. For example, a description sent for
	 * ManualUpload while SyncSurveys runs changes nothing and notifies no one.
	 */
	public void setDescription(SyncType type, String description)
	{
		lock.lock();
		try
		{
			if (this.currentStatus != null && this.currentStatus.type == type)
			{
				this.currentStatus.description = description;
				for (SyncListener listener : this.listeners)
				{
					listener.onDescriptionChanged(this.currentStatus);
				}
			}
		}
		catch (Exception e)
		{
			SurveyLog.logException(SyncManager.class, e);
		}
		lock.unlock();
	}

	/**
	 * The exception is logged before listeners are told, and the job stops counting as running.
	 */
	public void reportError(SyncType type, SurveyException exception)
	{
		lock.lock();
		try
		{
			SurveyLog.logSurveyException(SyncManager.class, exception);
			this.currentStatus = null;
			for (SyncListener listener : this.listeners)
			{
				listener.onError(type, exception);
			}
		}
		catch (Exception e)
		{
			SurveyLog.logException(SyncManager.class, e);
		}
		lock.unlock();
	}


	/**
	 * The values are stored as given, with no range check, and only when the active job's type
	 * matches.
	 */
	public void setProgress(SyncType type, int progressCurrent, int progressMax)
	{
		lock.lock();
		try
		{
			if (this.currentStatus != null && this.currentStatus.type == type)
			{
				this.currentStatus.progressCurrent = progressCurrent;
				this.currentStatus.progressMax = progressMax;
				for (SyncListener listener : this.listeners)
				{
					listener.onProgressChanged(this.currentStatus);
				}
			}
		}
		catch (Exception e)
		{
			SurveyLog.logException(SyncManager.class, e);
		}
		lock.unlock();
	}

	/**
	 * Replaces any active status without sending finish or cancel events for the previous job.
	 */
	public void startWork(SyncType type)
	{
		lock.lock();
		try
		{
			this.currentStatus = new SyncStatus(type);
			for (SyncListener listener : this.listeners)
			{
				listener.onStarted(this.currentStatus);
			}
		}
		catch (Exception e)
		{
			SurveyLog.logException(SyncManager.class, e);
		}
		lock.unlock();
	}

	/**
	 * Sent by cancelWork only when a job was active; it can also be called directly, and it clears
	 * the status in either case.
	 */
	public void notifyCancelled(SyncType type)
	{
		lock.lock();
		try
		{
			this.currentStatus = null;
			for (SyncListener listener : this.listeners)
			{
				listener.onCancelled(type);
			}
		}
		catch (Exception e)
		{
			SurveyLog.logException(SyncManager.class, e);
		}
		lock.unlock();
	}

	/**
	 * Puts "AutoUpload" as false and passes the caller's fallback flag; scheduleUpload puts
	 * "AutoUpload" as true and sends no fallback key.
	 */
	public void scheduleAutoUpload(Context context, boolean fallback)
	{
		Data.Builder data;
		data = new Data.Builder();
		data.putBoolean("AutoUpload", false);
		data.putBoolean("Fallback", fallback);

		WorkRequest.Builder uploadBuilder;
		uploadBuilder = new OneTimeWorkRequest.Builder(SyncUploadWorkManager.class).setInputData(data.build()).addTag("SyncWork");
		// Expedited work is requested on API 31 and later; if the expedited quota is used up, the
		// request runs as ordinary work instead of failing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			uploadBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);

		OneTimeWorkRequest uploadRequest;
		uploadRequest = (OneTimeWorkRequest) uploadBuilder.build();
		WorkManager.getInstance(context).enqueueUniqueWork("SyncWork", ExistingWorkPolicy.KEEP, uploadRequest);
	}

	/**
	 * Sends no input data; only the worker class differs from the upload requests, and it shares
	 * their unique name, so at most one of them is queued at a time.
	 */
	public void scheduleSurveySync(Context context)
	{
		Constraints.Builder constraintBuilder;
		constraintBuilder = new Constraints.Builder();
		constraintBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
		// The constraints are built but not applied to the request
		constraintBuilder.build();

		WorkRequest.Builder syncBuilder;
		syncBuilder = new OneTimeWorkRequest.Builder(SyncSurveyWorkManager.class).addTag("SyncWork");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			syncBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);

		OneTimeWorkRequest syncRequest;
		syncRequest = (OneTimeWorkRequest) syncBuilder.build();
		WorkManager.getInstance(context).enqueueUniqueWork("SyncWork", ExistingWorkPolicy.KEEP, syncRequest);
	}

	public void scheduleUpload(Context context)
	{
		Data.Builder data;
		data = new Data.Builder();
		data.putBoolean("AutoUpload", true);

		WorkRequest.Builder uploadBuilder;
		uploadBuilder = new OneTimeWorkRequest.Builder(SyncUploadWorkManager.class).setInputData(data.build()).addTag("SyncWork");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			uploadBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);

		OneTimeWorkRequest uploadRequest;
		uploadRequest = (OneTimeWorkRequest) uploadBuilder.build();
		WorkManager.getInstance(context).enqueueUniqueWork("SyncWork", ExistingWorkPolicy.KEEP, uploadRequest);
	}

	/**
	 * onDetached is called only for a listener that was registered, so removing an unknown
	 * listener does nothing.
	 */
	public void removeListener(SyncListener actionSyncListener)
	{
		lock.lock();
		if (listeners.contains(actionSyncListener))
		{
			listeners.remove(actionSyncListener);
			try
			{
				actionSyncListener.onDetached();
			}
			catch (Exception e)
			{
				SurveyLog.logException(SyncManager.class, e);
			}
		}
		lock.unlock();
	}
}
