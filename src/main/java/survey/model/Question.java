/*
 * Holds a question's id, section id, text, prompt and hint, plus a parent id that stays null until
 * setParentId is called. Equality compares all six fields with null-safe helpers.
 */
package survey.model;

public class Question
{
   /**
    * Copies the given question's parent id into the section id, and starts with question id 0,
    * empty text, and null prompt and hint. Only the question id, text and parent id have setters,
    * so the prompt, hint and section id are fixed after construction.
    */
   public Question(Question2 question2)
   {
      this(0, question2.getParentId(), "", null, null);
   }

   @Override
   public boolean equals(Object other)
   {
      if (this == other) {
         return true;
      }

      if (!(other instanceof Question)) {
         return false;
      }

      Question r = (Question)other;

      if (!Utils.equalLongs(parentId, r.parentId)) {
         return false;
      }

      if (!Utils.equalLongs(questionId, r.questionId)) {
         return false;
      }

      if (!Utils.equalLongs(sectionId, r.sectionId)) {
         return false;
      }

      if (!Utils.equalStrings(text, r.text)) {
         return false;
      }

      if (!Utils.equalStrings(prompt, r.prompt)) {
         return false;
      }

      if (!Utils.equalStrings(hint, r.hint)) {
         return false;
      }

      return true;
   }

   protected Question(long questionId, long sectionId, String text, String prompt, String hint)
   {
      this.questionId = questionId;
      this.sectionId = sectionId;
      this.text = text;
      this.prompt = prompt;
      this.hint = hint;
   }

   public String getHint()
   {
      return hint;
   }

   public String getPrompt()
   {
      return prompt;
   }

   public long getQuestionId()
   {
      return questionId;
   }

   public String getText()
   {
      return text;
   }

   public long getSectionId()
   {
      return sectionId;
   }

   public void setParentId(Long parentId)
   {
      this.parentId = parentId;
   }

   public void setQuestionId(long questionId)
   {
      this.questionId = questionId;
   }

   public void setText(String text)
   {
      this.text = text;
   }

   /**
    * Null means no parent, and equals treats two null parent ids as equal.
    */
   private Long parentId = null;
   private long questionId;
   private String text;
   private String prompt;
   private String hint;
   private long sectionId;
}
