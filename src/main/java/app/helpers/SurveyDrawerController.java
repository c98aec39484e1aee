/*
 * Builds and manages a sliding side drawer that switches between a survey selection list and a
 * results list. addTo inflates the drawer layout once, and it starts GONE. It is shown, hidden,
 * opened or closed through Runnables posted to the drawer, and each one rechecks for null because
 * release may have run first. The current ViewMode decides which pane the ViewSwitcher shows,
 * which switch button is disabled and what the title says. The buttons appear only when both panes
 * are allowed. Static helpers read the settings and resources that decide which result features
 * are offered.
 */
package app.helpers;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import app.config.SurveyConfig;
import app.dialog.ViewRecycler;
import app.res.AppStrings;
import app.res.BoolIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyController;
import app.res.SurveyErrors;
import app.survey2.ResultsSelector;
import app.survey2.SurveySelector;

import com.teltaria.engine.activity.SurveyHost;
import com.teltaria.engine.widget.LeftSlidingDrawer;
import com.teltaria.engine.widget.SurveyEngineButton;
import com.teltaria.engine.widget.SurveyEngineTextView;

import survey.model.SurveySetting;

public class SurveyDrawerController {
	private SurveyEngineTextView statusText;
	private SurveyEngineButton surveyButton;
	private SurveyEngineButton resultsButton;
	private ViewSwitcher viewSwitcher;
	private LeftSlidingDrawer drawer = null;
    private SurveyHost activity;

    //view modes
    private ViewMode mode = ViewMode.None;
    /**
     * Set by setSurveySelectAllowed and setResultsAllowed. The first pane allowed while nothing is
     * shown becomes the current one.
     */
    private boolean surveySelectAllowed;
    private boolean resultsAllowed;
	
	private SurveySelector surveySelectView;
	private ResultsSelector resultsView;
	
	public SurveyDrawerController(SurveyHost activity) {
		this.activity = activity;
        this.surveySelectAllowed = false;
        this.resultsAllowed = false;
		// Both panes are built once and reused; showResults and showSurveySelect only move them in
		// and out of the ViewSwitcher.
		this.surveySelectView = new SurveySelector(activity.getActivity(), this);
		this.resultsView = new ResultsSelector(activity.getActivity(), this);
	}
	
	private View.OnClickListener onSurveyClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showSurveySelect();
		}
	};

    private View.OnClickListener onResultsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showResults();
		}
	};
	 
	private LeftSlidingDrawer.OnDrawerOpenListener drawerOpenListener = new LeftSlidingDrawer.OnDrawerOpenListener() {
		
		@Override
		public void onDrawerOpen() {
            // Posted so the refresh runs after the open event has been handled. Only the results
            // list reloads on each open; the survey list does not.
            drawer.post(new Runnable() {
                @Override
                public void run() {
                    if (mode == ViewMode.ResultsView) {
                        refreshView();
                    }
                }
            });
		}
	};
	
	private void createDrawer() {
		// Inflation happens only once, and the views found here stay valid until release nulls
		// them.
		if (drawer != null) return;

		drawer = (LeftSlidingDrawer) View.inflate(activity.getActivity(), LayoutIds.survey_drawer, null);
		// Starts hidden, so showDrawer must be called before the drawer can be seen.
		drawer.setVisibility(View.GONE);
		
		statusText = (SurveyEngineTextView) drawer.findViewById(ResourceIds.drawer_title);
        surveyButton = (SurveyEngineButton) drawer.findViewById(ResourceIds.drawer_survey_button);
        resultsButton = (SurveyEngineButton) drawer.findViewById(ResourceIds.drawer_results_button);
		viewSwitcher = (ViewSwitcher) drawer.findViewById(ResourceIds.drawer_view_switcher);

        surveyButton.setOnClickListener(onSurveyClick);
        resultsButton.setOnClickListener(onResultsClick);
        
        drawer.setOnDrawerOpenListener(drawerOpenListener);
    }
	
	public static boolean isDeviceEmailAllowed(Context ctx, SurveyController controller) {
		SurveySetting setting = controller.findTheme(SurveySetting.Key.AllowDeviceEmailResult);
		if (setting == null) return false;

		return setting.getBooleanValue();
	}
	
	public static boolean isEmailOnSurveyCompleteAllowed(Context ctx, SurveyController controller) {
		SurveySetting setting = controller.findTheme(SurveySetting.Key.AllowEmailResultOnSurveyComplete);
		if (setting == null) return false;

		return setting.getBooleanValue();
	}
	
	public static boolean isReviewableResultsEnabled(Context ctx, SurveyController controller) {		
		SurveySetting setting = controller.findTheme(SurveySetting.Key.EnableReviewableResults);
		if (setting == null) return false;

		return setting.getBooleanValue();
	}
	
	public static boolean canShowResults(Context ctx, SurveyController controller) {
		// Results can be shown if the results layout is supported or reviewable results are
		// enabled.
		if (supportsResultsLayout(ctx)) return true;
		if (isReviewableResultsEnabled(ctx, controller)) return true;		
		return false;
	}
	
    // Indicates whether or not results view is enabled
    public static boolean supportsResultsLayout(Context ctx) {
        // A resource flag turns the results view on outright. Otherwise a hidden survey also turns
        // it on, and a failure reading that config counts as not hidden.
        if (ctx.getResources().getBoolean(BoolIds.RESULTSLAYOUT)) return true;

        try {
            if (SurveyConfig.isSurveyHidden(ctx)) {
                return true;
            }
        } catch (SurveyErrors.SurveyException ex) {
        }

        return false;
    }

    /**
     * Uses the views found by createDrawer, so addTo must run before any call that reaches here,
     * including setResultsAllowed and setSurveySelectAllowed.
     */
    private void updateButtons() {
        // With only one pane allowed there is nothing to switch to, so both buttons are hidden.
        if (surveySelectAllowed && resultsAllowed) {
            surveyButton.setVisibility(View.VISIBLE);
			resultsButton.setVisibility(View.VISIBLE);
        } else {
			surveyButton.setVisibility(View.GONE);
			resultsButton.setVisibility(View.GONE);
		}

        // The button for the pane already showing is disabled, leaving only the other one
        // clickable.
        if (mode == ViewMode.SurveySelect) {
			surveyButton.setEnabled(false);
            resultsButton.setEnabled(true);							
			statusText.setText(AppStrings.getReplacedString(activity.getActivity(), StringIds.survey_select_title));
			
		} else if (mode == ViewMode.ResultsView) {
			surveyButton.setEnabled(true);
            resultsButton.setEnabled(false);
			statusText.setText("Results List");
		} else {
			surveyButton.setEnabled(true);
            resultsButton.setEnabled(true);
			statusText.setText("");
		}
	}
	
	public void addTo(RelativeLayout home) {
		this.createDrawer();
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
				(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);			
		
		home.addView(drawer, params);
		
		this.updateButtons();
	}	
	
	public void closeDrawer() {
		if (drawer == null) return;
		
		drawer.post(new Runnable() {
            // Uses animateClose, while setDrawerOpen(false) calls close instead.
            @Override
            public void run() {
                if (drawer != null) drawer.animateClose();
            }
        });
	}

	public void release() {
        // Only the drawer and its child views are let go; the two pane objects and the current
        // mode are kept.
        if (drawer != null) {
            drawer.setOnDrawerOpenListener(null);
            ViewRecycler.clearChildViews(drawer);
            drawer = null;
        }
		this.drawerOpenListener = null;
        this.viewSwitcher = null;
        this.resultsButton = null;
        this.surveyButton = null;
        this.statusText = null;
	}
	
	public void hideDrawer() {
		if (drawer == null) return;
		
		drawer.post(new Runnable() {
            @Override
            public void run() {
                if (drawer != null) {
                    drawer.setVisibility(View.GONE);
                }
            }
        });
	}
	
	public void setDrawerOpen(final boolean open) {
		if (drawer == null) return;
		
		drawer.post(new Runnable() {
            @Override
            public void run() {
                if (drawer != null) {
                    if (open) {
                        drawer.open();
                    } else {
                        drawer.close();
                    }
                }
            }
        });
	}
	
	public void refreshView() {	
		if (mode == ViewMode.SurveySelect) {
			surveySelectView.refresh();
		} else if (mode == ViewMode.ResultsView) {
			resultsView.refresh();
		}
	}
	
	public void setResultsAllowed(boolean allowed) {
		resultsAllowed = allowed;
		
		// Allowing results while no pane is shown opens the results pane. Disallowing them while
		// that pane shows empties the drawer without switching to survey select. Any other change
		// only updates the buttons.
		if (allowed && mode == ViewMode.None) {
			showResults();
		} else if (!allowed && mode == ViewMode.ResultsView) {
			clearView();
		} else {
			updateButtons();
		}
	}
		
	public void setSurveySelectAllowed(boolean allowed) {
		surveySelectAllowed = allowed;
		
		if (allowed && mode == ViewMode.None) {	
			showSurveySelect();
		} else if (!allowed && mode == ViewMode.SurveySelect) {
			clearView();
		} else {
            updateButtons();
        }
	}
	
	public void showDrawer() {		
		if (drawer == null) return;
		
		drawer.post(new Runnable() {
            @Override
            public void run() {
                if (drawer != null) {
                    drawer.setVisibility(View.VISIBLE);
                }
            }
        });
	}
	
	public void clearView() {		
		// Both panes leave the switcher, so the next show call starts again from an empty
		// switcher.
		if (mode == ViewMode.None) return;

        viewSwitcher.removeAllViews();
        mode = ViewMode.None;
        updateButtons();
	}
	
	public void showResults() {
		if (mode == ViewMode.ResultsView) return;
		
		resultsView.setLayoutParams(new FrameLayout.LayoutParams
				(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		// The switcher holds at most two children. With fewer, the pane is appended. Otherwise the
		// child not on screen is removed and the pane is appended after the current one, so
		// showNext moves to it.
		if (viewSwitcher.getChildCount() < 2) {
			viewSwitcher.addView(resultsView);
		} else {				
			View usedView;
			if (viewSwitcher.getCurrentView() == viewSwitcher.getChildAt(0)) {
				usedView = viewSwitcher.getChildAt(1);
			} else {
				usedView = viewSwitcher.getChildAt(0);
			}
			viewSwitcher.removeView(usedView);
			viewSwitcher.addView(resultsView);
		}
		
		// mode is set before updateButtons and refresh so that both see the new pane.
		mode = ViewMode.ResultsView;
		viewSwitcher.showNext();
		updateButtons();
		// The list reloads each time this pane is switched to.
		resultsView.refresh();
	}
	
	public void showSurveySelect() {		
		if (mode == ViewMode.SurveySelect) return;

		surveySelectView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		// Example: children [survey, results] with results showing. The survey child is removed
		// and added again, giving [results, survey], and showNext then displays survey.
		if (viewSwitcher.getChildCount() < 2) {
			viewSwitcher.addView(surveySelectView);
		} else {			
			View usedView;
			if (viewSwitcher.getCurrentView() == viewSwitcher.getChildAt(0)) {
				usedView = viewSwitcher.getChildAt(1);
			} else {
				usedView = viewSwitcher.getChildAt(0);
			}
			viewSwitcher.removeView(usedView);
			viewSwitcher.addView(surveySelectView);
		}
		
		mode = ViewMode.SurveySelect;
		viewSwitcher.showNext();
		updateButtons();
		surveySelectView.refresh();
	}
	
	public SurveySelector getSurveySelectView() { return surveySelectView; }
    public SurveyHost getActivity() { return activity; }

    /**
     * None means the switcher is empty, either after construction or after clearView.
     */
    private enum ViewMode { SurveySelect, ResultsView, None }
}
