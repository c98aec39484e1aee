/*
 * Keeps the process-wide settings and the list of server configurations behind a lazily created
 * singleton. init must run first. It creates the settings and fills first-run defaults when no
 * device id is stored. It then syncs the state store and loads one ConfigFlags per entry of the
 * configuration list. Readers elsewhere call ensureReady, which turns a missing singleton into a
 * SurveyException.
 */
package app.config;

import android.content.Context;
import android.content.res.TypedArray;

import app.res.CacheCleaner;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.survey3.SurveySettings;

public class DeviceSetup {
    private static DeviceSetup instance = null;
    private SurveySettings settings;
    private ConfigFlags[] configs;

    /**
     * Reads one endpoint straight from resources without the singleton. An empty list or any
     * failure gives an empty string.
     */
    public static String getEndpoint(Context context, int position) {
        try {
            TypedArray typedArray = context.getResources().obtainTypedArray(CacheCleaner.configListId);
            if(typedArray.length() == 0) {
                return "";
            }
            // Positions past the end fall back to the last entry: with 3 entries, position 5 reads
            // entry 2.
            int configResourceID = typedArray.getResourceId(position >= typedArray.length() ? typedArray.length() -1 : position, 0);
            TypedArray s = context.getResources().obtainTypedArray(configResourceID);
            String result = s.getString(ConfigFlags.endpointIndex);
            s.recycle();
            typedArray.recycle();
            return result;
        }
        catch(Exception err) {
            err.printStackTrace();
        }
        return "";
    }

    protected static void ensureReady() {
        if (!isReady()) {
            // SurveyException is checked; it leaves this method undeclared
            throw DeviceSetup.<RuntimeException>sneakyThrow(new SurveyException(
                    ErrorCode.UNDEFINEDERROR,
                    "Settings error. Settings manager not ready."
            ));
        }
    }

    /**
     * Type erasure leaves the cast unchecked at run time, so a checked exception escapes
     * undeclared. The RuntimeException return type only lets callers write throw; the method never
     * returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    protected static boolean isReady() {
        return instance != null;
    }

    protected static synchronized void reset() {
        if (instance != null) instance = null;
    }

    protected static synchronized DeviceSetup getInstance() {
        if (instance == null) instance = new DeviceSetup();
        return instance;
    }

    protected SurveySettings getSettings() {
        return settings;
    }

    protected ConfigFlags getConfig(int position) {
        // Clamped like getEndpoint: with 4 configurations, position 7 returns entry 3.
        position = position >= getConfigCount() ? getConfigCount() - 1 : position;
        return configs[position];
    }

    protected int getConfigCount() {
        return configs.length;
    }

    public static void init(Context context) throws SurveyException {
        DeviceSetup setup = DeviceSetup.getInstance();
        try {
            setup.settings = SurveySettings.create(context);
        }
        catch(SurveyException err) {
            // Clearing the half-built singleton keeps isReady false after a failed init, and the
            // same applies below.
            DeviceSetup.reset();
            throw err;
        }
        if(setup.settings.isDeviceUUIDEmpty()) {
            try {
                setup.setupSettings(context);
            }
            catch(SurveyException err) {
                DeviceSetup.reset();
                throw err;
            }
        }
        // This runs only after settings exist, because it reads them through the readiness-checked
        // getters.
        DeviceUtils.refreshSettings(context);

        // Each entry of the top-level list is the resource id of a nested array holding one
        // configuration.
        TypedArray typedArray = context.getResources().obtainTypedArray(CacheCleaner.configListId);
        setup.configs = new ConfigFlags[typedArray.length()];
        for(int x = 0; x < typedArray.length(); x++) {
            int configResourceID = typedArray.getResourceId(x, 0);
            TypedArray s = context.getResources().obtainTypedArray(configResourceID);
            setup.configs[x] = new ConfigFlags(s);
            s.recycle();
        }
        typedArray.recycle();
    }

    private void setupSettings(Context context) throws SurveyException {
        DeviceUtils.initializeDefaults(context);
        DeviceIdentityConfig.restoreDeviceSettings(context);
        SurveyConfig.restoreSurveySettings(context);
    }
}
