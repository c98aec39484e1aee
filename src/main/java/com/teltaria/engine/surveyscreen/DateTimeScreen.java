package com.teltaria.engine.surveyscreen;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.teltaria.engine.widget.ThemedAnswerTextView;

import app.res.AppStrings;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.data.PhotoListFacade;
import app.data.ResultLoader;
import app.data.RuleStore;
import app.survey3.AnswerStore;
import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Choice;
import survey.model.Question2;
import survey.model.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// Displays a date picker for picking the date
// The result is ISO-formatted (e.g. "2013-01-04T00:42")

public class DateTimeScreen extends BaseSurveyScreenView
{
    private boolean valueSelected = false;
    private Attribute.DateKind dateKind;
    private String dateFormatPattern = "yyyy-MM-dd HH:mm";
    private Attribute dateFormatAttribute;
    private Attribute defaultDateAttribute;
    private Attribute minAnswersAttribute;
    private LinearLayout container;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private ThemedAnswerTextView answerView;

    // Initialize a new instance of the view

    public DateTimeScreen(Context context, Question2 screen, SurveyScreenHost host)
    {
        super(context, screen, host);
        setContentView(LayoutIds.screen_date_time);
        container = (LinearLayout)findViewById(ResourceIds.date_time_container);
        datePicker = (DatePicker)findViewById(ResourceIds.date_picker);
        final Calendar c = Calendar.getInstance();
        // Start on today's date. init also registers the listener that marks a value as selected.
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), dateChangedListener);
        timePicker = (TimePicker)findViewById(ResourceIds.time_picker);
        timePicker.setOnTimeChangedListener(timeChangedListener);
        // 12- or 24-hour display follows the device setting. The stored text always uses HH:mm.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        timePicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        answerView = (ThemedAnswerTextView)findViewById(ResourceIds.date_time_answer);
        answerView.setClickable(true);
        answerView.setOnClickListener(pickerClickListener);
        if (isHighlightEnabled())
            answerView.setHighlighted(true);
    }

    /**
     * When the flag is true, the answer prompt is visible and both pickers are disabled. When
     * false, the prompt is gone and the pickers accept input.
     */
    private void updatePickerVisibility(final boolean showPicker)
    {
        if (showPicker)
        {
            answerView.setVisibility(View.VISIBLE);
            datePicker.setEnabled(false);
            timePicker.setEnabled(false);
        }
        else
        {
            answerView.setVisibility(View.GONE);
            datePicker.setEnabled(true);
            timePicker.setEnabled(true);
        }
    }

    @Override
    protected void onPrepare()
    {
    }

    @Override
    protected void onStartScreen()
    {
    }

    @Override
    protected void onFocusGained()
    {
    }

    @Override
    protected void onRefresh()
    {
    }

    @Override
    protected void onPause()
    {
    }

    // Set the date-picker's current values from a java.util.Date.
    // Note that the GMT date gets translated to the local timezone when set in the picker:
    // the initial hour and minute values are therefore in local time.

    @SuppressWarnings("deprecation")
    private void setCurrentValuesDate(Date date)
    {
        // Date.getYear() counts years from 1900 and months are zero-based like DatePicker's, so a
        // date in 2013 gives 113 and is set as 2013. The hour and minute are read in the device's
        // local time zone.
        datePicker.updateDate(date.getYear()+1900, date.getMonth(), date.getDate());
        timePicker.setCurrentHour(date.getHours());
        timePicker.setCurrentMinute(date.getMinutes());
    }

    private View.OnClickListener pickerClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Tapping the prompt counts as an answer, so the pickers' current values are saved
            // even if never changed.
            valueSelected = true;
            // Hide the answer view
            updatePickerVisibility(false);
            validateScreen();
        }
    };

    private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener()
    {
        @Override
        public void onTimeChanged(TimePicker view, int hour, int minute)
        {
            valueSelected = true;
            validateScreen();
        }
    };

    private DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener()
    {
        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day)
        {
            valueSelected = true;
            validateScreen();
        }
    };


    /**
     * After this the picker fields are null. onLoadContent and onStartAsync dereference them, so
     * they must not run afterwards.
     */
    @Override
    protected void clearViews()
    {
        timePicker.setOnTimeChangedListener(null);
        timeChangedListener = null;
        datePicker = null;
        dateChangedListener = null;
        timePicker = null;
    }

    // Refresh the screen's content

    @SuppressWarnings("deprecation")
    @Override
    protected void onLoadContent()
    {

        // Get the screen's rule
        final Question2 screen = getScreen();

        // Get the initial attribute rules
        try
        {
            // If several rules share a kind, the last one wins. If listing fails, the screen loads
            // no header, hint or values.
            final Attribute rules[] = RuleStore.listRules(getContext(), screen);
            for (final Attribute rule: rules)
            {
                if (rule.getKind() == Attribute.AttributeKind.DateFormat)
                    dateFormatAttribute = rule;
                else if (rule.getKind() == Attribute.AttributeKind.DateDefault)
                    defaultDateAttribute = rule;
                else if (rule.getKind() == Attribute.AttributeKind.MinAnswers)
                    minAnswersAttribute = rule;
            }
        }
        catch (SurveyException e)
        {
            SurveyLog.logSurveyException(DateTimeScreen.class, e);
            return;
        }

        // The base class displays the screen's header text
        setHeaderText(screen.getDescription());

        // Display the screen's label
        setScreenText(screen.getLabel());
        setTextMaxHeightPercentage(50);
        
        // Set required view
        if (minAnswersAttribute != null && minAnswersAttribute.toInt(0) > 0)
        {
            showRequiredIndicators();
        }

        // Set the hint
        answerView.setText(AppStrings.getReplacedString(getContext(), StringIds.date_time_answer_prompt));

        // Init the date picker
        if (dateFormatAttribute == null)
            dateKind = Attribute.DateKind.DateAndTime;
        else
            dateKind = dateFormatAttribute.toDateKind();

        switch (dateKind)
        {
            // A Time-only value such as "00:42" parses to 1 January 1970. The hidden date picker
            // then moves to that day, but the stored text never includes it.
            case Date: dateFormatPattern = "yyyy-MM-dd"; break;
            case Time: dateFormatPattern = "HH:mm"; break;
            // Any kind other than Date or Time, including a missing format rule, stores the full
            // form, e.g. "2013-01-04T00:42".
            default: dateFormatPattern = "yyyy-MM-dd'T'HH:mm"; break;
        }

        // Set the default date
        // The default attribute is in GMT, while the automatic conversion of the date in the picker is in local time
        try
        {
            if (defaultDateAttribute != null)
            {
                Date date;
                try
                {
                    // Try the 'T' form first and fall back to the space-separated form. If both
                    // fail, the outer catch logs the error and the pickers keep the current date.
                    date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).parse(defaultDateAttribute.getRawValue());
                }
                catch (Exception e)
                {
                    date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(defaultDateAttribute.getRawValue());
                }
                final String userDate = defaultDateAttribute.getRawValue();
                // Only used for the debug log line below.
                final String gmtDate = date.toGMTString();
                SurveyLog.logDebug(DateTimeScreen.class, "Default date is "+userDate+" Converted to "+gmtDate);
                setCurrentValuesDate(date);
            }
        }
        catch (Exception e)
        {
            SurveyLog.logException(DateTimeScreen.class, e);
        }

        // Use the local format when displaying or formatting the picker entries
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern, Locale.US);

        // Get the screen's result
        final Response response;
        try
        {
            response = getResult(true);
        }
        catch (SurveyException e)
        {
            SurveyLog.logSurveyException(DateTimeScreen.class, e);
            return;
        }
        if (response == null)
        {
            SurveyLog.logError(DateTimeScreen.class, "Screen result is null");
            return;
        }

        // Get a list of the screen's attachments
        Attachment attachments[] = null;
        try
        {
            // A failure here is only logged. Loading continues, and the choice hint becomes the
            // fallback source.
            attachments = PhotoListFacade.listSorted(getContext(), response,null);
        }
        catch (SurveyException e)
        {
            SurveyLog.logSurveyException(DateTimeScreen.class, e);
        }

        // Get the responses from the results collector
        Choice choice = null;
        if (isSurveyControllerReady())
        {
            // The hint is parsed with the same screen pattern. It is only used when no stored
            // attachment exists.
            choice = ResultLoader.loadChoice(getContext(), getResultBaseline(), screen.getTitle(), response.getDuration());
        }

        // Select the current selection from the results
        if (attachments != null && attachments.length > 0)
        {
            try
            {
                // Only the first attachment is read. It must match the screen's pattern, or the
                // parse fails, is logged, and the flag is left as it was.
                final String existingDate = AnswerStore.getStringValue(getContext(), attachments[0]);
                // Initialize the date-picker for the existing data
                setCurrentValuesDate(sdf.parse(existingDate));
                valueSelected = true;
            }
            catch (ParseException e)
            {
                SurveyLog.logException(DateTimeScreen.class, e);
            }
        }
        // If there is no current field value, check for the init value
        else if (choice != null && choice.getHint() != null)
        {
            try
            {
                setCurrentValuesDate(sdf.parse(choice.getHint()));
                valueSelected = true;
            }
            catch (ParseException e)
            {
                SurveyLog.logException(DateTimeScreen.class, e);
            }
        }
        else
        {
            // Set explicitly here so that listener calls made by the picker updates above do not
            // count as an answer.
            valueSelected = false;
        }

        // Show picker(s) or not
        if (dateKind == Attribute.DateKind.Date)
        {
            datePicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.GONE);
        }
        else if (dateKind == Attribute.DateKind.Time)
        {
            datePicker.setVisibility(View.GONE);
            timePicker.setVisibility(View.VISIBLE);
        }
        else
        {
            datePicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.VISIBLE);
        }
        // Show the answer view or the enabled pickers
        updatePickerVisibility(!valueSelected);
    }

    // Save the current selection
    @Override
    protected void onStartAsync() throws SurveyException
    {

        clearFocusState();

        // Prevent continuing if the validation failed
        if (!validateScreen())
            return;

        // Return if no value was selected
        if (!valueSelected)
            return;

        // Get the screen's result
        final Response response;
        try
        {
            response = getResult(true);
        }
        catch (SurveyException e)
        {
            SurveyLog.logSurveyException(DateTimeScreen.class, e);
            return;
        }
        if (response == null)
        {
            SurveyLog.logError(DateTimeScreen.class, "Screen result is null");
            return;
        }

        // Get the screen's current response
        Attachment[] attachments;

        try
        {
            attachments = PhotoListFacade.listSorted(getContext(), response, null);
        }
        catch (SurveyException e)
        {
            SurveyLog.logSurveyException(DateTimeScreen.class, e);
            return;
        }

        // Format the picker values with the screen's date pattern
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern, Locale.US);
        // The Date constructor wants years from 1900, so picker year 2013 becomes 113. The month
        // stays zero-based. For a Time screen the pattern keeps only HH:mm, so the hidden date
        // picker's value is dropped.
        final String existingDate = sdf.format(new Date(datePicker.getYear()-1900, datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute()));

        // Update the attachment's value
        if (attachments == null || attachments.length == 0)
        {
            setResultChanged(true);
            // Save the response
            AnswerStore.createTextAnswer(getContext(), response, null, null, true, existingDate);

        }
        else // Update the existing attachment
        {
            // The result is marked changed only when the text differs, but the stored answer is
            // rewritten every time.
            if (!AnswerStore.matches(attachments[0], null, null, true, existingDate))
            {
                setResultChanged(true);
            }
            AnswerStore.updateText(getContext(), attachments[0], null, null, true, existingDate);
        }

    }

    // Validate the survey value (must not be empty)

    @Override
    protected boolean isValid()
    {
        // Assume the screen is valid when no min-answers attribute exists
        return minAnswersAttribute == null
                || minAnswersAttribute.toInt(0) <= 0
                || valueSelected;
    }

}
