package app.db;

import android.content.Context;

import app.data.AssetRepository;
import app.data.CacheCleaner;
import app.data.ClassDao;
import app.data.PhotoListFacade;
import app.data.PhotoStorageFacade;
import app.data.ResourceCleaner;
import app.data.ResourceDao;
import app.data.RuleStore;
import app.data.ScreenResultRepository;
import app.data.SettingDao;
import app.data.SurveyResultStore;
import app.dialog.ImageCache;
import app.res.StringIds;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.store.EngineDatabaseHelper;
import app.store.JoinedTable;
import app.store.SessionTable;
import app.task.SurveyTask;

import survey.model.Answer;
import survey.model.Attachment;
import survey.model.Attachment2;
import survey.model.Attribute;
import survey.model.MediaItem;
import survey.model.Question;
import survey.model.Question2;
import survey.model.Sample;
import survey.model.Setting;
import survey.model.SurveyEntry;
import survey.model.SurveySetting;

import java.io.File;

/**
 * The task that moves the content of the legacy database (the database of the earlier app versions, opened
 * through SurveyOpenHelper) into the current database: the device settings, the surveys with their options,
 * screens, questions, answers, select lists and media, and the stored results with their answer files.
 * When everything is copied the legacy database file is moved to the backup file, which
 * EngineDatabaseHelper.cleanupOldDatabase removes later.
 */
public class DatabaseUpgrader extends SurveyTask
{
    /**
     * Receives the status texts of a running upgrade.
     */
    public interface ProgressListener
    {
        void onStatusChanged(String status);
    }

    private volatile ProgressListener progressListener;
    private volatile boolean cancelled = false;
    private volatile String details = "";

    public DatabaseUpgrader(Context context)
    {
        super(context);
    }

    /**
     * @return the helper that opens the legacy database file
     */
    public static SurveyOpenHelper getHelper(Context context)
    {
        return new SurveyOpenHelper(context, context.getString(StringIds.databaseName) + ".db");
    }

    public void setProgressListener(ProgressListener listener)
    {
        this.progressListener = listener;
    }

    /**
     * Asks the running upgrade to stop after its current step.
     */
    public void cancel()
    {
        cancelled = true;
    }

    /**
     * @return where the upgrade stopped (the step it was in), for the failure report
     */
    public String getDetails()
    {
        return details;
    }

    @Override
    protected void showStartDialog()
    {
        // the launch screen shows the status texts
    }

    @Override
    protected void cleanup()
    {
    }

    @Override
    protected TaskResult doWork() throws SurveyException
    {
        SurveyLog.logInfo(DatabaseUpgrader.class, "Starting upgrade of the legacy database");
        cancelled = false;

        if (!EngineDatabaseHelper.getMainDatabaseFile(getContext()).exists())
        {
            details = "no legacy database";
            setResultMessageRes(StringIds.upgrade_no_database);
            return TaskResult.Failure;
        }

        // start from an empty current database, so that a retried upgrade does not copy anything twice
        EngineDatabaseHelper.recreateDatabase(getContext());

        SurveyOpenHelper helper = getHelper(getContext());
        try
        {
            details = "settings";
            report(getContext().getString(StringIds.upgrade_settings));
            upgradeSettings(helper);
            if (cancelled)
            {
                return cancelledResult();
            }

            SurveyEntry[] surveys = SurveyLoader.loadSurveys(helper);
            for (int index = 0; index < surveys.length; index++)
            {
                details = "survey " + (index + 1) + " of " + surveys.length + " [" + surveys[index].getTitle() + "]";
                report(getContext().getString(StringIds.upgrade_survey_progress, index + 1, surveys.length));
                upgradeSurvey(helper, surveys[index]);
                if (cancelled)
                {
                    return cancelledResult();
                }
            }

            SurveyResultQueries.SurveyResultEntry[] results = SurveyResultQueries.getSurveyResults(helper);
            for (int index = 0; index < results.length; index++)
            {
                details = "result " + (index + 1) + " of " + results.length;
                report(getContext().getString(StringIds.upgrade_result_progress, index + 1, results.length));
                upgradeResult(helper, results[index]);
                if (cancelled)
                {
                    return cancelledResult();
                }
            }
        }
        finally
        {
            helper.close();
        }

        details = "moving the legacy database to its backup";
        report(getContext().getString(StringIds.upgrade_finishing));
        File legacyFile = EngineDatabaseHelper.getMainDatabaseFile(getContext());
        File backupFile = EngineDatabaseHelper.getBackupFile(getContext());
        if (backupFile.exists())
        {
            backupFile.delete();
        }
        if (!legacyFile.renameTo(backupFile))
        {
            setResultMessageRes(StringIds.upgrade_backup_failed);
            return TaskResult.Failure;
        }
        new File(legacyFile.getPath() + "-journal").delete();

        details = "";
        SurveyLog.logInfo(DatabaseUpgrader.class, "Upgrade of the legacy database complete");
        return TaskResult.Success;
    }

    private TaskResult cancelledResult()
    {
        SurveyLog.logInfo(DatabaseUpgrader.class, "Upgrade cancelled during " + details);
        setResultMessageRes(StringIds.upgrade_cancelled);
        return TaskResult.Failure;
    }

    private void report(String status)
    {
        SurveyLog.logDebug(DatabaseUpgrader.class, status);
        ProgressListener listener = progressListener;
        if (listener != null)
        {
            listener.onStatusChanged(status);
        }
    }

    private void upgradeSettings(SurveyOpenHelper helper) throws SurveyException
    {
        for (Setting setting : SystemStateReader.loadSystemState(helper))
        {
            if (!SettingDao.update(getContext(), setting))
            {
                SettingDao.save(getContext(), setting);
            }
        }
    }

    /**
     * Copies one survey: its row, options, screens (with their options, questions and answers), select lists
     * and media. The survey row is written first, as every other row refers to it.
     */
    private void upgradeSurvey(SurveyOpenHelper helper, SurveyEntry survey) throws SurveyException
    {
        Context context = getContext();
        app.data.SurveyLoader.saveEntry(context, survey);

        AssetRepository.Binder options = AssetRepository.newBatch();
        options.onAttach(context);
        for (SurveySetting option : SurveyLoader.loadSurveyOptions(helper, survey))
        {
            options.bindInsert(survey, option.getKey(), option.getValue());
        }
        options.onFinish();
        options.onStart();

        for (Question2 screen : SurveyLoader.loadScreens(helper, survey))
        {
            // the screen's row id is needed by its options, questions and answers
            JoinedTable.save(context, screen);

            RuleStore.RuleCallback rules = RuleStore.newBatch();
            rules.onAttach(context);
            for (Attribute attribute : SurveyLoader.loadScreenOptions(helper, screen))
            {
                rules.onRule(screen, attribute.getValue(), attribute.getRawValue());
            }
            rules.onFinish();
            rules.onStart();

            ClassDao.ClassCallback questions = ClassDao.newBatch();
            questions.onAttach(context);
            for (Question question : SurveyLoader.loadQuestions(helper, screen))
            {
                questions.onTag(screen, question.getQuestionId(), question.getText(), question.getPrompt(),
                        question.getHint());
            }
            questions.onFinish();
            questions.onStart();

            PhotoStorageFacade.ItemCallback answers = PhotoStorageFacade.newCallback();
            answers.onAttach(context);
            for (Sample answer : SurveyLoader.loadAnswers(helper, screen))
            {
                answers.onItemReady(screen, answer.getRecordedAt(), answer.getStartedAt(), answer.getTitle(),
                        answer.getNote(), answer.getGroupId(), answer.getSource(), answer.getStatus(),
                        answer.getAccuracy());
            }
            answers.onFinish();
            answers.onStart();

            if (screen.hasFormat())
            {
                SurveyLoader.cacheSurveyResource(context, helper, survey, screen.getFormat());
            }
        }

        for (SurveyLoader.SelectListHolder list : SurveyLoader.loadSelectLists(helper, survey))
        {
            // the list's row id is needed by its items
            SessionTable.save(context, list.survey);
            Answer[] items = SurveyLoader.loadSelectListItems(helper, list);
            ResourceDao.ResourceCallback batch = ResourceDao.newBatch();
            batch.onAttach(context);
            for (int index = 0; index < items.length; index++)
            {
                batch.onResource(list.survey, index, items[index].getValue());
            }
            batch.onFinish();
            batch.onStart();
        }

        for (MediaItem media : SurveyLoader.loadSurveyResources(helper, survey))
        {
            if (CacheCleaner.findCachedFile(context, survey, media.getFilePath()) != null)
            {
                continue;
            }
            ImageCache cache = SurveyLoader.loadSurveyResourceFile(context, helper, survey, media.getFilePath());
            if (cache != null)
            {
                CacheCleaner.store(context, media);
                media.checkAgainst(context, cache);
                cache.clear();
            }
        }
        if (survey.hasName())
        {
            SurveyLoader.cacheSurveyResource(context, helper, survey, survey.getName());
        }
    }

    /**
     * Copies one stored result with its screen results, answers and answer files.
     */
    private void upgradeResult(SurveyOpenHelper helper, SurveyResultQueries.SurveyResultEntry entry) throws SurveyException
    {
        Context context = getContext();
        SurveyResultStore.insert(context, entry.surveyResult);
        for (SurveyResultQueries.ScreenResultEntry screenEntry : SurveyResultQueries.getScreenResults(helper, entry.surveyResult, entry.rowId))
        {
            ScreenResultRepository.insert(context, screenEntry.screenResult);
            for (SurveyResultQueries.AnswerEntry answerEntry : SurveyResultQueries.getAnswers(helper, screenEntry.screenResult, screenEntry.rowId))
            {
                Attachment answer = answerEntry.answer;
                PhotoListFacade.removeEntry(context, answer);

                ImageCache data = SurveyResultQueries.readResultBlob(context, helper, answerEntry.rowId);
                if (data != null)
                {
                    Attachment2 file = new Attachment2(entry.surveyResult, answer);
                    file.setType(Attachment2.MediaType.Image);
                    file.setPath(answer.getMimeName() == null ? "" : answer.getMimeName());
                    ResourceCleaner.markUsed(context, file);
                    file.writeBitmap(context, data);
                    data.clear();
                }
            }
        }
    }
}
