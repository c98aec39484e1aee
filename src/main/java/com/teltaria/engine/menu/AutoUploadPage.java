/*
 * Lets an administrator pick an automatic-upload value from a wheel of 33 entries and writes the
 * choice into the current survey entry. onStart loads the current survey, builds the label adapter
 * once, and positions the wheel from the stored setting. onPause calls returnToAdminMenu, and then
 * saveSelection reloads the survey and stores the wheel position. Entry 0 shows the default value,
 * entry 1 the zero option, and entries 2 to 32 the numbers 1 to 31, so above entry 1 the stored
 * value is one less than the wheel position.
 */
package com.teltaria.engine.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltaria.engine.activity.AdminActivity;
import com.teltaria.engine.widget.SurveyEngineTextView;

import app.config.SurveyConfig;
import app.data.SurveyLoader;
import app.helpers.AdminSettings;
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
public class AutoUploadPage extends BaseMenuView {
    /**
     * Built on the first onStart and kept for the life of the page, so its labels, including the
     * default entry, show the values read at that moment; releaseViews does not clear it.
     */
    private DayNumberAdapter adapter = null;
    /**
     * Reloaded from SurveyConfig in both onStart and saveSelection rather than carried from one to
     * the other.
     */
    private SurveyEntry config;
    private WheelView dayWheel;
    private SurveyEngineTextView headerText;
    /**
     * Owning switcher, used by both back handlers to return to the general options page.
     */
    private MenuSwitcherPage menuHost;

    public AutoUploadPage(AdminActivity adminActivity, MenuSwitcherPage menuSwitcherPage) {
        super(adminActivity);
        this.menuHost = menuSwitcherPage;
        setContentView(LayoutIds.menu_auto_upload);
        this.headerText = (SurveyEngineTextView) findViewById(ResourceIds.auto_upload_text);
        this.dayWheel = (WheelView) findViewById(ResourceIds.auto_upload_wheel);
    }

    /**
     * The survey is reloaded first, so the new value is written on top of whatever the survey
     * holds at pause time; if loading fails nothing is written. Example: wheel item 6 shows "5"
     * and stores 6 - 1 = 5. An exception from saveEntry is caught and dropped.
     */
    private void saveSelection() {
        try {
            this.config = SurveyConfig.getCurrentSurvey(getContext());
        } catch (SurveyErrors.SurveyException e) {
            return;
        }
        // Item 0 clears the setting, item 1 stores 0, later items store the number they show.
        int currentItem = this.dayWheel.getCurrentItem();
        if (currentItem == 0) {
            this.config.clearCurrentPage();
        } else if (currentItem == 1) {
            this.config.setCurrentPage(0);
        } else {
            this.config.setCurrentPage(currentItem - 1);
        }
        try {
            SurveyLoader.saveEntry(getContext(), this.config);
        } catch (SurveyErrors.SurveyException e) {
        }
    }

    @Override
    protected void releaseViews() {
        this.dayWheel = null;
        this.headerText = null;
    }

    @Override
    protected void onPause() {
        returnToAdminMenu();
        saveSelection();
    }

    @Override
    @SuppressLint({"StringFormatMatches"})
    protected void onStart() {
        // If the survey cannot be loaded, the method returns before the text, adapter or wheel
        // position are set, and they keep their previous state.
        try {
            this.config = SurveyConfig.getCurrentSurvey(getContext());
        } catch (SurveyErrors.SurveyException e) {
            return;
        }
        this.headerText.setText(AppStrings.getReplacedString(getContext(), StringIds.auto_upload_description));
        if (this.adapter == null) {
            int uploadDay = AdminSettings.getUploadDay(getContext(), this.config);
            String[] labels = new String[33];
            labels[0] = AppStrings.getFormattedString(getContext(), StringIds.default_option_format, uploadDay);
            labels[1] = AppStrings.getReplacedString(getContext(), StringIds.zero_option);
            // Fills labels[i + 1] with i for i = 1..31, so labels[2] is "1" and labels[32] is
            // "31".
            int i = 1;
            while (i < 32) {
                int nextIndex = i + 1;
                labels[nextIndex] = String.valueOf(i);
                i = nextIndex;
            }
            this.adapter = new DayNumberAdapter(getContext(), labels, 0, 17, getResources().getDimensionPixelSize(DimenIds.wheel_text_size));
        }
        this.dayWheel.setViewAdapter(this.adapter);
        // This is the inverse of saveSelection. A stored index of 0 selects entry 1, and any other
        // index n selects entry n + 1 (index 5 gives entry 6, labelled "5"). With nothing
        // scheduled, the default entry 0 is shown.
        if (AdminSettings.hasScheduledUpload(this.config)) {
            int uploadDayIndex = AdminSettings.getUploadDayIndex(getContext(), this.config);
            if (uploadDayIndex == 0) {
                this.dayWheel.setCurrentItem(1);
            } else {
                this.dayWheel.setCurrentItem(uploadDayIndex + 1);
            }
        } else {
            this.dayWheel.setCurrentItem(0);
        }
        showProgress();
    }

    @Override
    public String getHeaderString() {
        return AppStrings.getReplacedString(getContext(), StringIds.auto_upload_title);
    }

    @Override
    public void onBack() {
        this.menuHost.showPage(MenuSwitcherPage.MenuPage.GeneralOptions, MenuSwitcherPage.TransitionDirection.Backward);
    }

    @Override
    public boolean onBackPressed() {
        this.menuHost.showPage(MenuSwitcherPage.MenuPage.GeneralOptions, MenuSwitcherPage.TransitionDirection.Backward);
        return true;
    }

    @Override
    protected void onResume() {
    }

    /**
     * Wheel adapter that records which row it is building, so configureTextView can style that
     * row.
     */
    public class DayNumberAdapter extends ArrayWheelAdapter<String> {
        private int itemIndex;
        // Never assigned, so only the first entry is highlighted.
        private int selectedItem;
        private int textGravity;

        public DayNumberAdapter(Context context, String[] labels, int itemIndex, int gravity, int textSize) {
            super(context, labels);
            this.itemIndex = itemIndex;
            this.textGravity = gravity;
            setTextSize(textSize);
        }

        @Override
        public View getItem(int i, View view, ViewGroup viewGroup) {
            // Stored before the base getItem, so configureTextView, which runs while the base
            // class fills the row, compares against this row's index.
            this.itemIndex = i;
            return super.getItem(i, view, viewGroup);
        }

        @Override
        protected void configureTextView(TextView textView) {
            super.configureTextView(textView);
            // A row whose index equals selectedItem gets a fixed text colour; every row gets a
            // sans-serif face and the gravity passed at construction.
            if (this.itemIndex == this.selectedItem) {
                textView.setTextColor(-16776976);
            }
            textView.setTypeface(Typeface.SANS_SERIF);
            textView.setGravity(this.textGravity);
        }
    }
}
