/*
 * Stores the record of one answered page in a survey result: form and page ids, a timestamp, a
 * completion flag, an optional duration and score, and display text. Both public constructors
 * stamp the current time through Utils.now() and mark the response incomplete. They also leave
 * duration, score and responseId null, and callers fill those through the setters.
 */
package survey.model;

import java.sql.Timestamp;

public class Response {
    
    /**
     * Null until setResponseId is called. equals compares it too, so an unsaved copy and a saved
     * copy differ.
     */
    private Long responseId = null;
    private long formId;
    private long pageId;
    private Timestamp timestamp;
    private boolean complete;
    /**
     * Null means no duration has been recorded; hasDuration tests exactly that.
     */
    private Long duration;
    private String title;
    private String label;
    private String caption;
    private String text;
    private Long score;

    /**
     * Copies the page id, title, label, caption and text from the given object, and takes formId
     * from the survey result's remote id.
     */
    public Response(SurveyResult surveyResult, Question2 project) {
        this(
                surveyResult.getRemoteId(),
                project.getPageId(),
                Utils.now(),
                false,
                null,
                project.getTitle(),
                project.getLabel(),
                project.getCaption(),
                project.getText(),
                null
        );
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Response)) return false;
        Response that = (Response) other;
        if (!Utils.equalLongs(this.responseId, that.responseId)) return false;
        if (!Utils.equalLongs(this.formId, that.formId)) return false;
        if (!Utils.equalLongs(this.pageId, that.pageId)) return false;
        if (!Utils.equalTimestamps(this.timestamp, that.timestamp)) return false;
        if (!Utils.equalBooleans(this.complete, that.complete)) return false;
        if (!Utils.equalLongs(this.duration, that.duration)) return false;
        if (!Utils.equalStrings(this.title, that.title)) return false;
        if (!Utils.equalStrings(this.label, that.label)) return false;
        if (!Utils.equalStrings(this.caption, that.caption)) return false;
        if (!Utils.equalStrings(this.text, that.text)) return false;
        if (!Utils.equalLongs(this.score, that.score)) return false;
        return true;
    }

    /**
     * Variant for a page given by id: title and label come from the caller, caption is null and
     * text is empty.
     */
    public Response(SurveyResult surveyResult, long pageId, String title, String label) {
        this(
                surveyResult.getRemoteId(),
                pageId,
                Utils.now(),
                false,
                null,
                title,
                label,
                null,
                "",
                null
        );
    }

    protected Response(long formId, long pageId, Timestamp timestamp,
                       boolean complete, Long duration, String title, String label,
                       String caption, String text, Long score) {
        this.formId = formId;
        this.pageId = pageId;
        this.timestamp = timestamp;
        this.complete = complete;
        this.duration = duration;
        this.title = title;
        this.label = label;
        this.caption = caption;
        this.text = text;
        this.score = score;
    }

    public Long getResponseId() { return responseId; }

    public Long getScore() { return score; }

    public Long getDuration() { return duration; }

    public Timestamp getTimestamp() { return timestamp; }

    public String getCaption() { return caption; }

    public String getTitle() { return title; }

    public long getPageId() { return pageId; }

    public String getLabel() { return label; }

    public String getText() { return text; }

    public long getFormId() { return formId; }

    /**
     * Lets callers tell an unset duration from a recorded one before unboxing getDuration, since
     * unboxing null throws NullPointerException.
     */
    public boolean hasDuration() {
        return this.duration != null;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setResponseId(Long responseId) { this.responseId = responseId; }

    public void setScore(Long score) { this.score = score; }

    public void setDuration(Long duration) { this.duration = duration; }

    public void setTimestamp(Timestamp timestamp) { this.timestamp = timestamp; }

    public void setComplete(boolean complete) { this.complete = complete; }

    /**
     * Replaces the construction-time stamp with a fresh one from Utils.now().
     */
    public void resetTimestamp() {
        this.timestamp = Utils.now();
    }

}
