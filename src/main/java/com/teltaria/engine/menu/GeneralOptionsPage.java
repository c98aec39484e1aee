/*
 * Shows the general options menu: six buttons that open sub-pages through the shared
 * MenuSwitcherPage, plus summary texts for the auto-upload and kiosk timeout settings. The
 * constructor inflates the layout, attaches each button's listener, and hides rows or adds a logo
 * according to boolean resources. updateSummaries reloads the current survey and runs from both
 * onStart and onResume, so the button texts reflect values the sub-pages saved before this page is
 * shown again. The auto-upload and both kiosk listeners check the loaded survey before navigating
 * and show an unavailable message otherwise.
 */
package com.teltaria.engine.menu;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltaria.engine.activity.AdminActivity;
import com.teltaria.engine.widget.SurveyEngineButton;

import app.config.SurveyConfig;
import app.dialog.DialogUtils;
import app.helpers.AdminSettings;
import app.helpers.SurveyTimeoutController;
import survey.model.SurveyEntry;
import app.res.AppStrings;
import app.res.BoolIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors;

@SuppressLint("ViewConstructor")
public class GeneralOptionsPage extends BaseMenuView {
    /**
     * Field initializers run after the superclass constructor returns and before the constructor
     * body, so every listener already exists when the constructor attaches it.
     */
    private View.OnClickListener advancedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GeneralOptionsPage.this.menuHost.showPage(MenuSwitcherPage.MenuPage.AdvancedOptions, MenuSwitcherPage.TransitionDirection.Forward);
        }
    };
    private SurveyEngineButton advancedButton;
    private View.OnClickListener autoUploadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Uses the survey loaded by the last updateSummaries. When auto upload is not allowed,
            // a message dialog is shown instead of the page.
            if (AdminSettings.isAutoUploadAllowed(GeneralOptionsPage.this.getContext(), GeneralOptionsPage.this.config)) {
                GeneralOptionsPage.this.menuHost.showPage(MenuSwitcherPage.MenuPage.AutoUpload, MenuSwitcherPage.TransitionDirection.Forward);
            } else {
                DialogUtils.showMessage(GeneralOptionsPage.this.getContext(), StringIds.auto_upload_title, StringIds.option_unavailable_message);
            }
        }
    };
    private SurveyEngineButton autoUploadButton;
    /**
     * Null until updateSummaries loads the survey; the gated listeners read it on each click.
     */
    private SurveyEntry config = null;
    private View.OnClickListener kioskInactiveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The inactivity page opens only when isStartActive holds for the loaded survey.
            if (SurveyTimeoutController.isStartActive(GeneralOptionsPage.this.config)) {
                GeneralOptionsPage.this.menuHost.showPage(MenuSwitcherPage.MenuPage.KioskInactive, MenuSwitcherPage.TransitionDirection.Forward);
            } else {
                DialogUtils.showMessage(GeneralOptionsPage.this.getContext(), StringIds.kiosk_inactive_title, StringIds.option_unavailable_message);
            }
        }
    };
    private SurveyEngineButton kioskInactiveButton;
    private LinearLayout kioskRow;
    private View.OnClickListener kioskWarningListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The warning page is gated by the same isStartActive check as the inactivity page.
            if (SurveyTimeoutController.isStartActive(GeneralOptionsPage.this.config)) {
                GeneralOptionsPage.this.menuHost.showPage(MenuSwitcherPage.MenuPage.KioskWarning, MenuSwitcherPage.TransitionDirection.Forward);
            } else {
                DialogUtils.showMessage(GeneralOptionsPage.this.getContext(), StringIds.kiosk_warning_title, StringIds.option_unavailable_message);
            }
        }
    };
    private SurveyEngineButton kioskWarningButton;
    private ImageView logoImage;
    private MenuSwitcherPage menuHost;
    private SurveyEngineButton quickSelectButton;
    private LinearLayout quickSelectRow;
    private View.OnClickListener quickSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GeneralOptionsPage.this.menuHost.showPage(MenuSwitcherPage.MenuPage.QuickSelect, MenuSwitcherPage.TransitionDirection.Forward);
        }
    };
    private View.OnClickListener showHideListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GeneralOptionsPage.this.menuHost.showPage(MenuSwitcherPage.MenuPage.ShowHideAdmin, MenuSwitcherPage.TransitionDirection.Forward);
        }
    };
    private SurveyEngineButton showHideButton;
    private LinearLayout showHideRow;

    public GeneralOptionsPage(AdminActivity adminActivity, MenuSwitcherPage menuSwitcherPage) {
        super(adminActivity);
        this.menuHost = menuSwitcherPage;
        setContentView(LayoutIds.menu_general_options);
        this.showHideButton = (SurveyEngineButton) findViewById(ResourceIds.show_hide_button);
        this.showHideButton.setOnClickListener(this.showHideListener);
        this.quickSelectButton = (SurveyEngineButton) findViewById(ResourceIds.quick_select_button);
        this.quickSelectButton.setOnClickListener(this.quickSelectListener);
        this.advancedButton = (SurveyEngineButton) findViewById(ResourceIds.advanced_button);
        this.advancedButton.setOnClickListener(this.advancedListener);
        this.autoUploadButton = (SurveyEngineButton) findViewById(ResourceIds.auto_upload_button);
        this.autoUploadButton.setOnClickListener(this.autoUploadListener);
        this.kioskInactiveButton = (SurveyEngineButton) findViewById(ResourceIds.kiosk_inactive_button);
        this.kioskInactiveButton.setOnClickListener(this.kioskInactiveListener);
        this.kioskWarningButton = (SurveyEngineButton) findViewById(ResourceIds.kiosk_warning_button);
        this.kioskWarningButton.setOnClickListener(this.kioskWarningListener);
        this.showHideRow = (LinearLayout) findViewById(ResourceIds.show_hide_row);
        // Each boolean resource decides at construction whether its row is shown; nothing in this
        // class makes a hidden row visible again.
        if (getResources().getBoolean(BoolIds.hide_show_hide_option)) {
            this.showHideRow.setVisibility(View.GONE);
        }
        this.quickSelectRow = (LinearLayout) findViewById(ResourceIds.quick_select_row);
        if (getResources().getBoolean(BoolIds.hide_quick_select_option)) {
            this.quickSelectRow.setVisibility(View.GONE);
        }
        this.kioskRow = (LinearLayout) findViewById(ResourceIds.kiosk_row);
        // The logo view is created only when show_options_logo is true, so otherwise logoImage
        // stays null. The view starts GONE, and onStart sets its image and shows it.
        if (getResources().getBoolean(BoolIds.show_options_logo)) {
            this.logoImage = new ImageView(adminActivity);
            this.logoImage.setVisibility(View.GONE);
            this.logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Added to the kiosk row with MATCH_PARENT in both directions and a weight of 0.
            this.kioskRow.addView(this.logoImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0F));
        }
    }

    @SuppressLint({"StringFormatMatches"})
    private void updateSummaries() {
        try {
            this.config = SurveyConfig.getCurrentSurvey(getContext());
        } catch (SurveyErrors.SurveyException e) {
            // On a load failure, every button text and visibility keeps its previous state.
            return;
        }
        if (AdminSettings.isUploadScheduled(getContext(), this.config)) {
            int uploadDayIndex = AdminSettings.getUploadDayIndex(getContext(), this.config);
            if (uploadDayIndex == 0) {
                this.autoUploadButton.setText(AppStrings.getReplacedString(getContext(), StringIds.auto_upload_off_summary));
            } else if (uploadDayIndex == 1) {
                this.autoUploadButton.setText(AppStrings.getReplacedString(getContext(), StringIds.auto_upload_single_summary));
            } else {
                this.autoUploadButton.setText(AppStrings.getFormattedString(getContext(), StringIds.auto_upload_count_summary, Integer.valueOf(uploadDayIndex)));
            }
        } else {
            this.autoUploadButton.setText(AppStrings.getReplacedString(getContext(), StringIds.auto_upload_off_summary));
        }
        // The returns inside this block end the method once the kiosk texts are set, so the two
        // lines after the block run only when no delay is configured.
        if (SurveyTimeoutController.hasDelayConfigured(this.config)) {
            int startDelay = SurveyTimeoutController.getStartDelay(this.config);
            if (startDelay == 0) {
                this.kioskInactiveButton.setText(AppStrings.getReplacedString(getContext(), StringIds.kiosk_inactive_off_summary));
                // The warning button is hidden whenever the inactivity timeout is off, and only a
                // later refresh that finds a non-zero start delay shows it again.
                this.kioskWarningButton.setVisibility(View.GONE);
                return;
            }
            this.kioskInactiveButton.setText(AppStrings.getFormattedString(getContext(), StringIds.kiosk_inactive_value_summary, Integer.valueOf(startDelay)));
            this.kioskWarningButton.setVisibility(View.VISIBLE);
            int endDelay = SurveyTimeoutController.getEndDelay(this.config);
            if (endDelay == 0) {
                this.kioskWarningButton.setText(AppStrings.getReplacedString(getContext(), StringIds.kiosk_warning_off_summary));
                return;
            } else {
                this.kioskWarningButton.setText(AppStrings.getFormattedString(getContext(), StringIds.kiosk_warning_value_summary, Integer.valueOf(endDelay)));
                return;
            }
        }
        this.kioskInactiveButton.setText(AppStrings.getReplacedString(getContext(), StringIds.kiosk_inactive_off_summary));
        this.kioskWarningButton.setVisibility(View.GONE);
    }

    @Override
    protected void releaseViews() {
        this.kioskWarningButton.setOnClickListener(null);
        this.kioskWarningListener = null;
        this.kioskWarningButton = null;
        this.kioskInactiveButton.setOnClickListener(null);
        this.kioskInactiveListener = null;
        this.kioskInactiveButton = null;
        this.autoUploadButton.setOnClickListener(null);
        this.autoUploadListener = null;
        this.autoUploadButton = null;
        this.advancedButton.setOnClickListener(null);
        this.advancedListener = null;
        this.advancedButton = null;
        this.quickSelectButton.setOnClickListener(null);
        this.quickSelectListener = null;
        this.quickSelectButton = null;
        this.showHideButton.setOnClickListener(null);
        this.showHideListener = null;
        this.showHideButton = null;
    }

    @Override
    protected void onStart() {
        // Both the resource and the field are checked. The drawable is fetched again from
        // resources on every start before the logo is made visible.
        if (getResources().getBoolean(BoolIds.show_options_logo) && this.logoImage != null) {
            this.logoImage.setImageDrawable(getResources().getDrawable(DrawableIds.options_logo));
            this.logoImage.setVisibility(View.VISIBLE);
        }
        updateSummaries();
    }

    @Override
    public String getHeaderString() {
        // A fixed literal, whereas the sub-pages load their titles through AppStrings.
        return "Options";
    }

    @Override
    protected void onPause() {
    }

    @Override
    protected void onResume() {
        updateSummaries();
    }
}
