/*
 * Record-oriented layer over ServiceObjectWriter. beginRecord and endRecord open and close one
 * JSON object in the temp file, while concrete subclasses implement the typed write methods and
 * closeBlock and finishRecord. A caller creates the temp file, writes records between beginRecord
 * and endRecord, and then calls finish so the writer is sealed for upload.
 * ServiceClient.getObjectWriter returns this type and uploadObject accepts it.
 */
package app.service;

import java.io.IOException;

public abstract class ServiceRecordWriter extends ServiceObjectWriter {
    /**
     * Delegates to beginObject, so it throws IOException before createTempFile or after finish.
     */
    public void beginRecord() throws IOException {
        beginObject();
    }

    public abstract void closeBlock() throws IOException;

    /**
     * Each call must pair with one beginRecord, because finish expects only the root and any
     * prefix object to be open.
     */
    public void endRecord() throws IOException {
        endObject();
    }

    public abstract void finishRecord() throws IOException;

    public abstract void writeAlias(String value) throws IOException;

    public abstract void writeAttribute(String value) throws IOException;

    public abstract void writeCategory(String value) throws IOException;

    public abstract void writeCode(String value) throws IOException;

    /**
     * Writers that take primitives, such as writeCount and writeDuration, cannot express null,
     * while boxed ones such as writeExpiry and writeLatitude can.
     */
    public abstract void writeCount(int value) throws IOException;

    public abstract void writeDescription(String value) throws IOException;

    public abstract void writeDetail(String value) throws IOException;

    public abstract void writeDuration(long value) throws IOException;

    public abstract void writeEnabled(boolean value) throws IOException;

    public abstract void writeExpiry(Long value) throws IOException;

    public abstract void writeFlag(boolean value) throws IOException;

    public abstract void writeFormat(String value) throws IOException;

    public abstract void writeHint(String value) throws IOException;

    public abstract void writeIdentifier(Long value) throws IOException;

    public abstract void writeLabel(String value) throws IOException;

    public abstract void writeLatitude(Double value) throws IOException;

    public abstract void writeLocale(String value) throws IOException;

    public abstract void writeLongitude(Double value) throws IOException;

    public abstract void writeMetadata(String value) throws IOException;

    public abstract void writeNote(String value) throws IOException;

    public abstract void writeOffset(long value) throws IOException;

    public abstract void writeRemark(String value) throws IOException;

    public abstract void writeScore(Double value) throws IOException;

    public abstract void writeSortIndex(Integer value) throws IOException;

    public abstract void writeSource(String value) throws IOException;

    public abstract void writeStartTime(long value) throws IOException;

    public abstract void writeSubtitle(String value) throws IOException;

    public abstract void writeTimestamp(Long value) throws IOException;

    public abstract void writeTitle(String value) throws IOException;

    public abstract void writeToken(String value) throws IOException;

    public abstract void writeUrl(String value) throws IOException;

    public abstract void writeValue(String value) throws IOException;

    public abstract void writeWeight(Double value) throws IOException;

    public abstract void writeText(String value) throws IOException;
}
