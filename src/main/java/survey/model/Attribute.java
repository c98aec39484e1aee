/*
 * Holds one setting attached to a question: value carries the setting's name, which getKind
 * resolves through AttributeLookup, and rawValue carries its text, which the to* methods parse
 * into booleans, numbers or enum constants. Objects start with a null attributeId and empty
 * strings, and callers fill them through the setters. equals compares every field, including the
 * id.
 */
package survey.model;

public class Attribute {
    
    /**
     * Kinds that AttributeLookup can resolve from a name. Unimplemented has no entry in that
     * lookup, so getKind returns null rather than Unimplemented for an unknown name.
     */
    public enum AttributeKind {
        RandomOrder,
        MinAnswers,
        MaxAnswers,
        OtherAnswerID,
        OtherDeSelectAll,
        KeyboardType,
        RegEx,
        RegExFailMessage,
        CustomPrefixText,
        CustomSuffixText,
        ScaleMinLabel,
        ScaleMaxLabel,
        DecimalPlaces,
        DateFormat,
        DateDefault,
        GridType,
        SelectableImages,
        ShowLabels,
        ImageURL,
        ShowStaticImage,
        DisplayImageAboveText,
        MinCharacters,
        MaxCharacters,
        SelectListId,
        ShowImagesAsRow,
        MaxLoopIterations,
        LoopIdentityScreenId,
        SmallImages,
        Accuracy,
        OverrideAllowedOnDevice,
        DateTimeStamp,
        HideLoopOverview,
        Color,
        LoopAddIterationLabel,
        LoopContinueSurveyLabel,
        LoopDefaultIterationLabel,
        DropDownFilter,
        Unimplemented;
    }
    
    public enum DateKind {Date, Time, DateAndTime, NotSet}
    public enum InputKind {Text, Numeric, Email}
    public enum ChoiceStyle {RadioButton, LikertSlider, Checkboxes, Entry}
    
    /**
     * Stays null until setAttributeId is called, so equals treats an attribute with an id and an
     * otherwise identical one without an id as different.
     */
    private Long attributeId = null;
    private long questionId;
    private String value;
    private String rawValue;
    
    
    /**
     * Binds the attribute to the given object's parent id and leaves both name and raw text empty.
     * Until the setters run, getKind sees an empty name and returns null.
     */
    public Attribute(Question2 project) {
        this(
                project.getParentId(),
                "",
                ""
        );
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Attribute)) return false;
        Attribute that = (Attribute) other;
        if (!Utils.equalLongs(this.attributeId, that.attributeId)) return false;
        if (!Utils.equalLongs(this.questionId, that.questionId)) return false;
        if (!Utils.equalStrings(this.value, that.value)) return false;
        if (!Utils.equalStrings(this.rawValue, that.rawValue)) return false;
        return true;
    }

    protected Attribute(long questionId, String value, String rawValue) {
        this.questionId = questionId;
        this.value = value;
        this.rawValue = rawValue;
    }

    public String getValue() { return value; }

    public long getQuestionId() { return questionId; }

    public AttributeKind getKind() {
        return AttributeLookup.kindOf(value);
    }

    public String getRawValue() { return rawValue; }
    
    /**
     * Boolean.valueOf does not throw: it yields true only for "true" in any letter case, so "yes",
     * "1" and null all give false.
     */
    public boolean toBoolean() {
        boolean result = false;
        try {
            result = Boolean.valueOf(rawValue);
        } catch( Exception ex ) {
            result = false;
        }
        return result;
    }

    public DateKind toDateKind() {
        return AttributeLookup.dateKindOf(rawValue);
    }

    public ChoiceStyle toChoiceStyle() {
        return AttributeLookup.choiceStyleOf(rawValue);
    }

    /**
     * Falls back to defaultValue for null, non-numeric, decimal or out-of-range text: "12" gives
     * 12, while "3.5" or "3000000000" gives the default.
     */
    public int toInt(int defaultValue) {
        int result = defaultValue;
        try {
            result = Integer.valueOf(rawValue);
        } catch ( Exception ex ) {
            // do nothing
        }
        return result;
    }

    public InputKind toInputKind() {
        return AttributeLookup.inputKindOf(rawValue);
    }

    /**
     * Same fallback as toInt, but with the wider long range, so "3000000000" parses here.
     */
    public long toLong(long defaultValue) {
        long result = defaultValue;
        try {
            result = Long.valueOf(rawValue);
        } catch ( Exception ex ) {
            // do nothing
        }
        return result;
    }

    public void setValue(String value) { this.value = value; }

    public void setAttributeId(Long attributeId) { this.attributeId = attributeId; }

    public void setRawValue(String rawValue) { this.rawValue = rawValue; }

}
