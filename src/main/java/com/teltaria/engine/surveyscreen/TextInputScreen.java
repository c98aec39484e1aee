/*
 * Shows one answer field for a survey question, sets up its keyboard, length limit and validation
 * from the question's rule attributes, and saves the entered text to the screen's result, plus a
 * numeric copy for numeric keyboards. onLoadContent must run first: it fills the attribute fields
 * and signedNumbers, which isValid, isValidInput, onStartAsync and saveNumericValue all read.
 * Every text change goes through the text watcher, which sets textChangedByUser and then calls
 * validateScreen and closeHostScreen; isValid only writes error messages once that flag is set.
 * onStartAsync inserts or updates the first text answer and then calls saveNumericValue.
 */
package com.teltaria.engine.surveyscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import app.res.AnimIds;
import app.res.AppStrings;
import app.res.BoolIds;
import app.res.ColorIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.survey3.AnswerStore;
import app.data.ItemUpdater;
import app.data.PhotoListFacade;
import app.data.ResultLoader;
import app.data.RuleStore;
import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Attribute.AttributeKind;
import survey.model.Attribute.InputKind;
import survey.model.Choice;
import survey.model.Question2;
import survey.model.Response;

import com.teltaria.engine.widget.SurveyEngineButton;
import com.teltaria.engine.widget.SurveyEngineTextView;
import com.teltaria.engine.widget.ThemedAnswerTextView;
import com.teltaria.engine.widget.ThemedEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("ViewConstructor")
public class TextInputScreen extends BaseSurveyScreenView {

	private Attribute keyboardTypeAttr;	// String KeyboardType(attribute) : "Email", "Numeric"
	private Attribute regExAttr;		// String RegEx(attribute) the answer must match
	private Attribute regExFailAttr;	// String RegExFailMessage shown when the answer is invalid
	private Attribute prefixAttr;		// String CustomPrefixText ( not shown for plain text entry )
	private Attribute suffixAttr;		// String CustomSuffixText ( not shown for plain text entry )
	private Attribute decimalPlacesAttr;// Int DecimalPlaces( 0 = integer; >0 is decimal) ( Numeric type only)
	private Attribute minCharactersAttr; // Int MinCharacters(of user input)
	private Attribute maxCharactersAttr; // Int MaxCharacters(of user input)
	private Attribute minAnswersAttr;	// Min Answers (if >0 then this question is required)
	private Attribute overrideAllowedOnDeviceAttr; // when TRUE allows signed numeric input

	private ThemedAnswerTextView prefixTextView;
	private ThemedAnswerTextView suffixTextView;

	private LinearLayout answerLayout;
	private ThemedEditText answerEditText;
	private SurveyEngineTextView messageTextView;
	private SurveyEngineButton showButton;
	private SurveyEngineButton submitButton;

	/**
	 * Until this is true, isValid clears the message view and writes no error text, so a fresh
	 * empty screen opens without warnings.
	 */
	private boolean textChangedByUser = false;

	/**
	 * Looks up the child views and wires the watcher and both click listeners. Both buttons start
	 * hidden; onLoadContent, onPrepare and onRefresh later choose which one is visible in
	 * landscape layout.
	 */
	public TextInputScreen(Context context, Question2 screen, SurveyScreenHost host) {
		super(context, screen, host, true);

		setContentView(LayoutIds.text_input_screen);

		boolean compact = isLandscapeLayout();

		answerLayout = (LinearLayout) findViewById(ResourceIds.answer_layout);

		prefixTextView = (ThemedAnswerTextView) findViewById(ResourceIds.prefix_text);
		suffixTextView = (ThemedAnswerTextView) findViewById(ResourceIds.suffix_text);
		if (compact) {
			prefixTextView.setHighlighted(true);
			suffixTextView.setHighlighted(true);
		}
		answerEditText = (ThemedEditText) findViewById(ResourceIds.answer_edit);
		answerEditText.setFocusable(true);
		answerEditText.setFocusableInTouchMode(true);
		answerEditText.addTextChangedListener(textWatcher);
		messageTextView = (SurveyEngineTextView)findViewById(ResourceIds.message_text);

		showButton = (SurveyEngineButton)findViewById(ResourceIds.show_button);
		showButton.setOnClickListener(answerClickListener);
		showButton.setVisibility(View.GONE);
		submitButton = (SurveyEngineButton)findViewById(ResourceIds.submit_button);
		submitButton.setVisibility(View.GONE);
		submitButton.setOnClickListener(submitClickListener);

	}

	/**
	 * Set in onLoadContent when the allow_signed_numbers resource or a true
	 * OverrideAllowedOnDevice attribute asks for it. It adds the signed flag to the numeric
	 * keyboard and an optional leading minus to the numeric patterns in isValidInput.
	 */
	private boolean signedNumbers = false;

	/**
	 * Acts only for Numeric keyboards: DecimalPlaces > 0 stores a Double, otherwise a Long via
	 * updateLongByPolicy, and empty or null input stores null of the same kind. Example: "12.5"
	 * with DecimalPlaces 2 stores 12.5, while "12.5" with no DecimalPlaces fails Long parsing and
	 * nothing is stored.
	 */
	private void saveNumericValue(String inputValue) throws SurveyException {
		if ( keyboardTypeAttr == null || keyboardTypeAttr.toInputKind()!=InputKind.Numeric) {
			return;
		}
		if (inputValue == null || inputValue.length() <= 0) { // Value or NULL
			if (decimalPlacesAttr != null && decimalPlacesAttr.toInt(0) > 0) {
				ItemUpdater.updateDoubleValue(getContext(), getResult(true), getScreen(), null);
			} else {
				ItemUpdater.updateLongByPolicy(getContext(), getResult(true), getScreen(), null);
			}
			return;
		}
		// not empty/NULL
		try {
			if (decimalPlacesAttr != null && decimalPlacesAttr.toInt(0) > 0) {
				Double dblVal = Double.valueOf(inputValue);
				ItemUpdater.updateDoubleValue(getContext(), getResult(true), getScreen(), dblVal);
			} else {
				Long numVal = Long.valueOf(inputValue);
				ItemUpdater.updateLongByPolicy(getContext(), getResult(true), getScreen(), numVal);
			}

		} catch(SurveyException ex) {
			// Survey errors from the updater reach the caller; any other exception, such as a
			// NumberFormatException from parsing, is dropped below.
			throw ex;
		} catch(Exception ex) {
			// input that is not a number is not stored as a numeric value
		}

	}

	/**
	 * With no RegEx attribute this returns true for every keyboard kind. Otherwise Numeric
	 * keyboards test a pattern built here in place of the attribute's expression, and other kinds
	 * use the attribute as written, matched against the whole text.
	 */
	private boolean isValidInput() {

		if (regExAttr == null) {
			return true;
		}

		String strRegEx = regExAttr.getRawValue();

		Pattern pattern;
		Matcher matcher;

		String value = answerEditText.getText().toString();

		// A leading "." gets a "0", so ".5" is tested as "0.5". With DecimalPlaces 2 and unsigned
		// input the pattern is ^((\d+)(\.\d{2})?)?$: "12", "12.50" and "" match, while "12.5"
		// fails because the fraction needs exactly two digits.
		if ( keyboardTypeAttr!=null && keyboardTypeAttr.toInputKind()==InputKind.Numeric && decimalPlacesAttr!=null && decimalPlacesAttr.toInt(0)!=0 ) {
			if (value.startsWith(".")) {
				value = "0" + value;
			}
			if ( signedNumbers )
				strRegEx = "^-?((\\d+)(\\.\\d{" + decimalPlacesAttr.toInt(0) + "})?)?$";
			else
				strRegEx = "^((\\d+)(\\.\\d{" + decimalPlacesAttr.toInt(0) + "})?)?$";
		} else if ( keyboardTypeAttr!=null && keyboardTypeAttr.toInputKind()==InputKind.Numeric) {
			// Integer input allows digits only, with an optional leading minus when signed, and
			// the empty string matches.
			if ( signedNumbers )
				strRegEx = "^-?[0-9]*$";
			else
				strRegEx = "^[0-9]*$";
		}

		// The pattern is compiled on each call; a malformed expression throws here and falls
		// through to the final return true.
		try {
			pattern = Pattern.compile(strRegEx);
			matcher = pattern.matcher(value);

			return matcher.matches();
		} catch(Exception ex) {
			// an invalid expression accepts any input
		}

		return true;

	}

	/**
	 * Checks run in a fixed order, and the first failure returns: the 1024-character cap,
	 * MinCharacters, the empty-text rule for ^.{1,255}$, then the pattern and MinAnswers. Messages
	 * are written only after the user has changed the text.
	 */
	@SuppressLint("StringFormatMatches")
	@Override
	protected boolean isValid() {

		if (textChangedByUser == false) {
			messageTextView.setText("");
		}

		int len = answerEditText.getText().length();

		if (len >= 1024) {
			return false;
		}

		// min characters
		if (minCharactersAttr != null) {
			// Empty text is not held to MinCharacters here; later checks decide whether empty is
			// allowed. Example: with MinCharacters 3, "ab" fails and "" passes this step.
			if (len < minCharactersAttr.toInt(0) && len!=0) {
				if (textChangedByUser) {
					messageTextView.setTextColor(Color.BLACK);
					int minChar = minCharactersAttr.toInt(0);
					// 1024 is used as the shown maximum when no MaxCharacters attribute exists.
					int maxChar = (maxCharactersAttr == null) ? 1024 : maxCharactersAttr.toInt(0);

					// Equal limits, such as 5 and 5, use the exact-count message; otherwise the
					// format receives min, max and max again.
					if (minChar == maxChar) {
						messageTextView.setText(AppStrings.getFormattedString(getContext(), StringIds.min_characters_exact, minChar));
					} else {
						messageTextView.setText(AppStrings.getFormattedString(getContext(), StringIds.min_max_characters, minChar, maxChar, maxChar));
					}
				}

				return false;
			}
		}

		// special case for regExAttr == ^.{1,255}$
		if ( (minCharactersAttr==null || minCharactersAttr.toInt(0)== 0) && len==0) {
			// Only this exact expression string is recognised, so an equivalent expression written
			// another way does not trigger the empty-text failure.
			if ( regExAttr!=null && regExAttr.getRawValue().compareTo("^.{1,255}$")==0 ) {
				if (regExFailAttr != null && textChangedByUser) {
					messageTextView.setTextColor(Color.BLACK);
					messageTextView.setText(regExFailAttr.getRawValue());
				}
				return false;
			}
		}

		// is valid input
		boolean isValid = isValidInput();

		// MinAnswers > 0 makes the question required, so empty text fails even where the pattern
		// (numeric ones included) accepts "".
		if ( minAnswersAttr!=null && minAnswersAttr.toInt(0)>0 ) {
			if (answerEditText.getText().length()==0 ) {
				isValid = false;
			}
		}

		InputKind inputKind = InputKind.Text;
		if ( keyboardTypeAttr!=null ) {
			inputKind = keyboardTypeAttr.toInputKind();
		}

		// Non-empty Text-kind input passes even when the pattern does not match. The regex and its
		// fail message therefore only take effect for Numeric and Email keyboards, or for empty
		// text.
		if (!isValid && inputKind == InputKind.Text && answerEditText.getText().length()>0) {
			// just text:non-empty, return true
			return true;
		}


		if (!isValid) {
			if (regExFailAttr != null && textChangedByUser) {
				messageTextView.setTextColor(Color.BLACK);
				messageTextView.setText(regExFailAttr.getRawValue());
			}
			return false;
		}

		// Accepted input removes any earlier error message.
		messageTextView.setText("");
		return true;
	}

	/**
	 * Removes the watcher and click listeners and nulls the view and listener fields. Methods that
	 * use these views, such as isValid, clearFocus, onHidden and onStartAsync, depend on running
	 * before this.
	 */
	@Override
	protected void clearViews() {

		submitButton.setOnClickListener(null);
		submitClickListener = null;
		submitButton = null;
		showButton.setOnClickListener(null);
		answerClickListener = null;
		showButton = null;
		messageTextView = null;
		answerEditText.removeTextChangedListener(textWatcher);
		textWatcher = null;
		answerEditText = null;
		suffixTextView = null;
		prefixTextView = null;
	}

	@Override
	protected void onFocusGained() {
		// open the keyboard on the edit text
		if (!isLandscapeLayout()) {
			showKeyboard(answerEditText);
		}
	}

	@Override
	protected void onPause() {

	}

	@Override
	public void clearFocus() {
		// The edit text gives up focus before the base class clears the screen's own focus.
		answerEditText.clearFocus();
		super.clearFocus();
	}

	@Override
	public void onHidden() {

		// Any message still shown is recoloured with message_highlight and its flash animation
		// restarted; clearAnimation first stops a flash that is still running.
		if (messageTextView.getText().length() > 0) {
			messageTextView.setTextColor( getContext().getResources().getColor(ColorIds.message_highlight) );
			AnimationSet set = (AnimationSet)AnimationUtils.loadAnimation(getContext(), AnimIds.message_flash);
			messageTextView.clearAnimation();
			messageTextView.startAnimation(set);
		}

	}

	@Override
	protected void onPrepare() {

		// In landscape, onPrepare and onRefresh toggle the layout: prepare makes the screen text
		// single-line and shows submit, and refresh restores multi-line text and the show button.
		// Portrait layout changes nothing.
		if (isLandscapeLayout()) {
			setScreenTextSingleLine(true);

			showButton.setVisibility(View.GONE);
			submitButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onRefresh() {

		if (isLandscapeLayout()) {
			setScreenTextSingleLine(false);

			submitButton.setVisibility(View.GONE);
			showButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStartScreen() {

	}

	/**
	 * Attributes are read first because every later step depends on them. A SurveyException while
	 * listing rules returns early, leaving the field with no text, hint or input type set here.
	 */
	@Override
	protected void onLoadContent() throws SurveyException {

		Question2 screen = getScreen();

		try {
			// If a kind appears more than once, the last attribute of that kind is kept.
			for (Attribute attr : RuleStore.listRules(getContext(), screen)) {
				if (attr.getKind() == AttributeKind.KeyboardType) {
					keyboardTypeAttr = attr;
				} else if (attr.getKind() == AttributeKind.RegEx) {
					regExAttr = attr;
				} else if (attr.getKind() == AttributeKind.RegExFailMessage) {
					regExFailAttr = attr;
				} else if (attr.getKind() == AttributeKind.CustomPrefixText) {
					prefixAttr = attr;
				} else if (attr.getKind() == AttributeKind.CustomSuffixText) {
					suffixAttr = attr;
				} else if (attr.getKind() == AttributeKind.DecimalPlaces) {
					decimalPlacesAttr = attr;
				} else if (attr.getKind() == AttributeKind.MinCharacters) {
					minCharactersAttr = attr;
				} else if (attr.getKind() == AttributeKind.MaxCharacters) {
					maxCharactersAttr = attr;
				} else if ( attr.getKind() == AttributeKind.MinAnswers ) {
					minAnswersAttr = attr;
				} else if ( attr.getKind() == AttributeKind.OverrideAllowedOnDevice ) {
					overrideAllowedOnDeviceAttr = attr;
				}
			}
		} catch (SurveyException ex) {
			return;
		}

		setHeaderText(screen.getDescription());
		setScreenText(screen.getLabel());

		// Only portrait layout hands the answer layout to setExtraView and enforces the minimum
		// text height.
		if (isLandscapeLayout() == false) {
			setExtraView(answerLayout);
			enforceMinTextHeight();
		}

		// required field
		if ( minAnswersAttr!=null && minAnswersAttr.toInt(0)>0 ) {
			showRequiredIndicators();
		}

		if (prefixAttr != null) {
			prefixTextView.setText(prefixAttr.getRawValue());
		}

		if (suffixAttr != null) {
			suffixTextView.setText(suffixAttr.getRawValue());
		}

		// Either source can turn signed numbers on, and neither turns them off.
		if ( getResources().getBoolean(BoolIds.allow_signed_numbers) ) {
			signedNumbers = true;
		}
		if ( overrideAllowedOnDeviceAttr!=null && overrideAllowedOnDeviceAttr.toBoolean() ) {
			signedNumbers = true;
		}

		// A missing KeyboardType attribute, or one whose kind is null, falls back to Text.
		InputKind inputType = InputKind.Text;

		if ( keyboardTypeAttr!=null ) {
			InputKind keyboardType = keyboardTypeAttr.toInputKind();
			if ( keyboardType!=null ) {
				inputType = keyboardType;
			}
		}

		switch (inputType) {
		case Numeric:
			if ( signedNumbers ) {
				// The flags mirror isValidInput: DecimalPlaces > 0 allows a decimal point, and
				// signedNumbers allows a minus sign.
				if ( decimalPlacesAttr!=null && decimalPlacesAttr.toInt(0)>0 ) {
					answerEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				} else {
					answerEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				}
			} else {
				if ( decimalPlacesAttr!=null && decimalPlacesAttr.toInt(0)>0 ) {
					answerEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);		// allows numeric (decimal pt ok)
				} else {
					answerEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
			}
			answerEditText.setSingleLine();
			break;
		case Email:
			answerEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			answerEditText.setSingleLine();
			break;
		default:					// InputKind.Text
			if (getResources().getBoolean(BoolIds.text_suggestions) == true) {
				answerEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			} else {
				answerEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			if (getResources().getBoolean(BoolIds.single_line_text) == true) {
				answerEditText.setSingleLine(true);
			} else {
				answerEditText.setSingleLine(false);
			}
			// Plain text hides the prefix and suffix views; Numeric and Email leave them as laid
			// out.
			prefixTextView.setVisibility(View.GONE);
			suffixTextView.setVisibility(View.GONE);
			break;
		}

		// The length filter caps typed and pasted text at MaxCharacters and also applies to
		// setText below, so longer loaded text is cut to that length. A value of 0 or less
		// installs no filter.
		if (maxCharactersAttr != null) {
			int maxChars = maxCharactersAttr.toInt(0);
			if (maxChars > 0) {
				InputFilter[] filterArray = new InputFilter[1];
				filterArray[0] = new InputFilter.LengthFilter(maxChars);
				answerEditText.setFilters(filterArray);
			}
		}

		Response result = getResult(true);
		if (result == null) {
			throw new SurveyException(ErrorCode.SURVEYSCREENLOADERROR, "Error in screen load. Screen has no result.");
		}

		// A stored answer is used when the first sorted attachment is flagged. Otherwise a choice
		// loaded from the result baseline (only when the controller is ready) supplies its hint,
		// which is also saved as a number at once.
		Attachment[] answers = PhotoListFacade.listSorted(getContext(), result, null);

		Choice choice = null;
		if ( isSurveyControllerReady() ) {
			choice = ResultLoader.loadChoice(getContext(), getResultBaseline(), screen.getTitle(), result.getDuration());
		}

		if (answers != null && answers.length > 0 && answers[0].isFlagged() == true) {
			String answerText = AnswerStore.getStringValue(getContext(), answers[0]);
			answerEditText.setText(answerText);
		} else if (choice != null) {
			answerEditText.setText(choice.getHint());
			saveNumericValue(choice.getHint());
		}

		 String strSelect = AppStrings.getReplacedString(getContext(), StringIds.answer_hint);
		 answerEditText.setHint(strSelect);

		// Loaded text leaves the cursor at its end and counts as user-changed, so isValid shows
		// messages for it straight away.
		if (answerEditText.getText().length() > 0) {
				int cursorLoc = answerEditText.getText().length();
				answerEditText.setSelection(cursorLoc);
				textChangedByUser = true;
		}

		// Portrait hides both buttons; landscape starts with the show button, which reopens the
		// keyboard.
		if (isLandscapeLayout()) {
			submitButton.setVisibility(View.GONE);
			showButton.setVisibility(View.VISIBLE);
		} else {
			submitButton.setVisibility(View.GONE);
			showButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Saves the field text as the first text answer, inserting one when none exists. The result is
	 * marked changed on insert or when the stored value differs, then the numeric copy is written.
	 */
	@Override
	protected void onStartAsync() throws SurveyException {
		Response result = getResult(true);
		if (result == null) {
			throw new SurveyException(ErrorCode.SURVEYTECHNICALERROR, "Error in screen save. Screen has no result.");
		}

		Attachment[] answers = PhotoListFacade.listSorted(getContext(), result, null);
		String value = answerEditText.getText().toString();

		// Numeric input with any DecimalPlaces attribute gets a "0" before a leading ".", so ".5"
		// is saved as "0.5" and then parsed as 0.5.
		if ( keyboardTypeAttr!=null && keyboardTypeAttr.toInputKind()==InputKind.Numeric  && decimalPlacesAttr!=null && value.startsWith(".")) {
			value = "0" + value;
		}

		if (answers == null || answers.length == 0) { // insert new answer
			setResultChanged(true);
			AnswerStore.createTextAnswer(getContext(), result, null, null, true, value);
		} else {
			if (AnswerStore.matches(answers[0], null, null, true, value) == false) {
				// value changed
				setResultChanged(true);
			}
			AnswerStore.updateText(getContext(), answers[0], null, null, true, value);
		}

		saveNumericValue(value);

	}

	@Override
	public boolean isBlocked() {

		return !isLandscapeLayout();
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable editable) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// Runs for every change, including setText in onLoadContent, so loaded text also marks the
		// input as user-changed and triggers validation.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			textChangedByUser = true;
			validateScreen();
			closeHostScreen();
		}
	};

	/**
	 * The show button reopens the keyboard on the answer field.
	 */
	private View.OnClickListener answerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showKeyboard(answerEditText);
		}
	};

	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onInputHidden();
		}
	};
}
