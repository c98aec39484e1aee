package app.download;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltaria.engine.net.service.model.json.LinkedDropDownItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.AssetRepository;
import app.data.ClassDao;
import app.data.ItemDao;
import app.data.ItemStore;
import app.data.PhotoStorageFacade;
import app.data.ResourceDao;
import app.data.RuleStore;
import app.data.StatementBinder;
import app.data.SurveyLoader;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.service.Choice;
import app.service.Question;
import app.service.QuestionItem;
import app.service.SurveyDetails;
import app.service.SurveyOption;
import app.service.TagList;
import app.store.JoinedTable;
import app.store.PageTable2;
import app.store.PathTable;
import app.store.SessionTable;
import survey.model.Alert;
import survey.model.Callback;
import survey.model.Group;
import survey.model.Question2;
import survey.model.QuestionTypeLookup;
import survey.model.Rule;
import survey.model.Session;
import survey.model.SurveyEntry;

/**
 * Imports a downloaded survey definition (SurveyDetails: the V5 SurveyDefinition or the V2 SurveyWrapper) into the
 * local database: the survey row, its options, its screens with their options, questions, answers and drop-down
 * items, its select lists and the rules (alerts with their condition groups and conditions) of its flow.
 * <p>
 * The survey is stored as Incomplete: the caller downloads the media that the survey names (survey logo in the
 * entry's name, screen images in the screens' format, answer images in the answers' note, image settings, videos)
 * and then marks it Available.
 */
public class SurveyDownloader {

    private SurveyDownloader() {
    }

    /**
     * Stores the survey definition, replacing a stored survey with the same id. When the import fails, what was
     * stored of the survey is removed again.
     *
     * @return the stored survey (its row id in the server id, its own id in the start time)
     */
    public static SurveyEntry download(Context context, SurveyDetails details) throws SurveyException {
        if (SurveyLoader.removeById(context, details.getId())) {
            SurveyLog.logInfo(SurveyDownloader.class, "Replacing stored survey " + details.getId());
        }

        SurveyEntry entry = toEntry(details);
        SurveyLoader.saveEntry(context, entry);
        try {
            saveOptions(context, entry, details.getMetadata());
            saveScreens(context, entry, details.getSurveyItems());
            saveSelectLists(context, entry, details.getTagGroups());
            saveRules(context, entry, details.getQuestions());
        } catch (SurveyException e) {
            SurveyLoader.deleteSurvey(context, entry);
            throw e;
        } catch (RuntimeException e) {
            SurveyLoader.deleteSurvey(context, entry);
            throw new SurveyException(ErrorCode.DATABASEWRITEERROR, e);
        }

        SurveyLog.logInfo(SurveyDownloader.class, "Stored survey " + entry.getStartTime() + " version "
                + entry.getEndTime() + " [" + entry.getTitle() + "]");
        return entry;
    }

    /** The survey row, with the same fields the legacy survey table kept (see app.db.SurveyLoader.loadSurveys). */
    private static SurveyEntry toEntry(SurveyDetails details) {
        SurveyEntry entry = new SurveyEntry();
        entry.setStartTime(details.getId());
        entry.setTitle(details.getName());
        entry.setEndTime(details.getSurveyId());            // survey version
        entry.setLastModified(details.getUpdatedAt());      // first screen id
        entry.setEnabled(details.isDraft());                // survey is purchased
        entry.setRequired(details.isAnonymous());           // demo survey
        entry.setVisible(details.isActive());               // kiosk mode (idle timeout)
        entry.setPageCount(details.getVersion());           // idle timeout: inactivity seconds
        entry.setQuestionCount(details.getPageCount());     // idle timeout: warning seconds
        entry.setLocked(details.isLocked());                // idle timeout: device may override
        entry.setArchived(details.isPublished());           // idle timeout: save partial results
        entry.setName(details.getUrl());                    // logo image
        entry.setSubtitle(details.getSlug());               // DSUS endpoint (V2)
        entry.setUrl(details.getLanguage());                // DSUS api key (V2)
        entry.setVersion(details.getTimeLimit());           // DSUS api version (V2)
        entry.setChecksum(details.getDescription());        // survey data (V2)
        entry.setPath(details.getTitle());                  // "prefix_folder/..." tag of the survey (V2)
        entry.setStatus(SurveyEntry.Status.Incomplete);
        return entry;
    }

    private static void saveOptions(Context context, SurveyEntry entry, Map<String, String> options) throws SurveyException {
        if (options == null || options.isEmpty()) {
            return;
        }
        AssetRepository.Binder batch = AssetRepository.newBatch();
        batch.onAttach(context);
        try {
            for (Map.Entry<String, String> option : options.entrySet()) {
                if (option.getKey() != null) {
                    batch.bindInsert(entry, option.getKey(), nonNull(option.getValue()));
                }
            }
        } finally {
            close(batch);
        }
    }

    /** A stored screen with the definition it was made from. */
    private static class StoredScreen {
        final Question2 screen;
        final QuestionItem item;

        StoredScreen(Question2 screen, QuestionItem item) {
            this.screen = screen;
            this.item = item;
        }
    }

    /**
     * Stores the screens (the sub-screens after their parent) first, as their options, questions, answers and
     * drop-down items refer to the screens' row ids; then those in one batch each.
     */
    private static void saveScreens(Context context, SurveyEntry entry, List<QuestionItem> items) throws SurveyException {
        List<StoredScreen> screens = new ArrayList<>();
        addScreens(context, entry, null, items, findLoopScreens(items), screens);
        if (screens.isEmpty()) {
            return;
        }

        RuleStore.RuleCallback options = RuleStore.newBatch();
        options.onAttach(context);
        try {
            for (StoredScreen stored : screens) {
                Map<String, String> extras = stored.item.getExtras();
                if (extras == null) {
                    continue;
                }
                for (Map.Entry<String, String> option : extras.entrySet()) {
                    if (option.getKey() != null) {
                        options.onRule(stored.screen, option.getKey(), nonNull(option.getValue()));
                    }
                }
            }
        } finally {
            close(options);
        }

        ClassDao.ClassCallback questions = ClassDao.newBatch();
        questions.onAttach(context);
        try {
            for (StoredScreen stored : screens) {
                List<Choice> choices = stored.item.getChoices();
                if (choices == null) {
                    continue;
                }
                for (Choice question : choices) {
                    questions.onTag(stored.screen, question.getId(), nonNull(question.getText()), question.getKey(),
                            question.getLabel());
                }
            }
        } finally {
            close(questions);
        }

        PhotoStorageFacade.ItemCallback answers = PhotoStorageFacade.newCallback();
        answers.onAttach(context);
        try {
            for (StoredScreen stored : screens) {
                List<SurveyOption> options2 = stored.item.getOptions();
                if (options2 == null) {
                    continue;
                }
                for (SurveyOption answer : options2) {
                    // title = answer text, note = answer image, group id = screen the answer branches to
                    answers.onItemReady(stored.screen, answer.getId(), answer.getOrder(), nonNull(answer.getText()),
                            answer.getCode(), nullIfZero(answer.getScore()), answer.getLabel(), answer.getValue(),
                            answer.getWeight());
                }
            }
        } finally {
            close(answers);
        }

        StatementBinder.Binder paths = new PathTable.Inserter();
        paths.onAttach(context);
        try {
            for (StoredScreen stored : screens) {
                for (String item : listItems(stored.item.getFormat())) {
                    paths.bindInsert(stored.screen, item);
                }
            }
        } finally {
            close(paths);
        }
    }

    private static void addScreens(Context context, SurveyEntry entry, Question2 parent, List<QuestionItem> items,
                                   Map<Long, Long> loops, List<StoredScreen> screens) throws SurveyException {
        if (items == null) {
            return;
        }
        for (QuestionItem item : items) {
            Question2 screen = toScreen(entry, parent, item);
            if (screen.getRangeStart() == null) {
                screen.setRangeStart(loops.get(item.getId()));
            }
            JoinedTable.save(context, screen);
            screens.add(new StoredScreen(screen, item));
            addScreens(context, entry, screen, item.getSubQuestions(), loops, screens);
        }
    }

    /**
     * The loop container of each screen inside a loop, for a definition that does not name it (V5): the screens
     * that the container's next-screen chain passes through until it comes back to the container.
     */
    private static Map<Long, Long> findLoopScreens(List<QuestionItem> items) {
        Map<Long, Long> loops = new HashMap<>();
        if (items == null) {
            return loops;
        }
        Map<Long, QuestionItem> byId = new HashMap<>();
        for (QuestionItem item : items) {
            byId.put(item.getId(), item);
        }
        for (QuestionItem container : items) {
            if (QuestionTypeLookup.fromName(container.getIconUrl()) != Question2.QuestionType.LoopContainer) {
                continue;
            }
            List<Long> chain = new ArrayList<>();
            QuestionItem next = byId.get(container.getMaxAnswers());
            while (next != null && next != container && !chain.contains(next.getId())) {
                chain.add(next.getId());
                next = byId.get(next.getMaxAnswers());
            }
            if (next == container) {
                for (Long id : chain) {
                    loops.put(id, container.getId());
                }
            }
        }
        return loops;
    }

    /** A screen, with the same fields the legacy screen table kept (see app.db.SurveyLoader.loadScreens). */
    private static Question2 toScreen(SurveyEntry entry, Question2 parent, QuestionItem item) {
        Question2 screen = parent == null ? new Question2(entry) : new Question2(entry, parent);
        screen.setPageId(item.getId());
        screen.setOrder(item.getMaxAnswers());              // next screen id, 0 at the end
        screen.setText(item.getIconUrl());                  // screen type ref code
        screen.setLabel(item.getText());
        screen.setDescription(item.getValidationMessage()); // instruction
        screen.setRequired(item.isRequired());              // next screen is linked
        screen.setMinValue(item.getCreatedAt());            // question number
        screen.setMaxValue(nullIfZero(item.getSortOrder())); // default flow target
        screen.setFormat(item.getHint());                   // information image
        screen.setTitle(item.getSubtitle());                // custom identifier, the code of baseline answers
        screen.setCaption(item.getCode());                  // custom attribute
        screen.setHint(item.getPlaceholder());              // short name
        screen.setPlaceholder(item.getFormat());            // select list data (linked drop-down items, JSON)
        screen.setLimit(item.getUpdatedAt());               // loop controller screen (gives the loop count)
        screen.setRangeStart(item.getDeadline());           // loop container that holds the screen
        return screen;
    }

    /**
     * The drop-down items of a screen's select list data: the values of the top level of a linked drop-down
     * list (JSON), else one item per line.
     */
    private static List<String> listItems(String data) {
        List<String> items = new ArrayList<>();
        if (data == null || data.trim().length() == 0) {
            return items;
        }
        if (data.trim().startsWith("[")) {
            try {
                List<LinkedDropDownItem> tree = new GsonBuilder().create().fromJson(data,
                        new TypeToken<List<LinkedDropDownItem>>() {
                        }.getType());
                if (tree != null) {
                    for (LinkedDropDownItem item : tree) {
                        if (item != null && item.value != null) {
                            items.add(item.value);
                        }
                    }
                }
                return items;
            } catch (JsonParseException e) {
                SurveyLog.logError(SurveyDownloader.class, "Select list data is not a linked list: " + e.getMessage());
            }
        }
        for (String line : data.split("\r?\n")) {
            if (line.trim().length() > 0) {
                items.add(line.trim());
            }
        }
        return items;
    }

    private static void saveSelectLists(Context context, SurveyEntry entry, List<TagList> lists) throws SurveyException {
        if (lists == null) {
            return;
        }
        for (TagList list : lists) {
            // the list's row id is needed by its items
            Session session = new Session(entry);
            session.setSessionId(list.getId());
            session.setEndTime(list.getCount());            // list version
            session.setToken(nonNull(list.getName()));
            SessionTable.save(context, session);

            List<String> names = list.getTags();
            if (names == null || names.isEmpty()) {
                continue;
            }
            ResourceDao.ResourceCallback batch = ResourceDao.newBatch();
            batch.onAttach(context);
            try {
                for (int index = 0; index < names.size(); index++) {
                    batch.onResource(session, index, nonNull(names.get(index)));
                }
            } finally {
                close(batch);
            }
        }
    }

    /**
     * The rules of the survey (V2; a V5 survey gives its flow in the screens and answers): one alert per rule on
     * the screen it targets, its condition set tree as condition groups, each condition as a rule row.
     */
    private static void saveRules(Context context, SurveyEntry entry, List<Question> rules) throws SurveyException {
        if (rules == null) {
            return;
        }
        for (Question rule : rules) {
            Alert alert = new Alert(rule.getId(), entry);
            alert.setYesId(rule.getMaxValue());             // screen the rule applies to
            alert.setNoId(rule.getMinValue());              // question (row) the rule shows or hides
            alert.setEndId(rule.getDefaultValue());         // answer the rule shows or hides
            alert.setModeCode(rule.getSortIndex());         // action: show, hide, message box, warning, stop
            alert.setTitle(nonNull(rule.getLabel()));
            alert.setMessage(nonNull(rule.getHint()));
            alert.setDelay(rule.getOrder());                // evaluation order
            PageTable2.insert(context, alert);

            if (rule.getQuestionType() != null) {
                saveGroup(context, alert, null, rule.getQuestionType());
            }
        }
    }

    private static void saveGroup(Context context, Alert alert, Group parent, Question.OptionNode set) throws SurveyException {
        Group group = parent == null ? new Group(set.getId(), alert) : new Group(set.getId(), parent, alert);
        group.setConnectorCode(set.getCount());             // AND / OR
        ItemStore.store(context, group);

        if (set.getConstraints() != null) {
            for (Question.OptionConstraints condition : set.getConstraints()) {
                Long answerId = condition.getMax();
                Rule item = new Rule(answerId == null ? 0L : answerId, group, condition.getStep(), alert);
                item.setOperatorCode(condition.getDigits());  // comparator
                item.setValue(nonNull(condition.getValue()));
                item.setMinValue(toNumber(condition.getValue()));
                item.setMaxValue(toNumber(condition.getKey()));
                item.setLabel(condition.getMin() == null ? null : String.valueOf(condition.getMin())); // question id
                item.setInverted(Boolean.TRUE.equals(condition.isVisible())); // bounds included
                item.setEnabled(condition.isRequired());      // negated
                ItemDao.save(context, item);
            }
        }
        if (set.getChildren() != null) {
            for (Question.OptionNode child : set.getChildren()) {
                saveGroup(context, alert, group, child);
            }
        }
    }

    /** Commits the batch's open transaction, if any, and releases its database. */
    private static void close(Callback batch) {
        batch.onStart();
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static Long nullIfZero(Long value) {
        return value == null || value == 0L ? null : value;
    }

    private static Long toNumber(String value) {
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            try {
                return Math.round(Double.parseDouble(value.trim()));
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }
}
