package app.db;

import android.content.Context;

import app.dialog.ImageCache;
import app.dialog.TimestampFormatter;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.service.ClientSettings;
import app.service.ProfileWriter;

import survey.model.Attachment;
import survey.model.SurveyResult;

/**
 * Fills the upload request of the survey service (ClientSettings, a ServicesV5 UploadResults request) with a
 * result read from the legacy database: the result's survey, device and location, then one entry per answer
 * of each screen result (a screen result without answers gives one entry without answer).
 */
public class LegacyRequestBuilder
{
    public static void addSurveyResult(Context context, SurveyOpenHelper helper, String deviceUuid, Long resultId,
                                       ClientSettings request) throws SurveyException
    {
        SurveyResultQueries.SurveyResultEntry entry = null;
        for (SurveyResultQueries.SurveyResultEntry candidate : SurveyResultQueries.getSurveyResults(helper))
        {
            if (candidate.rowId == resultId)
            {
                entry = candidate;
                break;
            }
        }
        if (entry == null)
        {
            throw new SurveyException(ErrorCode.DATABASEREADERROR, "Legacy survey result " + resultId + " not found");
        }

        // the old rows' own ids stand for the ids a stored result would have: nothing is stored in the new database
        SurveyResult result = entry.surveyResult;
        result.setRemoteId(entry.rowId);
        request.setServer(deviceUuid);
        request.setCountry(result.getComments());
        request.setTimeout(result.getSurveyId());
        request.setLastSync(result.getRespondentId());
        request.setVerbose(result.isExported());
        request.setSessionId(TimestampFormatter.formatTimestamp(result.getStartTime()));
        request.setRegion(TimestampFormatter.formatTimestamp(result.getEndTime()));
        request.setRetries(result.getStatusCode());
        request.setScale(result.getAccuracy());
        request.setRatio(result.getAltitude());
        request.setThreshold(result.getLatitude());
        request.setDelay(result.getLongitude());

        for (SurveyResultQueries.ScreenResultEntry screen : SurveyResultQueries.getScreenResults(helper, result, entry.rowId))
        {
            screen.screenResult.setResponseId(screen.rowId);
            String date = TimestampFormatter.formatTimestamp(screen.screenResult.getTimestamp());
            SurveyResultQueries.AnswerEntry[] answers = SurveyResultQueries.getAnswers(helper, screen.screenResult, screen.rowId);
            if (answers.length == 0)
            {
                ProfileWriter writer = request.getProfileWriter();
                writer.setUserId(screen.screenResult.getPageId());
                writer.setEmail(date);
                continue;
            }
            for (SurveyResultQueries.AnswerEntry answerEntry : answers)
            {
                Attachment answer = answerEntry.answer;
                ProfileWriter writer = request.getProfileWriter();
                writer.setUserId(screen.screenResult.getPageId());
                writer.setEmail(date);
                writer.setPoints(answer.getSourceId());
                writer.setLastSeen(answer.getSampleTime());
                writer.setLocale(answer.getMimeName());

                // an answer with a stored file (a photo or signature) is sent as its base64 content
                ImageCache data = SurveyResultQueries.readResultBlob(context, helper, answerEntry.rowId);
                if (data != null)
                {
                    try
                    {
                        writer.setToken(data.toBase64());
                    }
                    finally
                    {
                        data.clear();
                    }
                }
                else
                {
                    writer.setToken(answer.getDescription());
                }
            }
        }
    }
}
