package app.data;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.store.ChoiceTable;
import app.survey.Survey;
import survey.model.SurveyEntry;

/**
 * The survey loader coordinates requests for the stored surveys (SurveyEntry rows of the survey table) and for
 * the scheduled alarms that the surveys carry in their survey data (V2 surveyData, kept in the checksum field:
 * {"alarms":[...]}). The survey id used here is the survey's own id (its start time); the row id is kept in the
 * entry's server id.
 */
public class SurveyLoader {

    /** @return the stored survey with the given survey id, or null */
    public static SurveyEntry findById(Context context, long surveyId) throws SurveyException {
        return ChoiceTable.findBySurveyId(context, surveyId);
    }

    /** @return every stored survey, ordered by title */
    public static SurveyEntry[] loadAll(Context context) throws SurveyException {
        return ChoiceTable.listAll(context);
    }

    /** @return every stored survey, ordered by title */
    public static List<SurveyEntry> listEntries(Context context) throws SurveyException {
        return new ArrayList<>(Arrays.asList(ChoiceTable.listAll(context)));
    }

    /** Stores the survey: inserts it when it has no row yet, else updates its row. */
    public static void saveEntry(Context context, SurveyEntry entry) throws SurveyException {
        if (entry.getServerId() == null) {
            ChoiceTable.insert(context, entry);
        } else {
            ChoiceTable.update(context, entry);
        }
    }

    /** Deletes the survey with its screens, settings, select lists and alerts. */
    public static boolean deleteSurvey(Context context, SurveyEntry entry) throws SurveyException {
        if (entry == null || entry.getServerId() == null) {
            return false;
        }
        SurveyLog.logInfo(SurveyLoader.class, "Deleting survey " + entry.getStartTime() + " [" + entry.getTitle() + "]");
        return ChoiceTable.delete(context, entry.getServerId());
    }

    /** Deletes the stored survey with the given survey id, if there is one. */
    public static boolean removeById(Context context, long surveyId) throws SurveyException {
        return deleteSurvey(context, ChoiceTable.findBySurveyId(context, surveyId));
    }

    /** @return the resource path of every stored survey (null for a survey without one) */
    public static List<String> getResourcePaths(Context context) throws SurveyException {
        List<String> paths = new ArrayList<>();
        for (SurveyEntry entry : ChoiceTable.listAll(context)) {
            paths.add(entry.getPath());
        }
        return paths;
    }

    /** The stored surveys for other apps: columns SurveyId, SurveyName and Available. */
    public static Cursor query(Context context, String[] projection, String sortOrder) throws SurveyException {
        return ChoiceTable.querySurveySummaries(context, projection, sortOrder);
    }

    /**
     * @return the alarm settings (the first scheduled alarm) of the survey with the given survey id, or null when
     * the survey is not stored or has no alarm
     */
    public static Survey loadSurvey(Context context, long surveyId) throws SurveyException {
        SurveyEntry entry = ChoiceTable.findBySurveyId(context, surveyId);
        if (entry == null) {
            return null;
        }
        List<Survey> alarms = Survey.fromJson(entry.getStartTime(), entry.getChecksum());
        return alarms.isEmpty() ? null : alarms.get(0);
    }

    /** @return the scheduled alarms of every available survey */
    public static List<Survey> loadAlarms(Context context) throws SurveyException {
        List<Survey> alarms = new ArrayList<>();
        for (SurveyEntry entry : ChoiceTable.listAll(context)) {
            if (entry.getStatus() != SurveyEntry.Status.Available) {
                continue;
            }
            alarms.addAll(Survey.fromJson(entry.getStartTime(), entry.getChecksum()));
        }
        return alarms;
    }

    /** @return the alarm with the given id of the survey with the given survey id, or null */
    public static Survey findAlarm(Context context, long surveyId, int alarmId) throws SurveyException {
        SurveyEntry entry = ChoiceTable.findBySurveyId(context, surveyId);
        if (entry == null) {
            return null;
        }
        for (Survey alarm : Survey.fromJson(entry.getStartTime(), entry.getChecksum())) {
            if (alarm.getAlarmId() == alarmId) {
                return alarm;
            }
        }
        return null;
    }
}
