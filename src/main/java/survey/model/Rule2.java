/*
 * Describes one rule located by section, form and page, pointing at a target and ordered by
 * sequence. Link copies its id once setRuleId has assigned one.
 */
package survey.model;

public class Rule2 {
    
    private Long ruleId = null;
    private long sectionId;
    private long formId;
    private long pageId;
    private long targetId;
    private long sequence;
    
    /**
     * The fields are shifted here: the object's parent id becomes pageId and its page id becomes
     * targetId. formId comes from the survey result's remote id, and sequence starts at 0.
     */
    public Rule2(Question2 project, SurveyResult surveyResult) {
        this(
                project.getSectionId(),
                surveyResult.getRemoteId(),
                project.getParentId(),
                project.getPageId(),
                0L
        );
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Rule2)) return false;
        Rule2 that = (Rule2) other;
        if (!Utils.equalLongs(this.ruleId, that.ruleId)) return false;
        if (!Utils.equalLongs(this.sectionId, that.sectionId)) return false;
        if (!Utils.equalLongs(this.formId, that.formId)) return false;
        if (!Utils.equalLongs(this.pageId, that.pageId)) return false;
        if (!Utils.equalLongs(this.targetId, that.targetId)) return false;
        if (!Utils.equalLongs(this.sequence, that.sequence)) return false;
        return true;
    }

    protected Rule2(long sectionId, long formId, long pageId, long targetId,
                    long sequence) {
        this.sectionId = sectionId;
        this.formId = formId;
        this.pageId = pageId;
        this.targetId = targetId;
        this.sequence = sequence;
    }

    public Long getRuleId() { return ruleId; }

    public long getTargetId() { return targetId; }

    public long getPageId() { return pageId; }

    public long getSequence() { return sequence; }

    public long getSectionId() { return sectionId; }

    public long getFormId() { return formId; }

    /**
     * Compares pageId, which the public constructor took from a parent id, with the given object's
     * parent id. A rule built where getParentId is 42 applies to every object whose getParentId is
     * 42.
     */
    public boolean appliesTo(Question2 project) {
        return this.pageId == project.getParentId();
    }
    
    public void setRuleId(Long ruleId) { this.ruleId = ruleId; }

    public void setSequence(long sequence) { this.sequence = sequence; }

}
