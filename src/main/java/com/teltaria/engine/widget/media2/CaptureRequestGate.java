/*
 * Runs one Job at a time on a new background thread. submit first calls acquire, which sets a busy
 * flag under a lock, waiting in up to ten 500 ms polls (about five seconds) for a running job to
 * finish before giving up and returning false. The worker executes the job, then calls back into
 * release to clear the flag, and only then runs the job's cleanup, so the next job can start while
 * cleanup is still in progress.
 */
package com.teltaria.engine.widget.media2;

import app.res.SurveyLog;

import java.util.concurrent.locks.ReentrantLock;

class CaptureRequestGate
{
    private boolean busy = false;
    
    private Thread thread = null;
    
    private GateWorker.Finished callback = new GateWorker.Finished()
	{
		@Override
		public void onFinished() 
		{
			release();
		}
	};
	
	private ReentrantLock lock = new ReentrantLock();

	static class GateWorker implements Runnable
	{
		interface Finished
		{
			public void onFinished();
		};
		
		private Job job;
		private Finished finished;
		
		public GateWorker(Job job, Finished finished)
		{
			this.job = job;
			this.finished = finished;
		}
		
		@Override
		public void run() 
		{
			try
			{
				job.execute();
			}
			catch (Exception e)
			{
				SurveyLog.logException(GateWorker.class, e);
			}
			
			if(finished != null)
			{
				finished.onFinished();
			}
			
			try
			{
				job.cleanup();
			}
			catch (Exception e)
			{
				SurveyLog.logException(GateWorker.class, e);
			}
		}
	}
	
	public static abstract class Job
	{
		public abstract void cleanup();
		public abstract void execute();
	}
	
	public CaptureRequestGate() 
	{

	}
	
	public void release()
	{
		ReentrantLock current = lock;
		if(current == null)
		{
			return;
		}
		// Takes the lock into a local copy first, so that after destroy has cleared the field,
		// release does nothing.
		current.lock();
		busy = false;
		current.unlock();
	}
	
	public boolean acquire()
	{
		boolean result = true;
		
		lock.lock();
		
		int sleepCount = 0;
		while(busy)
		{			
			if(sleepCount == 10)
			{
				SurveyLog.logError(CaptureRequestGate.class, "Timeout while requesting sync lock");
				result = false;
				break;
			}
			
			// The lock is dropped while sleeping so that release can clear busy; interrupts are
			// ignored and still count as one of the ten polls.
			lock.unlock();
			
			try 
			{
				Thread.sleep(500);
			} 
			catch (InterruptedException e){}
				
			sleepCount++;
			lock.lock();
		}
		
		if(result)
		{
			busy = true;
		}
		
		lock.unlock();
		
		return result;
	}
	
	public boolean submit(Job job)
	{
		if(acquire())
		{
			thread = new Thread(new GateWorker(job, callback));
			thread.start();
			return true;
		}
		
		return false;
	}
	
	public void destroy()
	{
		lock = null;
	}
}
