/*
 * Serves as a static front end over the DeviceSetup singleton. Most getters and setters call
 * ensureReady first and then read or write the shared SurveySettings, so they throw
 * SurveyException until DeviceSetup.init has succeeded. initializeDefaults runs during first-run
 * setup: it picks a device id, writes default camera, orientation and configuration values, and
 * mirrors the id and configuration index into SurveyStateStore. refreshSettings later keeps that
 * store in line. The active configuration index selects a ConfigFlags, which decides the service
 * client and its endpoint.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.dialog.DeviceScreen;
import app.dialog.SurveyFlags;
import app.res.BoolIds;
import app.res.IdResources;
import app.res.StringIds;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.service.ServiceClient;
import app.service.ServiceClient.ServiceType;

import java.util.Objects;
import java.util.UUID;

public abstract class DeviceUtils {
    /**
     * When setup is not ready, the override check throws the undeclared SurveyException. That case
     * falls through to the measured screen size, so an uninitialised app still gets an answer.
     */
    public static boolean isTablet(Context context) {
        try {
            if (isTabletOverride(context)) return true;
        } catch (Exception e) {
            // Only the undeclared SurveyException of the readiness check is ignored
            if (!(e instanceof SurveyException)) throw e;
        }
        return DeviceScreen.getSizeClass(context) == DeviceScreen.ScreenSizeClass.Large;
    }
    /**
     * Returns the fixed code "en". The app version string comes from getVersion(Context).
     */
    public static String getVersion() {
        return "en";
    }
    public static String getLanguage() {
        return "English";
    }
    public static String getLocale() {
        // Gives, for example, "Android 14" on a device reporting release 14.
        return "Android " + Build.VERSION.RELEASE;
    }
    public static String getVersionName(Context context) {
        PackageManager p = context.getPackageManager();
        // Returned unchanged when the package manager cannot find this package.
        String apiVersion = "?.?.?";
        try {
            PackageInfo packageInfo = p.getPackageInfo(context.getPackageName(), 0);
            apiVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return apiVersion;
    }
    public static String getVersion(Context context) {
        String version = getVersionName(context);
        String buildType = context.getResources().getString(StringIds.versionSuffix);
        // The build suffix is appended only when non-empty. Version name 2.1 with suffix beta
        // gives 2.1-beta, and an empty suffix leaves 2.1.
        if(buildType != null && buildType.length() > 0) {
            version += "-" + buildType;
        }
        return version;
    }
    public static String getDeviceSizeLabel(Context context) {
        try {
            // A tablet override reports the large-size label even on a small screen. When setup is
            // not ready, the measured screen label is used.
            if (isTabletOverride(context)) {
                return DeviceScreen.getLabel(DeviceScreen.ScreenSizeClass.Large);
            }
        } catch (Exception e) {
            // Only the undeclared SurveyException of the readiness check is ignored
            if (!(e instanceof SurveyException)) throw e;
        }
        return DeviceScreen.getSizeLabel(context);
    }
    public static String getActiveConfigName(Context context) {
        return getConfigFlags(context).getSubtitle();
    }
    public static String getDeviceUUID(Context context) {
        DeviceSetup.ensureReady();

        return DeviceSetup.getInstance().getSettings().getDeviceUUID();
    }
    public static int getActiveConfigIndex(Context context) {
        DeviceSetup.ensureReady();

        // The stored server connection id also serves as the index into the configuration list.
        return DeviceSetup.getInstance().getSettings().getServerConnectionID();
    }
    public static ConfigFlags getConfigFlags(Context context) {
        DeviceSetup.ensureReady();

        // An index past the end is clamped to the last configuration by DeviceSetup.getConfig.
        int newID = getActiveConfigIndex(context);
        return DeviceSetup.getInstance().getConfig(newID);
    }

    /**
     * Must run while DeviceSetup already holds settings, since every write below goes through
     * ensureReady.
     */
    protected static void initializeDefaults(Context context) throws SurveyException {
        SharedPreferences settings =
                context.getSharedPreferences("teltaRiaConfig", Context.MODE_PRIVATE);
        String deviceUUID =
                settings.getString("DeviceUUID", "");
        // An id already in shared preferences is kept. Otherwise one is taken from the state store
        // or generated.
        if (deviceUUID.length() == 0) {
            deviceUUID = resolveDeviceId(context);
            if(deviceUUID.length() == 0) {
                throw new SurveyException(
                        ErrorCode.DATABASEERROR,
                        "Failed to setup device identifier."
                );
            }
        }

        // Written even when it came from preferences, so settings and the state store both hold
        // it.
        saveDeviceId(context, deviceUUID);

        setLandscape(context, false);

        // A configuration index already saved in the state store is reused. Without one, the
        // default from resources is stored and activated.
        if (SurveyStateStore.hasStoredId(context)) {
            setActiveConfigIndex(context, SurveyStateStore.getStoredId(context));
        }
        else {
            int configId = context.getResources().getInteger(IdResources.defaultConfigId);
            SurveyStateStore.setStoredId(context, configId);
            setActiveConfigIndex(context, configId);
        }
        setTabletMode(context, false);

        setPhotoWidth(context, 640, true);
        setPhotoHeight(context, 480, true);
    }

    private static void saveDeviceId(Context context, String deviceUUID) throws SurveyException {
        DeviceSetup.ensureReady();

        DeviceSetup.getInstance().getSettings().setDeviceUUID(context, deviceUUID);
        SurveyStateStore.setDeviceIdentity(context, deviceUUID);
    }

    /**
     * The stored identity is reused only when the useStoredIdentity resource is false and the
     * store has one; a null stored value counts as empty. Otherwise a new id is built from a fixed
     * prefix, the device product name and a random UUID, then written back to the store.
     */
    private static String resolveDeviceId(Context context) {
        String deviceId = "";
        if (!context.getResources().getBoolean(BoolIds.useStoredIdentity)
                && SurveyStateStore.hasDeviceIdentity(context)) {
            deviceId = Objects.requireNonNullElse(
                    SurveyStateStore.getDeviceIdentity(context), "");
        }
        if (deviceId.length() == 0) {
            deviceId = "xxxx_" + Build.PRODUCT + "+_" + returnDeviceId();
            SurveyStateStore.setDeviceIdentity(context, deviceId);
        }
        return deviceId;
    }

    private static String returnDeviceId() {
        return  UUID.randomUUID().toString();
    }

    /**
     * Writes the index to both settings and the state store so refreshSettings finds them equal.
     */
    public static void setActiveConfigIndex(Context context, int index) throws SurveyException {
        DeviceSetup.ensureReady();

        DeviceSetup.getInstance().getSettings().setServerConnectionID(context, index);
        SurveyStateStore.setStoredId(context,index);
    }

    public static void setPhotoWidth(Context context, int width, boolean usePortrait) throws SurveyException {
        DeviceSetup.ensureReady();

        DeviceSetup.getInstance().getSettings().setCameraResWidth(context, width);
    }
    public static void setPhotoHeight(Context context, int height, boolean usePortrait) throws SurveyException {
        DeviceSetup.ensureReady();

        DeviceSetup.getInstance().getSettings().setCameraResHeight(context, height);
    }

    /**
     * Each camera getter and setter below is a pass-through to SurveySettings, guarded by
     * ensureReady.
     */
    public static int getCameraFacing(Context context) {
        DeviceSetup.ensureReady();

        return DeviceSetup.getInstance().getSettings().getCameraFacing();
    }
    public static void setCameraFacing(Context context, int facing) throws SurveyException {
        DeviceSetup.ensureReady();

        DeviceSetup.getInstance().getSettings().setCameraFacing(context, facing);
    }

    public static int getFixMode(Context context) {
        DeviceSetup.ensureReady();

        return DeviceSetup.getInstance().getSettings().getCameraFixMode();
    }
    public static void setFixMode(Context context, int mode) throws SurveyException {
        DeviceSetup.ensureReady();

        DeviceSetup.getInstance().getSettings().setCameraFixMode(context, mode);
    }

    public static int getFlashMode(Context context) {
        DeviceSetup.ensureReady();

        return DeviceSetup.getInstance().getSettings().getCameraFlash();
    }
    public static void setFlashMode(Context context, int mode) throws SurveyException {
        DeviceSetup.ensureReady();

        DeviceSetup.getInstance().getSettings().setCameraFlash(context, mode);
    }

    public static int getFocusMode(Context context) {
        DeviceSetup.ensureReady();

        return DeviceSetup.getInstance().getSettings().getCameraFocusMode();
    }
    public static void setFocusMode(Context context, int mode) throws SurveyException {
        DeviceSetup.ensureReady();

        DeviceSetup.getInstance().getSettings().setCameraFocusMode(context, mode);
    }

    /**
     * With checkPortrait, this returns the camera resolution height narrowed to int. Otherwise it
     * returns the maximum height from settings.
     */
    public static int getPhotoHeight(Context context, boolean checkPortrait) {
        DeviceSetup.ensureReady();

        if(checkPortrait) {
            return (int) DeviceSetup.getInstance().getSettings().getCameraResHeight();
        }
        return DeviceSetup.getInstance().getSettings().getMaxHeight();
    }

    /**
     * Same choice as getPhotoHeight, for the width.
     */
    public static int getPhotoWidth(Context context, boolean checkPortrait) {
        DeviceSetup.ensureReady();

        if(checkPortrait) {
            return (int) DeviceSetup.getInstance().getSettings().getCameraResWidth();
        }
        return DeviceSetup.getInstance().getSettings().getMaxWidth();
    }

    public static ConfigFlags getConfig(Context context, int position) {
        DeviceSetup.ensureReady();

        return DeviceSetup.getInstance().getConfig(position);
    }
    public static int getConfigCount(Context context) {
        DeviceSetup.ensureReady();

        return DeviceSetup.getInstance().getConfigCount();
    }

    public static void setTabletMode(Context context, boolean enabled) throws SurveyException {
        DeviceSetup.ensureReady();

        DeviceSetup.getInstance().getSettings().setDeviceTypeOverride(context, enabled);
    }
    /**
     * Throws SurveyException when setup is not ready; isTablet and getDeviceSizeLabel catch it.
     */
    public static boolean isTabletOverride(Context context) {
        DeviceSetup.ensureReady();

        return DeviceSetup.getInstance().getSettings().isDeviceTypeOverride();
    }
    /**
     * Also mirrors the value into SurveyFlags so isLandscape can answer before setup is ready.
     */
    public static void setLandscape(Context context, boolean enabled) throws SurveyException {
        DeviceSetup.ensureReady();

        DeviceSetup.getInstance().getSettings().setLandscapeMode(context, enabled);
        SurveyFlags.setFlag(context, SurveyFlags.SurveyFlag.QuickSettingLandscape, enabled);
    }
    public static boolean isLandscape(Context context) {
        // Falls back to the mirrored flag, default false, when no settings exist.
        if (!DeviceSetup.isReady()) {
            return SurveyFlags.getFlag(
                    context,
                    SurveyFlags.SurveyFlag.QuickSettingLandscape,
                    false
            );
        }
        return DeviceSetup.getInstance().getSettings().isLandscapeMode();
    }
    public static void setCustomFacing(Context context, boolean enabled) throws SurveyException {
        DeviceSetup.ensureReady();

        DeviceSetup.getInstance().getSettings().setCameraExternal(context, enabled);
    }
    public static boolean hasCustomFacing(Context context) {
        DeviceSetup.ensureReady();

        return DeviceSetup.getInstance().getSettings().isCameraExternal();
    }
    /**
     * Called by DeviceSetup.init once settings exist. It mirrors the landscape flag, then compares
     * the state store's device id and configuration index with the settings and writes only the
     * values that differ. Any failure is printed and ignored so init continues.
     */
    protected static void refreshSettings(Context context) {
        SurveyFlags.setFlag(context, SurveyFlags.SurveyFlag.QuickSettingLandscape, DeviceSetup.getInstance().getSettings().isLandscapeMode());

        try {
            String oldUUID = SurveyStateStore.getDeviceIdentity(context);
            int oldNid = SurveyStateStore.getStoredId(context);
            String newUUID = getDeviceUUID(context);
            int newNid = getActiveConfigIndex(context);
            if (oldUUID.compareTo(newUUID) != 0) {
                SurveyStateStore.setDeviceIdentity(context, newUUID);
            }
            if (oldNid != newNid) {
                SurveyStateStore.setStoredId(context, newNid);
            }
        }catch(Exception err) {
            err.printStackTrace();
        }
    }
    /**
     * An enabled configuration with a non-empty endpoint gets a WebApiV2 client on that endpoint.
     * Otherwise a ServicesV5 client is built from the key, so a disabled configuration always uses
     * the key.
     */
    public static ServiceClient getServiceClient(Context context) {
        ConfigFlags config = getConfigFlags(context);
        if(config.isEnabled() && config.hasEndpoint()) {
            SurveyLog.logTech(DeviceUtils.class, "Using network service xSurvey WebApiV2");
            return ServiceClient.create(context, config.getEndpoint(), ServiceType.xSurveyWebApiV2);
        }
        else {
            SurveyLog.logTech(DeviceUtils.class, "Using network service ServicesV5");
            return ServiceClient.create(context, config.getKey(), ServiceType.ServicesV5);
        }
    }

    /**
     * The caller picks the type, and the enabled flag is not checked. WebApiV2 gets the endpoint;
     * every other type, including the default branch, gets the key.
     */
    public static ServiceClient createServiceClient(Context context, ServiceType serviceType) {
        ConfigFlags config = getConfigFlags(context);
        switch(serviceType) {
            case ServicesV5 -> {
                SurveyLog.logTech(DeviceUtils.class, "Using specific network service ServicesV5");
                return ServiceClient.create(context, config.getKey(), serviceType);
            }
            case xSurveyWebApiV2 -> {
                SurveyLog.logTech(DeviceUtils.class, "Using specific network service xSurvey WebApiV2");
                return ServiceClient.create(context, config.getEndpoint(), serviceType);
            }
            default -> {
                SurveyLog.logTech(DeviceUtils.class, "Using specific network service ServicesV5");
                return ServiceClient.create(context, config.getKey(), serviceType);
            }
        }
    }

    /**
     * Every branch passes the same endpoint and type to ServiceClient.create; only the log line
     * differs.
     */
    public static ServiceClient getNetworkServiceForEndpoint(Context context, ServiceType serviceType, String endpoint) {
        switch(serviceType) {
            case ServicesV5 -> {
                SurveyLog.logTech(DeviceUtils.class, "Using specific network service ServicesV5 with endpoint");
                return ServiceClient.create(context, endpoint, serviceType);
            }
            case xSurveyWebApiV2 -> {
                SurveyLog.logTech(DeviceUtils.class, "Using specific network service xSurvey WebApiV2 with endpoint");
                return ServiceClient.create(context, endpoint, serviceType);
            }
            case DsusV1 -> {
                SurveyLog.logTech(DeviceUtils.class, "Using specific network service Dsus V1 with endpoint");
                return ServiceClient.create(context, endpoint, serviceType);
            }
            default -> {
                SurveyLog.logTech(DeviceUtils.class, "Using specific network service ServicesV5 Fallback with endpoint");
                return ServiceClient.create(context, endpoint, serviceType);
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and having no active network both report unavailable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Unlike isTablet, this ignores the tablet override and checks only the measured size class.
     */
    public static boolean isLargeScreen(Context context) {
        return DeviceScreen.getSizeClass(context) == DeviceScreen.ScreenSizeClass.Large;
    }

    // non-zero when the active server configuration has a subtitle to show
    public static int getSubtitleState(Context context) {
        // The state is the subtitle's length: a five-character subtitle gives 5, and a null or
        // empty one gives 0.
        String subtitle = getConfigFlags(context).getSubtitle();
        return subtitle == null ? 0 : subtitle.length();
    }

    // the domain the results are filed under: the company the device is registered with
    public static String getFormDomain(Context context) throws SurveyException {
        // An unregistered device gets a SurveyException instead of a domain.
        if (!DeviceIdentityConfig.isDeviceAuthenticated(context)) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "The device is not registered.");
        }
        return DeviceIdentityConfig.getCompanyIdentifier(context);
    }

    // non-zero when the device runs surveys in test (debug) mode
    public static int getTestMode(Context context) {
        return SurveyConfig.isDebugMode(context) ? 1 : 0;
    }
}
