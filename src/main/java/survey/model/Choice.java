/*
 * Models one selectable answer owned by another record, with a code, label, value, hint and
 * optional sort order. It offers exact-text matching of its value or its label against other
 * objects.
 */
package survey.model;

public class Choice {
    
    /**
     * Null until setChoiceId assigns one; equals compares it along with the other fields.
     */
    private Long choiceId = null;
    private long ownerId;
    private String code;
    private String label;
    private String value;
    private String hint;
    private Long sortOrder;

    /**
     * Takes ownerId from the entry's row id. Code and hint start empty, while label, value and
     * sortOrder start null, so both match methods return false until a setter fills them.
     */
    public Choice(LogEntry logEntry) {
        this(
                logEntry.getRowId(),
                "",
                null,
                null,
                "",
                null
        );
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Choice)) return false;
        Choice that = (Choice) other;
        if (!Utils.equalLongs(this.choiceId, that.choiceId)) return false;
        if (!Utils.equalLongs(this.ownerId, that.ownerId)) return false;
        if (!Utils.equalStrings(this.code, that.code)) return false;
        if (!Utils.equalStrings(this.label, that.label)) return false;
        if (!Utils.equalStrings(this.value, that.value)) return false;
        if (!Utils.equalStrings(this.hint, that.hint)) return false;
        if (!Utils.equalLongs(this.sortOrder, that.sortOrder)) return false;
        return true;
    }

    /**
     * compareTo returning 0 means exact, case-sensitive equality: value "Yes" matches source "Yes"
     * but not "yes". The source must be non-null, or compareTo throws NullPointerException.
     */
    public boolean matchesValue(Sample sample) {
        if (this.value == null) { return false; }
        return this.value.compareTo( sample.getSource() ) == 0;
    }

    /**
     * Same exact comparison as matchesValue, applied to the label and the question's prompt.
     */
    public boolean matchesLabel(Question question) {
        if (this.label == null) { return false; }
        return this.label.compareTo( question.getPrompt() ) == 0;
    }

    protected Choice(long ownerId, String code, String label, String value,
                     String hint, Long sortOrder) {
        this.ownerId = ownerId;
        this.code = code;
        this.label = label;
        this.value = value;
        this.hint = hint;
        this.sortOrder = sortOrder;
    }

    public String getValue() { return value; }

    public Long getSortOrder() { return sortOrder; }

    public String getLabel() { return label; }

    public long getOwnerId() { return ownerId; }

    public String getCode() { return code; }

    public String getHint() { return hint; }

    public void setValue(String value) { this.value = value; }

    public void setChoiceId(Long choiceId) { this.choiceId = choiceId; }

    public void setSortOrder(Long sortOrder) { this.sortOrder = sortOrder; }

    public void setLabel(String label) { this.label = label; }

    public void setCode(String code) { this.code = code; }

    public void setHint(String hint) { this.hint = hint; }

}
