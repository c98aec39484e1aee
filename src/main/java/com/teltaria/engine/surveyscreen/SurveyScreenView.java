/*
 * Shows a grid screen in which each question is a table row and each answer is a column. A row
 * shows checkboxes, radio buttons or numeric fields, or one notched slider in slider mode.
 * onLoadContent builds the rows from the screen's answers and questions and prefills them from
 * saved records or baseline choices. The listeners write each change through ItemUpdater, run the
 * condition rules and call validateScreen; onStartAsync later reconciles the control state into
 * AnswerStore records. The answered array is shared by the listeners, isValid and two background
 * animation threads, and clearViews stops those threads before it drops the table.
 */
package com.teltaria.engine.surveyscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.survey3.AnswerStore;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.data.ClassDao;
import app.data.ConditionEvaluator;
import app.data.ItemUpdater;
import app.data.PhotoListFacade;
import app.data.PhotoStorageFacade;
import app.data.ResultLoader;
import app.data.RuleStore;
import app.dialog.DialogUtils;
import lombok.SneakyThrows;
import survey.model.Alert;
import survey.model.Alert.DisplayMode;
import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Attribute.AttributeKind;
import survey.model.Attribute.ChoiceStyle;
import survey.model.Choice;
import survey.model.Question;
import survey.model.Response;
import survey.model.Sample;
import survey.model.Question2;

import com.teltaria.engine.widget.ThemedCenterCheckBox;
import com.teltaria.engine.widget.ThemedCenterRadioButton;
import com.teltaria.engine.widget.ThemedEditText;
import com.teltaria.engine.widget.ThemedNotchedSlider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressLint({"ViewConstructor", "InflateParams"})
public class SurveyScreenView extends BaseSurveyScreenView {
	// Each of the 16 steps sets unanswered sliders to alphaSteps[step] and then waits
	// pulseDelays[step] ms, so one cycle takes 1000 + 14×100 + 1000 = 3400 ms: a 2000 ms hold at
	// alpha 255 across the wrap, with two fades down to 51 in between.
	private static final int[] alphaSteps     = new int[] { 255, 204, 153, 102, 51, 102, 153, 204, 204, 153, 102,  51, 102, 153, 204, 255 },
		                       pulseDelays    = new int[] { 1000, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 1000 };

	// Members
	private ChoiceStyle answerType = ChoiceStyle.RadioButton;
	// Picked from the screen's rule list in onLoadContent; each stays null when the list has no
	// attribute of that kind.
	private Attribute gridTypeSetting, randomOrderSetting, minAnswersSetting;
	// Maps a question ID to its row so that visibility rules can hide or show rows; filled in
	// onLoadContent.
	private Map<Long, TableRow> rowsById;
	// One entry per question in display order; entry k belongs to table child k+1 because child 0
	// is the header row.
	private boolean[] answered;
	// Set in the constructor and nulled at the end of clearViews; the posted validation runnables
	// check for null before they touch it.
	private TableLayout table;
	// True when the screen has zero answer columns; isValid then passes without checking any rows.
	private boolean noAnswerColumns = false;

	// Listeners
	CompoundButton.OnCheckedChangeListener radioChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				TableRow row = (TableRow)buttonView.getParent();
				Question question = (Question)row.getTag();
				Sample value = (Sample)buttonView.getTag();
				setAnswer(question, value, true);

				// Finds the row's index among the table children; the header is child 0, so child
				// 3 marks answered[2].
				for (int i = 0; i < ((TableLayout)row.getParent()).getChildCount(); i++) {
					if (((TableLayout)row.getParent()).getChildAt(i) == row) {
						answered[i - 1] = true;
						break;
					}
				}

				// Child 0 is the label, so buttons start at 1. A TableRow does not enforce single
				// selection, so the other buttons are unchecked here and their stored flags
				// cleared.
				for (int i = 1; i < row.getChildCount(); i++) {
					ThemedCenterRadioButton child = (ThemedCenterRadioButton)row.getChildAt(i);
					if (child != buttonView) {
						child.setChecked(false);
						setAnswer(question, (Sample)child.getTag(), false);
					}
				}

				// Rules run only after every flag for the row has been written.
				runAnswerRules(question, value);
				buttonView.invalidate();
				validateScreen();
			}
		}
	};
	CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Fires for both checking and unchecking, including the setChecked(false) calls made
			// by clearHiddenRows.
			TableRow row = (TableRow)buttonView.getParent();
			Question question = (Question)row.getTag();
			Sample answer = (Sample)buttonView.getTag();
			setAnswer(question, answer, isChecked);

			// Recomputes the row's entry from scratch: it is false unless some box in the row is
			// still checked, so unchecking the last box makes the row unanswered again.
			for (int i = 0; i < ((TableLayout)row.getParent()).getChildCount(); i++) {
				if (((TableLayout)row.getParent()).getChildAt(i) == row) {
					answered[i - 1] = false;
					for (int j = 1; j < row.getChildCount(); j++) {
						if (((CompoundButton)row.getChildAt(j)).isChecked()) {
							answered[i - 1] = true;
							break;
						}
					}
				}
			}

			runAnswerRules(question, answer);
			buttonView.invalidate();
			validateScreen();
		}
	};
	ThemedNotchedSlider.ValueChangedListener sliderChangeListener = new ThemedNotchedSlider.ValueChangedListener() {
		@Override
		public void onValueChanged(ThemedNotchedSlider view, int newValue, boolean fromUser) {
			TableRow row = (TableRow)view.getParent();
			Question question = (Question)row.getTag();
			Sample[] values = (Sample[])view.getTag();
			// The tag holds the full answer array and the selected notch indexes it, e.g. notch 2
			// of five answers gives values[2].
			Sample value = values[view.getSelected()];

			// Check answered
			for (int i = 0; i < ((TableLayout)row.getParent()).getChildCount(); i++)
				if (((TableLayout) row.getParent()).getChildAt(i) == row)
					answered[i - 1] = true;
			// Any value change counts as an answer and removes this slider's validation highlight.
			view.setValidationAlpha(0);

			// Flags are written and rules run only when fromUser is false; otherwise only answered
			// and validation are updated.
			if (!fromUser) {
				// Set all to unchecked, selected to checked.
				for (Sample a : values) {
					if (a == value)
						setAnswer(question, value, true);
					else
						setAnswer(question, a, false);
				}

				runAnswerRules(question, value);
			}

			validateScreen();
		}
	};

	// Misc
	private static final int validatePause = 100, validateStepDelay = 250;
	// Current alpha of the validation flash; the thread started in onHidden steps it down.
	private int validationAlpha;
	// sliderPulsing asks the pulse thread to keep looping; sliderPulseRunning reports that its run
	// method has not returned yet, which lets stopSliderPulse wait for it.
	private boolean sliderPulsing = false, sliderPulseRunning = false;
	private Thread validationThread, sliderPulseThread = new Thread() {
		@Override
		public void run() {
			sliderPulseRunning = true;
			try {
				int step = 0;
				while (sliderPulsing) {
					// Recomputed every cycle, so pulsing stops by itself once every row is
					// answered.
					boolean allAnswered = true;
					for (int i = 0; i < answered.length; i++) {
						// answered[i] belongs to table child i+1, and the slider is child 1 after
						// the label.
						ThemedNotchedSlider slider = (ThemedNotchedSlider)((TableRow)table.getChildAt(i + 1)).getChildAt(1);
						if (!answered[i]) {
							slider.setSliderAlpha(alphaSteps[step]);
							allAnswered = false;
						} else
							slider.setSliderAlpha(255);
					}

					if (allAnswered) {
						sliderPulsing = false;
						break;
					}

					// Waits in 100 ms slices, e.g. a 1000 ms delay is 10 slices, so a stop request
					// is noticed within about 100 ms.
					for (int pause = 0; pause < pulseDelays[step] / 100; pause++) {
						try { Thread.sleep(100); } catch (InterruptedException error) { }
						if (!sliderPulsing)
							break;
					}

					step++;
					if (step >= alphaSteps.length)
						step = 0;
				} // while

				// Restore full alpha once pulsing ends
				for (int i = 0; i < answered.length; i++) {
					ThemedNotchedSlider slider = (ThemedNotchedSlider)((TableRow)table.getChildAt(i + 1)).getChildAt(1);
					slider.setSliderAlpha(255);
				} // for
			} catch (Exception error) { }
			sliderPulseRunning = false;
		}
	};
	private boolean validationRunning = false;

	// Timed pulse for slider
	private void startSliderPulse() {
		// Starts the thread only when it is neither flagged nor alive.
		if (!sliderPulsing && !sliderPulseThread.isAlive()) {
			sliderPulsing = true;
			sliderPulseThread.start();
		}
	}
	// With block true this polls every 100 ms up to 100 times, so it waits at most about 10 s for
	// the pulse thread to finish; with block false it only clears the flag.
	private void stopSliderPulse(boolean block) {
		sliderPulsing = false;
		int count = 0;
		if (!sliderPulseRunning)
			return;

		if (block) {
			while (true) {
				if (!sliderPulseRunning)
					return;
				try { Thread.sleep(100); } catch (InterruptedException error) { }
				count++;
				if ((count == 100))
					return;
			}
		}
	}

	// Clears the answers in every row that visibility rules set to GONE and marks those rows
	// unanswered, so hidden questions neither keep stored flags nor count in isValid.
	private void clearHiddenRows() {
		if (answerType == ChoiceStyle.Checkboxes) {
			int j = 0;
			for (int i = 1; i < table.getChildCount(); i++) {
				TableRow row = (TableRow)table.getChildAt(i);
				Question question = (Question)row.getTag();
				if (row.getVisibility() == View.GONE) {
					for (j = 1; j < row.getChildCount(); j++) {
						ThemedCenterCheckBox child = (ThemedCenterCheckBox)row.getChildAt(j);
						if (child.isChecked()) {
							Sample answer = (Sample)child.getTag();
							child.setChecked(false);
							try {
								// The flag is written directly here; unchecking a checkbox also
								// fires checkChangeListener for the same box.
								ItemUpdater.updateFlag(getContext(), getResult(true), question, answer, false);
							} catch (SurveyException exception) {
								SurveyLog.logSurveyException(SurveyScreenView.class, exception);
							}
						}
						answered[i - 1] = false;
					}
				}
			}
		} else {
			for (int i = 1; i < table.getChildCount(); i++) {
				TableRow row = (TableRow)table.getChildAt(i);
				Question question = (Question)row.getTag();
				if (row.getVisibility() == View.GONE) {
					// Rows that are not checkbox or radio rows are handled below as slider rows,
					// reading child 1.
					if (answerType == ChoiceStyle.RadioButton) {
						for (int j = 1; j < row.getChildCount(); j++) {
							ThemedCenterRadioButton child = (ThemedCenterRadioButton)row.getChildAt(j);
							if (child.isChecked()) {
								Sample answer = (Sample)child.getTag();
								child.setChecked(false);
								try {
									ItemUpdater.updateFlag(getContext(), getResult(true), question, answer, false);
								} catch (SurveyException exception) {
									SurveyLog.logSurveyException(SurveyScreenView.class, exception);
								}
							}
							answered[i - 1] = false;
						}
					} else {
						ThemedNotchedSlider slider = (ThemedNotchedSlider)row.getChildAt(1);
						// Only an answered slider has a stored value; its current notch picks the
						// answer whose flag is cleared.
						if (answered[i - 1]) {
							Sample[] values = (Sample[])slider.getTag();
							Sample value = values[slider.getSelected()];

							slider.clearValue();

							try {
								ItemUpdater.updateFlag(getContext(), getResult(true), question, value, false);
							} catch (SurveyException exception) {
								SurveyLog.logSurveyException(SurveyScreenView.class, exception);
							}
						}
						answered[i - 1] = false;
					}
				}
			}
		}
	}

	// Hiding a row
	private void hideRow(long id) {
		// IDs without a row are ignored.
		if (rowsById.containsKey(id))
			rowsById.get(id).setVisibility(View.GONE);
	}

	// Rules
	private void runAnswerRules(Question question, Sample sample) {
		// Lists the alerts whose condition refers to this question and sample, then runs each one
		// whose event matches the current result; the first failure is logged and the remaining
		// rules are skipped.
		List<Alert> filtered = null;
		try {
			filtered = ConditionEvaluator.listByCondition(getContext(), getScreen(), question, sample);
		} catch (SurveyException exception) {
			SurveyLog.logSurveyException(SurveyScreenView.class, exception);
			return;
		}
		SurveyLog.logDebug(SurveyScreenView.class, "Got " + filtered.size() + " rules for question:" + (question == null ? "null" : question.getQuestionId()) + " answer:" + (sample == null ? "null" : sample.getRecordedAt()));
		for (Alert rule : filtered) {
			try {
				if (ConditionEvaluator.matchesEvent(getContext(), rule, getResult(true))) {
					SurveyLog.logDebug(SurveyScreenView.class, "Rule " + rule.getSurveyId() + " is valid");
					runRule(rule);
				} else
					SurveyLog.logDebug(SurveyScreenView.class, "Rule " + rule.getSurveyId() + " is invalid");
			} catch (SurveyException exception) {
				SurveyLog.logSurveyException(SurveyScreenView.class, exception);
				return;
			}
		} // for
	}
	// Evaluates every rule of the screen against the current result, and a matching HIDE or SHOW
	// rule changes the row named by getNoId. Rules apply in list order, so a later match for the
	// same row wins; a row whose rules do not match keeps its visibility.
	private void applyVisibilityRules() {
		List<Alert> rules = null;
		try {
			rules = ConditionEvaluator.listAll(getContext(), getScreen());
		} catch (SurveyException exception) {
			SurveyLog.logSurveyException(SurveyScreenView.class, exception);
			return;
		}

		for (Alert rule : rules) {
			if (rule.getNoId() == null)
				continue;

			try {
				if (ConditionEvaluator.matchesEvent(getContext(), rule, getResult(true))) {
					if (rule.getMode() == DisplayMode.HIDE) {
						hideRow(rule.getNoId());
					} else if (rule.getMode() == DisplayMode.SHOW) {
						showRow(rule.getNoId());
					}
				}
			} catch (SurveyException exception) {
				SurveyLog.logSurveyException(SurveyScreenView.class, exception);
				return;
			}
		}

		// Runs after all rules so that answers left in rows that end up hidden are cleared.
		this.clearHiddenRows();
	}
	// True when every visible row is answered; GONE or missing rows are skipped. For example
	// answered {true,false,false} with row 2 GONE and row 3 visible gives false.
	private boolean getQuestionBinaryTotal() {
		boolean ok = true;
		for (int i = 0; i < this.answered.length; i++) {
			if (!answered[i]) {
				View v = table.getChildAt(i + 1);
				if (v != null && v.getVisibility() == View.VISIBLE) {
					ok = false;
					break;
				}
			}
		}

		return ok;
	}
	// Only MSGBOX rules show a dialog; rules of other modes are only logged here.
	private void runRule(Alert rule) {
		SurveyLog.logDebug(SurveyScreenView.class, "Running rule " + rule.getSurveyId() + " of type " + rule.getModeCode());

		if (rule.getMode() == DisplayMode.MSGBOX)
			DialogUtils.showAlert(getContext(), rule.getTitle(), rule.getMessage());
	}

	// Showing a row
	private void showRow(long id) {
		if (rowsById.containsKey(id))
			rowsById.get(id).setVisibility(View.VISIBLE);
	}

	// Setting an answer
	private boolean setAnswer(Question question, Sample value, boolean checked) {
		if (value != null) {
			try {
				ItemUpdater.updateFlag(getContext(), getResult(true), question, value, checked);
			} catch (SurveyException exception) {
				SurveyLog.logSurveyException(SurveyScreenView.class, exception);
			}
		}

		return false;
	}

	public SurveyScreenView(Context context, Question2 screen, SurveyScreenHost host) {
		super(context, screen, host, true);

		// The content view must be set before the lookup so that grid_table can be found.
		setContentView(LayoutIds.survey_grid_screen);

		table = (TableLayout)this.findViewById(ResourceIds.grid_table);
	}

	@Override
	protected boolean isValid() {
		if (this.noAnswerColumns)
			return true;

		// A missing setting or a value below 1 turns the check off. The value is only compared
		// with 1, so a MinAnswers of 3 with five visible rows still requires all five.
		if ((minAnswersSetting == null ? 0 : minAnswersSetting.toInt(0)) < 1)
			return true;

		return getQuestionBinaryTotal();
	}

	@Override
	protected void clearViews() {
		// The pulse is stopped and waited for first because its loop reads table and answered.
		stopSliderPulse(true);
		sliderPulseThread = null;

		try {
			for (int i = 1; i < table.getChildCount(); i++) {
				TableRow row = (TableRow)table.getChildAt(i);
				if (answerType == ChoiceStyle.Checkboxes) {
					if (row.getChildCount() > 1) {
						for (int j = 1; j < row.getChildCount(); j++) {
							ThemedCenterCheckBox child = (ThemedCenterCheckBox)row.getChildAt(j);
							child.hideIcon();
						}
					}
				} else if (answerType == ChoiceStyle.RadioButton) {
					if (row.getChildCount() > 1) {
						for (int j = 1; j < row.getChildCount(); j++) {
							ThemedCenterRadioButton child = (ThemedCenterRadioButton)row.getChildAt(j);
							child.hideIcon();
						}
					}
				} else if (answerType == ChoiceStyle.LikertSlider) {
					if (row.getChildCount() == 2) {
						ThemedNotchedSlider slider = (ThemedNotchedSlider)row.getChildAt(1);
						slider.resetAlpha();
					}
				}
			}
		} catch (Exception error) { }

		// The flag is cleared before the interrupt so that the loop condition fails, join then
		// waits for the thread, and the table is nulled only afterwards so that the thread's
		// table.post calls never see null.
		validationRunning = false;
		if (validationThread != null) {
			validationThread.interrupt();
			try { validationThread.join(); } catch (InterruptedException error) { }
		}
		this.table = null;
	}

	@Override
	public void onHidden() {
		// No flash when validateScreen() returns true; a second call during a flash does not start
		// another thread.
		if (validateScreen())
			return;

		if (!this.validationRunning) {
			this.validationRunning = true;
			this.validationAlpha = 255;
			// Posts alphas 255, 205, 155, 105, 55 and 5 in turn, holding 255 for 250 ms and
			// pausing 100 ms between the others, then posts a reset to 0 once the value drops to
			// -45, about 750 ms in total.
			validationThread = new Thread() {
				@Override
				public void run() {
					while (validationRunning) {
						table.post(new Runnable() {
							@Override
							public void run() {
								// Runs later on the UI thread; clearViews may have nulled table by
								// then.
								if (table == null)
									return;
								for (int i = 0; i < answered.length; i++) {
									if (!answered[i]) {
										TableRow row = (TableRow)table.getChildAt(i + 1);
										if (answerType == ChoiceStyle.RadioButton) {
											for (int j = 1; j < row.getChildCount(); j++) {
												ThemedCenterRadioButton child = (ThemedCenterRadioButton)row.getChildAt(j);
												child.setValidationAlpha(validationAlpha);
											}
										} else if (answerType == ChoiceStyle.Checkboxes) {
											for (int j = 1; j < row.getChildCount(); j++) {
												ThemedCenterCheckBox child = (ThemedCenterCheckBox)row.getChildAt(j);
												child.setValidationAlpha(validationAlpha);
											}
										} else if (answerType == ChoiceStyle.LikertSlider) {
											if (row.getChildCount() == 2) {
												ThemedNotchedSlider child = (ThemedNotchedSlider)row.getChildAt(1);
												child.setValidationAlpha(validationAlpha);
											}
										}
									}
								}
							}
						});

						// Only the first, full-alpha step is held for validateStepDelay.
						if (validationAlpha == 255) {
							try { Thread.sleep(validateStepDelay); } catch (Exception error) { break; }
						}

						validationAlpha -= 50;
						if (validationAlpha <= 0) {
							table.post(new Runnable() {
								@Override
								public void run() {
									if (table == null)
										return;
									// The reset covers all rows, not only unanswered ones, and
									// only radio and checkbox controls; the slider listener clears
									// a slider's highlight itself.
									for (int i = 0; i < answered.length; i++) {
										TableRow row = (TableRow)table.getChildAt(i + 1);
										if (answerType == ChoiceStyle.RadioButton) {
											for (int j = 1; j < row.getChildCount(); j++) {
												ThemedCenterRadioButton child = (ThemedCenterRadioButton)row.getChildAt(j);
												child.setValidationAlpha(0);
											}
										} else if (answerType == ChoiceStyle.Checkboxes) {
											for (int j = 1; j < row.getChildCount(); j++) {
												ThemedCenterCheckBox child = (ThemedCenterCheckBox)row.getChildAt(j);
												child.setValidationAlpha(0);
											}
										}
									}
								}
							});

							break;
						} // if

						try { Thread.sleep(validatePause); } catch (Exception error) { break; }
					} // while

					validationRunning = false;
				} // run
			};
			validationThread.start();
		}
	}

	// SneakyThrows lets the checked SurveyException below leave this method without a throws
	// clause.
	@SneakyThrows
	@SuppressLint("UseSparseArrays")
	@Override
	protected void onLoadContent() {
		Question2 screen = this.getScreen();
		Attribute[] settings = null;

		// Get members from attributes
		this.rowsById = new HashMap<Long, TableRow>();
		try {
			// If listing fails, the method returns with an empty rowsById and no table rows.
			settings = RuleStore.listRules(getContext(), screen);
		} catch (SurveyException error) {
			return;
		}

		for (Attribute setting : settings) {
			if (setting.getKind() == AttributeKind.GridType)
				gridTypeSetting = setting;
			else if (setting.getKind() == AttributeKind.RandomOrder)
				randomOrderSetting = setting;
			else if (setting.getKind() == AttributeKind.MinAnswers)
				minAnswersSetting = setting;
		}

		// Set controls
		String screenText = screen.getLabel();
		boolean entryMode = false;
		// An "&EntryMode" marker in the label forces numeric entry fields and is removed before
		// the text is shown.
		if (screenText.contains("&EntryMode")) {
			entryMode = true;
			screenText = screenText.replace("&EntryMode", "");
		}
		this.setScreenText(screenText);
		this.setHeaderText(screen.getDescription());
		this.applyTextMaxHeightPercentage(50, true);

		// Highlight required rows when a minimum answer count is set
		if (minAnswersSetting != null && minAnswersSetting.toInt(0) > 0)
			showRequiredIndicators();

		// The GridType setting picks the style, the entry marker overrides it, and with neither
		// the style stays RadioButton.
		if (this.gridTypeSetting != null)
			this.answerType = this.gridTypeSetting.toChoiceStyle();
		if (entryMode)
			this.answerType = ChoiceStyle.Entry;

		// Load answers
		Sample[] answers = null;
		try {
			answers = PhotoStorageFacade.loadItems(getContext(), screen);
		} catch (SurveyException error) {
			throw error;
		}

		if (answers == null)
			throw new SurveyException(ErrorCode.SURVEYFATALERROR, "No answers found for screen.");
		// Zero columns is allowed: rows get only their label and isValid always passes.
		if (answers.length == 0)
			this.noAnswerColumns = true;

		// Build blank header cell above the row labels
		TableRow row = new TableRow(getContext());
		row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView column = new TextView(getContext());
		column.setText(" ");
		// The label cell has weight 2 and each answer column weight 1, so with four answers the
		// label takes 2 of 6 shares of the width.
		ViewGroup.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 2f);
		row.addView(column, params);

		// Build answer column headers
		for (Sample answer : answers) {
			column = (TextView)getLayoutInflater().inflate(LayoutIds.grid_column_header, null);
			column.setText(answer.getTitle());
			column.setContentDescription("Column " + answer.getTitle());
			params = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1f);
			row.addView(column, params);
		} // for (column)

		// Add to table, we'll do the rest below as we read the questions
		table.addView(row);

		// Load questions
		Question[] questions = null;
		try {
			questions = ClassDao.loadTags(getContext(), screen);
		} catch (SurveyException error) {
			throw error;
		}

		if (questions == null)
			throw new SurveyException(ErrorCode.SURVEYFATALERROR, "No questions found for screen.");

		// Handle randomized question order
		if (this.randomOrderSetting != null && (this.randomOrderSetting.toInt(0) == 1 || this.randomOrderSetting.toBoolean())) {
			// Arrays.asList writes through to the array, so the shuffle already reorders it, and
			// the loop copies that order into a fresh array.
			if (questions.length > 0) {
				List<Question> list = Arrays.asList(questions);
				Collections.shuffle(list, new Random());
				int count = 0;
				questions = new Question[list.size()];
				for (Question question : list)
					questions[count++] = question;
			} // if
		} // if

		// Load in-progress result if it exists
		Response result = null;
		try {
			result = getResult(true);
		} catch (SurveyException error) {
			throw error;
		}
		if (result == null)
			throw new SurveyException(ErrorCode.SURVEYFATALERROR, "Failed to load result for screen.");

		// Load any saved attachment sample matches
		Attachment[] flags = null;
		try {
			flags = PhotoListFacade.listAll(getContext(), result);
		} catch (SurveyException error) {
			throw new SurveyException(ErrorCode.SURVEYFATALERROR, error);
		}

		// Bring in list of checked items from baseline surveys
		List<Choice> matches = new ArrayList<Choice>();
		// Baseline choices are loaded only when the controller is ready; otherwise the list stays
		// empty.
		if (this.isSurveyControllerReady())
			matches = ResultLoader.load(getContext(), this.getResultBaseline(), screen.getTitle(), result.getDuration());

		// Build controls
		this.answered = new boolean[questions.length];
		int count = 0;
		for (Question question : questions) { // Build table for question/answer combinations
			row = new TableRow(getContext());
			row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			row.setPadding(0, 0, 0, 1);
			row.setTag(question);
			TextView text = (TextView)getLayoutInflater().inflate(LayoutIds.grid_row_label, null);
			text.setText(question.getText());
			text.setTag(question);
			text.setContentDescription("Row " + question.getText());
			params = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 2f);
			row.addView(text, params);

			// Check for multiples
			if ((answers.length > 0) && (answerType == ChoiceStyle.Checkboxes)) {
				for (Sample answer : answers) {
					// Check for flagged sample answer
					boolean baseline = false;
					Attachment flag = null;
					// Saved records take precedence: baseline choices are used only when the
					// result has no records at all, not question by question.
					if (flags != null && flags.length > 0) {
						for (Attachment f : flags)
							if (f.isFlagged() && f.matchesSource(question) && f.matchesSample(answer)) {
								flag = f;
								this.answered[count] = true;
								break;
							}
					} else {
						for (Choice match : matches) {
							if (match.matchesLabel(question) && match.matchesValue(answer)) {
								baseline = true;
								this.answered[count] = true;
								// The baseline choice is written into the result at once through
								// setAnswer.
								setAnswer(question, answer, true);

								break;
							}
						}
					}

					// Add answer
					ThemedCenterCheckBox check = (ThemedCenterCheckBox)getLayoutInflater().inflate(LayoutIds.grid_checkbox, null);
					check.setText("");
					check.setTag(answer);
					check.setContentDescription("Column " + answer.getTitle() + " Row " + question.getText());
					if (baseline || (flag != null && flag.isFlagged()))
						check.setChecked(true);
					// The listener is attached after setChecked so that prefilling neither runs
					// rules nor looks up the row in a table it has not yet joined.
					check.setOnCheckedChangeListener(checkChangeListener);
					params = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1f);
					row.addView(check, params);
				} // for (answer)
			} else if ((answers.length > 0) && (answerType == ChoiceStyle.Entry)) { // Numeric text fields
				for (Sample answer : answers) {
					// Check for flagged sample answer
					Attachment flag = null;
					if ((flags != null) && (flags.length > 0)) {
						for (Attachment f : flags) {
							if (f.isFlagged() && f.matchesSource(question) && f.matchesSample(answer)) {
								flag = f;
								break;
							}
						}
					} // if

					// Add answer
					ThemedEditText edit = (ThemedEditText)getLayoutInflater().inflate(LayoutIds.grid_entry, null);
					edit.setText("");
					edit.setTag(answer);
					edit.setContentDescription("Column " + answer.getTitle() + " Row " + question.getText());
					if (flag != null && flag.isFlagged())
						edit.setText((flag.getDescription()));
					// Restricts the field to number input.
					edit.setInputType(InputType.TYPE_CLASS_NUMBER);
					params = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1f);
					row.addView(edit, params);
				} // for
			} else if (answers.length > 0) { // RadioButton or LikertSlider
				// Check for matching previous answers or flagged items
				Choice selected = null;
				Attachment flag = null;
				boolean baseline = false;
				if ((flags != null) && (flags.length > 0)) {
					for (Attachment flag2 : flags) {
						// Radio and slider rows match a record by question only and take its
						// sample below.
						if (flag2.isFlagged() && flag2.matchesSource(question)) {
							flag = flag2;
							// A record for which hasNoSampleTime() is true does not mark the row
							// answered.
							if (!flag.hasNoSampleTime())
								answered[count] = true;
							break;
						}
					}
				} else {
					for (Choice match : matches) {
						if (match.matchesLabel(question)) {
							selected = match;
							baseline = true;
							answered[count] = true;
							break;
						}
					}
				}

				if (answerType == ChoiceStyle.RadioButton) {
					for (Sample answer : answers) {
						// Add answer
						ThemedCenterRadioButton button = (ThemedCenterRadioButton)getLayoutInflater().inflate(LayoutIds.grid_radio, null);
						button.setText("");
						button.setTag(answer);
						button.setContentDescription("Column " + answer.getTitle() + " Row " + question.getText());
						// selected is non-null whenever baseline is true, since both are set
						// together.
						if (baseline) {
							if (selected.matchesValue(answer)) {
								button.setChecked(true);
								setAnswer(question, answer, true);
							}
						} else if ((flag != null) && flag.matchesSample(answer) && flag.isFlagged()) {
							button.setChecked(true);
						}
						button.setOnCheckedChangeListener(radioChangeListener);
						params = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1f);
						row.addView(button, params);
					} // for (answer)
				} else {
					// Add 1 scale
					ThemedNotchedSlider scale = (ThemedNotchedSlider)getLayoutInflater().inflate(LayoutIds.grid_slider, null);
					// The slider gets one notch per answer, and its tag keeps the array so that a
					// notch index maps back to a Sample.
					scale.setMax(answers.length);
					scale.setTag(answers);
					scale.setContentDescription("Row " + question.getText() + " Scale");
					scale.setOnNotchedSliderValueChangedListener(sliderChangeListener);
					if (flag != null && flag.isFlagged() && !flag.hasNoSampleTime()) {
						int position = 0;

						for (Sample answer : answers) {
							if (flag.matchesSample(answer)) {
								scale.setSelected(position);
								answered[count] = true;
								break;
							}

							position++;
						} // for (answer)
					} else if (baseline) {
						int position = 0;

						for (Sample answer : answers) {
							if (selected.matchesValue(answer)) {
								scale.setSelected(position);
								answered[count] = true;
								setAnswer(question, answer, true);
								break;
							}

							position++;
						} // for (answer)
					} else {
						// Seed current selection for scale
						scale.setSelected(answers.length / 2);
					}
					// Weight answers.length equals the sum of the column header weights, so the
					// slider spans exactly the answer columns.
					params = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, answers.length);
					row.addView(scale, params);
				} // if
			} // if

			// Add to table
			table.addView(row);

			// Save for later changes
			rowsById.put(question.getQuestionId(), row);

			count++;
		} // for

		// Apply any visibility rules
		this.applyVisibilityRules();

		// Only slider screens pulse, and the pulse stops by itself once every row is answered.
		if (answerType == ChoiceStyle.LikertSlider)
			startSliderPulse();
	}

	@Override
	protected void onStartAsync() throws SurveyException {
		// Waits up to 50 × 50 ms = 2.5 s for a running validation flash to end before reading the
		// controls.
		int count = 0;
		while (validationRunning) {
			try { Thread.sleep(50); } catch (InterruptedException error) { }
			count++;

			if (count == 50)
				break;
		}

		Response result = null;
		try {
			result = getResult(true);
		} catch (SurveyException error) {
			throw error;
		}
		if (result == null)
			throw new SurveyException(ErrorCode.SURVEYFATALERROR, "Failed to load result for screen.");

		Attachment[] flags = null;
		try {
			flags = PhotoListFacade.listAll(getContext(), result);
		} catch (SurveyException error) {
			throw new SurveyException(ErrorCode.SURVEYFATALERROR, error);
		}

		// Each checked box without a record gets one, a checked box whose record is unflagged is
		// re-flagged, and an unchecked box whose record is flagged is unflagged.
		if (answerType == ChoiceStyle.Checkboxes) {
			for (int i = 1; i < this.table.getChildCount(); i++) {
				// Get row
				TableRow row = (TableRow)table.getChildAt(i);
				TextView view = (TextView)row.getChildAt(0);
				Question question = (Question)view.getTag();

				// Update controls
				boolean found = false;
				for (int j = 1; j < row.getChildCount(); j++) {
					ThemedCenterCheckBox check = (ThemedCenterCheckBox)row.getChildAt(j);
					Sample answer = (Sample)(check.getTag());
					Attachment flag = null;

					if (flags != null && flags.length > 0) {
						for (int k = 0; k < flags.length; k++) {
							// This lookup does not require the record to be flagged.
							if (flags[k].matchesSource(question) && flags[k].matchesSample(answer)) {
								flag = flags[k];
								break;
							}
						}
					}

					if (check.isChecked() && flag == null) {
						found = true;

						setResultChanged(true);
						AnswerStore.createTextAnswer(getContext(), result, question, answer, true, answer.getTitle());
					} else if (flag != null) {
						if (check.isChecked() && !flag.isFlagged()) {
							found = true;

							if (!AnswerStore.matchesFlag(flag, true))
								setResultChanged(true);
							AnswerStore.updateFlag(getContext(), flag, true);
						} else if (!check.isChecked() && flag.isFlagged()) {
							if (!AnswerStore.matchesFlag(flag, false))
								setResultChanged(true);
							AnswerStore.updateFlag(getContext(), flag, false);
						}
					}
				}

				// found is set only when this pass creates or re-flags a record; a box that was
				// already stored as flagged leaves it false.
				if (found) {
					// With a newly selected box, any question-level record with no sample time for
					// this question is unflagged.
					if (flags != null && flags.length > 0) {
						for (int k = 0; k < flags.length; k++) {
							if (flags[k].matchesSource(question) && flags[k].hasNoSampleTime()) {
								if (!AnswerStore.matchesFlag(flags[k], false))
									setResultChanged(true);
								AnswerStore.updateFlag(getContext(), flags[k], false);
							}
						}
					}
				} else {
					Attachment flag = null;

					if (flags != null && flags.length > 0) {
						for (int k = 0; k < flags.length; k++) {
							if (flags[k].matchesSource(question) && flags[k].hasNoSampleTime()) {
								flag = flags[k];
								break;
							}
						}
					}

					// Otherwise a question-level record with a null sample is created, or an
					// existing unflagged one is flagged.
					if (flag == null) {
						setResultChanged(true);
						AnswerStore.createTextAnswer(this.getContext(), result, question, null, true, null);
					} else if (!flag.isFlagged()) {
						if (!AnswerStore.matches(flag, question, null, true, null))
							setResultChanged(true);
						AnswerStore.updateText(getContext(), flag, question, null, true, null);
					}
				}
			}
		} else if (answerType == ChoiceStyle.Entry) {
			for (int i = 1; i < this.table.getChildCount(); i++) {
				// Get row
				TableRow row = (TableRow)table.getChildAt(i);
				Question question = (Question)((TextView)row.getChildAt(0)).getTag();

				// Update controls
				for (int j = 1; j < row.getChildCount(); j++) {
					ThemedEditText edit = (ThemedEditText)row.getChildAt(j);
					Sample answer = (Sample)edit.getTag();
					Attachment flag = null;

					if ((flags != null) && (flags.length > 0)) {
						for (int k = 0; k < flags.length; k++) {
							if (flags[k].matchesSource(question) && flags[k].matchesSample(answer)) {
								flag = flags[k];
								break;
							}
						}
					}

					String text = edit.getText().toString();
					// Clearing a field unflags its flagged record; an empty field without one
					// writes nothing.
					if (text.length() == 0) {
						if (flag != null && flag.isFlagged()) {
							setResultChanged(true);
							AnswerStore.updateFlag(getContext(), flag, false);
						}
					} else {
						// Non-empty text creates a record or rewrites one whose stored text
						// differs, e.g. "3" stored and "4" typed.
						if (flag == null) {
							setResultChanged(true);
							AnswerStore.createTextAnswer(getContext(), result, question, answer, true, text);
						} else if (!AnswerStore.matches(flag, question, answer, true, text)){
							setResultChanged(true);
							AnswerStore.updateText(getContext(), flag, question, answer, true, text);
						}
					}
				}
			}
		} else {
			for (int i = 1; i < this.table.getChildCount(); i++) {
				// Get row
				TableRow row = (TableRow)table.getChildAt(i);
				Question question = (Question)((TextView)row.getChildAt(0)).getTag();

				// Update
				Attachment flag = null;
				// Takes the first record for the question whatever its sample or flag state.
				if (flags != null && flags.length > 0) {
					for (int j = 0; j < flags.length; j++) {
						// Check for flag of source question
						if (flags[j].matchesSource(question)) {
							flag = flags[j];
							break;
						}
					}
				}

				if (this.answerType == ChoiceStyle.RadioButton) {
					ThemedCenterRadioButton selected = null;
					for (int j = 1; j < row.getChildCount(); j++) {
						ThemedCenterRadioButton check = (ThemedCenterRadioButton)row.getChildAt(j);
						if (check.isChecked()) {
							selected = check;
							break;
						}
					} // for (child)

					if (selected != null) {
						Sample answer = (Sample)(selected.getTag());

						if (flag == null) {
							setResultChanged(true);
							flag = AnswerStore.createTextAnswer(getContext(), result, question, answer, true, answer.getTitle());
						} else {
							// A record is rewritten only when it names a different answer or is
							// unflagged.
							if (!flag.matchesSample(answer) || !flag.isFlagged()) {
								if (!AnswerStore.matches(flag, question, answer, true, answer.getTitle()))
									setResultChanged(true);
								AnswerStore.updateText(getContext(), flag, question, answer, true, answer.getTitle());
							}
						}
					} else if (flag != null) {
						if (!AnswerStore.matchesFlag(flag, false))
							setResultChanged(true);
						AnswerStore.updateFlag(getContext(), flag, false);
					}
				} else if (answerType == ChoiceStyle.LikertSlider) {
					// The sample comes from the current notch, but it is stored only if the row
					// was answered.
					ThemedNotchedSlider slider = (ThemedNotchedSlider)row.getChildAt(1);
					Sample[] answers = (Sample[])slider.getTag();
					Sample answer = answers[slider.getSelected()];

					if (this.answered[i - 1]) {
						if (flag == null) {
							setResultChanged(true);
							flag = AnswerStore.createTextAnswer(getContext(), result, question, answer, true, answer.getTitle());
						} else {
							if (!AnswerStore.matches(flag, question, answer, true, answer.getTitle()))
								setResultChanged(true);
							AnswerStore.updateText(getContext(), flag, question, answer, true, answer.getTitle());
						}
					} else if (flag != null)
						AnswerStore.updateFlag(getContext(), flag, false);
				}

				// A row that ends this pass with no record gets a record with a null sample; a
				// record that still reports unflagged is rewritten as a flagged record with a null
				// sample.
				if (flag == null) {
					setResultChanged(true);
					AnswerStore.createTextAnswer(this.getContext(), result, question, null, true, null);
				} else if (!flag.isFlagged()) {
					if (!AnswerStore.matches(flag, question, null, true, null))
						setResultChanged(true);
					AnswerStore.updateText(this.getContext(), flag, question, null, true, null);
				}
			}
		}
	}

	@Override
	protected void onRefresh() {

	}

	@Override
	protected void onFocusGained() {

	}

	@Override
	protected void onStartScreen() {

	}

	@Override
	protected void onPrepare() {

	}

	@Override
	protected void onPause() {
		// Waits for the pulse thread to stop so that it no longer changes slider alpha while the
		// screen is paused.
		stopSliderPulse(true);
	}
}
