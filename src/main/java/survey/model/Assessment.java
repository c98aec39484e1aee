/*
 * Mutable holder for an assessment's title, score and phase, where the phase is either Baseline or
 * Result. No field has a default beyond Java's own.
 */
package survey.model;

public class Assessment
{
   public static enum Phase
   {
      Baseline,
      Result,
   }

   public String getTitle()
   {
      return title;
   }

   public long getScore()
   {
      return score;
   }

   public Phase getPhase()
   {
      return phase;
   }

   public void setTitle(String title)
   {
      this.title = title;
   }

   public void setScore(long score)
   {
      this.score = score;
   }

   public void setPhase(Phase phase)
   {
      this.phase = phase;
   }

   private long score;
   private String title;
   private Assessment.Phase phase;
}
