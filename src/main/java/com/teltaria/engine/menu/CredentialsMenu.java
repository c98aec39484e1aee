package com.teltaria.engine.menu;

import android.view.View;
import android.widget.LinearLayout;

import app.config.ConfigFlags;
import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.res.AppStrings;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

import com.teltaria.engine.activity.AdminActivity;
import com.teltaria.engine.widget.SurveyEngineButton;
import com.teltaria.engine.widget.SurveyEngineEditText;
import com.teltaria.engine.widget.SurveyEngineTextView;

/**
* Admin menu view showing the login state of the device account and its credential fields
*/
public class CredentialsMenu extends BaseMenuView {

	private SurveyEngineTextView titleLabel;
	private SurveyEngineTextView detailLabel;
	private SurveyEngineEditText passwordField;
	private SurveyEngineEditText usernameField;
	private SurveyEngineButton loginButton;
	private SurveyEngineButton changePasswordButton;
	private SurveyEngineButton logoutButton;
	private LinearLayout detailsLayout;
	private LinearLayout optionsLayout;

	@Override
	protected void onPause() {
	}

	protected CredentialsMenu() {
		super(null);
	}

	public CredentialsMenu(AdminActivity activity) {
		super(activity);
		setContentView(LayoutIds.credentials_menu);
		titleLabel = (SurveyEngineTextView) findViewById(ResourceIds.headerLabel);
		detailLabel = (SurveyEngineTextView) findViewById(ResourceIds.detailLabel);
		usernameField = (SurveyEngineEditText) findViewById(ResourceIds.usernameField);
		passwordField = (SurveyEngineEditText) findViewById(ResourceIds.passwordField);
		loginButton = (SurveyEngineButton) findViewById(ResourceIds.loginButton);
		changePasswordButton = (SurveyEngineButton) findViewById(ResourceIds.changePasswordButton);
		logoutButton = (SurveyEngineButton) findViewById(ResourceIds.logoutButton);
		detailsLayout = (LinearLayout) findViewById(ResourceIds.detailsLayout);
		optionsLayout = (LinearLayout) findViewById(ResourceIds.optionsLayout);
	}
	
	@Override
	protected void onStart() {
		refreshState(true);
	}
	
	@Override
	protected void onResume() {
	}

	private void refreshState(boolean passwordChanged) {
		boolean loggedIn;
		try {
			loggedIn = DeviceIdentityConfig.isDeviceAuthenticated(getContext());
		} catch (SurveyException e) {
			SurveyLog.logSurveyException(CredentialsMenu.class, e);
			loggedIn = false;
		}
		
		String username;
		try {
			username = DeviceIdentityConfig.getCompanyPin(getContext());
		} catch (SurveyException e) {
			SurveyLog.logSurveyException(CredentialsMenu.class, e);
			username = "";
		}
		usernameField.setText(username);
		
		int number = 0;
		int accessMode = 1;
		try {
			number = DeviceUtils.getActiveConfigIndex(getContext());
		} catch (SurveyException e) {
			SurveyLog.logSurveyException(CredentialsMenu.class, e);
			number = 0;
		}
		try {
			accessMode = DeviceUtils.getConfigCount(getContext());
		} catch (SurveyException e) {
			SurveyLog.logSurveyException(CredentialsMenu.class, e);
			accessMode = 1;
		}
		
		ConfigFlags subscriptionData = null;
		
		if (number == 0) {
			titleLabel.setText(StringIds.account_title_no_number);
			detailLabel.setText(StringIds.account_detail_default);
		} else if (number == 1) {
			titleLabel.setText(StringIds.account_title_with_number);
			detailLabel.setText(StringIds.account_detail_default);
		} else {
			titleLabel.setText(StringIds.account_title_with_number);
			try {
				subscriptionData = DeviceUtils.getConfig(getContext(), number);
				detailLabel.setText(subscriptionData.getTitle() 
						+ " " + getResources().getString(StringIds.account_detail_suffix));
			} catch (SurveyException e) {
				detailLabel.setText(StringIds.account_detail_default);
			}
		}
		
		if (loggedIn == true) {
			// If the device is already logged in, offer password change and logout instead of login
			loginButton.setEnabled(false);
			loginButton.setVisibility(View.GONE);
			changePasswordButton.setEnabled(true);
			changePasswordButton.setVisibility(View.VISIBLE);
			logoutButton.setEnabled(true);
			logoutButton.setVisibility(View.VISIBLE);
			
			passwordField.setText("******");
			passwordField.setEnabled(false);
			detailsLayout.setVisibility(View.GONE);
			if (number == 0) {
				detailLabel.setVisibility(View.VISIBLE);
			} else if (number == 1) {
				detailLabel.setVisibility(View.INVISIBLE);
			} else {
				detailLabel.setVisibility(View.VISIBLE);
			}
			
			optionsLayout.setVisibility(View.GONE);
		} else {
			// If the device is not logged in, we only need the login button and the password field
			loginButton.setEnabled(true);
			loginButton.setVisibility(View.VISIBLE);
			changePasswordButton.setEnabled(false);
			changePasswordButton.setVisibility(View.GONE);
			logoutButton.setEnabled(false);
			logoutButton.setVisibility(View.GONE);
			
			if (passwordChanged) {
				passwordField.setText("");
			}
			passwordField.setEnabled(true);
			if (accessMode < 2) {
				// Access modes below 2 get no details
				detailsLayout.setVisibility(View.GONE);
			} else if (number == 0) {
				detailsLayout.setVisibility(View.VISIBLE);
				detailLabel.setVisibility(View.VISIBLE);
			} else if (number == 1) {
				detailsLayout.setVisibility(View.VISIBLE);
				detailLabel.setVisibility(View.INVISIBLE);
			} else {
				detailsLayout.setVisibility(View.GONE);
				detailLabel.setVisibility(View.VISIBLE);
			}
			
			optionsLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void releaseViews() {
		loginButton.setOnClickListener(null);
	}

	@Override
	public String getHeaderString() {
		return AppStrings.getReplacedString(getContext(), StringIds.credentials_header);
	}
	
	@Override
	public boolean onBackPressed() {
		getAdminActivity().switchMode(AdminActivity.Mode.Admin);
		return true;
	}
	
}
