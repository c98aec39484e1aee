/*
 * Runs the full upload of one survey result in three server steps. It builds the result JSON and
 * POSTs it to /pub/1/results, POSTs each collected JPEG attachment to that result's resources URL,
 * then calls the result's publish URL. A SurveyException from any step is returned in a SendResult
 * with success false and the error set, not thrown, and the first failure stops all later steps.
 */
package app.survey.upload;

import android.content.Context;

import app.config.DeviceUtils;
import app.res.SurveyErrors;

import app.survey.SurveySender;

import survey.model.Attachment;
import survey.model.SurveyResult;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class SurveyUploadService {

	public static SurveySender.SendResult uploadSurvey(Context ctx, SurveyResult result, String surveyIdentifier, String deviceName, String serviceURL) {

		SurveySender.SendResult rs = new SurveySender.SendResult();

		String formDomain;
		try {
			formDomain = DeviceUtils.getFormDomain(ctx);
		} catch (SurveyErrors.SurveyException e) {
			rs.success = false;
			rs.error = e;
			return rs;
		}

		List<Attachment> needUpload = new ArrayList<Attachment>();

		JsonResultWriter writer = new JsonResultWriter();

		try {
			// Also fills needUpload with the JPEG attachments that the resource loop sends later.
			SurveyResultUploader.uploadSurveyResult(ctx, result, writer, surveyIdentifier, deviceName, formDomain, needUpload);
		} catch (SurveyErrors.SurveyException e) {
			rs.success = false;
			rs.error = e;
			return rs;
		}

		String createUrl = String.format("%s/pub/1/results", serviceURL);

		ApiClient.TypedResponse<CreateResultResponse> response;
		try {
			response = ApiClient.postJson(writer, createUrl, CreateResultResponse.class);
		} catch (SurveyErrors.SurveyException e) {
			rs.success = false;
			rs.error = e;
			return rs;
		}
		writer.discard();

		// Creation must answer exactly 201 with a body; a 200 passes postJson but is rejected
		// here.
		if (!response.success) {
			rs.success = false;
			rs.error = new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, "Got not response from server");
			return rs;
		} else if (response.body == null) {
			rs.success = false;
			rs.error = new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, "Got not response from server");
			return rs;
		} else if (response.code != HttpURLConnection.HTTP_CREATED) {
			rs.success = false;
			rs.error = new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, "Call was ok but not created response");
			return rs;
		}

		String resultId = response.body.resultId;
		// The result id goes into the resource and publish URLs, so a missing or empty id stops
		// the upload here.
		if (resultId == null || resultId.length() == 0) {
			rs.success = false;
			rs.error = new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, "Call was ok but got no result id");
			return rs;
		}

		if (needUpload.size() > 0) {

			// Upload all resources
			for (Attachment rsp : needUpload) {

				// Each attachment gets its own writer and temp file, which is discarded after a
				// successful send.
				ResourcePartWriter partWriter = new ResourcePartWriter();

				try {
					SurveyResultUploader.writeResourcePart(ctx, rsp, partWriter);
				} catch (SurveyErrors.SurveyException e) {
					rs.success = false;
					rs.error = e;
					return rs;
				}

				String rcUrl = String.format("%s/pub/1/results/%s/resources", serviceURL, resultId);

				ApiClient.ResponseStatus rcResponse;
				try {
					// Object.class only lets the reply parse; its body is not used.
					rcResponse = ApiClient.postJson(partWriter, rcUrl, Object.class);
				} catch (SurveyErrors.SurveyException e) {
					rs.success = false;
					rs.error = e;
					return rs;
				}
				partWriter.discard();

				if (!rcResponse.success) {
					rs.success = false;
					rs.error = new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, "Got not response from server");
					return rs;
				} else if (rcResponse.code != HttpURLConnection.HTTP_CREATED) {
					rs.success = false;
					rs.error = new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, "Call was ok but not created resource");
					return rs;
				}
			}
		}

		// Now publish the result
		String publishUrl = String.format("%s/pub/1/results/%s/publish", serviceURL, resultId);

		ApiClient.ResponseStatus publishResponse;
		try {
			// Publishing uses the bodiless POST, and only status 200 counts as published.
			publishResponse = ApiClient.getResponseStatus(publishUrl);
		} catch (SurveyErrors.SurveyException e) {
			rs.success = false;
			rs.error = e;
			return rs;
		}

		if (!publishResponse.success || publishResponse.code != 200) {
			rs.success = false;
			rs.error = new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, "Here");
			return rs;
		}

		// If we got this far, result sent
		rs.success = true;

		return rs;
	}
}
