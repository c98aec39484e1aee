package com.teltaria.engine.surveyscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.LinearLayout;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.SurveyErrors;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.data.ConditionEvaluator;
import app.data.ImageResource;
import app.data.ItemUpdater;
import app.data.PhotoListFacade;
import app.data.PhotoStorageFacade;
import app.data.ResultLoader;
import app.data.RuleStore;
import app.dialog.DialogUtils;
import app.survey3.AnswerStore;
import app.survey3.ImageLoader;

import com.teltaria.engine.widget.ImageAnswerView;
import com.teltaria.engine.widget.ThemedAnswerTextView;
import com.teltaria.engine.widget.ThemedIntervalSlider;

import java.util.List;

import survey.model.Alert;
import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Attribute.AttributeKind;
import survey.model.Choice;
import survey.model.Question2;
import survey.model.Response;
import survey.model.Sample;

/**
 * This view is used to display a slider with answers
 */
@SuppressLint("ViewConstructor")
public class SliderAnswerScreen extends BaseSurveyScreenView {

  /**
   * Alpha steps from 0 (clear) to 255 (opaque). The sequence fades down and back up twice per
   * cycle. Both arrays must hold 16 entries, matching the wrap in the pulse thread.
   */
  private static final int[] PULSE_ALPHAS = new int[] { 255, 204, 153, 102, 51, 102, 153, 204, 204, 153, 102, 51, 102,
      153, 204, 255 };
  /**
   * Milliseconds per alpha step. Values must be multiples of 100 because the thread sleeps in 100
   * ms slices. One cycle takes 1000 + 14 × 100 + 1000 = 3400 ms.
   */
  private static final int[] PULSE_DELAYS = new int[] { 1000, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
      100, 100, 100, 1000 };

  private ThemedIntervalSlider intervalSlider;
  private LinearLayout imageRow;
  private LinearLayout labelContainer;
  private ThemedAnswerTextView leftLabel;
  private ThemedAnswerTextView rightLabel;

  private Attribute selectableImagesRule;
  private Attribute showLabelsRule;
  private Attribute minAnswersRule;
  private Attribute showImagesAsRowRule;

  /**
   * The sample currently flagged in the result. saveAnswer unflags it before flagging the next
   * one.
   */
  private Sample lastSelectedAnswer;
  private boolean showSmileys = false;
  private boolean imagesAsRow = false;
  /**
   * Also set when a stored entry or a baseline choice preselects an answer. onStartAsync only
   * saves when it is set.
   */
  private boolean userChangedSelection = false;

  /**
   * Exactly one image in the row ends up selected: the clicked one.
   */
  private View.OnClickListener onImageClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // mark the clicked item as selected
      int numElements = imageRow.getChildCount();
      for (int i = 0; i < numElements; i++) {
        View current = imageRow.getChildAt(i);
        if (current == view) {
          current.setSelected(true);
        } else {
          current.setSelected(false);
        }
      }

      // remember the user's choice and revalidate the screen
      userChangedSelection = true;
      validateScreen();

      // run any automation attached to this screen
      triggerAutomation();
    }
  };

  private ThemedIntervalSlider.OnIntervalChangedListener intervalListener = new ThemedIntervalSlider.OnIntervalChangedListener() {
    @Override
    public void onIntervalChanged(int interval, boolean pressed) {
      userChangedSelection = true;
      SurveyLog.logDebug(SliderAnswerScreen.class, "Interval changed to " + interval
          + (pressed ? " IS Pressed" : " NOT Pressed"));
      stopPulse(false);
      // While the thumb is held, only the pulse and validation update. The answer is flagged and
      // rules are run once on release, so dragging doesn't flag every sample passed.
      if (!pressed) {
        Sample sample = (Sample) intervalSlider.getSelectedTag();
        saveAnswer(sample);
        applyRules(sample);
      }
      validateScreen();
    }
  };

  private boolean pulsing = false;
  private boolean pulseRunning = false;
  /**
   * Cycles the alpha steps until pulsing is cleared, then restores full alpha and the arrow. The
   * flag is checked every 100 ms, so a stop takes effect within about one slice.
   */
  private Thread pulseThread = new Thread() {
    @Override
    public void run() {
      pulseRunning = true;
      try {
        int state = 0;
        intervalSlider.setArrowHidden(true);
        while (true) {
          if (pulsing) {
            intervalSlider.setSliderAlpha(PULSE_ALPHAS[state]);
            // Example: a 1000 ms delay becomes ten 100 ms sleeps, each followed by a stop check.
            for (int i = 0; i < (PULSE_DELAYS[state] / 100); i++) {
              try {
                Thread.sleep(100);
              } catch (InterruptedException e) {
              }
              if (!pulsing) {
                break;
              }
            }
            state += 1;
            if (state >= 16) {
              state = 0;
            }
          } else {
            intervalSlider.setSliderAlpha(255);
            intervalSlider.setArrowHidden(false);
            break;
          }
        }
      } catch (Exception e) {
      }
      // Cleared even when the loop ends by an exception, so stopPulse(true) never waits on a
      // thread that has quit.
      pulseRunning = false;
    }
  };

  /**
   * Constructor
   */
  public SliderAnswerScreen(Context context, Question2 sr, SurveyScreenHost handler) {
    super(context, sr, handler, true);

    setContentView(LayoutIds.SLIDER_ANSWER_SCREEN);

    // get necessary views
    imageRow = (LinearLayout) findViewById(ResourceIds.IMAGE_ROW);
    labelContainer = (LinearLayout) findViewById(ResourceIds.LABEL_CONTAINER);
    intervalSlider = (ThemedIntervalSlider) findViewById(ResourceIds.INTERVAL_SLIDER);
    intervalSlider.setOnIntervalValueChangedListener(intervalListener);
    leftLabel = (ThemedAnswerTextView) findViewById(ResourceIds.LEFT_LABEL);
    rightLabel = (ThemedAnswerTextView) findViewById(ResourceIds.RIGHT_LABEL);

    // In the linked border layout, only touches on the slider itself move it.
    if (handler.getScreenLayoutType() == SurveyScreenHost.ScreenLayoutType.SurveyScreenLayoutTypeLinkedBorder) {
      intervalSlider.setTouchLimitedToSlider(true);
    }

    // configure landscape if needed
    if (isLandscapeLayout()) {
      leftLabel.setHighlighted(true);
      rightLabel.setHighlighted(true);
      intervalSlider.setUseDefaultColor(true);
    }
  }

  private void startPulse() {
    // Starts only when not already pulsing and the thread isn't alive.
    if ((!pulsing) && (!pulseThread.isAlive())) {
      pulsing = true;
      pulseThread.start();
    }
  }

  /**
   * Always clears the request. With wait, it polls every 100 ms for up to 100 rounds, about 10
   * seconds, for the thread to end. Otherwise it returns at once.
   */
  private void stopPulse(boolean wait) {
    pulsing = false;
    if (!pulseRunning) {
      return;
    }
    if (wait) {
      int index = 0;
      while (true) {
        if (!pulseRunning) {
          break;
        }
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        index = index + 1;
        if (index == 100) {
          break;
        }
      }
    }
  }

  /**
   * Apply any rules against the answer selected on the slider.
   */
  private void applyRules(Sample answer) {
    List<Alert> rules;
    try {
      // If listing fails, nothing runs. If one rule fails to evaluate, the rules after it are
      // skipped.
      rules = ConditionEvaluator.listByCondition(getContext(), getScreen(), null, answer);
    } catch (SurveyException e) {
      // ignore error
      SurveyLog.logSurveyException(SliderAnswerScreen.class, e);
      return;
    }

    int numRules = rules.size();
    SurveyLog.logDebug(SliderAnswerScreen.class, "Got " + numRules + " rules for answer");

    // iterate through each rule
    for (Alert rule : rules) {
      try {
        // make sure the rule is valid
        boolean valid = ConditionEvaluator.matchesEvent(getContext(), rule, getResult(true));
        long ruleId = rule.getSurveyId();
        if (valid) {
          SurveyLog.logDebug(SliderAnswerScreen.class, "Rule " + ruleId + " is valid for answer");
          runRule(rule);
        } else {
          SurveyLog.logDebug(SliderAnswerScreen.class, "Rule " + ruleId + " is invalid for answer");
        }
      } catch (SurveyException e) {
        // abort rule execution
        SurveyLog.logSurveyException(SliderAnswerScreen.class, e);
        return;
      }
    }
  }

  /**
   * Execute a single rule against the current screen.
   * 
   * @param rule
   *        this is the rule to execute. It is assumed to be valid at this point.
   */
  private void runRule(Alert rule) {
    long ruleId = rule.getSurveyId();
    int ruleType = rule.getModeCode();

    SurveyLog.logDebug(SliderAnswerScreen.class, "Running rule " + ruleId + " of type " + ruleType);

    // Only message box rules act here. Other modes are just logged.
    if (rule.getMode() == Alert.DisplayMode.MSGBOX) {
      DialogUtils.showAlert(getContext(), rule.getTitle(), rule.getMessage());
    }
  }

  /**
   * Flag the current answer. Updates the last selected item
   */
  private void saveAnswer(Sample answer) {
    try {
      // remove the flag on the previous item if there was any
      if (lastSelectedAnswer != null) {
        // The old flag is removed before the new one is set, so at most one sample stays flagged.
        // If either update fails, lastSelectedAnswer keeps its old value.
        ItemUpdater.updateFlag(getContext(), getResult(true), null, lastSelectedAnswer, false);
      }

      // add a flag on the currently selected item
      ItemUpdater.updateFlag(getContext(), getResult(true), null, answer, true);
      lastSelectedAnswer = answer;
    } catch (SurveyException e) {
      // ignore error
      SurveyLog.logSurveyException(SliderAnswerScreen.class, e);
      return;
    }
  }

  /**
   * Determines if current screen is valid or not (user has selected item if
   * required).
   * 
   * @return flag indicates if the screen is valid or not.
   */
  @Override
  protected boolean isValid() {
    if ((minAnswersRule == null) || (minAnswersRule.toInt(0) <= 0)) {
      // valid if not required
      return true;
    }

    // With a required answer, any click, slide or preselection counts.
    if (userChangedSelection) {
      // user clicked or slid so answer is valid
      return true;
    }

    // check for required
    if (imagesAsRow) {
      // to be valid there must be a selection.
      return false;
    } else {
      // valid if there is no more than a single element
      return (intervalSlider.getItemCount() < 2);
    }
  }

  /**
   * Prepare the view so that its elements can be released from memory
   */
  @Override
  protected void clearViews() {
    // clean up animations if still running
    stopPulse(true);
    // Waits for the pulse thread before releasing the slider it draws on.
    pulseThread = null;

    // release associations
    rightLabel = null;
    leftLabel = null;
    intervalSlider.release();
    intervalSlider = null;

    if (imagesAsRow) {
      int numElements = imageRow.getChildCount();
      // removing a view shifts the remaining children down, so only skip the ones kept
      int index = 0;
      for (int i = 0; i < numElements; i++) {
        // Example: children [imgA, other, imgC]. Pass 0 removes imgA, pass 1 keeps "other" and
        // moves index to 1, pass 2 removes imgC at index 1.
        View current = imageRow.getChildAt(index);
        if (current instanceof ImageAnswerView) {
          ImageAnswerView imageAnswerView = (ImageAnswerView) current;
          imageRow.removeView(imageAnswerView);
          imageAnswerView.setOnClickListener(null);
          imageAnswerView.recycle();
        } else {
          index++;
        }
      }
    }
    imageRow = null;

    intervalListener = null;
  }

  @Override
  protected void onLoadContent() throws SurveyException {
    Question2 sr = getScreen();

    // forget the previously flagged answer
    lastSelectedAnswer = null;

    // find the rule for selectable images and also special settings
    try {
      Attribute[] rules = RuleStore.listRules(getContext(), sr);
      for (Attribute rule : rules) {
        if (rule.getKind() == AttributeKind.SelectableImages) {
          selectableImagesRule = rule;
        } else if (rule.getKind() == AttributeKind.ShowLabels) {
          showLabelsRule = rule;
        } else if (rule.getKind() == AttributeKind.MinAnswers) {
          minAnswersRule = rule;
        } else if (rule.getKind() == AttributeKind.ShowImagesAsRow) {
          showImagesAsRowRule = rule;
        }
      }
    } catch (SurveyException sx) {
      // ignore and stop loading
      return;
    }

    // a marker in the screen text or the row rule turns on the smiley row
    String text = sr.getLabel();
    // The marker is removed from the displayed text. The rule alone turns smileys on but leaves
    // the text unchanged.
    if (text.contains("&ShowSmileys")) {
      showSmileys = true;
      text = text.replace("&ShowSmileys", "");
    } else if ((showImagesAsRowRule != null) && (showImagesAsRowRule.toBoolean())) {
      showSmileys = true;
    }
    setScreenText(text);

    // header text is used for optional header description.
    setHeaderText(sr.getDescription());

    // limit the text height
    setTextMaxHeightPercentage(50);

    // force required indicator based on rule
    if ((minAnswersRule != null) && (minAnswersRule.toInt(0) > 0)) {
      showRequiredIndicators();
    }

    // get list of answers
    Sample[] answers = null;
    try {
      answers = PhotoStorageFacade.loadItems(getContext(), sr);
    } catch (SurveyException e) {
      // pass up the stack
      throw e;
    }

    if (answers == null) {
      throw new SurveyException(SurveyErrors.ErrorCode.SURVEYFATALERROR,
          "No answers found for screen.");
    }

    // get the result for the screen
    Response result = null;
    try {
      result = getResult(true);
    } catch (SurveyException e) {
      // pass up the stack
      throw e;
    }

    if (result == null) {
      throw new SurveyException(SurveyErrors.ErrorCode.SURVEYFATALERROR,
          "Failed to load result for screen.");
    }

    // get any entries already stored for the result
    Attachment[] photos = null;
    try {
      photos = PhotoListFacade.listSorted(getContext(), result, null);
    } catch (SurveyException e) {
      throw new SurveyException(SurveyErrors.ErrorCode.SURVEYFATALERROR, e);
    }

    // get the baseline choice if the controller is ready
    Choice baseline = null;
    if (isSurveyControllerReady()) {
      baseline = ResultLoader.loadChoice(getContext(), getResultBaseline(), sr.getTitle(), result.getDuration());
    }

    // The default selection is the middle answer. Example: 5 answers gives 2, 4 answers gives 2, 0
    // answers gives 0.
    int answerIndex = answers.length / 2;

    boolean selectableImages = (selectableImagesRule != null) && selectableImagesRule.toBoolean();
    boolean showLabels = false;
    if ((showLabelsRule != null) && showLabelsRule.toBoolean()) {
      showLabels = true;
      intervalSlider.setHideLabels(false);
    } else {
      showLabels = false;
      intervalSlider.setHideLabels(true);
    }

    // show the answers as a row of images instead of the slider
    if (showSmileys && selectableImages) {
      // The image row replaces the slider only when both smileys and selectable images are on.
      imagesAsRow = true;
      labelContainer.setVisibility(View.GONE);
      intervalSlider.setVisibility(View.GONE);
      imageRow.setOrientation(LinearLayout.HORIZONTAL);

      // add an image view for each answer
      int nbAnswers = answers.length;
      for (int i = 0; i < nbAnswers; i++) {
        Sample answer = answers[i];
        ImageResource resizedImage = null;
        try {
          // Scaled to 200 × 200. If loading or decoding fails, the row view gets a null image,
          // while the slider path falls back to the placeholder.
          resizedImage = ImageLoader.getScaledImage(getContext(), getSurvey(), answer.getNote(), 200, 200);
        } catch (SurveyException e) {
          // ignore
        }
        Bitmap bitmap = null;
        if (resizedImage != null) {
          try {
            bitmap = resizedImage.decodeBitmap();
          } catch (SurveyException e) {
            bitmap = null;
          }
          // Released after decoding whether or not decoding succeeded.
          resizedImage.release();
        }

        ImageAnswerView imageView = new ImageAnswerView(getContext());
        imageView.setImage(bitmap);
        imageView.setTag(answer);
        imageView.setOnClickListener(onImageClick);
        // Weight 1 gives every image an equal share of the row width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        imageRow.addView(imageView, params);
        // A stored entry takes precedence, and only the first one is compared. The baseline is
        // consulted only when no entries exist, and a baseline match is flagged right away.
        if ((photos != null) && (photos.length > 0)) {
          if (photos[0].matchesSample(answer)) {
            imageView.setSelected(true);
            userChangedSelection = true;
          }
        } else if ((baseline != null) && (baseline.matchesValue(answer))) {
          imageView.setSelected(true);
          saveAnswer(answer);
          userChangedSelection = true;
        }
      }
    } else {
      int nbAnswers = answers.length;
      for (int i = 0; i < nbAnswers; i++) {
        Sample answer = answers[i];
        if (selectableImages) {
          ImageResource resizedImage = null;
          try {
            resizedImage = ImageLoader.getScaledImage(getContext(), getSurvey(), answer.getNote(), 200, 200);
          } catch (SurveyException e) {
            // ignore
          }
          if (resizedImage != null) {
            Bitmap bitmap = null;
            try {
              bitmap = resizedImage.decodeBitmap();
            } catch (SurveyException e) {
              bitmap = null;
            }
            resizedImage.release();
            if (bitmap != null) {
              intervalSlider.addItemWithImage(answer.getTitle(), answer, bitmap);
            } else {
              bitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.PLACEHOLDER_IMAGE);
              intervalSlider.addItemWithImage(answer.getTitle(), answer, bitmap);
            }
          } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.PLACEHOLDER_IMAGE);
            intervalSlider.addItemWithImage(answer.getTitle(), answer, bitmap);
          }
        } else {
          intervalSlider.addItem(answer.getTitle(), answer);
        }
        // The same precedence applies here. If several answers match, the last one becomes the
        // selected index.
        if ((photos != null) && (photos.length > 0)) {
          if (photos[0].matchesSample(answer)) {
            answerIndex = i;
            userChangedSelection = true;
          }
        } else if ((baseline != null) && (baseline.matchesValue(answer))) {
          answerIndex = i;
          userChangedSelection = true;
        }
      }

      intervalSlider.setSelected(answerIndex);
      // End labels show for a plain slider or when the labels rule is on. Fewer than two answers
      // leaves them blank.
      if (!selectableImages || showLabels) {
        if (answers.length >= 2) {
          leftLabel.setText(answers[0].getTitle());
          rightLabel.setText(answers[answers.length - 1].getTitle());
        } else {
          leftLabel.setText("");
          rightLabel.setText("");
        }
      } else {
        leftLabel.setText("");
        rightLabel.setText("");
      }
      if (userChangedSelection) {
        // Records the preselected sample so the next saveAnswer unflags it.
        lastSelectedAnswer = (Sample) intervalSlider.getSelectedTag();
      }
      // The slider pulses only when nothing is preselected and there is more than one answer to
      // choose.
      if ((!userChangedSelection) && (answers.length > 1)) {
        startPulse();
      }
    }
  }

  @Override
  protected void onStartScreen() {
  }

  @Override
  protected void onFocusGained() {
  }

  @Override
  protected void onPause() {
    // Waits for the pulse thread so it stops drawing while paused.
    stopPulse(true);
  }

  @Override
  protected void onPrepare() {
  }

  @Override
  protected void onRefresh() {
  }

  @Override
  protected void onStopScreen() {
  }

  @Override
  protected void onStartAsync() throws SurveyException {
    // nothing to save if the user made no selection
    if (!userChangedSelection) {
      return;
    }

    // get the result for the screen
    Response result = null;
    try {
      result = getResult(true);
    } catch (SurveyException e) {
      // pass up the stack
      throw e;
    }

    if (result == null) {
      throw new SurveyException(SurveyErrors.ErrorCode.SURVEYFATALERROR,
          "Failed to load result for screen.");
    }

    // get the list of entries for the result
    Attachment[] photos = null;
    try {
      photos = PhotoListFacade.listSorted(getContext(), result, null);
    } catch (SurveyException e) {
      throw new SurveyException(SurveyErrors.ErrorCode.SURVEYFATALERROR, e);
    }

    // reference to the current selected answer
    Sample selected = null;

    // get the currently selected item
    if (imagesAsRow) {
      // find the selected view
      int numElements = imageRow.getChildCount();
      for (int i = 0; i < numElements; i++) {
        View current = imageRow.getChildAt(i);
        if (current instanceof ImageAnswerView) {
          ImageAnswerView imageView = (ImageAnswerView) current;
          // If several images are selected, the last one in row order is saved.
          if (imageView.isSelected()) {
            selected = (Sample) imageView.getTag();
          }
        }
      }
      if (selected == null) {
        // nothing to change
        return;
      }
    } else {
      // just get the sample assigned to the currently selected answer index
      selected = (Sample) intervalSlider.getSelectedTag();
      if (selected == null) {
        // nothing to change
        return;
      }
    }

    // update the existing entry or create a new one
    if ((photos != null) && (photos.length != 0)) {
      // an empty title is stored as "x"
      String label = "x";
      if (selected.getTitle().trim().length() != 0) {
        label = selected.getTitle();
      }

      // mark the result changed unless the entry already holds this answer
      if (!AnswerStore.matches(photos[0], null, selected, true, label)) {
        setResultChanged(true);
      }

      // Rewritten even when unchanged. Only the changed flag depends on the match.
      AnswerStore.updateText(getContext(), photos[0], null, selected, true, label);
    } else {
      // A new entry always marks the result changed.
      setResultChanged(true);
      String label = "x";
      if (selected.getTitle().trim().length() != 0) {
        label = selected.getTitle();
      }

      AnswerStore.createTextAnswer(getContext(), result, null, selected, true, label);
    }
  }
}
