package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.dialog.ImageCache;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;

import survey.model.Attachment;
import survey.model.Response;
import survey.model.SurveyResult;
import survey.model.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Contains static methods for performing survey result storage queries.
 */
public class SurveyResultQueries
{
    /**
     * Name of the survey result table.
     */
    public static String surveyTable = "SurveyResult";

    /**
     * Name of the screen result table.
     */
    public static String screenResultTable = "ScreenResult";

    /**
     * Name of the answer result table.
     */
    public static String resultTable = "Result";

    // ******************** Enclosed Classes ********************

    /**
     * Contains database column names associated with survey entries.
     */
    public static class SurveyColumns
    {
        /**
         * Columns to read when retrieving survey entries.
         */
        static final String[] surveyColumns =
                { "_id", "survey_id", "survey_version", "demoSurvey", "start_date", "end_date", "location_accuracy", "location_altitude", "location_latitude", "location_longitude", "location_status", "complete", "guid", "is_incomplete" };
    }

    /**
     * Represents a survey result with its row id in database.
     */
    public static class SurveyResultEntry
    {
        // ******************** Properties ********************

        /**
         * The database row of the survey result record or 0 if none.
         */
        public long rowId;

        /**
         * The live object associated with the database row.
         */
        public SurveyResult surveyResult;
    }

    /**
     * Contains database column names associated with screen result entries.
     */
    public static class ScreenResultColumns
    {
        /**
         * Columns to read when retrieving screen result entries.
         */
        static final String[] screenResultColumns =
                { "_id", "surveyResult_id", "screen_id", "date", "valid" };
    }

    /**
     * Represents a screen result with its row id in database.
     */
    public static class ScreenResultEntry
    {

        // ******************** Properties ********************

        /**
         * The database row of the screen result record or 0 if none.
         */
        public long rowId;

        /**
         * The live object associated with the database row.
         */
        public Response screenResult;
    }

    /**
     * Contains database column names associated with answer entries.
     */
    public static class AnswerColumns
    {
        /**
         * Columns to read when retrieving answer entries.
         */
        static final String[] answerColumns =
                { "_id", "screenResult_id", "question_id", "answer_id", "value", "valid", "content_type" };
    }

    /**
     * Represents an answer with its row id in database.
     */
    public static class AnswerEntry
    {

        // ******************** Properties ********************

        /**
         * The database row of the answer record or 0 if none.
         */
        public long rowId;

        /**
         * The live object associated with the database row.
         */
        public Attachment answer;
    }

    // ******************** Public Methods ********************

    /**
     * Gets saved answer entries belonging to the given screen result.
     *
     * @param database refers to the opened helper
     * @param screenResult the screen result the answers belong to
     * @param screenResultId the row id of the screen result
     * @return the entry objects
     * @throws SurveyException if the operation failed for some reason
     */
    public static AnswerEntry[] getAnswers(SurveyOpenHelper database, Response screenResult, long screenResultId) throws SurveyException
    {
        // Rows come back in _id order. No matching rows gives an empty array, never null.
        SQLiteDatabase reader = database.getReadableDatabase();
        String selection = "screenResult_id=" + String.valueOf(screenResultId);

        // query database for the entries and handle exceptions
        Cursor cursor;
        try
        {
            cursor = reader.query(resultTable, AnswerColumns.answerColumns, selection, null, null, null, "_id");
        }
        catch (Exception e)
        {
            throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
        }

        // get entries and close cursor
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return new AnswerEntry[0];
        }
        AnswerEntry[] list = new AnswerEntry[cursor.getCount()];
        cursor.moveToFirst();
        int index = 0;
        do
        {
            // create entry and read row id
            list[index] = new AnswerEntry();
            list[index].rowId = cursor.getLong(0);

            // create answer and read scalar properties
            list[index].answer = new Attachment(screenResult);
            // Indices follow answerColumns: 2 question_id, 3 answer_id, 4 value, 5 valid, 6
            // content_type. Only a stored 1 sets the flag, and any other value reads as false.
            list[index].answer.setSource(cursor.getLong(2), null, null, null);
            list[index].answer.setSample(cursor.getLong(3), null, null, null, 0.0F);
            list[index].answer.setDescription(cursor.getString(4));
            list[index].answer.setFlagged((cursor.getInt(5) == 1));
            list[index].answer.setMimeName(cursor.getString(6));
            index++;
        }
        while (cursor.moveToNext());
        cursor.close();
        return list;
    }

    /**
     * Gets saved screen result entries belonging to the given survey result.
     *
     * @param database refers to the opened helper
     * @param surveyResult the survey result the screen results belong to
     * @param surveyResultId the row id of the survey result
     * @return the entry objects
     * @throws SurveyException if the operation failed for some reason
     */
    public static ScreenResultEntry[] getScreenResults(SurveyOpenHelper database, SurveyResult surveyResult, long surveyResultId) throws SurveyException
    {
        SQLiteDatabase reader = database.getReadableDatabase();
        String selection = "surveyResult_id=" + String.valueOf(surveyResultId);

        // query database for the entries and handle exceptions
        Cursor cursor;
        try
        {
            cursor = reader.query(screenResultTable, ScreenResultColumns.screenResultColumns, selection, null, null, null, "_id");
        }
        catch (Exception e)
        {
            throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
        }

        // get entries and close cursor
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return new ScreenResultEntry[0];
        }
        ScreenResultEntry[] list = new ScreenResultEntry[cursor.getCount()];
        cursor.moveToFirst();
        int index = 0;
        do
        {
            // create entry and read row id
            list[index] = new ScreenResultEntry();
            list[index].rowId = cursor.getLong(0);

            // create screen result and read scalar properties
            list[index].screenResult = new Response(surveyResult, cursor.getLong(2), "", "");
            // An unparsable date leaves the timestamp as the Response constructor set it, so one
            // bad row does not fail the whole read.
            try {
                list[index].screenResult.setTimestamp(Utils.parseTimestamp(cursor.getString(3)));
            } catch (ParseException e) {
                //Do nothing leaves property as it was
            }
            list[index].screenResult.setComplete((cursor.getInt(4) == 1));
            index++;
        }
        while (cursor.moveToNext());
        cursor.close();
        return list;
    }

    /**
     * Gets saved survey entries as a flattened list.
     *
     * @return the entry objects
     * @throws SurveyException if the operation failed for some reason
     */
    public static SurveyResultEntry[] getSurveyResults(SurveyOpenHelper database) throws SurveyException
    {
        SQLiteDatabase reader = database.getReadableDatabase();

        // query database for all entries and handle exceptions
        Cursor cursor;
        try
        {
            cursor = reader.query(surveyTable, SurveyColumns.surveyColumns, null, null, null, null, "_id");
        }
        catch (Exception e)
        {
            throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
        }

        // get entries and close cursor
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return new SurveyResultEntry[0];
        }
        SurveyResultEntry[] list = new SurveyResultEntry[cursor.getCount()];
        cursor.moveToFirst();
        int index = 0;
        do
        {
            // create entry and read row id
            list[index] = new SurveyResultEntry();
            list[index].rowId = cursor.getLong(0);

            // create result and read scalar properties
            list[index].surveyResult = new SurveyResult(cursor.getLong(1), cursor.getLong(2), "", "");
            try {
                list[index].surveyResult.setStartTime(Utils.parseTimestamp(cursor.getString(4)));
            } catch (ParseException e) {
                //Do nothing leaves property as it was
            }
            try {
                list[index].surveyResult.setEndTime(Utils.parseTimestamp(cursor.getString(5)));
            } catch (ParseException e) {
                //Do nothing leaves property as it was
            }
            // The arguments are not in column order: latitude (8) and longitude (9), then accuracy
            // (6) and altitude (7).
            list[index].surveyResult.setLocation(cursor.getDouble(8), cursor.getDouble(9), cursor.getDouble(6), cursor.getDouble(7));
            list[index].surveyResult.setStatusCode(cursor.getInt(10));
            // Column 11 is complete, 12 is guid and 13 is is_incomplete. They are stored through
            // setUploaded, setComments and setExported.
            list[index].surveyResult.setUploaded((cursor.getInt(11) == 1));
            list[index].surveyResult.setComments(cursor.getString(12));
            list[index].surveyResult.setExported((cursor.getInt(13) == 1));
            index++;
        }
        while (cursor.moveToNext());
        cursor.close();
        return list;
    }

    public static boolean deleteSurveyResult(SurveyOpenHelper database, long surveyResultID) throws SurveyException {
        // Returns true when at least one row with this _id was removed and false when none
        // matched. The ID is passed as a bound argument.
        SQLiteDatabase writer = database.getReadableDatabase();
        String whereClause = "_id=?";
        String[] whereArgs = { String.valueOf(surveyResultID) };

        //Attempt to delete the record
        int deleted = -1;
        try {
            deleted = writer.delete(surveyTable, whereClause, whereArgs);
        } catch (Exception ex) {
            throw new SurveyException(ErrorCode.DATABASEWRITEERROR, ex);
        }

        return (deleted >= 1);
    }

    /**
     * Gets count of completed survey entries as rows in database.
     *
     * @param context reference to application context
     * @return the row count of completed survey entry records
     * @throws SurveyException if the operation failed for some reason
     */
    public static long countCompleteSurveys(Context context) throws SurveyException
    {
        // open database and create reader
        SQLiteOpenHelper helper = DatabaseUpgrader.getHelper(context);
        // This method opens its own helper through DatabaseUpgrader and closes it before a normal
        // return. The other methods use the caller's helper and leave it open.
        SQLiteDatabase reader = helper.getReadableDatabase();

        // get count of rows in database and close database
        Cursor cursor;
        String[] columns = { "Count(_id) AS Total" };

        try {
            // COUNT returns a single row even when nothing matches, so the value read is then 0.
            // The empty-cursor branch is only a guard.
            cursor = reader.query(surveyTable, columns, "complete=1", null, null, null, null);
        } catch (Exception e) {
            throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            helper.close();
            return 0;
        }
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();

        helper.close();

        return count;
    }

    /**
     * Gets the IDs of completed survey entries as an array.
     *
     * @return the entry IDs
     * @throws SurveyException if the operation failed for some reason
     */
    public static Long[] getCompleteSurveyIds(SurveyOpenHelper database) throws SurveyException
    {
        SQLiteDatabase reader = database.getReadableDatabase();

        // query database for all entries and handle exceptions
        Cursor cursor;

        try {
            // Only _id at index 0 is used from the full column list. IDs come in ascending _id
            // order, which sets the order in which surveys are uploaded.
            cursor = reader.query(surveyTable, SurveyColumns.surveyColumns, "complete=1", null, null, null, "_id");
        } catch (Exception e) {
            throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
        }

        // get entries and close cursor
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return new Long[0];
        }

        Long[] surveyIDArray = new Long[cursor.getCount()];
        cursor.moveToFirst();
        int index = 0;
        do
        {
            surveyIDArray[index] = cursor.getLong(0);
            index++;
        }
        while (cursor.moveToNext());
        cursor.close();
        return surveyIDArray;
    }

    /**
     * Reads the result blob stored in the answer row with the given row ID.
     *
     * @param context refers to the application context
     * @param database refers to the opened helper
     * @param answerId identifies an answer row that contains the blob
     * @throws SurveyException if the operation failed for some reason
     */
    public static ImageCache readResultBlob(Context context, SurveyOpenHelper database, long answerId) throws SurveyException
    {
        // open the database file, create reader, and initialize the offset into the blob
        SQLiteDatabase reader = database.getReadableDatabase();
        // This is the start argument for each SUBSTR read, and it advances by one page per pass.
        int offset = 0;

        // find the length of the blob for the given row ID
        {
            // LENGTH of a NULL value is NULL, which getInt reads as 0. A missing value therefore
            // returns null below, the same as an absent row.
            String query = "SELECT LENGTH(value_object) AS length FROM " + resultTable + " WHERE (_id=" + String.valueOf(answerId) + ")";

            // read the result by ID and close the database
            Cursor cursor;
            try
            {
                cursor = reader.rawQuery(query, null);
            }
            catch (Exception e)
            {
                throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
            }

            // check for overflow and read size from cursor
            if (cursor == null || !cursor.moveToFirst())
            {
                // No matching row yields null rather than an error.
                return null;
            }

            // trap for exceptions and read size from cursor
            int size;
            try
            {
                size = cursor.getInt(cursor.getColumnIndexOrThrow("length"));
            }
            catch (Exception e)
            {
                cursor.close();
                throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
            }
            cursor.close();

            // check for underflow
            if (size <= 0)
            {
                return null;
            }

            // initialize a page of memory help to read the blob
            final int SIZE_PAGE = 500000;

            // read segments of the blob at a time and close the database
            ImageCache cache = new ImageCache();
            // The cache holds the written bytes. Every failure below closes the stream and clears
            // the cache before throwing, so no partial image is returned.
            OutputStream stream = cache.openOutputStream(context);
            // The blob is copied in pages of SIZE_PAGE bytes so no single cursor row has to hold
            // the whole value. For a 1,200,000-byte blob, remaining goes 1,200,000, 700,000,
            // 200,000, then -300,000, and the loop ends after three reads.
            int remaining = size;
            while (remaining > 0)
            {
                // create the query string for this block of the blob and read it
                query = "SELECT SUBSTR(value_object," + String.valueOf(offset) + "," + String.valueOf(SIZE_PAGE) + ") AS partial FROM " + resultTable + " WHERE (_id=" + String.valueOf(answerId) + ")";
                try
                {
                    cursor = reader.rawQuery(query, null);
                }
                catch (Exception e)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException err)
                    {
                        // ignore errors
                    }
                    cache.clear();
                    throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
                }

                // check for end of file and read bytes from cursor
                if (cursor == null || !cursor.moveToFirst())
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException err)
                    {
                        // ignore errors
                    }
                    cache.clear();
                    // A page read that returns no row is treated as a read failure, not as the end
                    // of the data.
                    throw new SurveyException(ErrorCode.PROVIDERREADERROR, new Exception("Failure reading survey resource data."));
                }

                // trap for exceptions and read bytes from cursor
                byte[] bytes;
                try
                {
                    bytes = cursor.getBlob(cursor.getColumnIndexOrThrow("partial"));
                }
                catch (Exception e)
                {
                    cursor.close();
                    try
                    {
                        stream.close();
                    }
                    catch (IOException err)
                    {
                        // ignore errors
                    }
                    cache.clear();
                    throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
                }
                cursor.close();

                // write the bytes to the output stream
                try
                {
                    stream.write(bytes);
                    // Both counters move by a full page even when the last read returns fewer
                    // bytes.
                    offset += SIZE_PAGE;
                    remaining -= SIZE_PAGE;
                }
                catch (IOException e)
                {
                    cursor.close();
                    try
                    {
                        stream.close();
                    }
                    catch (IOException err)
                    {
                        // ignore errors
                    }
                    cache.clear();
                    throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
                }
            }

            // close the stream and return the image resource
            try
            {
                // A failed close also discards the cache, since the image may be incomplete.
                stream.close();
            }
            catch (IOException e)
            {
                cache.clear();
                throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
            }
            return cache;
        }
    }
}
