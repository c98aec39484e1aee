/*
 * Records one log event: the user id, a name, a duration, free-text details, a creation timestamp
 * and whether the entry was uploaded. The row id stays null until setRowId is called, and
 * createdAt stays null until stampCreatedAt sets it to the current time. Equality compares every
 * field, with timestamps checked only to the second through Utils.equalTimestamps.
 */
package survey.model;

import java.sql.Timestamp;

public class LogEntry
{
   /**
    * Starts with user 0, empty name and details, zero duration, no timestamp and not uploaded.
    */
   public LogEntry()
   {
      this(0, "", 0, "", null, false);
   }

   protected LogEntry(long userId, String name, long duration, String details, Timestamp created, boolean uploaded)
   {
      this.userId = userId;
      this.name = name;
      this.duration = duration;
      this.details = details;
      this.createdAt = created;
      this.uploaded = uploaded;
   }

   @Override
   public boolean equals(Object other)
   {
      if (this == other) {
         return true;
      }

      if (!(other instanceof LogEntry)) {
         return false;
      }

      LogEntry t = (LogEntry)other;

      if (!Utils.equalLongs(rowId, t.rowId)) {
         return false;
      }

      if (!Utils.equalLongs(userId, t.userId)) {
         return false;
      }

      if (!Utils.equalStrings(name, t.name)) {
         return false;
      }

      if (!Utils.equalLongs(duration, t.duration)) {
         return false;
      }

      if (!Utils.equalStrings(details, t.details)) {
         return false;
      }

      // Two entries stamped within the same second compare equal here, because only their
      // formatted second-resolution text is compared.
      if (!Utils.equalTimestamps(createdAt, t.createdAt)) {
         return false;
      }

      if (!Utils.equalBooleans(uploaded, t.uploaded)) {
         return false;
      }

      return true;
   }

   public String getName()
   {
      return name;
   }

   public String getDetails()
   {
      return details;
   }

   public Timestamp getCreatedAt()
   {
      return createdAt;
   }

   public Long getRowId()
   {
      return rowId;
   }

   public long getUserId()
   {
      return userId;
   }

   public long getDuration()
   {
      return duration;
   }

   public boolean isUploaded()
   {
      return uploaded;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public void setDetails(String msg)
   {
      details = msg;
   }

   public void setUploaded(boolean uploaded)
   {
      this.uploaded = uploaded;
   }

   public void setRowId(Long rowId)
   {
      this.rowId = rowId;
   }

   public void setUserId(long sessionId)
   {
      this.userId = sessionId;
   }

   public void setDuration(long duration)
   {
      this.duration = duration;
   }

   /**
    * Overwrites any earlier timestamp with the current time.
    */
   public void stampCreatedAt()
   {
      this.createdAt = Utils.now();
   }

   private Long rowId = null;
   private long userId;
   private String name;
   private long duration;
   private String details;
   private Timestamp createdAt;
   private boolean uploaded;
}
