/*
 * Single-method callback taking a WorkManager WorkSpec and its ConstraintState.
 */
package app.constraints;

import androidx.work.impl.model.WorkSpec;

public interface JobStopListener {
    void onJobStopped(WorkSpec workSpec, ConstraintState constraintState);
}
