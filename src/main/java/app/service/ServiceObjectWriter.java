/*
 * Streams a JSON document into a temporary file in the app's cache directory for upload.
 * createTempFile must come first: it opens a UTF-8 JsonWriter and begins the root object, plus a
 * wrapper object when getPrefix returns a name. Subclasses then write fields, objects and arrays
 * through the protected helpers, and each helper fails with IOException once the writer is gone.
 * finish closes the open wrappers and the writer, which seals the file for ApiRequests.postFile,
 * while discard ends the writer and deletes the file from any state.
 */
package app.service;

import android.content.Context;
import app.res.SurveyLog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import com.google.gson.stream.JsonWriter;

public class ServiceObjectWriter {
    /**
     * Non-null only between createTempFile and finish or discard. Its null state, with a temp file
     * present, is what marks the writer as sealed.
     */
    private JsonWriter jsonWriter = null;
    /**
     * Set by createTempFile and cleared only by discard, so finish keeps the file for upload.
     */
    private File tempFile = null;

    protected ServiceObjectWriter() {
    }

    /**
     * Guards every helper, so writing before createTempFile or after finish raises IOException
     * rather than a NullPointerException.
     */
    private void ensureOpen() throws IOException {
        if (this.jsonWriter == null) {
            throw new IOException("Service Object Writer. Null Pointer Exception.");
        }
    }

    /**
     * Writes the name and opens an array in one step, and endArray is the matching close.
     */
    protected void writeName(String name) throws IOException {
        ensureOpen();
        this.jsonWriter.name(name);
        this.jsonWriter.beginArray();
    }

    protected void beginObject() throws IOException {
        ensureOpen();
        this.jsonWriter.beginObject();
    }

    public void createTempFile(Context context) throws IOException {
        // A second call before discard throws. After discard both fields are null again, so the
        // instance can be reused.
        if (this.tempFile != null) {
            throw new IOException("Service Object Writer. Temp file already created.");
        }
        if (this.jsonWriter != null) {
            throw new IOException("Service Object Writer. Write has already begun.");
        }
        File createTempFile = File.createTempFile("_tempobject", "json", context.getCacheDir());
        this.tempFile = createTempFile;
        // The JVM also deletes the file on normal exit, in addition to the deletion done by
        // discard.
        createTempFile.deleteOnExit();
        SurveyLog.logDebug(ServiceObjectWriter.class, "Created temporary json file '" + this.tempFile.getName() + "'");
        // The root object begins at once, so finish can close it.
        this.jsonWriter = new JsonWriter(new OutputStreamWriter(new FileOutputStream(this.tempFile), "UTF-8"));
        this.jsonWriter.beginObject();
        // Example: with prefix "data" the file starts as {"data":{ and finish writes }} to close
        // both objects.
        if (getPrefix() != null) {
            this.jsonWriter.name(getPrefix());
            this.jsonWriter.beginObject();
        }
    }

    /**
     * Tries finish first so the JSON is ended. If that fails, the writer is still closed and
     * cleared, then the file is deleted and both fields are reset.
     */
    public void discard() {
        if (this.jsonWriter != null) {
            try {
                finish();
            } catch (IOException | IllegalStateException e) {
                SurveyLog.logException(ServiceObjectWriter.class, e);
            }
            // Still non-null only when finish threw before clearing the writer.
            if (this.jsonWriter != null) {
                try {
                    this.jsonWriter.close();
                } catch (IOException e) {
                    SurveyLog.logException(ServiceObjectWriter.class, e);
                }
                this.jsonWriter = null;
            }
        }
        File file = this.tempFile;
        if (file != null) {
            try {
                // The boolean result of delete is ignored, and only exceptions are logged.
                file.delete();
            } catch (Exception e) {
                SurveyLog.logException(ServiceObjectWriter.class, e);
            }
            this.tempFile = null;
        }
    }

    protected void endArray(String name) throws IOException {
        ensureOpen();
        this.jsonWriter.endArray();
    }

    protected void endObject() throws IOException {
        ensureOpen();
        this.jsonWriter.endObject();
    }

    /**
     * Closes the prefix wrapper and then the root, so inner objects and arrays must already be
     * closed or JsonWriter throws. After such an exception jsonWriter stays set, which discard
     * relies on.
     */
    public void finish() throws IOException {
        ensureOpen();
        if (getPrefix() != null) {
            this.jsonWriter.endObject();
        }
        this.jsonWriter.endObject();
        this.jsonWriter.close();
        this.jsonWriter = null;
    }

    public File getTempFile() {
        return this.tempFile;
    }

    /**
     * Returns 0 when no temp file exists, and File.length also gives 0 for a missing file.
     */
    public long getFileSize() {
        File file = this.tempFile;
        if (file == null) {
            return 0L;
        }
        return file.length();
    }

    // Sealed once the temp file exists and writing has finished.
    public boolean isSealed() {
        if (this.tempFile == null) {
            return false;
        }
        return this.jsonWriter == null;
    }

    /**
     * Each typed field writer emits an explicit JSON null for a null value instead of skipping the
     * field.
     */
    protected void writeBooleanField(String name, Boolean value) throws IOException {
        ensureOpen();
        if (value == null) {
            this.jsonWriter.name(name).nullValue();
        } else {
            this.jsonWriter.name(name).value(value);
        }
    }

    /**
     * The JsonWriter built here is not lenient, so NaN or infinite values throw
     * IllegalArgumentException.
     */
    protected void writeDoubleField(String name, Double value) throws IOException {
        ensureOpen();
        if (value == null) {
            this.jsonWriter.name(name).nullValue();
        } else {
            this.jsonWriter.name(name).value(value);
        }
    }

    protected void writeLongField(String name, Long value) throws IOException {
        ensureOpen();
        if (value == null) {
            this.jsonWriter.name(name).nullValue();
        } else {
            this.jsonWriter.name(name).value(value);
        }
    }

    protected void writeNumberField(String name, Number number) throws IOException {
        ensureOpen();
        if (number == null) {
            this.jsonWriter.name(name).nullValue();
        } else {
            this.jsonWriter.name(name).value(number);
        }
    }

    protected void writeStringField(String name, String value) throws IOException {
        ensureOpen();
        if (value == null) {
            this.jsonWriter.name(name).nullValue();
        } else {
            this.jsonWriter.name(name).value(value);
        }
    }

    // A non-null prefix wraps the written content in an extra object under that name.
    protected String getPrefix() {
        // Subclasses override this. createTempFile and finish must see the same value, or the
        // wrapper object is opened and never closed, or closed without being opened.
        return null;
    }
}
