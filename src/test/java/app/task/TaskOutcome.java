package app.task;

import app.res.SurveyErrors.SurveyException;

import com.teltaria.engine.StartRunner;

/** Runs a task with a listener, as the app's views do, and keeps what the listener was told. */
public class TaskOutcome implements SurveyTask.TaskListener
{
	String result;
	String message;
	SurveyException error;

	public static TaskOutcome run(SurveyTask task) throws Exception
	{
		TaskOutcome outcome = new TaskOutcome();
		task.setListener(outcome);
		task.start();
		StartRunner.waitFor(() -> outcome.result != null, 60000);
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
