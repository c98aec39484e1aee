package app.data;

import android.content.Context;

import java.util.List;

import app.store.TagDao;
import survey.model.Choice;
import survey.model.LogEntry;

/**
 * Reads the answers (Choice) of a baseline that a screen shows as earlier results.
 */
public class ResultLoader {

    public static Choice loadChoice(Context context, LogEntry baseline, String code, Long iteration) {
        return TagDao.findTag(context, baseline, code, iteration);
    }

    public static List<Choice> load(Context context, LogEntry baseline, String code, Long iteration) {
        return TagDao.queryTags(context, baseline, code, iteration);
    }
}
