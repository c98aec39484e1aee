package app.constraints;

import app.data.SurveyRepository;

public interface JobStopListener {
    void onJobStopped(SurveyRepository repo, ConstraintState constraintState);
}
