/*
 * Keeps a progress bar view in step with where the user is in the current survey. update()
 * rebuilds a sorted list of screen page ids whenever the survey's end time, used as its version,
 * changes, and resets the bar's range to fit that list. updateProgress() then moves the bar to the
 * index of the first current screen in that list. The bar is built lazily by attach() and lives in
 * whichever LinearLayout was attached last, and updateProgress() does nothing until setSurvey(),
 * attach() and update() have all run.
 */
package app.helpers;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import app.data.ProjectStore;
import app.res.ResourceIds;
import app.res.SurveyController;
import app.res.SurveyErrors.SurveyException;
import com.teltaria.engine.widget.ProgressBarView;
import survey.model.Question2;
import survey.model.SurveySetting;

import java.util.ArrayList;
import java.util.List;

public class ProgressBarController {
	
	private LinearLayout progressContainer = null;
	private ProgressBarView progressBar = null;
	private List<Long> screenIds = null;
	private Context context = null;
	private SurveyController survey = null;
	/**
	 * Holds the survey end time the screen list was built for; starting at 0 makes the first
	 * update() call build the list.
	 */
	private Long lastVersion = 0L;
	
	public ProgressBarController(Context context) {
	    this.context = context;
	    screenIds = new ArrayList<Long>();
	}
	
	/**
	 * Top is checked first, so when both settings are true the bar goes at the top; settings that
	 * exist but are false give None.
	 */
	public static ProgressBarPosition getProgressBarPosition(SurveyController surveyController) {
		SurveySetting themeItem;
		themeItem = surveyController.findTheme(SurveySetting.Key.ShowProgressBarAtTop);
		SurveySetting bottomItem = surveyController.
				findTheme(SurveySetting.Key.ShowProgressBarAtBottom);
		if((themeItem == null) && (bottomItem == null)) {
			return ProgressBarPosition.None;
		}
		if((themeItem != null) && (themeItem.getBooleanValue())) {
			return ProgressBarPosition.Top;
		}
		if((bottomItem != null) && (bottomItem.getBooleanValue())) {
			return ProgressBarPosition.Bottom;
		}
		return ProgressBarPosition.None;		
	}
	
	/**
	 * Clears the progress bar and screen IDs 
	 */
	public void clear() {
		if(progressBar != null) {
			progressBar.release();
			progressBar = null;
		}
		if(screenIds != null) {
			screenIds.clear();
			screenIds = null;
		}

	}
	
	/**
	 * Hides the progress bar.
	 */
	public void hide() {
		if(progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}	
	}
	
	/**
	 * Rebuilds the screen list and resets the progress bar when the survey version changes.
	 */
	public void update() {
		
		if(survey == null) {
			return;
		}
		
		Long surveyVersion = survey.getSurvey().getEndTime();
		// Both values are boxed Longs, so equals compares their numbers where == would compare
		// references.
		if(!lastVersion.equals(surveyVersion)) {
			screenIds.clear();
			lastVersion = surveyVersion;

			try {
				for(Question2 screen : ProjectStore.getAllSorted(context, survey.getSurvey())) {
					screenIds.add(screen.getPageId());
				}
			}catch(SurveyException ex) {
				// Resetting the version makes the next update() retry the load.
				lastVersion = 0L;
			}
		
			// Progress positions are list indices, so with 5 screens the max is 4 and progress
			// runs 0 to 4; an empty list gets max 1 with progress 0.
			if(progressBar != null) {
				if(screenIds.size() == 0) {
					progressBar.setProgress(0);
					progressBar.setProgressMax(1);
				}else {
					progressBar.setProgress(0);
					progressBar.setProgressMax(screenIds.size() - 1);
				}
			}
		}
	}
	
	/**
	 * Attaches the progress bar to a container.
	 */
	public void attach(LinearLayout container) {
		// Returning here keeps the same bar from being added to the same container twice.
		if(progressContainer == container) {
			return;
		}
		if(progressContainer != null) {
			if(progressBar != null) {
				progressContainer.removeView(progressBar);
			}
		}
		progressContainer = container;
		// Attaching null detaches and releases the bar, and a later attach builds a new one.
		if(progressContainer == null) {
			if(progressBar != null) {
				progressBar.release();
				progressBar = null;
			}
			return;
		}
		
		if(progressBar == null) {
			progressBar = new ProgressBarView(context);
			progressBar.setId(ResourceIds.progressBar);
		}
		// The same view moves between containers, so its layout params are set again for each new
		// parent.
		LinearLayout.LayoutParams lp;
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		progressBar.setLayoutParams(lp);
		progressContainer.addView(progressBar);

	}
	
	/**
	 * Shows the progress bar.
	 */
	public void show() {
		if(progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}	
	}

	/**
	 * Updates the progress bar based on the current screen.
	 */
	public void updateProgress() {
		
		if(survey == null) {
			return;
		}
		
		if(screenIds.size() == 0) {
			return;
		}
		
		if(progressBar == null) {
			return;
		}
		
		Long pageId;
		
		try {
			// For a loop container, its order value is looked up in the list in place of its page
			// id.
			if(LoopUtils.isLoopContainer(survey.getScreens()[0])) {
				pageId = survey.getScreens()[0].getOrder();
			}else {
				pageId = survey.getScreens()[0].getPageId();
			}
		}catch(Exception ex) {
			return;
		}
		
		int pos = screenIds.indexOf(pageId);
		if(pos < 0) {
			return;
		}
		// Skips positions beyond the range set by the last update().
		if(pos > progressBar.getProgressMax()) {
			return;
		}
		progressBar.setProgress(pos);
		
	}
	
	/**
	 * Sets the current survey.
	 */
	public void setSurvey(SurveyController surveyController) {
		this.survey = surveyController;
	}
	
	/**
	 * Enumeration representing the possible positions of the progress bar.
	 */
	public enum ProgressBarPosition {
		Top,
		Bottom,
		None
	}
}
