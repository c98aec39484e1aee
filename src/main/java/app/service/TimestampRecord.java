/*
 * Record of a start time, end time and duration as primitive longs.
 */
package app.service;

public interface TimestampRecord {
    long getDuration();

    long getEndTime();

    long getStartTime();
}
