package app.task;

import android.content.Context;

import app.res.IdResources;

/**
 * The default survey of a server configuration (account): the survey id a device falls back to when its
 * surveys are removed. The app's default configuration has the first default survey id, every other
 * configuration the second one (resources defaultSurveyIdFirst / defaultSurveyIdSecond).
 */
public class ConfigException {

    private final long id;

    private ConfigException(long id) {
        this.id = id;
    }

    /** The default survey of the configuration with the given index in the app's configuration list. */
    public static ConfigException forAccount(Context context, int configIndex) {
        int defaultConfig = context.getResources().getInteger(IdResources.defaultConfigId);
        if (configIndex == defaultConfig) {
            return new ConfigException(context.getResources().getInteger(IdResources.defaultSurveyIdFirst));
        }
        return new ConfigException(context.getResources().getInteger(IdResources.defaultSurveyIdSecond));
    }

    public long getId() {
        return id;
    }
}
