package survey.model;

import java.util.Objects;

public class Question2 {
    
    public enum QuestionType {
        Information, 
        Interval, 
        Scale, 
        Select, 
        Text, 
        DateTime, 
        Matrix, 
        Signature, 
        Media, 
        Barcode, 
        LoopContainer, 
        Gps, 
        SectionContainer, 
        Ranking, 
        DropDown, 
        Unimplemented;
    }
    
    private Long parentId = null;
    private long pageId;
    private long sectionId;
    private long order;
    private String text;
    private String label;
    private String description;
    private boolean required;
    private long minValue;
    private Long maxValue;
    private String format;
    private Long minLength;
    private Long defaultValue;
    private Long limit;
    private String title;
    private String caption;
    private Long rangeStart;
    private Long rangeEnd;
    private String hint;
    private String placeholder;
    
    
    public Question2(SurveyEntry form) {
        this(
                0L,
                form.getServerId(),
                0L,
                "",
                "",
                "",
                false,
                0L,
                null,
                "",
                null,
                null,
                null,
                "",
                null,
                null,
                null,
                "",
                ""
        );
    }

    public void setFormat(String format) {
    if (format == null) {
        this.format = "";
    } else {
        this.format = format;
    }
    }

    public void setDescription(String description) {
        if (description == null) {
            this.description = "";
        } else {
            this.description = description;
        }
    }

    public void setLabel(String label) {
    if (label == null) {
        this.label = "";
    } else {
        this.label = label;
    }
    }

    public void setHint(String hint) {
    this.hint = hint;
    if (hint == null) {
        this.hint = "";
    }
    }

    public void setText(String text) {
    if (text == null) {
        this.text = "";
    } else {
        this.text = text;
    }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Question2)) return false;
        Question2 that = (Question2) other;
        if (!Utils.equalLongs(this.parentId, that.parentId)) return false;
        if (!Utils.equalLongs(this.pageId, that.pageId)) return false;
        if (!Utils.equalLongs(this.sectionId, that.sectionId)) return false;
        if (!Utils.equalLongs(this.order, that.order)) return false;
        if (!Utils.equalStrings(this.text, that.text)) return false;
        if (!Utils.equalStrings(this.label, that.label)) return false;
        if (!Utils.equalStrings(this.description, that.description)) return false;
        if (!Utils.equalBooleans(this.required, that.required)) return false;
        if (!Utils.equalLongs(this.minValue, that.minValue)) return false;
        if (!Utils.equalLongs(this.maxValue, that.maxValue)) return false;
        if (!Utils.equalStrings(this.format, that.format)) return false;
        if (!Utils.equalLongs(this.minLength, that.minLength)) return false;
        if (!Utils.equalLongs(this.defaultValue, that.defaultValue)) return false;
        if (!Utils.equalLongs(this.limit, that.limit)) return false;
        if (!Utils.equalStrings(this.title, that.title)) return false;
        if (!Utils.equalStrings(this.caption, that.caption)) return false;
        if (!Utils.equalLongs(this.rangeStart, that.rangeStart)) return false;
        if (!Utils.equalLongs(this.rangeEnd, that.rangeEnd)) return false;
        if (!Utils.equalStrings(this.hint, that.hint)) return false;
        if (!Utils.equalStrings(this.placeholder, that.placeholder)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(parentId, pageId, sectionId, order, text, label, description,
                required, minValue, maxValue, format, minLength, defaultValue, limit,
                title, caption, rangeStart, rangeEnd, hint, placeholder);
    }

    public Question2(SurveyEntry form, Question2 project) {
        this(
                0L,
                form.getServerId(),
                0L,
                "",
                "",
                "",
                false,
                0L,
                null,
                "",
                project.getParentId(),
                null,
                null,
                "",
                null,
                null,
                null,
                "",
                ""
        );
    }

    protected Question2(long pageId, long sectionId, long order, String text,
                      String label, String description, boolean required, long minValue,
                      Long maxValue, String format, Long minLength, Long defaultValue,
                      Long limit, String title, String caption, Long rangeStart,
                      Long rangeEnd, String hint, String placeholder) {
        this.pageId = pageId;
        this.sectionId = sectionId;
        this.order = order;
        this.text = text;
        this.label = label;
        this.description = description;
        this.required = required;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        this.minLength = minLength;
        this.defaultValue = defaultValue;
        this.limit = limit;
        this.title = title;
        this.caption = caption;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.hint = hint;
        this.placeholder = placeholder;
    }

    public void setTitle(String title) { this.title = title; }

    public void setMaxValue(Long maxValue) { this.maxValue = maxValue; }

    public void setPlaceholder(String placeholder) { this.placeholder = placeholder; }

    public void setDefaultValue(Long defaultValue) { this.defaultValue = defaultValue; }

    public void setParentId(Long parentId) { this.parentId = parentId; }

    public void setRangeStart(Long rangeStart) { this.rangeStart = rangeStart; }

    public void setLimit(Long limit) { this.limit = limit; }

    public void setRequired(boolean required) { this.required = required; }

    public void setMinValue(long minValue) { this.minValue = minValue; }

    public void setPageId(long pageId) { this.pageId = pageId; }

    public void setOrder(long order) { this.order = order; }

    public String getCaption() { return caption; }

    public String getTitle() { return title; }

    public Long getMaxValue() { return maxValue; }

    public String getFormat() { return format; }

    public String getDescription() { return description; }

    public String getPlaceholder() { return placeholder; }

    public Long getDefaultValue() { return defaultValue; }

    public Long getParentId() { return parentId; }

    public Long getRangeStart() { return rangeStart; }

    public Long getLimit() { return limit; }

    public Long getMinLength() { return minLength; }

    public long getMinValue() { return minValue; }

    public long getPageId() { return pageId; }

    public long getOrder() { return order; }

    public String getLabel() { return label; }
    
    public QuestionType getType() {
        return QuestionTypeLookup.fromName(text);
    }

    public Long getRangeEnd() { return rangeEnd; }

    public String getHint() { return hint; }

    public long getSectionId() { return sectionId; }

    public String getText() { return text; }

    public boolean hasMaxValue() {
        return this.maxValue != null;
    }

    public boolean hasFormat() {
        return this.format.length() > 0;
    }

    public boolean hasRangeStart() {
        return this.rangeStart != null;
    }

    public boolean hasLimit() {
        return this.limit != null;
    }

    public boolean isRequired() {
        return required;
    }

    public void setCaption(String caption) { this.caption = caption; }

}
