/*
 * Wraps an HTTP status code together with a file holding the response body. Callers can read the
 * body as characters, copy it to a stream with or without progress reports, and delete the file
 * when done. Each reader or copy opens its own FileInputStream, so the body can be consumed more
 * than once until close deletes it.
 */
package app.http;

import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * <p>
 * This class takes care of the temp file handling
 * </p>
 *
 */
public class FileResponse implements HttpResponse {

    private File file;
    private int responseCode;

    public FileResponse(int responseCode, File file) {
        this.responseCode = responseCode;
        this.file = file;
    }

    @Override
    public InputStreamReader getReader() throws SurveyException {
        // The caller owns the returned reader and must close it to release the file handle; it
        // decodes with the platform default charset.
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }
        return new InputStreamReader(fis);
    }

    @Override
    public void writeBody(OutputStream out, ProgressListener listener) throws SurveyException {

        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }
        int lastProgress = 0;
        // Bytes per percent point: for a 1000-byte file this is 10, so after 250 bytes progress is
        // 25. For an empty file it is 0, but then the read loop never runs and only the final 100
        // is reported.
        float perPercent = (float) file.length() / (float) 100;
        long copied = 0;

        // 1 MiB chunks, so a file smaller than this gets one callback for its whole length before
        // the closing 100.
        byte[] buf = new byte[1 << 20];
        int ret;
        try {
            while ((ret = fis.read(buf)) > 0) {
                try {
                    out.write(buf, 0, ret);
                } catch (IOException ex) {
                    throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
                }
                copied += ret;

                if (listener != null) {
                    int progress = (int) ((float) copied / perPercent);
                    // Only strictly rising percentages are reported, so a chunk adding under one
                    // percent produces no callback.
                    if (progress > lastProgress) {
                        listener.onProgress(progress);
                        lastProgress = progress;
                    }
                }
            }
            if (listener != null) {
                listener.onProgress(100);
            }
        } catch (IOException ex) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }
        try {
            fis.close();
        } catch (IOException e) {
            SurveyLog.logException(FileResponse.class, e);
        }
    }

    @Override
    public void writeBody(OutputStream out) throws SurveyException {

        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }

        // 64 KiB chunks; on a read or write failure the input is closed before the SurveyException
        // is thrown.
        byte[] buf = new byte[1 << 16];
        int ret;
        try {
            while ((ret = fis.read(buf)) > 0) {
                out.write(buf, 0, ret);
            }
        } catch (IOException ex) {
            try {
                fis.close();
            } catch (IOException e3) {
                SurveyLog.logException(FileResponse.class, e3);
            }
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, ex);
        }
        try {
            fis.close();
        } catch (IOException e) {
            SurveyLog.logException(FileResponse.class, e);
        }
    }

    @Override
    public void close() {
        // After deletion, getReader and writeBody fail with NETWORKCOMMUNICATIONERROR because the
        // file can no longer be opened.
        file.delete();
    }

    @Override
    public boolean isSuccessful() {
        return responseCode == 200;
    }

    @Override
    public boolean hasContent() {

        // HttpFetcher.readResponse leaves the file empty for any status other than 200, so this is
        // false for those responses.
        return file.length() > 0;
    }
}
