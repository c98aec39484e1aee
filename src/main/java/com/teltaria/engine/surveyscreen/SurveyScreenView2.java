/*
 * Shows one survey question as radio rows (when the maximum-answers property is 1), as checkbox
 * rows, or as a flow of image toggles, and writes each selection to the current result as the user
 * taps. onLoadContent reads the screen's attributes, loads and optionally shuffles the answers,
 * and restores earlier selections from stored flags or loaded results. It then builds the views,
 * and applyRules shows or hides answers by rule. The click listeners keep single-choice
 * exclusivity, the maximum count and the optional free-text other answer in step, and isValid
 * checks the minimum count and the other text. onStartAsync reconciles the button states with the
 * stored flags, and clearViews releases the views and properties.
 */
package com.teltaria.engine.surveyscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltaria.engine.widget.FlowLayout;
import com.teltaria.engine.widget.ImageToggleButton;
import com.teltaria.engine.widget.SurveyEngineEditText;
import com.teltaria.engine.widget.SurveyEngineTextView;
import com.teltaria.engine.widget.ThemedAnswerTextView;

import app.ui.DimensionUtils;
import app.ui.ThemeManager;
import app.data.AnswerFacade;
import app.data.ConditionEvaluator;
import app.data.ImageResource;
import app.data.ItemUpdater;
import app.data.PhotoListFacade;
import app.data.RuleStore;
import app.data.ResultLoader;
import app.dialog.DialogUtils;
import app.res.AnimIds;
import app.res.ColorIds;
import app.res.DimenIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors;
import app.res.SurveyLog;
import app.survey3.AnswerStore;
import app.survey3.ImageLoader;
import survey.model.Alert;
import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Choice;
import survey.model.Question2;
import survey.model.Response;
import survey.model.Sample;
import survey.model.SurveyEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * SurveyScreenView2 is a concrete implementation of the BaseSurveyScreenView class.
 * This view handles the display and the interaction with the two types of answers:
 * Checkboxes and radiobuttons. Radiobuttons are treated as SingeChoice questions and checkboxes
 * are treated as Multiplechoice questions.
 * 
 * Questions of to both types can have an (Other) option. This option will generate an extra textfield
 * where the user is able to enter additional information when the option is selected.   
 *
 */
@SuppressLint({ "ViewConstructor", "InflateParams" })
public class SurveyScreenView2 extends BaseSurveyScreenView {

	// Created in onLoadContent only when the selectable-images property is true and null in list
	// mode, so the helpers test that property before touching it.
	private FlowLayout imageContainer;
	// Holds one inflated row per answer and, when hasOtherInput is true, the other-input view as
	// its last child; each row carries its Sample and CompoundButton as tags.
	private LinearLayout answerContainer;
	private ThemedAnswerTextView titleTextView;
	
	// Inflated only when both the other-answer id and keyboard type properties are present; its
	// visibility marks whether the other answer is selected, and isBlocked and showKeyboard read
	// it.
	private View otherInputView = null;
	private SurveyEngineEditText otherEditText;
	private SurveyEngineTextView errorText;
	
	// Button of the row whose answer id equals the other-answer id; saveAnswer compares against it
	// to also store the numeric value.
	private CompoundButton otherAnswerButton = null;
	
	// Set in onLoadContent when the maximum-answers property equals 1; selects radio rows and
	// exclusive selection.
	private boolean singleChoice = false;
	private boolean initialized = false;
	private boolean hasOtherInput = false;
	// Set by onHidden so that the next failed isValid for an empty other field writes the regex
	// fail message once, then reset.
	private boolean errorShown = false;

	private Thread flashThread;
	// Maps each answer's getRecordedAt value to its row or toggle so rules can show or hide
	// answers by id.
	private Map<Long, View> answerViews;

	private Attribute randomOrderProperty;
	private Attribute minAnswersProperty;
	private Attribute maxAnswersProperty;
	private Attribute otherAnswerIdProperty;
	private Attribute otherDeSelectAllProperty;
	private Attribute selectableImagesProperty;
	private Attribute showLabelsProperty;
	private Attribute keyboardTypeProperty;
	private Attribute regExProperty;
	private Attribute regExFailMessageProperty;
	private Attribute smallImagesProperty;
	// Title of the other answer, used in the other-required message; empty when no answer matches
	// the other id.
	private String otherAnswerLabel;
	
	// Shared between the flash thread and the UI runnables it posts; stepped from 255 toward 0 and
	// back.
	private int backgroundAlpha;
	// Prevents a second flash while one runs; onStartAsync also waits on it.
	private boolean flashing;
	private ScrollView scrollView;
	
	// Rows disable their own button (setClickable false), so this listener computes the new state
	// as the opposite of the current one and applies it by hand.
	private View.OnClickListener answerClickListener = new View.OnClickListener(){
		public void onClick(View view) {
			SurveyLog.logDebug(SurveyScreenView2.class, "Answer onClick");
			// Removes any flash background left by onHidden.
			answerContainer.setBackgroundDrawable(null);
			CompoundButton button = (CompoundButton)view.getTag(ResourceIds.answerButtonTag);
			Sample answer = (Sample)view.getTag(ResourceIds.answerTag);
			long answerId = answer.getRecordedAt();
			SurveyLog.logDebug(SurveyScreenView2.class, "Answer onClick answerId" + answerId);
			boolean flag = !button.isChecked();
			
			// The other answer is identified by comparing getRecordedAt with the other-answer id
			// property read as an int with default 0.
			boolean isOtherAnswer = false;
			if (otherAnswerIdProperty != null && 
				answer.getRecordedAt() == otherAnswerIdProperty.toInt(0)) isOtherAnswer = true;
			
			// In single choice, tapping a checked row sets flag to false and unchecks it, so the
			// question can end with no answer; tapping an unchecked row checks it. Either way all
			// other rows are unchecked afterwards, which also hides the other input if its row was
			// checked.
			if (singleChoice == true && isOtherAnswer == false){
				//Single choice and not an other answer
				boolean modified = setAnswerChecked(button, answer, flag);
				//Always uncheck other answers (also if there was no change)
				uncheckOtherAnswers(view);
				triggerAutomation();
				// Rules run only when the button state actually changed, so re-tapping a row whose
				// state already matches does not repeat rule messages.
				if (modified) applyRulesForAnswer(answer);
			}
			else if (singleChoice == true && isOtherAnswer == true){
				//Single choice and other answer
				if (flag == true){
					boolean modified = setAnswerChecked(button, answer, true);
					uncheckOtherAnswers(view);
					// The input is made visible before showKeyboard is called because the
					// overridden showKeyboard does nothing while the input is hidden.
					if (hasOtherInput == true){
						otherInputView.setVisibility(View.VISIBLE);
						otherInputView.requestFocus();
						showKeyboard(otherEditText);
					}
					notifyHostActive();
					if (modified) applyRulesForAnswer(answer);
				}
				else {
					boolean modified = setAnswerChecked(button, answer, false);
					uncheckOtherAnswers(view);
					if (hasOtherInput == true){
						otherInputView.setVisibility(View.GONE);
						onInputHidden();
					}
					closeHostScreen();
					if (modified) applyRulesForAnswer(answer);
				}			
			}
			else if (singleChoice == false && isOtherAnswer == true){
				//Multiple choice and other answer
				if (flag == true){
					boolean modified = setAnswerChecked(button, answer, true);
					//Only de-select previous flags when set
					if (otherDeSelectAllProperty != null && otherDeSelectAllProperty.toBoolean() == true){
						uncheckOtherAnswers(view);
					}
					if (hasOtherInput == true){
						otherInputView.setVisibility(View.VISIBLE);
						otherInputView.requestFocus();
						showKeyboard(otherEditText);
					}
					notifyHostActive();
					if (modified) applyRulesForAnswer(answer);
				}
				else {
					boolean modified = setAnswerChecked(button, answer, false);
					if (hasOtherInput == true){
						otherInputView.setVisibility(View.GONE);
						onInputHidden();
					}
					closeHostScreen();
					if (modified) applyRulesForAnswer(answer);
				}
			}
			else {
				//Multiple choice and not an other answer
				if (flag == true){
					// Example: with a maximum of 3 and three rows checked, getCheckedCount()
					// equals 3, so a fourth tap shows the message and leaves the row unchecked. A
					// maximum of 0 or less means no limit.
					if (maxAnswersProperty != null && 
						maxAnswersProperty.toInt(0) > 0 &&
						getCheckedCount() == maxAnswersProperty.toInt(0)){
						showMaxAnswersMessage();
					}
					else {
						// With de-select-all on, a regular answer cannot be added while the other
						// answer is selected, detected either by the visible input or by the other
						// button's state; the message is shown instead.
						if (hasOtherInput &&
							otherDeSelectAllProperty != null && 
							otherDeSelectAllProperty.toBoolean() == true && 
							otherInputView.getVisibility() == View.VISIBLE)
						{
							showOtherRequiredMessage();
						}
						else {
							if (otherDeSelectAllProperty != null && otherDeSelectAllProperty.toBoolean() == true &&
								otherAnswerButton != null && otherAnswerButton.isChecked())
							{
								showOtherRequiredMessage();
							}
							else {	
								boolean modified = setAnswerChecked(button, answer, true);
								if (modified) applyRulesForAnswer(answer);
							}
						}
					}
				}
				else {
					// Unchecking a regular multiple-choice answer is accepted without conditions
					// and does not run rules for it.
					setAnswerChecked(button, answer, false);
				}
			}
			// Each branch ends here, so the host sees the new validity even when a message refused
			// the tap.
			validateScreen();
		}
	};
	
	// Image toggles change their own checked state, so the state read here is treated as the new
	// selection and saved before any correction.
	private View.OnClickListener imageClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			imageContainer.setBackgroundDrawable(null);
			ImageToggleButton button = (ImageToggleButton)v;
			Sample answer = (Sample)v.getTag(ResourceIds.answerTag);
			boolean checked = button.isChecked();
			saveAnswer(button, answer, checked);
			if (singleChoice == true){
				if (checked == false){
					// In single choice, unchecking the tapped image runs uncheckAllAnswers, which
					// stores false for every image; checking it clears all others.
					uncheckAllAnswers();
				}
				else {
					uncheckOtherAnswers(v);
				}
			}
			else {
				if (checked == true){
					// Here the count already includes the tapped image, so the test is
					// greater-than: with a maximum of 3 the fourth image makes the count 4, shows
					// the message and is unchecked and stored as false again.
					if (maxAnswersProperty != null && maxAnswersProperty.toInt(0) > 0 &&
						getCheckedCount() > maxAnswersProperty.toInt(0))
					{
						showMaxAnswersMessage();
						setAnswerChecked(button, answer, false);
					}
				}
			}
			// Unlike the row listener, image taps do not run applyRulesForAnswer.
			triggerAutomation();
			validateScreen();
		}
	};

	// Returning true for IME_ACTION_DONE tells the framework the action was handled, so the Done
	// key has no further default effect; other actions are left to the framework.
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener(){
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			//Consume the done action
			return actionId == EditorInfo.IME_ACTION_DONE;
		} 
	};
	
	/**
	 * textWatcher which receives any change in the Other textEdit text
	 */
	private TextWatcher otherTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        // Each text change in the other field revalidates the screen, so validity follows the text
        // as it is typed.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	validateScreen();
			closeHostScreen();
        }
    };

	private boolean imagesLoading = false;
	private boolean loadCancelled = false;
	// Runs on a worker thread started by onStartScreen; imagesLoading and loadCancelled are its
	// only coordination with onPause and clearViews, checked before, during and after each image
	// so a cancelled screen stops early.
	private Runnable imageLoader = new Runnable(){
		public void run() {
			if (imagesLoading == false) return;
			if (imageContainer == null) return;
			int childs = imageContainer.getChildCount();
			SurveyEntry survey = getSurvey();
			for(int i= 0; i < childs; i++){
				if (loadCancelled == true) return;
				// Each image is wrapped on its own, so a failure skips that toggle and the loop
				// continues with the next.
				try {
					if (imageContainer == null) return;
					final ImageToggleButton toggle = (ImageToggleButton)imageContainer.getChildAt(i);
					Sample answer = (Sample)toggle.getTag(ResourceIds.answerTag);
					
					ImageResource asset = null;
					try {
						// Images are scaled to 140 by 140 when the small-images property is true,
						// otherwise 200 by 200; a SurveyException leaves asset null and the toggle
						// gets no image.
						if (smallImagesProperty != null && smallImagesProperty.toBoolean()){
							asset = ImageLoader.getScaledImage(getContext(), survey, answer.getNote(), 140, 140);
						}
						else {
							asset = ImageLoader.getScaledImage(getContext(), survey, answer.getNote(), 200, 200);
						}
					}
					catch (SurveyErrors.SurveyException e){}
					if (loadCancelled == true) return;
					
					if (asset != null){
						final ImageResource loaded_asset = asset;
						// View changes must happen on the UI thread, so the bitmap is handed over
						// through the toggle's message queue and cancellation is checked again
						// when it runs.
						toggle.postDelayed(new Runnable() {
							public void run() {
								if (loadCancelled == true) return;
								try { 
									//Fail safe for broken images
									toggle.setImageResourceBitmap(loaded_asset);
									toggle.loadImage();
								}
								catch (Exception e){}
							}
						}, 1);
					}
				}	
				catch (Exception e){}	
			}
			// Reached only when the loop ends without cancellation.
			imagesLoading = false;
		}
	};	
	
	/**
	 * Creates a new instance of the SurveyScreenView2 class
	 */
	
	public SurveyScreenView2(Context context, Question2  screen, SurveyScreenHost screenHost) {
		super(context, screen, screenHost);
		// The inflated layout supplies the scroll view, answer container and title; the image
		// container is not part of it and is created in onLoadContent.
		setContentView(LayoutIds.selectScreen);

		scrollView = (ScrollView)findViewById(ResourceIds.selectScrollView);
		answerContainer = (LinearLayout)findViewById(ResourceIds.selectAnswerContainer);
		// Scrollbars stay visible instead of fading out after scrolling.
		scrollView.setScrollbarFadingEnabled(false);

		titleTextView = (ThemedAnswerTextView)findViewById(ResourceIds.selectTitleText);
		if (isHighlightEnabled() == true) titleTextView.setHighlighted(true);
	}
	
	// Writes the selection flag for one answer to the current result and, for the other-answer
	// button, also stores or clears the numeric value. A null answer is ignored and storage errors
	// are logged, not thrown.
	private void saveAnswer(CompoundButton button, Sample answer, boolean checked){
		if (answer == null) return;
		if (checked == false){
			try {
				ItemUpdater.updateFlag(getContext(), getResult(true), null, answer, false);
				if (button == otherAnswerButton) saveNumericAnswer(answer, false);
			}
			catch (SurveyErrors.SurveyException e){
				SurveyLog.logSurveyException(SurveyScreenView2.class, e);
			}
		}
		else {
			try {
				ItemUpdater.updateFlag(getContext(), getResult(true), null, answer, true);
				if (button == otherAnswerButton) saveNumericAnswer(answer, true);
			}
			catch (SurveyErrors.SurveyException e){
				SurveyLog.logSurveyException(SurveyScreenView2.class, e);
			}
		}
	}
	
	// Applies a state to a button and stores it; storing happens even when the button already has
	// the state, and the return value tells callers whether the visible state changed, which
	// decides whether rules run.
	private boolean setAnswerChecked(CompoundButton button, Sample answer, boolean checked){
		if (button.isChecked() != checked){
			button.setChecked(checked);
			saveAnswer(button, answer, checked);
			return true;
		}
		saveAnswer(button, answer, checked);
		return false;
	}
	
	// Only for a numeric keyboard type: parses the current other text with Long.valueOf and stores
	// it, or stores null when unchecked or empty. Text such as "12a" or a value beyond the long
	// range throws NumberFormatException, which is logged and nothing is stored by this call.
	private void saveNumericAnswer(Sample answer, boolean checked){
		if (keyboardTypeProperty != null && keyboardTypeProperty.toInputKind() == Attribute.InputKind.Numeric){
			try {
				if (checked == true && otherEditText.getText().length() > 0){
					Long answerLong = Long.valueOf(otherEditText.getText().toString());
					ItemUpdater.updateLongByAccount(getContext(), getResult(true), answer, answerLong);
				}
				else {
					ItemUpdater.updateLongByAccount(getContext(), getResult(true), answer, null);
				}
			}
			catch (NumberFormatException e){
				SurveyLog.logException(SurveyScreenView2.class, e);
			}
			catch (SurveyErrors.SurveyException e){
				SurveyLog.logSurveyException(SurveyScreenView2.class, e);
			}
		}
	}

	// Same as saveNumericAnswer but takes the text as an argument; onLoadContent uses it while
	// restoring a prefilled other answer, before the edit field exists.
	private void saveNumericText(Sample answer, boolean checked, String text){
		if (keyboardTypeProperty != null && keyboardTypeProperty.toInputKind() == Attribute.InputKind.Numeric){
			try {
				if (checked == true && text != null && text.length() > 0){
					Long answerLong = Long.valueOf(text);
					ItemUpdater.updateLongByAccount(getContext(), getResult(true), answer, answerLong);
				}
				else {
					ItemUpdater.updateLongByAccount(getContext(), getResult(true), answer, null);
				}
			}
			catch (NumberFormatException e){
				SurveyLog.logException(SurveyScreenView2.class, e);
			}
			catch (SurveyErrors.SurveyException e){
				SurveyLog.logSurveyException(SurveyScreenView2.class, e);
			}
		}
	}
	
	
	// The score is the sum of the accuracy values of all checked answers, passed to
	// setCurrentScore.
	private void updateScore(){
		float score = calculateScore();
		setCurrentScore(score);
	}
	
	// Pattern.matches must match the whole text: with the pattern \d+ the text 12 passes and 12a
	// fails. Without a regex property, or when compiling or matching throws, the input counts as
	// valid.
	private boolean isOtherInputValid(){
		if (regExProperty == null) return true;
		boolean matches = true;
		String pattern = regExProperty.getRawValue();
		try {
			matches = Pattern.matches(pattern, otherEditText.getText());
		}
		catch (Exception e){}
		return matches;
	}
	
	// Counts checked images or checked rows; the other-input view is skipped because it carries no
	// button tag.
	private int getCheckedCount(){
		int childs;
		int counter = 0;
		if (selectableImagesProperty != null && selectableImagesProperty.toBoolean() == true){
			childs = imageContainer.getChildCount();
			for(int i = 0; i < childs; i++){
				ImageToggleButton button = (ImageToggleButton)imageContainer.getChildAt(i);
				if (button.isChecked()) counter++;
			}
		}
		else {
			childs = answerContainer.getChildCount();
			for(int i = 0; i < childs; i++){
				View view = answerContainer.getChildAt(i);
				if (hasOtherInput == true && view == otherInputView) continue;
				CompoundButton button = (CompoundButton)view.getTag(ResourceIds.answerButtonTag);
				if (button.isChecked()) counter++;
			}
		}
		return counter;
	}
	
	// Example: checked answers with accuracy 1.5 and 2 give 3.5; unchecked answers add nothing.
	private float calculateScore(){
		float score = 0;
		int childs;
		
		if (selectableImagesProperty != null && selectableImagesProperty.toBoolean() == true){
			childs = imageContainer.getChildCount();
			for(int i = 0; i < childs; i++){
				View tmpView = imageContainer.getChildAt(i);
				ImageToggleButton button = (ImageToggleButton)tmpView;
				if (button.isChecked()){
					Sample answer = (Sample)tmpView.getTag(ResourceIds.answerTag);
					score += answer.getAccuracy();
				}
			}
		}
		else {
			childs = answerContainer.getChildCount();
			for(int i = 0; i < childs; i++){
				View tmpView = answerContainer.getChildAt(i);
				if (hasOtherInput == true && tmpView == otherInputView) continue;
				CompoundButton button = (CompoundButton)tmpView.getTag(ResourceIds.answerButtonTag);
				if (button.isChecked()){
					Sample answer = (Sample)tmpView.getTag(ResourceIds.answerTag);
					score += answer.getAccuracy();
				}
			}
		}
		return score;
	}
	
	// Unchecks and stores false for each answer whose view is GONE, so answers hidden by rules do
	// not stay selected; visible answers are left alone. In list mode the other-input view is
	// skipped because it has no button tag.
	private void clearHiddenAnswers(){
		int childs;
		if (selectableImagesProperty != null && selectableImagesProperty.toBoolean() == true){
			childs = imageContainer.getChildCount();
			for(int i = 0; i < childs; i++){
				View tmpView = imageContainer.getChildAt(i);
				if (tmpView.getVisibility() != View.GONE) {
					continue;
				}
				ImageToggleButton button = (ImageToggleButton)tmpView;
				if (button.isChecked()){
					Sample answer = (Sample)tmpView.getTag(ResourceIds.answerTag);
					button.setChecked(false);
					try {
						ItemUpdater.updateFlag(getContext(), getResult(true), null, answer, false);
					}
					catch (SurveyErrors.SurveyException e){
						SurveyLog.logSurveyException(SurveyScreenView2.class, e);
					}
				}
			}
		}
		else {
			childs = answerContainer.getChildCount();
			for(int i = 0; i < childs; i++){
				View tmpView = answerContainer.getChildAt(i);
				if (tmpView.getVisibility() != View.GONE) {
					continue;
				}
				if (hasOtherInput == true && tmpView == otherInputView) continue;
				CompoundButton button = (CompoundButton)tmpView.getTag(ResourceIds.answerButtonTag);
				if (button.isChecked()){
					Sample answer = (Sample)tmpView.getTag(ResourceIds.answerTag);
					button.setChecked(false);
					try {
						ItemUpdater.updateFlag(getContext(), getResult(true), null, answer, false);
					}
					catch (SurveyErrors.SurveyException e){
						SurveyLog.logSurveyException(SurveyScreenView2.class, e);
					}
				}
			}
		}
	}

	/**
	 * Unchecks all answers in the container (used with SingleChoice)
	 */
	
	private void uncheckAllAnswers(){
		// In list mode the other input is hidden for the other-answer row even when that row was
		// already unchecked, so no stale input stays visible.
		int childs;
		if (selectableImagesProperty != null && selectableImagesProperty.toBoolean() == true){
			childs = imageContainer.getChildCount();
			for(int i= 0; i < childs; i++){
				View view = imageContainer.getChildAt(i);
				Sample answer = (Sample)view.getTag(ResourceIds.answerTag);
				setAnswerChecked((CompoundButton)view, answer, false);
			}
		}
		else {
			childs = answerContainer.getChildCount();
			for(int i= 0; i < childs; i++){
				View view = answerContainer.getChildAt(i);
				if (hasOtherInput == true && view == otherInputView) continue;
				CompoundButton button = (CompoundButton)view.getTag(ResourceIds.answerButtonTag);
				Sample answer = (Sample)view.getTag(ResourceIds.answerTag);
				setAnswerChecked(button, answer, false);
				//Even if the answer was already unchecked a hidden other answer must be hidden as wel
				if (otherAnswerIdProperty == null || hasOtherInput == false) continue;
				if (answer.getRecordedAt() != otherAnswerIdProperty.toInt(0)) continue;
				otherInputView.setVisibility(View.GONE);
				super.onInputHidden();
			}
		}
	}
	
	// Same as uncheckAllAnswers but leaves checkedView as it is; checkedView is the tapped row or
	// image, compared by reference.
	private void uncheckOtherAnswers(View checkedView){
		int childs;
		
		if (selectableImagesProperty != null && selectableImagesProperty.toBoolean() == true){
			childs = imageContainer.getChildCount();
			for(int i= 0; i < childs; i++){
				View view = imageContainer.getChildAt(i);
				if (view == checkedView) continue;
				Sample answer = (Sample)view.getTag(ResourceIds.answerTag);
				setAnswerChecked((CompoundButton)view, answer, false);
			}
		}
		else {
			childs = answerContainer.getChildCount();
			for(int i= 0; i < childs; i++){
				View view = answerContainer.getChildAt(i);
				if (hasOtherInput == true && view == otherInputView) continue;
				//Don't uncheck the own view....
				if (view == checkedView) continue;
				CompoundButton button = (CompoundButton)view.getTag(ResourceIds.answerButtonTag);
				Sample answer = (Sample)view.getTag(ResourceIds.answerTag);
				setAnswerChecked(button, answer, false);
				//Even if the answer was already unchecked a hidden other answer must be hidden as wel
				if (otherAnswerIdProperty == null || hasOtherInput == false) continue;
				if (answer.getRecordedAt() != otherAnswerIdProperty.toInt(0)) continue;
				otherInputView.setVisibility(View.GONE);
				super.onInputHidden();
			}
		}
	}
	
	// Ids without a view, such as the other answer in image mode, which gets no toggle, are
	// ignored. Hiding the other answer also hides its input but unchecks nothing;
	// clearHiddenAnswers does that.
	private void hideAnswer(long answerId){
		if (answerViews.containsKey(answerId) == true){
			answerViews.get(answerId).setVisibility(View.GONE);
			//When an other answer was hidden we also hide the other input
			if (otherAnswerIdProperty != null && hasOtherInput == true && answerId == otherAnswerIdProperty.toInt(0)){
				otherInputView.setVisibility(View.GONE);
				super.onInputHidden();
			}
		}
	}

	// Lists the rules whose condition involves this answer and runs each one that matches the
	// current result; runRule only acts on message-box rules. A storage error stops the remaining
	// rules.
	private void applyRulesForAnswer(Sample answer){
		List<Alert> rules;
		try {
			rules = ConditionEvaluator.listByCondition(getContext(), getScreen(), null, answer);
		}
		catch (SurveyErrors.SurveyException e){
			SurveyLog.logSurveyException(SurveyScreenView2.class, e);
			return;
		}
		int ruleCount = rules.size();
		SurveyLog.logDebug(SurveyScreenView2.class, "Got " + ruleCount + " rules for answer");
		for(Alert rule : rules){
			try {
				if (ConditionEvaluator.matchesEvent(getContext(), rule, getResult(true)) == true){
					long ruleId = rule.getAlertId();
					SurveyLog.logDebug(SurveyScreenView2.class, "Rule " + ruleId + " is valid for answer");
					
					runRule(rule);
				}
				else {
					long ruleId = rule.getAlertId();
					SurveyLog.logDebug(SurveyScreenView2.class, "Rule " + ruleId + " is invalid for answer");
				}
			}
			catch (SurveyErrors.SurveyException e){
				SurveyLog.logSurveyException(SurveyScreenView2.class, e);
				break;
			}
		}
	}
	
	// Re-evaluates each rule that targets an answer (getEndId not null): a matching HIDE rule
	// hides its target and a matching SHOW rule shows it, while a non-matching rule does the
	// reverse. Example: a SHOW rule whose condition is false hides its answer. Rules apply in list
	// order, so a later rule on the same answer wins. An error ends the method before
	// clearHiddenAnswers.
	private void applyRules(){
		List<Alert> rules;
		try {
			rules = ConditionEvaluator.listAll(getContext(), getScreen());	
		}
		catch (SurveyErrors.SurveyException e){
			SurveyLog.logSurveyException(SurveyScreenView2.class, e);
			return;
		}
		
		for(Alert rule : rules){
			if (rule.getEndId() == null) continue;
			try {
				if (ConditionEvaluator.matchesEvent(getContext(), rule, getResult(true)) == true){
					if (rule.getMode() == Alert.DisplayMode.HIDE){
						hideAnswer(rule.getEndId());
					}
					else if (rule.getMode() == Alert.DisplayMode.SHOW){
						showAnswer(rule.getEndId());
					}
				}
				else {
					//State is not correct. If the rule contains answers they must be hidden.
					if (rule.getMode() == Alert.DisplayMode.SHOW){
						hideAnswer(rule.getEndId());
					}
					else if (rule.getMode() == Alert.DisplayMode.HIDE){
						showAnswer(rule.getEndId());
					}
				}
			}
			catch (SurveyErrors.SurveyException e){
				SurveyLog.logSurveyException(SurveyScreenView2.class, e);
				return;
			}
		}
		// Runs after all visibility changes so that selections of answers just hidden are cleared
		// and stored as false.
		clearHiddenAnswers();
	}
	
	// Only MSGBOX rules have an effect here, as an alert with the rule's title and message; other
	// modes are only logged.
	private void runRule(Alert rule){
		long ruleId = rule.getAlertId();
		int ruleType = rule.getModeCode();
		SurveyLog.logDebug(SurveyScreenView2.class, "Running rule " + ruleId + " of type " + ruleType);
		if (rule.getMode() == Alert.DisplayMode.MSGBOX){
			DialogUtils.showAlert(getContext(), rule.getTitle(), rule.getMessage());	
		}
	}
	
	private void showAnswer(long answerId){
		if (answerViews.containsKey(answerId) == true){
			
			View view = answerViews.get(answerId);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	// The configured maximum, or 0 when the property is absent, is formatted into the message.
	private void showMaxAnswersMessage(){
		String title = getStringResource(StringIds.selectMessageTitle);
		int maxAnswers = 0;
		if (maxAnswersProperty != null) maxAnswers = maxAnswersProperty.toInt(0);
		String message = getFormattedString(StringIds.maxAnswersMessage, maxAnswers);
		DialogUtils.showAlert(getContext(), title, message);	
	}
	
	// The other answer's title fills both placeholders of the message.
	private void showOtherRequiredMessage(){
		String title = getStringResource(StringIds.selectMessageTitle);
		String message = getFormattedString(StringIds.otherAnswerMessage, otherAnswerLabel, otherAnswerLabel);
		DialogUtils.showAlert(getContext(), title, message);	
	}
	
	// Returns false when fewer answers than the minimum are checked (0 when absent), then checks
	// the other text only while its input is visible. Empty text is invalid, and after onHidden
	// set errorShown the regex fail message is shown once. Text failing the regex is still
	// accepted for the Text kind, which is also the default without a keyboard property, but
	// rejected with the fail message for other kinds such as Numeric or Email. The score is
	// refreshed on each call.
	@Override
	protected boolean isValid(){
		int minAnswers = 0;
		if (minAnswersProperty != null) minAnswers = minAnswersProperty.toInt(0);
		updateScore();
		if (getCheckedCount() < minAnswers) return false;

		if (hasOtherInput == true && otherInputView != null && otherEditText != null){
			if (otherInputView.getVisibility() == View.VISIBLE){
				if (otherEditText.getText().length() == 0){
					if (errorShown == true){
						errorShown = false;
						if (regExFailMessageProperty != null){
							errorText.setTextColor(Color.BLACK);
							errorText.setText(regExFailMessageProperty.getRawValue());
						}
					}
					return false;
				}
				boolean isValid = isOtherInputValid();
				Attribute.InputKind kind = Attribute.InputKind.Text;
				if (keyboardTypeProperty != null) kind = keyboardTypeProperty.toInputKind();
				if (isValid == false && kind == Attribute.InputKind.Text && otherEditText.getText().length() > 0){
					//We continue, when it is text this is allowed when the regExpresion failes...
					titleTextView.refreshTextColor();
					return true;
				}
				if (isValid == false){
					if (regExFailMessageProperty != null){
						errorText.setTextColor(Color.BLACK);
						errorText.setText(regExFailMessageProperty.getRawValue());
					}
					return false;
				}
				errorText.setText("");
				titleTextView.refreshTextColor();
				return true;
			}
		}
		
		titleTextView.refreshTextColor();
		return true;
	}
	
	@Override
	protected void clearViews(){
		// The cancellation flags are set first so a running image loader stops before its
		// container is cleared.
		loadCancelled = true;
		imagesLoading = false;
		answerContainer = null;
		scrollView = null;
		titleTextView = null;
		
		//Important, clean up the toggle buttons
		if (imageContainer != null){
			// Each pass removes index 0 and releases that button; the count is read once, so the
			// loop removes exactly the children present at the start.
			int childs = imageContainer.getChildCount();
			for(int i = 0; i < childs; i++){
				ImageToggleButton button = (ImageToggleButton)imageContainer.getChildAt(0);
				imageContainer.removeViewAt(0);
				button.release();
			}
			imageContainer = null;
		}
		
		otherAnswerButton = null;
		otherAnswerLabel = null;
		
		if (otherEditText != null){
			otherEditText.setOnEditorActionListener(null);
			editorActionListener = null;
			otherEditText.addTextChangedListener(null);
			otherTextWatcher = null;
		}
		otherEditText = null;
		errorText = null;
		otherInputView = null;
		
		randomOrderProperty = null;
		minAnswersProperty = null;
		maxAnswersProperty = null;
		otherAnswerIdProperty = null;
		otherDeSelectAllProperty = null;
		selectableImagesProperty = null;
		showLabelsProperty = null;
		keyboardTypeProperty = null;
		regExProperty = null;
		regExFailMessageProperty = null;
	}
	
	// Marks that an error may be shown and, when the screen is invalid and no flash is running,
	// animates the title and pulses the container background from a worker thread; the container
	// is the image flow in image mode, otherwise the answer list.
	@Override
	public void onHidden(){
		errorShown = true;
		if (validateScreen() == true) return;
		if (flashing == true) return;
		flashing = true;
		backgroundAlpha = 255;
		titleTextView.setTextColor(getContext().getResources().getColor(ColorIds.flashText));
		AnimationSet tooltipAnim = (AnimationSet)AnimationUtils.loadAnimation(getContext(), AnimIds.flashAnimation);
		titleTextView.clearAnimation();
		titleTextView.startAnimation(tooltipAnim);
					
		flashThread = new Thread(){
			@Override
			public void run(){
				int flashDirection = -90;
				final View current;
				
				if (selectableImagesProperty != null && selectableImagesProperty.toBoolean() == true){
					current = imageContainer;
				}
				else {
					current = answerContainer;
				}
				
				// Starting at 255 with step -90, the posted values run 255, 165, 75, 0, 90, 180;
				// the next step reaches 270, is clamped to 255 and ends the loop. Only the first
				// value is followed by a 250 ms pause; the other steps wait 100 ms.
				while(flashing == true){
					// The runnable reads backgroundAlpha when it runs on the UI thread, not when
					// posted, so it uses whatever value the loop holds by then. The background
					// resource is set only at 255; afterwards only its alpha changes.
					current.post(new Runnable(){
						public void run(){
							try {	
								if (backgroundAlpha == 255){
									current.setBackgroundResource(ColorIds.flashBackground);
								}
								current.getBackground().setAlpha(backgroundAlpha);
							}
							catch (Exception e){}
						}
					});
					if (backgroundAlpha == 255){
						if (flashDirection > 0) break; 
						try {
							Thread.sleep(250);
						} 
						catch (Exception e1) {
							break;
						}
					}
					backgroundAlpha = backgroundAlpha + flashDirection;
					if (backgroundAlpha >= 255){
						backgroundAlpha = 255;
						break;
					}
					if (backgroundAlpha <= 0){
						backgroundAlpha = 0;
						flashDirection = 90;
					}
					try { 
						Thread.sleep(100);
					} 
					catch (Exception e) { 
						break; 
					}
				}
				// Clearing the flag lets onStartAsync proceed and a later onHidden start a new
				// flash.
				flashing = false;
			}
		};
		flashThread.start();	
	}

	@Override
	protected void onPrepare(){}
	
	@Override
	protected void onRefresh(){}

	@Override
	protected void onFocusGained(){}
	
	// Stops a running image load; onStartScreen restarts it with fresh flags.
	@Override
	protected void onPause(){
		loadCancelled = true;
		imagesLoading = false;
	}
	
	// Reads the screen's attributes and answers, builds the views in image or list mode, restores
	// selections and applies rules last. If listing the attributes fails, it returns without
	// building anything.
	@Override
	@SuppressLint("UseSparseArrays")
	protected void onLoadContent() throws SurveyErrors.SurveyException{
		Question2 screen = getScreen();
		String title = "";
		String description = "";
		
		answerViews = new HashMap<Long, View>();
		Sample[] assets = null;
		
		try {
			// Each attribute kind fills its field; kinds not listed are ignored, and a later
			// attribute of the same kind replaces an earlier one.
			Attribute[] properties = RuleStore.listRules(getContext(), screen);
			for(Attribute property : properties){
				if (property.getKind() == Attribute.AttributeKind.RandomOrder){
					randomOrderProperty = property;
				}
				else if (property.getKind() == Attribute.AttributeKind.MinAnswers){
					minAnswersProperty = property;
				}
				else if (property.getKind() == Attribute.AttributeKind.MaxAnswers){
					maxAnswersProperty = property;
				}
				else if (property.getKind() == Attribute.AttributeKind.OtherAnswerID){
					otherAnswerIdProperty = property;
				}
				else if (property.getKind() == Attribute.AttributeKind.OtherDeSelectAll){
					otherDeSelectAllProperty = property;
				}
				else if (property.getKind() == Attribute.AttributeKind.SelectableImages){
					selectableImagesProperty = property;
				}
				else if (property.getKind() == Attribute.AttributeKind.ShowLabels){
					showLabelsProperty = property;
				}
				else if (property.getKind() == Attribute.AttributeKind.KeyboardType){
					keyboardTypeProperty = property;
				}
				else if (property.getKind() == Attribute.AttributeKind.RegEx){
					regExProperty = property;
				}
				else if (property.getKind() == Attribute.AttributeKind.RegExFailMessage){
					regExFailMessageProperty = property;
				}
				else if (property.getKind() == Attribute.AttributeKind.SmallImages){
					smallImagesProperty = property;
				}		
			}
		}
		catch (SurveyErrors.SurveyException e){
			return;
		}

		title = screen.getLabel();
		description = screen.getDescription();
		
		setScreenText(title);
		setHeaderText(description);
		setTextMaxHeightPercentage(50);
		
		if (minAnswersProperty != null){
			// Required indicators appear only for a positive minimum.
			if (minAnswersProperty.toInt(0) > 0) showRequiredIndicators();
		}
		
		if (maxAnswersProperty != null){
			// Only a maximum of exactly 1 makes the question single choice; a maximum of 0 keeps
			// checkboxes with no limit.
			if (maxAnswersProperty.toInt(0) == 1) singleChoice = true;
		}
		
		assets = AnswerFacade.loadAnswers(getContext(), screen);
		if (assets == null){
			throw new  SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYSCREENLOADERROR, "Error in screen load. Select screen has no answers.");	
		}
		otherAnswerLabel = "";

		// Random order is on when the property reads as 1 or as true. Arrays.asList is backed by
		// the array, so shuffling the list reorders assets itself, and the loop copies that order
		// into a new array.
		if (randomOrderProperty != null && (randomOrderProperty.toInt(0) == 1 || randomOrderProperty.toBoolean())){
			List<Sample> assetsList = Arrays.asList(assets);
			Collections.shuffle(assetsList, new Random());
			int size = assetsList.size();
			assets = new Sample[size];
			int listCounter = 0;
			for(int i = 0; i < size; i++){
				assets[listCounter++] = assetsList.get(i);
			}
		}
		
		//Move the other answer to the end of the list
		if (otherAnswerIdProperty != null){
			// Swaps the other answer with the last answer so it is listed last: [A, O, B, C]
			// becomes [A, C, B, O]. Its title is kept for messages.
			int answerId = otherAnswerIdProperty.toInt(0);
			for(int i = 0; i < assets.length; i++){
				if (assets[i].getRecordedAt() == answerId){
					if (i != assets.length -1){
						Sample temp = assets[assets.length -1];
						assets[assets.length -1] = assets[i];
						assets[i] = temp;
						otherAnswerLabel = assets[assets.length -1].getTitle();
					}
					else {
						otherAnswerLabel = assets[i].getTitle();
					}
				}
			}
		}
		
		titleTextView.setText(description);
		// An empty description hides the title view.
		if (description.length() == 0){
			titleTextView.setVisibility(View.GONE);
		}
		
		Response result = getResult(true);
		if (result == null){
			throw new  SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYSCREENLOADERROR, "Error in screen load. Screen has no result.");	
		}
		// Stored flags for this result decide the initial states when any exist; only when there
		// are none are the selections from ResultLoader used, and those are empty unless the
		// survey controller is ready.
		Attachment[] flags = PhotoListFacade.listSorted(getContext(), result, null);
		
		List<Choice> rResults;
		if (isSurveyControllerReady() == true){
			rResults = ResultLoader.load(getContext(), getResultBaseline(), screen.getTitle(), result.getDuration());	
		}
		else {
			rResults = new ArrayList<Choice>();
		}
		
		if (selectableImagesProperty != null && selectableImagesProperty.toBoolean() == true){
			// Image mode replaces the scroll view's content with a new flow layout and drops the
			// scroll view's top and side margins, keeping its bottom margin.
			scrollView.removeAllViews();
			//Reset the top and side margins of the scrollView
			LinearLayout.LayoutParams params_scrollView = (LinearLayout.LayoutParams)scrollView.getLayoutParams();
			params_scrollView.setMargins(0, 0, 0, params_scrollView.bottomMargin);
			scrollView.setLayoutParams(params_scrollView);
			
			imageContainer = new FlowLayout(getContext(), null);
			imageContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			scrollView.addView(imageContainer);
			
			int childId = 10088;
			int textSize = ThemeManager.getPalette(getContext()).resolveTextSize(DimenIds.imageLabelTextSize);
			
			for(Sample answer : assets){
				// The other answer gets no toggle in this mode, and hasOtherInput stays false.
				if (otherAnswerIdProperty != null && answer.getRecordedAt() == otherAnswerIdProperty.toInt(0))
				{ 
					continue;
				}
				ImageToggleButton toggle = new ImageToggleButton(getContext());
				// Labels show unless the show-labels property exists and reads false.
				if (showLabelsProperty == null || showLabelsProperty.toBoolean() == true){
					toggle.setHideText(false);
				}
				else {
					toggle.setHideText(true);
				}
				toggle.setText(answer.getTitle());
				toggle.setId(childId++);

				toggle.setTag(ResourceIds.answerTag, answer);
				// The button tag is null for images because the toggle itself is the button; the
				// image branches of the helpers cast the view directly.
				toggle.setTag(ResourceIds.answerButtonTag, null);
				toggle.setOnClickListener(imageClickListener);
				
				toggle.setTextColor(getResources().getColor(ColorIds.imageLabelText));
				toggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionUtils.toPixels(getContext(), textSize));
				
				if (flags != null && flags.length > 0){
					for(int i = 0; i < flags.length; i++){
						if (flags[i].matchesSample(answer) == true){
							// A matching stored flag sets the state from isFlagged and marks the
							// screen as triggered for automation.
							toggle.setChecked(flags[i].isFlagged());	
							setHasTrggeredForAutomation(true); 
							break;
						}
					}
				}
				else {
					for(Choice choice : rResults){
						if (choice.matchesValue(answer) == true){
							// Selections from loaded results only set the toggle here; nothing is
							// stored until onStartAsync.
							toggle.setChecked(true);	
							break;
						}
					}
				}

				imageContainer.addView(toggle);
				answerViews.put(answer.getRecordedAt(), toggle);
			}
		} 
		else {
			int childId = 10088;
			String otherText = "";
			boolean checkOther = false;
			CompoundButton button;
			ThemedAnswerTextView answerContentView;
			View view;
			for(Sample answer : assets){
				if (singleChoice == true){
					// Single choice inflates radio rows, otherwise checkbox rows; each row gets
					// its answer and button as tags, and the row, not the button, takes clicks.
					view = getLayoutInflater().inflate(LayoutIds.radioAnswer, null);  
					button = (RadioButton)view.findViewById(ResourceIds.radioAnswerButton);
					answerContentView = (ThemedAnswerTextView)view.findViewById(ResourceIds.radioAnswerText);
				}
				else {
					view = getLayoutInflater().inflate(LayoutIds.checkboxAnswer, null);
					button = (CheckBox)view.findViewById(ResourceIds.checkboxAnswerButton);  
					answerContentView = (ThemedAnswerTextView)view.findViewById(ResourceIds.checkboxAnswerText);  
				}

				view.setId(childId++);
				view.setTag(ResourceIds.answerTag, answer);
				view.setTag(ResourceIds.answerButtonTag, button);
				view.setOnClickListener(answerClickListener);
				button.setClickable(false);
				answerContentView.setText(answer.getTitle());
				
				if (isHighlightEnabled() == true) answerContentView.setHighlighted(true);

				if (flags != null && flags.length > 0){
					for(int i = 0; i < flags.length; i++){
						if (flags[i].matchesSample(answer) == true){
								button.setChecked(flags[i].isFlagged());
								setHasTrggeredForAutomation(true);
								// For the other answer the stored flag also supplies the text for
								// the other field and whether the field starts visible.
								if (otherAnswerIdProperty != null && answer.getRecordedAt() == otherAnswerIdProperty.toInt(0)){
									checkOther = flags[i].isFlagged();
									otherText = AnswerStore.getStringValue(getContext(), flags[i]);	
								}
								break;
						}
					}
				}
				else {
					for(Choice choice : rResults){
						if (choice.matchesValue(answer) == true){
							// Unlike image mode, restoring from loaded results stores the flag at
							// once through setAnswerChecked; for the other answer the result's
							// hint becomes the other text and is stored as a number when the
							// keyboard is numeric.
							setAnswerChecked(button, answer, true);
							if (otherAnswerIdProperty != null && answer.getRecordedAt() == otherAnswerIdProperty.toInt(0)){
								otherText = choice.getHint();
								saveNumericText(answer, true, otherText);
								checkOther = true;
							}
							break;
						}
					}
				}
				
				//Save reference to the answer button
				if (otherAnswerIdProperty != null && answer.getRecordedAt() == otherAnswerIdProperty.toInt(0)){
					otherAnswerButton = button;
				}
				
				answerContainer.addView(view);
				answerViews.put(answer.getRecordedAt(), view);
			}
			// The other input exists only when both the other-answer id and the keyboard type are
			// configured; it is appended after all rows, so it is the container's last child.
			if (otherAnswerIdProperty != null && keyboardTypeProperty != null){
				hasOtherInput = true;
				otherInputView = getLayoutInflater().inflate(LayoutIds.otherAnswerInput, null);
				otherEditText = (SurveyEngineEditText)otherInputView.findViewById(ResourceIds.otherAnswerEdit);
				
				otherEditText.setSingleLine();
				otherEditText.setText(otherText);
				
				errorText = (SurveyEngineTextView)otherInputView.findViewById(ResourceIds.otherAnswerError);
				errorText.setText("");
				// Places the cursor after restored text.
				if (otherEditText.getText().length() > 0){
					otherEditText.setSelection(otherEditText.getText().length());
				}

				// Numeric and Email keep one line, while Text and any other kind allow several
				// lines; suggestions are off for all kinds.
				switch (keyboardTypeProperty.toInputKind()){
				case Numeric:
					otherEditText.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					otherEditText.setSingleLine();
					break;
				case Email:
					otherEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					otherEditText.setSingleLine();
					break;
				case Text:
				default:
					otherEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS | EditorInfo.TYPE_TEXT_VARIATION_NORMAL);
					otherEditText.setSingleLine(false);
					break;
				}
				otherEditText.setOnEditorActionListener(editorActionListener);
				otherEditText.addTextChangedListener(otherTextWatcher);
				
				// The input starts visible only when the other answer was restored as selected.
				if (checkOther == true){
					otherInputView.setVisibility(View.VISIBLE);
				}
				else {
					otherInputView.setVisibility(View.GONE);
				}
				answerContainer.addView(otherInputView);
			}
		}	
		
		// Runs last so rule visibility applies to the restored states and hidden answers are
		// unchecked.
		applyRules();
	}
	
	// Writes the current selections into the result; before that it waits for a running flash, at
	// most 50 polls of 50 ms, about 2.5 seconds.
	@Override
	protected void onStartAsync() throws SurveyErrors.SurveyException {
		//Wait a short while for a running flash animation to end
		int timeout = 0;
		while(flashing == true){
			try { Thread.sleep(50); } catch (InterruptedException e1) {}
			timeout++;
			if (timeout == 50) break;
		}
		Response result = getResult(true);
		if (result == null){
			throw new  SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYTECHNICALERROR, "Error in screen save. Screen has no result.");	
		}
		Attachment[] existingFlags;
		// Existing flags for this result are matched to each answer with matchesSample, and the
		// first match is used.
		existingFlags = PhotoListFacade.listAll(getContext(), result);
		int childs;

		
		if (selectableImagesProperty != null && selectableImagesProperty.toBoolean() == true){
			childs = imageContainer.getChildCount();
			for(int i = 0; i < childs; i++){
				CompoundButton view = (CompoundButton)imageContainer.getChildAt(i);
				Sample answer = (Sample)view.getTag(ResourceIds.answerTag);
				Attachment flag = null;
				
				if (existingFlags != null && existingFlags.length > 0){
					for(int j = 0; j < existingFlags.length; j++){
						if (existingFlags[j].matchesSample(answer) == true){
							flag = existingFlags[j];
							break;
						}
					}
				}
				
				// A checked image without a flag gets a new text answer holding its title, or "x"
				// when the title is blank; an existing flag is updated only when its state
				// differs, and setResultChanged is raised when matchesFlag returns false.
				if (flag == null && view.isChecked() == true){
					setResultChanged(true);
					String resultText = answer.getTitle();
					if (resultText.trim().length() == 0) resultText = "x";
					AnswerStore.createTextAnswer(getContext(), result, null, answer, true, resultText);
				}
				else if (flag != null && flag.isFlagged() != view.isChecked()){
					if (AnswerStore.matchesFlag(flag, view.isChecked()) == false){
						setResultChanged(true);
					}
					AnswerStore.updateFlag(getContext(), flag, view.isChecked());
				}
			}
		}
		else {
			childs = answerContainer.getChildCount();
			for(int i= 0; i < childs; i++){
				View view = answerContainer.getChildAt(i);
				if (hasOtherInput == true && view == otherInputView) continue;
				CompoundButton button = (CompoundButton)view.getTag(ResourceIds.answerButtonTag);
				Sample answer = (Sample)view.getTag(ResourceIds.answerTag);
				Attachment flag = null;
				
				if (existingFlags != null && existingFlags.length > 0){
					for(int j = 0; j < existingFlags.length; j++){
						if (existingFlags[j].matchesSample(answer) == true){
							flag = existingFlags[j];
							break;
						}
					}
				}
				
				if (flag == null && button.isChecked() == true){
					setResultChanged(true);
					
					String resultText = answer.getTitle();
					// For the other answer the stored text is the content of the other field
					// instead of the title, and its number is stored as well.
					if (hasOtherInput && otherAnswerIdProperty != null && answer.getRecordedAt() == otherAnswerIdProperty.toInt(0)){
						resultText = otherEditText.getText().toString();
						saveNumericAnswer(answer, true);
					}
					AnswerStore.createTextAnswer(getContext(), result, null, answer, true, resultText);
				}
				else if (flag != null){
					// The other answer's flag is saved on every pass, checked or not, so text
					// edits are stored even when the selection did not change.
					if (hasOtherInput && otherAnswerIdProperty != null && answer.getRecordedAt() == otherAnswerIdProperty.toInt(0)){
						//Always apply the text change
						if (AnswerStore.matches(flag, null, answer, button.isChecked(), otherEditText.getText().toString()) == false){
							setResultChanged(true);
						}
						AnswerStore.saveText(getContext(), flag, null, answer, button.isChecked(), otherEditText.getText().toString());
						saveNumericAnswer(answer, button.isChecked());
					}
					else if (flag.isFlagged() != button.isChecked()){
						if (AnswerStore.matchesFlag(flag, button.isChecked()) == false){
							setResultChanged(true);
						}
						AnswerStore.updateFlag(getContext(), flag, button.isChecked());
					}
				}
			}
		}

	}
	
	@Override
	protected void onStartScreen(){
		// Images load only in image mode, on a new thread with the cancellation flag cleared
		// first.
		if (selectableImagesProperty != null && selectableImagesProperty.toBoolean() == true){
			loadCancelled = false;
			imagesLoading = true;
			new Thread(imageLoader).start();
		}
	}

	@Override
	public void showKeyboard(View view){
		// The keyboard is shown only while the other input is visible; otherwise the call does
		// nothing.
		if (hasOtherInput && otherInputView != null){
			if (otherInputView.getVisibility() == View.VISIBLE){
				super.showKeyboard(view);
			}
		}
	}
	
	@Override
	public boolean isLocked(){
		return true;
	}
	
	@Override
	public boolean isBlocked(){
		// The screen reports blocked while the other input is visible.
		if (hasOtherInput && otherInputView != null && otherInputView.getVisibility() == View.VISIBLE){
			return true;
		}
		return false;
	}
	
}
