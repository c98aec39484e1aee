/*
 * Lets an administrator pick the kiosk warning value from a 97-entry wheel and saves it into the
 * current survey entry. onStart loads the survey, fills a scrollable description formatted with
 * the current end delay, builds the label adapter once, and places the wheel from
 * SurveyTimeoutController's end-delay values. onPause calls returnToAdminMenu, and then
 * saveSelection writes the wheel position back. The entries are the default, the zero option and
 * the numbers 5 to 99, so from entry 2 on the stored value sits three above the wheel position.
 */
package com.teltaria.engine.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltaria.engine.activity.AdminActivity;
import com.teltaria.engine.widget.SurveyEngineTextView;

import app.config.SurveyConfig;
import app.data.SurveyLoader;
import app.helpers.SurveyTimeoutController;
import survey.model.SurveyEntry;
import app.res.AppStrings;
import app.res.DimenIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import kankan.wheel.widget.WheelView;

@SuppressLint("ViewConstructor")
public class KioskWarningPage extends BaseMenuView {
    /**
     * Created on the first onStart and reused afterwards; its default label keeps the question
     * count read at that time.
     */
    private WarningMinuteAdapter adapter = null;
    private SurveyEntry config;
    private WheelView minuteWheel;
    private MenuSwitcherPage menuHost;
    private SurveyEngineTextView warningText;

    public KioskWarningPage(AdminActivity adminActivity, MenuSwitcherPage menuSwitcherPage) {
        super(adminActivity);
        this.menuHost = menuSwitcherPage;
        setContentView(LayoutIds.menu_kiosk_warning);
        this.warningText = (SurveyEngineTextView) findViewById(ResourceIds.kiosk_warning_text);
        this.minuteWheel = (WheelView) findViewById(ResourceIds.kiosk_warning_wheel);
    }

    /**
     * The survey is reloaded before writing. Example: item 10 shows "13" and stores 3 + 10 = 13.
     * If loading fails nothing is written, and an exception from saveEntry is caught and ignored.
     */
    private void saveSelection() {
        try {
            this.config = SurveyConfig.getCurrentSurvey(getContext());
        } catch (SurveyErrors.SurveyException e) {
            return;
        }
        // Item 0 clears the setting, item 1 stores 0, item n (n >= 2) stores n + 3.
        int currentItem = this.minuteWheel.getCurrentItem();
        if (currentItem == 0) {
            this.config.clearLastAnswer();
        } else if (currentItem == 1) {
            this.config.setLastAnswerIndex(0);
        } else {
            this.config.setLastAnswerIndex(3 + currentItem);
        }
        try {
            SurveyLoader.saveEntry(getContext(), this.config);
        } catch (SurveyErrors.SurveyException e) {
        }
    }

    @Override
    protected void releaseViews() {
        this.minuteWheel = null;
        this.warningText = null;
    }

    @Override
    protected void onPause() {
        // The save runs after returnToAdminMenu and needs the wheel reference, which releaseViews
        // clears.
        returnToAdminMenu();
        saveSelection();
    }

    @Override
    @SuppressLint({"StringFormatMatches"})
    protected void onStart() {
        try {
            this.config = SurveyConfig.getCurrentSurvey(getContext());
        } catch (SurveyErrors.SurveyException e) {
            return;
        }
        // The description is formatted with the current end delay on every start, whereas the
        // labels are built only once.
        int endDelay = SurveyTimeoutController.getEndDelay(this.config);
        this.warningText.setText(AppStrings.getFormattedString(getContext(), StringIds.kiosk_warning_description, Integer.valueOf(endDelay)));
        // Lets the description text scroll inside its view when it is longer than the space the
        // layout gives it.
        this.warningText.setMovementMethod(new ScrollingMovementMethod());
        if (this.adapter == null) {
            int questionCount = this.config.getQuestionCount();
            // 97 entries: the default at 0, the zero option at 1, and the numbers 5 to 99 at
            // positions 2 to 96.
            String[] labels = new String[97];
            labels[0] = AppStrings.getFormattedString(getContext(), StringIds.default_option_format, questionCount);
            labels[1] = AppStrings.getReplacedString(getContext(), StringIds.zero_option);
            // Writes labels[i - 3] = i, so entry 2 is "5" and entry 96 is "99".
            for (int i = 5; i < 100; i++) {
                labels[i - 3] = String.valueOf(i);
            }
            this.adapter = new WarningMinuteAdapter(getContext(), labels, 0, 17, getResources().getDimensionPixelSize(DimenIds.wheel_text_size));
        }
        this.minuteWheel.setViewAdapter(this.adapter);
        // If an end timeout is set with no delay, entry 1 is selected. A delay d selects entry d -
        // 3 (d = 20 gives entry 17, labelled "20"). With no end timeout, the default entry 0 is
        // selected.
        if (SurveyTimeoutController.isEndTimed(this.config)) {
            if (SurveyTimeoutController.hasNoEndDelay(this.config)) {
                this.minuteWheel.setCurrentItem(1);
            } else {
                this.minuteWheel.setCurrentItem(SurveyTimeoutController.getEndDelay(this.config) - 3);
            }
        } else {
            this.minuteWheel.setCurrentItem(0);
        }
        showProgress();
    }

    @Override
    public String getHeaderString() {
        return AppStrings.getReplacedString(getContext(), StringIds.kiosk_warning_title);
    }

    @Override
    public void onBack() {
        this.menuHost.showPage(MenuSwitcherPage.MenuPage.GeneralOptions, MenuSwitcherPage.TransitionDirection.Backward);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true stops the host switcher from leaving menu mode; the page goes back to
        // general options instead.
        this.menuHost.showPage(MenuSwitcherPage.MenuPage.GeneralOptions, MenuSwitcherPage.TransitionDirection.Backward);
        return true;
    }

    @Override
    protected void onResume() {
    }

    /**
     * Wheel adapter that notes the row being built, so configureTextView can style it.
     */
    public class WarningMinuteAdapter extends ArrayWheelAdapter<String> {
        private int itemIndex;
        // Never assigned, so only the first entry is highlighted.
        private int selectedItem;
        private int textGravity;

        public WarningMinuteAdapter(Context context, String[] labels, int itemIndex, int gravity, int textSize) {
            super(context, labels);
            this.itemIndex = itemIndex;
            this.textGravity = gravity;
            setTextSize(textSize);
        }

        @Override
        public View getItem(int i, View view, ViewGroup viewGroup) {
            // Set before the base getItem builds the row, so the index check in configureTextView
            // refers to this row.
            this.itemIndex = i;
            return super.getItem(i, view, viewGroup);
        }

        @Override
        protected void configureTextView(TextView textView) {
            super.configureTextView(textView);
            // Only a row whose index equals selectedItem gets the fixed colour; every row gets
            // sans-serif text and the stored gravity.
            if (this.itemIndex == this.selectedItem) {
                textView.setTextColor(-16776976);
            }
            textView.setTypeface(Typeface.SANS_SERIF);
            textView.setGravity(this.textGravity);
        }
    }
}
