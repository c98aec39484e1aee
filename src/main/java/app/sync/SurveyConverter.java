package app.sync;

import android.content.Context;

import app.data.BaselineStore;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.service.AnswerOption;
import app.service.QuestionGroup;
import app.store.TagDao;
import survey.model.Choice;
import survey.model.LogEntry;

/**
 * Turns a baseline fetched from the server into the device's own baseline and stores it: the baseline row
 * (BaselineStore) and one answer row (Choice) for each of its screen results, as the survey screens read them back
 * through app.data.ResultLoader (by screen identifier and loop iteration).
 */
public class SurveyConverter {

    private SurveyConverter() {
    }

    /**
     * @param baseline the baseline as the server sent it: id, identifier (title), name (description), survey id
     *                 (position) and screen results (items)
     * @return the stored baseline; a baseline with the same id stored earlier is replaced
     * @throws SurveyException when the server sent no baseline or the store fails
     */
    public static LogEntry convert(Context context, QuestionGroup baseline) throws SurveyException {
        if (baseline == null) {
            throw new SurveyException(ErrorCode.NETWORKCOMMUNICATIONERROR, "Server returned no baseline");
        }

        // a baseline downloaded again replaces the stored one (its answers go with it)
        BaselineStore.deleteById(context, baseline.getId());

        LogEntry entry = new LogEntry();
        entry.setUserId(baseline.getId());
        entry.setName(nonNull(baseline.getTitle()));
        entry.setDetails(nonNull(baseline.getDescription()));
        entry.setDuration(baseline.getPosition());
        entry.setUploaded(false);
        BaselineStore.insert(context, entry);

        try {
            if (baseline.getItems() != null) {
                for (AnswerOption item : baseline.getItems()) {
                    Choice answer = new Choice(entry);
                    answer.setCode(nonNull(item.getLabel()));     // screen identifier
                    answer.setLabel(item.getKey());               // question identifier
                    answer.setValue(item.getImageUrl());          // answer identifier
                    answer.setHint(item.getValue());              // answer text
                    answer.setSortOrder(item.getPosition());      // loop iteration
                    TagDao.saveTag(context, answer);
                }
            }
        }
        catch (RuntimeException e) {
            BaselineStore.deleteBaseline(context, entry);
            throw (e instanceof SurveyException) ? (SurveyException) e : new SurveyException(ErrorCode.DATABASEWRITEERROR, e);
        }

        SurveyLog.logInfo(SurveyConverter.class, "Stored baseline " + baseline.getId() + " [" + entry.getName() + "] with "
                + (baseline.getItems() == null ? 0 : baseline.getItems().size()) + " answers");
        return entry;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
