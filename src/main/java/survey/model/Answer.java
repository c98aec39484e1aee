/*
 * Holds one answer value for a question within a session, with a row id that stays null until
 * setAnswerId is called. Equality compares the id, session, question and value.
 */
package survey.model;

public class Answer
{
   /**
    * Uses 0 as the session id and the session's account id as the question id, with an empty
    * value. The account id is unboxed into a long, so it must be set on the session first.
    */
   public Answer(Session session)
   {
      this(0, session.getAccountId(), "");
   }

   @Override
   public boolean equals(Object other)
   {
      if (this == other) {
         return true;
      }

      if (!(other instanceof Answer)) {
         return false;
      }

      Answer a = (Answer)other;

      if (!Utils.equalLongs(answerId, a.answerId)) {
         return false;
      }

      if (!Utils.equalLongs(sessionId, a.sessionId)) {
         return false;
      }

      if (!Utils.equalLongs(questionId, a.questionId)) {
         return false;
      }

      if (!Utils.equalStrings(value, a.value)) {
         return false;
      }

      return true;
   }

   protected Answer(long sessionId, long questionResultId, String value)
   {
      this.sessionId = sessionId;
      this.questionId = questionResultId;
      this.value = value;
   }

   public long getQuestionId()
   {
      return questionId;
   }

   public String getValue()
   {
      return value;
   }

   public long getSessionId()
   {
      return sessionId;
   }

   public void setAnswerId(Long answerId)
   {
      this.answerId = answerId;
   }

   public void setValue(String value)
   {
      this.value = value;
   }

   private long sessionId;
   private long questionId;
   private Long answerId = null;
   private String value;
}
