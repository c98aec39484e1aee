package app.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.data.BaselineStore;
import app.data.SurveyLoader;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.service.SurveyPage;
import app.service.TimeRange;
import app.service.TimestampRecord;
import app.task.SurveySyncer;
import survey.model.LogEntry;
import survey.model.SurveyEntry;

/**
 * Works out the jobs of a survey sync: compares the device profile sent by the server (the surveys and
 * baselines the device should hold) with the surveys and baselines stored on the device.
 * <ul>
 *     <li>a survey of the profile that is not stored: {@link SyncJobType#DownloadSurveyRunnable};</li>
 *     <li>a survey of the profile stored in another version, or whose earlier download did not complete:
 *     {@link SyncJobType#DownloadSurveyAsset};</li>
 *     <li>a stored survey the profile no longer lists: {@link SyncJobType#DeleteSurvey};</li>
 *     <li>a profile with no survey (a demo account): {@link SyncJobType#InstallDemoSurvey} when the demo survey of
 *     the app's assets is not stored yet; the stored demo survey is kept;</li>
 *     <li>a baseline of the profile that is not stored: {@link SyncJobType#DownloadBaseline}; a stored baseline the
 *     profile no longer lists: {@link SyncJobType#DeleteBaseline}.</li>
 * </ul>
 */
public class SyncJobs {

    public enum SyncJobType {
        // declared in the order the jobs run (see sortJobs)
        DeleteSurvey,
        DeleteBaseline,
        InstallDemoSurvey,
        DownloadSurveyRunnable,
        DownloadSurveyAsset,
        DownloadBaseline
    }

    /**
     * A survey or baseline a job works on. For a survey: its id and version. For a baseline: its id and the id of
     * the survey it belongs to (the value the server's baseline request takes beside the baseline id).
     */
    public static class SyncRef {
        private final long id;
        private final long version;

        public SyncRef(long id, long version) {
            this.id = id;
            this.version = version;
        }

        public long getId() {
            return id;
        }

        public long getVersion() {
            return version;
        }
    }

    public static class SyncJob {
        private final SyncJobType type;
        private final SyncRef surveyRef;
        private final SyncRef baselineRef;

        public SyncJob(SyncJobType type, SyncRef surveyRef, SyncRef baselineRef) {
            this.type = type;
            this.surveyRef = surveyRef;
            this.baselineRef = baselineRef;
        }

        public SyncJobType getType() {
            return type;
        }

        /** @return the survey of a survey job, null for a baseline job */
        public SyncRef getSurveyRef() {
            return surveyRef;
        }

        /** @return the baseline of a baseline job, null for a survey job */
        public SyncRef getBaselineRef() {
            return baselineRef;
        }

        /** @return a name for the logs: the type and the survey or baseline it works on */
        public String getName() {
            if (baselineRef != null) {
                return type.name() + " baseline " + baselineRef.getId();
            }
            if (surveyRef != null) {
                return type.name() + " survey " + surveyRef.getId() + " v" + surveyRef.getVersion();
            }
            return type.name();
        }
    }

    private SyncJobs() {
    }

    /**
     * @param page the device profile fetched from the server
     * @return the jobs that bring the stored surveys and baselines in line with the profile, unsorted
     * @throws SurveyException when the server sent an error message instead of a profile, or the store can't be read
     */
    public static List<SyncJob> getJobs(Context context, SurveyPage page) throws SurveyException {
        if (page.getTitle() != null && page.getTitle().length() > 0) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, page.getTitle());
        }

        List<SyncJob> jobs = new ArrayList<>();

        // surveys
        Map<Long, SurveyEntry> stored = new HashMap<>();
        for (SurveyEntry entry : SurveyLoader.loadAll(context)) {
            stored.put(entry.getStartTime(), entry);
        }

        List<TimeRange> listed = page.getRanges();
        Set<Long> keep = new HashSet<>();
        if (listed == null || listed.isEmpty()) {
            long demoId = SurveySyncer.findDemoSurveyId(context);
            keep.add(demoId);
            if (!stored.containsKey(demoId)) {
                jobs.add(new SyncJob(SyncJobType.InstallDemoSurvey, new SyncRef(demoId, 0), null));
            }
        }
        else {
            for (TimeRange survey : listed) {
                long id = survey.getStart();
                long version = survey.getEnd();
                keep.add(id);
                SurveyEntry entry = stored.get(id);
                if (entry == null) {
                    jobs.add(new SyncJob(SyncJobType.DownloadSurveyRunnable, new SyncRef(id, version), null));
                }
                else if (entry.getStatus() != SurveyEntry.Status.Available || entry.getEndTime() != version) {
                    jobs.add(new SyncJob(SyncJobType.DownloadSurveyAsset, new SyncRef(id, version), null));
                }
            }
        }
        for (SurveyEntry entry : stored.values()) {
            if (!keep.contains(entry.getStartTime())) {
                jobs.add(new SyncJob(SyncJobType.DeleteSurvey, new SyncRef(entry.getStartTime(), entry.getEndTime()), null));
            }
        }

        // baselines: a record's start is the baseline id, its duration the id of the survey it belongs to
        List<LogEntry> baselines = BaselineStore.findAll(context);
        Set<Long> storedBaselines = new HashSet<>();
        for (LogEntry baseline : baselines) {
            storedBaselines.add(baseline.getUserId());
        }
        Set<Long> listedBaselines = new HashSet<>();
        List<TimestampRecord> records = page.getRecords();
        if (records != null) {
            for (TimestampRecord record : records) {
                listedBaselines.add(record.getStartTime());
                if (!storedBaselines.contains(record.getStartTime())) {
                    jobs.add(new SyncJob(SyncJobType.DownloadBaseline, null, new SyncRef(record.getStartTime(), record.getDuration())));
                }
            }
        }
        for (LogEntry baseline : baselines) {
            if (!listedBaselines.contains(baseline.getUserId())) {
                listedBaselines.add(baseline.getUserId());
                jobs.add(new SyncJob(SyncJobType.DeleteBaseline, null, new SyncRef(baseline.getUserId(), baseline.getDuration())));
            }
        }

        SurveyLog.logDebug(SyncJobs.class, jobs.size() + " sync jobs for " + (listed == null ? 0 : listed.size())
                + " surveys and " + (records == null ? 0 : records.size()) + " baselines of the profile");
        return jobs;
    }

    /**
     * Puts the jobs in the order they run: deletions first (they free the space and the ids), then the demo survey,
     * the new surveys, the updated surveys and last the baselines (which refer to the surveys); by id within a type.
     */
    public static void sortJobs(List<SyncJob> jobs) {
        Collections.sort(jobs, new Comparator<SyncJob>() {
            @Override
            public int compare(SyncJob a, SyncJob b) {
                int byType = a.getType().compareTo(b.getType());
                if (byType != 0) {
                    return byType;
                }
                return Long.compare(refId(a), refId(b));
            }
        });
    }

    private static long refId(SyncJob job) {
        if (job.getSurveyRef() != null) {
            return job.getSurveyRef().getId();
        }
        return job.getBaselineRef() == null ? 0 : job.getBaselineRef().getId();
    }
}
