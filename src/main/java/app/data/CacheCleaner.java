package app.data;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import app.store.MediaTable;
import survey.model.MediaItem;
import survey.model.SurveyEntry;

/**
 * The media cache: media (MediaItem) of the surveys, kept as rows and files until their survey is gone.
 */
public class CacheCleaner {

    /** @return the cached media of the survey for the given path, or null */
    public static MediaItem findCachedFile(Context context, SurveyEntry survey, String path) {
        return MediaTable.findMedia(context, survey, path);
    }

    /** Registers a media in the cache (its row id goes into its server id). */
    public static void store(Context context, MediaItem item) {
        MediaTable.save(context, item);
    }

    /**
     * Removes the media whose survey is gone, with their files, then the files on disk that no media lists.
     */
    public static void clean(Context context) throws SurveyException {
        MediaItem[] orphaned = MediaTable.listUnlinked(context);
        for (MediaItem item : orphaned) {
            if (MediaTable.hasMedia(context, item)) {
                ResourceFiles.deleteFile(context, item.getFile(context));
            }
        }
        MediaFiles.cleanOrphans(context, MediaTable.listNames(context));
    }
}
