/*
 * A survey screen that records one date, time or date-time answer. onLoadContent reads the
 * screen's rules, picks a pattern for parsing and formatting, shows or hides the date and time
 * rows, and seeds selectedDate from the first stored attachment or, failing that, from a loaded
 * choice's hint. The now button, or a tap on its container, sets the value to the current moment,
 * refreshes the labels through updateDisplay and revalidates. onStartAsync writes the value back
 * as a text answer with the same pattern, but only when the screen validates and dateChanged is
 * set.
 */
package com.teltaria.engine.surveyscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;

import com.teltaria.engine.widget.SurveyEngineTextView;
import com.teltaria.engine.widget.button2.GenericButtonNormal;

import app.data.PhotoListFacade;
import app.data.ResultLoader;
import app.data.RuleStore;
import app.res.ColorIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.survey3.AnswerStore;
import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Attribute.AttributeKind;
import survey.model.Attribute.DateKind;
import survey.model.Choice;
import survey.model.Question2;
import survey.model.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateScreen extends BaseSurveyScreenView {

	private GenericButtonNormal nowButton;
	private LinearLayout nowContainer;
	private LinearLayout dateRow;
	private SurveyEngineTextView dateText;
	private LinearLayout timeRow;
	private SurveyEngineTextView timeText;
	private Date selectedDate;
	private Attribute formatProperty;
	private Attribute defaultDateProperty;
	private Attribute minAnswersProperty;
	private Attribute.DateKind dateFormatType;
	/**
	 * True once a value has been loaded or picked; it drives the labels in updateDisplay and is
	 * what isValid checks.
	 */
	private boolean dateSet = false;
	/**
	 * Only when true does onStartAsync write an answer, so a screen left untouched with nothing
	 * stored saves nothing.
	 */
	private boolean dateChanged = false;
	/**
	 * onLoadContent overwrites this for every format kind before it parses anything, and
	 * onStartAsync formats with the value held here, so one pattern both reads and writes an
	 * answer.
	 */
	private String datePattern = "yyyy-MM-dd HH:mm:ss";

	public DateScreen(Context context, Question2 screen,
			SurveyScreenHost host) {
		super(context, screen, host);

		// Set the content view for the screen.
		setContentView(LayoutIds.survey_screen_date);

		nowButton = (GenericButtonNormal) findViewById(ResourceIds.date_now_button);
		nowButton.setOnClickListener(nowClickListener);
		nowContainer = (LinearLayout) findViewById(ResourceIds.date_now_container);
		dateRow = (LinearLayout) findViewById(ResourceIds.date_row);
		dateText = (SurveyEngineTextView) findViewById(ResourceIds.date_text);
		timeRow = (LinearLayout) findViewById(ResourceIds.time_row);
		timeText = (SurveyEngineTextView) findViewById(ResourceIds.time_text);
		nowContainer.setClickable(true);
		nowContainer.setOnClickListener(containerClickListener);

	}

	/**
	 * Builds a time label with seconds. For example, a time format giving "3:07 PM" and a
	 * date-time giving "Jan 2, 2020 3:07:05 PM" become "3:07" and "Jan 2, 2020 3:07:05"; appending
	 * ":05" and the meridian gives "3:07:05 PM".
	 */
	@SuppressLint("SimpleDateFormat")public static String formatDisplayTime(Context context, long timeMillis) {
		java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
		String finalTime = timeFormat.format(new Date(timeMillis)); 
		String finalDate = java.text.DateFormat.getDateTimeInstance().format(new Date(timeMillis)); 
		String meridian = "";
		// A trailing non-digit is taken as an AM/PM marker. If the first marker string is absent,
		// the second is assumed.
		if(!Character.isDigit(finalTime.charAt(finalTime.length()-1))){
			if(finalTime.contains(new SimpleDateFormat().getDateFormatSymbols().getAmPmStrings()[0])){
				meridian = " ".concat(new SimpleDateFormat().getDateFormatSymbols().getAmPmStrings()[0]);
			}else{
				meridian = " ".concat(new SimpleDateFormat().getDateFormatSymbols().getAmPmStrings()[1]); 
			}
			finalTime = finalTime.replace(meridian, "");
		}
		// Stripping both markers leaves the seconds as the last three characters that the return
		// reads.
		if(Character.isDigit(finalDate.charAt(finalDate.length()-1))){
		} else {
			finalDate = finalDate.replace(" ".concat(new SimpleDateFormat().getDateFormatSymbols().getAmPmStrings()[0]), "");
			finalDate = finalDate.replace(" ".concat(new SimpleDateFormat().getDateFormatSymbols().getAmPmStrings()[1]), "");
		}
		// Time without the meridian, then the last three characters (seconds) of the full date-time, then the meridian
		return finalTime.concat(finalDate.substring(finalDate.length() - 3)).concat(meridian);
	}

	private void updateDisplay() {
		if (dateSet) {
			String dateValue = android.text.format.DateUtils.formatDateTime(
					getContext(), selectedDate.getTime(),
					android.text.format.DateUtils.FORMAT_SHOW_YEAR
							| android.text.format.DateUtils.FORMAT_SHOW_DATE);
			dateText.setText(dateValue);
			dateText.setTextColor(getResources().getColor(ColorIds.value_set));
			String timeValue =  formatDisplayTime(getContext(), selectedDate.getTime());
			timeText.setText(timeValue);
			timeText.setTextColor(getResources().getColor(ColorIds.value_set));
			nowButton.setText(getResources().getString(StringIds.date_button_reset));
		} else {
			dateText.setText(getResources().getString(StringIds.date_not_set));
			dateText.setTextColor(getResources().getColor(ColorIds.value_unset));
			timeText.setText(getResources().getString(StringIds.time_not_set));
			timeText.setTextColor(getResources().getColor(ColorIds.value_unset));
			nowButton.setText(getResources().getString(StringIds.date_button_now));
		}
	}

	/**
	 * Only a minimum-answers value of exactly 1 requires a set date; a missing rule, 0 or any
	 * other number passes.
	 */
	@Override
	protected boolean isValid() {
		if (minAnswersProperty != null) {
			int minAnswers = minAnswersProperty.toInt(0);
			if (minAnswers == 1) {
				return dateSet;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {

	}

	@Override
	protected void onStartScreen() {

	}

	@Override
	protected void clearViews() {
		// After this the now listener field is null, so the button and its container no longer
		// react.
		nowButton.setOnClickListener(null);
		nowClickListener = null;
		nowButton = null;
		timeText = null;
		timeRow = null;
		dateText = null;
		dateRow = null;
		nowContainer =  null;
	}

	@Override
	protected void onLoadContent() {

		Attachment[] attachmentsSorted = null;
		Question2 screen = getScreen();
		Attribute[] properties = null;
		try {
			properties = RuleStore.listRules(getContext(),
					screen);
			// If a kind appears more than once, the last property of that kind wins.
			for (Attribute property : properties) {
				if (property.getKind() == AttributeKind.DateFormat) {
					formatProperty = property;
				} else if (property.getKind() == AttributeKind.DateDefault) {
					defaultDateProperty = property;
				} else if (property.getKind() == AttributeKind.MinAnswers) {
					minAnswersProperty = property;
				}
			}
		} catch (SurveyException ex) {
			// Returning here skips every view update, so the labels keep whatever the layout gives
			// them.
			SurveyLog.logSurveyException(DateScreen.class, ex);
			return;
		}
		setHeaderText(screen.getDescription());
		setScreenText(screen.getLabel());
		setTextMaxHeightPercentage(50);
		// Any positive minimum shows the required markers, though isValid only enforces the value
		// 1.
		if (minAnswersProperty != null
				&& minAnswersProperty.toInt(0) > 0) {
			showRequiredIndicators();
		}
		// The default is the current moment, but dateSet stays false, so the labels still read as
		// not set until a value is loaded or picked.
		selectedDate = Calendar.getInstance().getTime();
		// With no format rule, both date and time are shown and the pattern falls to the default
		// branch.
		dateFormatType = formatProperty == null ? Attribute.DateKind.DateAndTime
				: formatProperty.toDateKind();
		switch (dateFormatType) {
		case Date:
			datePattern = "yyyy-MM-dd";
			break;
		case Time:
			datePattern = "HH:mm:ss";
			break;
		default:
			datePattern = "yyyy-MM-dd'T'HH:mm:ss";
			break;
		}
		if (dateFormatType == DateKind.Date) {
			dateRow.setVisibility(VISIBLE);
			timeRow.setVisibility(GONE);
		} else if (dateFormatType == DateKind.Time) {
			dateRow.setVisibility(GONE);
			timeRow.setVisibility(VISIBLE);
		} else {
			dateRow.setVisibility(VISIBLE);
			timeRow.setVisibility(VISIBLE);
		}
		// Locale.US keeps the digits and field layout fixed whatever the device locale, so stored
		// answers parse back.
		SimpleDateFormat df = new SimpleDateFormat(datePattern, Locale.US);
		Response result;
		try {
			result = getResult(true);
		} catch (SurveyException e) {
			SurveyLog.logSurveyException(DateScreen.class, e);
			return;
		}
		if (result == null) {
			SurveyLog.logError(DateScreen.class,
					"Screen result is null");
			return;
		}
		try {
			attachmentsSorted = PhotoListFacade.listSorted(
					getContext(), result, null);
		} catch (SurveyException e) {
			SurveyLog.logSurveyException(DateScreen.class, e);
		}
		Choice choice = null;
		if (isSurveyControllerReady()) {
			choice = ResultLoader.loadChoice(getContext(),
					getResultBaseline(), screen.getTitle(),
					result.getDuration());
		}
		// A stored answer wins over the choice hint. If parsing fails, the flags stay false and
		// selectedDate stays at the current moment.
		if (attachmentsSorted != null && attachmentsSorted.length > 0) {
			try {
				Attachment att = attachmentsSorted[0];
				String xmlAnswer = AnswerStore.getStringValue(getContext(), att);
				selectedDate = df.parse(xmlAnswer);
				dateChanged = true;
				dateSet = true;
			} catch (ParseException ex) {
				SurveyLog.logException(DateScreen.class, ex);
			}
		} else {
			if (choice != null && choice.getHint() != null) {
				try {
					selectedDate = df.parse(choice.getHint());
					dateChanged = true;
					dateSet = true;
				} catch (ParseException ex) {
					SurveyLog.logException(DateScreen.class, ex);
				}
			} else {
				// Neither a stored answer nor a hint is present, so there is nothing to save until
				// the user picks a time.
				dateChanged = false;
			}
		}
		updateDisplay();
		return;

	}

	@Override
	protected void onFocusGained() {

	}

	@Override
	protected void onStartAsync() throws SurveyException {
		// Validation comes first; the unchanged check then keeps a value that was never touched
		// from being written.
		if(!validateScreen()){
			return;
		}
		if(!dateChanged){
			return;
		}
		Response result;
		try {
			result = getResult(true);
		} catch (SurveyException e) {
			SurveyLog.logSurveyException(DateScreen.class, e);
			return;
		}
		if (result == null) {
			SurveyLog.logError(DateScreen.class,
					"Screen result is null");
			return;
		}
		Attachment[] attachmentsSorted = null;
		try {
			attachmentsSorted = PhotoListFacade.listSorted(
					getContext(), result, null);
		} catch (SurveyException e) {
			SurveyLog.logSurveyException(DateScreen.class, e);
			return;
		}
		// Uses the same pattern as onLoadContent, so the next load can parse this string.
		String format = new SimpleDateFormat(datePattern, Locale.US).format(selectedDate);
		// With no attachment yet, a new text answer is created and the result is always marked
		// changed.
		if (attachmentsSorted == null || attachmentsSorted.length == 0) {

			setResultChanged(true);
			AnswerStore.createTextAnswer(getContext(), result, null, null, true,
					format);
		} else {
			Attachment att = attachmentsSorted[0];
			// The result is marked changed only when the stored text differs, yet the text is
			// rewritten in either case.
			if (!AnswerStore.matches(att, null, null, true,
					format)) {
				setResultChanged(true);
			}
			AnswerStore.updateText(getContext(), att, null, null, true,
					format);
		}

	}

	@Override
	protected void onPrepare() {
	}

	@Override
	protected void onRefresh() {

	}

	/**
	 * Field initializers run after super(...) returns and before the constructor body, so this
	 * listener exists when the constructor attaches it.
	 */
	private OnClickListener nowClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Each tap replaces any loaded value with the current moment; the button's label then
			// reads as a reset.
			Calendar cal = Calendar.getInstance();
			selectedDate = cal.getTime();
			dateSet = true;
			dateChanged = true;
			updateDisplay();
			validateScreen();
		}
	};
	private OnClickListener containerClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Tapping anywhere in the container behaves like pressing the now button.
			nowButton.performClick();
		}
	};
}
