package app.task;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.res.SurveyErrors.SurveyException;

/** Runs a task with a listener, as the app's views do, and keeps what the listener was told. */
class TaskOutcome implements SurveyTask.TaskListener
{
	String result;
	String message;
	SurveyException error;

	static TaskOutcome run(SurveyTask task) throws InterruptedException
	{
		TaskOutcome outcome = new TaskOutcome();
		task.setListener(outcome);
		task.start();
		long end = System.currentTimeMillis() + 60000;
		while (outcome.result == null && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return outcome;
	}

	@Override
	public void onSuccess(SurveyTask task, String message)
	{
		result = "success";
		this.message = message;
	}

	@Override
	public void onFailure(SurveyTask task, String message)
	{
		result = "failure";
		this.message = message;
	}

	@Override
	public void onException(SurveyTask task, SurveyException e)
	{
		result = "exception";
		error = e;
	}
}
