/*
 * Serializes a survey result as JSON by mapping each ServiceRecordWriter write method onto a fixed
 * field name through the inherited field helpers. Survey-level fields use the same names as the
 * result object SurveyResultBuilder fills, and screen-level fields such as QuestionId, ScreenId,
 * AnswerId and ResultAnswer go through this same writer. Methods with empty bodies write nothing,
 * so those values never reach the output.
 */
package app.survey;

import java.io.IOException;

import app.service.ServiceRecordWriter;

/**
 * Json Survey Result Writer implementation
 * @see ServiceRecordWriter
 */
class SurveyResultJsonWriter extends ServiceRecordWriter {

    @Override
    public void writeDescription(String description) throws IOException {
        writeStringField("ContentType", description);
    }

    @Override
    public void writeTitle(String title) throws IOException {
        writeStringField("ResultDeviceIdentifier", title);
    }

    @Override
    public void writeFlag(boolean isFlag) throws IOException {
        writeBooleanField("IsIncomplete", isFlag);
    }

    @Override
    public void writeAlias(String alias) {}

    @Override
    public void writeSubtitle(String subtitle) {}

    @Override
    public void writeSortIndex(Integer sortIndex) {}

    @Override
    public void writeLabel(String label) {}

    @Override
    public void writeCode(String code) {}

    @Override
    public void writeUrl(String url) {}

    @Override
    public void writeExpiry(Long expiryTime) {}

    @Override
    public void writeLocale(String locale) {}

    @Override
    public void writeNote(String note) {}

    @Override
    public void writeHint(String hint) {}

    @Override
    public void writeValue(String value) {}

    @Override
    public void writeEnabled(boolean enabled) {}

    @Override
    public void writeSource(String source) {}

    @Override
    protected String getPrefix() {
        return "SurveyResult";
    }

    @Override
    public void writeAttribute(String attribute) {}

    /**
     * The four location writers take boxed Doubles and write the accuracy, altitude, latitude and
     * longitude fields respectively.
     */
    @Override
    public void writeScore(Double score) throws IOException {
        writeDoubleField("ResultLocationAccuracy", score);
    }

    @Override
    public void writeWeight(Double weight) throws IOException {
        writeDoubleField("ResultLocationAltitude", weight);
    }

    @Override
    public void writeLatitude(Double latitude) throws IOException {
        writeDoubleField("ResultLocationLatitude", latitude);
    }

    @Override
    public void writeLongitude(Double longitude) throws IOException {
        writeDoubleField("ResultLocationLongitude", longitude);
    }

    @Override
    public void writeCount(int count) throws IOException {
        writeNumberField("ResultLocationStatus", count);
    }

    @Override
    public void writeTimestamp(Long timestamp) throws IOException {
        // The timestamp argument is written into QuestionId, and writeDuration and writeOffset
        // below put their values into ScreenId and SurveyId. The field name, not the parameter
        // name, decides where a value lands.
        writeLongField("QuestionId", timestamp);
    }

    @Override
    public void writeToken(String token) throws IOException {
        writeStringField("ResultDeviceGuid", token);
    }

    @Override
    public void writeText(String answer) throws IOException {
        writeStringField("ResultAnswer", answer);
    }

    @Override
    public void writeMetadata(String metadata) {}

    @Override
    public void writeRemark(String remark) {}

    @Override
    public void writeDuration(long duration) throws IOException {
        writeLongField("ScreenId", duration);
    }

    @Override
    public void writeFormat(String format) throws IOException {
        // writeFormat and writeCategory carry the survey end and start date strings.
        writeStringField("SurveyEndDate", format);
    }

    @Override
    public void writeOffset(long offset) throws IOException {
        writeLongField("SurveyId", offset);
    }

    @Override
    public void writeStartTime(long startTime) throws IOException {
        writeLongField("SurveyVersion", startTime);
    }

    @Override
    public void writeCategory(String category) throws IOException {
        writeStringField("SurveyStartDate", category);
    }

    @Override
    public void closeBlock() throws IOException {
        // Emits the ScreenResults field name so the next value written is attached to it.
        // finishRecord ends an array under the same name, so the two strings have to stay
        // identical.
        writeName("ScreenResults");
    }

    @Override
    public void finishRecord() throws IOException {
        endArray("ScreenResults");
    }

    @Override
    public void writeDetail(String detail) throws IOException {
        writeStringField("ResponseDate", detail);
    }

    @Override
    public void writeIdentifier(Long identifier) throws IOException {
        // AnswerId is written from the boxed Long identifier.
        writeLongField("AnswerId", identifier);
    }
}
