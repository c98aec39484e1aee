/*
 * Maps setting names used in survey data to SurveySetting.Key constants and back. Lookups ignore
 * case because the backing map is a TreeMap ordered by String.CASE_INSENSITIVE_ORDER, so
 * "surveylanguage" and "SURVEYLANGUAGE" both find SurveyLanguage. The table is filled once by the
 * static initializer when the class loads. SurveySetting.getSettingKey turns its stored key text
 * into an enum constant through keyOf.
 */
package survey.model;

import java.util.Map;
import java.util.TreeMap;

public class SettingKeyLookup {
    /**
     * Entries are sorted by case-insensitive comparison, so two names that differ only in case
     * would share one slot. Iteration follows comparator order, not the order of the put calls
     * below.
     */
    private static Map<String, SurveySetting.Key> keysByName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    static {
        keysByName.put("CaptureGPSInformation", SurveySetting.Key.CaptureGPSInformation);
        keysByName.put("SurveyLanguage", SurveySetting.Key.SurveyLanguage);
        keysByName.put("AllowHotAnswers", SurveySetting.Key.AllowHotAnswers);
        keysByName.put("AllowAutoUploadOverride", SurveySetting.Key.AllowAutoUploadOverride);
        keysByName.put("AutoUploadAfterQty", SurveySetting.Key.AutoUploadAfterQty);
        keysByName.put("HotAnswerEmailAddress", SurveySetting.Key.HotAnswerEmailAddress);
        keysByName.put("WidgetTheme", SurveySetting.Key.WidgetTheme);
        keysByName.put("FontColour", SurveySetting.Key.FontColour);
        keysByName.put("SmallDeviceAnswerFontSize", SurveySetting.Key.SmallDeviceAnswerFontSize);
        keysByName.put("SmallDeviceQuestionFontSize", SurveySetting.Key.SmallDeviceQuestionFontSize);
        keysByName.put("LargeDeviceAnswerFontSize", SurveySetting.Key.LargeDeviceAnswerFontSize);
        keysByName.put("LargeDeviceQuestionFontSize", SurveySetting.Key.LargeDeviceQuestionFontSize);
        keysByName.put("BackgroundImageUrl", SurveySetting.Key.BackgroundImageUrl);
        keysByName.put("LockScreenEnabled", SurveySetting.Key.LockScreenEnabled);
        keysByName.put("LockScreenUnlockDelay", SurveySetting.Key.LockScreenUnlockDelay);
        keysByName.put("LockScreenImageUrl", SurveySetting.Key.LockScreenImageUrl);
        keysByName.put("NavigationBarTheme", SurveySetting.Key.NavigationBarTheme);
        keysByName.put("AlertWhenAutoUploadFails", SurveySetting.Key.AlertWhenAutoUploadFails);
        keysByName.put("ShowProgressBarAtTop", SurveySetting.Key.ShowProgressBarAtTop);
        keysByName.put("ShowProgressBarAtBottom", SurveySetting.Key.ShowProgressBarAtBottom);
        keysByName.put("EnableAutoNext", SurveySetting.Key.EnableAutoNext);
        keysByName.put("DisableBackButton", SurveySetting.Key.DisableBackButton);
        keysByName.put("EnableReviewableResults", SurveySetting.Key.EnableReviewableResults);
        keysByName.put("AllowDeviceTriggerEmailResult", SurveySetting.Key.AllowDeviceTriggerEmailResult);
        keysByName.put("EmailResultAddresses", SurveySetting.Key.EmailResultAddresses);
        keysByName.put("AllowDeviceEmailResult", SurveySetting.Key.AllowDeviceEmailResult);
        keysByName.put("AllowEmailResultOnSurveyComplete", SurveySetting.Key.AllowEmailResultOnSurveyComplete);
        keysByName.put("DisplaySurveyScore", SurveySetting.Key.DisplaySurveyScore);
        keysByName.put("DisplaySurveyScoreTitle", SurveySetting.Key.DisplaySurveyScoreTitle);
        keysByName.put("DisplaySurveyScoreMessage", SurveySetting.Key.DisplaySurveyScoreMessage);
        keysByName.put("EnableTextToSpeech", SurveySetting.Key.EnableTextToSpeech);
        keysByName.put("AllowSavingPartialResultOnExit", SurveySetting.Key.AllowSavingPartialResultOnExit);
        keysByName.put("ShowResumeSurveyDialog", SurveySetting.Key.ShowResumeSurveyDialog);
        keysByName.put("DisableUploadResultFAB", SurveySetting.Key.DisableUploadResultFAB);
        // Because comparison ignores case, "Undefined" and "UNDEFINED" also resolve to this entry.
        keysByName.put("undefined", SurveySetting.Key.Undefined);
    }

    /**
     * The name comes from the same table that keyOf reads, so any change to the registrations
     * above affects lookups in both directions.
     */
    public static String nameOf(SurveySetting.Key code) {
        return Utils.keyOf(keysByName,code);
    }
    /**
     * Returns null for any name with no entry, including the empty key a new SurveySetting starts
     * with. A null argument makes the case-insensitive comparator throw NullPointerException,
     * because the map is never empty.
     */
    public static SurveySetting.Key keyOf(String key) {
        return keysByName.get(key);
    }
}
