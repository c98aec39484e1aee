/*
 * Holds a group that links alerts and rules: its own id, an optional root id and action id, a next
 * id set later, a sort order and a connector code. The connector code is stored as an int and is
 * read as AND, OR or NONE through connectorOf and its static table. Both public constructors take
 * the sort order from the alert's id and leave the connector code at 0, which reads as NONE.
 */
package survey.model;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public class Group
{
   public static enum Connector
   {
      AND,
      OR,
      NONE
   }

   protected Group(
         long groupId,
         Long rootId,
         Long actionId,
         int connectorCode,
         long sortOrder)
   {
      this.groupId = groupId;
      this.rootId = rootId;
      this.actionId = actionId;
      this.connectorCode = connectorCode;
      this.sortOrder = sortOrder;
   }

   /**
    * Starts without a root and uses the given group's next id as the action id. The alert id is
    * unboxed into the sort order, so the alert must already have an id.
    */
   public Group(long groupId, Group group, Alert alert)
   {
      this(groupId, null, group.getNextId(), 0, alert.getAlertId());
   }

   /**
    * Uses the alert's id both as the root id and as the sort order, with no action id.
    */
   public Group(long groupId, Alert alert)
   {
      this(groupId, alert.getAlertId(), null, 0, alert.getAlertId());
   }

   /**
    * The sort order is not compared; the other five fields are.
    */
   @Override
   public boolean equals(Object other)
   {
      if (this == other) {
         return true;
      }

      if (!(other instanceof Group)) {
         return false;
      }

      Group g = (Group)other;

      if (!Utils.equalLongs(nextId, g.nextId)) {
         return false;
      }

      if (!Utils.equalLongs(groupId, g.groupId)) {
         return false;
      }

      if (!Utils.equalLongs(rootId, g.rootId)) {
         return false;
      }

      if (!Utils.equalLongs(actionId, g.actionId)) {
         return false;
      }

      if (!Utils.equalIntegers(connectorCode, g.connectorCode)) {
         return false;
      }

      return true;
   }

   public static Connector connectorOf(int code)
   {
      if (!connectorByCode.containsKey(code)) {
         return Connector.NONE;
      }

      return connectorByCode.get(code);
   }

   public long getGroupId()
   {
      return groupId;
   }

   public Long getActionId()
   {
      return actionId;
   }

   public Long getNextId()
   {
      return nextId;
   }

   public long getSortOrder()
   {
      return sortOrder;
   }

   public Long getRootId()
   {
      return rootId;
   }

   public int getConnectorCode()
   {
      return connectorCode;
   }

   public void setNextId(Long nextId)
   {
      this.nextId = nextId;
   }

   public void setConnectorCode(Integer connectorCode)
   {
      if (connectorCode == null) {
         this.connectorCode = 0;
      }
      else {
         this.connectorCode = connectorCode.intValue();
      }
   }

   private long groupId;
   private Long actionId;
   private Long nextId = null;
   private long sortOrder;
   private Long rootId;
   private int connectorCode;

   @SuppressLint("UseSparseArrays")
   private static Map<Integer, Connector> connectorByCode = new HashMap<>();
   static {
      connectorByCode.put(1, Connector.AND);
      connectorByCode.put(2, Connector.OR);
   }
}
