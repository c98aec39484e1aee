/*
 * Asks for a date, a time, or both through up to four scroll wheels, shown either inline on the
 * screen or in a separate popup that opens over a tappable answer row. The constructor picks the
 * layout and finds the four generic wheels. onLoadContent must run next: it reads the screen's
 * rules, builds the shared selectedDate from a default or stored answer, gives each wheel a role,
 * fills it and attaches its listener. Every wheel listener edits that one selectedDate, sets
 * answered and revalidates. onStartAsync then formats selectedDate with dateFormatPattern and
 * saves it as a single text answer, creating or updating it.
 */
package com.teltaria.engine.surveyscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.survey3.AnswerStore;

import com.teltaria.engine.widget.ThemedAnswerTextView;

import app.data.PhotoListFacade;
import app.data.ResultLoader;
import app.data.RuleStore;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.WheelView;

import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Attribute.AttributeKind;
import survey.model.Attribute.DateKind;
import survey.model.Choice;
import survey.model.Question2;
import survey.model.Response;

import app.res.BoolIds;
import app.res.ColorIds;
import app.res.DimenIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.AppStrings;
import app.res.SurveyErrors.SurveyException;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

@SuppressLint({"ViewConstructor", "InflateParams"})
public class DateTimeSurveyScreen extends BaseSurveyScreenView {

    // Captured once in onLoadContent; its day and month pick the highlighted wheel items, and its
    // year is the only year the combined date wheel covers.
    private Date today;


    /*
    Controls

     */

    private boolean pickerLayout;
    // Set when the popup opens and cleared when it closes; onRefresh reopens the popup only while
    // this is true, so its position is recomputed from the current layout.
    private boolean pickerShown = false;
    // Popup inflated without a parent and passed to dispatchViewEvent on open; it exists only in
    // the picker layout.
    private View pickerView;
    // Only the drawable's intrinsic height is used, to size and clamp the arrow offset in
    // showPicker.
    private ImageView pickerArrow;
    //Wheels
    private WheelView dayWheel;
    private WheelView monthWheel;
    private WheelView yearWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    // The hour listener and updateValueText read this wheel's current item to decide AM or PM, so
    // it is assigned whenever hourWheel is.
    private WheelView ampmWheel;
    private WheelView dateWheel;
    //Wheels as found in the layout, assigned to a role when the content is loaded
    private WheelView wheelA, wheelB, wheelC, wheelD;
    // primaryAnswer and pickerValue exist only in the picker layout and inlineValue only in the
    // inline layout, which is why each use is guarded by pickerLayout or a null check.
    private ThemedAnswerTextView primaryAnswer, pickerValue, inlineValue;

    /*
    Misc
     */
    private LinearLayout topSpacer, pickerContent, bottomSpacer, arrowSpacer;
    //date
    private Attribute.DateKind dateKind;
    // The single mutable answer that all listeners edit through the deprecated Date setters; its
    // year is stored minus 1900 and its month is 0-based, hence the +1900 and +1 conversions
    // throughout.
    private Date selectedDate;
    // Used both to parse the default and stored values and to format the saved answer, so a saved
    // string is read back with the same pattern it was written with.
    private String dateFormatPattern = "yyyy-MM-dd HH:mm";
    // Each holds the last rule of its kind found in onLoadContent; each stays null when the screen
    // has no such rule.
    private Attribute dateFormatAttr, defaultDateAttr, minAnswersAttr;
    // Current year; the year wheel spans baseYear-1000 to baseYear+1000, so item index = year -
    // baseYear + 1000, and item 1000 is baseYear itself.
    private int baseYear = 0;
    //Scaled text size
    private int textSize;
    //Answered
    private boolean answered = false;
    /*
    Event Handlers
     */

    /*
    Picker click event handler
     */
    private OnClickListener pickerOpenListener = new OnClickListener() {

        // Marks the screen answered as soon as the popup opens. The popup is kept invisible while
        // it is handed over and laid out, and showPicker makes it visible only after the spacer
        // heights are set.
        @Override
        public void onClick(View v) {
            answered = true;
            pickerView.setVisibility(View.INVISIBLE);
            dispatchViewEvent(pickerView, null);
            pickerShown = true;
            pickerView.postInvalidate();
            pickerView.forceLayout();
            showPicker();
        }
    };


    private OnClickListener pickerCloseListener = new OnClickListener() {

        // Passing a null view to dispatchViewEvent closes the popup; clearing pickerShown stops
        // onRefresh from reopening it.
        @Override
        public void onClick(View v) {
            pickerView.setVisibility(View.INVISIBLE);
            dispatchViewEvent(null, null);
            pickerShown = false;
        }
    };
    // Created lazily by measureTextWidth and reused for every date label measurement.
    private TextPaint measurePaint = null;
    /*
    Picker wheel event handlers
     */
    //Day
    OnWheelChangedListener dayListener = new OnWheelChangedListener() {
        // Wheel items run from day 1 upward, so index 0 becomes day 1. Only the picker layout has
        // a value label to refresh.
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            selectedDate.setDate(newValue + 1);
            if (pickerLayout) {
                updateValueText();
            }
            answered = true;
            validateScreen();
        }
    };
    //Month
    OnWheelChangedListener monthListener = new OnWheelChangedListener() {
        // The day is clamped to the new month's length before the month is set, otherwise Date
        // would roll over: a day of 31 moving to month index 3 (30 days) becomes 30 first, instead
        // of spilling into the following month. The day wheel is then rebuilt for the new length.
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            Calendar monthCal = Calendar.getInstance();
            monthCal.set(selectedDate.getYear() + 1900, newValue, 1);
            selectedDate.setDate(Math.min(selectedDate.getDate(), monthCal.getActualMaximum(Calendar.DATE)));
            selectedDate.setMonth(newValue);
            //need to update days
            updateDayWheel();
            if (pickerLayout) {
                updateValueText();
            }
            answered = true;
            validateScreen();
        }
    };
    //Year
    OnWheelChangedListener yearListener = new OnWheelChangedListener() {
        // Converts the wheel index back to a year, e.g. index 998 is two years before baseYear,
        // and rebuilds the day wheel because the month's length can change with leap years.
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            int selectedYear = baseYear - 1000 + newValue;
            selectedDate.setYear(selectedYear - 1900);
            //need to update days
            updateDayWheel();
            if (pickerLayout) {
                updateValueText();
            }
            answered = true;
            validateScreen();
        }
    };
    //Hour
    OnWheelChangedListener hourListener = new OnWheelChangedListener() {
        // Item index i shows label i+1. In AM, label 12 means hour 0; in PM, label 12 means hour
        // 12 and other labels add 12, so index 2 (label 3) becomes hour 15 in PM and hour 3 in AM.
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (ampmWheel.getCurrentItem() == 0) {
                //AM
                if ((newValue + 1) == 12) {
                    selectedDate.setHours(0);
                } else {
                    selectedDate.setHours(newValue + 1);
                }
            } else {
                //PM
                if ((newValue + 1) == 12) {
                    selectedDate.setHours(12);
                } else {
                    selectedDate.setHours((newValue + 1) + 12);
                }
            }
            if (pickerLayout) {
                updateValueText();
            }
            answered = true;
            validateScreen();
        }
    };
    //Minute
    OnWheelChangedListener minuteListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            selectedDate.setMinutes(newValue);
            if (pickerLayout) {
                updateValueText();
            }
            answered = true;
            validateScreen();
        }
    };
    //AMPM
    OnWheelChangedListener ampmListener = new OnWheelChangedListener() {
        // Shifts the hour by 12 only when it lies on the other half of the day, so reselecting the
        // same half leaves it unchanged; hour 15 switched to AM becomes 3.
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            int selectedHour = selectedDate.getHours();
            if (newValue == 0) {
                //AM
                if (selectedHour >= 12) {
                    selectedDate.setHours(selectedHour - 12);
                }
            } else {
                //PM
                if (selectedHour < 12) {
                    selectedDate.setHours(selectedHour + 12);
                }
            }
            if (pickerLayout) {
                updateValueText();
            }
            answered = true;
            validateScreen();
        }
    };
    // The date wheel lists every day of today's year in order, so the current item is a day offset
    // from its first day; offset 40 gives the tenth day of the second month. Setting day 1 before
    // the month and year keeps a large current day from rolling into another month; the real day
    // is set last.
    OnWheelChangedListener dateListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {

            Calendar cal = Calendar.getInstance();
            int offset = dateWheel.getCurrentItem();
            int year = today.getYear() + 1900;
            cal.set(year, 0, 1);
            cal.add(Calendar.DAY_OF_MONTH, offset);
            selectedDate.setDate(1);
            selectedDate.setMonth(cal.get(Calendar.MONTH));
            selectedDate.setYear(cal.get(Calendar.YEAR) - 1900);
            selectedDate.setDate(cal.get(Calendar.DATE));
            if (pickerLayout) {
                updateValueText();
            }
            answered = true;
            validateScreen();
        }
    };
    // Only the inline layout uses this; tapping the not-answered placeholder counts as answering
    // and hides it.
    private View.OnClickListener inlineClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            answered = true;
            inlineValue.setVisibility(View.GONE);
            validateScreen();

        }
    };


    // Host layout types None and Landscape show the wheels inline on the screen; every other type
    // shows a tappable question row, with the wheels in a separate popup view.
    public DateTimeSurveyScreen(Context context, Question2 screen, SurveyScreenHost controller) {

        super(context, screen, controller);

        if (controller.getScreenLayoutType() == SurveyScreenHost.ScreenLayoutType.SurveyScreenLayoutTypeNone ||
                controller.getScreenLayoutType() == SurveyScreenHost.ScreenLayoutType.SurveyScreenLayoutTypeLandscape) {
            //No picker layout
            pickerLayout = false;
            // A boolean resource selects the alternate inline layout, and only that one has its
            // content padding reset.
            if (getResources().getBoolean(BoolIds.use_alt_datetime_layout)) {
                setContentView(LayoutIds.survey_datetime_alt);
                resetContentPadding();
            } else {
                setContentView(LayoutIds.survey_datetime);
            }
            wheelA = (WheelView) findViewById(ResourceIds.datetime_wheel_first);
            wheelB = (WheelView) findViewById(ResourceIds.datetime_wheel_second);
            wheelC = (WheelView) findViewById(ResourceIds.datetime_wheel_third);
            wheelD = (WheelView) findViewById(ResourceIds.datetime_wheel_fourth);
            inlineValue = (ThemedAnswerTextView) findViewById(ResourceIds.datetime_inline_value);
            inlineValue.setClickable(true);
            inlineValue.setOnClickListener(inlineClickListener);
            // Left empty here; onLoadContent sets the not-answered text once the date kind is
            // known.
            inlineValue.setText("");
            if (isHighlightEnabled()) {
                inlineValue.setHighlighted(true);
            }
        } else {
            pickerLayout = true;
            setContentView(LayoutIds.survey_datetime_picker);
            primaryAnswer = (ThemedAnswerTextView) findViewById(ResourceIds.datetime_question);
            pickerValue = (ThemedAnswerTextView) findViewById(ResourceIds.datetime_value);
            // Inflated with no parent, so it is not part of this screen's view tree until it is
            // dispatched.
            pickerView = getLayoutInflater().inflate(LayoutIds.survey_datetime_popup, null);
            topSpacer = (LinearLayout) pickerView.findViewById(ResourceIds.picker_top_spacer);
            pickerContent = (LinearLayout) pickerView.findViewById(ResourceIds.picker_content);
            bottomSpacer = (LinearLayout) pickerView.findViewById(ResourceIds.picker_bottom_spacer);
            arrowSpacer = (LinearLayout) pickerView.findViewById(ResourceIds.picker_arrow_spacer);
            pickerArrow = (ImageView) pickerView.findViewById(ResourceIds.picker_arrow);
            //Get the wheel views
            wheelA = (WheelView) pickerView.findViewById(ResourceIds.datetime_wheel_first);
            wheelB = (WheelView) pickerView.findViewById(ResourceIds.datetime_wheel_second);
            wheelC = (WheelView) pickerView.findViewById(ResourceIds.datetime_wheel_third);
            wheelD = (WheelView) pickerView.findViewById(ResourceIds.datetime_wheel_fourth);
            //Set the event handlers
            setOnClickListener(pickerOpenListener);
            topSpacer.setOnClickListener(pickerCloseListener);
            pickerContent.setOnClickListener(pickerCloseListener);
            bottomSpacer.setOnClickListener(pickerCloseListener);
            if (isHighlightEnabled()) {
                primaryAnswer.setHighlighted(true);
                pickerValue.setHighlighted(true);
            }
        }
    }


    // Rebuilds the day wheel for the selected month and year, since month length varies.
    private void updateDayWheel() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, selectedDate.getYear() + 1900);
        cal.set(Calendar.MONTH, selectedDate.getMonth());
        //Start of the month, so a later day of month does not roll into the next month
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // Gives 28 to 31, e.g. 29 for the second month of a leap year.
        int numDays = cal.getActualMaximum(Calendar.DATE);
        NumericWheelAdapter numericAdapter = new NumericWheelAdapter(getContext(), 1, numDays, textSize);
        // The last item has the most digits, so it sets the wheel width.
        numericAdapter.setWidestItem(numericAdapter.getItemsCount() - 1);
        // Highlights the item matching today's day of month, whichever month is selected.
        numericAdapter.setHighlight(today.getDate() - 1);
        dayWheel.setViewAdapter(numericAdapter);
        // Relies on the selected day being within numDays, which the month listener's clamp keeps.
        dayWheel.setCurrentItem(selectedDate.getDate() - 1);
        dayWheel.setCyclic(true);
    }

    // Builds a 12-hour wheel labelled 1 to 12 and positions it from the 24-hour selectedDate.
    private void updateHourWheel() {
        //Hours
        String[] hours = new String[12];
        for (int i = 0; i < 12; i++) {
            hours[i] = String.valueOf(i + 1);
        }
        ArrayWheelAdapter adapterHours = new ArrayWheelAdapter(getContext(), hours, textSize);
        adapterHours.setWidestItem(adapterHours.getItemsCount() - 1);
        hourWheel.setViewAdapter(adapterHours);
        int hour = selectedDate.getHours();
        // Maps hours to indices: 0 and 12 go to index 11 (label 12), 13 to 23 go to hour-13, and 1
        // to 11 go to hour-1; hour 15 lands on index 2, label 3.
        if (hour >= 12) {
            //PM
            if (hour == 12) {
                hourWheel.setCurrentItem(11);
            } else {
                hourWheel.setCurrentItem(hour - 12 - 1);
            }
        } else {
            //AM
            if (hour == 0) {
                hourWheel.setCurrentItem(11);
            } else {
                hourWheel.setCurrentItem(hour - 1);
            }
        }
        hourWheel.setCyclic(true);
    }

    private void updateMinuteWheel() {
        //Minute
        String[] minutes = new String[60];
        // Zero-padded two-digit labels, so index equals minute; Locale.ENGLISH keeps the digits
        // ASCII whatever the device locale.
        for (int i = 0; i <= 59; i++) {
            minutes[i] = String.format(Locale.ENGLISH, "%02d", i);
        }
        ArrayWheelAdapter adapterMinutes = new ArrayWheelAdapter(getContext(), minutes, textSize);
        adapterMinutes.setWidestItem(adapterMinutes.getItemsCount() - 1);
        minuteWheel.setViewAdapter(adapterMinutes);
        minuteWheel.setCurrentItem(selectedDate.getMinutes());
        minuteWheel.setCyclic(true);
    }

    // Month labels are fixed English names in the same 0-11 order that Date months use, so the
    // item index is the month.
    private void updateMonthWheel() {
        //Months
        String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        ArrayWheelAdapter monthertAdapter = new ArrayWheelAdapter(getContext(), months, textSize);
        //September is the widest name
        monthertAdapter.setWidestItem(8);
        //Highlight the current month
        monthertAdapter.setHighlight(today.getMonth());

        monthWheel.setViewAdapter(monthertAdapter);
        monthWheel.setCurrentItem(selectedDate.getMonth());
        monthWheel.setCyclic(true);
    }

    // 2001 items, centred on baseYear at index 1000, which is the highlighted item.
    private void updateYearWheel() {
        //Years
        NumericWheelAdapter numericAdapter = new NumericWheelAdapter(getContext(), baseYear - 1000, baseYear + 1000, textSize);
        numericAdapter.setHighlight(1000);
        yearWheel.setViewAdapter(numericAdapter);
        // Index = year - baseYear + 1000, matching the conversion in yearListener.
        yearWheel.setCurrentItem(selectedDate.getYear() + 1900 - baseYear + 1000);
        yearWheel.setCyclic(true);
    }

    // Builds one label per day of today's year, 365 or 366 items, starting from the year's first
    // day until the year changes. Each label is weekday, day number and month abbreviation. It
    // also records the widest label by measured pixel width and the index whose month and day
    // match selectedDate; the year is ignored, and with no match the first item is selected.
    @SuppressWarnings("deprecation")
    private void updateDateWheel() {
        //Create the adapter

        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        String[] days = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

        int selectedIndex = 0;
        int maxWidth = 0;
        int maxWidthIndex = 0;

        ArrayList<String> dates = new ArrayList<String>();

        Calendar cal = Calendar.getInstance();
        int currentYear = today.getYear() + 1900;
        int selectedMonth = selectedDate.getMonth();
        int selectedDay = selectedDate.getDate();

        cal.set(currentYear, 0, 1);
        do {
            // DAY_OF_WEEK is 1-based with Sunday as 1, hence the -1 into the days array.
            String f = days[cal.get(Calendar.DAY_OF_WEEK) - 1] + " " + cal.get(Calendar.DATE) + " " + months[cal.get(Calendar.MONTH)];
            int width = measureTextWidth(f);
            if (width > maxWidth) {
                maxWidth = width;
                maxWidthIndex = dates.size();
            }
            if (selectedMonth == cal.get(Calendar.MONTH) && selectedDay == cal.get(Calendar.DATE)) {
                selectedIndex = dates.size();
            }
            dates.add(f);
            cal.add(Calendar.DATE, 1);
        } while (cal.get(Calendar.YEAR) == currentYear);
        String[] datesStr = dates.toArray(new String[0]);
        dates.clear();
        AbstractWheelTextAdapter dateAdadapter = new ArrayWheelAdapter(getContext(), datesStr, textSize);
        dateAdadapter.setWidestItem(maxWidthIndex);
        dateWheel.setViewAdapter(dateAdadapter);

        //Set the selected index
        dateWheel.setCurrentItem(selectedIndex);
    }

    // Item 0 is AM for hours 0 to 11 and item 1 is PM for hours 12 to 23; "AM" and "PM" are
    // treated as equally wide.
    private void updateAmPmWheel() {
        String[] ampm = {"AM", "PM"};
        AbstractWheelTextAdapter ampmAdapter = new ArrayWheelAdapter(getContext(), ampm, textSize);
        ampmAdapter.setWidestItem(0);
        ampmWheel.setViewAdapter(ampmAdapter);
        if (selectedDate.getHours() >= 12) {
            ampmWheel.setCurrentItem(1);
        } else {
            ampmWheel.setCurrentItem(0);
        }
    }

    // The paint is built once with the current textSize, so textSize must be set before the first
    // call; onLoadContent sets it before any wheel is filled.
    private int measureTextWidth(final String text) {

        if (measurePaint == null) {
            measurePaint = new TextPaint();
            measurePaint.setTextSize(textSize);
            measurePaint.setTypeface(Typeface.SANS_SERIF);
            measurePaint.setFakeBoldText(true);
        }
        return (int) measurePaint.measureText(text);
    }

    // Places the popup against the tapped row. topHeight is the row's offset below the header and
    // status bar, clamped so the popup's bottom stays within the survey view and its top stays at
    // or below 0. The arrow offset centres the arrow on the row, clamped to at least one arrow
    // height and to at most pickerHeight - arrowHeight - 10. Example: buttonTop 500, header 100,
    // view 1000, picker 400, row 80, arrow 20 gives topHeight 400 and an arrow offset of
    // 500-100-400+40-10 = 30.
    private void showPicker() {
        pickerView.setVisibility(View.INVISIBLE);
        //Calculated needed height and offset
        int[] buttonLocation = new int[2];
        getLocationOnScreen(buttonLocation);
        int buttonTop = buttonLocation[1];
        int buttonHeight = getHeight();
        int viewHeight = getSurveyViewHeight();
        int headerHeight = getHeaderHeight() + getStatusBarHeight();

        int arrowHeight = pickerArrow.getDrawable().getIntrinsicHeight();
        int pickerHeight = pickerContent.getMeasuredHeight();
        int topHeight = 0;
        int bottomHeight = 0;

        // The content has no measured height before its first layout pass, so it is measured here
        // without constraints.
        if (pickerHeight == 0) {
            pickerContent.measure(MeasureSpec.makeMeasureSpec(WindowManager.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(WindowManager.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));

            pickerHeight = pickerContent.getMeasuredHeight();
        }

        //Calculate the top height
        topHeight = buttonTop - headerHeight;
        //Bottom of picker beyond bottom of view?
        if (topHeight + pickerHeight > viewHeight) {
            topHeight = viewHeight - pickerHeight;
        }
        if (topHeight < 0) {
            topHeight = 0;
        }
        //Calculate bottom height
        bottomHeight = buttonTop - headerHeight - topHeight + (buttonHeight / 2) - (arrowHeight / 2);
        if (bottomHeight < arrowHeight) {
            bottomHeight = arrowHeight;
        }
        //Arrow should be dead center
        //Beyond bottom of picker?
        if ((bottomHeight + arrowHeight + 10) > pickerHeight) {
            bottomHeight = pickerHeight - arrowHeight - 10;
        }
        //Set the final heights
        final int topSpacerHeight = topHeight;
        final int arrowTop = bottomHeight;
        //Show
        pickerView.post(new Runnable() {
            @Override
            public void run() {
                topSpacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topSpacerHeight));
                arrowSpacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, arrowTop));
                pickerView.setVisibility(View.VISIBLE);
                answered = true;
                updateValueText();
                validateScreen();

            }
        });

    }

    // Only the picker layout has a value label; the inline layout returns at once. Dates show as
    // day/month/year without padding, with month+1 and year+1900. Times use 12-hour labels taken
    // from the AM/PM wheel: hour 0 in AM shows as 12, and hour 15 in PM shows as 3, with minutes
    // padded, e.g. "3:07 PM".
    private void updateValueText() {
        if (pickerValue == null) {
            return;
        }

        if (dateKind == DateKind.Date) {
            if (!answered) {
                pickerValue.setText(AppStrings.getReplacedString(getContext(), StringIds.datetime_not_answered));
            } else {
                pickerValue.setText(selectedDate.getDate() + "/" + (selectedDate.getMonth() + 1) + "/" + (selectedDate.getYear() + 1900));
            }
        } else if (dateKind == DateKind.Time) {
            if (!answered) {
                pickerValue.setText(AppStrings.getReplacedString(getContext(), StringIds.datetime_not_answered));
            } else {
                StringBuilder str = new StringBuilder();
                //Hours
                if (ampmWheel.getCurrentItem() == 0) {
                    str.append(selectedDate.getHours() == 0 ? 12 : selectedDate.getHours());
                } else {
                    str.append(selectedDate.getHours() == 12 ? 12 : selectedDate.getHours() - 12);
                }
                //Minute
                str.append(":");
                str.append(String.format(Locale.ENGLISH, "%02d", selectedDate.getMinutes()));
                //AM PM
                str.append(" ");
                str.append(ampmWheel.getCurrentItem() == 0 ? "AM" : "PM");
                pickerValue.setText(str.toString());
            }
        } else {
            if (!answered) {
                pickerValue.setText(AppStrings.getReplacedString(getContext(), StringIds.datetime_not_answered));
            } else {
                StringBuilder str = new StringBuilder();
                //Day/Month/Year
                str.append(selectedDate.getDate());
                str.append("/");
                str.append(selectedDate.getMonth() + 1);
                str.append("/");
                str.append(selectedDate.getYear() + 1900);
                str.append(" ");
                //Hours
                if (ampmWheel.getCurrentItem() == 0) {
                    str.append(selectedDate.getHours() == 0 ? 12 : selectedDate.getHours());
                } else {
                    str.append(selectedDate.getHours() == 12 ? 12 : selectedDate.getHours() - 12);
                }
                //Minute
                str.append(":");
                str.append(String.format(Locale.ENGLISH, "%02d", selectedDate.getMinutes()));
                //AM PM
                str.append(" ");
                str.append(ampmWheel.getCurrentItem() == 0 ? "AM" : "PM");
                pickerValue.setText(str.toString());
            }
        }
    }

    // Three outcomes: required (a MinAnswers rule above zero) and unanswered gives false; optional
    // and unanswered gives true; answered gives true. The inline placeholder is shown while
    // unanswered and hidden once answered.
    @Override
    public boolean isValid() {
        if (minAnswersAttr != null && minAnswersAttr.toInt(0) > 0 && !answered) {
            if (!pickerLayout) {
                inlineValue.setVisibility(View.VISIBLE);
            }
            return false;
        }
        if (!answered) {
            if (!pickerLayout) {
                inlineValue.setVisibility(View.VISIBLE);
            }
            return true;
        }
        if (!pickerLayout) {
            inlineValue.setVisibility(View.GONE);
        }
        return true;
    }

    // All setup happens in the constructor and onLoadContent, so this and the next three lifecycle
    // hooks do nothing.
    @Override
    protected void onPrepare() {

    }

    @Override
    protected void onPause() {

    }

    @Override
    protected void onStartScreen() {

    }

    @Override
    protected void onFocusGained() {

    }

    // Drops listeners and view references. The picker layout also drops its popup views and click
    // listeners; the role wheels and inlineValue keep their references.
    @Override
    protected void clearViews() {
        if (pickerLayout) {
            bottomSpacer.setOnClickListener(null);
            pickerContent.setOnClickListener(null);
            topSpacer.setOnClickListener(null);
            pickerCloseListener = null;
            setOnClickListener(null);
            pickerOpenListener = null;
            wheelD = null;
            wheelC = null;
            wheelB = null;
            wheelA = null;
            pickerArrow = null;
            arrowSpacer = null;
            bottomSpacer = null;
            pickerContent = null;
            topSpacer = null;
            pickerView = null;
            pickerValue = null;
            primaryAnswer = null;
        } else {
            wheelD = null;
            wheelC = null;
            wheelB = null;
            wheelA = null;
        }
    }

    // Recomputes the popup's position from the row's current screen location when a refresh
    // happens while it is open.
    @Override
    protected void onRefresh() {
        if (pickerShown) {
            showPicker();
        }
    }

    // Reads the rules and the screen texts, sets textSize and today, builds selectedDate from a
    // default, a stored answer or a choice hint, and then assigns and fills the wheels. Any early
    // return below leaves the wheels without adapters or listeners.
    @Override
    protected void onLoadContent() {
        //Get the screen
        Question2 mScreen = getScreen();

        //Get the ruleStore, this is where the settings are stored
        Attribute[] rules;
        // If the rules cannot be listed, the method returns before selectedDate or any wheel is
        // set up.
        try {
            rules = RuleStore.listRules(getContext(), mScreen);
        } catch (SurveyException e) {
            return;
        }
        for (Attribute rule : rules) {
            if (rule.getKind() == AttributeKind.DateFormat) {
                dateFormatAttr = rule;
            } else if (rule.getKind() == AttributeKind.DateDefault) {
                defaultDateAttr = rule;
            } else if (rule.getKind() == AttributeKind.MinAnswers) {
                minAnswersAttr = rule;
            }
        }
        //Set header
        setHeaderText(mScreen.getDescription());
        //Set text, depending on picker layout
        if (pickerLayout) {
            setScreenTextMode(ScreenTextMode.None);
            primaryAnswer.setText(mScreen.getLabel());
        } else {
            setScreenText(mScreen.getLabel());
            setTextMaxHeightPercentage(50);
        }
        //Validate
        if (minAnswersAttr != null && minAnswersAttr.toInt(0) > 0) {
            showRequiredIndicators();
        }


        //Set the text size for the wheels
        textSize = getResources().getDimensionPixelSize(DimenIds.wheel_text_size);

        // Date today
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        today = cal.getTime();
        // Fixes the centre of the year wheel for the life of this screen.
        baseYear = today.getYear() + 1900;

        Calendar currentCal = Calendar.getInstance();
        // With no DateFormat rule the screen asks for both date and time.
        if (dateFormatAttr == null) {
            dateKind = DateKind.DateAndTime;
        } else {
            dateKind = dateFormatAttr.toDateKind();
        }
        // The default branch covers DateAndTime and any other kind, all using the combined
        // pattern.
        switch (dateKind) {
            case Date:
                dateFormatPattern = "yyyy-MM-dd";
                break;
            case Time:
                dateFormatPattern = "HH:mm";
                break;
            default:
                dateFormatPattern = "yyyy-MM-dd HH:mm";
        }

        // Locale.US keeps parsing and formatting independent of the device locale.
        DateFormat df = new SimpleDateFormat(dateFormatPattern, Locale.US);

        // An unparseable default falls back to the current time. With the time-only pattern, a
        // parsed default carries the epoch day, and that date part is not shown.
        if (defaultDateAttr != null) {
            try {
                selectedDate = df.parse(defaultDateAttr.getRawValue());
            } catch (Exception e) {
                selectedDate = currentCal.getTime();
            }
        } else {
            selectedDate = currentCal.getTime();
        }

        //Get the stored value (if any)
        Response result;
        try {
            // With no result, or if it cannot be loaded, the method returns before the wheels are
            // configured.
            result = getResult(true);
        } catch (SurveyException e) {
            return;
        }
        if (result == null) {
            return;
        }
        Attachment[] attachments = null;

        try {
            // A failure to list attachments is ignored and handled like having none, so the choice
            // hint is tried instead.
            attachments = PhotoListFacade.listSorted(getContext(), result, null);
        } catch (SurveyException ex) {
        }
        Choice resultChoice = null;

        // A choice is looked up only while the survey controller is ready; otherwise only
        // attachments can supply a stored answer.
        if (isSurveyControllerReady()) {
            resultChoice = ResultLoader.loadChoice(getContext(), getResultBaseline(), mScreen.getTitle(), result.getDuration());
        }

        // A stored attachment takes priority over the choice hint. If its text fails to parse, the
        // method returns before the wheels are set up.
        if (attachments != null && attachments.length > 0) {
            //Should only be one
            try {
                Date date = df.parse(AnswerStore.getStringValue(getContext(), attachments[0]));
                selectedDate = date;
                if (!pickerLayout) {
                    inlineValue.setVisibility(View.GONE);
                }
                answered = true;
            } catch (ParseException e) {
                return;
            }
        } else {
            // A hint that fails to parse is ignored, and the default or current time stays
            // selected.
            if (resultChoice != null && resultChoice.getHint() != null) {
                //Should only be one
                try {
                    Date date = df.parse(resultChoice.getHint());
                    selectedDate = date;
                    if (!pickerLayout) {
                        inlineValue.setVisibility(View.GONE);
                    }
                    answered = true;
                } catch (ParseException e) {
                }
            }
        }

        // Wheel roles: Date uses A day, B month and C year, with D hidden; Time uses A hour, B
        // minute and C AM/PM; otherwise A is the date wheel, B hour, C minute and D AM/PM.
        // Listeners are attached only after each wheel is positioned, so the initial
        // setCurrentItem calls are not taken as user answers.
        if (dateKind == DateKind.Date) {
            if (!pickerLayout) {
                inlineValue.setText(AppStrings.getReplacedString(getContext(), StringIds.datetime_not_answered));
            }
            dayWheel = wheelA;
            monthWheel = wheelB;
            yearWheel = wheelC;
            wheelD.setVisibility(View.GONE);
            updateDayWheel();
            updateMonthWheel();
            updateYearWheel();
            dayWheel.addChangingListener(dayListener);
            monthWheel.addChangingListener(monthListener);
            yearWheel.addChangingListener(yearListener);

        } else if (dateKind == DateKind.Time) {
            if (!pickerLayout) {
                inlineValue.setText(AppStrings.getReplacedString(getContext(), StringIds.datetime_not_answered));
            }
            hourWheel = wheelA;
            minuteWheel = wheelB;
            ampmWheel = wheelC;
            wheelD.setVisibility(View.GONE);
            updateHourWheel();
            updateMinuteWheel();
            updateAmPmWheel();
            hourWheel.addChangingListener(hourListener);
            minuteWheel.addChangingListener(minuteListener);
            ampmWheel.addChangingListener(ampmListener);
        } else {
            if (!pickerLayout) {
                inlineValue.setText(AppStrings.getReplacedString(getContext(), StringIds.datetime_not_answered));
            }
            dateWheel = wheelA;
            hourWheel = wheelB;
            minuteWheel = wheelC;
            ampmWheel = wheelD;
            updateDateWheel();
            updateHourWheel();
            updateMinuteWheel();
            updateAmPmWheel();
            dateWheel.addChangingListener(dateListener);
            hourWheel.addChangingListener(hourListener);
            minuteWheel.addChangingListener(minuteListener);
            ampmWheel.addChangingListener(ampmListener);
        }
        // Shows the not-answered text or the loaded value on the row at once.
        if (pickerLayout) {
            updateValueText();
        }
    }

    // Saves nothing when validation fails or the screen is unanswered. Otherwise it formats
    // selectedDate with the same pattern used for parsing and writes it to the first attachment. A
    // new answer always marks the result changed, while an update marks it changed only when the
    // stored text differs.
    @Override
    protected void onStartAsync() throws SurveyException {
        //Validate
        if (!validateScreen()) {
            return;
        }
        if (!answered) {
            return;
        }
        //Get the result and any stored attachments, there should only be one
        Response result;
        Attachment[] attachments;
        try {
            result = getResult(true);
            if (result == null) {
                return;
            }
            attachments = PhotoListFacade.listSorted(getContext(), result, null);
        } catch (SurveyException ex) {
            throw ex;
        }
        //Parse the date to string
        String dateStr = new SimpleDateFormat(dateFormatPattern, Locale.US).format(selectedDate);
        //Add or update
        if (attachments == null || attachments.length == 0) {
            setResultChanged(true);
            AnswerStore.createTextAnswer(getContext(), result, null, null, true, dateStr);
        } else {
            if (!AnswerStore.matches(attachments[0], null, null, true, dateStr)) {
                setResultChanged(true);
            }
            AnswerStore.updateText(getContext(), attachments[0], null, null, true, dateStr);
        }
    }

    // Colours one item, set by setHighlight (-1 for none). getItem records the index and
    // configureTextView reads it, which relies on the base getItem configuring the view for that
    // same index during the call.
    private class ArrayWheelAdapter extends kankan.wheel.widget.adapters.ArrayWheelAdapter<String> {

        private int highlightedIndex = -1;
        private int lastIndex = 0;

        public ArrayWheelAdapter(Context context, String[] items, int textSize) {
            super(context, items);
            this.setTextSize(textSize);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            lastIndex = index;
            return super.getItem(index, cachedView, parent);
        }

        @Override
        protected void configureTextView(TextView textView) {
            super.configureTextView(textView);
            if (lastIndex == highlightedIndex) {
                textView.setTextColor(DateTimeSurveyScreen.this.getContext().getResources().getColor(ColorIds.wheel_highlight));
            }
        }

        public void setHighlight(int index) {
            highlightedIndex = index;
        }
    }

    // Works like the array adapter. The highlight is an item index, not a value: the year wheel
    // highlights index 1000 for baseYear, and the day wheel highlights today's day minus one.
    private class NumericWheelAdapter extends kankan.wheel.widget.adapters.NumericWheelAdapter {

        private int highlightedIndex = -1;
        private int lastIndex = 0;

        public NumericWheelAdapter(Context context, int minValue, int maxValue, int textSize) {
            super(context, minValue, maxValue);
            this.setTextSize(textSize);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            lastIndex = index;
            return super.getItem(index, cachedView, parent);
        }

        @Override
        protected void configureTextView(TextView textView) {
            super.configureTextView(textView);
            if (lastIndex == highlightedIndex) {
                textView.setTextColor(DateTimeSurveyScreen.this.getContext().getResources().getColor(ColorIds.wheel_highlight));
            }
        }

        public void setHighlight(int index) {
            highlightedIndex = index;
        }

    }
}
