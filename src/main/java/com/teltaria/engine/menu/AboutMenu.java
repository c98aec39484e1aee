package com.teltaria.engine.menu;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;

import app.dialog.AboutDialogHelper;
import app.res.AppStrings;
import app.res.BoolIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors.SurveyException;
import com.teltaria.engine.activity.AdminActivity;
import com.teltaria.engine.widget.SurveyEngineButton;
import com.teltaria.engine.widget.SurveyEngineTextView;

/**
 * <pre>
 *
 * <b>ABOUT MENU UI</b>
 *
 * Shows the about text of the app and a button
 * that opens the about dialog, followed by the
 * licenses dialog.
 *
 * </pre>
 */
@SuppressLint("ViewConstructor")
public class AboutMenu extends BaseMenuView {
    // ================================
    // INSTANCE FIELDS
    // ================================

    private Page page;

    // ================================
    // UI WIDGETS
    // ================================

    private SurveyEngineTextView firstText;
    private SurveyEngineTextView secondText;
    private SurveyEngineTextView thirdText;
    private SurveyEngineTextView fourthText;
    private SurveyEngineButton aboutButton;

    // ================================
    // CLICK LISTENERS
    // ================================

    private View.OnClickListener aboutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // show primary about dialog
            AboutDialogHelper.showAbout(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface aboutDialog, int which) {
                    // show licenses dialog
                    try {
                        // This runs only from the about dialog's button callback, so the licenses
                        // dialog always follows the about dialog. If showLicenses throws, no
                        // licenses dialog appears and no error is shown.
                        AboutDialogHelper.showLicenses(getContext());
                    } catch (SurveyException e) {
                        // ignored
                    }
                }
            });
        }
    };

    // ================================
    // CONSTRUCTOR
    // ================================

    /**
     * constructs the about menu for the
     * given admin activity
     */
    public AboutMenu(AdminActivity parent) {
        // The base view must be built before setContentView and findViewById can be used below.
        super(parent);

        // set initial state
        page = Page.One;

        // inflate content for display
        setContentView(LayoutIds.aboutMenu);

        // get reference to ui components
        firstText = findViewById(ResourceIds.firstText);
        secondText = findViewById(ResourceIds.secondText);
        thirdText = findViewById(ResourceIds.thirdText);
        fourthText = findViewById(ResourceIds.fourthText);

        // get and attach listeners
        aboutButton = findViewById(ResourceIds.aboutButton);
        // aboutClickListener is a field initializer, so it is already assigned when the
        // constructor body reaches this line.
        aboutButton.setOnClickListener(aboutClickListener);
    }

    // ================================
    // BASE MENU VIEW IMPLEMENTATION
    // ================================

    /**
     * gets menu header string
     *
     * @return string menu header
     */
    @Override
    public String getHeaderString() {
        return AppStrings.getReplacedString(getContext(), StringIds.aboutHeader);
    }

    /**
     * releases view references
     */
    @Override
    protected void releaseViews() {
        // remove ui event handlers
        aboutButton.setOnClickListener(null);

        // release widget references
        aboutClickListener = null;
        // The button's listener is detached above before the listener field is dropped. After this
        // point the menu cannot be shown again without rebuilding it.
        aboutButton = null;
        fourthText = null;
        thirdText = null;
        secondText = null;
        firstText = null;

    }

    /**
     * back button pressed
     */
    @Override
    public boolean onBackPressed() {
        // flag to return to admin menu
        getAdminActivity().switchMode(AdminActivity.Mode.Admin);
        // Returning true consumes the back press, so the system does not also navigate back.
        return true; // true to prevent system from going back
    }

    /**
     * pauses menu operations
     */
    @Override
    protected void onPause() {
        // nothing to pause
    }

    /**
     * resumes menu operations
     */
    @Override
    protected void onResume() {
        // nothing to resume
    }

    /**
     * fills in the about text
     */
    @Override
    protected void onStart() {
        // update ui components
        if(getResources().getBoolean(BoolIds.useCustomAboutText)) {
            // Custom texts are raw resource strings and fill all four views. They do not go
            // through AppStrings replacement.
            firstText.setText(getResources().getString(StringIds.customAboutFirst));
            secondText.setText(getResources().getString(StringIds.customAboutSecond));
            thirdText.setText(getResources().getString(StringIds.customAboutThird));
            fourthText.setText(getResources().getString(StringIds.customAboutFourth));
        } else {
            // Only the second and fourth views are set here; the first and third keep whatever the
            // layout gives them.
            secondText.setText(AppStrings.getReplacedString(getContext(), StringIds.aboutSecond));
            fourthText.setText(AppStrings.getReplacedString(getContext(), StringIds.aboutFourth));
        }
    }

    // ================================
    // ENUM
    // ================================

    private enum Page {
        One,
        Two,
        Three,
        Four
    }

}
