/*
 * Start and end values of a range, both primitive longs.
 */
package app.service;

public interface TimeRange {
    long getEnd();

    long getStart();
}
