package app.survey.wrap;

import com.teltaria.engine.net.service.model.json.ApiV2JsonSurvey;

import app.service.Question;

import java.util.ArrayList;
import java.util.List;

// Wraps a V2 survey rule: its condition set tree becomes the OptionNode tree, each condition an OptionConstraints
public class RuleWrapper implements Question
{
    private ApiV2JsonSurvey.Json_ApiV2_RuleModel rule;
    private OptionNode conditionSet;

    protected static List<Question> wrapRules(List<ApiV2JsonSurvey.Json_ApiV2_RuleModel> value)
    {
        List<Question> rules = new ArrayList<>();
        if(value == null) return rules;
        for(ApiV2JsonSurvey.Json_ApiV2_RuleModel m : value)
            rules.add(new RuleWrapper(m));
        return rules;
    }

    public RuleWrapper(ApiV2JsonSurvey.Json_ApiV2_RuleModel rule)
    {
        this.rule = rule;
        this.conditionSet = (rule.conditionSet == null) ? null : new ConditionSetWrapper(rule.conditionSet);
    }

    @Override
    public Long getDefaultValue()
    {
        return rule.answerId;
    }

    @Override
    public String getHint()
    {
        return rule.actionValue;
    }

    @Override
    public long getId()
    {
        return rule.id;
    }

    @Override
    public String getLabel()
    {
        return rule.actionTitle;
    }

    @Override
    public Long getMaxValue()
    {
        return rule.screenId;
    }

    @Override
    public Long getMinValue()
    {
        return rule.questionId;
    }

    @Override
    public long getOrder()
    {
        return rule.order;
    }

    @Override
    public OptionNode getQuestionType()
    {
        return conditionSet;
    }

    @Override
    public Integer getSortIndex()
    {
        return rule.ruleActionTypeId;
    }

    // A condition set: its operator joins its conditions and its nested condition sets
    private static class ConditionSetWrapper implements OptionNode
    {
        private ApiV2JsonSurvey.Json_ApiV2_ConditionSetModel set;
        private List<OptionNode> children = new ArrayList<>();
        private List<OptionConstraints> conditions = new ArrayList<>();

        ConditionSetWrapper(ApiV2JsonSurvey.Json_ApiV2_ConditionSetModel set)
        {
            this.set = set;
            if(set.conditionSets != null)
                for(ApiV2JsonSurvey.Json_ApiV2_ConditionSetModel m : set.conditionSets)
                    children.add(new ConditionSetWrapper(m));
            if(set.conditions != null)
                for(ApiV2JsonSurvey.Json_ApiV2_ConditionModel m : set.conditions)
                    conditions.add(new ConditionWrapper(m));
        }

        @Override
        public Integer getCount()
        {
            return set.ruleOperatorId;
        }

        @Override
        public long getId()
        {
            return set.id;
        }

        @Override
        public List<OptionNode> getChildren()
        {
            return children;
        }

        @Override
        public List<OptionConstraints> getConstraints()
        {
            return conditions;
        }
    }

    // A single condition: comparator, compared values, the question/answer it reads
    private static class ConditionWrapper implements OptionConstraints
    {
        private ApiV2JsonSurvey.Json_ApiV2_ConditionModel condition;

        ConditionWrapper(ApiV2JsonSurvey.Json_ApiV2_ConditionModel condition)
        {
            this.condition = condition;
        }

        @Override
        public Integer getDigits()
        {
            return condition.ruleComparatorId;
        }

        @Override
        public long getId()
        {
            return condition.id;
        }

        @Override
        public String getKey()
        {
            return condition.value2;
        }

        @Override
        public Long getMax()
        {
            return condition.answerId;
        }

        @Override
        public Long getMin()
        {
            return condition.questionId;
        }

        @Override
        public boolean isRequired()
        {
            return condition.negate;
        }

        @Override
        public Boolean isVisible()
        {
            return condition.includes;
        }

        @Override
        public long getStep()
        {
            return condition.screenId;
        }

        @Override
        public String getValue()
        {
            return condition.value;
        }
    }
}
