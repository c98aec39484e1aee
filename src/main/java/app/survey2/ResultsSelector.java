package app.survey2;

import android.content.Context;
import android.widget.FrameLayout;

import app.helpers.SurveyDrawerController;
import app.survey.ui.SurveyListView;

/**
 * The drawer page that lists the stored survey results for review
 * (the same list as the end screen's Review: SurveyListView).
 */
public class ResultsSelector extends FrameLayout {

	private final SurveyDrawerController drawerController;
	private final SurveyListView resultList;

	public ResultsSelector(Context context, SurveyDrawerController drawerController) {
		super(context);
		this.drawerController = drawerController;

		resultList = new SurveyListView(context);
		addView(resultList, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Reloads the results, most recent first, without a focused result. */
	public void refresh() {
		resultList.showSurveys(null);
	}
}
