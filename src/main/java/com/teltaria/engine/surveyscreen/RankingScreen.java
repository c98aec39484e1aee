/*
 * Ranking screen: the respondent orders items by moving them from an unselected source list into a
 * selected destination list that share one drag layout. onLoadContent reads the question's rules
 * and loads the items, shuffled when RandomOrder is on. An item with a matching flagged answer
 * goes into the selected list at its saved position; every other item goes into the unselected
 * list. onStartAsync saves the selected order as ratings 0, 1, 2 and so on, and unflags saved
 * answers for items now left unselected. When SelectableImages is on, onStartScreen starts a
 * background thread that loads thumbnails; clearViews and onPause stop it through the cancelled
 * flag.
 */
package com.teltaria.engine.surveyscreen;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

import com.teltaria.engine.widget.ranking.RankingDragLayout;
import com.teltaria.engine.widget.ranking.RankingItemHolder;
import com.teltaria.engine.widget.ranking.RankingItemView;
import com.teltaria.engine.widget.ranking.RankingListView;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyLog;
import app.data.ImageResource;
import app.data.PhotoListFacade;
import app.data.PhotoStorageFacade;
import app.data.RuleStore;
import app.dialog.DialogUtils;
import app.survey3.AnswerStore;
import app.survey3.ImageLoader;
import app.config.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Question2;
import survey.model.Response;
import survey.model.Sample;
import survey.model.SurveyEntry;

public class RankingScreen extends BaseSurveyScreenView {

    /**
     * Sorts holders by ascending saved position and is used to restore a saved ranking order.
     */
    public class RankingComparator implements Comparator<RankingItemHolder> {
        @Override
        public int compare(RankingItemHolder first, RankingItemHolder second) {
            return first.getPosition().compareTo(second.getPosition());
        }
    };

    private Attribute randomOrderQuestion;
    private Attribute minAnswersQuestion;
    private Attribute selectableImagesQuestion;
    private Attribute showLabelsQuestion;
    private ScrollView scrollView;
    private RankingDragLayout rankingDragLayout;
    private RankingListView selectedList;
    private RankingListView unselectedList;

    private List<RankingItemHolder> rankingItems;

    /**
     * Removing an item from the selected list moves it into the unselected list; returning true
     * accepts the move. Either list changing triggers revalidation.
     */
    private RankingListView.ListListener selectedListener = new RankingListView.ListListener() {
        @Override
        public void onListChanged(RankingListView list) {
            validateScreen();
        }

        @Override
        public boolean onItemRemoveRequested(RankingListView list, RankingItemView item) {
            unselectedList.addItemView(item);
            return true;
        }
    };

    /**
     * The mirror of selectedListener: an item removed from the unselected list moves into the
     * selected list.
     */
    private RankingListView.ListListener unselectedListener = new RankingListView.ListListener() {
        @Override
        public void onListChanged(RankingListView list) {
            validateScreen();
        }

        @Override
        public boolean onItemRemoveRequested(RankingListView list, RankingItemView item) {
            selectedList.addItemView(item);
            return true;
        }
    };

    private boolean thumbnailsPending = false;
    private boolean cancelled = false;
    /**
     * Runs off the UI thread. cancelled is checked before and after each image load, so clearViews
     * or onPause stops the loop at the next item.
     */
    private Runnable thumbnailLoader = new Runnable() {
        @Override
        public void run() {
            if (!thumbnailsPending) {
                return;
            }

            SurveyEntry survey = getSurvey();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenDensity = displayMetrics.densityDpi;
            for (RankingItemHolder holder : rankingItems) {
                if (cancelled) {
                    return;
                }
                Sample sample = holder.getItem();
                ImageResource thumbnail = null;
                try {
                    // Each thumbnail is loaded at 200 by 200 from the sample's note; a load
                    // failure is ignored and that item gets no image.
                    thumbnail = ImageLoader.getScaledImage(getContext(), survey, sample.getNote(), 200, 200);
                }
                catch (SurveyException cause) {
                }
                if (cancelled) {
                    return;
                }
                if (thumbnail != null) {
                    try {
                        holder.setScreenImage(thumbnail.getDrawable(screenDensity));
                    }
                    catch (SurveyException cause) {
                        // If the drawable cannot be made, the failure is logged and the resource
                        // released, and the item stays without an image.
                        SurveyLog.logSurveyException(RankingScreen.class, cause);
                        thumbnail.release();
                    }
                }
            }
            // Cleared only after a full pass; a cancelled run returns early and leaves the flag as
            // the canceller set it.
            thumbnailsPending = false;
        }
    };
    public RankingScreen(Context c, Question2 question, SurveyScreenHost screenHost) {
        super(c, question, screenHost);

        // Both layouts must contain the same view ids, because the lookups below do not depend on
        // which layout was chosen.
        if (DeviceUtils.isLargeScreen(c))
            setContentView(LayoutIds.screen_ranking_large);
        else
            setContentView(LayoutIds.screen_ranking);

        scrollView = (ScrollView) findViewById(ResourceIds.ranking_scroll_view);
        rankingDragLayout = (RankingDragLayout) findViewById(ResourceIds.ranking_drag_layout);
        // In a linked border layout, the drag layout scrolls the host's main scroll view instead
        // of this screen's own.
        if (isLinkedBorderLayout())
            rankingDragLayout.setRankingScrollView(getMainScrollView());
        else
            rankingDragLayout.setRankingScrollView(scrollView);
        unselectedList = (RankingListView)findViewById(ResourceIds.ranking_source_list);
        unselectedList.setRankingDragLayout(rankingDragLayout);
        unselectedList.setRankingDestStyle(false);
        // Positions are locked in the source list only; the destination list keeps reorderable
        // positions and shows a footer.
        unselectedList.setLockPositions(true);
        unselectedList.setOnRankingListListener(unselectedListener);
        selectedList = (RankingListView)findViewById(ResourceIds.ranking_dest_list);
        selectedList.setRankingDragLayout(rankingDragLayout);
        selectedList.setRankingDestStyle(true);
        selectedList.setOnRankingListListener(selectedListener);
        selectedList.setFooterVisible(true);
    }
    @Override
    protected void onPrepare() {
    }
    @Override
    protected boolean isValid() {
        // once ranking has started, every item has to be ranked
        if (selectedList.getItemCount() > 0)
            return unselectedList.getItemCount() <= 0;

        // Example: 2 selected and 1 unselected is invalid. With nothing selected, the screen is
        // valid unless a MinAnswers rule is above 0.
        return minAnswersQuestion == null || minAnswersQuestion.toInt(0) <= 0;
    }
    @Override
    protected void clearViews() {
        cancelled = true;
        thumbnailsPending = false;
    }
    @Override
    public void onHidden() {
        // The message appears only for a partial ranking; an empty or complete selected list shows
        // nothing.
        if (unselectedList.getItemCount() > 0 && selectedList.getItemCount() > 0) {
            DialogUtils.showMessage(getContext(), StringIds.ranking_incomplete_title, StringIds.ranking_incomplete_message);
        }
    }
    @Override
    protected void onRefresh() {
    }
    @Override
    protected void onPause() {
        cancelled = true;
        thumbnailsPending = false;
    }
    @Override
    protected void onLoadContent() throws SurveyException {

        Question2 question = getScreen();
        try {
            for (Attribute rule : RuleStore.listRules(getContext(), question)) {
                if (rule.getKind() == Attribute.AttributeKind.RandomOrder)
                    randomOrderQuestion = rule;
                else if (rule.getKind() == Attribute.AttributeKind.MinAnswers)
                    minAnswersQuestion = rule;
                else if (rule.getKind() == Attribute.AttributeKind.SelectableImages)
                    selectableImagesQuestion = rule;
                else if (rule.getKind() == Attribute.AttributeKind.ShowLabels)
                    showLabelsQuestion = rule;
            }
        }
        catch (SurveyException cause) {
            // If the rules fail to load, the screen returns without items and without raising an
            // error.
            return;
        }
        setScreenText(question.getLabel());
        setHeaderText(question.getDescription());
        setTextMaxHeightPercentage(50);
        if (minAnswersQuestion != null && minAnswersQuestion.toInt(0) > 0)
            showRequiredIndicators();

        Sample[] selects = PhotoStorageFacade.loadItems(getContext(), question);

        // Only a null item array is an error; an empty array loads an empty screen.
        if (selects == null)
            throw new SurveyException(ErrorCode.SURVEYSCREENLOADERROR, "Error in screen load. Select screen has no answers.");

        if (randomOrderQuestion != null && (randomOrderQuestion.toInt(0) == 1 || randomOrderQuestion.toBoolean())) {
            // Arrays.asList is backed by selects, so the shuffle reorders it in place; the loop
            // then copies that shuffled order into a new array.
            List<Sample> samples = Arrays.asList(selects);
            Collections.shuffle(samples, new Random());
            int newLength = samples.size();
            selects = new Sample[newLength];
            int i = 0;
            for (int j = 0; j < newLength; ++j) {
                selects[i++] = samples.get(j);
            }
        }

        Response response  = null;

        try {
            response = getResult(true);
        }
        catch (SurveyException cause) {
            throw cause;
        }

        if (response == null) {
            throw new SurveyException(ErrorCode.SURVEYSCREENLOADERROR, "Error in screen load. Screen has no result.");
        }

        Attachment[] answers = PhotoListFacade.listSorted(getContext(), response,null);

        List<RankingItemHolder> selectedItems = new ArrayList<>();
        rankingItems = new ArrayList<>();

        boolean fillImages = selectableImagesQuestion != null && selectableImagesQuestion.toBoolean();
        boolean hidePrompts = showLabelsQuestion != null && !showLabelsQuestion.toBoolean();

        int defaultPos = 0;
        for (Sample item : selects) {
            RankingItemHolder rankingItem = new RankingItemHolder(item, fillImages, hidePrompts);
            // The default position records the item's index after any shuffle.
            rankingItem.setDefaultPosition2(defaultPos);
            rankingItems.add(rankingItem);
            boolean found = false;
            if (answers != null && answers.length > 0) {
                for (int i = 0; i < answers.length; ++i) {
                    // Every flagged answer matching the item is applied; its description holds the
                    // saved rank, and an unparseable value is logged and treated as 0.
                    if (answers[i].matchesSample(item)) {
                        if (answers[i].isFlagged()) {
                            found = true;
                            int pos = 0;
                            try {
                                pos = Integer.valueOf(answers[i].getDescription());
                            }
                            catch (Exception cause) {
                                SurveyLog.logException(RankingScreen.class, cause);
                            }
                            rankingItem.setPosition(pos);
                            selectedItems.add(rankingItem);
                        }
                    }
                }
            }
            if (!found) {
                // item is not yet in answers
                unselectedList.addItem(rankingItem);
            }
            ++defaultPos;
        }

        if (!selectedItems.isEmpty()) {
            // Example: items A, B and C saved with descriptions 2, 0 and 1 are added to the
            // selected list in the order B, C, A.
            Collections.sort(selectedItems, new RankingComparator());
            for (RankingItemHolder rankingItem : selectedItems) {
                selectedList.addItem(rankingItem);
            }
            selectedItems.clear();
        }
        validateScreen();
    }
    @Override
    protected void onFocusGained() {
    }
    @Override
    protected void onStartAsync() throws SurveyException {
        Response response  = null;

        try {
            response = getResult(true);
        }
        catch (SurveyException cause) {
            throw cause;
        }

        if (response == null) {
            throw new SurveyException(ErrorCode.SURVEYTECHNICALERROR, "Error in screen save. Screen has no result.");
        }

        // listAll is used so that every answer for the response is available for matching,
        // unflagged ones included.
        Attachment[] answers = PhotoListFacade.listAll(getContext(), response);

        int listLength = 0;
        listLength = selectedList.getItemCount();

        // save selected items

        int rating = 0;
        RankingItemHolder rankingItem = null;
        Attachment answer = null;

        for (int i = 0; i < listLength; ++i) {
            answer = null;
            rankingItem = selectedList.getRankingItemAt(i);
            if (rankingItem == null) {
                continue;
            }
            if (answers != null && answers.length > 0) {
                for (int j = 0; j < answers.length; ++j) {
                    if (answers[j].matchesSample(rankingItem.getItem())) {
                        answer = answers[j];
                        break;
                    }
                }
            }
            if (answer == null) {
                setResultChanged(true);
                // An item with no answer gets a new flagged text answer holding its rating.
                AnswerStore.createTextAnswer(getContext(),response, null, rankingItem.getItem(), true, String.valueOf(rating));
            }
            else {
                // The stored rating is read back from the description; the answer is rewritten
                // only when the rank differs, otherwise just re-flagged if needed, so
                // setResultChanged is called only when something is written.
                int origRating = Integer.valueOf(answer.getDescription()).intValue();
                if (origRating != rating) {
                    setResultChanged(true);
                    AnswerStore.updateText(getContext(), answer, null, rankingItem.getItem(), true, String.valueOf(rating));
                }
                else {
                    if (!answer.isFlagged()) {
                        setResultChanged(true);
                        AnswerStore.updateFlag(getContext(), answer, true);
                    }
                }
            }
            rating++;
        }

        // delete unselected items that were saved earlier
        listLength = unselectedList.getItemCount();
        for (int i = 0; i < listLength; ++i) {
            answer = null;
            rankingItem = unselectedList.getRankingItemAt(i);
            if (rankingItem == null) {
                continue;
            }
            if (answers != null && answers.length > 0) {
                for (int j = 0; j < answers.length; ++j) {
                    if (answers[j].matchesSample(rankingItem.getItem())) {
                        answer = answers[j];
                        break;
                    }
                }
            }
            // Answers for items that are now unselected stay stored but are unflagged; an item
            // with no saved answer is skipped.
            if (answer != null && answer.isFlagged()) {
                setResultChanged(true);
                AnswerStore.updateFlag(getContext(), answer, false);
            }
        }
    }
    @Override
    protected void onStartScreen() {

        if (selectableImagesQuestion != null && selectableImagesQuestion.toBoolean()) {
            // Resetting cancelled lets the loader run again after an earlier pause or clear.
            thumbnailsPending = true;
            cancelled = false;
            new Thread(thumbnailLoader).start();
        }
    }
}
