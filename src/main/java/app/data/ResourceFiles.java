package app.data;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialog.ImageCache;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.store.EngineDatabaseHelper;
import survey.model.Attachment2;

/* This class stores resources like images as files on disk */
public class ResourceFiles {

    /**
     * This method will remove all files in the zres directory that are not part of the list of
     * files that are provided. It only runs when the number of files differs.
     */
    public static void cleanOrphans(Context context, String[] files) {
        // first find the directory that we are going to get totals for
        File ResourceDirectory = getDirectory(context);
        // then list all the files
        String[] storedFiles = ResourceDirectory.list();
        // File.list returns null when the directory cannot be read. That case is treated as an
        // empty directory.
        if (storedFiles == null) {
            storedFiles = new String[0];
        }
        // The sweep is skipped whenever the counts match, even if the names differ. Example: 3
        // files on disk and 3 listed names with none shared deletes nothing.
        if (storedFiles.length != files.length) {
            // the following won't work if we are looking at some subdirectory insanity
            List<String> fixedKnownFiles = Arrays.asList(files);
            List<String> fixedStoredFiles = Arrays.asList(storedFiles);
            // delete all the unknown files
            List<String> orphanedFiles = new ArrayList<String>(fixedStoredFiles);
            // removeAll drops every stored name that appears anywhere in files, so duplicates
            // there make no difference.
            orphanedFiles.removeAll(fixedKnownFiles);
            int size = orphanedFiles.size();
            SurveyLog.logTech(ResourceFiles.class, "Found " + size + " orphaned resource files on disk. Cleaning up.");
            for (String badFile : orphanedFiles) {
                // Delete results are not checked. A file that cannot be removed stays until a
                // later clean.
                new File(ResourceDirectory, badFile).delete();
            }
            orphanedFiles.clear();
        }
    }

    public static void deleteFile(Context context, File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    public static ImageCache loadFile(Context context,
                                      Attachment2 resource) throws SurveyException {
        File bitmapFile = fileFor(context, resource);
        if (!bitmapFile.exists()) {
            return null;
        }
        return ImageCache.fromFile(context, bitmapFile);
    }

    public static ImageResource loadImage(Context context, Attachment2 resource) {
        File bitmapFile = fileFor(context, resource);
        if (!bitmapFile.exists()) {
            return null;
        }
        return ImageResource.of(context, bitmapFile);
    }

    public static boolean writeBitmap(Context context, Attachment2 result, ImageCache bitmap) throws SurveyException {
        // delete the current file
        File saved = fileFor(context, result);
        // The old file is removed first. If the copy then throws, the record is left with no file
        // on disk.
        if (saved.exists()) {
            saved.delete();
        }
        bitmap.copyTo(saved);
        return true;
    }

    public static boolean writeData(Context context, Attachment2 result, TemporaryBitmap bitmap) throws SurveyException {
        File saved = fileFor(context, result);
        // delete the current file
        if (saved.exists()) {
            saved.delete();
        }
        bitmap.copyTo(saved);
        return true;
    }

    public static File fileFor(Context context, Attachment2 result) {
        File zres = getDirectory(context);
        // The path depends only on the stored filename, so records with the same filename share
        // one file.
        return new File(zres, result.getFilename());
    }

    private static File getDirectory(Context context) {
        File resultsDir = EngineDatabaseHelper.getResultsDir(context);
        resultsDir = new File(resultsDir, "zres");
        // mkdir creates only the last level, so the results directory itself must already exist.
        if (!resultsDir.exists()) {
            resultsDir.mkdir();
        }
        return resultsDir;
    }

}
