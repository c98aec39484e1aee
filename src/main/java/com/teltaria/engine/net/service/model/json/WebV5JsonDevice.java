/*
 * Data shapes for four device call groups: authenticate, remove, update name and get profile. Each
 * group has a request type with capitalised fields and a response type whose single field d wraps
 * the result type, so the outcome is read through d. The authenticate, remove and update-name
 * results report Success and a Message. The profile result reports registration, lost-or-stolen
 * and demo flags, an error message, a company identifier, a device name and a list of survey id
 * and version pairs.
 */
package com.teltaria.engine.net.service.model.json;

import java.util.List;

public class WebV5JsonDevice {
	/*
	AuthenticateDeviceModel
	 */
	public static class Json_WebV5_AuthenticateDevice{
		/**
		 * The authentication PIN is sent along with the same device descriptors that the profile
		 * request carries.
		 */
		public String DeviceAuthenticationPIN;
		public String DeviceIdentifier;
		public String DeviceLocale;
		public String DeviceName;
		public String DeviceOS;
		public String DeviceType;
		public String ApplicationVersionNumber;
		public String DeviceLanguage;
	}

	@SuppressWarnings("unused")
	public static class Json_WebV5_AuthenticateDeviceResponse{
		/**
		 * The outcome is reached only through d, which is null unless set.
		 */
		public Json_WebV5_AuthenticateDeviceResult d;
	}

	@SuppressWarnings("unused")
	public static class Json_WebV5_AuthenticateDeviceResult{
		public String CompanyIdentifier;
		public boolean Success;
		public String Message;
	}

	/*
	RemoveDeviceModel
	 */
	@SuppressWarnings("unused")
	public static class Json_WebV5_RemoveDevice{
		public String DeviceIdentifier;
	}

	@SuppressWarnings("unused")
	public static class Json_WebV5_RemoveDeviceResponse{
		public Json_WebV5_RemoveDeviceResult d;
	}

	@SuppressWarnings("unused")
	public static class Json_WebV5_RemoveDeviceResult{
		public String CompanyIdentifier;
		public boolean Success;
		public String Message;
	}

	/*
	UpdateDeviceNameModel
	 */
	@SuppressWarnings("unused")
	public static class Json_WebV5_UpdateDeviceName{
		public String DeviceIdentifier;
		public String DeviceName;
	}

	@SuppressWarnings("unused")
	public static class Json_WebV5_UpdateDeviceNameResponse{
		public Json_WebV5_UpdateDeviceNameResult d;
	}

	@SuppressWarnings("unused")
	public static class Json_WebV5_UpdateDeviceNameResult{
		public boolean Success;
		public String Message;
	}

	/*
	GetDeviceProfileModel
	 */
	@SuppressWarnings("unused")
	public static class Json_WebV5_GetDeviceProfile{
		public String DeviceIdentifier;
		public String DeviceLocale;
		public String DeviceType;
		public String DeviceName;
		public String DeviceOS;
		public String ApplicationVersionNumber;
		public String DeviceLanguage;
	}

	@SuppressWarnings("unused")
	public static class Json_WebV5_GetDeviceProfileResponse{
		public Json_WebV5_GetDeviceProfileResult d;
	}

	@SuppressWarnings("unused")
	public static class Json_WebV5_GetDeviceProfileResult{
		public boolean DeviceIsRegistered;
		public boolean IsDeviceLostOrStolen;
		public String ErrorMessage;
		public boolean IsDemoSurvey;
		public String CompanyIdentifier;
		public String DeviceName;
		/**
		 * Each entry pairs a survey id with its version.
		 */
		public List<Json_WebV5_SurveyRef> Surveys;
	}

	public static class Json_WebV5_SurveyRef{
		public long Id;
		public long Version;
	}
}
