/*
 * Creates and looks up image MediaItem records attached to a SurveyEntry. createImage builds an
 * Image-typed record with the given path, stores it through CacheCleaner and then checks it
 * against the supplied image data. Lookups find a record by entry and name through
 * CacheCleaner.findCachedFile and return null when none is cached, or otherwise a thumbnail,
 * optionally scaled.
 */
package app.survey3;

import android.content.Context;

import app.data.CacheCleaner;
import app.data.ImageResource;
import app.dialog.ImageCache;
import app.res.SurveyErrors;

import survey.model.MediaItem;
import survey.model.SurveyEntry;

public class ImageLoader {

    public static MediaItem createImage(Context context, SurveyEntry entry, String path, ImageCache imageData) throws SurveyErrors.SurveyException {
        MediaItem newItem = new MediaItem(entry);
        newItem.setType(MediaItem.MediaType.Image);
        newItem.setFilePath(path);
        CacheCleaner.store(context, newItem);
        // checkAgainst runs after store, so the record is already stored if this throws; the
        // exception propagates without any cleanup here.
        newItem.checkAgainst(context, imageData);
        return newItem;
    }

    public static ImageResource getImage(Context context, SurveyEntry entry, String name) {
        MediaItem file = CacheCleaner.findCachedFile(context, entry, name);
        if (file == null) {
            return null;
        } else {
            return file.loadThumbnail(context);
        }
    }

    public static ImageResource getImageData(Context context, MediaItem item) {
        return item.loadThumbnail(context);
    }

    public static ImageResource getScaledImage(Context context, SurveyEntry entry, String name, int width, int height) throws SurveyErrors.SurveyException {
        MediaItem file = CacheCleaner.findCachedFile(context, entry, name);
        if (file == null) {
            return null;
        } else {
            // width and height are passed straight to loadScaledThumbnail; this method does no
            // range checking of its own.
            return file.loadScaledThumbnail(context, width, height);
        }
    }


}
