/*
 * Holds one stored alert of a survey: the survey and question it belongs to, optional ids to
 * follow on yes, no and end, a numeric mode code, a message, a title and a delay. The integer mode
 * code is kept as stored and is turned into a DisplayMode only when getMode is called, through a
 * static code table. The alert id stays null until setAlertId is called. The title and message
 * setters replace null with an empty string.
 */
package survey.model;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public class Alert
{
   /**
    * Maps stored mode codes to display modes.
    */
   @SuppressLint("UseSparseArrays")
   private static Map<Integer,DisplayMode> displayModeByCode = new HashMap<>();
   static {
      // Codes 1 to 5 are the only entries, and NONE has no code. getMode returns NONE for every
      // other value.
      displayModeByCode.put(1, DisplayMode.SHOW);
      displayModeByCode.put(2, DisplayMode.HIDE);
      displayModeByCode.put(3, DisplayMode.MSGBOX);
      displayModeByCode.put(4, DisplayMode.WARNING);
      displayModeByCode.put(5, DisplayMode.STOP);
   }

   public static enum DisplayMode
   {
      SHOW,
      HIDE,
      MSGBOX,
      WARNING,
      STOP,
      NONE
   }

   /**
    * Builds an alert for the entry with no linked ids, mode code 0 (so getMode gives NONE), empty
    * message and title and zero delay. The entry's server id becomes the question id.
    */
   public Alert(long surveyId, SurveyEntry entry)
   {
      this(surveyId, entry.getServerId(), null, null, null, 0, "", "", 0);
   }

   protected Alert(
         long surveyId,
         long questionId,
         Long yesId,
         Long noId,
         Long endId,
         int modeCode,
         String message,
         String title,
         long delay)
   {
      this.surveyId = surveyId;
      this.questionId = questionId;
      this.yesId = yesId;
      this.noId = noId;
      this.endId = endId;
      this.modeCode = modeCode;
      this.message = message;
      this.title = title;
      this.delay = delay;
   }

   /**
    * Compares the id, survey, question, the three link ids, mode code, message and delay with
    * null-safe helpers. The title does not take part, so two alerts that differ only in title are
    * equal.
    */
   @Override
   public boolean equals(Object other)
   {
      if (this == other) {
         return true;
      }

      if (!(other instanceof Alert)) {
         return false;
      }

      Alert a = (Alert)other;

      if (!Utils.equalLongs(alertId, a.alertId)) {
         return false;
      }

      if (!Utils.equalLongs(surveyId, a.surveyId)) {
         return false;
      }

      if (!Utils.equalLongs(questionId, a.questionId)) {
         return false;
      }

      if (!Utils.equalLongs(yesId, a.yesId)) {
         return false;
      }

      if (!Utils.equalLongs(noId, a.noId)) {
         return false;
      }

      if (!Utils.equalLongs(endId, a.endId)) {
         return false;
      }

      if (!Utils.equalIntegers(modeCode, a.modeCode)) {
         return false;
      }

      if (!Utils.equalStrings(message, a.message)) {
         return false;
      }

      if (!Utils.equalLongs(delay, a.delay)) {
         return false;
      }

      return true;
   }


   public String getTitle()
   {
      return title;
   }

   public String getMessage()
   {
      return message;
   }

   public Long getEndId()
   {
      return endId;
   }

   public Long getAlertId()
   {
      return alertId;
   }

   public long getDelay()
   {
      return delay;
   }

   public Long getNoId()
   {
      return noId;
   }

   public int getModeCode()
   {
      return modeCode;
   }

   public long getSurveyId()
   {
      return surveyId;
   }

   public Long getYesId()
   {
      return yesId;
   }

   public long getQuestionId()
   {
      return questionId;
   }

   public DisplayMode getMode()
   {
      // Example: a mode code of 3 gives MSGBOX, while 0 or 9 gives NONE.
      if (!displayModeByCode.containsKey(modeCode)) {
         return DisplayMode.NONE;
      }

      return displayModeByCode.get(modeCode);
   }

   public void setEndId(Long endId)
   {
      this.endId = endId;
   }

   public void setAlertId(Long id)
   {
      alertId = id;
   }

   public void setDelay(long delay)
   {
      this.delay = delay;
   }

   public void setNoId(Long noId)
   {
      this.noId = noId;
   }

   public void setYesId(Long yesId)
   {
      this.yesId = yesId;
   }

   /**
    * Null is stored as an empty string, matching the public constructor's default.
    */
   public void setTitle(String title)
   {
      if (title == null) {
         this.title = "";
      }
      else {
         this.title = title;
      }
   }

   public void setMessage(String message)
   {
      if (message == null) {
         this.message = "";
      }
      else {
         this.message = message;
      }
   }

   /**
    * A null code becomes 0, which getMode reports as NONE.
    */
   public void setModeCode(Integer modeCode)
   {
      if (modeCode == null) {
         this.modeCode = 0;
      }
      else {
         this.modeCode = modeCode;
      }
   }

   private long surveyId;
   private long questionId;
   private Long yesId;
   private Long noId;
   private Long endId;
   private int modeCode;          // Designates how to display the alert. See DisplayMode
   private String message;
   private String title;
   /**
    * Null until the alert is given an id through setAlertId.
    */
   private Long alertId = null;
   private long delay;
}
