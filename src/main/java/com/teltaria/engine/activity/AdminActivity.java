/*
 * Hosts the administration screen: a ViewSwitcher shows one menu page at a time, chosen by four
 * mode buttons, while the activity manages permission requests, overlays and a session with
 * SurveyEngine. onCreate builds the views only when the orientation check passes; otherwise
 * setupIncomplete makes onStart, onStop, onDestroy and onKeyDown fall straight through to the
 * superclass. onStart picks the initial mode from the launching intent, onStop pauses the visible
 * page, and onDestroy detaches listeners and destroys every page. Runtime permissions are
 * requested through requestPermission, and the outcome is read back in onResume, which tells the
 * stored callback whether access was granted or denied.
 */
package com.teltaria.engine.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.res.AppStrings;
import app.res.BoolIds;
import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyEngine;
import app.res.SurveyErrors;
import app.res.SurveyLog;

import app.dialog.DialogController;
import app.dialog.ViewRecycler;

import capture.CaptureListener;
import capture.CaptureType;
import capture.PermissionCallback;

import com.teltaria.engine.developer.SurveyDevToolsBase;
import com.teltaria.engine.menu.AboutMenu;
import com.teltaria.engine.menu.AdminLoginMenu;
import com.teltaria.engine.menu.AdminView;
import com.teltaria.engine.menu.BaseMenuView;
import com.teltaria.engine.menu.CredentialsMenu;
import com.teltaria.engine.menu.MenuOverlayView;
import com.teltaria.engine.menu.MenuSwitcherPage;
import com.teltaria.engine.menu.SurveyAuthView;
import com.teltaria.engine.service.AlarmDialogPresenter;
import com.teltaria.engine.service.AlarmNotifier;
import com.teltaria.engine.service.AlarmScheduler;
import com.teltaria.engine.service.SurveyAlarmManager;
import com.teltaria.engine.service.SyncManager;
import com.teltaria.engine.widget.AdvancedButton;
import com.teltaria.engine.widget.AutoResizeTextView;
import com.teltaria.engine.widget.SurveyEngineButton;

import app.config.DeviceUtils;
import app.config.SurveyConfig;

import app.data.SurveyResultStore;

import survey.model.SurveyEntry;

import app.helpers.AdminSettings;
import app.helpers.LanguageManager;
import app.helpers.OrientationUtils;

import location.LocationHelper;

@SuppressLint("Registered")
public class AdminActivity extends Activity {

    /**
     * Set when onCreate returned early for orientation. While true, the view fields below stay
     * unset, so every lifecycle method that touches them checks this first.
     */
    private boolean setupIncomplete = false;
    private RelativeLayout rootLayout;
    /**
     * Holds at most two BaseMenuView children. switchMode adds the new page, discards the one not
     * on screen, then calls showNext to flip to it.
     */
    private ViewSwitcher menuSwitcher;
    private AutoResizeTextView headerText;
    private AutoResizeTextView subtitleText;
    private SurveyEngineButton startButton;
    private SurveyEngineButton secondaryButton;
    private LinearLayout bottomBar;
    private AdvancedButton adminButton;
    private AdvancedButton deviceButton;
    private AdvancedButton optionsButton;
    private AdvancedButton helpButton;
    private Mode currentMode;
    /**
     * Read from resources in onCreate. When true, the options button shows an icon with no text
     * and is not clickable, switchMode refuses Options mode, and refreshButtonLabels leaves its
     * text empty.
     */
    boolean optionsDisabled;
    /**
     * Created before the orientation check, so onPause and onResume, which do not test
     * setupIncomplete, always have it.
     */
    private DialogController permissionHelper;
    /**
     * Menu overlay placed over the root layout by setOverlay. While it is set, Back dismisses it
     * before the visible page sees the key.
     */
    private MenuOverlayView overlay = null;
    // ============================
    // PERMISSION FLOW (Admin page)
    // ============================
    private boolean permissionPending = false;
    /**
     * The type being requested, or None when idle; onResume rechecks this type.
     */
    private CaptureType pendingPermission = CaptureType.None;
    private PermissionCallback permissionCallback = null;
    /**
     * Disables the tapped button at once so repeated taps cannot start a second switch. switchMode
     * then re-enables every button except the one for the new mode.
     */
    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setEnabled(false);
            if (v == adminButton) {
                switchMode(Mode.Admin);
            } else if (v == deviceButton) {
                switchMode(Mode.Device);
            } else if (v == optionsButton && !optionsDisabled) {
                switchMode(Mode.Options);
            } else if (v == helpButton) {
                switchMode(Mode.Help);
            }
        }
    };
    /**
     * Registered only on the admin button. Tapping it while disabled, as it is when Admin mode is
     * showing, forwards a back press to the visible page.
     */
    private AdvancedButton.OnDisabledClickListener disabledClickListener = new AdvancedButton.OnDisabledClickListener() {
        @Override
        public void onDisabledClick() {
            if (menuSwitcher.getCurrentView() != null) {
                ((BaseMenuView) menuSwitcher.getCurrentView()).onBackPressed();
            }
        }
    };
    /**
     * Disables the start button before calling onBack on the visible page; only showStartButton
     * enables it again.
     */
    private View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startButton.setEnabled(false);
            if (menuSwitcher.getCurrentView() != null) {
                ((BaseMenuView) menuSwitcher.getCurrentView()).onBack();
            }
        }
    };
    /**
     * Added to SyncManager in onResume and removed in onPause, so sync events reach this screen
     * only between those calls.
     */
    private AlarmDialogPresenter serviceListener;
    /**
     * Full-screen view placed by setOverlayView; when Back is pressed while it is shown, its
     * paired callback receives onCancel.
     */
    private View overlayView = null;
    private CaptureListener overlayCallback = null;
    /**
     * Registered with the SurveyEngine instance in onCreate and removed in onDestroy. A language
     * change relabels the buttons.
     */
    LanguageManager.LanguageListener urlAuthListener = new LanguageManager.LanguageListener() {

        @Override
        public void onLanguageChanged(String newLanguage) {
            refreshButtonLabels();
        }
    };
    /**
     * Added in onCreate and removed in onDestroy. A Refresh callback calls resume on the visible
     * page; other callback types are ignored.
     */
    public SurveyDevToolsBase.OnDevToolsCallbackListener devToolsListener = new SurveyDevToolsBase.OnDevToolsCallbackListener() {
        @Override
        public void OnDevToolsCallback(SurveyDevToolsBase.SurveyDevToolsCallbackType callbackType) {
            if (callbackType == SurveyDevToolsBase.SurveyDevToolsCallbackType.Refresh) {
                if (menuSwitcher.getCurrentView() != null)
                    ((BaseMenuView) menuSwitcher.getCurrentView()).resume();
            }
        }
    };
    /**
     * Builds a vertical gradient that spans only the top half of the window, then mirrors.
     * Example: for a height of 800, the start color is at y 0, the middle color at 320 (0.8 of
     * 400) and the end color at 400. MIRROR then runs the colors back to the start color at 800.
     * Colors are re-read from resources on each resize.
     */
    ShapeDrawable.ShaderFactory backgroundShaderFactory = new ShapeDrawable.ShaderFactory() {
        @Override
        public Shader resize(int i, int i2) {
            float positions[] = new float[]{0, .8f, 1};
            int colors[] = new int[]{getResources().getColor(ColorIds.gradientStart), getResources().getColor(ColorIds.gradientMiddle), getResources().getColor(ColorIds.gradientEnd)};
            return new LinearGradient(0,
                    0,
                    0,
                    i2 / 2,
                    colors,
                    positions,
                    Shader.TileMode.MIRROR);
        }
    };

    /**
     * Check whether we currently have the given permission for the given capture type.
     *
     * @param type the capture type to check
     * @return true if the current type is None.
     * else, true if the current type is Camera and we have the camera permission, or if the current type is Storage and we have the storage permission.
     * else, true if the current type is GPS and we have the location permission
     */
    private boolean hasPermission(CaptureType type) {
        if (type == CaptureType.None) {
            return true;
        } else if (type == CaptureType.Camera) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        } else if (type == CaptureType.Storage) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else if (type == CaptureType.GPS) {
            // GPS is judged by LocationHelper rather than by a single manifest permission.
            return !LocationHelper.isPermissionMissing(this);
        }
        // Any other type counts as not granted.
        return false;
    }

    /**
     * Called from onStart. Uses either a flat resource color or a PaintDrawable whose shader
     * factory rebuilds the gradient whenever the window size changes.
     */
    private void applyBackground() {
        if (getResources().getBoolean(BoolIds.solidBackground)) {
            getWindow().setBackgroundDrawableResource(ColorIds.windowBackground);
        } else {
            ShapeDrawable shaderDrawable;
            shaderDrawable = new PaintDrawable();
            shaderDrawable.setShape(new RectShape());
            shaderDrawable.setShaderFactory(backgroundShaderFactory);
            getWindow().setBackgroundDrawable(shaderDrawable);
        }
    }

    public void hideStartButton() {
        startButton.setEnabled(false);
        // INVISIBLE keeps the button's slot in the layout, so surrounding views do not shift.
        startButton.setVisibility(View.INVISIBLE);
    }

    public void updateSubtitleVisibility(Context context) {
        // Only acts when the showSubtitle flag is set; otherwise the subtitle keeps the GONE state
        // set in onCreate. A nonzero subtitle state shows it.
        if (context.getResources().getBoolean(BoolIds.showSubtitle)) {
            if (DeviceUtils.getSubtitleState(context) != 0)
                subtitleText.setVisibility(View.VISIBLE);
            else
                subtitleText.setVisibility(View.GONE);
        }
    }

    // ============================
    // Public API (Admin pages call these)
    // ============================

    public void requestPermission(CaptureType type, PermissionCallback cb) {
        // Avoid stacking requests
        if (permissionPending) return;

        // Only one request is tracked at a time: a call made while one is pending is dropped and
        // its callback is never invoked.
        pendingPermission = type;
        permissionCallback = cb;

        // All three types share one request code. The answer is not read from a request callback
        // but rechecked in onResume, after the system dialog closes.
        if (type == CaptureType.Camera) {
            permissionPending = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 99856);
        } else if (type == CaptureType.Storage) {
            permissionPending = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99856);
        } else if (type == CaptureType.GPS) {
            permissionPending = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99856);
        } else {
            // Types that need no permission clear the pending state, and cb is not called for
            // them.
            pendingPermission = CaptureType.None;
            permissionCallback = null;
            permissionPending = false;
        }
    }

    public void setHeaderText(String text) {
        headerText.setText(text);
        // Refits the text size to the new content; setText alone does not.
        headerText.resizeText();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These are the codes passed to the notification-settings and exact-alarm prompts. Alarms
        // are refreshed only once both requirements are met, whichever prompt returned.
        if ((requestCode == 19976 || requestCode == 19977)) {
            if (!AlarmNotifier.notificationsDisabled(this) && !AlarmScheduler.needsExactAlarmPermission(this))
                AlarmScheduler.refreshAlarms(this);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = new DialogController();
        // On sync start, prompts for notification settings first, and for the exact-alarm
        // permission only when notifications are already enabled. release resumes the visible
        // page.
        serviceListener = new AlarmDialogPresenter(this, permissionHelper, true, new AlarmDialogPresenter.SyncCallback() {
            @Override
            public void onSyncStarted(SyncManager.SyncType uploadType) {
                if (AlarmNotifier.notificationsDisabled(AdminActivity.this)) {
                    permissionHelper.showNotificationSettings(AdminActivity.this, 19976);
                } else if (AlarmScheduler.needsExactAlarmPermission(AdminActivity.this)) {
                    permissionHelper.showExactAlarmPermission(AdminActivity.this, 19977);
                }
            }

            @Override
            public void release() {
                if (menuSwitcher.getCurrentView() != null) {
                    ((BaseMenuView) menuSwitcher.getCurrentView()).resume();
                }
            }
        });
        // In an unsupported orientation, nothing else is built: the unsupported-orientation layout
        // is shown only when the device is in landscape, the orientation is locked, and the method
        // returns with setupIncomplete set.
        if (!OrientationUtils.isLandscapeForActivity(this)) {
            setupIncomplete = true;
            if (OrientationUtils.isLandscape(this))
                setContentView(LayoutIds.unsupportedOrientation);
            OrientationUtils.applyOrientationLock(this);
            return;
        }
        setupIncomplete = false;
        // Paired with SurveyEngine.endSession in onDestroy.
        SurveyEngine.startSession(this);
        SurveyEngine.requestNoTitle(this);

        setContentView(LayoutIds.activityAdmin);


        //noinspection ConstantConditions
        rootLayout = (RelativeLayout) findViewById(ResourceIds.rootLayout);
        //noinspection ConstantConditions
        menuSwitcher = (ViewSwitcher) findViewById(ResourceIds.menuSwitcher);

        // Posted so window configuration runs on a later pass of the main thread's message queue,
        // after the content view is in place.
        menuSwitcher.post(new Runnable() {
            @Override
            public void run() {
                SurveyEngine.configureWindow(AdminActivity.this);
            }
        });

        //noinspection ConstantConditions
        headerText = (AutoResizeTextView) findViewById(ResourceIds.headerText);
        //noinspection ConstantConditions
        subtitleText = (AutoResizeTextView) findViewById(ResourceIds.subtitleText);
        // Hidden until updateSubtitleVisibility in onStart decides otherwise.
        subtitleText.setVisibility(View.GONE);

        //noinspection ConstantConditions
        startButton = (SurveyEngineButton) findViewById(ResourceIds.startButton);
        startButton.setOnClickListener(startClickListener);

        secondaryButton = (SurveyEngineButton) findViewById(ResourceIds.secondaryButton);
        //noinspection ConstantConditions
        bottomBar = (LinearLayout) findViewById(ResourceIds.bottomBar);

        //noinspection ConstantConditions
        adminButton = (AdvancedButton) findViewById(ResourceIds.adminButton);
        adminButton.setOnClickListener(modeClickListener);
        adminButton.setOnDisabledClickListener(disabledClickListener);

        //noinspection ConstantConditions
        deviceButton = (AdvancedButton) findViewById(ResourceIds.deviceButton);
        deviceButton.setOnClickListener(modeClickListener);
        //noinspection ConstantConditions
        optionsButton = (AdvancedButton) findViewById(ResourceIds.optionsButton);
        optionsButton.setOnClickListener(modeClickListener);
        //noinspection ConstantConditions
        helpButton = (AdvancedButton) findViewById(ResourceIds.helpButton);
        helpButton.setOnClickListener(modeClickListener);

        // In landscape, INVISIBLE keeps the button's slot in the bar; otherwise GONE frees the
        // space.
        if (getResources().getBoolean(BoolIds.hideHelpButton)) {
            if (OrientationUtils.isLandscape(this)) {
                helpButton.setVisibility(View.INVISIBLE);
            } else {
                helpButton.setVisibility(View.GONE);
            }
        }

        optionsDisabled = getResources().getBoolean(BoolIds.disableOptions);
        if (optionsDisabled) {
            Drawable kidsMode = getResources().getDrawable(DrawableIds.optionsDisabledIcon);
            optionsButton.setCompoundDrawablesWithIntrinsicBounds(null, kidsMode, null, null);
            optionsButton.setText("");
            optionsButton.setClickable(false);
        }
        // The dev panel and its listener are removed again in onDestroy.
        SurveyEngine.addDevPanel(this);
        SurveyEngine.addDevToolsListener(this, devToolsListener);
        // If the engine instance cannot be obtained, the listener is not registered and results
        // are not flushed; the upload is triggered regardless.
        try {
            SurveyEngine.getInstance(this).addResultListener(urlAuthListener);
            SurveyEngine.getInstance(this).flushResults();

        } catch (SurveyErrors.SurveyException ignored) {
        }
        SurveyEngine.triggerUpload(this);

    }

    // ============================
    // Lifecycle
    // ============================

    @Override
    protected void onDestroy() {
        // When setup was incomplete, no views, listeners or session exist to release.
        if (setupIncomplete) {
            super.onDestroy();
            return;
        }
        try {
            // A failing getInstance leaves nothing to remove, so the exception is ignored.
            SurveyEngine.getInstance(this).removeResultListener(urlAuthListener);
        } catch (SurveyErrors.SurveyException ignored) {

        }
        urlAuthListener = null;
        SurveyEngine.removeDevToolsListener(this, devToolsListener);
        SurveyEngine.removeDevPanel(this);

        // Listeners are detached and fields nulled so the views and the anonymous listeners, which
        // hold a reference to this activity, can be collected.
        helpButton.setOnClickListener(null);
        helpButton = null;
        optionsButton.setOnClickListener(null);
        optionsButton = null;
        deviceButton.setOnClickListener(null);
        deviceButton = null;
        adminButton.setOnDisabledClickListener(null);
        disabledClickListener = null;
        adminButton.setOnClickListener(null);
        adminButton = null;
        modeClickListener = null;
        secondaryButton = null;

        startButton.setOnClickListener(null);
        startClickListener = null;
        startButton = null;
        headerText = null;
        if (menuSwitcher != null) {
            // Destroys every page before the switcher reference is dropped.
            clearMenus();

            menuSwitcher = null;
        }
        ViewRecycler.clearActivityViews(this, android.R.id.content);
        // Closes the session opened in onCreate.
        SurveyEngine.endSession(this);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in priority order: an overlay view with a callback receives onCancel,
        // then the menu overlay is dismissed, then the visible page may handle it. If none of them
        // handles it, the superclass does.
        if (setupIncomplete) return super.onKeyDown(keyCode, event);
        // Check if the key event was the Back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An overlay view without a callback is not cancelled here; Back falls through to the
            // next check.
            if (overlayView != null && overlayCallback != null) {
                overlayCallback.onCancel();
                return true;
            }
            if (overlay != null) {
                overlay.dismiss();
                return true;
            }
            if (menuSwitcher.getCurrentView() != null) {
                BaseMenuView activeMenu = (BaseMenuView) menuSwitcher.getCurrentView();
                if (activeMenu.onBackPressed())
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the sync listener is removed, dialogs are hidden and location updates
        // stop. Failures are swallowed or logged, so super.onPause is always reached.
        try {
            SyncManager.getInstance().removeListener(serviceListener);
        } catch (Exception ex) {
        }
        permissionHelper.setVisible(false);
        try {
            LocationHelper.stopUpdates(this);
        } catch (Exception e) {
            SurveyLog.logException(SurveyEngine.class, e);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        permissionHelper.setVisible(true);
        try {
            SyncManager.getInstance().addListener(serviceListener);
        } catch (Exception ex) {
        }
        super.onResume();
        // The result of requestPermission is read here by checking the permission again. Example:
        // after requestPermission(Camera, cb), the user grants access, onResume finds the camera
        // permission present, calls cb.onGranted once, and resets the state.
        if (permissionPending) {
            permissionPending = false;
            if (permissionCallback != null) {
                if (hasPermission(pendingPermission)) {
                    permissionCallback.onGranted();
                } else {
                    permissionCallback.onDenied();
                }
                pendingPermission = CaptureType.None;
                permissionCallback = null;
            } else if (pendingPermission == CaptureType.GPS) {
                if (hasPermission(pendingPermission)) {
                    try {
                        LocationHelper.stopUpdates(this);
                        LocationHelper.startUpdates(this);
                    } catch (Exception e) {
                        SurveyLog.logException(SurveyEngine.class, e);
                    }
                    pendingPermission = CaptureType.None;
                    permissionCallback = null;
                }

            } else {
                pendingPermission = CaptureType.None;
                permissionCallback = null;
            }
        }
    }

    @Override
    protected void onStart() {
        if (setupIncomplete) {
            super.onStart();
            return;
        }
        SurveyLog.logInfo(AdminActivity.class, "Started administration");
        // Notifications stay paused until onStop resumes them.
        SurveyAlarmManager.getInstance().pauseNotifications(this);
        try {
            if (!LocationHelper.isPermissionMissing(this)) {
                LocationHelper.startUpdates(this);
            }
        } catch (Exception ex) {
            SurveyLog.logException(SurveyEngine.class, ex);
        }

        // Returning from a permission request keeps the current pages and background untouched.
        if (permissionPending) {
            super.onStart();
            return;
        }
        applyBackground();


        try {
            // Stops here, after only the superclass call, if the engine instance is unavailable.
            SurveyEngine.getInstance(this);
        } catch (SurveyErrors.SurveyException ex) {
            super.onStart();
            return;
        }
        // Both buttons stay hidden until a page calls showStartButton.
        startButton.setEnabled(false);
        startButton.setVisibility(View.INVISIBLE);
        secondaryButton.setEnabled(false);
        secondaryButton.setVisibility(View.INVISIBLE);
        try {
            SurveyEntry survey = SurveyConfig.getCurrentSurvey(this);
            if (survey != null) {
                if (AdminSettings.isConfigured(this, survey)) {
                    // Schedules an upload once the stored result count reaches the upload day
                    // index. Example: an index of 5 with 5 results schedules an upload; 4 results
                    // do not.
                    if (SurveyResultStore.countResults(AdminActivity.this) >= AdminSettings.getUploadDayIndex(this, survey)) {
                        SyncManager.getInstance().scheduleUpload(this);
                    }
                }
            }
        } catch (SurveyErrors.SurveyException ignored) {
        }
        getIntent();
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Uri data = getIntent().getData();
            if (data != null) {
                String u = data.toString();
                SurveyLog.logDebug(AdminActivity.class, "Got data url " + u);
            }
        }

        // The extras are checked in order. Startup, or a true FromBaseline, opens a fresh Admin
        // page. STARTUPMODEAUTHTOSURVEY opens the Device page with the bottom bar hidden.
        // Otherwise, a VIEW url with allowUrlAuth turns on that mode, the first start shows Admin,
        // and later starts restart the visible page.
        if (getIntent().hasExtra("Startup")) {

            // Existing pages are destroyed so the chosen mode opens on a fresh page.
            clearMenus();
            switchMode(Mode.Admin);
        } else if (getIntent().hasExtra("FromBaseline") && getIntent().getBooleanExtra("FromBaseline", false)) {

            clearMenus();
            switchMode(Mode.Admin);
        } else if (getIntent().getBooleanExtra("STARTUPMODEAUTHTOSURVEY", false)) {
            clearMenus();
            switchMode(Mode.Device);
            bottomBar.setVisibility(View.INVISIBLE);
        } else {
            Uri data = Intent.ACTION_VIEW.equals(getIntent().getAction()) ? getIntent().getData() : null;
            if (data != null && getResources().getBoolean(BoolIds.allowUrlAuth)) {
                // Written into the activity's intent, so later onStart calls take the
                // auth-to-survey branch, and showStartButton keeps the start button hidden.
                getIntent().putExtra("STARTUPMODEAUTHTOSURVEY", true);
                getIntent().putExtra("URLAUTH", data.toString());
                clearMenus();
                switchMode(Mode.Device);
                bottomBar.setVisibility(View.INVISIBLE);
            } else if (menuSwitcher.getChildCount() == 0) {
                switchMode(Mode.Admin);
            } else {
                ((BaseMenuView) menuSwitcher.getCurrentView()).start();
            }
        }

        try {
            updateSubtitleVisibility(this);
        } catch (SurveyErrors.SurveyException e) {
            SurveyLog.logSurveyException(AdminActivity.class, e);
        }
        // Same prompt order as in the sync callback; onActivityResult handles the returns.
        if (AlarmNotifier.notificationsDisabled(this)) {
            permissionHelper.showNotificationSettings(this, 19976);
        } else if (AlarmScheduler.needsExactAlarmPermission(this)) {
            permissionHelper.showExactAlarmPermission(this, 19977);
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        if (setupIncomplete) {
            super.onStop();
            return;
        }
        // While a permission request is pending, the visible page and overlay are kept as they
        // are.
        if (permissionPending) {
            super.onStop();
            return;
        }
        if (overlayView != null) {
            // An overlay view does not survive a stop; its callback is dropped without being
            // called.
            setOverlayView(null, null);
        }

        if (menuSwitcher.getChildCount() > 0) {
            ((BaseMenuView) menuSwitcher.getCurrentView()).pause();
        }
        // Undoes the pauseNotifications call made in onStart.
        SurveyAlarmManager.getInstance().resumeNotifications();
        super.onStop();
    }

    private void clearMenus() {
        // Always takes index 0, removing each page from the switcher before destroying it, until
        // no children remain.
        while (menuSwitcher.getChildCount() > 0) {
            BaseMenuView m = (BaseMenuView) menuSwitcher.getChildAt(0);
            menuSwitcher.removeViewAt(0);
            m.destroy();
        }
    }

    public void showStartButton() {
        // The start button stays hidden in auth-to-survey startup mode.
        if (!getIntent().getBooleanExtra("STARTUPMODEAUTHTOSURVEY", false)) {
            startButton.setEnabled(true);
            startButton.setVisibility(View.VISIBLE);
        }
    }

    public void setOverlayView(View v, CaptureListener callback) {
        // Passing null removes the current overlay view. Passing the view already shown does
        // nothing. Passing a new view replaces the old one and its callback, and fills the root
        // layout.
        if (v == null) {
            if (overlayView != null) {
                if (rootLayout != null) {
                    rootLayout.removeView(overlayView);
                }
                overlayView = null;
                overlayCallback = null;
            }
        } else {
            if (overlayView == v)
                return;
            if (overlayView != null) {
                rootLayout.removeView(overlayView);
            }
            overlayView = v;
            overlayCallback = callback;
            RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            rootParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rootParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rootParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rootParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rootLayout.addView(overlayView, rootParams);
        }
    }

    public void switchMode(Mode mode) {
        // Returns early for the mode already recorded, and for Options while options are disabled.
        if (mode == currentMode)
            return;
        if (optionsDisabled && mode == Mode.Options)
            return;

        //Reset button matrix
        adminButton.setEnabled(true);
        deviceButton.setEnabled(true);
        optionsButton.setEnabled(true);
        helpButton.setEnabled(true);

        // Each mode builds a new page and disables its own button, so a second tap goes to
        // disabledClickListener where one is set.
        BaseMenuView newMenu = null;
        switch (mode) {
            case Admin:
                newMenu = new AdminView(this);
                adminButton.setEnabled(false);
                break;
            case Device:

                // The first resource flag that is set chooses the device page; if no flag is set,
                // SurveyAuthView is used.
                if (getResources().getBoolean(BoolIds.useDeviceMenuPrimary)) {
                    newMenu = new AdminLoginMenu(this);
                    deviceButton.setEnabled(false);
                } else if (getResources().getBoolean(BoolIds.useDeviceMenuSecondary)) {
                    newMenu = new CredentialsMenu(this);
                    deviceButton.setEnabled(false);
                } else if (getResources().getBoolean(BoolIds.useDeviceMenuTertiary)) {
                    newMenu = new SurveyAuthView(this);
                    deviceButton.setEnabled(false);
                } else {
                    newMenu = new SurveyAuthView(this);
                    deviceButton.setEnabled(false);
                }
                break;
            case Options:
                newMenu = new MenuSwitcherPage(this);
                optionsButton.setEnabled(false);
                break;
            case Help:
                newMenu = new AboutMenu(this);
                helpButton.setEnabled(false);
                break;
        }
        if (newMenu == null)
            return;
        newMenu.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The outgoing page is paused before it is hidden.
        if (menuSwitcher.getCurrentView() != null) {
            ((BaseMenuView) menuSwitcher.getCurrentView()).pause();
        }


        // Keeps the switcher at two pages or fewer. Example: with A showing at index 0 and B at
        // index 1, a switch removes and destroys B, adds the new page C at index 1, and showNext
        // moves from A to C. With no children, C is added and showNext wraps around to it.
        if (menuSwitcher.getChildCount() < 2) {
            menuSwitcher.addView(newMenu);
        } else {
            BaseMenuView oldMenu;
            if (menuSwitcher.getCurrentView() == menuSwitcher.getChildAt(0)) {
                oldMenu = (BaseMenuView) menuSwitcher.getChildAt(1);
                menuSwitcher.removeViewAt(1);
            } else {
                oldMenu = (BaseMenuView) menuSwitcher.getChildAt(0);
                menuSwitcher.removeViewAt(0);
            }
            oldMenu.destroy();
            menuSwitcher.addView(newMenu);
        }

        // The header is taken from the page, and start runs only after the switcher has moved to
        // it.
        headerText.setText(newMenu.getHeaderString());
        menuSwitcher.showNext();
        newMenu.start();
    }

    public void setOverlay(MenuOverlayView menuOverlay) {
        // Only one menu overlay is kept at a time: passing a different overlay while one is shown
        // is ignored, and null removes the current one.
        if (menuOverlay == overlay)
            return;
        if (menuOverlay == null) {
            rootLayout.removeView(overlay);
            overlay = null;
        } else if (overlay == null) {
            overlay = menuOverlay;
            RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            rootParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rootParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rootParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rootParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rootLayout.addView(overlay, rootParams);

        } else {
            return;
        }

    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        // Shows the dialog controller's sync prompt with the given flag.
        permissionHelper.showSyncPrompt(this, trackingEnabled);
    }

    public boolean isTracking() {
        // Reports the dialog controller's visible flag, which onResume sets and onPause clears.
        return permissionHelper.isVisible();
    }

    public void refreshButtonLabels() {
        // Posted through menuSwitcher so the labels are set on the main thread. A failure while
        // reading a string leaves that label and the ones after it unchanged.
        menuSwitcher.post(new Runnable() {
            @Override
            public void run() {
                try {
                    adminButton.setText(AppStrings.getReplacedString(AdminActivity.this, StringIds.adminLabel));
                    deviceButton.setText(AppStrings.getReplacedString(AdminActivity.this, StringIds.deviceLabel));
                    if (!optionsDisabled)
                        optionsButton.setText(AppStrings.getReplacedString(AdminActivity.this, StringIds.optionsLabel));
                    helpButton.setText(AppStrings.getReplacedString(AdminActivity.this, StringIds.helpLabel));
                    startButton.setText(AppStrings.getReplacedString(AdminActivity.this, StringIds.startLabel));
                    secondaryButton.setText(AppStrings.getReplacedString(AdminActivity.this, StringIds.secondaryLabel));
                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * One value per mode button; switchMode maps each to its page.
     */
    public enum Mode {
        Admin,
        Device,
        Options,
        Help
    }
}
