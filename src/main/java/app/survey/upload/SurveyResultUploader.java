/*
 * Serializes one stored survey result into a JsonResultWriter's temp file and collects the JPEG
 * attachments that must be uploaded afterwards. Header fields come first, then the responses.
 * Those with a duration are grouped by their getScore value into a looping ScreenResultGroup and,
 * inside it, into one LoopIteration per getDuration value; each other response forms a group of
 * its own. Looping groups become a ResponseSet element holding Iteration elements, which hold the
 * Response elements that writeScreenResult emits. writeResourcePart builds the separate JSON body
 * for one attachment, and IOExceptions are logged and rethrown as SurveyException.
 */
package app.survey.upload;

import android.content.Context;

import app.data.PhotoListFacade;
import app.data.ScreenResultRepository;
import app.dialog.TimestampFormatter;
import app.res.SurveyErrors;
import app.res.SurveyLog;

import app.data.CacheCleaner;

import app.survey3.AnswerStore;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import survey.model.Attachment;
import survey.model.Response;
import survey.model.SurveyResult;

public class SurveyResultUploader {

	/**
	 * needUpload is only appended to, so the caller owns the list and sees every JPEG attachment
	 * met while writing.
	 */
	public static void uploadSurveyResult(Context ctx, SurveyResult result, JsonResultWriter writer, String surveyIdentifier, String deviceName,
			String formDomain, List<Attachment> needUpload) throws SurveyErrors.SurveyException {

		try {
			// The temp file must exist before any field is written; ApiClient.postJson later sends
			// this same file.
			writer.createTempFile(ctx);
			Timestamp tsStart = result.getStartTime();
			Timestamp tsEnd = result.getEndTime();

			writer.writeVersion(1);
			String start = TimestampFormatter.formatTimestamp(tsStart);
			String end = TimestampFormatter.formatTimestamp(tsEnd);

			writer.writeCaptureStartDate(start);
			writer.writeCaptureEndDate(end);

			boolean incomplete = result.isExported();

			// Incomplete flag
			writer.writeIncomplete(incomplete);

			double accuracy = result.getAccuracy();
			double altitude = result.getAltitude();
			double longitude = result.getLongitude();
			double latitude = result.getLatitude();

			String country = "Empty";

			writer.writeLocation(accuracy, altitude, longitude, latitude, country);

			writer.writeServiceIdentifier(surveyIdentifier);

			writer.writeDeviceName(deviceName);
			writer.writeDeviceResultGuid(result.getComments());

			writer.writeFormIdentifier(String.valueOf(result.getSurveyId()));
			writer.writeFormVersion(result.getRespondentId());

			// Domain
			writer.writeFormDomain(formDomain);

			Response[] screenResults = ScreenResultRepository.listForResult(ctx, result);

			// A result without responses fails with DATABASEERROR before any element is written.
			if (screenResults.length == 0) {
				throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, new Exception(
						"No screen results found for survey result"));
			}

			List<ScreenResultGroup> groups = new ArrayList<ScreenResultGroup>();

			// Groups and iterations keep the order in which they first appear. Example: A(score 7,
			// duration 1), B(no duration), C(score 7, duration 2) and D(score 7, duration 1) give
			// [group 7 {1: A, D; 2: C}, B].
			for (Response sr : screenResults) {
				if (sr.hasDuration()) {
					// findGroup matches only looping groups, so a standalone response whose page
					// id equals a score is never merged into that group.
					ScreenResultGroup srh = ScreenResultGroup.findGroup(groups, sr.getScore());
					if (srh == null) {
						srh = new ScreenResultGroup(sr.getScore());
						groups.add(srh);
					}

					// A group or iteration is created just before a result is added to it, so each
					// one holds at least one response, which the getTimestamp methods rely on.
					LoopIteration ii = srh.getOrCreateIteration(sr.getDuration());
					ii.addResult(sr);

				} else {
					// Not part of a loop, so it gets a group of its own
					groups.add(new ScreenResultGroup(sr));
				}
			}

			writer.beginElements();
			for (ScreenResultGroup srh : groups) {
				if (srh.isLooping()) {

					// The group id is the shared score value, and iteration ids append the
					// iteration number: 7 and 2 give 7-2.
					String gid = String.valueOf(srh.getId());

					writer.beginElement();
					writer.writeElementIdentifier(gid);
					writer.writeElementType("ResponseSet");
					writer.writeResponseDate(TimestampFormatter.formatTimestamp(srh.getTimestamp()));

					writer.beginElements();

					for (LoopIteration i : srh.getIterations()) {
						String iterationId = gid + "-" + String.valueOf(i.getNumber());

						writer.beginElement();
						writer.writeElementIdentifier(iterationId);
						writer.writeElementType("Iteration");
						writer.writeResponseDate(TimestampFormatter.formatTimestamp(i.getTimestamp()));

						writer.beginElements();

						for (Response sr : i.getResults()) {

							writeScreenResult(ctx, writer, sr, needUpload);

						}
						writer.endElements();

						writer.endElement();

					}
					writer.endElements();

					writer.endElement();
				} else {

					Response sr = srh.getScreenResult();

					// Standalone groups are built only from responses without a duration, so this
					// check guards the grouping above.
					if (sr.hasDuration()) {
						throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR,
								"Screen result has loop iterations outside srholder");
					}

					writeScreenResult(ctx, writer, sr, needUpload);

				}
			}

			// Closes the top-level elements array opened before the loop; finish is called only
			// after every array and object is closed.
			writer.endElements();

			writer.finish();

		} catch (IOException e) {
			SurveyLog.logException(CacheCleaner.class, e);
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}
	}

	/**
	 * The content type is fixed to image/jpeg, matching the JPEG attachments collected into
	 * needUpload; the content is the attachment's text as read by AnswerStore.
	 */
	public static void writeResourcePart(Context ctx, Attachment attachment, ResourcePartWriter partWriter) throws SurveyErrors.SurveyException {
		try {

			partWriter.createTempFile(ctx);
			partWriter.writeIdentifier(String.valueOf(attachment.getRemoteId()));
			partWriter.writeContentType("image/jpeg");

			String content = AnswerStore.readText(ctx, attachment);
			partWriter.writeContent(content);

			partWriter.finish();

		} catch (IOException e) {
			SurveyLog.logException(CacheCleaner.class, e);
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}
	}

	/**
	 * A response without attachments becomes one Response element with its page id. Otherwise it
	 * becomes one Response element per distinct attachment source id, each with an entries array
	 * of its attachments.
	 */
	private static void writeScreenResult(Context ctx, JsonResultWriter writer, Response sr, List<Attachment> needUpload) throws SurveyErrors.SurveyException {
		Timestamp timestamp = sr.getTimestamp();
		Attachment[] responses = PhotoListFacade.listPage(ctx, sr);

		try {
			if (responses.length == 0) {
				writer.beginElement();

				writer.writeElementIdentifier(String.valueOf(sr.getPageId()));
				writer.writeElementType("Response");
				writer.writeResponseDate(TimestampFormatter.formatTimestamp(timestamp));

				writer.endElement();
			} else {

				// Sorting puts equal source ids next to each other, so each id yields one element,
				// and nulls sort last. Example: source ids 5, null and 3 on page 12 give elements
				// 12-3, 12-5 and 12.
				Arrays.sort(responses, new Comparator<Attachment>() {
					public int compare(Attachment a, Attachment b) {
						return compareNullableLongs(a.getSourceId(), b.getSourceId());
					}
				});

				// Open new screen result entry, check it's first
				Long currentId = responses[0].getSourceId();

				writer.beginElement();
				// Only add id if non blank
				if (currentId == null) {
					writer.writeElementIdentifier(String.valueOf(sr.getPageId()));
				} else {
					writer.writeElementIdentifier(String.valueOf(sr.getPageId()) + "-" + currentId);
				}
				writer.writeElementType("Response");
				writer.writeResponseDate(TimestampFormatter.formatTimestamp(timestamp));

				writer.beginEntries();
				for (Attachment resp : responses) {

					// A new source id closes the current entries array and element, then opens the
					// next ones, in the order JsonResultWriter checks.
					if (!equalNullableLongs(currentId, resp.getSourceId())) {

						writer.endEntries();
						writer.endElement();

						currentId = resp.getSourceId();

						writer.beginElement();
						// Only add id if non blank
						if (currentId == null) {
							writer.writeElementIdentifier(String.valueOf(sr.getPageId()));
						} else {
							writer.writeElementIdentifier(String.valueOf(sr.getPageId()) + "-" + currentId);
						}
						writer.writeElementType("Response");
						writer.writeResponseDate(TimestampFormatter.formatTimestamp(timestamp));

						writer.beginEntries();

					}
					writer.beginEntry();
					// A sample time of null or 0 gives the entry identifier default.
					if (resp.getSampleTime() == null || resp.getSampleTime() == 0) {
						writer.writeEntryIdentifier("default");

					} else {
						writer.writeEntryIdentifier(resp.getSampleTime().toString());
					}

					// Only ImageJPG attachments become Image entries that reference the remote id
					// and are queued for upload; every other type is sent inline as Text with its
					// description.
					if (resp.getMimeType() == Attachment.MimeType.ImageJPG) {
						writer.writeEntryType("Image");
						writer.writeResourceIdentifier(String.valueOf(resp.getRemoteId()));
						needUpload.add(resp);
					} else {
						writer.writeEntryType("Text");
						writer.writeValue(resp.getDescription());
					}
					writer.endEntry();

				}
				writer.endEntries();

				writer.endElement();
			}
		} catch (IOException e) {
			SurveyLog.logException(CacheCleaner.class, e);
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}

	}

	/**
	 * Orders non-null values ascending and puts null after any value; two nulls compare equal.
	 */
	private static int compareNullableLongs(Long a, Long b) {
		if (a == null) {
			if (b == null) {
				return 0;
			}
			return 1;
		} else if (b == null) {
			return -1;
		}

		return a.compareTo(b);

	}

	/**
	 * Two nulls are equal, and a null never equals a value.
	 */
	private static boolean equalNullableLongs(Long a, Long b) {
		if (a == null) {
			if (b == null) {
				return true;
			}
			return false;
		} else if (b == null) {
			return false;
		}

		return a.compareTo(b) == 0;
	}

	/**
	 * Either a standalone response (looping false, screenResult set, iterations null) or a loop
	 * group keyed by score (looping true, iterations set, screenResult null).
	 */
	private static class ScreenResultGroup {

		public ScreenResultGroup(Response sr) {
			this.id = sr.getPageId();
			this.screenResult = sr;
			this.looping = false;
		}

		public ScreenResultGroup(long id) {
			this.id = id;
			this.looping = true;
			this.iterations = new ArrayList<LoopIteration>();
		}

		private long id;
		private Response screenResult;
		private List<LoopIteration> iterations;
		private boolean looping;

		/**
		 * Linear search, so grouping costs one scan of the groups for each response with a
		 * duration.
		 */
		public static ScreenResultGroup findGroup(List<ScreenResultGroup> groups, long id) {
			for (ScreenResultGroup srh : groups) {
				if (srh.isLooping() && srh.getId() == id) {
					return srh;
				}
			}

			return null;
		}

		public LoopIteration getOrCreateIteration(long iteration) {
			for (LoopIteration i : iterations) {
				if (i.getNumber() == iteration) {
					return i;
				}
			}

			LoopIteration i = new LoopIteration(iteration);
			iterations.add(i);
			return i;
		}

		/**
		 * For a loop group, this is the timestamp of the first response added to its first
		 * iteration.
		 */
		public Timestamp getTimestamp() {
			if (!looping) {
				return screenResult.getTimestamp();
			} else {
				return iterations.get(0).getTimestamp();
			}
		}

		public long getId() {
			return id;
		}

		public List<LoopIteration> getIterations() {
			return iterations;
		}

		public Response getScreenResult() {
			return screenResult;
		}

		public boolean isLooping() {
			return looping;
		}

	}

	private static class LoopIteration {
		private long number;
		private List<Response> results;

		public LoopIteration(long number) {
			this.number = number;
			this.results = new ArrayList<Response>();
		}

		public void addResult(Response sr) {
			results.add(sr);
		}

		public long getNumber() {
			return number;
		}

		public List<Response> getResults() {
			return results;
		}

		public Timestamp getTimestamp() {
			return results.get(0).getTimestamp();
		}
	}
}
