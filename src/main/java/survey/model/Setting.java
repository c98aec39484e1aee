/*
 * Stores one named setting as a SettingKey and a string value. Typed helpers parse the string as a
 * long or a boolean, and the setValue overloads format longs and booleans back to text. A separate
 * cached Long can be attached through setCachedLong; setValue does not change it.
 */
package survey.model;

import app.dialog.BooleanParser;

public class Setting {
	public static enum SettingKey {
		ShowAdminOnStartup,
		DeviceUUID,
		DeviceName,
		DeviceAuthenticated,
		CompanyIdentifier,
		CompanyPassword,
		CurrentSurveyID,
		ActiveSurveyScreenID,
		CurrentLocale,
		SurveyUpdateRequired,
		ServerConnectionID,
		ShowQuickSurveySwitch,
		HideAdminOnPurchased,
		HideSurveyStartScreen,
		AutoSurveyFinishScreen,
		ShowFlashingNextButton,
		GPSLocationRequired,
		DeviceTypeOverride,
		LandscapeMode,
		CameraResWidth,
		CameraResHeight,
		InstallationGUID,
		CameraFacing,
		EnableAutoNext,
		CurrentBaselineLocalId,
		EnableFab,
		CameraFlash,
		CameraFocusMode,
		CameraFixMode,
		CurrentSurveyTag,
		CameraExternal,
		Undefined
	}

	/**
	 * A new setting has no value, so getLongValue returns its default until a value is set.
	 */
	public Setting(SettingKey newKey) {
		this(newKey, null);
	}

	/**
	 * Returns the default for a null value or for any text Long.valueOf rejects. For example, "42"
	 * gives 42, while "4.2" or "" gives defaultValue.
	 */
	public long getLongValue(long defaultValue) {
		long result = defaultValue;
		if (value == null) {
			return result;
		}
		try {
			result = Long.valueOf(value);
		}
		catch (Exception ex) {
			// No-action: Use default value.
		}
		return result;
	}

	/**
	 * Two settings with the same key and value still differ if their cached Longs differ.
	 */
	@Override
	public boolean equals(Object rhs) {
		if (this == rhs) {
			return true;
		}
		if (!(rhs instanceof Setting)) {
			return false;
		}
		Setting obj = (Setting)rhs;
		if (!Utils.equalLongs(cachedLong, obj.cachedLong)) {
			return false;
		}
		if (key != obj.key) {
			return false;
		}
		if (!Utils.equalStrings(value, obj.value)) {
			return false;
		}
		return true;
	}

	public Long getCachedLong() {
		return cachedLong;
	}
	public SettingKey getKey() {
		return key;
	}
	public String getValue() {
		return value;
	}

	public boolean getBooleanValue(boolean defaultValue) {
		return BooleanParser.parseBoolean(value, defaultValue);
	}
	public void setCachedLong(Long newValue) {
		cachedLong = newValue;
	}
	/**
	 * Stores the decimal text: 7 becomes "7", which getLongValue reads back as 7.
	 */
	public void setValue(long newValue) {
		value = String.valueOf(newValue);
	}
	public void setValue(String newValue) {
		value = newValue;
	}
	/**
	 * Stores "true" or "false", which getBooleanValue later passes to BooleanParser.
	 */
	public void setValue(boolean newValue) {
		value = String.valueOf(newValue);
	}

	protected Setting(SettingKey newKey, String newValue) {
		key = newKey;
		value = newValue;
	}

	private Long cachedLong = null;
	private SettingKey key;
	private String value;
}
