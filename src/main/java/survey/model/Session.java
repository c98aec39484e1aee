/*
 * Holds a session's id, start and end times, a token, and an account id that stays null until
 * setAccountId is called. The public constructor fills the start time from the survey entry's
 * server id. Equality compares all five fields with null-safe helpers.
 */
package survey.model;

public class Session
{
   /**
    * Starts with session id 0, end time 0 and an empty token. Answer reads the account id from a
    * session, so set the account id before building answers from it.
    */
   public Session(SurveyEntry entry)
   {
      this(0, entry.getServerId(), 0, "");
   }

   @Override
   public boolean equals(Object other)
   {
      if (this == other) {
         return true;
      }

      if (!(other instanceof Session)) {
         return false;
      }

      Session s = (Session)other;

      if (!Utils.equalLongs(accountId, s.accountId)) {
         return false;
      }

      if (!Utils.equalLongs(sessionId, s.sessionId)) {
         return false;
      }

      if (!Utils.equalLongs(startTime, s.startTime)) {
         return false;
      }

      if (!Utils.equalLongs(endTime, s.endTime)) {
         return false;
      }

      if (!Utils.equalStrings(token, s.token)) {
         return false;
      }

      return true;
   }

   protected Session(long sessionId, long surveyId, long endTime, String token)
   {
      this.sessionId = sessionId;
      this.startTime = surveyId;
      this.endTime = endTime;
      this.token = token;
   }

   /**
    * Returns null until setAccountId has been called.
    */
   public Long getAccountId()
   {
      return accountId;
   }

   public String getToken()
   {
      return token;
   }

   public long getSessionId()
   {
      return sessionId;
   }

   public long getStartTime()
   {
      return startTime;
   }

   public long getEndTime()
   {
      return endTime;
   }

   public void setAccountId(Long accountId)
   {
      this.accountId = accountId;
   }

   public void setToken(String token)
   {
      this.token = token;
   }

   public void setSessionId(long id)
   {
      sessionId = id;
   }

   public void setEndTime(long endTime)
   {
      this.endTime = endTime;
   }

   private long startTime;         // Set from the survey entry's id by the public constructor
   private long sessionId;
   private Long accountId = null;
   private long endTime;
   private String token;
}
