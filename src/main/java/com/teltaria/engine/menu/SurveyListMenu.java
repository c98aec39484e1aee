package com.teltaria.engine.menu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.config.SurveyConfig;
import app.data.SurveyLoader;
import app.dialog.ResourceNames;
import app.res.AppStrings;
import app.res.BoolIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyEngine;
import app.res.SurveyErrors.SurveyException;

import app.resolver.SurveyActivityResolver;

import com.teltaria.engine.activity.AdminActivity;
import com.teltaria.engine.widget.SurveyEngineTextView;

import survey.model.SurveyEntry;

import java.util.List;

/**
 * Menu view listing the stored surveys, in which one of them can be selected as the active survey
 */
@SuppressLint("ViewConstructor")
public class SurveyListMenu extends BaseMenuView {
	
	private boolean listBuilt = false;
	private TableLayout tableLayout = null;
	private TableRow activeRow = null;
	private TableRow pressedRow = null;
	private Drawable oddRowDrawable;
	private Drawable evenRowDrawable;
	private Drawable activeRowDrawable;
	private Drawable pressedRowDrawable;
	private AdminView navigator;
	
	@Override
	public String getHeaderString() {
		return AppStrings.getReplacedString(getContext(), StringIds.survey_list_header);
	}

	private View.OnClickListener rowClickListener = new View.OnClickListener() {
			
		@Override
		public void onClick(View view) {
			TableRow newActive = (TableRow) view;
			if (newActive != activeRow) {
				newActive.setBackgroundDrawable(activeRowDrawable);
				if (activeRow != null) {
					int position = tableLayout.indexOfChild(activeRow);
					activeRow.setBackgroundDrawable(position%2 == 0 ? evenRowDrawable : oddRowDrawable);
				}
				newActive.postInvalidate();
				if (activeRow != null) activeRow.postInvalidate();
				
				SurveyEntry entry = (SurveyEntry) newActive.getTag();
				if (entry != null) {
					try {
						SurveyEngine.getInstance(getContext()).updateSurvey(entry, false);
					} catch (SurveyException e) {
						return;
					}
					navigator.navigateTo(AdminView.Screen.AdminMain, AdminView.Transition.Backward);
					if (getResources().getBoolean(BoolIds.restart_survey_on_select)) {
						try {
							SurveyConfig.setSurveyName(getContext(), surveyKey);
							SurveyConfig.setCurrentBaseline(getContext(), null);
						} catch (SurveyException e) {
							e.printStackTrace();
						}
						Intent newIntent = new Intent();
				 		newIntent.setClass(getContext(), SurveyActivityResolver.getSurveyActivityClass(getContext()));
				 		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						if (!saveOnExit)
				 			newIntent.putExtra("DoNotSave", true);
						getContext().startActivity(newIntent);
						getAdminActivity().finish();
					}
				}
			} else {
				if (getResources().getBoolean(BoolIds.restart_survey_on_select)) {
					try {
						SurveyConfig.setCurrentBaseline(getContext(), null);
					} catch (SurveyException e) {
						e.printStackTrace();
					}
					Intent newIntent = new Intent();
			 		newIntent.setClass(getContext(), SurveyActivityResolver.getSurveyActivityClass(getContext()));
			 		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					if (!saveOnExit)
			 			newIntent.putExtra("DoNotSave", true);
					getContext().startActivity(newIntent);
					getAdminActivity().finish();
				}
			}
		}
	};
	
	private View.OnTouchListener rowTouchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			TableRow pressed = (TableRow) view;
			if (pressed == activeRow)
				return false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pressedRow = pressed;
				pressedRow.setBackgroundDrawable(pressedRowDrawable);
				LinearLayout deleteLayout = (LinearLayout) pressedRow.findViewById(ResourceIds.row_delete_layout);
				deleteLayout.setVisibility(LinearLayout.INVISIBLE);
				pressedRow.postInvalidate();
			} else if (event.getAction() == MotionEvent.ACTION_UP || 
					 event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (pressedRow != null) {
					int position = tableLayout.indexOfChild(pressedRow);
					pressedRow.setBackgroundDrawable(position%2 == 0 ? evenRowDrawable : oddRowDrawable);
					LinearLayout deleteLayout = (LinearLayout) pressedRow.findViewById(ResourceIds.row_delete_layout);
					deleteLayout.setVisibility(LinearLayout.VISIBLE);
					pressedRow.postInvalidate();
					pressedRow = null;
				}
			}
			return false;
		}
	};
	
	private static boolean saveOnExit = true;
	
	private static boolean filterActive = false;
	
	private static String surveyKey = null;
	
	/**
	 * Disables a restriction to a certain key, so that the full list is shown again
	 * 
	 * @param toSave Whether the survey should be saved when it is restarted
	 */
	public static void resetFilter(boolean toSave) {
		saveOnExit = toSave;
		filterActive = false;
		surveyKey = null;
	}
	
	/**
	 * Enables a restriction to a certain key, so that only surveys with that key will be listed
	 * @param anchorKey The key to use in the filter
	 */
	public static void setFilter(String anchorKey, boolean toSave) {
		saveOnExit = toSave;
		filterActive = true;
		surveyKey = anchorKey;
	}
	
	/**
	 * Standard constructor which inflates the layout and loads the values for the drawables used to mark the rows
	 * 
	 * @param context
	 * 		The activity in which this view is supposed to be used
	 */
	public SurveyListMenu(AdminActivity context, AdminView navigator) {
		super(context);
		setContentView(LayoutIds.survey_list_menu);
		this.navigator = navigator;
		// Get a reference to the table layout
		tableLayout = (TableLayout) findViewById(ResourceIds.survey_table);
				
		// Load the row background drawables, including those for the "active" and "pressed" survey
		oddRowDrawable = getResources().getDrawable(DrawableIds.row_background_odd);
		evenRowDrawable = getResources().getDrawable(DrawableIds.row_background_even);
		activeRowDrawable = getResources().getDrawable(DrawableIds.row_background_active);
		pressedRowDrawable = getResources().getDrawable(DrawableIds.row_background_pressed);
	}
	
	/**
	 * Rebuilds the table layout with the list of surveys
	 */
	public void loadSurveys() {
		// If the table was built before, get rid of the old rows first ...
		if (listBuilt) {
			int count = tableLayout.getChildCount();
			if (count > 1) {
				for (int i = 1; i < count; i++) {
					tableLayout.removeViewAt(1);
				}
			}
		}
		
		
		// ... then get a list of all surveys again
		List<SurveyEntry> surveys = null;
		long current = 0;
		try {
			if (filterActive) {
				surveys = ResourceNames.findMatchingEntries(getContext(), surveyKey);
			} else {
				surveys = SurveyLoader.listEntries(getContext());
			}
			current = SurveyConfig.getCurrentSurveyId(getContext());
		} catch (SurveyException e) {
			return;
		}
		
		activeRow = null;
		boolean oddIteration = true;

		for (SurveyEntry survey : surveys) {
			
			if (survey.getStatus() == SurveyEntry.Status.Incomplete)
				continue;
			TableRow newRow = (TableRow) View.inflate(getContext(), LayoutIds.survey_list_row, null);
			newRow.setTag(survey);
			ImageView badgeView = (ImageView) newRow.findViewById(ResourceIds.row_badge_image);
	
			if (survey.isEnabled()) {
				badgeView.setImageResource(DrawableIds.badge_enabled);
			} else {
				badgeView.setImageResource(DrawableIds.badge_disabled);
			}
			newRow.setOnClickListener(rowClickListener);
			newRow.setOnTouchListener(rowTouchListener);
			
			LinearLayout deleteLayout = (LinearLayout) newRow.findViewById(ResourceIds.row_delete_layout);
			SurveyEngineTextView surveyNameView = (SurveyEngineTextView) newRow.findViewById(ResourceIds.row_survey_name);
			surveyNameView.setText(survey.getTitle());
			
			if (survey.getStartTime() == current) {
				newRow.setBackgroundDrawable(activeRowDrawable);
				activeRow = newRow;
				deleteLayout.setVisibility(LinearLayout.INVISIBLE);
			} else {
				if (oddIteration) {
					newRow.setBackgroundDrawable(oddRowDrawable);
				} else {
					newRow.setBackgroundDrawable(evenRowDrawable);
				}
			}
			oddIteration = !oddIteration;
			
			tableLayout.addView(newRow);
		}
		
		if (activeRow != null) {
			activeRow.requestFocus();
		}
		
		listBuilt = true;
	}
	
	/**
	 * Sets all resources which had to be loaded previously to null
	 */
	@Override
	protected void releaseViews() {
		pressedRowDrawable = null;
		activeRowDrawable = null;
		evenRowDrawable = null;
		oddRowDrawable = null;
		
		tableLayout.removeAllViews();
		tableLayout = null;
	}

	@Override
	protected void onStart() {
		showProgress();
		// Load the survey list so that the highlighted entry of the active survey is correct
		loadSurveys();
	}
	
	/*
	 * 	Both back variants return to the Admin main view
	 */
	
	@Override
	public void onBack() {
		navigator.navigateTo(AdminView.Screen.AdminMain, AdminView.Transition.Backward);
	}
	
	@Override
	public boolean onBackPressed() {
		navigator.navigateTo(AdminView.Screen.AdminMain, AdminView.Transition.Backward);
		return true;
	}

	@Override
	protected void onPause() {
		returnToAdminMenu();
	}
	
	@Override
	protected void onResume() {
		loadSurveys();
	}

}
