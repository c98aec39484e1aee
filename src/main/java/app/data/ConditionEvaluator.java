package app.data;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.store.PageTable2;
import app.store.StepTable;
import survey.model.Alert;
import survey.model.Group;
import survey.model.Question;
import survey.model.Question2;
import survey.model.Response;
import survey.model.Sample;
import survey.model.Step;
import survey.model.SurveyResult;

/**
 * This class provides stored alerts and evaluates their condition trees against a response or a
 * result.
 */
public class ConditionEvaluator {

    // state evaluation logic
    private static boolean evaluate(ConditionNode node) {

        // if the node is null, return that we are OK
        if (node == null) {
            return true;
        }

        // A node with no terms counts as satisfied, like a null node. Its children are never
        // evaluated.
        if (node.terms.size() == 0) {
            return true;
        }
        // the connector of the first term decides how states combine
        Group.Connector mode = Group.connectorOf(node.terms.get(0).getCount());
        // default state based on connector
        boolean state;
        // OR starts false and turns true on any true child or term. Every other connector starts
        // true and returns false at the first false one. Example: OR over child states false, true
        // gives true.
        switch (mode) {
            case OR:
                state = false;
                break;
            default:
                state = true;
                break;
        }
        // iterate each child node state and update
        for (ConditionNode child : node.children) {
            // Children are evaluated before the node's own terms, so a non-OR node can return
            // false from a child before its terms are looked at.
            boolean childState = evaluate(child);
            switch (mode) {
                case OR:
                    if (childState)
                        state = true;
                    break;
                default:
                    if (!childState)
                        return false;
                    break;
            }
        }

        // iterate over each rule and get its state
        for (Step term : node.terms) {
            // Terms without a deadline are skipped. If no term has one, the node keeps its
            // starting state: false for OR, true otherwise.
            if (term.hasDeadline()) {
                boolean statement = term.isComplete();
                switch (mode) {
                    case OR:
                        if (statement)
                            state = true;
                        break;
                    default:
                        if (!statement)
                            return false;
                }
            }
        }

        return state;
    }

    @SuppressLint("UseSparseArrays")
    private static boolean matches(Context context, Alert event, long formId, Long duration) {

        // With no matching steps there is nothing to evaluate, so the result is false.
        List<Step> steps = StepTable.listMatching(context, event, formId, duration);
        if (steps.size() == 0)
            return false;
        // build the tree structure of the matches if any exist
        Map<Long,ConditionNode> positionMap = new HashMap<>();
        // put the root member onto the map
        ConditionNode root = new ConditionNode();
        // HashMap accepts a null key, so steps whose parent id is null attach to this root.
        positionMap.put(null, root);
        // iterate over each match, linking them together
        ConditionNode parent;
        for (Step step : steps) {
            // if the element requires its own element, go to that list, else go top level
            if (positionMap.containsKey(step.getPosition())) {
                positionMap.get(step.getPosition()).terms.add(step);
            } else {
                if (positionMap.containsKey(step.getParentId())) {
                    parent = positionMap.get(step.getParentId());
                } else {
                    SurveyLog.logError(ConditionEvaluator.class, "Missing parent in condition map");
                    // The placeholder parent is registered but never attached to root, so steps
                    // under it do not reach the evaluated tree.
                    parent = new ConditionNode();
                    positionMap.put(step.getParentId(), parent);
                }
                ConditionNode node = new ConditionNode();
                node.terms.add(step);
                positionMap.put(step.getPosition(), node);
                parent.children.add(node);
            }
        }
        // evaluate the first top-level branch
        if (root.children.size() == 0)
            return false;
        // Only the first top-level branch decides the result. Later top-level branches are built
        // but not evaluated.
        return evaluate(root.children.get(0));
    }

    public static List<Alert> listFor(Context context,
                                      Question2 page) throws SurveyException {
        return PageTable2.loadPagesForBook(context, page);
    }

    public static List<Alert> listBetween(Context context, long from, long to) throws SurveyException {
        return PageTable2.findByIds(context, from, to);
    }

    public static List<Alert> listAll(Context context, Question2 tag) throws SurveyException {
        return PageTable2.findByOwner(context, tag);
    }

    public static List<Alert> listByCondition(Context context, Question2 project, Question question, Sample selection) throws SurveyException {
        return PageTable2.findByFilter(context, project, question, selection);
    }

    public static void delete(Context context, Alert page) throws SurveyException {
        PageTable2.insert(context, page);
    }

    public static boolean matchesEvent(Context context, Alert event, Response entry) {
        return matches(context, event, entry.getFormId(), entry.getDuration());
    }

    public static boolean matchesTarget(Context context, Alert event, SurveyResult target, Long remoteId) {
        return matches(context, event, target.getRemoteId(), remoteId);
    }

    /**
     * All terms in a node share one position. Children are the nested groups beneath it.
     */
    private static class ConditionNode {
        public List<Step> terms = new ArrayList<>();
        public List<ConditionNode> children = new ArrayList<>();
    }

}
