/*
 * Mutable holder for a step's position, optional parent id, count, optional deadline and
 * completion flag. The deadline is only exposed as whether one is set.
 */
package survey.model;

public class Step
{
   /**
    * Starts at position 0 with no parent, count 0, no deadline and not complete.
    */
   public Step()
   {
      this(0, null, 0, null, false);
   }

   protected Step(long position, Long parentId, int count, Long beginTime, boolean complete)
   {
      this.position = position;
      this.parentId = parentId;
      this.count = count;
      deadline = beginTime;
      this.complete = complete;
   }

   public long getPosition()
   {
      return position;
   }

   public Long getParentId()
   {
      return parentId;
   }

   public int getCount()
   {
      return count;
   }

   public boolean hasDeadline()
   {
      return deadline != null;
   }

   public boolean isComplete()
   {
      return complete;
   }

   /**
    * Passing null clears the deadline, so hasDeadline returns false.
    */
   public void setDeadline(Long beginTime)
   {
      deadline = beginTime;
   }

   public void setComplete(boolean complete)
   {
      this.complete = complete;
   }

   public void setPosition(long position)
   {
      this.position = position;
   }

   public void setParentId(Long parentId)
   {
      this.parentId = parentId;
   }

   public void setCount(int count)
   {
      this.count = count;
   }

   private long position;
   private Long parentId;
   private int count;
   private Long deadline;
   private boolean complete;
}
