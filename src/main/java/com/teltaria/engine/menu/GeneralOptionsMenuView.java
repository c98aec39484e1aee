/*
 * An admin menu page whose two radio buttons switch the stored survey-hidden flag. The constructor
 * inflates the layout and attaches one shared listener to both radios. When either radio turns on,
 * the listener turns the other off. onStart copies the stored flag into the radios and fills the
 * header text. onPause passes the chosen radio to applySelection, which writes the flag back. Both
 * back paths ask the shared MenuSwitcherPage to show the GeneralOptions page with a backward
 * transition.
 */
package com.teltaria.engine.menu;

import android.annotation.SuppressLint;
import android.widget.CompoundButton;

import com.teltaria.engine.activity.AdminActivity;
import com.teltaria.engine.widget.SurveyEngineRadioButton;
import com.teltaria.engine.widget.SurveyEngineTextView;

import app.config.SurveyConfig;
import app.res.AppStrings;
import app.res.SurveyErrors.SurveyException;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;

@SuppressLint("ViewConstructor")
public class GeneralOptionsMenuView extends BaseMenuView{
	private MenuSwitcherPage navigator;
	private SurveyEngineTextView headerText;	
	private SurveyEngineRadioButton offRadio, onRadio;
	
	/**
	 * A radio turning off is ignored here, so the pair stays exclusive only by unchecking the
	 * partner. That setChecked(false) call fires this listener again with isChecked false, which
	 * ends the chain.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener(){
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView == offRadio){
				if (isChecked) onRadio.setChecked(false);
			} else {
				if (isChecked) offRadio.setChecked(false);
			}
		}		
	};
	
	/**
	 * setContentView must run before the findViewById calls, because the header and both radios
	 * are looked up inside the inflated layout.
	 */
	public GeneralOptionsMenuView(AdminActivity activity, MenuSwitcherPage menuSwitcherPage) {
		super(activity);
		this.navigator = menuSwitcherPage;
		
		this.setContentView(LayoutIds.generalOptionsMenu);
		
		this.headerText = this.findViewById(ResourceIds.generalOptionsHeaderText);
		this.offRadio = this.findViewById(ResourceIds.generalOptionsOffRadio);
		this.offRadio.setOnCheckedChangeListener(checkedChangeListener);
		this.onRadio = this.findViewById(ResourceIds.generalOptionsOnRadio);
		this.onRadio.setOnCheckedChangeListener(checkedChangeListener);
	}

	// Stores the selection only when it differs from the current setting
	private void applySelection(){
		try {
			boolean hiddenFlag = SurveyConfig.isSurveyHidden(this.getContext());
			// Example: with on checked and the stored flag false, true is written; with on checked
			// and the flag already true, neither branch runs and nothing is written.
			if (this.onRadio.isChecked() && !hiddenFlag){
				SurveyConfig.setSurveyHidden(this.getContext(), true);
			} else if (this.offRadio.isChecked() && hiddenFlag){
				SurveyConfig.setSurveyHidden(this.getContext(), false);
			}
		} catch (SurveyException e) {}
	}
	
	@Override
	protected void releaseViews() {
		this.onRadio.setOnCheckedChangeListener(null);
		this.onRadio = null;
		
		this.offRadio.setOnCheckedChangeListener(null);
		this.offRadio = null;
		
		this.checkedChangeListener = null;
		this.headerText = null;
		
	}
	
	@Override
	protected void onResume() {}

	@Override
	protected void onPause() {
		this.returnToAdminMenu();
		this.applySelection();
	}
	
	@Override
	protected void onStart() {
		// If reading the flag throws, the header text, both radios and the showProgress call are
		// all skipped.
		try {
			boolean hiddenFlag = SurveyConfig.isSurveyHidden(this.getContext());
			
			String header = AppStrings.getReplacedString(this.getContext(), StringIds.generalOptionsPrompt);
			this.headerText.setText(header);
			
			if (hiddenFlag){
				this.offRadio.setChecked(false);
				this.onRadio.setChecked(true);
			} else {
				this.offRadio.setChecked(true);
				this.onRadio.setChecked(false);
			}
			showProgress();
		} catch (SurveyException e) {}
		
	}
	
	@Override
	public String getHeaderString() {
		return AppStrings.getReplacedString(this.getContext(), StringIds.generalOptionsTitle);
	}

	@Override
	public void onBack() {
		navigator.showPage(MenuSwitcherPage.MenuPage.GeneralOptions, MenuSwitcherPage.TransitionDirection.Backward);
	}

	@Override
	public boolean onBackPressed() {
		navigator.showPage(MenuSwitcherPage.MenuPage.GeneralOptions, MenuSwitcherPage.TransitionDirection.Backward);
		return true;
	}
}
