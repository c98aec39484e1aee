package app.survey.wrap;

import java.io.IOException;

import app.service.ServiceRecordWriter;

class SurveyResultJsonWriter extends ServiceRecordWriter
{

    @Override
    public void writeAlias(String value) {

    }

    @Override
    public void writeTitle(String value) throws IOException
    {
        writeString("deviceIdentifier", value);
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
        writeString("contentType", value);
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
        writeString("surveyEndDate", value);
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
        writeString("surveyedDate", value);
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
        writeBoolean("isIncomplete", value);
    }

    @Override
    public void writeScore(Double value) throws IOException
    {
        writeDouble("locationAccuracy", value);
    }

    @Override
    public void writeWeight(Double value) throws IOException
    {
        writeDouble("locationAltitude", value);
    }

    @Override
    public void writeLatitude(Double value) throws IOException
    {
        writeDouble("locationLatitude", value);
    }

    @Override
    public void writeLongitude(Double value) throws IOException
    {
        writeDouble("locationLongitude", value);
    }

    @Override
    public void writeCount(int value) throws IOException
    {
        writeInt("locationStatus", value);
    }

    @Override
    public void writeSortIndex(Integer value) throws IOException
    {
        writeInt("loopIteration", value);
    }

    @Override
    public void writeTimestamp(Long value) throws IOException
    {
        writeLong("questionId", value);
    }

    @Override
    public void writeExpiry(Long value) throws IOException
    {
        writeLong("resultBaselineId", value);
    }

    @Override
    public void writeToken(String value) throws IOException
    {
        writeString("resultDeviceGuid", value);
    }

    @Override
    public void writeAnswerText(String value) throws IOException
    {
        writeString("answerText", value);
    }

    @Override
    public void writeDuration(long value) throws IOException
    {
        writeLong("screenId", value);
    }

    @Override
    public void writeEnabled(boolean value) throws IOException
    {
        writeBoolean("sendPdf", value);
    }

    @Override
    public void writeOffset(long value) throws IOException
    {
        writeLong("surveyId", value);
    }

    @Override
    public void writeStartTime(long value) throws IOException
    {
        writeLong("surveyVersion", value);
    }

    @Override
    public void writeDetail(String value) throws IOException
    {
        writeString("answerDate", value);
    }

    @Override
    public void writeIdentifier(Long value) throws IOException
    {
        writeLong("answerId", value);
    }

    @Override
    public void closeBlock() throws IOException
    {
        startArray("screenResults");
    }

    @Override
    public void finishRecord() throws IOException
    {
        endArray("screenResults");
    }
}
