/*
 * Converts a legacy screen-path file into entries in SurveyStorage for the active project's
 * current survey result. migrateOldPath reads the file as a sequence of long screen IDs and clears
 * SurveyStorage. It then looks up each screen with ProjectStore.getForTime and submits it as a
 * Link to the current result, in file order. If any lookup or submit fails, storage is reset again
 * so no partial path remains. Once the conversion ends the old file is deleted, whether or not it
 * succeeded, unless a reset throws or no IDs could be read.
 */
package app.db;

import android.content.Context;

import app.data.ProjectStore;
import app.data.SurveyResultStore;
import app.data.SurveyStorage;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

import survey.model.Link;
import survey.model.Question2;
import survey.model.SurveyEntry;
import survey.model.SurveyResult;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public class OldPathUpgrader {
    /**
     * Every early exit shown logs its reason and returns without throwing; a missing file, a null
     * project or no current result leaves storage and the file untouched.
     */
    public static void migrateOldPath(Context context, SurveyEntry activeProject) throws SurveyException {

        SurveyLog.logDebug(OldPathUpgrader.class, "Checking for old path controller");

        //Try to load old path file
        File oldPathFile = new File(context.getFilesDir(), "surveyformpath.dat");
        if(!oldPathFile.exists()) {
            SurveyLog.logDebug(OldPathUpgrader.class, "Nothing to do. Old path controller doesn't exist");
            return;
        }

        if(activeProject == null) {
            SurveyLog.logDebug(OldPathUpgrader.class, "No current survey. Cannot continue.");
            return;
        }

        SurveyResult currentSurveyResult;
        try {
            currentSurveyResult = SurveyResultStore.find(context, activeProject);
        } catch (SurveyException e) {
            SurveyLog.logSurveyException(OldPathUpgrader.class, e);
            return;
        }

        if(currentSurveyResult == null) {
            SurveyLog.logDebug(OldPathUpgrader.class,"No current survey result. Cannot continue.");
            return;
        }

        //Read the screen IDs stored in the old path file
        Vector<Long> path = new Vector<Long>();
        FileInputStream fs = null;
        DataInputStream ds = null;
        try {
            fs = context.openFileInput("surveyformpath.dat");
            ds = new DataInputStream(fs);
            // The loop has no exit condition of its own: readLong throws EOFException, an
            // IOException, at the end of the file, and the catch below ends the read keeping all
            // IDs read so far, so a 24-byte file yields three IDs.
            while (true) {
                path.add(ds.readLong());
            }
        } catch (FileNotFoundException e) {
            SurveyLog.logDebug(OldPathUpgrader.class, "No survey path found.");
        } catch (IOException e) {
            // Ignore end of stream exception.
        } finally {
            // Close the streams.
            try {
                if (ds != null)
                    ds.close();
                if (fs != null)
                    fs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An empty or unreadable file leaves the old file in place.
        if(path.size() == 0) {
            SurveyLog.logDebug(OldPathUpgrader.class,"No survey path found in old path file. Cannot continue.");
            return;
        }

        SurveyLog.logDebug(OldPathUpgrader.class,"Found " + path.size() + " screens in old path.");

        //Now need to create new path file
        //and add each step to new path file

        try {
            // Storage is cleared first so that the converted path replaces, rather than extends,
            // whatever was already stored.
            SurveyStorage.reset(context);
        } catch (Exception e) {
            SurveyLog.logException(OldPathUpgrader.class, e);
            return;
        }

        //If any step failed cleanup the file and move on
        boolean stepFailed = false;

        // The first failing screen stops the loop.
        for(Long stepID : path) {
            survey.model.Question2 step = null;
            try {
                step = ProjectStore.getForTime(context, activeProject, stepID);
            } catch (SurveyException e) {
                SurveyLog.logSurveyException(OldPathUpgrader.class, e);
                stepFailed = true;
                break;
            }

            if(step == null) {
                SurveyLog.logError(OldPathUpgrader.class,"Screen in path not found in database. Cannot continue");
                stepFailed = true;
                break;
            }

            try {
                SurveyStorage.submit(context, new Link(step, currentSurveyResult));
            }
            catch (Exception e){
                SurveyLog.logException(OldPathUpgrader.class, e);
                stepFailed = true;
                break;
            }
        }

        //Doing the conversion failed
        if(stepFailed) {
            SurveyLog.logError(OldPathUpgrader.class,"Failure in upgrade of old path controller");

            //Ensure any steps were cleared out
            try {
                // Resetting again removes the steps submitted before the failure.
                SurveyStorage.reset(context);
            } catch (Exception e) {
                SurveyLog.logException(OldPathUpgrader.class, e);
                return;
            }
        }

        path.clear();

        //Remove the old path controller file
        try {
            // Deleting the old file keeps the migration from running again on the next call, since
            // the existence check then finds no file.
            oldPathFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
