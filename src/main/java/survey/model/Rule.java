/*
 * Holds one condition rule: subject, target and group ids, an optional source id, optional min and
 * max values, an operator code, a text value, a sort order, an inverted flag, an enabled flag and
 * a label. Operator codes are stored as ints and mapped to Operator values through a static table,
 * with NONE for any unmapped code. Outcomes are not computed from the values: evaluate and
 * isSatisfied look the operator up in one of two fixed outcome tables, so a result depends only on
 * the operator and one flag. codeOf maps an operator back to its code.
 */
package survey.model;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public class Rule
{
   /**
    * A comparison operation of a rule.
    */
   public static enum Operator
   {
      LESSTHAN,
      GREATERTHAN,
      EQUALTO,
      SELECTED,
      ANSWERED,
      BETWEEN,

      /**
       *   Used when the stored code is unknown.
       */
      NONE
   }


   // Maps stored operator codes to operators.
   @SuppressLint("UseSparseArrays")
   private static Map<Integer, Rule.Operator> operatorByCode = new HashMap<>();
   static {
      // Codes 1 to 6 are mapped and NONE has no entry, so getOperator and evaluate fall back to
      // NONE for any other code, including 0.
      operatorByCode.put(1, Operator.LESSTHAN);
      operatorByCode.put(2, Operator.GREATERTHAN);
      operatorByCode.put(3, Operator.EQUALTO);
      operatorByCode.put(4, Operator.SELECTED);
      operatorByCode.put(5, Operator.ANSWERED);
      operatorByCode.put(6, Operator.BETWEEN);
   }


   // Outcome of each operator when the selected flag is not set.
   private static Map<Operator, Boolean> defaultOutcomes;
   static {
      defaultOutcomes = new HashMap<>();
      // Every operator is false in this table, so without the flag every lookup yields false.
      defaultOutcomes.put(Operator.LESSTHAN, false);
      defaultOutcomes.put(Operator.GREATERTHAN, false);
      defaultOutcomes.put(Operator.EQUALTO, false);
      defaultOutcomes.put(Operator.SELECTED, false);
      defaultOutcomes.put(Operator.ANSWERED, false);
      defaultOutcomes.put(Operator.BETWEEN, false);
   }

   // Outcome of each operator when the selected flag is set.
   private static Map<Operator, Boolean> selectedOutcomes;
   static {
      selectedOutcomes = new HashMap<>();
      selectedOutcomes.put(Operator.LESSTHAN, false);
      selectedOutcomes.put(Operator.GREATERTHAN, false);
      selectedOutcomes.put(Operator.EQUALTO, false);
      // Only SELECTED and ANSWERED are true here. NONE is in neither table, so it always yields
      // false.
      selectedOutcomes.put(Operator.SELECTED, true);
      selectedOutcomes.put(Operator.ANSWERED, true);
      selectedOutcomes.put(Operator.BETWEEN, false);
   }

   /**
    * Looks up the outcome of the operator with the given code, in the selected or the default
    * outcome table. Unknown codes are treated as {@link Operator#NONE}.
    *
    * @return  the outcome stored for the operator,
    *          <i>false</i> if there is none.
    */
   public static boolean evaluate(int operatorCode, boolean selected)
   {
      // Example: evaluate(4, true) finds SELECTED and returns true, and evaluate(4, false) returns
      // false. evaluate(42, true) falls to NONE and returns false.
      Operator operator;
      if (!operatorByCode.containsKey(operatorCode)) {
         operator = Operator.NONE;
      }
      else {
         operator = operatorByCode.get(operatorCode);
      }

      if (selected) {
         if (!selectedOutcomes.containsKey(operator)) {
            return false;
         }

         return selectedOutcomes.get(operator);
      }

      if (!defaultOutcomes.containsKey(operator)) {
         return false;
      }

      return defaultOutcomes.get(operator);
   }

   protected Rule(
         long subjectId,
         long targetId,
         long groupId,
         Long minValue,
         Long maxValue,
         int operatorCode,
         String value,
         long sortOrder,
         boolean inverted,
         boolean enabled,
         String label)
   {
      this.subjectId = subjectId;
      this.targetId = targetId;
      this.groupId = groupId;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.operatorCode = operatorCode;
      this.value = value;
      this.sortOrder = sortOrder;
      this.inverted = inverted;
      this.enabled = enabled;
      this.label = label;
   }

   /**
    * Takes the target id from the group's next id and the sort order from the alert's id. Both are
    * unboxed, so each must be set before this call. The rule starts with no bounds, operator code
    * 0 (NONE), an empty value, not inverted, disabled and without a label.
    */
   public Rule(long subjectId, Group group, long groupId, Alert alert)
   {
      this(subjectId,
            group.getNextId(),
            groupId,
            null,
            null,
            0,
            "",
            alert.getAlertId(),
            false,
            false,
            null
      );
   }

   /**
    * Searches the code table by value and returns the first matching code, or 0 when no code maps
    * to the operator, as for NONE. Example: BETWEEN gives 6. The operator must not be null, since
    * the search calls equals on it.
    */
   public static int codeOf(Rule.Operator operator)
   {
      Integer key = Utils.keyOrDefault(operatorByCode, operator, 0);
      return key.intValue();
   }

   public long getSortOrder()
   {
      return sortOrder;
   }

   public void setSourceId(Long sourceId)
   {
      this.sourceId = sourceId;
   }

   public long getTargetId()
   {
      return targetId;
   }

   public Long getSourceId()
   {
      return sourceId;
   }

   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }

   public boolean isEnabled()
   {
      return enabled;
   }

   /**
    * The sort order, the inverted and enabled flags and the label are left out of the comparison.
    * The other eight fields are compared with null-safe helpers.
    */
   @Override
   public boolean equals(Object other)
   {
      if (this == other) {
         return true;
      }

      if (!(other instanceof Rule)) {
         return false;
      }

      Rule r = (Rule)other;

      if (!Utils.equalLongs(sourceId, r.sourceId)) {
         return false;
      }

      if (!Utils.equalLongs(subjectId, r.subjectId)) {
         return false;
      }

      if (!Utils.equalLongs(targetId, r.targetId)) {
         return false;
      }

      if (!Utils.equalLongs(groupId, r.groupId)) {
         return false;
      }

      if (!Utils.equalLongs(minValue, r.minValue)) {
         return false;
      }

      if (!Utils.equalLongs(maxValue, r.maxValue)) {
         return false;
      }

      if (!Utils.equalIntegers(operatorCode, r.operatorCode)) {
         return false;
      }

      if (!Utils.equalStrings(value, r.value)) {
         return false;
      }

      return true;
   }

   /**
    * Looks up the outcome of this rule's operator, in the selected outcome table when the rule
    * is inverted and in the default table otherwise.
    */
   public boolean isSatisfied()
   {
      // Example: an inverted rule with code 5 (ANSWERED) is satisfied, but the same rule not
      // inverted is not. A rule whose code is unmapped is never satisfied.
      Operator operator = getOperator();
      if (inverted) {
         if (!selectedOutcomes.containsKey(operator)) {
            return false;
         }

         return selectedOutcomes.get(operator);
      }

      if (!defaultOutcomes.containsKey(operator)) {
         return false;
      }

      return defaultOutcomes.get(operator);
   }

   /**
    * Retrieves the logical operator to apply in the given rule
    * @return the operator type
    */
   public Operator getOperator()
   {
      if (!operatorByCode.containsKey(operatorCode)) {
         return Operator.NONE;
      }

      return operatorByCode.get(operatorCode);
   }

   public long getSubjectId()
   {
      return subjectId;
   }

   public int getOperatorCode()
   {
      return operatorCode;
   }

   public long getGroupId()
   {
      return groupId;
   }

   public String getValue()
   {
      return value;
   }

   /**
    * A null code becomes 0, which maps to NONE.
    */
   public void setOperatorCode(Integer operatorCode)
   {
      if (operatorCode == null) {
         this.operatorCode = 0;
      }
      else {
         this.operatorCode = operatorCode.intValue();
      }
   }

   /**
    * Null is stored as an empty string, the constructor's default for new rules.
    */
   public void setValue(String value)
   {
      if (value == null) {
         this.value = "";
      }
      else {
         this.value = value;
      }
   }

   public boolean isInverted()
   {
      return inverted;
   }

   public void setInverted(boolean inverted)
   {
      this.inverted = inverted;
   }

   public String getLabel()
   {
      return label;
   }

   public void setLabel(String label)
   {
      this.label = label;
   }

   public void setMinValue(Long minValue)
   {
      this.minValue = minValue;
   }

   public Long getMinValue()
   {
      return minValue;
   }

   public void setMaxValue(Long maxValue)
   {
      this.maxValue = maxValue;
   }

   public Long getMaxValue()
   {
      return maxValue;
   }

   private long subjectId;
   private long targetId;
   /**
    * Null until setSourceId is called, and equals treats two null source ids as equal.
    */
   private Long sourceId = null;
   private long groupId;
   /**
    * Optional bounds; both are null for rules built by the public constructor.
    */
   private Long minValue;
   private Long maxValue;
   private int operatorCode;
   private String value;
   private long sortOrder;
   private boolean inverted;
   private boolean enabled;
   private String label;
}
