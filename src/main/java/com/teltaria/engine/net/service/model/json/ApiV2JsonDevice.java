/*
 * Plain data shapes for device profiles. The get-profile model carries device descriptors plus a
 * state listing the surveys and baselines the device holds. The profile model lists survey and
 * baseline references by id and version, with a company identifier, a device name and a
 * registration flag.
 */
package com.teltaria.engine.net.service.model.json;

import java.util.List;

@SuppressWarnings("ALL")
public class ApiV2JsonDevice {

	public static class Json_ApiV2_GetDeviceProfileModel {
		public String deviceIdentifier;
		public String deviceLocale;
		public String deviceType;
		public String deviceName;
		public String deviceOS;
		public String applicationVersionNumber;
		public String deviceLanguage;
		public Json_ApiV2_DeviceStateModel deviceState;
	}

	public static class Json_ApiV2_DeviceStateModel {
		public List<Json_ApiV2_DeviceSurveyStateReference> surveys;
		public List<Json_ApiV2_DeviceBaselineStateReference> baselines;
	}

	/**
	 * Beyond id and version, each survey state entry also carries whether the survey is on the
	 * device and its result count.
	 */
	public static class Json_ApiV2_DeviceSurveyStateReference {
		public long surveyId;
		public long surveyVersion;
		public boolean isOnDevice;
		public int resultCount;
	}

	public static class Json_ApiV2_DeviceBaselineStateReference {
		public long baselineId;
	}

	public static class Json_ApiV2_DeviceProfileModel {
		public List<Json_ApiV2_DeviceSurveyReference> surveys;
		public List<Json_ApiV2_DeviceBaselineReference> baselines;
		public String companyIdentifier;
		public String deviceName;
		public boolean deviceIsRegistered;
	}

	public static class Json_ApiV2_DeviceSurveyReference {
		public long surveyId;
		public long surveyVersion;
	}

	public static class Json_ApiV2_DeviceBaselineReference {
		public long baselineId;
		public long surveyId;
		public long surveyVersion;
	}

}
