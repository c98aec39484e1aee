package app.data;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import app.store.LinkTable;
import survey.model.Callback;
import survey.model.SurveyEntry;
import survey.model.SurveySetting;

/**
 * Stores the options (SurveySetting) of the surveys, the theme settings among them.
 */
public class AssetRepository {

    public static Binder newBatch() {
        return new LinkTable.Inserter();
    }

    public static SurveySetting getSetting(Context context, SurveyEntry entry, SurveySetting.Key key) {
        return LinkTable.findLink(context, entry, key);
    }

    // the settings whose values are images to download with the survey
    public static SurveySetting[] loadSettings(Context context, SurveyEntry entry) throws SurveyException {
        return LinkTable.listImageLinks(context, entry);
    }

    // every setting of the survey, as the survey run looks them up
    public static SurveySetting[] listThemes(Context context, SurveyEntry entry) throws SurveyException {
        return LinkTable.listLinks(context, entry);
    }

    public static void save(Context context, SurveySetting setting) {
        LinkTable.save(context, setting);
    }

    public interface Binder extends Callback {
        void bindInsert(SurveyEntry entry, String key, String value) throws SurveyException;
    }
}
