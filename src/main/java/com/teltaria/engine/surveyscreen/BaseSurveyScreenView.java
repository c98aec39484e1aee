/*
 * A FrameLayout base for one survey screen, subclassed per screen kind. It inflates one of three
 * layouts picked by the host's layout type, shows the question text in a top or bottom text view,
 * and gives subclasses a content frame. Lifecycle calls (beginLoad, loadScreen, beginScreen, stop)
 * wrap subclass hooks and turn their failures into SurveyException. onLayout caps the text height,
 * either from an extra view's height or from a percentage. The screen's Response is created lazily
 * through the host and saved with a complete flag; most other methods forward to the host.
 */
package com.teltaria.engine.surveyscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.teltaria.engine.activity.SurveyHost;
import com.teltaria.engine.widget.TTSQuestionTextView;

import capture.CaptureListener;
import capture.CaptureType;
import capture.PermissionCallback;

import app.res.AppStrings;
import app.res.BoolIds;
import app.res.DimenIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.SurveyErrors;
import app.res.SurveyErrors.SurveyException;

import app.data.RuleStore;
import app.data.ScreenResultRepository;

import app.helpers.SpeechController;
import app.helpers.SurveyDrawerController;

import lombok.SneakyThrows;

import survey.model.Attribute;
import survey.model.LogEntry;
import survey.model.Question2;
import survey.model.Response;
import survey.model.SurveyEntry;
import survey.model.SurveyResult;
import survey.model.SurveySetting;

import app.dialog.ViewRecycler;

import java.sql.Timestamp;

/**
 * Constructors take survey arguments instead of the standard view signatures, so the lint warning
 * about view constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
public abstract class BaseSurveyScreenView extends FrameLayout implements SpeechController.SpeechReadyListener {

	/**
	 * Picks which text view shows the screen text; None hides both, and tapping then speaks
	 * nothing.
	 */
	public enum ScreenTextMode {
		AlignTop,
		AlignBottom,
		None
	};

	/**
	 * Called when a touch reaches a screen that is not yet active, so the owner can activate it.
	 */
	public interface SurveyScreenFocusRequestListener {
		void onFocusRequested(BaseSurveyScreenView screenView);
	}

	private TTSQuestionTextView topTextView;
	private TTSQuestionTextView bottomTextView;
	private FrameLayout contentFrame;
	private SurveyScreenHost host;
	private Question2 screen;
	private View extraView;
	/**
	 * Null until getResult(true) creates it; resumeResult, resumeResultAt and suspendResult save
	 * nothing while it is null.
	 */
	private Response screenResult;
	/**
	 * Set only for the linked-border layout, so setBaseBackgroundResource does nothing in the
	 * other layouts.
	 */
	private LinearLayout baseLayout = null;
	/**
	 * Share of this view's height, in percent, allowed for the text; 100 with no extra view leaves
	 * the text uncapped by onLayout.
	 */
	private int textMaxHeightPercentage = 100;
	/**
	 * Percentage last applied in onLayout; the cap is only recomputed while it differs from
	 * textMaxHeightPercentage.
	 */
	private int lastTextMaxHeightPercentage = 100;
	/**
	 * Minimum text height in pixels, excluding padding, kept by onLayout once enforceMinTextHeight
	 * has been called.
	 */
	private int minTextGap = 100;
	private boolean minTextHeightEnforced = false;
	/**
	 * Set by setExtraView; while true, onLayout re-measures the extra view before reading its
	 * height.
	 */
	private boolean remeasureNeeded = false;
	/**
	 * Last max height posted to the text views in the extra-view branch, so an unchanged height is
	 * not posted again.
	 */
	private int textHeight = 0;
	/**
	 * Largest extra-view height seen so far; smaller measurements are ignored until
	 * notifyHostActive or notifyHostInactive reset it to 0.
	 */
	private int lastContentHeight = 0;
	private boolean valid = false;
	private boolean keyboardShown = false;
	/**
	 * True between activate and clearFocusState; it gates header forwarding and the focus request
	 * on touch.
	 */
	private boolean focusActive = false;
	private boolean loaded = false;
	/**
	 * True between a successful beginScreen and stop; only then does validateScreen notify the
	 * host.
	 */
	private boolean started = false;
	private boolean useLandscapeLayout = false;
	/**
	 * Kept so activate can push the header to the host even when it was set while the screen was
	 * inactive.
	 */
	private String headerText = "";
	private SurveyScreenFocusRequestListener focusRequestListener = null;
	private ScreenTextMode screenTextMode = ScreenTextMode.AlignTop;
	private boolean triggeredForAutomation = false;
	private boolean resultChanged = false;

	/**
	 * The landscape flag is stored before setup because setup reads it when the host uses the
	 * landscape layout type.
	 */
	public BaseSurveyScreenView(Context context, Question2 screen,
			SurveyScreenHost host, boolean useLandscapeLayout) {

		super(context);

		this.useLandscapeLayout = useLandscapeLayout;

		setup(context, screen, host);
	}

	/**
	 * Leaves useLandscapeLayout false.
	 */
	public BaseSurveyScreenView(Context context, Question2 screen,
			SurveyScreenHost host) {

		super(context);

		setup(context, screen, host);
	}

	/**
	 * The lookups below assume every inflated layout has both text views and the content frame,
	 * since they are used without null checks.
	 */
	private void setup(Context context, Question2 screen, SurveyScreenHost host) {

		// Makes the view focusable in touch mode so requestFocus in activate can take effect on
		// touch devices.
		this.setFocusableInTouchMode(true);

		this.host = host;

		this.screen = screen;

		this.screenResult = null;

		// With the landscape type, a true useLandscapeLayout selects survey_screen and false
		// selects survey_screen_landscape.
		switch (host.getScreenLayoutType()) {

		case SurveyScreenLayoutTypeNone:
			View.inflate(getContext(), LayoutIds.survey_screen, this);
			break;

		case SurveyScreenLayoutTypeLandscape:

			if (useLandscapeLayout) {
				View.inflate(getContext(), LayoutIds.survey_screen, this);
			} else {
				View.inflate(getContext(),
						LayoutIds.survey_screen_landscape, this);
			}

			break;

		case SurveyScreenLayoutTypeLinkedBorder:

			View.inflate(getContext(),
					LayoutIds.survey_screen_linked_border,
					this);

			baseLayout = (LinearLayout) this
					.findViewById(ResourceIds.linear_layout_survey_screen_base);

			break;
		}

		topTextView = (TTSQuestionTextView) this
				.findViewById(ResourceIds.text_view_survey_screen_top);

		// Lets long text scroll inside the view once onLayout has capped its height.
		topTextView.setMovementMethod(new ScrollingMovementMethod());

		topTextView.setScrollbarFadingEnabled(false);

		topTextView.setOnClickListener(textClickListener);

		bottomTextView = (TTSQuestionTextView) this
				.findViewById(ResourceIds.text_view_survey_screen_bottom);

		bottomTextView.setMovementMethod(new ScrollingMovementMethod());

		bottomTextView.setScrollbarFadingEnabled(false);

		bottomTextView.setOnClickListener(textClickListener);

		// A boolean resource decides whether web URLs in the screen text become links.
		if (getResources().getBoolean(
				BoolIds.survey_screen_text_auto_link)) {

			topTextView.setAutoLinkMask(Linkify.WEB_URLS);
			bottomTextView.setAutoLinkMask(Linkify.WEB_URLS);
		}

		if (host.getScreenLayoutType() == SurveyScreenHost.ScreenLayoutType.SurveyScreenLayoutTypeLinkedBorder) {
			topTextView.setLinkedBorderMode(true);
			bottomTextView.setLinkedBorderMode(true);
		}

		contentFrame = (FrameLayout) this
				.findViewById(ResourceIds.frame_layout_survey_screen_content);

		// Starts with the top text view visible and the bottom one hidden.
		setScreenTextMode(ScreenTextMode.AlignTop);
	}

	public void registerListener(SurveyHost.NavigationCallback listener) {
		host.setNavigationCallback(listener);
	}

	protected void dispatchViewEvent(View view,
			SurveyHost.NavigationCallback callback) {

		host.showOverlay(view, callback);
	}

	/**
	 * Does nothing when host is null, as after release.
	 */
	protected void handleViewEvent(View view, CaptureListener listener) {

		if (host != null) {
			host.setOverlayView(view, listener);
		}
	}

	public ViewGroup getSurveyMainLayout() {

		return host.getSurveyMainLayout();
	}

	protected void hideContentFrame() {

		contentFrame.setVisibility(GONE);
	}

	public void clearFocusState() {

		focusActive = false;

		clearFocus();
	}

	/**
	 * The flag is set before onFocusGained, so header text set by the subclass there reaches the
	 * host at once; the stored header is then pushed again.
	 */
	public void activate() {

		focusActive = true;

		requestFocus();

		onFocusGained();

		host.setHeaderText(headerText);
	}

	protected void setTextMaxHeightPercentage(int percentage) {

		applyTextMaxHeightPercentage(percentage, false);
	}

	/**
	 * Ignored in landscape unless forced, and always ignored in the linked-border layout. Inner
	 * paddings are zeroed so text sits flush against the content; forceLayout marks the view so
	 * the next layout pass applies the new percentage.
	 */
	protected void applyTextMaxHeightPercentage(int textMaxHeigthPercentage,
			boolean forceForLandscape) {

		if (isLandscapeLayout() && !forceForLandscape) {
			return;
		}

		if (isLinkedBorderLayout()) {
			return;
		}

		textMaxHeightPercentage = textMaxHeigthPercentage;

		topTextView.setPadding(topTextView.getPaddingLeft(),
				topTextView.getPaddingTop(), topTextView.getPaddingRight(), 0);

		bottomTextView.setPadding(bottomTextView.getPaddingLeft(), 0,
				bottomTextView.getPaddingRight(),
				bottomTextView.getPaddingBottom());

		forceLayout();
	}

	/**
	 * clearViews runs first so the subclass can still reach its views. Afterwards host is null, so
	 * methods that use host without a null check must not be called; the runnables posted by
	 * onLayout and onReady check the text views for null.
	 */
	public void release() {

		clearViews();

		contentFrame = null;
		baseLayout = null;

		if (bottomTextView != null) {
			bottomTextView.setMovementMethod(null);
			bottomTextView = null;
		}

		if (topTextView != null) {
			topTextView.setMovementMethod(null);
			topTextView = null;
		}

		screen = null;
		host = null;

		try {
			ViewRecycler.clearChildViews(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean isStartable() {

		return false;
	}

	public boolean isInteractive() {

		return false;
	}

	public boolean isHostReady() {

		return host.isLoading();
	}

	/**
	 * Forwards to the host's restart; ignored after release.
	 */
	protected void notifyStateChanged(boolean saveResults, boolean preserveBaseline) {

		if (host != null) {
			host.restart(saveResults, preserveBaseline);
		}
	}

	public void setBaseBackgroundResource(int resourceId) {

		if (baseLayout != null) {
			baseLayout.setBackgroundResource(resourceId);
		}
	}

	protected void setHeaderText(String headerText) {

		this.headerText = headerText;

		if (focusActive) {
			host.setHeaderText(headerText);
		}
	}

	/**
	 * Both views get the text, so changing the mode later needs no new setText. Empty text hides
	 * both but keeps screenTextMode; non-empty text re-applies it. Null text throws at length().
	 */
	protected void setScreenText(String text) {

		topTextView.setText(text);
		bottomTextView.setText(text);

		if (text.length() == 0) {

			topTextView.setVisibility(View.GONE);
			bottomTextView.setVisibility(View.GONE);

		} else {

			setScreenTextMode(screenTextMode);
		}
	}

	protected void setScreenTextMode(ScreenTextMode textMode) {

		screenTextMode = textMode;

		switch (textMode) {

		case AlignTop:

			topTextView.setVisibility(View.VISIBLE);
			bottomTextView.setVisibility(View.GONE);

			break;

		case AlignBottom:

			topTextView.setVisibility(View.GONE);
			bottomTextView.setVisibility(View.VISIBLE);

			break;

		case None:

			topTextView.setVisibility(View.GONE);
			bottomTextView.setVisibility(View.GONE);

			break;
		}
	}

	/**
	 * Single-line mode uses a fixed 2-pixel top padding; multi-line mode uses the text-padding
	 * dimension above and below.
	 */
	protected void setScreenTextSingleLine(boolean singleLine) {

		topTextView.setSingleLine(singleLine);
		topTextView.setEllipsize(TextUtils.TruncateAt.END);

		if (singleLine) {

			topTextView
					.setPadding(topTextView.getPaddingLeft(), 2,
							topTextView.getPaddingRight(), 0);
		} else {

			int topMargin = getContext()
					.getResources()
					.getDimensionPixelSize(
							DimenIds.survey_screen_text_padding);

			topTextView.setPadding(topTextView.getPaddingLeft(),
					topMargin, topTextView.getPaddingRight(), topMargin);
		}
	}

	public boolean isKeyboardShown() {

		return keyboardShown;
	}

	public void showKeyboard(View requestView) {

		keyboardShown = true;

		host.showKeyboard(requestView);
	}

	public void onInputHidden() {

		keyboardShown = false;

		host.hideKeyboard();
	}

	/**
	 * Before beginScreen this only records the result of isValid; once started, a valid screen
	 * makes the host refresh and an invalid one scrolls it to the top.
	 */
	public boolean validateScreen() {

		valid = isValid();

		if (started) {

			if (host != null) {

				if (valid) {

					host.refreshScreen();

				} else {

					host.scrollToTop();
				}
			}
		}

		return valid;
	}

	protected abstract boolean isValid();

	public boolean isValidated() {

		return valid;
	}

	/**
	 * A failure in onStartScreen becomes a technical SurveyException, thrown undeclared through
	 * SneakyThrows; started is set only after success. The screen registers as a speech listener
	 * so onReady can update the speak buttons, and stop removes it.
	 */
	@SneakyThrows
	public void beginScreen() {

		try {

			onStartScreen();

		} catch (Exception ex) {

			throw new SurveyException(SurveyErrors.ErrorCode.SURVEYTECHNICALERROR, ex);
		}

		started = true;

		validateScreen();

		if (host.isSpeechEnabled()) {

			host.getTTSHelper().addListener(this);

			updateSpeakVisibility();
		}
	}

	protected abstract void onStartScreen();

	/**
	 * SurveyException from onStartAsync passes through unchanged; any other exception is wrapped
	 * as a technical error.
	 */
	@SneakyThrows
	public void beginLoad() {

		try {

			onStartAsync();

		} catch (SurveyException sex) {

			throw sex;

		} catch (Exception ex) {

			throw new SurveyException(SurveyErrors.ErrorCode.SURVEYTECHNICALERROR, ex);
		}
	}

	protected abstract void onStartAsync() throws SurveyException;

	/**
	 * Same wrapping as beginLoad but with the screen-load error code; loaded is set only when
	 * onLoadContent succeeds.
	 */
	@SneakyThrows
	public void loadScreen() {

		try {

			onLoadContent();

		} catch (SurveyException sex) {

			throw sex;

		} catch (Exception ex) {

			throw new SurveyException(SurveyErrors.ErrorCode.SURVEYSCREENLOADERROR, ex);
		}

		loaded = true;

		if (host.isSpeechEnabled()) {
			updateSpeakVisibility();
		}
	}

	protected abstract void onLoadContent() throws SurveyException;

	protected abstract void onFocusGained();

	public void onHidden() {

	}

	/**
	 * started is cleared before the hooks run. onPause runs before onStopScreen, and if onPause
	 * throws, onStopScreen is skipped and the error is wrapped.
	 */
	@SneakyThrows
	public void stop() {

		started = false;

		if (host.isSpeechEnabled()) {
			host.getTTSHelper().removeListener(this);
		}

		try {

			onPause();

			onStopScreen();

		} catch (Exception ex) {

			throw new SurveyException(SurveyErrors.ErrorCode.SURVEYTECHNICALERROR, ex);
		}
	}

	protected abstract void onPause();

	protected void onStopScreen() {
	}

	protected abstract void clearViews();

	/**
	 * Every intercepted event (down, move, up) on an inactive screen asks for focus; the event is
	 * not consumed, so children still receive it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		if (!focusActive && focusRequestListener != null) {

			focusRequestListener.onFocusRequested(this);
		}

		return super.onInterceptTouchEvent(event);
	}

	/*
	 * Limits the height of the screen text either to the space left by the
	 * extra view or to the configured percentage of the layout height.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		if (extraView != null) {

			// UNSPECIFIED in both directions gives the extra view's natural height, independent of
			// this layout's bounds.
			if (remeasureNeeded) {
				extraView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}

			int contentHeight = extraView.getMeasuredHeight();

			// Only equal or larger heights are used, so a shrinking extra view does not enlarge
			// the text area until the cached height is reset.
			if (contentHeight >= lastContentHeight) {

				lastContentHeight = contentHeight;

				// Pins the extra view at its largest measured height.
				extraView.setMinimumHeight(contentHeight);

				int padHeight = topTextView.getPaddingTop()
						+ topTextView.getPaddingBottom()
						+ contentFrame.getPaddingTop() + contentFrame.getPaddingBottom();

				// Example: a layout 1000 px tall, an extra view of 600 px and 40 px of padding
				// leave 360 px. With the minimum enforced and minTextGap 100, an extra view of 900
				// px would give 60, which is raised to 140.
				int maxHeight = (b - t) - contentHeight - padHeight;

				if (minTextHeightEnforced && maxHeight < (minTextGap + padHeight)) {
					maxHeight = minTextGap + padHeight;
				}
				if (textHeight != maxHeight) {

					textHeight = maxHeight;

					final int delayedHeight = maxHeight;

					// setMaxHeight requests a new layout, so it is posted to run after the current
					// pass rather than during it.
					post(new Runnable() {
						@Override
						public void run() {
							if (topTextView != null) {
								topTextView.setMaxHeight(delayedHeight);
							}
							if (bottomTextView != null) {
								bottomTextView.setMaxHeight(delayedHeight);
							}
						}
					});
				}
			}

		} else if (textMaxHeightPercentage != lastTextMaxHeightPercentage) {

			// Example: a layout 800 px tall at 60 percent gives a cap of 480 px.
			final int delayedHeight = (int) (((b - t) / 100.0f) * textMaxHeightPercentage);

			post(new Runnable() {
				@Override
				public void run() {
					if (topTextView != null) {
						topTextView.setMaxHeight(delayedHeight);
					}
					if (bottomTextView != null) {
						bottomTextView.setMaxHeight(delayedHeight);
					}
				}
			});

			// Recorded so later passes skip this branch until the percentage changes or is reset.
			lastTextMaxHeightPercentage = textMaxHeightPercentage;
		}

		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Vertical padding of the content frame is zeroed and a re-measure is flagged; the view is not
	 * added to the hierarchy here.
	 */
	protected void setExtraView(View view) {

		extraView = view;

		contentFrame.setPadding(contentFrame.getPaddingLeft(), 0,
				contentFrame.getPaddingRight(), 0);

		remeasureNeeded = true;
	}

	/**
	 * Inflates the layout and attaches it as a child of the content frame.
	 */
	protected void setContentView(int layoutId) {

		View.inflate(getContext(), layoutId, contentFrame);
	}

	/*
	 * Resets the cached text heights so the next layout pass recalculates them.
	 */
	public void notifyHostActive() {

		// Setting the last percentage to 100 makes any other percentage reapply, and a zero
		// content height accepts the next extra-view height. textHeight is kept, so an unchanged
		// height is not posted again.
		if (textMaxHeightPercentage != 100 || extraView != null) {
			lastTextMaxHeightPercentage = 100;
			lastContentHeight = 0;
		}

		// The subclass hook runs after the cache reset.
		onPrepare();
	}

	public void notifyHostInactive() {

		// Same cache reset as notifyHostActive, followed by the refresh hook.
		if (textMaxHeightPercentage != 100 || extraView != null) {
			lastTextMaxHeightPercentage = 100;
			lastContentHeight = 0;
		}

		onRefresh();
	}

	public void pauseHost() {

		host.resumeIdleTimer();
	}

	public void resumeHost() {

		host.pauseIdleTimer();
	}

	protected void resetHost() {

		host.restartFromStart();
	}

	protected boolean isSurveyPending() {

		return SurveyDrawerController.isDeviceEmailAllowed(getContext(),
				host.getSurveyController());
	}

	protected boolean isSurveyReady() {

		return SurveyDrawerController.isEmailOnSurveyCompleteAllowed(
				getContext(), host.getSurveyController());
	}

	public boolean isSurveyFinished() {

		return host.getSurveyController().isAtStart();
	}

	public boolean isSurveyStarted() {

		return host.getSurveyController().isAtEnd();
	}

	public boolean isLocked() {

		return false;
	}

	protected boolean isLandscapeLayout() {

		return host.getScreenLayoutType() == SurveyScreenHost.ScreenLayoutType.SurveyScreenLayoutTypeLandscape;
	}

	protected boolean isLinkedBorderLayout() {

		return host.getScreenLayoutType() == SurveyScreenHost.ScreenLayoutType.SurveyScreenLayoutTypeLinkedBorder;
	}

	protected boolean isHighlightEnabled() {

		return host.getSurveyActivity().isThemeActive();
	}

	protected void setHostBusy(boolean busy) {

		host.keepScreenAwake(busy);
	}

	protected void updateHostState(boolean preserveBaseline, boolean fromBaseline) {

		host.exitToMenu(preserveBaseline, fromBaseline);
	}

	protected void enforceMinTextHeight() {

		minTextHeightEnforced = true;
	}

	public void setHostFlag(boolean visible) {

		host.exitSurvey(visible);
	}

	public boolean isSurveyRunning() {

		return host.getSurveyController().shouldSkipStart(
				getContext());
	}

	public void notifyHostUpdate() {

		host.ensureGps();
	}

	protected abstract void onPrepare();

	protected abstract void onRefresh();

	protected void onHostInactive() {

		host.restartSurvey();
	}

	protected FrameLayout getContentFrame() {

		return contentFrame;
	}

	public void requestPermission(CaptureType type,
			PermissionCallback listener) {

		host.requestPermission(type, listener);
	}

	/**
	 * Marks the result complete and refreshes its timestamp only when resultChanged is set, then
	 * saves it.
	 */
	public void resumeResult() throws SurveyException {

		if (screenResult != null) {

			screenResult.setComplete(true);

			if (isResultChanged()) {

				screenResult.resetTimestamp();
			}

			ScreenResultRepository.save(getContext(),
					screenResult);
		}
	}

	/**
	 * Marks the result incomplete and saves it, leaving the timestamp as it is.
	 */
	public void suspendResult() throws SurveyException {

		if (screenResult != null) {

			screenResult.setComplete(false);

			ScreenResultRepository.save(getContext(),
					screenResult);
		}
	}

	public boolean hasTriggeredForAutomation() {

		return triggeredForAutomation;
	}

	public void setHasTrggeredForAutomation(boolean triggeredForAutomation) {

		this.triggeredForAutomation = triggeredForAutomation;
	}

	/**
	 * The flag is set before the host is told, so the host sees true from
	 * hasTriggeredForAutomation.
	 */
	protected void triggerAutomation() {

		triggeredForAutomation = true;

		host.onAutomationTriggered();
	}

	protected void resetContentPadding() {

		contentFrame.setPadding(contentFrame.getPaddingLeft(),
				contentFrame.getPaddingTop(), contentFrame.getPaddingRight(), 0);
	}

	public boolean isBlocked() {

		return false;
	}

	protected SurveyEntry getSurvey() {

		return host.getCurrentSurvey();
	}

	public ScrollView getMainScrollView() {

		return host.getMainScrollView();
	}

	protected LayoutInflater getLayoutInflater() {

		return host.getLayoutInflater();
	}

	public String getStringResource(int resId) {

		return AppStrings.getReplacedString(getContext(), resId);
	}

	public String getFormattedString(int resId, Object... params) {

		return AppStrings.getFormattedString(getContext(),
				resId, params);
	}

	protected int getScreenDensityDpi() {

		return host.getScreenDensityDpi();
	}

	protected int getStatusBarHeight() {

		return host.getStatusBarHeight();
	}

	protected void showRequiredIndicators() {

		topTextView.setmRequiredVisible(true);
		bottomTextView.setmRequiredVisible(true);
	}

	/**
	 * Posted so the speak buttons are updated on this view's message queue.
	 */
	@Override
	public void onReady() {

		post(new Runnable() {

			@Override
			public void run() {
				updateSpeakVisibility();
			}
		});
	}

	/**
	 * Changes nothing when speech is disabled or after release; otherwise the speak buttons follow
	 * the speech helper's availability.
	 */
	private void updateSpeakVisibility() {

		if (this.host != null) {
			if (host.isSpeechEnabled()) {
				if (host.getTTSHelper().isAvailable()) {
					topTextView.setSpeakVisible(true);
					bottomTextView.setSpeakVisible(true);
				} else {
					topTextView.setSpeakVisible(false);
					bottomTextView.setSpeakVisible(false);
				}
			}
		}
	}

	/**
	 * Both text views share this listener; the current screenTextMode decides which view's text is
	 * spoken, not the view that was tapped.
	 */
	private OnClickListener textClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (host.isSpeechEnabled()) {

				switch (screenTextMode) {

				case AlignTop:
					host.getTTSHelper().speak(
							topTextView.getText().toString(),
							topTextView);
					break;

				case AlignBottom:
					host.getTTSHelper().speak(
							bottomTextView.getText().toString(),
							bottomTextView);
					break;

				case None:
					break;
				}
			}
		}
	};

	public void setOnSurveyScreenFocusRequestListener(
			SurveyScreenFocusRequestListener focusRequestListener) {
		this.focusRequestListener = focusRequestListener;
	}

	public SurveyHost getSurveyActivity() {
		return host.getSurveyActivity();
	}

	protected int getHeaderHeight() {
		return host.getHeaderHeight();
	}

	protected int getSurveyViewHeight() {
		return host.getSurveyViewHeight();
	}

	public SurveySetting getSetting(Context context,
			SurveySetting.Key key) {

		return host.getSurveyController().findTheme(key);
	}

	public boolean isSurveyControllerReady() {

		return host.getSurveyController().hasBaseline();
	}

	public SurveyResult getSurveyResult() {

		return host.getSurveyController().getResult();
	}

	public Attribute createResultScreen(Context context,
			Attribute.AttributeKind attrType) {

		return RuleStore.getRule(getContext(), screen,
				attrType);
	}

	/**
	 * The host creates the result at most once while it stays non-null; with createIfEmpty false
	 * this returns null until it exists.
	 */
	public Response getResult(boolean createIfEmpty) {
		if (screenResult == null && createIfEmpty) {
			screenResult = host.createSurveyResult(getContext(), screen);
		}
		return screenResult;
	}

	public Question2 getScreen() {
		return screen;
	}

	public void startActivityWithCallback(Intent intent,
			SurveyHost.ActivityResultCallback callback) {

		host.launchForResult(intent, callback);
	}

	public void requestActivityResult(Intent intent) {
		host.launchActivity(intent);
	}

	public void launchActivity(Intent intent) {
		host.getSurveyActivity().getActivity().startActivity(intent);
	}

	public LogEntry getResultBaseline() {
		return host.getSurveyController().getBaseline();
	}

	protected void scheduleTimeout(long id) {
		host.startLoop(id);
	}

	/**
	 * Passes null to startLoop, so the host's startLoop takes a boxed id, and scheduleTimeout's
	 * long is autoboxed.
	 */
	protected void clearTimeout() {

		host.startLoop(null);
	}

	protected void onSurveyEnd() {
		host.moveBack();
	}

	protected void dismissDialog() {
		host.moveNext();
	}

	protected void closeHostScreen() {
		host.onInputChanged();
	}

	protected void hideLoading() {
		host.reloadSurvey();
	}

	protected void notifyContentChanged() {
		host.onInputChanged();
	}

	protected void notifyScreenUpdated() {
		host.refreshScreen();
	}

	public void setCollectorScoreValue(float score) {
	}

	protected void setCurrentScore(float score) {
		host.setScreenScore(this, score);
	}

	/**
	 * Like resumeResult, but a changed result takes the given logged timestamp instead of a reset
	 * one.
	 */
	public void resumeResultAt(Timestamp loggedTimestamp)
			throws SurveyException {

		if (this.screenResult != null) {

			this.screenResult.setComplete(true);

			if (isResultChanged()) {

				this.screenResult.setTimestamp(loggedTimestamp);
			}

			ScreenResultRepository.save(getContext(),
					this.screenResult);
		}
	}

	public boolean isResultChanged() {
		return resultChanged;
	}

	/**
	 * Decides whether resumeResult and resumeResultAt update the result's timestamp when they
	 * save.
	 */
	public void setResultChanged(boolean resultChanged) {
		this.resultChanged = resultChanged;
	}

}
