/*
 * Serializes a survey result through the ServiceRecordWriter callbacks. Each callback that carries
 * a result or screen-result value becomes a named field through the inherited writeStringField,
 * writeLongField, writeDoubleField, writeBooleanField or writeNumberField helpers. The emitted
 * names include survey-level ones such as surveyId, surveyVersion and locationLatitude, and
 * screen-level ones such as screenId, questionId, answerText and answerDate. closeBlock writes the
 * screenResults name and finishRecord ends that array, so screen-result fields are expected
 * between those two calls.
 */
package app.survey.wrap;

import java.io.IOException;

import app.service.ServiceRecordWriter;

public class SurveyResultJsonWriter extends ServiceRecordWriter
{

    @Override
    public void writeAlias(String value) {

    }

    @Override
    public void writeTitle(String value) throws IOException
    {
        // The title callback carries the device identifier, the same field SurveyResultBuilder
        // fills from setServer.
        writeStringField("deviceIdentifier", value);
    }

    @Override
    public void writeSubtitle(String value) {

    }

    @Override
    public void writeLabel(String value) {

    }

    @Override
    public void writeCode(String value) {

    }

    @Override
    public void writeUrl(String value) {

    }

    @Override
    public void writeDescription(String value) throws IOException
    {
        writeStringField("contentType", value);
    }

    @Override
    public void writeLocale(String value) {

    }

    @Override
    public void writeNote(String value) {

    }

    @Override
    public void writeHint(String value) {

    }

    @Override
    public void writeFormat(String value) throws IOException
    {
        writeStringField("surveyEndDate", value);
    }

    @Override
    public void writeValue(String value) {

    }

    @Override
    public void writeSource(String value) {

    }

    @Override
    public void writeCategory(String value) throws IOException
    {
        writeStringField("surveyedDate", value);
    }

    @Override
    public void writeAttribute(String value) {

    }

    @Override
    public void writeRemark(String value) {

    }

    @Override
    public void writeMetadata(String value) {

    }

    @Override
    public void writeFlag(boolean value) throws IOException
    {
        writeBooleanField("isIncomplete", value);
    }

    @Override
    public void writeScore(Double value) throws IOException
    {
        // Boxed doubles are passed on as they are, so how a null is written depends on
        // writeDoubleField.
        writeDoubleField("locationAccuracy", value);
    }

    @Override
    public void writeWeight(Double value) throws IOException
    {
        writeDoubleField("locationAltitude", value);
    }

    @Override
    public void writeLatitude(Double value) throws IOException
    {
        writeDoubleField("locationLatitude", value);
    }

    @Override
    public void writeLongitude(Double value) throws IOException
    {
        writeDoubleField("locationLongitude", value);
    }

    @Override
    public void writeCount(int value) throws IOException
    {
        writeNumberField("locationStatus", value);
    }

    @Override
    public void writeSortIndex(Integer value) throws IOException
    {
        // The sort index becomes the screen result's loopIteration, the field
        // ScreenResultWriter.setAge fills in.
        writeNumberField("loopIteration", value);
    }

    @Override
    public void writeTimestamp(Long value) throws IOException
    {
        // The timestamp becomes questionId, the same field ScreenResultWriter.setPoints sets.
        writeLongField("questionId", value);
    }

    @Override
    public void writeExpiry(Long value) throws IOException
    {
        writeLongField("resultBaselineId", value);
    }

    @Override
    public void writeToken(String value) throws IOException
    {
        writeStringField("resultDeviceGuid", value);
    }

    @Override
    public void writeText(String value) throws IOException
    {
        writeStringField("answerText", value);
    }

    @Override
    public void writeDuration(long value) throws IOException
    {
        // The duration callback supplies the screen id for a screen result.
        writeLongField("screenId", value);
    }

    @Override
    public void writeEnabled(boolean value) throws IOException
    {
        writeBooleanField("sendPdf", value);
    }

    @Override
    public void writeOffset(long value) throws IOException
    {
        writeLongField("surveyId", value);
    }

    @Override
    public void writeStartTime(long value) throws IOException
    {
        writeLongField("surveyVersion", value);
    }

    @Override
    public void writeDetail(String value) throws IOException
    {
        writeStringField("answerDate", value);
    }

    @Override
    public void writeIdentifier(Long value) throws IOException
    {
        writeLongField("answerId", value);
    }

    @Override
    public void closeBlock() throws IOException
    {
        // Writes only the field name screenResults; the array itself is closed in finishRecord.
        writeName("screenResults");
    }

    @Override
    public void finishRecord() throws IOException
    {
        // Closes the screenResults array, so it must come after closeBlock and the per-screen
        // writes.
        endArray("screenResults");
    }
}
