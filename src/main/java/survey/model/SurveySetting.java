/*
 * Holds one text key and value belonging to a survey, identified by its survey id and an optional
 * stored setting id. The key text is turned into a SurveySetting.Key through SettingKeyLookup. The
 * value can be read raw, or parsed as a boolean or an int with fallbacks.
 */
package survey.model;

public class SurveySetting {

    /**
     * Undefined and Unimplemented close the list, but only Undefined is registered by name in
     * SettingKeyLookup.
     */
    public enum Key {
        CaptureGPSInformation,
        SurveyLanguage,
        AllowHotAnswers,
        AllowAutoUploadOverride,
        AutoUploadAfterQty,
        HotAnswerEmailAddress,
        WidgetTheme,
        NavigationBarTheme,
        FontColour,
        SmallDeviceAnswerFontSize,
        SmallDeviceQuestionFontSize,
        LargeDeviceAnswerFontSize,
        LargeDeviceQuestionFontSize,
        BackgroundImageUrl,
        LockScreenEnabled,
        LockScreenUnlockDelay,
        LockScreenImageUrl,
        AlertWhenAutoUploadFails,
        ShowProgressBarAtTop,
        ShowProgressBarAtBottom,
        EnableAutoNext,
        DisableBackButton,
        EnableReviewableResults,
        AllowDeviceTriggerEmailResult,
        EmailResultAddresses,
        AllowDeviceEmailResult,
        AllowEmailResultOnSurveyComplete,
        DisplaySurveyScore,
        DisplaySurveyScoreTitle,
        DisplaySurveyScoreMessage,
        EnableTextToSpeech,
        AllowSavingPartialResultOnExit,
        ShowResumeSurveyDialog,
        DisableUploadResultFAB,
        Undefined,
        Unimplemented
    }
    /**
     * Stays null until setSettingId assigns it, since no constructor sets it.
     */
    private Long settingId = null;
    private long surveyId;
    private String key;
    private String value;

    /**
     * Starts with the survey's server id and an empty key and value, so getSettingKey returns null
     * until setKey stores a known name.
     */
    public SurveySetting(SurveyEntry form) {
        this(form.getServerId(), "", "");
    }

    @Override
    public boolean equals(Object rhs){
        if(this == rhs)return true;
        if(!(rhs instanceof SurveySetting))return false;
        SurveySetting rhsSurveySetting = (SurveySetting)rhs;
        if(!Utils.equalLongs(this.settingId,rhsSurveySetting.settingId))return false;
        if(!Utils.equalLongs(this.surveyId,rhsSurveySetting.surveyId))return false;
        if(!Utils.equalStrings(this.key,rhsSurveySetting.key))return false;
        return Utils.equalStrings(this.value, rhsSurveySetting.value);
    }

    protected SurveySetting(long surveyId, String key, String value) {
        this.surveyId = surveyId;
        this.key = key;
        this.value = value;
    }
    public String getKey() {
        return key;
    }
    public long getSurveyId() {
        return surveyId;
    }

    public Key getSettingKey() {
        return SettingKeyLookup.keyOf(key);
    }
    public String getValue() {
        return value;
    }
    /**
     * Boolean.valueOf yields true only for "true" in any case, so "yes", "1" or a null value all
     * give false.
     */
    public boolean getBooleanValue() {
        boolean flag;
        try {
            flag = Boolean.valueOf(value);
        } catch(Exception e) {
            flag = false;
        }
        return flag;
    }
    /**
     * Returns def when the value is null, is not a plain decimal, or is outside int range: "42"
     * gives 42, while " 42" or "2147483648" give def.
     */
    public int parseIntOr(int def) {
        int result;
        try {
            result = Integer.valueOf(value);
        } catch (Exception e) {
            result = def;
        }
        return result;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public void setSettingId(Long settingId) {
        this.settingId = settingId;
    }
    public void setValue(String value) {
        this.value = value;
    }
}
