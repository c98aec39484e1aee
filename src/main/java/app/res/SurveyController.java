/*
 * Runs one survey session on Android. It loads the current survey, its theme settings and an
 * optional baseline, applies fonts and colours, then opens or resumes a stored result and rebuilds
 * the path of visited screens. advance and goBack move through the survey: findNextScreenId picks
 * the next screen id from answer jumps, max-value links and HIDE/SHOW alerts, loadScreens gathers
 * the screen group to show, and PathController records each step. loopState marks an active loop
 * iteration; it keys responses and is checked by isValidScreenPath. create must be used first,
 * because initialize fills every field the other methods read.
 */
package app.res;

import android.content.Context;
import android.graphics.Color;

import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.config.RunListStore;
import app.config.SurveyConfig;
import app.data.AssetRepository;
import app.data.BaselineStore;
import app.data.CacheCleaner;
import app.data.ConditionEvaluator;
import app.data.ItemUpdater;
import app.data.LoopRepository;
import app.data.PhotoListFacade;
import app.data.PhotoStorageFacade;
import app.data.ProjectStore;
import app.data.RuleStore;
import app.data.ScreenResultRepository;
import app.data.SurveyLoader;
import app.data.SurveyResultStore;
import app.dialog.RandomPicker;
import app.dialog.ResourceNames;
import app.helpers.LoopUtils;
import app.survey.ServiceLocator;
import app.survey.Survey;
import app.ui.DimensionUtils;
import app.ui.ThemeManager;
import com.teltaria.engine.service.SurveyWindow;
import survey.model.Alert;
import survey.model.Attribute;
import survey.model.LogEntry;
import survey.model.MediaItem;
import survey.model.Question2;
import survey.model.Response;
import survey.model.Rule2;
import survey.model.Sample;
import survey.model.SurveyEntry;
import survey.model.SurveyResult;
import survey.model.SurveySetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SurveyController {

	/**
	 * onResultCompleting fires after the uploaded and exported flags are set but before
	 * SurveyResultStore.update, so changes the listener makes to the result are saved.
	 * onResultCompleted fires after the baseline is consumed and before the window count is
	 * incremented.
	 */
	public interface SurveyListener {
		public void onResultCompleting(SurveyResult result);
		public void onResultCompleted(SurveyResult result);
	}

	/**
	 * Set by loadScreens when the first screen of the loaded group is startScreenId; set directly
	 * by initialize and restart when they push the start screen.
	 */
	private boolean atStart = false;
	/**
	 * True when the last screen loadScreens touched has getOrder 0, which means no screen follows
	 * it.
	 */
	private boolean atEnd = false;
	/**
	 * Raised when advance leaves a loop through a visible loop overview; consumeReloadPending
	 * reports it once and lowers it.
	 */
	private boolean reloadPending = false;
	/**
	 * When true, restart discards the current result instead of completing it.
	 */
	private boolean paused = false;
	/**
	 * The screen group currently shown, replaced by each loadScreens call. It holds a single loop
	 * container, a run of required screens on tablets, or a single screen.
	 */
	private List<Question2> screens;

	private SurveyEntry survey;
	private Survey surveyConfig;
	private SurveyResult result;
	private SurveySetting[] themes;
	/**
	 * Null outside a loop. getSequence is the iteration index that keys responses, and getTargetId
	 * is the page id of the loop container.
	 */
	private Rule2 loopState = null;
	private LogEntry baseline = null;
	/**
	 * Starts as survey.getLastModified(). When the start screen is skipped, it is moved to the
	 * first displayable screen after it so that atStart still becomes true there.
	 */
	private long startScreenId;

	private SurveyListener listener = null;

	/**
	 * Private so that create is the only way in and initialize always runs before use.
	 */
	private SurveyController() {

	}

	public static SurveyController create(Context context) throws SurveyErrors.SurveyException {
		SurveyController ctrl = new SurveyController();
		ctrl.initialize(context);

		return ctrl;
	}

	/**
	 * Order matters: themes must be listed before any findTheme call, and baseline must be read
	 * before openResult so that a new result gets its parent. Also called again by restart when
	 * the current survey changes.
	 */
	private void initialize(Context context) throws SurveyErrors.SurveyException {

		survey = SurveyConfig.getCurrentSurvey(context);
		themes = AssetRepository.listThemes(context, survey);
		surveyConfig = SurveyLoader.loadSurvey(context, survey.getStartTime());
		baseline = SurveyConfig.getCurrentBaseline(context);
		if(baseline != null) {
			SurveyLog.logDebug(SurveyController.class, "Using baseline [" + baseline.getName() + "]");
		}

		// Missing settings reset the style to its default, so a re-initialize for another survey
		// does not keep the previous styling.
		SurveySetting widgetTheme = findTheme(SurveySetting.Key.WidgetTheme);
		if(widgetTheme == null) {
			ThemeManager.getResolver(context).resetToDefault();
		} else {
			ThemeManager.getResolver(context).applyStyle(widgetTheme.getValue());
		}

		SurveySetting navTheme = findTheme(SurveySetting.Key.NavigationBarTheme);
		if(navTheme == null) {
			ThemeManager.getBackgroundTheme(context).resetToDefault();
		} else {
			ThemeManager.getBackgroundTheme(context).applyStyle(navTheme.getValue());
		}

		DimensionUtils.applyDefaults(context);

		SurveySetting themeQuestionFontSize;
		SurveySetting themeAnswerFontSize;

		// Tablets and phones read separate font-size keys. Any size that is absent is reset.
		if(DeviceUtils.isTablet(context)) {
			themeQuestionFontSize = findTheme(SurveySetting.Key.LargeDeviceQuestionFontSize);
			themeAnswerFontSize = findTheme(SurveySetting.Key.LargeDeviceAnswerFontSize);
		} else {
			themeQuestionFontSize = findTheme(SurveySetting.Key.SmallDeviceQuestionFontSize);
			themeAnswerFontSize = findTheme(SurveySetting.Key.SmallDeviceAnswerFontSize);
		}

		DimensionUtils dimensions = ThemeManager.getPalette(context);

		if(themeQuestionFontSize == null) {
			dimensions.resetQuestionSize();
		} else {
			dimensions.setQuestionSize(themeQuestionFontSize.getValue());
		}

		if(themeAnswerFontSize == null) {
			dimensions.resetAnswerSize();
		} else {
			dimensions.setAnswerSize(themeAnswerFontSize.getValue());
		}

		SurveySetting fontColour = findTheme(SurveySetting.Key.FontColour);

		if(fontColour == null) {
			dimensions.resetFontColour();
		} else {
			// The stored colour has no leading '#'; a value such as "FF0000" becomes "#FF0000". If
			// parseColor throws on an unparsable value, the colour falls back to the default.
			try {
				dimensions.setFontColour(Color.parseColor("#" + fontColour.getValue()));

			} catch(Exception ex) {
				dimensions.resetFontColour();
			}
		}


		// The list is kept across re-initializations and only emptied.
		if(this.screens == null) {
			this.screens = new ArrayList<>();
		} else {
			this.screens.clear();
		}

		startScreenId = survey.getLastModified();

		// Once the terms are accepted, the start screen is skipped. loadScreens walks forward from
		// the start screen's getOrder (its next-screen id) to the first displayable screen, and
		// that screen's page id becomes startScreenId.
		boolean shouldSkipStart = shouldSkipStart(context);


		if(shouldSkipStart) {
			Question2 startScreen = ProjectStore.getForTime(context, survey, startScreenId);
			Question2[] primeScreens = loadScreens(context, startScreen.getOrder());
			if(primeScreens == null || primeScreens.length == 0) {
				throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYSCREENLOADERROR, "Unable top load second screen due to hide start screen!");
			}
			// change first id to loaded
			startScreenId = primeScreens[0].getPageId();

		}

		openResult(context);

		// A resumed result that belongs to a different baseline is deleted, so that the second
		// openResult can create a fresh result parented to the current baseline.
		if(!result.matchesParent(baseline)) {
			SurveyResultStore.delete(context, result);
			openResult(context);
		}

		// A path length of zero means nothing has been visited, so the session starts fresh;
		// otherwise the stored path is resumed.
		long count = PathController.pathLength(context, survey, result);
		if(count == 0) {
			// no path start from beginning of the project
			// so clear everything to be sure.
			PathController.clearAll(context);

			if(shouldSkipStart) {
				// loadScreens fills screens itself here. The other branch adds the top screen by
				// hand because it pushes it without calling loadScreens.
				Question2[] primeScreens = loadScreens(context, startScreenId);
				if(primeScreens == null || primeScreens.length == 0) {
					throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYSCREENLOADERROR, "Unable top load second screen due to hide start screen!");
				}
				PathController.pushScreen(context, primeScreens[0], result);
			} else {
				Question2 top = ProjectStore.getForTime(context, survey, startScreenId);
				if(top == null) {
					throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYSCREENLOADERROR, "Unable to load top screen");
				}
				screens.add(top);
				PathController.pushScreen(context, top, result);
			}


			atStart = true;
			atEnd = false;
		} else {
			// restore current path

			try {
				// Restores both the current screen and the loop iteration from the path.
				// loadScreens then refills screens and atStart/atEnd. On failure the path is wiped
				// before rethrowing, so the next initialize starts from scratch.
				Question2 last = PathController.currentScreen(context, survey, result);
				this.loopState = PathController.currentLoop(context, survey, result);

				// load the screen to verify all is ok
				loadScreens(context, last.getPageId());
			} catch(SurveyErrors.SurveyException ex) {
				SurveyLog.logError(SurveyController.class, "Possible corrupt path controller. Clearing path.");
				PathController.clearAll(context);
				throw ex;
			}
		}

	}

	/**
	 * Follows getOrder links from screenId until it reaches a screen that can be shown, then
	 * builds the group to display. It replaces screens and updates atStart and atEnd as side
	 * effects. If the chain ends (getForTime returns null) before a displayable screen is found,
	 * it throws.
	 */
	private Question2[] loadScreens(Context context, long screenId) throws SurveyErrors.SurveyException {
		Question2 query = null;
		boolean isTablet = DeviceUtils.isTablet(context);

		while((query = ProjectStore.getForTime(context, survey, screenId)) != null) {

			// validate current screen; matrix screens are only shown on tablets
			boolean supported = isSupported(context, query);
			// Skipped screens are unimplemented types, section containers, and matrix screens on
			// phones. Loop containers are never skipped for being matrix screens.
			if(supported == false || query.getType() == Question2.QuestionType.SectionContainer || (!LoopUtils.isLoopContainer(query) && isTablet == false && !isNotMatrix(context, query))) {
				// getOrder is the next-screen id, so continue moves one link forward.
				screenId = query.getOrder();

				continue;
			}

			screens.clear();
			Question2 lastLoaded = query;
			if(LoopUtils.isLoopContainer(query)) { 		// load loop as single question
				screens.add(query);
			} else if(isTablet == true && query.isRequired()) {    // load required as multiple
				screens.add(query);
				long nextId = query.getOrder();
				while(true) {
					Question2 next = ProjectStore.getForTime(context, survey, nextId);
					if(next == null) {
						throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYSCREENLOADERROR, new Exception("Unabled to find screen Id:" + screenId + " in provider. Was last screenId in path controller."));
					}

					lastLoaded = next;
					// Hidden or unsupported followers are left out of the group but still become
					// lastLoaded, so atEnd reflects the end of the whole run. The survey's server
					// id is passed as the section for the alert lookup.
					if(isSupported(context, next) && !shouldSkipScreen(context, this.survey.getServerId(), result, next.getPageId(), loopState))
						screens.add(next);

					if(!next.isRequired())
						break;

					nextId = next.getOrder();
				}
			} else {
				screens.add(query);
			}




			// Only the first screen of the group is compared with the start id.
			if(query.getPageId() == startScreenId) {
				atStart = true;
			} else {
				atStart = false;
			}

			// A zero next-id is also what makes findNextScreenId end the survey in advance.
			if(lastLoaded.getOrder() == 0) {
				atEnd = true;
			} else {
				atEnd = false;
			}

			return screens.toArray(new Question2[0]);
		}

		throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYSCREENLOADERROR, new Exception("Unabled to find screen Id:" + screenId + " in provider. Was last screenId in path controller."));
	}

	/**
	 * Resumes the stored result for this survey, or creates and inserts a new one marked not
	 * uploaded, with its parent taken from the baseline (which may be null).
	 */
	private void openResult(Context context) throws SurveyErrors.SurveyException {
		this.result = SurveyResultStore.find(context, survey);
		if(this.result == null) {
			this.result = new SurveyResult(survey, DeviceIdentityConfig.getCompanyIdentifier(context));
			this.result.setUploaded(false);
			this.result.setParentFrom(this.baseline);
			SurveyResultStore.insert(context, this.result);
			SurveyLog.logInfo(SurveyController.class, "Survey result [" + result.getComments().toString() + "] created");
		} else {
			SurveyLog.logInfo(SurveyController.class, "Survey result [" + result.getComments().toString() + "] resumed");
		}
	}

	/**
	 * Steps run in this order: close any loop, drop an empty result, correct the end time, set the
	 * flags, notify, save, consume the baseline, notify again, count the result in the window.
	 * result is null afterwards, so an openResult must follow before the controller is used again.
	 */
	private void completeResult(Context context, boolean export) throws SurveyErrors.SurveyException {

		Response[] srs = ScreenResultRepository.listForResult(context, result);

		// close any open loop
		if(this.loopState != null) {
			this.finishLoop(context);
		}

		// if no screen results do not complete.
		if(srs.length == 0) {
			SurveyLog.logError(SurveyController.class, "Survey result [" + result.getComments() + "] has no screen results");
			deleteResult(context);
			return;
		}

		// A result whose end precedes its start is passed to markEnded before it is saved.
		if(this.result.hasEndedBeforeStart()) {
			this.result.markEnded();
		}

		// openResult sets this flag false when it creates a result; completion sets it true.
		result.setUploaded(true);
		// restart supplies wasStartOfAudit as this value.
		result.setExported(export);

		if(listener != null) {
			listener.onResultCompleting(result);
		}

		SurveyResultStore.update(context, result);

		if(export == true) {
			SurveyLog.logError(SurveyController.class, "Survey result [" + result.getComments() + "] complete and saved as incomplete");
		} else {
			SurveyLog.logError(SurveyController.class, "Survey result [" + result.getComments() + "] complete and saved");
		}

		// mark the baseline of this result as used and remove it
		if(this.baseline != null && result.getParentId() == baseline.getUserId()) {
			baseline.stampCreatedAt();
			baseline.setUploaded(true);
			BaselineStore.delete(context, baseline);
			baseline = null;
		}

		if(listener != null) {
			listener.onResultCompleted(result);
		}

		sendResults(context);

		result = null;
	}

	/**
	 * Reads every alert between the section and the target screen. Each HIDE or SHOW alert
	 * overwrites the decision, so the last one in the list wins: HIDE skips the screen when its
	 * condition matches, SHOW skips it when the condition does not match. For example, [HIDE
	 * matching, SHOW matching] ends as false, so the screen is shown. With no alerts, nothing is
	 * skipped. Other modes leave the decision unchanged.
	 */
	private static boolean shouldSkipScreen(Context context, long sectionId, SurveyResult result, long screenId, Rule2 loopState) throws SurveyErrors.SurveyException {

		boolean surveySkipScreen = false;
		// get screen visibility triggers that affect the screen
		List<Alert> alerts = ConditionEvaluator.listBetween(context, sectionId, screenId);

		if(alerts.size() > 0) {
			// the last HIDE or SHOW trigger decides
			for(Alert alert : alerts) {
				if(alert.getMode() == Alert.DisplayMode.HIDE) {
					// The loop sequence is passed so that conditions can be matched against the
					// current iteration's answers.
					surveySkipScreen = ConditionEvaluator.matchesTarget(context, alert, result, loopState == null ? null : loopState.getSequence());
				} else if(alert.getMode() == Alert.DisplayMode.SHOW) {
					surveySkipScreen = !ConditionEvaluator.matchesTarget(context, alert, result, loopState == null ? null : loopState.getSequence());
				}
			}
		}

		return surveySkipScreen;

	}

	/* Test that the screen(s) loaded are valid for the current loop state. */
	public static boolean isValidScreenPath(Rule2 loopState, Question2[] screens) {
		// Outside a loop, any screen that belongs to a loop container (has a range start) fails
		// the check.
		if(loopState == null) {
			for(Question2 screen : screens) {
				if(screen.hasRangeStart()) {
					SurveyLog.logError(SurveyController.class, "Screen validation failed. Screen is for a loop container [" + screen.getRangeStart() + "] but not in loop state.");
					return false;
				}
			}
		} else {
			// Inside a loop, each screen must belong to the active container, and reaching the
			// container itself ends the check as valid. With target 40, [child of 40, page 40]
			// passes, while a plain page 12 fails.
			for(Question2 screen : screens) {

				if(screen.hasRangeStart() == true) {
					if(screen.getRangeStart() == loopState.getTargetId()) {
						continue;
					}

					SurveyLog.logError(SurveyController.class, "Screen validation failed. Screen is not a child of the current loop container.");
					return false;
				} else if(screen.getPageId() == loopState.getTargetId()) {
					break;
				} else {
					SurveyLog.logError(SurveyController.class, "Screen validation failed. Screen is not a child of a loop container. But is in loop state.");
					return false;
				}

			}
		}

		return true;
	}

	/**
	 * Returns the id of the screen to show after question, or 0 when none follows. Hidden targets
	 * are handled by restarting from the hidden screen with no response, so only that screen's own
	 * links, not answer jumps, decide where to go next. For example, order 20 and max value 35
	 * with no response gives 35; if 35 is hidden, 35's own links are followed instead.
	 */
	public static long findNextScreenId(Context context, SurveyEntry survey, Question2 question, SurveyResult result, Response response, Rule2 loopState) throws SurveyErrors.SurveyException {
		long loopNextScreenId = 0L;

		while(true) {
			// loop handling
			if(loopState != null) {
				// the loop applies to this question so go to the loop's first screen
				if(loopState.appliesTo(question)) {
					// loopState applies to the container itself, so standing on it means entering
					// the loop at its first screen.
					return LoopUtils.getFirstScreenId(context, question);
					// If the current screen id is the last screen in the loop set the next screen to the loop container
				} else if(LoopUtils.isLastScreenInLoop(context, question)) {
					// After the last screen of a loop, control returns to the container, which
					// lets advance decide whether to iterate again.
					return loopState.getTargetId();
				}
			} else if(LoopUtils.isLoopContainer(question)) {
				// Outside a loop, a container jumps past its loop, to its max value when set or
				// else to the loop root's next id.
				if(question.hasMaxValue()) {
					loopNextScreenId = question.getMaxValue();
				} else {
					Question2 loopRoot = LoopUtils.getLoopRoot(context, question);
					if(loopRoot == null) {
						throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYTECHNICALERROR, "Error finding next screen after loop.");
					}
					loopNextScreenId = loopRoot.getOrder();
				}

				// first validate if we should skip over the loop all together
				if(!shouldSkipScreen(context, question.getSectionId(), result, loopNextScreenId, loopState)) {
					return loopNextScreenId;
				} else {
					question = ProjectStore.getForTime(context, survey, loopNextScreenId);
					response = null;
					continue;
				}

			}

			boolean jumpSet = false;
			// The default next screen is the question's own getOrder link.
			loopNextScreenId = question.getOrder();

			// find out if page is rule driven
			if(response != null && response.isComplete()) {
				// A Sample stored for a completed response supplies the jump target through its
				// group id.
				Sample m = PhotoStorageFacade.loadItem(context, response);
				if(m != null) {
					jumpSet = true;
					loopNextScreenId = m.getGroupId();
				} else if((question.getType() == Question2.QuestionType.Select || question.getType() == Question2.QuestionType.Interval) && PhotoListFacade.hasContent(context, response)) {
					if(question.getType() == Question2.QuestionType.Interval) {
						jumpSet = true;
						loopNextScreenId = question.getOrder();
					} else {
						Attribute maxAnswers = RuleStore.getRule(context, question, Attribute.AttributeKind.MaxAnswers);
						if(maxAnswers != null && maxAnswers.toInt(0) == 1) {
							jumpSet = true;
							loopNextScreenId = question.getOrder();
						}
					}
				}

			}

			if(jumpSet == false) {
				// The max-value link overrides getOrder only when no answer jump was chosen.
				if(question.hasMaxValue()) {
					loopNextScreenId = question.getMaxValue();
				}
			}

			// if the next screen is to be skipped find the next one.
			if(shouldSkipScreen(context, question.getSectionId(), result, loopNextScreenId, loopState)) {
				question = ProjectStore.getForTime(context, survey, loopNextScreenId);
				response = null;
				continue;
			}
			return loopNextScreenId;
		}
	}

	/**
	 * Only the Unimplemented type is rejected; every other type is treated as supported.
	 */
	private boolean isSupported(Context context, Question2 question) {
		if(question.getType() == Question2.QuestionType.Unimplemented) {
			return false;
		}

		if(question.getType() == Question2.QuestionType.Information) {
			return true;
		}

		return true;
	}

	/**
	 * Does nothing when there is no result, and leaves result null afterwards.
	 */
	private void deleteResult(Context context) throws SurveyErrors.SurveyException {
		if(result == null)
			return;
		SurveyResultStore.delete(context, result);
		SurveyLog.logError(SurveyController.class, "Survey result [" + result.getComments() + "] deleted");
		result = null;
	}

	/**
	 * Counts one completed result in the survey's window. It returns quietly when there is no
	 * config or no window; a lookup exception is only logged.
	 */
	private void sendResults(Context context) {
		if(surveyConfig == null)
			return;

		SurveyWindow window = null;
		try {
			window = ServiceLocator.forSurvey(surveyConfig).getWindow();
		} catch(SurveyErrors.SurveyException ex) {
			SurveyLog.logSurveyException(SurveyController.class, ex);
		}

		if(window == null) {
			return;
		}
		window.incrementCount(context);
	}

	/**
	 * First decides the fate of the current result: a paused controller or sendResults=false
	 * discards it; a non-required survey completes it and may rotate to another survey; a required
	 * survey completes it only when the keepPartialResult resource is true. It then rebuilds the
	 * start position, fully re-initializing if the current survey id has changed.
	 */
	public void restart(Context context, boolean sendResults, boolean wasStartOfAudit) throws SurveyErrors.SurveyException {


		if(paused || sendResults == false) {
			this.deleteResult(context);
		} else if(!survey.isRequired()) {
			this.completeResult(context, wasStartOfAudit);


			// Refresh run survey from list of available if not already ran.
			if(context.getResources().getBoolean(R.bool.monthListener) == true) {
				String locale = SurveyConfig.getCurrentLocale(context);

				if(RunListStore.getRunCount(context, locale) > 0) {
					Set<Long> runList = RunListStore.getRunSet(context, locale);
					if(!runList.contains(survey.getStartTime())) {
						runList.add(survey.getStartTime());
						RunListStore.setRunSet(context, locale, runList);
						RunListStore.setRunCount(context, locale, 0L);

						List<SurveyEntry> list = ResourceNames.findMatchingEntries(context, locale);

						List<Long> entries = new ArrayList<Long>();
						for(SurveyEntry entry : list) {
							if(!runList.contains(entry.getStartTime())) {
								entries.add(entry.getStartTime());
							}
						}

						if(entries.size() == 0) {
							// assume this is complete. Clear run list and start again.
							RunListStore.clearRunList(context, locale);
							for(SurveyEntry entry : list) {
								entries.add(entry.getStartTime());
							}
						}

						// random pick a value in range
						Long value;
						try {
							value = RandomPicker.pickRandom(entries);
						} catch(Exception ex) {
							// Any failure in the picker is wrapped as an undefined survey error.
							throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.UNDEFINEDERROR, ex);
						}
						// The picked start time is stored through setRunCount and handed to the
						// engine, which can change the survey id checked below.
						RunListStore.setRunCount(context, locale, value);
						SurveyEngine engine = SurveyEngine.getInstance(context);
						engine.updateSurveyId(value, false);

					}
				}
			}
		} else if(this.survey.isRequired()) {
			if(context.getResources().getBoolean(R.bool.keepPartialResult) == true) {
				this.completeResult(context, wasStartOfAudit);
			} else {
				this.deleteResult(context);
			}
		} else {
			this.completeResult(context, wasStartOfAudit);
		}

		// A different current survey needs full re-initialization to reload its themes, config,
		// baseline and path.
		if(SurveyConfig.getCurrentSurveyId(context) != survey.getStartTime()) {
			initialize(context);		// re-initialize.
			openResult(context);
		} else {
			// completeResult and deleteResult leave result null, so openResult must run before the
			// start screen can be pushed.
			this.screens.clear();
			PathController.clearAll(context);
			openResult(context);

			// Repeats the start-screen choice made in initialize, using startScreenId as set
			// there.
			if(this.shouldSkipStart(context)) {
				Question2[] primeScreens = loadScreens(context, startScreenId);
				if(primeScreens == null || primeScreens.length == 0) {
					throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYSCREENLOADERROR, "Unable top load second screen due to hide start screen!");
				}
				PathController.pushScreen(context, primeScreens[0], result);
			} else {
				Question2 top = ProjectStore.getForTime(context, survey, startScreenId);
				this.screens.add(top);
				PathController.pushScreen(context, top, result);
			}


			atStart = true;
			atEnd = false;
		}
	}

	/**
	 * One-shot: it returns true only on the first call after advance raised the flag.
	 */
	public boolean consumeReloadPending() {
		if(reloadPending) {
			reloadPending = false;
			return true;
		}

		return false;
	}

	/**
	 * Precondition: the only loaded screen is a loop container and no loop is active. The caller
	 * supplies the iteration id, whereas beginLoopAtCurrent asks LoopUtils for it.
	 */
	public void beginLoop(Context context, long loopId) throws SurveyErrors.SurveyException {
		if(screens.size() != 1 || LoopUtils.isLoopContainer(screens.get(0)) == false) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYTECHNICALERROR, "Unable to begin loop. Not on loop container.");
		}

		Question2 loopQuestion = screens.get(0);

		if(this.loopState != null) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYTECHNICALERROR, "Unable to begin loop. Already in loop for loop container.");
		}

		this.loopState = LoopRepository.startLoop(context, loopQuestion, result, loopId);
	}

	public void beginLoopAtCurrent(Context context) throws SurveyErrors.SurveyException {
		if(screens.size() != 1 || LoopUtils.isLoopContainer(screens.get(0)) == false) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYTECHNICALERROR, "Unable to begin loop. Not on loop container.");
		}

		Question2 loopQuestion = screens.get(0);

		if(this.loopState != null) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYTECHNICALERROR, "Unable to begin loop. Already in loop for loop container.");
		}
		long loopId = LoopUtils.getLoopVersion(context, result, loopQuestion);
		this.loopState = LoopRepository.startLoop(context, loopQuestion, result, loopId);
	}


	/**
	 * True when there is no config or no count limit, false when no window can be found, and
	 * otherwise true only while the window count is below the limit. For example, a limit of 3
	 * with count 2 gives true.
	 */
	public boolean hasPendingUpload(Context context) {
		if(surveyConfig == null)
			return true;

		if(!surveyConfig.hasCountLimit())
			return true;

		SurveyWindow window = null;
		try {
			window = ServiceLocator.forSurvey(surveyConfig).getWindow();
		} catch(SurveyErrors.SurveyException ex) {
			// no window for results so return false.
			SurveyLog.logSurveyException(SurveyController.class, ex);
		}

		if(window == null) {
			return false;
		}

		return window.getCount(context) < surveyConfig.getCountLimit();

	}

	/**
	 * With no window, the result is reset unless the session is still on its first screen. With a
	 * window, a result started inside it is kept and may be moved past the start screen; a result
	 * started outside it is reset first.
	 */
	public void checkWindow(Context context, boolean shouldNavigate) throws SurveyErrors.SurveyException {

		if(surveyConfig == null)
			return;

		SurveyWindow window = null;
		try {
			window = ServiceLocator.forSurvey(surveyConfig).getWindow();
		} catch(SurveyErrors.SurveyException ex) {
			SurveyLog.logSurveyException(SurveyController.class, ex);
		}

		// This local copy shadows the field and is read before any restart replaces it.
		SurveyResult result = this.getResult();
		if(window == null) {
			if(isAtStart()) {
				SurveyLog.logDebug(SurveyController.class, "There is no current window for the alarm and current result is at first screen");
			} else {
				SurveyLog.logDebug(SurveyController.class, "There is no current window for the alarm. Resetting survey result");
				this.restart(context, true, true);

			}
			return;
		}

		// Computed before any restart, so a count increment made by a completion inside restart
		// does not change it.
		boolean limitReached = this.surveyConfig.hasCountLimit() && window.getCount(context) >= this.surveyConfig.getCountLimit();

		if(window.isActiveAt(result.getStartTime().getTime())) {
			SurveyLog.logDebug(SurveyController.class, "Current result is inside the current window.");

			if(limitReached) {
				SurveyLog.logDebug(SurveyController.class, "User has already completed results. Leaving current result as is");
			} else if(shouldNavigate && isAtStart() && !shouldSkipStart(context)) {
				this.advance(context, null);
			}

		} else {
			SurveyLog.logDebug(SurveyController.class, "Current result is outside the current window. Resetting survey result");
			this.restart(context, true, true);

			if(limitReached) {
				SurveyLog.logDebug(SurveyController.class, "User has already completed results. Leaving current result as is");
			} else if(shouldNavigate && !shouldSkipStart(context)) {
				this.advance(context, null);
			}
		}
	}

	/**
	 * Closes any loop and deletes the result before wiping the visible screens and the stored
	 * path. Both position flags end false.
	 */
	public void clearPath(Context context) throws SurveyErrors.SurveyException {
		if(loopState != null) {
			finishLoop(context);
		}

		deleteResult(context);
		this.screens.clear();
		PathController.clearAll(context);
		atStart = false;
		atEnd = false;
	}

	/**
	 * Drops every reference, including the screens list itself, so this must be the last call on
	 * the controller.
	 */
	public void release() {
		this.survey = null;
		this.themes = null;
		this.result = null;
		this.screens.clear();
		this.screens = null;
		this.loopState = null;
		this.listener = null;
	}

	/**
	 * Only clears the in-memory loop. Path entries are popped separately by the callers, and
	 * calling this outside a loop throws.
	 */
	public void finishLoop(Context context) throws SurveyErrors.SurveyException {
		if(this.loopState == null) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYTECHNICALERROR, "Unable to finish loop. Not in a loop.");
		}

		this.loopState = null;
	}

	/**
	 * Gets the loop version configured by the controller
	 *
	 * @return the version or null
	 */
	public Long getLoopId() {
		if(this.loopState == null)
			return null;

		return this.loopState.getSequence();
	}

	/**
	 * Moves from the last screen of the current group to the next group, returning null at the end
	 * of the survey. It records the step in PathController and handles entering, repeating and
	 * leaving loops. Checked survey errors escape unchecked through sneakyThrow.
	 */
	public Question2[] advance(Context context, Response response) {
		try {
			Question2 question = null;

			if(screens.size() == 0) {
				throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYFATALERROR, new Exception("Cannot get next screen. Controller has no current screen."));
			} else if(screens.size() == 1) {
				question = screens.get(0);
			} else {
				question = screens.get(screens.size() - 1);
			}

			long nextId = SurveyController.findNextScreenId(context, survey, question, result, response, loopState);

			if(nextId == 0L) {
				return null;
			}

			// loadScreens replaces screens and the position flags before the validity check runs.
			Question2[] next = loadScreens(context, nextId);

			if(next == null) {
				throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYSCREENLOADERROR, new Exception("Unabled to find screen Id:" + nextId + " in provider. Requested idNext From Screen Id:" + question.getPageId() + "."));
			}

			if(!isValidScreenPath(loopState, next)) {
				throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYSCREENLOADERROR, new Exception("Screen validation failed."));

			}
			if(loopState != null) {
				// Arriving back on the loop container while inside the loop. With a hidden
				// overview, another iteration starts while sequence + 1 is below the loop count
				// (count 3: sequence 1 repeats, sequence 2 exits); either way advance recurses
				// from the container so the user never sees it.
				if(next.length == 1 && LoopUtils.isLoopContainer(next[0])) {
					if(LoopUtils.isOverviewHidden(context, next[0])) {
						int loopCount = LoopUtils.getLoopCountValue(context, this.result, next[0]);

						if(loopState.getSequence() + 1 < loopCount) {
							this.finishLoop(context);
							this.beginLoopAtCurrent(context);
							return this.advance(context, this.getScreenResult(context, next[0]));
						} else {
							this.finishLoop(context);
							return this.advance(context, this.getScreenResult(context, next[0]));
						}
					} else {
						// With a visible overview, the loop entry is popped, the loop ends and a
						// reload is flagged so the overview is redrawn.
						PathController.popLoopScreen(context, survey, result, loopState);
						this.finishLoop(context);
						reloadPending = true;
					}
				} else {
					PathController.pushLoopScreen(context, next[0], result, loopState);
				}
			} else {
				if(next.length == 1 && LoopUtils.isLoopContainer(next[0])) {
					if(LoopUtils.isOverviewHidden(context, next[0])) {
						int loopCount = LoopUtils.getLoopCountValue(context, result, next[0]);

						// A hidden overview with zero iterations recurses with loopState still
						// null, so findNextScreenId jumps past the loop. Otherwise the loop starts
						// and the recursion lands on its first screen.
						if(loopCount == 0) { // no iterations, skip the loop
							return this.advance(context, this.getScreenResult(context, next[0]));
						} else {
							this.beginLoopAtCurrent(context);
							return this.advance(context, this.getScreenResult(context, next[0]));
						}
					} else {
						PathController.pushScreen(context, next[0], result);
					}
				} else {
					PathController.pushScreen(context, next[0], result);
				}

			}

			return next;
		} catch(Throwable thrown) {
			// rethrow checked survey errors without declaring them
			throw sneakyThrow(thrown);
		}

	}

	/**
	 * Returns null when the path holds one screen or none, so the first screen cannot be left
	 * backwards. Otherwise the top entry is popped and the screen and loop state beneath it are
	 * restored.
	 */
	public Question2[] goBack(Context context) throws SurveyErrors.SurveyException {

		long count = PathController.pathLength(context, survey, result);
		if(count <= 1L) {
			return null;
		} else {
			PathController.popScreen(context, survey, result);
			Question2 last = PathController.currentScreen(context, survey, result);
			loopState = PathController.currentLoop(context, survey, result);
			Question2[] added = loadScreens(context, last.getPageId());

			if(added == null) {
				throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYSCREENLOADERROR, new Exception("Unabled to find screen Id:" + last.getPageId() + " in provider. Was last screenId in path controller."));
			}

			if(!isValidScreenPath(this.loopState, added)) {
				throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.SURVEYSCREENLOADERROR, new Exception("Screen validation failed."));
			}

			// Stepping back onto the container of the active loop exits that loop.
			if(this.loopState != null && LoopUtils.isLoopContainer(last)) {
				PathController.popLoopScreen(context, survey, result, loopState);
				this.finishLoop(context);
			}

			return added;
		}
	}

	/**
	 * Returns the response associated with the screens question. Will load or create a new persisted result.
	 *
	 * @param screen the screen to load result for.
	 * @return the screen result record for this session
	 */
	public Response getScreenResult(Context context, Question2 screen) {
		// Responses are looked up by result, screen and loop sequence, with null outside a loop. A
		// new response stores the sequence through setDuration and the container id through
		// setScore, and ItemUpdater is notified only when a response is created.
		Response screenResult = null;

		if(this.loopState == null) {
			screenResult = ScreenResultRepository.findResponse(context, result, screen, null);
		} else {
			screenResult = ScreenResultRepository.findResponse(context, result, screen, loopState.getSequence());
		}

		if(screenResult == null) {
			screenResult = new Response(result, screen);
			screenResult.setComplete(false);

			if(this.loopState != null) {
				screenResult.setDuration(loopState.getSequence());
				screenResult.setScore(loopState.getTargetId());

			}

			ScreenResultRepository.insert(context, screenResult);
			ItemUpdater.notifyItems(context, screen, screenResult);
		}

		return screenResult;
	}

	/**
	 * Linear scan that returns the first setting with this key, or null when none has it. Needs
	 * the themes loaded by initialize.
	 */
	public SurveySetting findTheme(SurveySetting.Key key) {

		for(SurveySetting setting : themes) {
			if(setting.getSettingKey() == key)
				return setting;
		}

		return null;
	}

	public boolean isAtStart() {
		return this.atStart;
	}

	public boolean isAtEnd() {
		return this.atEnd;
	}

	private boolean isNotMatrix(Context context, Question2 question) {
		return question.getType() != Question2.QuestionType.Matrix;
	}

	/**
	 * Read fresh on each call, so accepting the terms mid-session changes the result of later
	 * calls.
	 */
	public boolean shouldSkipStart(Context ctx) {
		// check to see if user has already acknowledge terms
		return SurveyConfig.isTermsAccepted(ctx);

	}

	/**
	 * The value is unboxed into the primitive field, so null is not accepted.
	 */
	public void setSuspended(Boolean paused) {
		this.paused = paused;
	}

	public void setListener(SurveyListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns a new array, so changes to it do not affect the controller.
	 */
	public Question2[] getScreens() {
		return this.screens.toArray(new Question2[0]);
	}

	public SurveyEntry getSurvey() {
		return this.survey;
	}

	public Survey getSurveyConfig() {
		return this.surveyConfig;
	}

	public SurveyResult getResult() {
		return this.result;
	}

	public LogEntry getBaseline() {
		return this.baseline;
	}

	public MediaItem lookupByName(Context context, String name) {
		return CacheCleaner.findCachedFile(context, this.survey, name);
	}

	public boolean hasBaseline() {
		return baseline != null;
	}

	/**
	 * The cast to T is erased at runtime, so a checked exception is thrown without being declared.
	 * The RuntimeException return type lets callers write "throw sneakyThrow(...)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
