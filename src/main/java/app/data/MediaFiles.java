package app.data;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.dialog.ImageCache;
import app.res.SurveyErrors.SurveyException;
import app.store.EngineDatabaseHelper;
import survey.model.MediaItem;

/**
 * Stores the cached media of the surveys as files (named by the media's uuid) on disk.
 */
public class MediaFiles {

    public static ImageResource loadThumbnail(Context context, MediaItem item) {
        File file = getFile(context, item);
        if (!file.exists()) {
            return null;
        }
        return ImageResource.of(context, file);
    }

    public static ImageResource loadScaledThumbnail(Context context, MediaItem item, int maximumWidth,
                                                    int maximumHeight) throws SurveyException {
        File file = getFile(context, item);
        if (!file.exists()) {
            return null;
        }
        return ImageResource.create(context, file, maximumWidth, maximumHeight);
    }

    public static File getFile(Context context, MediaItem item) {
        return new File(getDirectory(context), item.getUuid());
    }

    /** Writes the image data into the media's file, replacing what was there. */
    public static boolean checkAgainst(Context context, MediaItem item, ImageCache cache) throws SurveyException {
        File file = getFile(context, item);
        if (file.exists()) {
            file.delete();
        }
        cache.copyTo(file);
        return true;
    }

    /** Deletes the files in the media directory whose names are not in the given list. */
    public static void cleanOrphans(Context context, String[] names) {
        File dir = getDirectory(context);
        String[] stored = dir.list();
        if (stored == null) {
            return;
        }
        List<String> known = Arrays.asList(names);
        for (String name : stored) {
            if (!known.contains(name)) {
                new File(dir, name).delete();
            }
        }
    }

    static File getDirectory(Context context) {
        File dir = new File(EngineDatabaseHelper.getResultsDir(context), "zmedia");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }
}
