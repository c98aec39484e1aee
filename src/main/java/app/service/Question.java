/*
 * Read-only view of a question with bounds, hint, label and ordering. Its type is a tree of
 * OptionNode values, and each node holds children and a list of OptionConstraints giving min, max,
 * step, digits and required and visible flags.
 */
package app.service;

import java.util.List;

public interface Question {

    public interface OptionConstraints {
        Integer getDigits();

        long getId();

        String getKey();

        Long getMax();

        Long getMin();

        boolean isRequired();

        Boolean isVisible();

        long getStep();

        String getValue();
    }

    public interface OptionNode {
        Integer getCount();

        long getId();

        List<OptionNode> getChildren();

        List<OptionConstraints> getConstraints();
    }

    Long getDefaultValue();

    String getHint();

    long getId();

    String getLabel();

    Long getMaxValue();

    Long getMinValue();

    long getOrder();

    OptionNode getQuestionType();

    Integer getSortIndex();
}
