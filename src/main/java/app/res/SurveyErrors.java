package app.res;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The application's errors: the error codes, the exception that carries them,
 * and the ways of showing an error to the user.
 */
public class SurveyErrors
{
	/**
	 * What kind of failure an exception reports.
	 */
	public enum ErrorCode
	{
		UNDEFINEDERROR("An unexpected error occurred"),
		NETWORKCOMMUNICATIONERROR("The server could not be reached or gave an invalid response"),
		NETWORKCONNECTIONERROR("There is no network connection"),
		SURVEYFATALERROR("The survey could not continue"),
		SURVEYSCREENLOADERROR("The survey screen could not be loaded"),
		SURVEYTECHNICALERROR("The survey has a technical problem"),
		DATABASEERROR("The database could not be opened"),
		DATABASEREADERROR("The database could not be read"),
		DATABASEWRITEERROR("The database could not be written"),
		PROVIDERREADERROR("The stored data could not be read");

		private final String description;

		ErrorCode(String description)
		{
			this.description = description;
		}

		public String getDescription()
		{
			return description;
		}
	}

	/**
	 * The application's exception: an error code with a message or the cause.
	 */
	public static class SurveyException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		private ErrorCode errorCode;

		public SurveyException(ErrorCode errorCode, Throwable details)
		{
			super(details == null ? null : details.toString(), details);
			this.errorCode = errorCode;
		}

		public SurveyException(ErrorCode errorCode, String message)
		{
			super(message);
			this.errorCode = errorCode;
		}

		public ErrorCode getErrorCode()
		{
			return errorCode;
		}

		public void setErrorCode(ErrorCode errorCode)
		{
			this.errorCode = errorCode;
		}

		/** The wrapped cause, or this exception when it has none. */
		public Throwable getDetails()
		{
			return getCause() != null ? getCause() : this;
		}

		/** The message to show the user. */
		public String getMessage(Context context)
		{
			String message = errorCode.getDescription() + ".";
			return getMessage() == null ? message : message + "\n" + getMessage();
		}

		/** The message with the error code, for reports and error dialogs. */
		public String describe(Context context)
		{
			return getMessage(context) + " (" + errorCode + ")";
		}
	}

	public static void showError(Context context, SurveyException exception)
	{
		showErrorDialog(context, exception, null);
	}

	public static void handle(Context context, SurveyException exception)
	{
		SurveyLog.logSurveyException(SurveyErrors.class, exception);
		showErrorDialog(context, exception, null);
	}

	/**
	 * Shows the error with a button that retries; the listener is called when it is pressed.
	 */
	public static void handleWithRetry(Context context, SurveyException exception, final View.OnClickListener retryListener)
	{
		SurveyLog.logSurveyException(SurveyErrors.class, exception);
		new AlertDialog.Builder(context)
				.setTitle(StringIds.error_title)
				.setMessage(exception.getMessage(context))
				.setPositiveButton(StringIds.positive_button, (dialog, which) -> retryListener.onClick(null))
				.setNegativeButton(StringIds.cancel, null)
				.show();
	}

	/**
	 * Shows the error in a dialog; the listener, if any, is called when it is closed.
	 */
	public static void showErrorDialog(Context context, SurveyException exception, final View.OnClickListener listener)
	{
		new AlertDialog.Builder(context)
				.setTitle(StringIds.error_title)
				.setMessage(exception.getMessage(context))
				.setCancelable(false)
				.setPositiveButton(StringIds.ok, (dialog, which) -> {
					if (listener != null)
					{
						listener.onClick(null);
					}
				})
				.show();
	}

	public static void showErrorScreen(Activity activity, SurveyException exception, View.OnClickListener listener)
	{
		showScreen(activity, StringIds.errorTitle, exception, listener);
	}

	public static void showFatalScreen(Activity activity, SurveyException exception, View.OnClickListener listener)
	{
		showScreen(activity, StringIds.fatalErrorTitle, exception, listener);
	}

	// Replaces the activity's content with the error and a close button.
	private static void showScreen(Activity activity, int titleId, SurveyException exception, View.OnClickListener listener)
	{
		SurveyLog.logSurveyException(SurveyErrors.class, exception);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		TextView title = new TextView(activity);
		title.setText(titleId);
		TextView message = new TextView(activity);
		message.setText(exception.describe(activity));
		Button close = new Button(activity);
		close.setText(StringIds.ok);
		close.setOnClickListener(listener);
		layout.addView(title);
		layout.addView(message);
		layout.addView(close);
		activity.setContentView(layout);
	}
}
