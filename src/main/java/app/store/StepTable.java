package app.store;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import survey.model.Alert;
import survey.model.Step;

/**
 * Reads the condition tree of an alert: one row per condition group and rule, with the selected state
 * of the rule for a result.
 */
public class StepTable {

    /**
     * @param alert the alert whose condition groups are read
     * @param formId row id of the survey result
     * @param duration loop iteration, null outside a loop
     * @return the steps ordered by group and rule: position = group row id, parent id = parent group,
     * count = connector code of the group, deadline = rule row id (null for a group without rules),
     * complete = whether the rule is selected for the result
     */
    public static List<Step> listMatching(Context context, Alert alert, long formId, Long duration) {
        String group = SourceTable.table.getName();
        String rule = ItemTable.table.getName();
        String state = ConditionDao.TABLE.getName();
        String sql = "SELECT " + SourceTable.Columns.idColumn.getQualifiedName() + ", "
                + SourceTable.Columns.heightColumn.getQualifiedName() + ", "
                + SourceTable.Columns.orderColumn.getQualifiedName() + ", "
                + ItemTable.Columns.idColumn.getQualifiedName() + ", "
                + ConditionDao.ConditionColumns.SELECTED.getQualifiedName()
                + " FROM " + group
                + " LEFT JOIN " + rule + " ON " + ItemTable.Columns.targetIdColumn.getQualifiedName() + " = "
                + SourceTable.Columns.idColumn.getQualifiedName()
                + " LEFT JOIN " + state + " ON " + ConditionDao.ConditionColumns.ITEM_ID.getQualifiedName() + " = "
                + ItemTable.Columns.idColumn.getQualifiedName()
                + " AND " + ConditionDao.ConditionColumns.FORM_ID.getQualifiedName() + " = " + formId
                + " AND " + ConditionDao.ConditionColumns.DURATION.getQualifiedName()
                + (duration == null ? " IS NULL" : " = " + duration)
                + " WHERE " + SourceTable.Columns.enabledColumn.getQualifiedName() + " = " + alert.getAlertId()
                + " ORDER BY " + SourceTable.Columns.idColumn.getQualifiedName() + ", "
                + ItemTable.Columns.idColumn.getQualifiedName();
        List<Step> steps = new ArrayList<>();
        Cursor cursor = QueryRunner.rawQuery(context, sql);
        try {
            while (cursor.moveToNext()) {
                Step step = new Step();
                step.setPosition(cursor.getLong(0));
                step.setParentId(cursor.isNull(1) ? null : cursor.getLong(1));
                step.setCount(cursor.getInt(2));
                step.setDeadline(cursor.isNull(3) ? null : cursor.getLong(3));
                step.setComplete(!cursor.isNull(4) && cursor.getInt(4) == 1);
                steps.add(step);
            }
        } finally {
            cursor.close();
        }
        return steps;
    }
}
