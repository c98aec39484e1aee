/*
 * Read-only survey page with texts, a completion flag, time ranges and timestamp records.
 */
package app.service;

import java.util.List;

public interface SurveyPage {
    String getDescription();

    List<TimeRange> getRanges();

    List<TimestampRecord> getRecords();

    String getSubtitle();

    String getTitle();

    boolean isComplete();
}
