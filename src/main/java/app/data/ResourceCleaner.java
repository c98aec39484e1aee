package app.data;

import android.content.Context;

import app.res.SurveyErrors.SurveyException;
import app.store.ResourceTable;
import survey.model.Attachment;
import survey.model.Attachment2;
import survey.model.SurveyResult;

/**
 * The resource cleaner maps resource files to their owners so that records and their files are
 * deleted together.
 */
public class ResourceCleaner {

    public static boolean deleteResource(Context context, Attachment2 resource) throws SurveyException {
        // The file is removed only when the table reports the record. Otherwise nothing on disk
        // changes and false is returned.
        if (ResourceTable.exists(context, resource)) {
            ResourceFiles.deleteFile(context, resource.getFile(context));
            return true;
        }
        return false;
    }

    public static boolean deleteAll(Context context) throws SurveyException {
        Attachment2[] resources = ResourceTable.listAll(context);
        // Every resource is attempted even after one fails. The result is true only if all
        // succeed, and an empty list gives true.
        boolean removed = true;
        for (Attachment2 resource : resources) {
            if (!deleteResource(context, resource)) {
                removed = false;
            }
        }
        return removed;
    }

    public static boolean deleteForType(Context context, SurveyResult result) throws SurveyException {
        Attachment2[] resources = listFor(context, result);
        boolean removed = true;
        for (Attachment2 resource : resources) {
            if (!deleteResource(context, resource)) {
                removed = false;
            }
        }
        return removed;
    }

    public static Attachment2 find(Context context, Attachment attachment) {
        return ResourceTable.findByOwner(context, attachment);
    }

    public static Attachment2[] listFor(Context context,
                                      SurveyResult type) throws SurveyException {
        return ResourceTable.listByOwner(context, type);
    }

    public static void markUsed(Context context, Attachment2 result) {
        ResourceTable.insertResource(context, result);
    }

    /**
     * This method will remove all files from the device representing orphaned or otherwise deleted
     * objects.
     */
    public static void clean(Context context) throws SurveyException {
        // find the resources that are not assigned to an owner
        Attachment2[] orphaned = ResourceTable.listUnassigned(context);
        // delete each of the resources
        for (Attachment2 file: orphaned) {
            // Results are ignored here, so the disk sweep below always runs.
            deleteResource(context, file);
        }
        // then remove the files on disk that the table does not list
        String[] databaseFiles = ResourceTable.listNames(context);
        // Passes the names the table knows about. ResourceFiles.cleanOrphans decides whether
        // anything on disk is deleted.
        ResourceFiles.cleanOrphans(context, databaseFiles);
    }
}
