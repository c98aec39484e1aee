/*
 * Sets up the closing screen of a survey, whose layout and buttons depend on the survey's state.
 * onLoadContent reads the screen's rules and label, shows an optional image, then picks one of
 * three setups. A finished survey that is not running gets a next button that dismisses the dialog
 * and reacts to a four-second hold. A started survey gets a retake button plus an optional
 * auto-click, score dialog, send action or review action. Any other state shows only the
 * description. onStartScreen acts on flags set during loading, so it relies on onLoadContent
 * having run first, and onPause undoes its timer and dialog.
 */
package com.teltaria.engine.surveyscreen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import capture.CaptureListener;
import app.config.SurveyConfig;
import app.res.AppStrings;
import app.res.BoolIds;
import app.res.DimenIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.data.ImageResource;
import app.data.RuleStore;
import app.data.SurveyLoader;
import app.data.SurveyResultStore;
import app.dialog.DialogUtils;
import app.survey3.ImageLoader;
import app.task.EmailPdfTask;
import app.task.PdfExporter;
import app.task.SurveyTask;
import app.survey.ui.SurveyListView;

import com.teltaria.engine.activity.SurveyHost;
import com.teltaria.engine.widget.SurveyEngineButton;
import com.teltaria.engine.widget.ThemedAnswerTextView;

import survey.model.Attribute;
import survey.model.Question2;
import survey.model.SurveyEntry;
import survey.model.SurveySetting;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"ViewConstructor", "ClickableViewAccessibility"})
public class SurveyResultScreen extends BaseSurveyScreenView {
	// Set from the screen's rules in onLoadContent; when several rules share a kind, the last one
	// read wins.
	private Attribute staticImageItem;
	private Attribute imageAboveTextItem;
	private Attribute imageUrlItem;

	private LinearLayout buttonPanel;
	private SurveyEngineButton nextButton;

	private LinearLayout answerPanel;
	private ImageView answerImage;
	private LinearLayout actionPanel;
	private SurveyEngineButton actionButton;
	private ThemedAnswerTextView networkNotice;
	// Set in onLoadContent and read again by resultActionListener to choose between sending and
	// restarting.
	private boolean requiresNetwork = false;
	private boolean useEmail = false;

	private boolean hasScore = false;
	private String scoreTitle;
	private String scoreMessage;
	// Kept so that onPause can dismiss the dialog that onStartScreen shows.
	private AlertDialog scoreDialog = null;

	// Set during loading when auto restart is configured. onStartScreen then clicks the hidden
	// button after autoClickDelay milliseconds.
	private boolean autoClickPending = false;
	private Timer autoClickTimer = null;
	private int autoClickDelay = 2000;

	public SurveyResultScreen(Context context, Question2 screen, SurveyScreenHost host) {
		super(context, screen, host);
		setContentView(LayoutIds.resultScreenLayout);

		buttonPanel = (LinearLayout) findViewById(ResourceIds.buttonPanel);
		nextButton = (SurveyEngineButton) findViewById(ResourceIds.nextButton);
		answerPanel = (LinearLayout) findViewById(ResourceIds.answerPanel);
		answerImage = (ImageView) findViewById(ResourceIds.answerImage);
		actionPanel = (LinearLayout) findViewById(ResourceIds.actionPanel);
		actionButton = (SurveyEngineButton) findViewById(ResourceIds.actionButton);
		// Both views start hidden; onLoadContent shows them only for the URL link, the send action
		// or the review action.
		actionButton.setVisibility(View.GONE);
		networkNotice = (ThemedAnswerTextView) findViewById(ResourceIds.networkNotice);
		networkNotice.setVisibility(View.GONE);
	}

	@Override
	protected void clearViews() {
		answerImage = null;
		answerPanel = null;
		nextButton = null;
		buttonPanel = null;
		actionButton.setOnClickListener(null);
		resultActionListener = null;
		actionButton = null;
		networkNotice = null;
		actionPanel = null;
		pdfExporter = null;
	}

	@Override
	protected void onRefresh() {
	}

	@Override
	protected void onPrepare() {
	}

	@Override
	protected void onPause() {
		// Clears the navigation callback and stops the timer registered in onStartScreen, so that
		// a paused screen does not click itself.
		if (this.autoClickPending) {
			registerListener(null);
			if (autoClickTimer != null) {
				autoClickTimer.cancel();
				autoClickTimer = null;
			}
		}
		if (scoreDialog != null) {
			scoreDialog.dismiss();
		}
	}

	@SuppressLint("MissingPermission")
	@Override
	protected void onLoadContent() throws SurveyException {

		SurveyEntry survey = getSurvey();
		Question2 screen = getScreen();

		try {
			// A failure to read the rules returns early, leaving the label, image and buttons
			// unset.
			for (Attribute item : RuleStore.listRules(getContext(), screen)) {
				if (item.getKind() == Attribute.AttributeKind.ShowStaticImage) {
					staticImageItem = item;
				} else if (item.getKind() == Attribute.AttributeKind.DisplayImageAboveText) {
					imageAboveTextItem = item;
				} else if (item.getKind() == Attribute.AttributeKind.ImageURL) {
					imageUrlItem = item;
				}
			}
		} catch (SurveyException e) {
			return;
		}

		String overrideLabel = screen.getLabel();

		try {
			// Check for links and store in actionButton
			int startIndex = overrideLabel.indexOf('{');
			while (startIndex >= 0) {
				int endIndex = overrideLabel.indexOf('}', startIndex);
				if (endIndex > 0) {
					String featureString = overrideLabel.substring(startIndex + 1, endIndex);

					String[] features = featureString.split("\\|");
					if (features.length > 1) {
						String feature = features[0];
						if (feature.compareTo("URL") == 0) {
							actionPanel.removeView(actionButton);
							actionPanel.addView(actionButton, 1);
							actionButton.setVisibility(View.VISIBLE);
							actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(DimenIds.linkTextSize));
							linkUrl = features[1];
							// With only two parts, as in {URL|address}, the button shows no
							// caption.
							if (features.length >= 3) {
								actionButton.setText(features[2]);
							} else {
								actionButton.setText("");
							}
							actionButton.setOnClickListener(linkListener);
							overrideLabel = overrideLabel.replace("{" + featureString + "}", "");
						}
					}
				}
				startIndex = overrideLabel.indexOf('{', startIndex + 1);
			}
		} catch (Exception ex) {
			// A malformed label is only logged; any text already stripped before the failure stays
			// stripped.
			SurveyLog.logErrorThrowable(SurveyResultScreen.class, "Failed to parse feature string", ex);
		}

		setScreenText(overrideLabel);

		// The static image comes from the image URL rule, else from the screen's own image
		boolean hasImage = false;
		// The static image rule must be true. The picture then comes from the image URL rule if
		// one exists, otherwise from the screen's format.
		if (staticImageItem != null && staticImageItem.toBoolean()) {
			if (imageUrlItem != null) {
				String url = imageUrlItem.getRawValue();
				ImageResource imageResource = ImageLoader.getImage(getContext(), survey, url);
				// Both a missing image and a failed decode fall back to the placeholder. The
				// resource is released in either path once the drawable has been taken.
				if (imageResource == null) {
					answerImage.setImageResource(DrawableIds.placeholderImage);
				} else {
					try {
						answerImage.setImageDrawable(imageResource.getDrawable(getScreenDensityDpi()));
						imageResource.release();
					} catch (SurveyException se) {
						imageResource.release();
						answerImage.setImageResource(DrawableIds.placeholderImage);
					}
				}
				if (isLandscapeLayout()) {
					answerImage.setAdjustViewBounds(true);
				}
				answerPanel.setVisibility(View.VISIBLE);
				hasImage = true;
			} else if (screen.hasFormat()) {
				String imageName = screen.getFormat();
				ImageResource imageResource = ImageLoader.getImage(getContext(), survey, imageName);
				if (imageResource == null) {
					answerImage.setImageResource(DrawableIds.placeholderImage);
				} else {
					try {
						answerImage.setImageDrawable(imageResource.getDrawable(getScreenDensityDpi()));
						imageResource.release();
					} catch (SurveyException se) {
						imageResource.release();
						answerImage.setImageResource(DrawableIds.placeholderImage);
					}
				}
				if (isLandscapeLayout()) {
					answerImage.setAdjustViewBounds(true);
				}
				answerPanel.setVisibility(View.VISIBLE);
				hasImage = true;
			}

			if (this.imageAboveTextItem != null && imageAboveTextItem.toBoolean()) {
				setScreenTextMode(ScreenTextMode.AlignBottom);
			}
			// In portrait the text is capped at half the height, leaving room for the image.
			if (!isLandscapeLayout()) {
				setTextMaxHeightPercentage(50);
			}
		} else {
			answerPanel.setVisibility(View.GONE);
		}

		// Finished but no longer running: the button dismisses the dialog, and holding it also
		// starts the hold timer.
		if (isSurveyFinished() && !isSurveyRunning()) {
			buttonPanel.setVisibility(View.VISIBLE);
			nextButton.setText(AppStrings.getReplacedString(getContext(), StringIds.nextButtonLabel));
			nextButton.setOnClickListener(nextClickListener);
			nextButton.setLongClickable(true);
			nextButton.setOnTouchListener(holdTouchListener);

			if (getSurvey().isRequired()) {
				setHeaderText(AppStrings.getReplacedString(getContext(), StringIds.requiredHeader));
			} else if (!getSurvey().isEnabled()) {
				setHeaderText(AppStrings.getReplacedString(getContext(), StringIds.disabledHeader));
			} else {
				// Set header blank
				setHeaderText("");
			}

			setExtraView(nextButton);

			// Shows the screen's format image beside the text in landscape. Unlike the branch
			// above, a decode failure here is rethrown after release rather than replaced by the
			// placeholder.
			if (isLandscapeLayout() && screen.hasFormat()) {
				ImageResource imageResource = ImageLoader.getImage(getContext(), getSurvey(), screen.getFormat());
				if (imageResource != null) {
					try {
						answerImage.setImageDrawable(imageResource.getDrawable(getScreenDensityDpi()));
					} catch (SurveyException e) {
						imageResource.release();
						throw e;
					}
					imageResource.release();
					answerPanel.setVisibility(View.VISIBLE);

					// Adjust paddings between answer panel and content frame
					int padding = getResources().getDimensionPixelSize(DimenIds.contentPadding);
					// Only the left and right padding change; the top and bottom keep their
					// current values.
					getContentFrame().setPadding(padding, getContentFrame().getPaddingTop(), padding, getContentFrame().getPaddingBottom());
				}
			}
		} else if (isSurveyStarted()) {
			// Check whether the survey restarts automatically
			boolean cognitiveFlag = false;
			try {
				// A failure to read the setting is ignored, and the flag stays false.
				cognitiveFlag = SurveyConfig.isAutoRestartEnabled(getContext());
			} catch (SurveyException se) {
			}

			nextButton.setText(AppStrings.getReplacedString(getContext(), StringIds.retakeLabel));
			nextButton.setOnClickListener(retakeListener);
			nextButton.setSingleLine(false);

			// With auto restart the panel is hidden but keeps its space, and every send, score and
			// review option below is skipped.
			if (cognitiveFlag) {
				// The hidden button is clicked automatically once the screen has started
				autoClickPending = true;
				buttonPanel.setVisibility(View.INVISIBLE);
			} else {
				buttonPanel.setVisibility(View.VISIBLE);
				// After these steps requiresNetwork is true only when the survey is both ready and
				// pending, and useEmail is then true too.
				requiresNetwork = isSurveyReady();
				if (requiresNetwork) {
					useEmail = isSurveyPending();
					if (!useEmail) {
						requiresNetwork = false;
					}
				}

				// Survey score if survey setting says so
				SurveySetting scoreSetting = getSetting(getContext(), SurveySetting.Key.DisplaySurveyScore);
				if (scoreSetting != null && scoreSetting.getBooleanValue()) {
					hasScore = true;
					float score = 0;
					try {
						// If the score cannot be computed, it is logged and the value shown is 0.
						score = SurveyResultStore.computeScore(getContext(), getSurveyResult());
					} catch (SurveyException se) {
						SurveyLog.logSurveyException(SurveyResultScreen.class, se);
					}
					String scoreValue = null;
					// A whole number drops its fraction: 7.0 shows as "7", while 7.5 stays "7.5".
					// A message setting such as "You got {score}" then reads "You got 7".
					if (isWholeNumber(score)) {
						scoreValue = String.valueOf((int) score);
					} else {
						scoreValue = String.valueOf(score);
					}
					SurveySetting scoreTitleSetting = getSetting(getContext(), SurveySetting.Key.DisplaySurveyScoreTitle);
					if (scoreTitleSetting == null) {
						scoreTitle = "Total Score";
					} else {
						scoreTitle = scoreTitleSetting.getValue();
					}
					SurveySetting scoreMessageSetting = getSetting(getContext(), SurveySetting.Key.DisplaySurveyScoreMessage);
					if (scoreMessageSetting == null) {
						scoreMessage = "Total Score: " + scoreValue;
					} else {
						scoreMessage = scoreMessageSetting.getValue().replace("{score}", scoreValue);
					}
				}

				if (requiresNetwork) {
					actionPanel.setBackgroundResource(DrawableIds.actionBackground);
					actionButton.setVisibility(View.VISIBLE);
					actionButton.setText(getResources().getString(StringIds.sendLabel));
					actionButton.setOnClickListener(resultActionListener);
					networkNotice.setVisibility(View.VISIBLE);

					// Check for network availability
					ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					// A null or disconnected network counts as offline, including when the lookup
					// throws. Offline disables only the send button, and next stays usable.
					NetworkInfo ni = null;
					try {
						ni = cm.getActiveNetworkInfo();
					} catch (Exception e) {
					}

					if (ni != null && ni.isConnected()) {
						nextButton.setEnabled(true);
						actionButton.setEnabled(true);
						networkNotice.setText(getResources().getString(StringIds.networkOnlineNotice));
					} else {
						nextButton.setEnabled(true);
						actionButton.setEnabled(false);
						networkNotice.setText(getResources().getString(StringIds.networkOfflineNotice));
					}
				} else if (getResources().getBoolean(BoolIds.showReviewButton)) {
					actionPanel.setBackgroundResource(DrawableIds.actionBackground);
					actionButton.setVisibility(View.VISIBLE);
					actionButton.setText(StringIds.reviewLabel);
					actionButton.setEnabled(true);
					actionButton.setOnClickListener(reviewListener);
				}
			}

			setHeaderText("");
			setExtraView(nextButton);

			if (isLandscapeLayout() && screen.hasFormat()) {
				ImageResource imageResource = ImageLoader.getImage(getContext(), getSurvey(), screen.getFormat());
				if (imageResource != null) {
					try {
						answerImage.setImageDrawable(imageResource.getDrawable(getScreenDensityDpi()));
					} catch (SurveyException e) {
						imageResource.release();
						throw e;
					}
					imageResource.release();
					answerPanel.setVisibility(View.VISIBLE);

					// Adjust paddings between answer panel and content frame
					int padding = getResources().getDimensionPixelSize(DimenIds.contentPadding);
					getContentFrame().setPadding(padding, getContentFrame().getPaddingTop(), padding, getContentFrame().getPaddingBottom());
				}
			}
		} else {
			// For a survey that has not started, the content frame is hidden only when no image
			// was shown above.
			buttonPanel.setVisibility(View.GONE);
			setHeaderText(screen.getDescription());
			if (!hasImage) {
				hideContentFrame();
			}
		}
	}

	@Override
	protected void onStartScreen() {
		// The navigation callback does nothing with the actions it receives; onPause clears it
		// again by registering null. Any earlier timer is cancelled so that only one auto-click is
		// ever pending.
		if (autoClickPending) {
			registerListener(new SurveyHost.NavigationCallback() {
				@Override
				public void onNavigate(SurveyHost.NavigationAction action) {
				}
			});
			if (autoClickTimer != null) {
				autoClickTimer.cancel();
				autoClickTimer = null;
			}
			autoClickTimer = new Timer();
			autoClickTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Timer tasks run on the timer's own thread, so the click is posted to the
					// button to run on the UI thread.
					nextButton.post(new Runnable() {
						@Override
						public void run() {
							nextButton.performClick();
						}
					});
				}
			}, autoClickDelay);
		} else if (hasScore) {
			scoreDialog = DialogUtils.showAlert(getContext(), scoreTitle, scoreMessage);
		}
	}

	@Override
	protected void onStartAsync() {
	}

	// Compares the value with its floor, so 3.0 gives true and 3.25 gives false.
	private boolean isWholeNumber(float value) {
		return Math.floor(value) == value;
	}

	@Override
	protected void onFocusGained() {
	}

	@Override
	protected boolean isValid() {
		return true;
	}

	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissDialog();
		}
	};

	private boolean holdingTouch = false;
	// Replaced with a fresh timer on each press, because a cancelled Timer cannot schedule again.
	private Timer holdTimer = new Timer();

	private View.OnTouchListener holdTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_CANCEL:
				if (holdingTouch) {
					holdingTouch = false;
					holdTimer.cancel();
				}
				break;

			case MotionEvent.ACTION_DOWN: {
				holdingTouch = true;
				holdTimer = new Timer();
				// Fires after 4000 ms only if no up or cancel event has cleared holdingTouch in
				// the meantime.
				holdTimer.schedule(new TimerTask() {
					public void run() {
						if (holdingTouch) {
							// Next button has been held for more than 4 seconds
							updateHostState(false, false);
						}
					}
				}, 4000);
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (holdingTouch) {
					holdingTouch = false;
					holdTimer.cancel();
				}
				break;
			}
			}
			// Returning false leaves the event unconsumed, so a short tap still reaches the click
			// listener.
			return false;
		}
	};

	private View.OnClickListener retakeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			notifyStateChanged(true, false);
		}
	};

	private String linkUrl = null;

	private View.OnClickListener linkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (linkUrl != null) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
				launchActivity(i);
			}
		}
	};

	private View.OnClickListener resultActionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// While sending is needed, the result is saved and exported. When the survey is
			// pending, a PdfExporter reports to emailTaskListener; otherwise an EmailPdfTask
			// reports to pdfTaskListener. Without network use the button behaves like retake.
			if (requiresNetwork) {
				resumeHost();
				actionButton.setEnabled(false);
				SurveyResultStore.update(getContext(), getSurveyResult());
				if (useEmail) {
					pdfExporter = new PdfExporter(getContext(), getSurveyResult());
					pdfExporter.setListener(emailTaskListener);
					pdfExporter.start();
				} else {
					SurveyTask exporter = new EmailPdfTask(getContext(), getSurveyResult());
					exporter.setListener(pdfTaskListener);
					exporter.start();
				}
			} else {
				notifyStateChanged(true, false);
			}
		}
	};

	// Both failure callbacks re-enable the buttons so the user can try again, and success moves on
	// like retake.
	private SurveyTask.TaskListener pdfTaskListener = new SurveyTask.TaskListener() {
		@Override
		public void onFailure(SurveyTask task, String message) {
			DialogUtils.showMessage(getContext(), StringIds.exportErrorTitle, StringIds.exportErrorMessage);
			nextButton.setEnabled(true);
			actionButton.setEnabled(true);
		}

		@Override
		public void onException(SurveyTask task, SurveyException error) {
			DialogUtils.showMessage(getContext(), StringIds.exportErrorTitle, StringIds.exportErrorMessage);
			nextButton.setEnabled(true);
			actionButton.setEnabled(true);
		}

		@Override
		public void onSuccess(SurveyTask task, String message) {
			notifyStateChanged(true, false);
		}
	};

	private PdfExporter pdfExporter;
	private SurveyTask.TaskListener emailTaskListener = new SurveyTask.TaskListener() {
		@Override
		public void onSuccess(SurveyTask task, String message) {
			// If clearViews has already dropped the exporter, there is no file to share, so the
			// screen just moves on.
			if (pdfExporter == null) {
				notifyStateChanged(true, false);
				return;
			}

			File shareFile = pdfExporter.getFile();
			SurveyEntry surveyEntry;

			try {
				// The survey entry only supplies the title for the mail subject; if the lookup
				// fails, nothing is sent and the buttons stay as they are.
				surveyEntry = SurveyLoader.findById(getContext(), getSurveyResult().getSurveyId());
			} catch (SurveyException se) {
				se.printStackTrace();
				return;
			}

			// The file is shared through the FileProvider authority named by the string resource.
			// The read-grant flag lets the chosen mail app open it.
			Uri shareUri = FileProvider.getUriForFile(getContext(), getResources().getString(StringIds.fileProviderAuthority), shareFile);
			// Start an Intent to send an email
			// This intent does not contain any email address information, so
			// the user has to provide it.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("message/rfc822");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "FieldPoll survey result for " + surveyEntry.getTitle());
			sendIntent.putExtra(Intent.EXTRA_TEXT, "See PDF attachments");
			sendIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
			sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			try {
				// The chooser lets the user pick the mail app; when none is installed, a short
				// toast is shown instead.
				requestActivityResult(Intent.createChooser(sendIntent, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(SurveyTask task, String message) {
			DialogUtils.showMessage(getContext(), StringIds.exportErrorTitle, StringIds.exportErrorMessage);
			// Re-enable buttons
			if (nextButton != null && actionButton != null) {
				nextButton.setEnabled(true);
				actionButton.setEnabled(true);
			}
		}

		@Override
		public void onException(SurveyTask task, SurveyException error) {
			DialogUtils.showMessage(getContext(), StringIds.exportErrorTitle, StringIds.exportErrorMessage);
			// Re-enable buttons
			if (nextButton != null && actionButton != null) {
				nextButton.setEnabled(true);
				actionButton.setEnabled(true);
			}
		}
	};

	private SurveyListView reviewDialog = null;
	private View.OnClickListener reviewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both buttons stay disabled while the review is open. The view is built on first use
			// and saved results are shown in it.
			nextButton.setEnabled(false);
			actionButton.setEnabled(false);
			if (reviewDialog == null) {
				reviewDialog = new SurveyListView(getContext());
				reviewDialog.setOnResultReviewClosedListener(reviewClosedListener);
			}
			SurveyResultStore.update(getContext(), getSurveyResult());
			handleViewEvent(reviewDialog, reviewClosedCallback);
			reviewDialog.showSurveys(getSurveyResult());
		}
	};

	private CaptureListener reviewClosedCallback = new CaptureListener() {
		@Override
		public void onCancel() {
			// Cancelling restores the buttons and releases the view, so the next review builds a
			// new one. Unlike onClosed, it stays on this screen.
			handleViewEvent(null, null);
			nextButton.setEnabled(true);
			actionButton.setEnabled(true);
			reviewDialog.release();
			reviewDialog = null;
		}
	};

	private SurveyListView.ResultReviewClosedListener reviewClosedListener = new SurveyListView.ResultReviewClosedListener() {
		@Override
		public void onClosed(boolean fromScreen) {
			// Closing the review also releases its view and then moves the survey on in the same
			// way as retake.
			handleViewEvent(null, null);
			nextButton.setEnabled(true);
			actionButton.setEnabled(true);
			reviewDialog.release();
			reviewDialog = null;
			notifyStateChanged(true, false);
		}
	};
}
