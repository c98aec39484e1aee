/*
 * Wraps HttpURLConnection for JSON POST calls to the survey service and turns every URL, I/O and
 * parse failure into a SurveyException with the network error code. createConnection builds the
 * configured POST connection that both public calls use. postJson streams a ServiceObjectWriter's
 * temp file as a fixed-length request body, buffers an accepted response into a temp file and
 * parses it with ApiRequests.fromJson into the requested type. getResponseStatus sends a bodiless
 * POST and reports only the status code.
 */
package app.survey.upload;

import app.http.HttpFetcher;
import app.http.Cancellation;
import app.res.SurveyErrors;
import app.res.SurveyLog;
import app.service.ApiRequests;
import app.service.ServiceObjectWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import com.google.gson.JsonParseException;

public class ApiClient {

	/**
	 * Outcome of a call: code holds the raw HTTP status and success the method's own verdict, so
	 * callers can still tell 200 from 201 when success is true.
	 */
	public static class ResponseStatus {
		public boolean success;
		public int code;
	}

	/**
	 * Adds the parsed response body, which stays null whenever success is false.
	 */
	public static class TypedResponse<T> extends ResponseStatus {
		public T body;
	}

	/**
	 * Builds the POST connection without connecting it; the request goes out only when the caller
	 * writes the body or asks for the response code. doInput and doOutput must be set here,
	 * because HttpURLConnection refuses to change them after connecting.
	 */
	private static HttpURLConnection createConnection(String url, Cancellation.AcceptType contentType, boolean doInput, boolean doOutput)
			throws SurveyErrors.SurveyException {

		SurveyLog.logDebug(HttpFetcher.class, "Create POST [" + url + "]");
		URL urlObj;
		try {
			urlObj = new URL(url);
		} catch (MalformedURLException e) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) urlObj.openConnection();
		} catch (IOException e) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}

		// Timeouts are in milliseconds
		conn.setReadTimeout(120000);
		// 15000 ms allows 15 s to open the connection, while the read timeout above allows 120 s
		// of silence from a slow server.
		conn.setConnectTimeout(15000);

		try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException e) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}

		// Set whether we want to read data from and write to the URL
		conn.setDoInput(doInput);
		conn.setDoOutput(doOutput);

		// Only APPLICATION_JSON adds headers, and that case ends in the default branch's break;
		// any other type leaves Accept and Content-Type unset.
		switch (contentType) {
		case APPLICATION_JSON:
			conn.addRequestProperty("Accept", "application/json");
			conn.addRequestProperty("Content-Type", "application/json");
		default:
			break;
		}

		return conn;
	}

	/**
	 * Sends a POST without a request body (doOutput is false) and reads only the status. success
	 * is true only for 200, so a 201 counts as failure here, unlike in postJson.
	 */
	public static ResponseStatus getResponseStatus(String url) throws SurveyErrors.SurveyException {

		ResponseStatus rs = new ResponseStatus();

		HttpURLConnection conn = createConnection(url, Cancellation.AcceptType.APPLICATION_JSON, true, false);

		int response;
		try {
			// getResponseCode is what actually connects and sends the request here.
			response = conn.getResponseCode();
		} catch (IOException e) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}

		SurveyLog.logDebug(ApiClient.class, "Response code is " + response);

		rs.code = response;
		if (response == HttpURLConnection.HTTP_OK) {
			rs.success = true;
		} else {
			rs.success = false;
		}

		return rs;
	}

	/**
	 * The writer's temp file must already be complete, because its current length becomes the
	 * Content-Length. Status 200 or 201 is accepted; any other code returns success false with no
	 * body and without reading the response stream.
	 */
	public static <T> TypedResponse<T> postJson(ServiceObjectWriter obj, String url, Class<T> returnType) throws SurveyErrors.SurveyException {

		TypedResponse<T> rs = new TypedResponse<T>();

		HttpURLConnection conn = createConnection(url, Cancellation.AcceptType.APPLICATION_JSON, true, true);

		// The body must be written before getResponseCode, which completes the request and reads
		// the reply.
		copyFileToRequest(obj.getTempFile(), conn);

		int response;
		try {
			response = conn.getResponseCode();
		} catch (IOException e) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}

		SurveyLog.logDebug(ApiClient.class, "Response code is " + response);

		rs.code = response;
		if (response != HttpURLConnection.HTTP_OK && response != HttpURLConnection.HTTP_CREATED) {
			rs.success = false;
			return rs;
		}

		// The response is copied into a temp file first and parsed from there, so the connection
		// stream is already closed when parsing starts.
		File rp = downloadToTempFile(conn);
		if (rp == null) {
			rs.success = false;
			return rs;
		}

		InputStreamReader reader;

		try {
			reader = new InputStreamReader(new FileInputStream(rp));
		} catch (FileNotFoundException e) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}

		T retval;
		try {
			// Malformed JSON arrives as JsonParseException and is also reported as a network
			// error.
			retval = ApiRequests.fromJson(reader, returnType);
		} catch (JsonParseException e) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}

		try {
			reader.close();
		} catch (IOException e) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}

		rs.body = retval;
		rs.success = true;

		return rs;
	}

	/**
	 * Copies the whole response body into a new temp file that is marked for deletion when the JVM
	 * exits, then closes both streams. On a read or write failure, both streams are closed before
	 * the exception is thrown.
	 */
	private static File downloadToTempFile(HttpURLConnection conn) throws SurveyErrors.SurveyException {

		File rp;
		try {
			rp = File.createTempFile("netresponse", "call");
		} catch (IOException e) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}
		rp.deleteOnExit();

		InputStream dataInputStream;
		try {
			dataInputStream = conn.getInputStream();
		} catch (IOException e) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(rp);
		} catch (FileNotFoundException e) {
			try {
				dataInputStream.close();
			} catch (IOException e2) {
				// Not much to do here
				SurveyLog.logException(HttpFetcher.class, e2);
			}
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}

		byte[] buffer = new byte[4096]; // bytes
		int read = -1;

		try {
			// read returns -1 at end of stream; each chunk of up to 4096 bytes is written with its
			// actual count, so short reads are not padded.
			while ((read = dataInputStream.read(buffer)) != -1) {
				fos.write(buffer, 0, read);
			}
		} catch (IOException e) {
			try {
				fos.close();
			} catch (IOException e2) {
				// Not much to do here
				SurveyLog.logException(HttpFetcher.class, e2);;
			}
			try {
				dataInputStream.close();
			} catch (IOException e2) {
				// Not much to do here
				SurveyLog.logException(HttpFetcher.class, e2);;
			}
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}

		try {
			fos.close();
		} catch (IOException e2) {
			// Not much to do here
			SurveyLog.logException(HttpFetcher.class, e2);;
		}
		try {
			dataInputStream.close();
		} catch (IOException e) {
			// Not much to do here
			SurveyLog.logException(HttpFetcher.class, e);;
		}

		return rp;
	}

	/**
	 * Streams the file as the request body in fixed-length mode, so the number of bytes copied
	 * must match the length taken at the start.
	 */
	private static void copyFileToRequest(File sourceFile, HttpURLConnection conn) throws SurveyErrors.SurveyException {

		long length = sourceFile.length();
		// Must come before getOutputStream, because the streaming mode can no longer be set once
		// the stream is open.
		conn.setFixedLengthStreamingMode(length);

		OutputStream dataOutputStream;
		try {
			dataOutputStream = conn.getOutputStream();
		} catch (IOException e) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}

		FileInputStream fis;
		try {
			fis = new FileInputStream(sourceFile);
		} catch (FileNotFoundException e) {
			try {
				dataOutputStream.close();
			} catch (IOException e2) {
				// Not much to do here
				SurveyLog.logException(HttpFetcher.class, e2);
			}
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		}

		try {
			byte[] buffer = new byte[4096]; // bytes
			int read = -1;

			int totalRead = 0;
			int total = 0; // Bytes since the last
											// progress log
			while ((read = fis.read(buffer)) > 0) {
				dataOutputStream.write(buffer, 0, read);
				totalRead += read;
				total += read;
				// Logs progress each time more than 40000 bytes have passed since the last log;
				// with full 4096-byte reads, that is every 10th read, at 40960 bytes.
				if (total > 40000) {
					SurveyLog.logTech(HttpFetcher.class, "Transfer: " + totalRead + " of " + length);
					total = 0;
				}
			}
			
			SurveyLog.logTech(HttpFetcher.class, "Transfer: " + totalRead + " complete");

		} catch (IOException e) {
			throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.NETWORKCOMMUNICATIONERROR, e);
		} finally {
			// Closes both streams whether the copy succeeded or failed; closing the output stream
			// completes the request body.
			try {
				fis.close();
			} catch (IOException e) {
				// Not much to do here
				SurveyLog.logException(HttpFetcher.class, e);
			}
			try {
				dataOutputStream.close();
			} catch (IOException e) {
				// Not much to do here
				SurveyLog.logException(HttpFetcher.class, e);
			}
		}
	}
}
