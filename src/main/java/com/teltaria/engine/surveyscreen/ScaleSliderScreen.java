/*
 * Shows one survey question as a slider whose range is always set to 0 to 100, with optional end
 * labels and an optional required-answer rule taken from the question's rules. Loading first puts
 * the slider at 50. It then restores a value from the first stored attachment or, failing that,
 * from a loaded choice's hint. If neither gives a value, a background thread pulses the slider's
 * alpha to draw attention. Moving the slider marks a value as set, stops the pulse and
 * revalidates, and on start the clamped value is saved as text, creating an answer when none is
 * stored.
 */
package com.teltaria.engine.surveyscreen;

import android.annotation.SuppressLint;
import android.content.Context;

import app.survey3.AnswerStore;
import com.teltaria.engine.widget.ThemedAnswerTextView;
import com.teltaria.engine.widget.ThemedSlider;
import app.data.PhotoListFacade;
import app.data.ResultLoader;
import app.data.RuleStore;
import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Choice;
import survey.model.Question2;
import survey.model.Response;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;

@SuppressLint("ViewConstructor")
public class ScaleSliderScreen extends BaseSurveyScreenView {

	private Attribute scaleMinLabel;
	private Attribute scaleMaxLabel;
	private Attribute minAnswersRule;
	
	/**
	 * Set once a value is restored or the slider reports a change; isValid and onStartAsync both
	 * depend on it, so an untouched slider is neither counted as answered nor saved.
	 */
	private boolean progressSaved = false;
	
	private ThemedSlider slider;
	private ThemedAnswerTextView minLabelView;
	private ThemedAnswerTextView maxLabelView;
	
	//animation vars
	private boolean fading = false;
	private boolean fadeThreadRunning = false;
	/**
	 * Sixteen alpha steps that dim from fully opaque 255 down to 51 and back, twice; each step is
	 * held for the time in fadeDurations at the same index.
	 */
	private static final int[] alphaLevels = new int[] {255,204,153,102,51,102,153,204
														,204,153,102,51,102,153,204,255};
	/**
	 * Milliseconds per alpha step, spent in 100 ms sleeps so a stop is seen within about 100 ms;
	 * one pass lasts 1000 + 14 * 100 + 1000 = 3400 ms.
	 */
	private static final int[] fadeDurations = new int[] {1000,100,100,100,100,100,100,100
														,100,100,100,100,100,100,100,1000};
	// Pulses the slider's alpha in a loop until the animation is stopped
	private Thread fadeThread = new Thread() {
		@Override
		public void run() {
			fadeThreadRunning = true;
			try {
				// The outer loop restarts the cycle at index 0 while fading stays true, so the
				// pulse repeats until stopped.
				while (true) {
					int count = 0;
					while (fading) {
						slider.setSliderAlpha(alphaLevels[count]);
						// A step is split into 100 ms sleeps with fading checked after each, e.g.
						// a 1000 ms step is ten sleeps.
						for (int i = 0; i < fadeDurations[count] / 100; i++) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException ex) {
							}
							if (!fading) {
								break;
							}
						}
						if (++count >= alphaLevels.length) {
							break;
						}
					}
					// Restores full opacity when stopped so the slider is not left dimmed partway
					// through a pulse.
					if (!fading) {
						slider.setSliderAlpha(255);
						break;
					}
				}
			} catch (Exception ex) {
			}
			fadeThreadRunning = false;
		}
	};
	private void startFadeAnimation() {
		// A Thread can be started only once, and this guard skips the call while the pulse is
		// already on or its thread is alive.
		if (fading || fadeThread.isAlive()) {
			return;
		}
		fading = true;
		fadeThread.start();
	}
	/**
	 * Clears the flag the pulse thread polls; with waitStop true it checks fadeThreadRunning every
	 * 100 ms for up to 100 tries, about 10 seconds, then returns regardless.
	 */
	private void stopFadeAnimation(boolean waitStop) {
		fading = false;
		if (!fadeThreadRunning) {
			return;
		}
		if (waitStop) {
			for (int i = 0; i < 100; i++) {
				if (!fadeThreadRunning) {
					return;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
			}
		}
	}
	
	
	@Override
	protected void clearViews() {
		// Waits for the pulse thread before the slider it still touches is released and dropped.
		stopFadeAnimation(true);
		fadeThread = null;
		maxLabelView = null;
		minLabelView = null;
		slider.setOnValueChangedListener(null);
		valueChangedListener = null;
		slider.release();
		slider = null;
	}
	
	private ThemedSlider.ValueChangedListener valueChangedListener = new ThemedSlider.ValueChangedListener() {
		@Override
		public void onValueChanged(int value) {
			// Any reported change counts as an answer, so the value will be written in
			// onStartAsync.
			progressSaved = true;
			stopFadeAnimation(false);
			validateScreen();
		}
	};
	
	public ScaleSliderScreen(Context context, Question2 screen, SurveyScreenHost host) {
		super(context, screen, host, true);
		setContentView(LayoutIds.SCALE_SLIDER_SCREEN);
		slider = (ThemedSlider) findViewById(ResourceIds.SLIDER);
		slider.setOnValueChangedListener(valueChangedListener);
		minLabelView = (ThemedAnswerTextView) findViewById(ResourceIds.MIN_LABEL);
		maxLabelView = (ThemedAnswerTextView) findViewById(ResourceIds.MAX_LABEL);
		if (isHighlightEnabled()) {
			minLabelView.setHighlighted(true);
			maxLabelView.setHighlighted(true);
		}
	}

	@Override
	protected boolean isValid() {
		// With no MinAnswers rule above zero the screen always passes; with one, it passes only
		// after a value was restored or changed.
		if ((minAnswersRule == null) || (minAnswersRule.toInt(0) <= 0)) {
			return true;
		}
		if (!progressSaved) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onFocusGained() {
	}

	@Override
	protected void onLoadContent() throws SurveyException {
		Question2 screen = getScreen();
		try {
			// Keeps the last rule of each kind; if listing fails, the method returns without
			// setting texts, labels or a value.
			Attribute[] rules = RuleStore.listRules(getContext(), screen);
			for (Attribute rule : rules) {
				if (rule.getKind() == Attribute.AttributeKind.ScaleMinLabel) {
					scaleMinLabel = rule;
				} else if (rule.getKind() == Attribute.AttributeKind.ScaleMaxLabel) {
					scaleMaxLabel = rule;
				} else if (rule.getKind() == Attribute.AttributeKind.MinAnswers) {
					minAnswersRule = rule;
				}
			}
		} catch (SurveyException ex) {
			return;
		}
		
		setScreenText(screen.getLabel());
		setHeaderText(screen.getDescription());
		setTextMaxHeightPercentage(50);
		if ((minAnswersRule != null) && (minAnswersRule.toInt(0) > 0)) {
			showRequiredIndicators();
		}
		String minLabel = (scaleMinLabel != null ? scaleMinLabel.getRawValue() : "");
		String maxLabel = (scaleMaxLabel != null ? scaleMaxLabel.getRawValue() : "");
		
		// The range does not come from the rules, and 50 is the position shown until a stored
		// value replaces it.
		slider.setMax(100);
		slider.setProgress(50);
		minLabelView.setText(minLabel);
		maxLabelView.setText(maxLabel);
		
		Response rs;
		Attachment[] attachments;
		Choice loadedValue = null;
		rs = getResult(true);
		if (rs == null) {
			throw new SurveyException(ErrorCode.SURVEYFATALERROR
					, "Failed to load result for screen.");
		}
		try {
			attachments = PhotoListFacade.listSorted(getContext(), rs, null);
		} catch (SurveyException ex) {
			throw new SurveyException(ErrorCode.SURVEYFATALERROR, ex);
		}
		if (isSurveyControllerReady()) {
			loadedValue = ResultLoader.loadChoice(getContext()
					, getResultBaseline(), screen.getTitle(), rs.getDuration());
		}
		// A stored attachment wins over the loaded choice; its integer value is read with 0 passed
		// as the default.
		if ((attachments != null) && (attachments.length > 0)) {
			progressSaved = true;
			slider.setProgress(AnswerStore.getIntValue(getContext(), attachments[0], 0));
		} else if (loadedValue != null) {
			try {
				// The hint must parse as an integer, e.g. "75"; anything else, including a null
				// hint, lands in the catch and starts the pulse instead.
				int progress = Integer.valueOf(loadedValue.getHint());
				progressSaved = true;
				slider.setProgress(progress);
			} catch (Exception ex) {
				startFadeAnimation();
			}
		} else {
			startFadeAnimation();
		}
	}

	@Override
	protected void onPause() {
		// Blocks until the pulse thread exits or the wait runs out.
		stopFadeAnimation(true);
	}

	@Override
	protected void onPrepare() {
	}

	@Override
	protected void onRefresh() {
	}

	@Override
	protected void onStartAsync() throws SurveyException {
		Response rs;
		Attachment[] attachments;
		// Nothing is written while no value was set, so any stored answer stays as it is.
		if (!progressSaved) {
			return;
		}
		rs = getResult(true);
		if (rs == null) {
			throw new SurveyException(ErrorCode.SURVEYFATALERROR
					, "Failed to load result for screen.");
		}
		try {
			attachments = PhotoListFacade.listSorted(getContext(), rs, null);
		} catch (SurveyException ex) {
			throw new SurveyException(ErrorCode.SURVEYFATALERROR, ex);
		}
		int progress = slider.getProgress();
		// Clamps to 0..100, e.g. 130 becomes 100 and -5 becomes 0.
		progress = (progress < 0 ? 0 : (progress > 100 ? 100 : progress));
		if ((attachments == null) || (attachments.length == 0)) {
			setResultChanged(true);
			AnswerStore.createTextAnswer(getContext(), rs, null, null, true, String.valueOf(progress));
		} else {
			// The stored answer is compared with the new text so the result is marked changed only
			// when they differ; the text is saved either way.
			boolean saveSuccess = AnswerStore.matches(attachments[0]
					, null, null, true, String.valueOf(progress));
			if (!saveSuccess) {
				setResultChanged(true);
			}
			AnswerStore.saveText(getContext(), attachments[0], null, null, true, String.valueOf(progress));
		}
	}

	@Override
	protected void onStartScreen() {
	}

}
