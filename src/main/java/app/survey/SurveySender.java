package app.survey;

import android.content.Context;

import app.data.PhotoListFacade;
import app.data.ScreenResultRepository;
import app.dialog.TimestampFormatter;
import app.http.Cancellation;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.service.SelectableItem;
import app.service.ServiceClient;
import app.service.ServiceRecordWriter;
import app.survey3.AnswerStore;

import java.io.IOException;

import survey.model.Attachment;
import survey.model.Response;
import survey.model.SurveyResult;

/**
 * <p>
 * Sends one stored survey result to the survey service: the result and its screen results are
 * streamed into the service's object writer (for ServicesV5 the "UploadResults" body
 * {"SurveyResult":{...,"ScreenResults":[...]}}) and posted with {@link ServiceClient#uploadObject}.
 * </p>
 */
public class SurveySender {

    public static class SendResult {
        public boolean success;
        public SurveyException error;
        public String message;

        public SendResult() {
        }
    }

    public static SendResult send(Context ctx, SurveyResult result, String deviceIdentifier, String companyIdentifier,
                                  ServiceClient client, Cancellation.CancelCheck check) {
        SendResult rs = new SendResult();
        ServiceRecordWriter writer = client.getObjectWriter();
        try {
            writeResult(ctx, result, deviceIdentifier, writer);
        } catch (SurveyException e) {
            writer.discard();
            rs.success = false;
            rs.error = e;
            return rs;
        }

        SelectableItem response;
        try {
            response = client.uploadObject(writer, check);
        } catch (SurveyException e) {
            rs.success = false;
            rs.error = e;
            return rs;
        } finally {
            writer.discard();
        }

        rs.success = response.isSelected();
        rs.message = response.getName();
        if (!rs.success) {
            SurveyLog.logError(SurveySender.class, "Upload of result for company " + companyIdentifier + " was refused: " + rs.message);
        }
        return rs;
    }

    private static void writeResult(Context ctx, SurveyResult result, String deviceIdentifier, ServiceRecordWriter writer) throws SurveyException {
        Response[] screenResults = ScreenResultRepository.listForResult(ctx, result);
        try {
            writer.createTempFile(ctx);
            writer.writeTitle(deviceIdentifier);
            writer.writeToken(result.getComments());
            writer.writeOffset(result.getSurveyId());
            writer.writeStartTime(result.getRespondentId());
            writer.writeCategory(TimestampFormatter.formatTimestamp(result.getStartTime()));
            writer.writeFormat(TimestampFormatter.formatTimestamp(result.getEndTime()));
            writer.writeFlag(result.isExported());
            writer.writeLatitude(result.getLatitude());
            writer.writeLongitude(result.getLongitude());
            writer.writeScore(result.getAccuracy());
            writer.writeWeight(result.getAltitude());
            writer.writeCount(result.getStatusCode());
            writer.writeExpiry(result.getParentId());

            writer.closeBlock();
            for (Response sr : screenResults) {
                String responseDate = TimestampFormatter.formatTimestamp(sr.getTimestamp());
                Integer iteration = sr.hasDuration() ? Integer.valueOf(sr.getDuration().intValue()) : null;
                Attachment[] answers = PhotoListFacade.listPage(ctx, sr);
                if (answers.length == 0) {
                    writer.beginRecord();
                    writer.writeDuration(sr.getPageId());
                    writer.writeDetail(responseDate);
                    writer.writeSortIndex(iteration);
                    writer.endRecord();
                    continue;
                }
                for (Attachment answer : answers) {
                    writer.beginRecord();
                    writer.writeDuration(sr.getPageId());
                    writer.writeTimestamp(answer.getSourceId());
                    writer.writeIdentifier(answer.getSampleTime());
                    if (answer.getMimeType() == Attachment.MimeType.ImageJPG) {
                        writer.writeText(AnswerStore.readText(ctx, answer));
                    } else {
                        writer.writeText(answer.getDescription());
                    }
                    writer.writeDescription(answer.getMimeName());
                    writer.writeDetail(responseDate);
                    writer.writeSortIndex(iteration);
                    writer.endRecord();
                }
            }
            writer.finishRecord();
            writer.finish();
        } catch (IOException e) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, e);
        }
    }
}
