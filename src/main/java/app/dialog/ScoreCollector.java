/*
 * Tallies question scores in groups: questions are first registered with collect in screen order,
 * then setScore updates them. Locked questions join the current (last) group; a startable question
 * becomes that group's score target, receiving its sum, and opens a fresh group. The last
 * interactive question that is neither locked nor startable receives the sum of all groups, and
 * reset returns to one empty group before collecting again.
 */
package app.dialog;

import com.teltaria.engine.surveyscreen.BaseSurveyScreenView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreCollector {
	//This class is used to appropriately tally question scores
	// First collect all questions ahead of time.
	private BaseSurveyScreenView collectorQuestion = null;
	/**
	 * Holds at least one group except briefly inside reset, so collect can always take the last
	 * one.
	 */
	private List<ScoreGroup> groups = new ArrayList<ScoreGroup>();
	/**
	 * Only locked questions become keys; setScore ignores any other question except to refresh the
	 * overall total.
	 */
	private Map<BaseSurveyScreenView, ScoreGroup>groupByQuestion;
	
	private static class ScoreGroup {
		private BaseSurveyScreenView scoreTarget = null;	
		private Map<BaseSurveyScreenView, Float> questionScores = new HashMap<BaseSurveyScreenView, Float>();

		private void notifyTarget() {
			if (this.scoreTarget == null) {
				return;
			}
			this.scoreTarget.setCollectorScoreValue(this.computeTotal());
		}
		
		public float computeTotal() {
			float total = 0f;
			for (Map.Entry<BaseSurveyScreenView, Float> entry : questionScores.entrySet()) {
			    total += entry.getValue();
			}
			return total;
		}
		
		/**
		 * Unknown questions are ignored, so a group only sums questions registered through
		 * addQuestion, each starting at 0.
		 */
		public void updateScore(BaseSurveyScreenView question, float value) {
			if (!questionScores.containsKey(question)) {
				return;
			}
			questionScores.put(question, value);
			notifyTarget();
		}
		
		public void addQuestion(BaseSurveyScreenView question) {
			questionScores.put(question, 0f);
		}
		
		public void clearScores() {
			questionScores.clear();
		}

		public void setScoreTarget(BaseSurveyScreenView question) {
			this.scoreTarget = question;
		}
		
	}

	public ScoreCollector() {
		groups.add(new ScoreGroup()); // Always keep a group to add questions to
		groupByQuestion = new HashMap<BaseSurveyScreenView, ScoreGroup>();
	}

	private void updateCollectorScore() {
		if (collectorQuestion == null) {
			return;
		}
		float total = 0f;
		for (ScoreGroup group : groups) {
			total += group.computeTotal();
		}
		collectorQuestion.setCollectorScoreValue(total);
	}
	
	public void collect(BaseSurveyScreenView question) {
		// Map questions to group
		if (question.isLocked()) {
			// Worked order: locked A, locked B, startable S, locked C gives groups {A, B}
			// targeting S and {C} with no target; scoring A = 2 and B = 3 sends 5 to S.
			ScoreGroup group = this.groups.get(this.groups.size() - 1);
			group.addQuestion(question);
			groupByQuestion.put(question, group);
		}
		else if (question.isStartable()) {
			// Closes the current group and starts a new one
			ScoreGroup group = this.groups.get(this.groups.size() - 1);
			group.setScoreTarget(question);
			this.groups.add(new ScoreGroup());
		} else if (question.isInteractive()) {
			// Only use the last
			this.collectorQuestion = question;
		}
	}
	
	public void reset() {
		groupByQuestion.clear();
		for (ScoreGroup group: groups) {
			group.clearScores();
		}
		groups.clear();
		groups.add(new ScoreGroup()); // Always keep a group to add questions to
		collectorQuestion = null;
	}
	
	public void setScore(BaseSurveyScreenView question, float score) {
		if (groupByQuestion.containsKey(question)) {
			ScoreGroup group = groupByQuestion.get(question);
			group.updateScore(question, score);
		}
		
		// Runs even for unregistered questions, so the collector question is refreshed on every
		// call.
		updateCollectorScore();
	}

}
