/*
 * Drives an admin start screen for a survey app: buttons to start a survey, open one by tag,
 * refresh the survey list through a sync, upload stored results, and filter the survey list. The
 * constructor binds the buttons and, when configuration flags say so, adds a logo and restyles
 * buttons for tag selection. updateButtons recomputes every button's state from device
 * authentication, the current survey, sync and auto-upload state and the pending result count;
 * onStart, onResume, the engine state listener and dialog callbacks all call it. In tag mode, an
 * access-code dialog leads to selectSurveyByTag, which either sets a SurveyListMenu filter and
 * navigates, or calls openSurveyForTag to pick a survey and launch the survey activity. The
 * listener is added in onStart and removed in onPause.
 */
package com.teltaria.engine.menu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.dialog.DialogUtils;
import app.dialog.RandomPicker;
import app.dialog.ResourceNames;
import app.dialog.WeekKey;

import app.config.DeviceIdentityConfig;
import app.config.RunListStore;
import app.config.SurveyConfig;

import app.data.BaselineStore;
import app.data.SurveyResultStore;

import app.res.AppStrings;
import app.res.BoolIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyEngine;
import app.res.SurveyErrors;
import app.res.SurveyErrors.SurveyException;

import app.resolver.SurveyActivityResolver;

import com.teltaria.engine.activity.AdminActivity;
import com.teltaria.engine.service.SyncManager;
import com.teltaria.engine.widget.SurveyEngineButton;
import com.teltaria.engine.widget.SurveyEngineTextView;

import survey.model.SurveyEntry;

import app.account.AccountChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The class has only a constructor taking the activity and navigator, with no standard (Context,
 * AttributeSet) form, so it cannot be inflated from layout XML; the annotation silences the lint
 * warning about that.
 */
@SuppressLint("ViewConstructor")
public class SurveySelectMenuView extends BaseMenuView {

    /**
     * Wiring set in the constructor: resumeButton runs uploadClickListener, serviceButton starts a
     * survey sync, and stopButton schedules an auto upload.
     */
    private SurveyEngineButton startButton;
    private SurveyEngineButton resumeButton;
    private SurveyEngineButton serviceButton;
    private SurveyEngineButton stopButton;
    private SurveyEngineButton clearButton;

    /**
     * Used to move to the survey list or baseline screens, always with a forward transition.
     */
    private AdminView navigator;

    private LinearLayout buttonContainer;
    private SurveyEngineTextView surveyNameView;
    private ImageView surveyIconView;
    private LinearLayout imageContainer;
    /**
     * Only created when the showLogo flag is set, otherwise it stays null; updateButtons checks
     * for null before using it.
     */
    private ImageView logoView;
    /**
     * If this lookup finds nothing, updateButtons returns before it touches any button, so every
     * button keeps its layout state.
     */
    private View warningView;

    /**
     * Makes a SurveyListRequiresUpdate event return early while it is set. It is also cleared by
     * resetAfterCancel and by the service button's failure path.
     */
    private boolean refreshing = false;
    /**
     * Both counters are reset to zero in onStart.
     */
    private int loadAttempts = 0;
    private int retryCount = 0;
    /**
     * Starts false; while true, an empty access code is accepted in the clear and resume dialogs.
     */
    private boolean allowsUntagged = false;

    public SurveySelectMenuView(AdminActivity activity, final AdminView navigator) {
        super(activity);
        setContentView(LayoutIds.surveySelectMenu);
        this.navigator = navigator;

        // Initialize views after setting the content view
        startButton = (SurveyEngineButton)findViewById(ResourceIds.startButton);
        startButton.setOnClickListener(startClickListener);

        resumeButton = (SurveyEngineButton)findViewById(ResourceIds.resumeButton);
        resumeButton.setOnClickListener(uploadClickListener);

        serviceButton = (SurveyEngineButton)findViewById(ResourceIds.serviceButton);
        serviceButton.setOnClickListener(serviceClickListener);

        stopButton = (SurveyEngineButton)findViewById(ResourceIds.stopButton);
        stopButton.setOnClickListener(stopClickListener);

        clearButton = (SurveyEngineButton)findViewById(ResourceIds.clearButton);
        clearButton.setOnClickListener(clearClickListener);
        // Forces the clear button visible, whatever the layout declares.
        clearButton.setVisibility(View.VISIBLE);

        buttonContainer = (LinearLayout)findViewById(ResourceIds.buttonContainer);
        surveyNameView = (SurveyEngineTextView)findViewById(ResourceIds.surveyName);
        surveyIconView = (ImageView)findViewById(ResourceIds.surveyIcon);
        imageContainer = (LinearLayout)findViewById(ResourceIds.imageContainer);
        warningView = findViewById(ResourceIds.warning);

        // The logo is added hidden; updateButtons sets its drawable and makes it visible.
        if(getResources().getBoolean(BoolIds.showLogo))
        {
            logoView = new ImageView(activity);
            logoView.setVisibility(View.GONE);
            logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // MATCH_PARENT in both directions lets the logo fill imageContainer, and FIT_CENTER
            // scales it without cropping.
            imageContainer.addView(logoView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ));
        }

        // In tag mode the start and resume buttons get tag labels, colours and left icons. The
        // resume button is forced visible here, but updateButtons hides it again if
        // hideResumeButton is set.
        if(getResources().getBoolean(BoolIds.tagSelectionEnabled))
        {
            startButton.setText(StringIds.tagStartLabel);
            startButton.setTextColor(Color.rgb(255, 153, 102));

            resumeButton.setVisibility(View.VISIBLE);
            resumeButton.setText(StringIds.tagResumeLabel);
            resumeButton.setTextColor(Color.rgb(153, 204, 51));
            // The four arguments are the left, top, right and bottom drawables, and 0 means none,
            // so the icon appears only on the left.
            resumeButton.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.tagResumeIcon, 0, 0,0);

            startButton.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.tagStartIcon, 0, 0,0);

            clearButton.setTextColor(Color.rgb(153, 204, 51));
        }
    }

    @Override
    public String getHeaderString()
    {
        // Builds the header from a string resource after AppStrings has replaced its placeholders.
        return AppStrings.getReplacedString(getContext(), StringIds.surveySelectHeader);
    }

    /**
     * Registered with the survey engine in onStart and removed in onPause. Each handled event
     * posts its work to this view's message queue, so the view changes run on the UI thread.
     */
    private AccountChecker.StateListener eventListener = new AccountChecker.StateListener() {

        @Override
        public void onStateChanged(AccountChecker.StateChange event) {

            // A registration change only needs the buttons redrawn, for example the authentication
            // warning.
            if(event == AccountChecker.StateChange.RegistrationChanged)
            {
                SurveySelectMenuView.this.post(new Runnable() {
                    public void run() {
                        updateButtons();
                    }
                });
            }
            else if(event == AccountChecker.StateChange.SurveyListRequiresUpdate)
            {
                // Drops the event while a refresh is already marked as running.
                if(refreshing == true) //already looking.
                {
                    return;
                }
                // When survey updates are turned off by configuration, the event is ignored.
                if(getContext().getResources().getBoolean(BoolIds.surveyUpdatesDisabled)) // no way to update a survey
                {
                    return;
                }

                SurveySelectMenuView.this.post(new Runnable() {
                    public void run() {

                        // The flag is set and cleared inside this one runnable, so it only covers
                        // events that arrive while this body runs.
                        refreshing = true;
                        if(serviceButton != null)
                        {
                            // Disabled first; the updateButtons call below enables it again when
                            // no sync is running.
                            serviceButton.setEnabled(false);

                            // Whether tracking is on after a refresh follows the
                            // trackOnSurveyRefresh flag, in both directions.
                            if(getResources().getBoolean(BoolIds.trackOnSurveyRefresh))
                            {
                                getAdminActivity().setTrackingEnabled(true);
                            }
                            else
                            {
                                getAdminActivity().setTrackingEnabled(false);
                            }
                            updateButtons();
                            refreshing = false;
                        }
                    }
                });
            }
        }
    };

    /**
     * Start button: in tag mode it picks a tag to filter the survey list. Otherwise it goes to the
     * baseline screen, or, when there are no baselines, launches the survey activity directly.
     */
    private OnClickListener startClickListener = new OnClickListener() {
        public void onClick(View v) {

            try {


                if(getResources().getBoolean(BoolIds.tagSelectionEnabled)) {
                    List<String> values = ResourceNames.listAllNames(getContext());

                    // With zero or one name there is nothing to choose, so the filter is reset and
                    // the survey list opens without a dialog.
                    if(values.size() <= 1)
                    {
                        SurveyListMenu.resetFilter(false);
                        navigator.navigateTo(AdminView.Screen.SurveySelect, AdminView.Transition.Forward);
                    }
                    else
                    {
                        // A null entry stands for untagged surveys. List.remove(Object) drops its
                        // first occurrence, and the label is appended, so [null, "A", "B"] becomes
                        // ["A", "B", "Untagged"].
                        if(values.contains(null))
                        {
                            values.remove(null);
                            values.add("Untagged");
                        }

                        AlertDialog.Builder dialog = DialogUtils.createBuilder(getContext());
                        dialog.setTitle("Select Tag");

                        // The array is final so the click callback can index it with the tapped
                        // position `which`.
                        final String[] names = values.toArray(new String[0]);

                        dialog.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names) {

                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        View v = super.getView(position, convertView, parent);

                                        // Alternates the row shading: odd rows get a white overlay
                                        // with alpha 25 and even rows alpha 55, so rows 0, 2 and 4
                                        // are the brighter ones.
                                        if(position % 2 == 1) {
                                            v.setBackgroundColor(Color.argb(25, 255, 255, 255));
                                        }
                                        else
                                        {
                                            v.setBackgroundColor(Color.argb(55, 255, 255, 255));
                                        }

                                        return v;

                                    }

                                },
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Maps the "Untagged" label back to a null filter. The
                                        // second setFilter argument is false here, while
                                        // selectSurveyByTag passes true.
                                        if(names[which].compareTo("Untagged") == 0) {
                                            SurveyListMenu.setFilter(null, false);
                                        }
                                        else
                                        {
                                            SurveyListMenu.setFilter(names[which], false);
                                        }
                                        navigator.navigateTo(AdminView.Screen.SurveySelect, AdminView.Transition.Forward);

                                    }
                                });

                        // Cancel only dismisses the dialog; the filter and the screen stay as they
                        // were.
                        dialog.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });


                        dialog.create().show();
                    }
                }
                else
                {
                    // When stored baselines exist the user picks one on the baseline screen;
                    // otherwise the current baseline is cleared before the survey starts.
                    if (BaselineStore.count(getContext()) > 0) {
                        navigator.navigateTo(AdminView.Screen.Baseline, AdminView.Transition.Forward);
                    } else {

                        SurveyConfig.setCurrentBaseline(getContext(), null);
                        Intent newIntent = new Intent();
                        newIntent.setClass(getContext(), SurveyActivityResolver.getSurveyActivityClass(getContext()));
                        // NEW_TASK with CLEAR_TASK starts the survey activity in a fresh task and
                        // clears the task's existing activities; the admin activity is then
                        // finished as well.
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getContext().startActivity(newIntent);
                        getAdminActivity().finish();
                    }
                }
            }
            catch(SurveyException se)
            {
                // A SurveyException is only printed, so the screen stays as it was and nothing is
                // shown to the user.
                se.printStackTrace();

                return;
            }
        }

    };

    /**
     * Clear button: in tag mode it asks for an access code before filtering the survey list by
     * tag. Otherwise it opens the survey list directly.
     */
    private OnClickListener clearClickListener = new OnClickListener() {
        public void onClick(View view) {

            if(getResources().getBoolean(BoolIds.tagSelectionEnabled)) {
                // The "V" argument is passed to DialogUtils unchanged. The InputCallback receives
                // the typed text, and the second listener refreshes the buttons.
                DialogUtils.showInputDialog(getContext(), getResources().getString(StringIds.accessCodeTitle), getResources().getString(StringIds.accessCodePrompt), "V", new DialogUtils.InputCallback() {
                    @Override
                    public void onInput(DialogInterface dialog, String value) {

                        // accept the current key, or an empty entry when that is allowed
                        if(value.compareTo(WeekKey.weekStartKey()) == 0  || (allowsUntagged && value.length() == 0)) {

                            try {
                                // false means the chosen tag filters the survey list instead of
                                // opening a survey; the literal "COMP" prefix is passed to
                                // ResourceNames for both listing the names and building them.
                                selectSurveyByTag(false, "COMP");
                            } catch (SurveyException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            // On a wrong code only an invalid-code message appears, and no
                            // navigation happens.
                            DialogUtils.showMessage(getContext(), StringIds.accessCodeTitle, StringIds.accessCodeInvalid);
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateButtons();
                    }
                });
            } else
            {
                navigator.navigateTo(AdminView.Screen.SurveySelect, AdminView.Transition.Forward);
            }
        }
    };

    /**
     * Resume button: in tag mode, the same access-code check leads to opening a survey for a
     * chosen tag. Otherwise it opens the survey list.
     */
    private OnClickListener uploadClickListener = new OnClickListener() {
        public void onClick(View view) {

            if(getResources().getBoolean(BoolIds.tagSelectionEnabled)) {
                DialogUtils.showInputDialog(getContext(), getResources().getString(StringIds.accessCodeTitle), getResources().getString(StringIds.accessCodePrompt), "V", new DialogUtils.InputCallback() {
                    @Override
                    public void onInput(DialogInterface dialog, String value) {

                        // compareTo equal to 0 requires an exact, case-sensitive match with the
                        // key returned by WeekKey.weekStartKey().
                        if(value.compareTo(WeekKey.weekStartKey()) == 0  || (allowsUntagged && value.length() == 0)) {

                            try {
                                // true with a null prefix makes selectSurveyByTag open a survey
                                // directly through openSurveyForTag.
                                selectSurveyByTag(true,null);
                            } catch (SurveyException e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            DialogUtils.showMessage(getContext(), StringIds.accessCodeTitle, StringIds.accessCodeInvalid);
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateButtons();
                    }
                });
            }
            else
            {
                navigator.navigateTo(AdminView.Screen.SurveySelect, AdminView.Transition.Forward);
            }
        }
    };

    /**
     * Service button: it starts a survey sync only when the device is authenticated.
     */
    private OnClickListener serviceClickListener = new OnClickListener() {

        public void onClick(View v) {

            boolean authenticated = false;

            try {

                authenticated = DeviceIdentityConfig.isDeviceAuthenticated(getContext());
            } catch (SurveyException e) {
                updateButtons();
                refreshing = false;
                return;
            }

            if(authenticated == false) {
                // When the device is not authenticated, resetAfterCancel may show a
                // not-authenticated dialog before it refreshes the buttons.
                resetAfterCancel();
                return;
            }

            // A sync started here makes isRunning true, and the next updateButtons call then
            // disables the start, service and upload buttons.
            SyncManager.getInstance().scheduleSurveySync(getAdminActivity());

        }
    };

    private OnClickListener stopClickListener = new OnClickListener() {

        public void onClick(View v) {

            // updateButtons enables this button only when auto upload is off, at least one result
            // is stored and no sync is running.
            SyncManager.getInstance().scheduleAutoUpload(getAdminActivity(), false);
        }
    };

    // Reopens the survey last picked for this tag if it is still available,
    // otherwise picks a random one that has not been run yet.
    private void openSurveyForTag(String filter)
    {
        List<SurveyEntry> entries = null;

        try {
            // If the lookup fails, an error dialog with a no-op handler is shown and nothing is
            // launched.
            entries = ResourceNames.findMatchingEntries(getContext(), filter);
        }
        catch (SurveyException e)
        {
            SurveyErrors.showErrorDialog(getContext(), e, new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            return;
        }

        // Reads the value that setRunCount stored below, which is the start time of the survey
        // last picked for this filter; 0 means no pick is stored.
        final Long oldStartTime = RunListStore.getRunCount(getContext(), filter);

        if(oldStartTime != 0) {

            boolean foundStartTime = false;

            // The earlier pick is reopened only if an entry with that start time is still in the
            // matching list.
            for (SurveyEntry entry : entries){

                if(entry.getStartTime() == oldStartTime) {
                    foundStartTime = true;
                    break;
                }
            }

            if (foundStartTime == true) {

                try {

                    // Switches the engine to that survey, records the filter as the survey name
                    // and clears the baseline before launching, the same order used below for a
                    // new pick.
                    SurveyEngine.getInstance(getContext()).updateSurveyId(oldStartTime, false);
                    SurveyConfig.setSurveyName(getContext(), filter);
                    SurveyConfig.setCurrentBaseline(getContext(), null);
                    Intent newIntent = new Intent();
                    newIntent.setClass(getContext(), SurveyActivityResolver.getSurveyActivityClass(getContext()));
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getContext().startActivity(newIntent);
                    getAdminActivity().finish();
                }
                catch (SurveyException e) {

                    SurveyErrors.showErrorDialog(getContext(), e, new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                }
                // Returns after both success and error, so a stored pick that still exists never
                // leads to a random choice.
                return;
            }
        }
        // The candidates are the entries whose start time is not yet in this filter's run set.
        // Example: entries 10, 20, 30 with run set {10, 30} give runList [20].
        Set<Long> runSet = RunListStore.getRunSet(getContext(), filter);
        List<Long> runList = new ArrayList<Long>();

        for (SurveyEntry entry : entries){

            if(runSet.contains(entry.getStartTime()) == false) {
                runList.add(entry.getStartTime());
            }
        }

        // When every entry has already run, the filter's history is cleared and all entries become
        // candidates again. Example: run set {10, 20, 30} gives runList [10, 20, 30].
        if(runList.size() == 0)
        {
            RunListStore.clearRunList(getContext(), filter);

            for (SurveyEntry entry : entries){

                runList.add(entry.getStartTime());
            }
        }

        try
        {
            Long surveyId;
            try {
                // Any exception from pickRandom is wrapped as an UNDEFINEDERROR SurveyException,
                // so it reaches the same error dialog as the other failures.
                surveyId = RandomPicker.pickRandom(runList);
            } catch (Exception e) {
                throw new SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, e);
            }

            // Stores the pick, so the next call for this filter reopens it through the branch
            // above as long as it is still listed.
            RunListStore.setRunCount(getContext(), filter, surveyId);

            SurveyEngine.getInstance(getContext()).updateSurveyId(surveyId, false);
            SurveyConfig.setSurveyName(getContext(), filter);
            SurveyConfig.setCurrentBaseline(getContext(), null);

            Intent newIntent = new Intent();
            newIntent.setClass(getContext(), SurveyActivityResolver.getSurveyActivityClass(getContext()));
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getContext().startActivity(newIntent);
            getAdminActivity().finish();

        } catch (SurveyException e) {
            SurveyErrors.showErrorDialog(getContext(), e, new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    /**
     * Lists the category names for the prefix. With none, nothing happens; with one, it acts on it
     * directly; with several, it shows a dialog. tryUpload true opens a survey for the category,
     * false sets the survey-list filter and navigates. Names are turned into filters with
     * ResourceNames.prefixName(name, prefix).
     */
    private void selectSurveyByTag(final boolean tryUpload, String prefix) throws SurveyException
    {
        List<String> categories = ResourceNames.listNamesForPrefix(getContext(), prefix);

        if(categories.size() >= 1)
        {
            if(categories.size() == 1)
            {
                if (tryUpload) {
                    openSurveyForTag(ResourceNames.prefixName(categories.get(0), prefix));
                }
                else
                {
                    // The second setFilter argument is true here, while the start button passes
                    // false.
                    SurveyListMenu.setFilter(ResourceNames.prefixName(categories.get(0), prefix), true);
                    navigator.navigateTo(AdminView.Screen.SurveySelect, AdminView.Transition.Forward);
                }
            }
            else
            {
                // A null category is shown as "Untagged"; choosing it passes a null filter
                // directly, without prefixName.
                if(categories.contains(null))
                {
                    categories.remove(null);
                    categories.add("Untagged");
                }

                android.app.AlertDialog.Builder builder = DialogUtils.createBuilder(getContext());
                builder.setTitle("Select Tag");
                // The final array lets the click callback map the tapped position back to a
                // category name.
                final String names[] = categories.toArray(new String[0]);
                builder.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names) {

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);

                                // Uses the same alternating row shading as the start-button
                                // dialog: alpha 25 for odd rows and 55 for even rows.
                                if(position % 2 == 1) {
                                    v.setBackgroundColor(Color.argb(25, 255, 255, 255));
                                }
                                else
                                {
                                    v.setBackgroundColor(Color.argb(55, 255, 255, 255));
                                }

                                return v;

                            }

                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(names[which].compareTo("Untagged") == 0)
                                {
                                    if (tryUpload) {
                                        openSurveyForTag(null);
                                    }
                                    else
                                    {
                                        SurveyListMenu.setFilter(null, true);
                                        navigator.navigateTo(AdminView.Screen.SurveySelect, AdminView.Transition.Forward);
                                    }
                                }
                                else {
                                    if (tryUpload) {
                                        openSurveyForTag(ResourceNames.prefixName(names[which], prefix));
                                    }
                                    else
                                    {
                                        SurveyListMenu.setFilter(ResourceNames.prefixName(names[which], prefix), true);
                                        navigator.navigateTo(AdminView.Screen.SurveySelect, AdminView.Transition.Forward);
                                    }
                                }
                            }
                        });

                // Cancel only dismisses the dialog; no filter is set and no survey opens.
                builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });


                builder.create().show();
            }
        }
    }

    /**
     * While tracking is on, shows a not-authenticated dialog and refreshes only after the user
     * taps OK; otherwise it refreshes at once. Both paths clear the refresh flag.
     */
    private void resetAfterCancel() {

        if(getAdminActivity().isTracking()) {

            DialogUtils.showOkDialog(getContext(), StringIds.notAuthenticatedTitle, StringIds.notAuthenticatedMessage, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                    updateButtons();
                    refreshing = false;
                }
            });
        }
        else {

            updateButtons();
            refreshing = false;
        }
    }

    /**
     * Recomputes every control in a fixed order: warning, logo, survey name and icon, resume,
     * upload, then start and service. An early return when the engine, the warning view, the
     * authentication check or the current-survey lookup is unavailable leaves every later control
     * unchanged.
     */
    @SuppressLint("StringFormatMatches")
    private void updateButtons()
    {

        SurveyEngine surveyEngine = null;

        try {
            surveyEngine = SurveyEngine.getInstance(getContext());
        } catch (SurveyException e1) {

            return;
        }

        // The warning shows only when showAuthWarning is true, hideAuthWarning is false and the
        // device is not authenticated. Example: true, false and unauthenticated make it visible;
        // any other combination hides it.
        boolean warningEnabled = getResources().getBoolean(BoolIds.showAuthWarning);

        if(warningView == null)
        {
            return;
        }

        if(getResources().getBoolean(BoolIds.hideAuthWarning))
        {
            warningEnabled = false;
        }

        if(getResources().getBoolean(BoolIds.hideButtonContainer))
        {
            // This only ever hides the container; nothing here makes it visible again.
            buttonContainer.setVisibility(View.GONE);
        }

        boolean authenticated;
        try {
            authenticated = DeviceIdentityConfig.isDeviceAuthenticated(getContext());
        } catch (SurveyException e1) {
            return;
        }
        if(authenticated || warningEnabled == false) {
            warningView.setVisibility(View.GONE);
        }
        else
        {
            warningView.setVisibility(View.VISIBLE);
        }

        if(getResources().getBoolean(BoolIds.showLogo))
        {
            if(logoView != null)
            {
                logoView.setImageDrawable(getResources().getDrawable(DrawableIds.logo));
                logoView.setVisibility(View.VISIBLE);
            }
        }

        SurveyEntry survey;
        try {
            survey = SurveyConfig.getCurrentSurvey(getContext());
        } catch (SurveyException e1) {

            return;
        }

        // With no current survey, start and clear are disabled and the icon is removed. The start
        // button can be enabled again at the end of this method when tag mode is on.
        if(survey == null)
        {

                startButton.setEnabled(false);

                clearButton.setEnabled(false);
                surveyNameView.setText("No Survey Loaded");
                surveyIconView.setImageBitmap(null);

        }
        else
        {

                startButton.setEnabled(true);
                clearButton.setEnabled(true);

            surveyNameView.setText(survey.getTitle());

            // The data icon is used only for a survey that has the data flag and is not required;
            // every other survey gets the default icon.
            if(survey.hasDataFlag() && survey.isRequired() == false)
            {
                surveyIconView.setImageResource(DrawableIds.surveyDataIcon);
            }
            else
            {
                surveyIconView.setImageResource(DrawableIds.surveyDefaultIcon);
            }
        }

        // Disabled first, so it ends up enabled only when it is visible and no sync is running.
        resumeButton.setEnabled(false);
        boolean isSyncRunning = SyncManager.getInstance().isRunning();

        if(getResources().getBoolean(BoolIds.hideResumeButton))
        {
            resumeButton.setVisibility(View.GONE);
        }
        else
        {
            resumeButton.setVisibility(View.VISIBLE);

            if(isSyncRunning == false)
            {
                resumeButton.setEnabled(true);
            }
        }

        // Hiding the button does not skip the label and enabled-state updates below.
        if(getResources().getBoolean(BoolIds.hideStopButton))
        {
            stopButton.setVisibility(View.GONE);
        }

        // While auto upload is on, the button shows a fixed label and stays disabled.
        if(surveyEngine.isAutoUploadEnabled() == true)
        {
            stopButton.setText(AppStrings.getReplacedString(getContext(), StringIds.autoUploadOn));
            stopButton.setEnabled(false);
        }
        else {

            long surveysReadyToUpload = 0;

            try {
                // If counting fails, the count stays 0, so the "no results" label is shown.
                surveysReadyToUpload = SurveyResultStore.countResults(getContext());
            } catch (SurveyException e) {
                e.printStackTrace();
            }

            stopButton.setEnabled(false);

            // A count of 0 gives a disabled button; 1 uses the singular label; 2 or more use the
            // formatted label, for example with 3. In the last two cases the button is enabled
            // only while no sync runs.
            if (surveysReadyToUpload == 0) {
                stopButton.setText(AppStrings.getReplacedString(getContext(), StringIds.noResultsToUpload));
            } else if (surveysReadyToUpload == 1) {
                stopButton.setText(AppStrings.getReplacedString(getContext(), StringIds.oneResultToUpload));
                if(isSyncRunning == false)
                {
                    stopButton.setEnabled(true);
                }
            } else {
                stopButton.setText(AppStrings.getFormattedString(getContext(), StringIds.resultsToUpload, surveysReadyToUpload));
                if(isSyncRunning == false)
                {
                    stopButton.setEnabled(true);
                }
            }
        }

        // A running sync disables start and service. Otherwise start is enabled when a survey is
        // loaded or tag mode is on, which overrides the earlier disabling when no survey is
        // loaded.
        if(isSyncRunning)
        {
            startButton.setEnabled(false);
            serviceButton.setEnabled(false);
        }
        else
        {
            startButton.setEnabled(survey != null || getResources().getBoolean(BoolIds.tagSelectionEnabled));
            serviceButton.setEnabled(true);
        }



    }

    /**
     * Registers the state listener first. If the engine is unavailable it returns, so the refresh,
     * the counter reset and the consent change below are all skipped.
     */
    @Override
    protected void onStart()
    {
        try {
            SurveyEngine.getInstance(getContext()).addStateListener(eventListener);
        } catch (SurveyException e) {
            return;
        }

        updateButtons();
        loadAttempts = 0;
        retryCount = 0;

        // Consent is cleared only while no sync is running; a running sync leaves it as it is.
        if(SyncManager.getInstance().isRunning() == false) {
            try {
                SurveyEngine.getInstance(getContext()).setConsent(false);
            } catch (SurveyException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Removes the listener added in onStart, so events stop while the screen is paused; a failure
     * to reach the engine is ignored.
     */
    @Override
    protected void onPause()
    {

        try {
            SurveyEngine.getInstance(getContext()).removeStateListener(eventListener);
        } catch (SurveyException e) {

        }
    }
    /**
     * Refreshes the buttons each time the view resumes, because results, sync state and the
     * current survey may have changed.
     */
    @Override
    protected void onResume()
    {
        updateButtons();
    }
    /**
     * Detaches each click listener from its button before dropping the button and listener
     * references, and nulls the warning view, container, name and icon views. updateButtons
     * returns early once the warning view is null, and the posted list-update runnable checks
     * serviceButton for null.
     */
    @Override
    protected void releaseViews()
    {
        warningView = null;
        buttonContainer = null;

        surveyIconView = null;
        surveyNameView = null;

        stopButton.setOnClickListener(null);
        stopClickListener = null;
        stopButton = null;

        serviceButton.setOnClickListener(null);
        serviceClickListener = null;
        serviceButton = null;

        resumeButton.setOnClickListener(null);
        uploadClickListener = null;
        resumeButton = null;

        startButton.setOnClickListener(null);
        startClickListener = null;
        startButton = null;

        clearButton.setOnClickListener(null);
        clearClickListener = null;
        clearButton = null;

    }
}
