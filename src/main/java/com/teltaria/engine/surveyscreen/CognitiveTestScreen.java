/*
 * Shows a screen that starts an external cognitive test activity and keeps the text it returns as
 * this screen's answer. onLoadContent restores an earlier result from the response's first flagged
 * attachment. The start button's callback replaces that result with the "json" extra sent back by
 * the external activity, and onStartAsync writes it back as a text answer. All of these share the
 * cognitiveResult field: any non-empty value hides the start button, shows the done notice and
 * makes isValid pass.
 */
package com.teltaria.engine.surveyscreen;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.data.PhotoListFacade;
import app.dialog.DialogUtils;
import app.survey3.AnswerStore;

import com.teltaria.engine.activity.SurveyHost;
import com.teltaria.engine.widget.SurveyEngineButton;
import com.teltaria.engine.widget.ThemedAnswerTextView;

import survey.model.Attachment;
import survey.model.Question2;
import survey.model.Response;

public class CognitiveTestScreen extends BaseSurveyScreenView {
	/**
	 * Empty means no result yet. It is filled either from a stored attachment or from the external
	 * activity's reply.
	 */
	private String cognitiveResult = "";

	private LinearLayout buttonPanel;
	private SurveyEngineButton startButton;
	private ThemedAnswerTextView doneNotice;

	public CognitiveTestScreen(Context context, Question2 screen, SurveyScreenHost host) {
		super(context, screen, host);
		setContentView(LayoutIds.cognitiveScreenLayout);

		buttonPanel = (LinearLayout) findViewById(ResourceIds.cognitiveButtonPanel);
		startButton = (SurveyEngineButton) findViewById(ResourceIds.startButton);
		startButton.setOnClickListener(startTestListener);
		doneNotice = (ThemedAnswerTextView) findViewById(ResourceIds.doneNotice);
		// The notice stays hidden until onLoadContent or the activity callback finds a non-empty
		// result.
		doneNotice.setVisibility(View.GONE);
	}

	@Override
	protected void clearViews() {
		startButton.setOnClickListener(null);
		startTestListener = null;
		startButton = null;
		doneNotice = null;
		buttonPanel = null;
	}

	@Override
	protected void onRefresh() {
	}

	@Override
	protected void onPause() {
	}

	@Override
	protected void onPrepare() {
	}

	@Override
	protected void onLoadContent() throws SurveyException {
		getSurvey();
		Question2 screen = getScreen();

		// The prefix check ignores case, and the substring drops exactly its ten characters. For
		// example, a label "&Cognitive Memory" becomes " Memory" with the leading space kept. Only
		// such labels get the fixed button and notice texts.
		if (screen.getLabel().toLowerCase().startsWith("&cognitive")) {
			setScreenText(screen.getLabel().substring(10, screen.getLabel().length()));
			startButton.setText("Start Puzzles");
			doneNotice.setText("Please press Next to continue.");
		}

		Response currentResult = getResult(true);
		if (currentResult == null) {
			throw new SurveyException(ErrorCode.SURVEYSCREENLOADERROR, "Error in screen load. Screen has no result.");
		}

		// Only the first attachment in sorted order is read, and only when it is flagged;
		// otherwise the field keeps its current value.
		Attachment[] attachments = PhotoListFacade.listSorted(getContext(), currentResult, null);
		if (attachments != null && attachments.length > 0 && attachments[0].isFlagged()) {
			cognitiveResult = AnswerStore.getStringValue(getContext(), attachments[0]);
		}
		if (cognitiveResult != null && cognitiveResult.length() > 0) {
			startButton.setEnabled(false);
			startButton.setVisibility(View.GONE);
			doneNotice.setVisibility(View.VISIBLE);
		} else {
			startButton.setEnabled(true);
			startButton.setVisibility(View.VISIBLE);
			doneNotice.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStartAsync() throws SurveyException {
		// Nothing is written while no result exists, so an unfinished test leaves the stored
		// answer untouched.
		if (cognitiveResult != null && cognitiveResult.length() > 0) {
			Response currentResult = getResult(true);
			if (currentResult == null) {
				throw new SurveyException(ErrorCode.SURVEYTECHNICALERROR, "Error in screen save. Screen has no result.");
			}

			Attachment[] attachments = PhotoListFacade.listSorted(getContext(), currentResult, null);
			// With no attachment yet, a new text answer is created and the result counts as
			// changed. Otherwise the first attachment is updated in place, and it is marked
			// changed only when its stored value differs from cognitiveResult.
			if (attachments == null || attachments.length == 0) {
				setResultChanged(true);
				AnswerStore.createTextAnswer(getContext(), currentResult, null, null, true, cognitiveResult);
			} else {
				if (!AnswerStore.matches(attachments[0], null, null, true, cognitiveResult)) {
					setResultChanged(true);
				}
				AnswerStore.updateText(getContext(), attachments[0], null, null, true, cognitiveResult);
			}
		}
	}

	@Override
	protected void onStartScreen() {
	}

	@Override
	protected void onFocusGained() {
	}

	@Override
	protected boolean isValid() {
		return (cognitiveResult != null && cognitiveResult.length() > 0);
	}

	// Starts the external cognitive test app
	// It is assumed that this app is installed on the device
	// Its result comes back as a JSON document in the "json" extra
	private View.OnClickListener startTestListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Disabled before launching so a second tap cannot start the test twice; the callback
			// or the failure path enables it again.
			startButton.setEnabled(false);

			// Create the intent to start the activity
			Intent intent = new Intent();
			// The intent names the component explicitly by package and class, so it resolves only
			// to that one activity.
			intent.setClassName("edu.usc.projecttalent.cognitive", "edu.usc.projecttalent.cognitive.CMIntro");

			try {
				startActivityWithCallback(intent, new SurveyHost.ActivityResultCallback() {
					@Override
					public void onResult(int resultCode, Intent results) {
						// A reply without the extra leaves any earlier result in place, so the
						// button state set below reflects that earlier value.
						if (results != null && results.hasExtra("json")) {
							cognitiveResult = results.getStringExtra("json");
							SurveyLog.logDebug(CognitiveTestScreen.class, "Got result from intent " + cognitiveResult);
						}
						if (cognitiveResult != null && cognitiveResult.length() > 0) {
							startButton.setEnabled(false);
							startButton.setVisibility(View.GONE);
							doneNotice.setVisibility(View.VISIBLE);
						} else {
							startButton.setEnabled(true);
							startButton.setVisibility(View.VISIBLE);
							doneNotice.setVisibility(View.GONE);
						}
						// Re-checks the screen so that isValid sees the result just received.
						validateScreen();
					}
				});
			} catch (Exception ex) {
				// Any exception thrown while starting the activity lands here. The button is
				// enabled again so the user can retry.
				DialogUtils.showMessageText(getContext(), StringIds.cognitiveErrorTitle, "Failed to start the cognitive test.\n\nPlease check if the test application is installed on the device.");
				startButton.setEnabled(true);
			}
		}
	};
}
