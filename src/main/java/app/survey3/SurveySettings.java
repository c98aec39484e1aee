/*
 * Reads and writes app settings through SettingStore, one Setting key per getter and setter pair.
 * Setters write through the Context passed on each call, while getters read through the Context
 * captured by create, so the two may use different contexts. Every getter supplies a fixed default
 * for an unset key; most defaults are false, 0 or "", with the exceptions noted at each getter.
 * getMaxWidth and getMaxHeight are constants and are not stored.
 */
package app.survey3;

import android.content.Context;

import app.data.SettingStore;
import app.res.SurveyErrors;

import survey.model.Setting;

public class SurveySettings {

    /**
     * Captured once by create and used by every getter and by isDeviceUUIDEmpty; setters ignore it
     * in favour of their own context argument.
     */
    private Context context;
    private SurveySettings(Context context) {
        this.context = context;
    }
    /**
     * The constructor is private, so create is the only way to get an instance.
     */
    public static SurveySettings create(Context context) {
        return new SurveySettings(context);
    }

    /**
     * Setters pass on SurveyException from SettingStore; the getters declare no checked exception.
     */
    public void setAutoSurveyFinishScreen(Context context, boolean check) throws SurveyErrors.SurveyException {
        SettingStore.setBoolean(context, Setting.SettingKey.AutoSurveyFinishScreen, check);
    }

    public void setCameraExternal(Context context, boolean type) throws SurveyErrors.SurveyException {
        SettingStore.setBoolean(context, Setting.SettingKey.CameraExternal, type);
    }

    /**
     * The int is widened to long by setLong, and getCameraFacing reads it back with getInt; the
     * same pattern applies to the fix mode, flash and focus mode setters.
     */
    public void setCameraFacing(Context context, int facing) throws SurveyErrors.SurveyException {
        SettingStore.setLong(context, Setting.SettingKey.CameraFacing, facing);
    }

    public void setCameraFixMode(Context context, int fix) throws SurveyErrors.SurveyException {
        SettingStore.setLong(context, Setting.SettingKey.CameraFixMode, fix);
    }

    public void setCameraFlash(Context context, int flash) throws SurveyErrors.SurveyException {
        SettingStore.setLong(context, Setting.SettingKey.CameraFlash, flash);
    }

    public void setCameraFocusMode(Context context, int mode) throws SurveyErrors.SurveyException {
        SettingStore.setLong(context, Setting.SettingKey.CameraFocusMode, mode);
    }

    /**
     * Stored as a long; when the key is unset, getCameraResHeight returns 480 and
     * getCameraResWidth returns 640.
     */
    public void setCameraResHeight(Context context, long res) throws SurveyErrors.SurveyException {
        SettingStore.setLong(context, Setting.SettingKey.CameraResHeight, res);
    }

    public void setCameraResWidth(Context context, long  res) throws SurveyErrors.SurveyException {
        SettingStore.setLong(context, Setting.SettingKey.CameraResWidth, res);
    }

    public void setCompanyIdentifier(Context context, String str) throws SurveyErrors.SurveyException {
        SettingStore.setString(context, Setting.SettingKey.CompanyIdentifier, str);
    }

    public void setCompanyPassword(Context context, String str) throws SurveyErrors.SurveyException {
        SettingStore.setString(context, Setting.SettingKey.CompanyPassword, str);
    }

    public void setCurrentLocale(Context context, String tag) throws SurveyErrors.SurveyException {
        SettingStore.setString(context, Setting.SettingKey.CurrentLocale, tag);
    }

    /**
     * getCurrentSurveyID returns -1 when this key was never written, which lets callers tell an
     * unset survey apart from ID 0.
     */
    public void setCurrentSurveyID(Context context, long surID) throws SurveyErrors.SurveyException {
        SettingStore.setLong(context, Setting.SettingKey.CurrentSurveyID, surID);
    }

    public void setCurrentSurveyTag(Context context, String tag) throws SurveyErrors.SurveyException {
        SettingStore.setString(context, Setting.SettingKey.CurrentSurveyTag, tag);
    }

    public void setDeviceAuthenticated(Context context, boolean flag) throws SurveyErrors.SurveyException {
        SettingStore.setBoolean(context, Setting.SettingKey.DeviceAuthenticated, flag);
    }

    public void setDeviceName(Context context, String name) throws SurveyErrors.SurveyException {
        SettingStore.setString(context, Setting.SettingKey.DeviceName, name);
    }

    public void setDeviceTypeOverride(Context context, boolean type) throws SurveyErrors.SurveyException {
        SettingStore.setBoolean(context, Setting.SettingKey.DeviceTypeOverride, type);
    }

    public void setDeviceUUID(Context context, String deviceID) throws SurveyErrors.SurveyException {
        SettingStore.setString(context, Setting.SettingKey.DeviceUUID, deviceID);
    }

    public void setEnableAutoNext(Context context, boolean check) throws SurveyErrors.SurveyException {
        SettingStore.setBoolean(context, Setting.SettingKey.EnableAutoNext, check);
    }

    public void setEnableFab(Context context, boolean fab) throws SurveyErrors.SurveyException {
        SettingStore.setBoolean(context, Setting.SettingKey.EnableFab, fab);
    }

    public void setHideAdminOnPurchased(Context context, boolean hide) throws SurveyErrors.SurveyException {
        SettingStore.setBoolean(context, Setting.SettingKey.HideAdminOnPurchased, hide);
    }

    public void setHideSurveyStartScreen(Context context, boolean hide) throws SurveyErrors.SurveyException {
        SettingStore.setBoolean(context, Setting.SettingKey.HideSurveyStartScreen, hide);
    }

    public void setLandscapeMode(Context context, boolean landscape) throws SurveyErrors.SurveyException {
        SettingStore.setBoolean(context, Setting.SettingKey.LandscapeMode, landscape);
    }

    /**
     * Written as a long from an int. getServerConnectionID casts the stored long back to int,
     * which keeps the low 32 bits, so every value written by this setter reads back unchanged.
     */
    public void setServerConnectionID(Context context, int connectId) throws SurveyErrors.SurveyException {
        SettingStore.setLong(context, Setting.SettingKey.ServerConnectionID, connectId);
    }

    public void setShowAdminOnStartup(Context context, boolean show) throws SurveyErrors.SurveyException {
        SettingStore.setBoolean(context, Setting.SettingKey.ShowAdminOnStartup, show);
    }

    public void setShowFlashingNextButton(Context context, boolean isFlashing) throws SurveyErrors.SurveyException {
        SettingStore.setBoolean(context, Setting.SettingKey.ShowFlashingNextButton, isFlashing);
    }

    public void setShowQuickSurveySwitch(Context context, boolean show) throws SurveyErrors.SurveyException {
        SettingStore.setBoolean(context, Setting.SettingKey.ShowQuickSurveySwitch, show);
    }

    public boolean isAutoSurveyFinishScreen() {
        return SettingStore.getBoolean(context, Setting.SettingKey.AutoSurveyFinishScreen, false);
    }

    public boolean isCameraExternal() {
        return SettingStore.getBoolean(context, Setting.SettingKey.CameraExternal, false);

    }

    public int getCameraFacing() {
        return SettingStore.getInt(context, Setting.SettingKey.CameraFacing, 0);
    }

    public int getCameraFixMode() {
        return SettingStore.getInt(context, Setting.SettingKey.CameraFixMode, 0);

    }

    public int getCameraFlash() {
        return SettingStore.getInt(context, Setting.SettingKey.CameraFlash, 0);
    }

    public int getCameraFocusMode() {
        return SettingStore.getInt(context, Setting.SettingKey.CameraFocusMode, 0);
    }

    public long getCameraResHeight() {
        // Defaults to 480, the only camera setting besides width with a non-zero default.
        return SettingStore.getLong(context, Setting.SettingKey.CameraResHeight, 480);

    }

    public long getCameraResWidth() {
        return SettingStore.getLong(context, Setting.SettingKey.CameraResWidth, 640);
    }

    public String getCompanyIdentifier() {
        return SettingStore.getString(context, Setting.SettingKey.CompanyIdentifier, "");

    }

    public String getCompanyPassword() {
        return SettingStore.getString(context, Setting.SettingKey.CompanyPassword, "");
    }

    public String getCurrentLocale() {
        // An unset locale reads as the tag "en" rather than "".
        return SettingStore.getString(context, Setting.SettingKey.CurrentLocale, "en");
    }

    public long getCurrentSurveyID() {
        return SettingStore.getLong(context, Setting.SettingKey.CurrentSurveyID, -1);
    }

    public String getCurrentSurveyTag() {
        // Unlike the other string getters, an unset tag returns null, so callers must handle null.
        return SettingStore.getString(context, Setting.SettingKey.CurrentSurveyTag, null);

    }

    public String getDeviceName() {
        return SettingStore.getString(context, Setting.SettingKey.DeviceName, "");
    }

    public String getDeviceUUID() {
        return SettingStore.getString(context, Setting.SettingKey.DeviceUUID, "");
    }

    public boolean isEnableAutoNext() {
        return SettingStore.getBoolean(context, Setting.SettingKey.EnableAutoNext, false);
    }
    public boolean isDeviceAuthenticated() {
        return SettingStore.getBoolean(context, Setting.SettingKey.DeviceAuthenticated, false);
    }
    public boolean isDeviceTypeOverride() {
        return SettingStore.getBoolean(context, Setting.SettingKey.DeviceTypeOverride, false);
    }
    public boolean isEnableFab() {
        return SettingStore.getBoolean(context, Setting.SettingKey.EnableFab, false);
    }
    public boolean isHideAdminOnPurchased() {
        // Defaults to true, so the admin entry stays hidden until this setting is explicitly
        // written as false.
        return SettingStore.getBoolean(context, Setting.SettingKey.HideAdminOnPurchased, true);
    }
    public boolean isHideSurveyStartScreen() {
        return SettingStore.getBoolean(context, Setting.SettingKey.HideSurveyStartScreen, false);
    }
    /**
     * Fixed at 768 with no stored key or setter; getMaxWidth is likewise fixed at 1024.
     */
    public int getMaxHeight() {
        return 768;
    }
    /**
     * True when the stored UUID is empty, including when the key is unset, because getDeviceUUID
     * defaults to "". Example: a fresh install reads "", length 0, so the result is true.
     */
    public boolean isDeviceUUIDEmpty() {
        return (getDeviceUUID().length() == 0);
    }
    public boolean isLandscapeMode() {
        return SettingStore.getBoolean(context, Setting.SettingKey.LandscapeMode, false);
    }
    public boolean isShowAdminOnStartup() {
        // Defaults to true, unlike most boolean settings here, which default to false.
        return SettingStore.getBoolean(context, Setting.SettingKey.ShowAdminOnStartup, true);
    }
    public int getMaxWidth() {
        return 1024;
    }
    public int getServerConnectionID() {
        // Reads the long stored by setServerConnectionID and narrows it to int; an unset key gives
        // 0.
        return (int) SettingStore.getLong(context, Setting.SettingKey.ServerConnectionID, 0);
    }
    public boolean isShowFlashingNextButton() {
        return SettingStore.getBoolean(context, Setting.SettingKey.ShowFlashingNextButton, false);
    }
    public boolean isShowQuickSurveySwitch() {
        return SettingStore.getBoolean(context, Setting.SettingKey.ShowQuickSurveySwitch, false);
    }

    // Derived from the sign-in: a device that is not signed in runs surveys anonymously.
    public boolean isAnonymous() {
        return !isDeviceAuthenticated();
    }

    /**
     * Reads the GPSLocationRequired key, default false; setGpsEnabled writes the same key.
     */
    public boolean isGpsEnabled() {
        return SettingStore.getBoolean(context, Setting.SettingKey.GPSLocationRequired, false);
    }

    public void setGpsEnabled(Context context, boolean value) throws SurveyErrors.SurveyException {
        SettingStore.setBoolean(context, Setting.SettingKey.GPSLocationRequired, value);
    }
}
