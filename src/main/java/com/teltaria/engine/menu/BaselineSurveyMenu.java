package com.teltaria.engine.menu;

import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.SurveyConfig;
import app.data.BaselineStore;
import app.data.SurveyLoader;
import app.res.AppStrings;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

import app.resolver.SurveyActivityResolver;

import com.teltaria.engine.activity.AdminActivity;

import survey.model.LogEntry;
import survey.model.SurveyEntry;

import java.util.List;

/**
 * Shows a list of stored baselines; selecting one starts its survey with that baseline.
 */
public class BaselineSurveyMenu extends BaseMenuView {

	private AdminView navigator;
	
	private boolean selecting = false;

	private RecyclerView recyclerView;
	private MenuAdapter surveyAdapter;

	/** Listener to handle selection of a new baseline survey */
	private MenuAdapter.OnItemClickListener selectionListener = new MenuAdapter.OnItemClickListener() {
		
		@Override
		public void onItemClick(LogEntry item) {
			if (selecting || item == null) {
				return;
			}
			
			selecting = true;
			
			SurveyEntry baseline = null;
			try {
				baseline = SurveyLoader.findById(getContext(), item.getDuration());
				if (baseline == null) {
					SurveyLog.logDebug(BaselineSurveyMenu.class, "Survey for baseline does not exist!");
					selecting = false;
					return;
				}
				SurveyConfig.setCurrentSurveyId(getContext(), baseline.getStartTime());
				SurveyConfig.setCurrentBaseline(getContext(), item);
			} catch (SurveyException e) {
				selecting = false;
				return;
			}
			
			Intent newIntent = new Intent();
	 		newIntent.setClass(getContext(), SurveyActivityResolver.getSurveyActivityClass(getContext()));
	 		getContext().startActivity(newIntent);
			getAdminActivity().finish();
		}
	};

	/**
	 * Standard constructor that creates the view and its list adapter
	 * 
	 * @param adminActivity
	 *            The activity under which this view is used
	 */
	public BaselineSurveyMenu(AdminActivity adminActivity, AdminView navigator) {
		super(adminActivity);
		setContentView(LayoutIds.baseline_survey_menu);
		this.navigator = navigator;
		recyclerView = (RecyclerView) findViewById(ResourceIds.baseline_list);
	
		// use a linear layout manager
		LinearLayoutManager layoutManager = new LinearLayoutManager(adminActivity);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		
		surveyAdapter = new MenuAdapter();
		surveyAdapter.setOnItemClickListener(selectionListener);
		recyclerView.setAdapter(surveyAdapter);
	}
	
	private void loadSurveys() {
		List<LogEntry> entries = null;
		
		try {
			entries = BaselineStore.listAll(getContext());
		} catch (SurveyException e) {
			surveyAdapter.clearItems();
			return;
		}
		surveyAdapter.setItems(entries);
	}

	@Override
	protected void releaseViews() {
		// detach the adapter and layout manager from the Recyclerview
		recyclerView.setAdapter(null);
		recyclerView.setLayoutManager(null);
		recyclerView = null;
		surveyAdapter.clearItems();
		surveyAdapter = null;
	}
	
	@Override
	protected void onStart() {
		showProgress();
		// Load the baseline list
		loadSurveys();
	}
	
	@Override
	public String getHeaderString() {
		return AppStrings.getReplacedString(getContext(), StringIds.baseline_survey_header);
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
