/*
 * An admin menu page whose three radio buttons map to two stored flags, debug mode and privacy
 * accepted. One listener shared by all three radios reacts whenever one turns on and sets the
 * other two off. onStart reads both flags and checks the matching radio. onPause calls
 * applySelection, which writes the flag pair for the chosen radio. Back navigation shows the
 * GeneralOptions page with a backward transition.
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
public class ThreeWayOptionsMenuView extends BaseMenuView{
	private MenuSwitcherPage navigator;
	private SurveyEngineTextView headerText;	
	private SurveyEngineRadioButton thirdRadio, firstRadio, secondRadio;

	/**
	 * A radio turning off is ignored. Re-checking the clicked radio changes nothing. Unchecking
	 * the other two fires this listener again with isChecked false, so the calls do not loop.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked){
				if (buttonView == firstRadio){
					firstRadio.setChecked(true);
					secondRadio.setChecked(false);
					thirdRadio.setChecked(false);
				} else if (buttonView == secondRadio){
					firstRadio.setChecked(false);
					secondRadio.setChecked(true);
					thirdRadio.setChecked(false);
				} else {
					firstRadio.setChecked(false);
					secondRadio.setChecked(false);
					thirdRadio.setChecked(true);
				}
			} 
		} 	
	};

	public ThreeWayOptionsMenuView(AdminActivity activity, MenuSwitcherPage menuSwitcherPage) {
		super(activity);
		this.navigator = menuSwitcherPage;

		this.setContentView(LayoutIds.threeWayOptionsMenu);

		this.headerText = this.findViewById(ResourceIds.threeWayOptionsHeaderText);
		this.firstRadio = this.findViewById(ResourceIds.threeWayOptionsFirstRadio);
		this.firstRadio.setOnCheckedChangeListener(checkedChangeListener);
		this.secondRadio = this.findViewById(ResourceIds.threeWayOptionsSecondRadio);
		this.secondRadio.setOnCheckedChangeListener(checkedChangeListener);
		this.thirdRadio = this.findViewById(ResourceIds.threeWayOptionsThirdRadio);
		this.thirdRadio.setOnCheckedChangeListener(checkedChangeListener);
	}

	// Each option maps to a combination of the two stored flags
	private void applySelection(){
		try {
			// Example mapping: first checked writes debug true and privacy true. Second writes
			// debug false and privacy true. Any other state, including no radio checked, writes
			// debug true and privacy false.
			if (this.firstRadio.isChecked()){
				SurveyConfig.setDebugMode(this.getContext(), true);
				SurveyConfig.setPrivacyAccepted(this.getContext(), true);
			} else if (this.secondRadio.isChecked()){
				SurveyConfig.setDebugMode(this.getContext(), false);
				SurveyConfig.setPrivacyAccepted(this.getContext(), true);
			} else {
				SurveyConfig.setDebugMode(this.getContext(), true);
				SurveyConfig.setPrivacyAccepted(this.getContext(), false);
			}
		} catch (SurveyException e){}
	}

	@Override
	protected void releaseViews() {
		this.thirdRadio.setOnCheckedChangeListener(null);
		thirdRadio = null;

		this.secondRadio.setOnClickListener(null);
		secondRadio = null;

		this.firstRadio.setOnCheckedChangeListener(null);
		firstRadio = null;

		checkedChangeListener = null;
		headerText = null;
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
		// privacyAccepted starts true, and the catch sets debug to true. So whichever read throws,
		// both values end up true and the first radio is chosen.
		boolean privacyAccepted = true;
		boolean debug;
		try {
			debug = SurveyConfig.isDebugMode(this.getContext());
			privacyAccepted = SurveyConfig.isPrivacyAccepted(this.getContext());
		} catch (SurveyException e) {
			debug = true;
		}

		String header = AppStrings.getReplacedString(this.getContext(), StringIds.threeWayOptionsPrompt);
		this.headerText.setText(header);

		// Decoding mirrors applySelection: debug with privacy selects first, debug without privacy
		// selects third, and debug off selects second whatever privacy holds.
		if (debug){
			if (privacyAccepted){
				firstRadio.setChecked(true);
				secondRadio.setChecked(false);
				thirdRadio.setChecked(false);
			} else {
				firstRadio.setChecked(false);
				secondRadio.setChecked(false);
				thirdRadio.setChecked(true);
			}				
		} else {
			firstRadio.setChecked(false);
			secondRadio.setChecked(true);
			thirdRadio.setChecked(false);
		}
		showProgress();
	}

	@Override
	public String getHeaderString() {
		return AppStrings.getReplacedString(this.getContext(), StringIds.threeWayOptionsTitle);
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
