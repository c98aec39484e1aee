/*
 * Receives logging calls. Most take one string, such as an action, screen or source, while
 * logSample takes an offset, a duration, a completion flag and a count.
 */
package app.service;

public interface EventSink {
    void logAction(String action);

    void logCategory(String category);

    void logMessage(String event);

    void logName(String name);

    void logSample(long offset, long duration, boolean complete, int count);

    void logScreen(String view);

    void logSource(String source);

    void logTarget(String target);
}
