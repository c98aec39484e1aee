/*
 * Performs HTTP and HTTPS GET and POST requests with retries, spooling each response body into a
 * temporary file wrapped in a FileResponse, or downloading straight into a file the caller
 * supplies. Each public entry point picks a timeout profile from tries, then calls a
 * single-attempt helper. That helper opens a configured connection, sends any body and hands the
 * connection to readResponse, or in download copies the body itself. A CancelCheck is polled
 * between copied chunks and, except in download, between failed attempts, turning cancellation
 * into a SurveyException. The only shared state is trustAll, set through setOffline and read when
 * building the HTTPS socket factory.
 */
package app.http;

import android.webkit.URLUtil;

import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import lombok.SneakyThrows;

public class HttpFetcher implements Cancellation {

    /**
     * Written by setOffline and read by createSslSocketFactory.
     */
    public boolean trustAll = false;

    /**
     * Builds a GET connection without connecting; the request goes out only when the caller asks
     * for the response code or a stream. Every setup failure is logged and rethrown as
     * NETWORKCOMMUNICATIONERROR.
     */
    private HttpURLConnection openGetConnection(String theUrl, AcceptType acceptType, boolean fastTimeouts) throws SurveyException {

        SurveyLog.logDebug(HttpFetcher.class,"Create GET ["+theUrl+"]");
        URL url;
        try {
            url = new URL(theUrl);
        } catch (MalformedURLException ex) {
            SurveyLog.logException(HttpFetcher.class, ex);
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }

        HttpURLConnection connection;
        // URLUtil decides by the URL's scheme prefix, and the SSL socket factory is installed
        // right after openConnection, before anything connects, so the handshake uses it.
        if (URLUtil.isHttpsUrl(theUrl)) {
            try {
                connection = (HttpsURLConnection) url.openConnection();

                try {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(createSslSocketFactory());
                } catch (KeyManagementException ex) {
                    SurveyLog.logException(HttpFetcher.class, ex);
                    throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
                } catch (NoSuchAlgorithmException ex) {
                    SurveyLog.logException(HttpFetcher.class, ex);
                    throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
                }
            } catch (IOException ex) {
                SurveyLog.logException(HttpFetcher.class, ex);
                throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
            }
        } else {
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException ex) {
                SurveyLog.logException(HttpFetcher.class, ex);
                throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
            }
        }

        // The single-attempt path (tries == 0) passes true and gets the longer limits, 60 s read
        // and 15 s connect; retried attempts pass false and get 30 s and 10 s.
        if (fastTimeouts) {
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(15000);
        } else {
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(10000);
        }

        try {
            connection.setRequestMethod("GET");
        } catch (ProtocolException ex) {
            SurveyLog.logException(HttpFetcher.class, ex);
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }

        connection.setDoInput(true);

        // Only APPLICATION_JSON adds a header; any other AcceptType leaves the Accept header
        // unset.
        switch (acceptType) {
            case APPLICATION_JSON:
                connection.addRequestProperty("Accept", "application/json");
                break;
            default:
                break;
        }

        return connection;
    }

    /**
     * Same setup as openGetConnection, but it enables output so a request body can be written.
     * JSON requests also declare a JSON Content-Type for that body.
     */
    private HttpURLConnection openPostConnection(String theUrl, AcceptType acceptType, boolean fastTimeouts) throws SurveyException {

        SurveyLog.logDebug(HttpFetcher.class,"Create POST ["+theUrl+"]");
        URL url;
        try {
            url = new URL(theUrl);
        } catch (MalformedURLException ex) {
            SurveyLog.logException(HttpFetcher.class, ex);
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }

        HttpURLConnection connection;
        if (URLUtil.isHttpsUrl(theUrl)) {
            try {
                connection = (HttpsURLConnection) url.openConnection();

                try {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(createSslSocketFactory());
                } catch (KeyManagementException ex) {
                    SurveyLog.logException(HttpFetcher.class, ex);
                    throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
                } catch (NoSuchAlgorithmException ex) {
                    SurveyLog.logException(HttpFetcher.class, ex);
                    throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
                }
            } catch (IOException ex) {
                SurveyLog.logException(HttpFetcher.class, ex);
                throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
            }
        } else {
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException ex) {
                SurveyLog.logException(HttpFetcher.class, ex);
                throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
            }
        }

        if (fastTimeouts) {
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(15000);
        } else {
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(10000);
        }

        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException ex) {
            SurveyLog.logException(HttpFetcher.class, ex);
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }

        connection.setDoInput(true);
        connection.setDoOutput(true);

        switch (acceptType) {
            case APPLICATION_JSON:
                connection.addRequestProperty("Accept", "application/json");
                connection.addRequestProperty("Content-Type", "application/json");
                break;
            default:
                break;
        }

        return connection;
    }

    /**
     * Called once per HTTPS connection, so each connection gets a newly built TlsSocketFactory.
     */
    private SSLSocketFactory createSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {

        if (trustAll) {
            return new TlsSocketFactory();
        } else {
            return new TlsSocketFactory();
        }
    }

    /**
     * Reads the status, then returns a FileResponse backed by a new temp file; the body is copied
     * only for status 200, so any other status yields an empty file. getResponseCode sends the
     * request if it has not been sent yet. The caller must close the returned FileResponse to
     * delete the file.
     */
    private FileResponse readResponse(HttpURLConnection connection, CancelCheck keepGoing) throws SurveyException {

        int responseCode;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException ex) {
            SurveyLog.logException(HttpFetcher.class, ex);
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }

        // Cancellation is checked once the status has arrived and before any temp file is created.
        if (keepGoing.isCancelled()) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "Network stream canceled");
        }

        // write response to a file
        File responseFile;
        try {
            // File.createTempFile places the file in the system temp directory, with a name
            // starting with netresponse and ending with call.
            responseFile = File.createTempFile("netresponse", "call");
        } catch (IOException ex) {
            SurveyLog.logException(HttpFetcher.class, ex);
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }
        // Fallback cleanup for files whose FileResponse is never closed; it takes effect only when
        // the JVM exits normally.
        responseFile.deleteOnExit();

        if (responseCode == 200) {
            InputStream is;
            try {
                is = connection.getInputStream();
            } catch (IOException ex) {
                SurveyLog.logException(HttpFetcher.class, ex);
                throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
            }

            FileOutputStream os;
            try {
                os = new FileOutputStream(responseFile);
            } catch (FileNotFoundException e) {
                SurveyLog.logException(HttpFetcher.class, e);
                try {
                    is.close();
                } catch (IOException e2) {
                    SurveyLog.logException(HttpFetcher.class, e2);
                }
                throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, e);
            }

            // Cancellation is checked after each 16 KiB chunk is written. On cancel both streams
            // are closed, the IOException becomes a SurveyException, and the partly written temp
            // file remains.
            byte[] buf = new byte[16384];
            int ret;
            try {
                while ((ret = is.read(buf)) != -1) {
                    os.write(buf, 0, ret);
                    if (keepGoing.isCancelled()) {
                        throw new IOException("Network stream canceled");
                    }
                }
            } catch (IOException ex) {
                try {
                    os.close();
                } catch (IOException e2) {
                    SurveyLog.logException(HttpFetcher.class, e2);
                }
                try {
                    is.close();
                } catch (IOException e2) {
                    SurveyLog.logException(HttpFetcher.class, e2);
                }
                SurveyLog.logException(HttpFetcher.class, ex);
                throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
            }

            try {
                os.close();
            } catch (IOException e) {
                SurveyLog.logException(HttpFetcher.class, e);
            }
            try {
                is.close();
            } catch (IOException e) {
                SurveyLog.logException(HttpFetcher.class, e);
            }
            // Logs the spooled size, e.g. "Server Response: 200 [5120]"; other statuses log [NULL]
            // because nothing was copied.
            long clen = responseFile.length();
            SurveyLog.logTech(HttpFetcher.class, "Server Response: "+responseCode + " ["+clen+"]");
        } else {
            SurveyLog.logTech(HttpFetcher.class, "Server Response: "+responseCode  + " [NULL]");
        }

        return new FileResponse(responseCode, responseFile);
    }

    /**
     * One GET attempt. On failure the connection is disconnected before the exception propagates;
     * on success it is not disconnected here.
     */
    private FileResponse getOnce(String url, AcceptType acceptType, boolean fastTimeouts, CancelCheck keepGoing) throws SurveyException {

        HttpURLConnection connection = openGetConnection(url, acceptType, fastTimeouts);
        try {
            return readResponse(connection, keepGoing);
        } catch (SurveyException surveyException) {
            connection.disconnect();
            throw surveyException;
        }
    }

    private FileResponse getEncoded(String url, boolean fastTimeouts, CancelCheck keepGoing) throws SurveyException {

        // Only square brackets are percent-encoded, e.g. "q?ids[0]=5" becomes "q?ids%5B0%5D=5";
        // every other character is passed through as given.
        String newUrl = url.replace("[", "%5B");
        newUrl = newUrl.replace("]", "%5D");
        HttpURLConnection connection = openGetConnection(newUrl, AcceptType.NONE, fastTimeouts);
        try {
            return readResponse(connection, keepGoing);
        } catch (SurveyException surveyException) {
            connection.disconnect();
            throw surveyException;
        }
    }

    /**
     * Streams the file as the request body with a fixed Content-Length, then reads the reply
     * through readResponse.
     */
    private FileResponse postFileOnce(String url, File toPost, AcceptType acceptType, boolean fastTimeouts, CancelCheck keepGoing) throws SurveyException {

        HttpURLConnection connection = openPostConnection(url, acceptType, fastTimeouts);

        long fileSize = toPost.length();
        // Must be set before getOutputStream. The length is read once here, so the bytes written
        // afterwards must match fileSize.
        connection.setFixedLengthStreamingMode(fileSize); // will Http fail if the server returns a response before the file is done posting?

        OutputStream output;
        try {
            output = connection.getOutputStream();
        } catch (IOException ex) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }

        FileInputStream zip_f;
        try {
            zip_f = new FileInputStream(toPost);
        } catch (final FileNotFoundException e) {
            try {
                output.close();
            } catch (final IOException e3) {
                SurveyLog.logException(HttpFetcher.class, e3);
            }
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, e);
        }

        byte[] buffer = new byte[16384];
        int bytesSent;
        try {
            int inc = 0;
            int count = 0;
            while ((bytesSent = zip_f.read(buffer)) > 0) {
                output.write(buffer, 0, bytesSent);
                count += bytesSent;
                inc += bytesSent;
                // With 16384-byte reads of a large file, inc reaches 81920 after exactly five
                // chunks, so progress is logged about every 80 KiB.
                if (inc >= 80 * 1024) {
                    inc = 0;
                    SurveyLog.logTech(HttpFetcher.class, "Transfer: " + count + " of " + fileSize);
                }

                // Flushing each chunk pushes it to the connection before the cancellation check
                // runs.
                output.flush();
                if (keepGoing.isCancelled()) {
                    throw new IOException("Network stream canceled");
                }
            }
            SurveyLog.logTech(HttpFetcher.class, "Transfer: " + count + " complete ");
        } catch (final IOException ex) {
            try {
                zip_f.close();
            } catch (final IOException e3) {
                SurveyLog.logException(HttpFetcher.class, e3);
            }
            try {
                output.close();
            } catch (final IOException e3) {
                SurveyLog.logException(HttpFetcher.class, e3);
            }
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        } finally {
            try {
                zip_f.close();
            } catch (final IOException ignore) {
                SurveyLog.logException(HttpFetcher.class, ignore);
            }
            try {
                output.close();
            } catch (final IOException ignore) {
                SurveyLog.logException(HttpFetcher.class, ignore);
            }
        }

        // The reply is read only after the output stream is closed, so the whole request body has
        // been handed over first.
        try {
            return readResponse(connection, keepGoing);
        } catch (SurveyException surveyException) {
            connection.disconnect();
            throw surveyException;
        }
    }

    /**
     * Sends text as a UTF-8 body in a single write, then reads the reply through readResponse.
     */
    private FileResponse postTextOnce(String url, String text, AcceptType acceptType, boolean fastTimeouts, CancelCheck keepGoing) throws SurveyException {

        HttpURLConnection connection = openPostConnection(url, acceptType, fastTimeouts);

        int bytesSent;
        OutputStream output;
        try {
            output = connection.getOutputStream();
        } catch (IOException ex) {
            SurveyLog.logException(HttpFetcher.class, ex);
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }

        BufferedWriter writer;
        try {
            // UTF-8 is a charset every Java platform must support.
            writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            try {
                output.close();
            } catch (final IOException e3) {
                SurveyLog.logException(HttpFetcher.class, e3);
            }
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, e);
        }

        try {
            writer.write(text);
            writer.flush();
            bytesSent = text.length();
            SurveyLog.logTech(HttpFetcher.class, "Transfer: " + bytesSent + " complete");
        } catch (IOException ex) {
            SurveyLog.logException(HttpFetcher.class, ex);
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        } finally {
            try {
                writer.close();
            } catch (final IOException ignore) {
                SurveyLog.logException(HttpFetcher.class, ignore);
            }
            try {
                output.close();
            } catch (final IOException ignore) {
                SurveyLog.logException(HttpFetcher.class, ignore);
            }
        }

        try {
            return readResponse(connection, keepGoing);
        } catch (SurveyException surveyException) {
            connection.disconnect();
            throw surveyException;
        }
    }

    /**
     * Unlike readResponse, this streams straight into targetFile and treats any status other than
     * 200 as an error. It returns true on success and otherwise throws.
     */
    private boolean downloadFile(String sourceUrl, File targetFile, boolean fastTimeouts, CancelCheck keepGoing) throws SurveyException {
        HttpURLConnection connection = openGetConnection(sourceUrl, AcceptType.NONE, fastTimeouts);

        int responseCode;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException ex) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "Server returned invalid response.");
        }

        InputStream input;
        try {
            input = connection.getInputStream();
        } catch (IOException ex) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }

        // now use an OutputStream to save the file
        FileOutputStream output;
        try {
            output = new FileOutputStream(targetFile);
        } catch (FileNotFoundException e) {
            try {
                input.close();
            } catch (IOException e2) {
                SurveyLog.logException(HttpFetcher.class, e2);
            }
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, e);
        }

        byte[] buf = new byte[16384];
        int ret;
        try {
            while ((ret = input.read(buf)) != -1) {
                output.write(buf, 0, ret);
                // Checked after each 16 KiB chunk. On cancel both streams are closed and
                // targetFile keeps the bytes already written.
                if (keepGoing.isCancelled()) {
                    throw new IOException("Network stream is canceled");
                }
            }
        } catch (IOException ex) {
            try {
                output.close();
            } catch (IOException e2) {
                SurveyLog.logException(HttpFetcher.class, e2);
            }
            try {
                input.close();
            } catch (IOException e2) {
                SurveyLog.logException(HttpFetcher.class, e2);
            }

            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }

        try {
            output.close();
        } catch (IOException e) {
            SurveyLog.logException(HttpFetcher.class, e);
        }
        try {
            input.close();
        } catch (IOException e) {
            SurveyLog.logException(HttpFetcher.class, e);
        }
        connection.disconnect();

        return true;
    }

    /**
     * Runs downloadFile up to tries times with the shorter timeouts, returning on the first
     * success; each attempt reopens the connection and rewrites targetFile from the start. No
     * cancellation check runs between attempts here. A negative tries runs no attempt and returns
     * false.
     */
    @Override
    @SneakyThrows
    public boolean download(String sourceUrl, File targetFile, int tries, CancelCheck keepGoing) {
        // tries == 0 means a single attempt with the longer timeouts
        SurveyException lastException = null;
        if (tries == 0) {
            return downloadFile(sourceUrl, targetFile, true, keepGoing);
        } else {
            for (int i = 0; i < tries; i++) {
                try {
                    return downloadFile(sourceUrl, targetFile, false, keepGoing);
                } catch (SurveyException ex) {
                    lastException = ex;
                } catch (Exception ex) {
                    // Exceptions of other types are wrapped, so the failure kept for rethrowing is
                    // always a SurveyException.
                    lastException = new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
                }
            }
        }
        if (lastException != null) {
            // @SneakyThrows on the method lets lastException be thrown even though this signature
            // declares no exceptions.
            throw lastException;
        } else {
            return false;
        }
    }

    /**
     * Same retry pattern as download, but a cancelled CancelCheck after a failed attempt rethrows
     * that failure at once. For example, with tries 3 and cancel set during attempt 1, attempts 2
     * and 3 never run. A negative tries throws the generic failure message.
     */
    @Override
    @SneakyThrows
    public FileResponse get(String url, AcceptType acceptType, int tries, CancelCheck keepGoing) {
        // tries == 0 means a single attempt with the longer timeouts
        SurveyException lastException = null;
        if (tries == 0) {
            return getOnce(url, acceptType, true, keepGoing);
        } else {
            for (int i = 0; i < tries; i++) {
                try {
                    return getOnce(url, acceptType, false, keepGoing);
                } catch (SurveyException ex) {
                    lastException = ex;
                } catch (Exception ex) {
                    lastException = new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
                }
                if (keepGoing.isCancelled()) {
                    throw lastException;
                }
            }
        }
        if (lastException != null) {
            throw lastException;
        } else {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "Failed to get response from network");
        }
    }

    /**
     * Like get, but each attempt goes through getEncoded. The URL therefore has its square
     * brackets percent-encoded, and no Accept header is sent.
     */
    @Override
    @SneakyThrows
    public FileResponse fetch(String url, int tries, CancelCheck keepGoing) {
        // tries == 0 means a single attempt with the longer timeouts
        SurveyException lastException = null;
        if (tries == 0) {
            return getEncoded(url, true, keepGoing);
        } else {
            for (int i = 0; i < tries; i++) {
                try {
                    return getEncoded(url, false, keepGoing);
                } catch (SurveyException ex) {
                    lastException = ex;
                } catch (Exception ex) {
                    lastException = new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
                }
                if (keepGoing.isCancelled()) {
                    throw lastException;
                }
            }
        }
        if (lastException != null) {
            throw lastException;
        } else {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "Failed to get response from network");
        }
    }

    /**
     * Retries postTextOnce; each attempt opens a new connection and sends the whole text again.
     */
    @Override
    @SneakyThrows
    public FileResponse post(String url, String text, AcceptType acceptType, int tries, CancelCheck keepGoing) {
        // tries == 0 means a single attempt with the longer timeouts
        SurveyException lastException = null;
        if (tries == 0) {
            return postTextOnce(url, text, acceptType, true, keepGoing);
        } else {
            for (int i = 0; i < tries; i++) {
                try {
                    return postTextOnce(url, text, acceptType, false, keepGoing);
                } catch (SurveyException ex) {
                    lastException = ex;
                } catch (Exception ex) {
                    lastException = new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
                }
                if (keepGoing.isCancelled()) {
                    throw lastException;
                }
            }
        }
        if (lastException != null) {
            throw lastException;
        } else {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "Failed to get response from network");
        }
    }

    /**
     * Retries postFileOnce; each attempt rereads toPost from the start and takes its length
     * afresh.
     */
    @Override
    @SneakyThrows
    public FileResponse postFile(String url, File toPost, AcceptType acceptType, int tries, CancelCheck keepGoing) {
        // tries == 0 means a single attempt with the longer timeouts
        SurveyException lastException = null;
        if (tries == 0) {
            return postFileOnce(url, toPost, acceptType, true, keepGoing);
        } else {
            for (int i = 0; i < tries; i++) {
                try {
                    return postFileOnce(url, toPost, acceptType, false, keepGoing);
                } catch (SurveyException ex) {
                    lastException = ex;
                } catch (Exception ex) {
                    lastException = new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
                }
                if (keepGoing.isCancelled()) {
                    throw lastException;
                }
            }
        }
        if (lastException != null) {
            throw lastException;
        } else {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "Failed to get response from network");
        }
    }

    /**
     * Nothing is held between calls: connections are created per call, and each response file
     * belongs to its returned FileResponse.
     */
    @Override
    public void close() {
    }

    /**
     * Only stores the flag; createSslSocketFactory reads it on the next HTTPS connection.
     */
    @Override
    public void setOffline(boolean trustAll) {
        this.trustAll = trustAll;
    }
}
