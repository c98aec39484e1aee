/*
 * Shows the list of a loop's iterations and decides when the survey may continue past the loop.
 * The constructor builds the list and buttons. onLoadContent then reads the screen's rules, sets
 * the required iteration count and labels, and fills the adapter with LoopUtils items. Clicking
 * the adapter footer, or an item in the Baseline phase, sets loadingResult. isValid reads
 * loadingResult together with maxIterations and the adapter's answer count. onLoadContent clears
 * loadingResult at its end, so each load starts unconfirmed.
 */
package com.teltaria.engine.surveyscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.BoolIds;
import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors.SurveyException;
import app.data.RuleStore;
import app.helpers.LoopUtils;

import com.teltaria.engine.widget.ThemedAnswerTextView;

import java.util.List;

import survey.model.Assessment;
import survey.model.Attribute;
import survey.model.Attribute.AttributeKind;
import survey.model.Question2;

/**
 * Screen that shows a loop.
 */
@SuppressLint("InflateParams")
public class LoopScreen extends BaseSurveyScreenView {

  private RecyclerView iterationList;
  private AnswerListAdapter loopAdapter;
  private LinearLayout addContainer;
  private ThemedAnswerTextView continueButton;
  private ImageView addImage;
  private FrameLayout frameBackground;
  /**
   * Each rule field holds the last matching Attribute found by onLoadContent and stays null when
   * the screen has no rule of that kind.
   */
  private Attribute maxIterationsRule;
  private Attribute loopIdentityRule;
  private Attribute minAnswersRule;
  private Attribute addIterationLabelRule;
  private Attribute continueLabelRule;
  private Attribute defaultIterationLabelRule;
  /**
   * A value of 0 means no iteration count is required. onLoadContent sets it from LoopUtils and
   * may raise it to the MinAnswers value.
   */
  private int maxIterations = 0;
  /**
   * Guards the click handlers so only the first footer or baseline click acts. It also makes
   * isValid return true until the next onLoadContent.
   */
  private boolean loadingResult = false;
  private boolean isTablet = false;
  /**
   * The constructor replaces this with a string resource, and a LoopDefaultIterationLabel rule can
   * replace it again. It is passed to LoopUtils.getLoopItems when the iterations are numbered.
   */
  private String iterationLabelKey = "Iteration";

  private AnswerListAdapter.OnAnswerClickListener loopListener = new AnswerListAdapter.OnAnswerClickListener() {
    @Override
    public void onFooterClick() {
      // A second footer tap after the first is ignored, so clearTimeout runs once per load.
      if (loadingResult) {
        return;
      }
      loadingResult = true;
      clearTimeout();
    }

    @Override
    public void onAnswerClick(Assessment assessment) {
      // Clicks on answers in any other phase do nothing. A baseline click schedules a timeout
      // based on that assessment's score.
      if (assessment.getPhase() == Assessment.Phase.Baseline) {
        if (loadingResult) {
          return;
        }
        loadingResult = true;
        scheduleTimeout(assessment.getScore());
      }
    }
  };

  /**
   * Shared by the continue button and the add image, so both dismiss the dialog.
   */
  private View.OnClickListener addClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      LoopScreen.this.dismissDialog();
    }
  };

  /**
   * Constructor
   */
  public LoopScreen(Context context, Question2 sr, SurveyScreenHost handler) {
    super(context, sr, handler);

    setContentView(LayoutIds.LOOP_SCREEN);

    iterationList = (RecyclerView) findViewById(ResourceIds.ITERATION_LIST);
    addContainer = (LinearLayout) findViewById(ResourceIds.ADD_CONTAINER);
    continueButton = (ThemedAnswerTextView) findViewById(ResourceIds.CONTINUE_BUTTON);
    addImage = (ImageView) findViewById(ResourceIds.ADD_IMAGE);
    frameBackground = (FrameLayout) findViewById(ResourceIds.FRAME_BACKGROUND);

    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    iterationList.setLayoutManager(layoutManager);

    isTablet = context.getResources().getBoolean(BoolIds.IS_TABLET);
    if (isTablet) {
      // Footer label for the adapter, chosen by the tablet flag. A LoopAddIterationLabel rule in
      // onLoadContent can replace it.
      loopAdapter = new AnswerListAdapter(context.getString(StringIds.ADD_ITERATION_LABEL_TABLET));
    } else {
      loopAdapter = new AnswerListAdapter(context.getString(StringIds.ADD_ITERATION_LABEL));
    }
    iterationLabelKey = context.getString(StringIds.DEFAULT_ITERATION_LABEL);
    loopAdapter.setClickListener(loopListener);
    iterationList.setAdapter(loopAdapter);

    // make the add container clickable
    addContainer.setClickable(true);
    continueButton.setOnClickListener(addClickListener);
    continueButton.setText(context.getString(StringIds.CONTINUE_LABEL));
    addImage.setOnClickListener(addClickListener);
    addImage.setImageResource(DrawableIds.ADD_IMAGE);

    // setting color on the frame layout
    frameBackground.setBackgroundColor(context.getResources().getColor(ColorIds.FRAME_BACKGROUND));
  }

  /**
   * Checks run in order: a confirmed click wins first, then a zero count, then the adapter count.
   */
  @Override
  protected boolean isValid() {
    // valid once the user continued or picked a baseline
    if (loadingResult) {
      return true;
    }

    // valid if no iteration count is required
    if (maxIterations == 0) {
      return true;
    }

    // valid if we have enough results
    int numAnswers = loopAdapter.countResultAnswers();
    // For example, with maxIterations 3 and two stored answers, this returns false, and a third
    // answer makes it true.
    return (numAnswers >= maxIterations);
  }

  @Override
  protected void clearViews() {
    // Detaches the listener and adapter before dropping the references, so the list no longer
    // points back into this screen.
    loopAdapter.setClickListener(null);
    iterationList.setAdapter(null);
    iterationList = null;
    loopAdapter = null;
  }

  @Override
  protected void onLoadContent() throws SurveyException {
    // get reference to screen
    Question2 sr = getScreen();

    // read the loop settings from the screen's rules
    try {
      // If this throws, the method returns at once. maxIterations, the labels and the adapter
      // items then stay as they were, and loadingResult is not reset.
      Attribute[] rules = RuleStore.listRules(getContext(), sr);
      for (Attribute rule : rules) {
        // If several rules share a kind, later ones overwrite earlier ones, so the last rule wins.
        if (rule.getKind() == AttributeKind.MaxLoopIterations) {
          maxIterationsRule = rule;
        } else if (rule.getKind() == AttributeKind.LoopIdentityScreenId) {
          loopIdentityRule = rule;
        } else if (rule.getKind() == AttributeKind.MinAnswers) {
          minAnswersRule = rule;
        } else if (rule.getKind() == AttributeKind.LoopAddIterationLabel) {
          addIterationLabelRule = rule;
        } else if (rule.getKind() == AttributeKind.LoopContinueSurveyLabel) {
          continueLabelRule = rule;
        } else if (rule.getKind() == AttributeKind.LoopDefaultIterationLabel) {
          defaultIterationLabelRule = rule;
        }
      }
    } catch (SurveyException sx) {
      // ignore and stop loading
      return;
    }

    // number of iterations required for the loop
    maxIterations = LoopUtils.getLoopCountValue(getContext(), getSurveyResult(), sr);

    // screen text falls back to a default when empty
    String screenTxt = sr.getLabel();
    // A label made only of whitespace counts as empty and gets the default text for the device
    // type.
    if (screenTxt.trim().length() == 0) {
      if (isTablet) {
        setScreenText(getResources().getString(StringIds.EMPTY_SCREEN_TEXT_TABLET));
      } else {
        setScreenText(getResources().getString(StringIds.EMPTY_SCREEN_TEXT));
      }
    } else {
      setScreenText(sr.getLabel());
    }
    setScreenTextMode(ScreenTextMode.AlignTop);
    setTextMaxHeightPercentage(50);

    // show the required indicator and raise the iteration count to the minimum
    if ((minAnswersRule != null) && (minAnswersRule.toInt(0) > 0)) {
      showRequiredIndicators();
      // The minimum only raises the count. For example, a loop count of 2 with MinAnswers 3
      // becomes 3, while a loop count of 5 stays 5.
      if (maxIterations < minAnswersRule.toInt(0)) {
        maxIterations = minAnswersRule.toInt(0);
      }
    }

    if (sr.getDescription().trim().length() == 0) {
      if (isTablet) {
        setHeaderText(getResources().getString(StringIds.EMPTY_HEADER_TABLET));
      } else {
        setHeaderText(getResources().getString(StringIds.EMPTY_HEADER));
      }
    } else {
      setHeaderText(sr.getDescription());
    }

    // label used when numbering iterations
    if (defaultIterationLabelRule != null) {
      // The raw value is used as is, so it must be set before getLoopItems below reads it.
      iterationLabelKey = defaultIterationLabelRule.getRawValue();
    }

    // custom labels for the continue button and the add footer
    if (continueLabelRule != null) {
      continueButton.setText(continueLabelRule.getRawValue());
    }
    if (addIterationLabelRule != null) {
      // Overrides the footer text chosen in the constructor.
      loopAdapter.setFooterText(addIterationLabelRule.getRawValue());
    }

    // load loop results in an adapter
    long identityScreenId = 0;
    if (loopIdentityRule != null) {
      // The id is 0 both when there is no identity rule and when the rule's value parses to the
      // default.
      identityScreenId = loopIdentityRule.toLong(0);
    }
    List<Assessment> items = LoopUtils.getLoopItems(getContext(), getSurveyResult(), sr, identityScreenId,
        iterationLabelKey);
    // The adapter's answer count drives the isValid comparison against maxIterations.
    loopAdapter.setAnswers(items);

    // no continue or baseline selection yet
    loadingResult = false;
  }

  @Override
  protected void onStartScreen() {
  }

  @Override
  protected void onFocusGained() {
  }

  @Override
  protected void onPause() {
  }

  @Override
  protected void onPrepare() {
  }

  @Override
  protected void onRefresh() {
  }

  @Override
  protected void onStartAsync() {
  }

  @Override
  protected void onStopScreen() {
  }
}
