/*
 * Records a connection from a section, form and parent to an optional rule and target, built from
 * the same objects Rule2 uses. formId comes from the survey result's remote id, and the public
 * constructors leave targetId null.
 */
package survey.model;

public class Link {
    
    private Long linkId = null;
    private long sectionId;
    private long formId;
    private long parentId;
    private Long ruleId;
    private Long targetId;

    /**
     * Copies the rule's id at construction time, so setRuleId must already have been called on the
     * rule; otherwise the link keeps a null ruleId.
     */
    public Link(Question2 project, SurveyResult surveyResult, Rule2 rule) {
        this(
                project.getSectionId(),
                surveyResult.getRemoteId(),
                project.getParentId(),
                rule.getRuleId(),
                null
        );
    }

    /**
     * Same as the rule-taking constructor but with no rule, leaving ruleId null.
     */
    public Link(Question2 project, SurveyResult surveyResult) {
        this(
                project.getSectionId(),
                surveyResult.getRemoteId(),
                project.getParentId(),
                null,
                null
        );
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Link)) return false;
        Link that = (Link) other;
        if (!Utils.equalLongs(this.linkId, that.linkId)) return false;
        if (!Utils.equalLongs(this.sectionId, that.sectionId)) return false;
        if (!Utils.equalLongs(this.formId, that.formId)) return false;
        if (!Utils.equalLongs(this.parentId, that.parentId)) return false;
        if (!Utils.equalLongs(this.ruleId, that.ruleId)) return false;
        if (!Utils.equalLongs(this.targetId, that.targetId)) return false;
        return true;
    }

    /**
     * The only place targetId is set, since there is no setter for it.
     */
    protected Link(long sectionId, long formId, long parentId, Long ruleId,
                   Long targetId) {
        this.sectionId = sectionId;
        this.formId = formId;
        this.parentId = parentId;
        this.ruleId = ruleId;
        this.targetId = targetId;
    }

    public Long getTargetId() { return targetId; }

    public long getParentId() { return parentId; }

    public Long getRuleId() { return ruleId; }

    public long getSectionId() { return sectionId; }

    public long getFormId() { return formId; }

    public void setLinkId(Long linkId) { this.linkId = linkId; }
}
