package com.teltaria.engine.surveyscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import com.teltaria.engine.activity.SurveyHost;
import com.teltaria.engine.net.service.model.json.LinkedDropDownItem;
import com.teltaria.engine.widget.SurveyEngineButton;
import com.teltaria.engine.widget.ThemedAnswerTextView;
import com.teltaria.engine.widget.ThemedEditText;
import app.data.PhotoListFacade;
import app.data.PhotoStorageFacade;
import app.data.RuleStore;
import com.google.gson.GsonBuilder;
import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Question2;
import survey.model.Response;
import survey.model.Sample;
import app.survey3.AnswerStore;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that picks values from a hierarchy of linked dropdowns.
 * Each level of the hierarchy is shown as a row with a label for the
 * question and a value field; values are chosen in an overlay list
 * with a search box.
 */
public class LinkedDropDownScreen extends BaseSurveyScreenView {

    /** overlays elements */

    // holds all the content of the overlay
    private View overlayView;

    // container linearlayout for the overlay elements
    private LinearLayout overlayContainer;

    // overlay active row label
    private ThemedAnswerTextView overlayTitle;

    // search box, also shows the selected item
    private ThemedEditText searchBox;

    // list in the overlay
    private ListView itemList;

    // small icon in the content of the overlay
    private ImageView overlayIcon;

    // confirm button
    private SurveyEngineButton confirmButton;

    // cancel button
    private SurveyEngineButton cancelButton;

    // clear text button
    private ImageView clearButton;

    // list adapter for the overlay
    private DropDownAdapter overlayAdapter = null;

    // selected value in the overlay
    private LinkedDropDownItem selectedItem = null;

    // consider if list is visble
    private boolean listVisible = true;

    // filters the list while typing and shows the keyboard with the overlay
    private boolean filterEnabled = true;

    // current row with dropdown being made active.
    private int activeIndex = 0;

    /**
     * listens to rowclick where a dropdown need to be chosen.
     * it calls the showDropdown function
     */
    private AnswerRow.RowClickListener rowClickListener = new AnswerRow.RowClickListener() {

        /***
         * on row click shows the dropdown (overlay)
         * @param index
         */
        public void onRowClick(int index) {
            // fill in the overlay content
            setupOverlay(index);
            // render active overlay
            showOverlay();
        }
    };

    // is the overlay showing ?
    private boolean overlayShown = false;

    /**
     * rows artifacts
     */
    // the hierarchy search widgets
    private List<AnswerRow> answerRows;
    // list of all items options for the first row
    private List<LinkedDropDownItem> rootItems;

    // minimum answers rule of the screen, if any
    private Attribute minAnswers;

    // is the matching for entries an word match (after word spaces) or full single word
    private Boolean matchAnyWord = false;

    /**
     * create the view that will drive the linked dropdown screen
     *
     * @param context application context
     * @param screen  screen data
     * @param host    host of the screens (activity)
     */
    public LinkedDropDownScreen(Context context, Question2 screen, SurveyScreenHost host) {
        // call the parent builder
        // create the this screen with back button enabled
        super(context, screen, host, true);

        // LOAD THE UI for this screen
        setContentView(LayoutIds.linkedDropDownScreen);

        // assembles   all the rows
        answerRows = new ArrayList<AnswerRow>();

        // The index given to each row must equal its position in answerRows, because row clicks
        // are resolved with answerRows.get(index).
        answerRows.add(new AnswerRow(0, (ThemedAnswerTextView) findViewById(ResourceIds.rowTitle1),
                (LinearLayout) this.findViewById(ResourceIds.rowContainer1),
                (ThemedEditText) this.findViewById(ResourceIds.rowValue1),
                (ImageView) this.findViewById(ResourceIds.rowIcon1), rowClickListener));

        answerRows.add(new AnswerRow(1, (ThemedAnswerTextView) findViewById(ResourceIds.rowTitle2),
                (LinearLayout) this.findViewById(ResourceIds.rowContainer2),
                (ThemedEditText) this.findViewById(ResourceIds.rowValue2),
                (ImageView) this.findViewById(ResourceIds.rowIcon2), rowClickListener));

        answerRows.add(new AnswerRow(2, (ThemedAnswerTextView) findViewById(ResourceIds.rowTitle3),
                (LinearLayout) this.findViewById(ResourceIds.rowContainer3),
                (ThemedEditText) this.findViewById(ResourceIds.rowValue3),
                (ImageView) this.findViewById(ResourceIds.rowIcon3), rowClickListener));

        answerRows.add(new AnswerRow(3, (ThemedAnswerTextView) findViewById(ResourceIds.rowTitle4),
                (LinearLayout) this.findViewById(ResourceIds.rowContainer4),
                (ThemedEditText) this.findViewById(ResourceIds.rowValue4),
                (ImageView) this.findViewById(ResourceIds.rowIcon4), rowClickListener));

        answerRows.add(new AnswerRow(4, (ThemedAnswerTextView) findViewById(ResourceIds.rowTitle5),
                (LinearLayout) this.findViewById(ResourceIds.rowContainer5),
                (ThemedEditText) this.findViewById(ResourceIds.rowValue5),
                (ImageView) this.findViewById(ResourceIds.rowIcon5), rowClickListener));

        // setup Overlay top container
        this.overlayView = getLayoutInflater().inflate(LayoutIds.linkedDropDownOverlay, null);
        overlayContainer = (LinearLayout) overlayView.findViewById(ResourceIds.overlayContainer);

        // title of the overlay
        overlayTitle = (ThemedAnswerTextView) overlayView.findViewById(ResourceIds.overlayTitle);
        overlayTitle.setVisibility(View.VISIBLE);

        // selected item value field
        searchBox = (ThemedEditText) overlayView.findViewById(ResourceIds.overlaySearch);

        // entries options list
        itemList = (ListView) overlayView.findViewById(ResourceIds.overlayList);

        // find references to views of interest
        overlayIcon = (ImageView) overlayView.findViewById(ResourceIds.overlayIcon);

        // clear text element and click lister
        clearButton = (ImageView) overlayView.findViewById(ResourceIds.overlayClear);
        clearButton.setOnClickListener(clearClickListener);

        // confirm button
        confirmButton = (SurveyEngineButton) overlayView.findViewById(ResourceIds.overlayConfirm);
        confirmButton.setOnClickListener(confirmClickListener);

        // cancel button
        cancelButton = (SurveyEngineButton) overlayView.findViewById(ResourceIds.overlayCancel);
        cancelButton.setOnClickListener(cancelClickListener);

        //  handles key stroke updates to dropdown
        searchBox.addTextChangedListener(textWatcher);
        // on focus, activate the editbox style
        searchBox.setOnFocusChangeListener(focusListener);

        itemList.setOnItemClickListener(itemClickListener);
        // The scrollbar stays visible so a long pick list shows that it scrolls.
        itemList.setScrollbarFadingEnabled(false);      // turn off scrollbar feature
        itemList.setDivider(null);
        itemList.setDividerHeight(0);
        itemList.setVerticalFadingEdgeEnabled(false);

        // set label for the search box
        searchBox.setHint(StringIds.searchHint);
    }

    // returns the item of the list with matching value
    private LinkedDropDownItem findItemByValue(List<LinkedDropDownItem> list, String content) {
        // The comparison is exact and case sensitive, unlike the adapter lookups. The first match
        // wins, and null is returned when nothing matches.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).value.compareTo(content) == 0) {
                return list.get(i);
            }
        }
        return null;
    }

    // hides the dropdown and cleanup global flags and backpress handlers
    private void hideOverlay() {
        // overlay is not visible
        if (!overlayShown) return;

        // The keyboard was only shown when filterEnabled was set, so it is only hidden under the
        // same flag.
        if (filterEnabled) {
            onInputHidden();
        }

        // pass null params to turn any existing overlay off
        dispatchViewEvent(null, null);
        // the overlay is no longer active
        overlayShown = false;

    }

    /**
     * hide the pick list
     */
    private void hideList() {
        if (listVisible) {
            listVisible = false;
            itemList.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * shows the dropdown for entry selection in a hierarchical option
     */
    private void showOverlay() {
        // overlay is already active
        if (overlayShown) return;

        // hide it while we manipulate the content
        overlayView.setVisibility(View.INVISIBLE);
        // Clearing the text fires the text watcher. That disables confirm, shows the list, and
        // runs the filter with an empty string, which restores the full item list.
        searchBox.setText("");
        confirmButton.setEnabled(false);
        selectedItem = null;
        showList();
        // pass the overlay content to main activity
        dispatchViewEvent(overlayView, backPressListener);
        // the overlay is active from here on
        overlayShown = true;
        overlayView.postInvalidate();

        // shows the overlay once the ui had a chance to refresh itself
        overlayView.post(new Runnable() {
            @Override
            public void run() {
                // show the overlay again
                overlayView.setVisibility(View.VISIBLE);
                // The keyboard is only requested when filtering is on. hideOverlay pairs this with
                // onInputHidden under the same flag.
                if (filterEnabled) {
                    showKeyboard(searchBox);
                }
            }
        });
    }

    /**
     * shows the pick list
     */
    private void showList() {
        if (!listVisible) {
            listVisible = true;
            itemList.setVisibility(View.VISIBLE);
        }
    }


    /**
     * assign selected value to the correlated answer column
     */
    private void propagateSelections() {

        // Set once the first row without a selection is met. That row stays clickable, and every
        // row after it is cleared and disabled. Example: row 0 selected, row 1 empty, row 2 still
        // holding an older pick. Row 0 shows its value, row 1 is blank and active, and row 2 is
        // blank and inactive. Only the displayed text is cleared here; selectedItem is left as it
        // is.
        boolean imsolo = false;

        // loops rows looking for empty values to fill out
        for (int i = 0; i < answerRows.size(); i++) {
            AnswerRow row = answerRows.get(i);
            // row is not being rendered, stop here
            if (row.answer == null) return;
            // no empty row so far and this row has a selection
            if (!imsolo && row.selectedItem != null) {
                row.setValue(row.selectedItem.value);
                row.setActive(true);
            } else {
                // clears out this and subsequent fields
                row.setValue("");
                // only the first empty row can be picked
                if (i > 0 && imsolo == true) {
                    row.setActive(false);
                } else {
                    row.setActive(true);
                }
                imsolo = true;
            }
        }
    }

    /******
     * screen handling methods
     */

    /**
     * with a min answers rule, every shown row needs a selection
     * until an item without sub items is chosen
     */
    @Override
    protected boolean isValid() {
        // screen is at default valid state
        boolean isValid = true;

        // without a positive min answers rule the screen is always valid
        if (minAnswers == null || minAnswers.toInt(0) <= 0) {
            return isValid;
        }

        // Each shown row needs a selection until an item without sub items is chosen. Example:
        // with a positive rule, row 0 holding a leaf item is valid, while row 0 with sub items and
        // row 1 empty is invalid.
        for (int i = 0; i < answerRows.size(); i++) {
            // row is not in use
            if (answerRows.get(i).answer == null) break;
            // checks the status of the chosen column
            if (answerRows.get(i).selectedItem == null) {
                isValid = false;
                break;
            }
            // the chosen item has no sub items, the rows below need no value
            if (answerRows.get(i).selectedItem.items == null || answerRows.get(i).selectedItem.items.size() == 0) {
                break;
            }
        }
        // return the current tests
        return isValid;
    }

    /**
     * loads the screen data,
     */
    @Override
    protected void onLoadContent() throws SurveyException {

        // gets list of supported rules for the question
        Question2 screen = this.getScreen();
        try {
            // If the rules cannot be read, the method returns with all rows still hidden and no
            // answers loaded.
            Attribute[] attributes = RuleStore.listRules(getContext(), screen);

            for (Attribute attribute : attributes) {
                // we found the minChoices rule
                if (attribute.getKind() == Attribute.AttributeKind.MinAnswers) {
                    // remember we have this rule
                    minAnswers = attribute;
                }
            }
        } catch (SurveyException e) {
            // rules could not be read, the screen is not loaded
            return;
        }

        // limits the height of the screen title
        setTextMaxHeightPercentage(40);
        // draws the screen Title
        setScreenText(screen.getLabel());

        // retrieve the answer options for this screen
        Sample[] answers = PhotoStorageFacade.loadItems(getContext(), screen);
        if (answers == null)
            throw new SurveyException(
                    ErrorCode.SURVEYSCREENLOADERROR,
                    "Error in screen load. Select screen has no answers."
            );
        // find the current Result for this screen
        Response result = getResult(true);
        // result is not found
        if (result == null)
            throw new SurveyException(
                    ErrorCode.SURVEYSCREENLOADERROR,
                    "Error in screen load. Screen has no result."
            );

        // get all the proposed photos for the result
        Attachment[] proposedFiles = PhotoListFacade.listSorted(getContext(), result, null);

        // grab all the root initialization data
        rootItems = new GsonBuilder().create().fromJson(screen.getPlaceholder(),
                new TypeToken<List<LinkedDropDownItem>>() {
                }.getType());

        // loads the first question in the hierarchical item list.
        if (answers.length > 0) {
            answerRows.get(0).setRowVisibility(View.VISIBLE);
            answerRows.get(0).setTitle(answers[0].getTitle());
            answerRows.get(0).setActive(true);
            answerRows.get(0).answer = answers[0];

            // finds it index on the resulting these primary key for this answer
            for (int j = 0; j < proposedFiles.length; j++) {

                if (proposedFiles[j].matchesSample(answers[0])) {
                    // find the item in the list that is flagged
                    if (proposedFiles[j].isFlagged()) {
                        answerRows.get(0).selectedItem = findItemByValue(rootItems, proposedFiles[j].getDescription());
                        // triggers it to be rendered
                        if (answerRows.get(0).selectedItem != null) {
                            answerRows.get(0).setValue(answerRows.get(0).selectedItem.value);
                        }
                    }
                }
            }
        }

        // now renders the answers that have content
        if (answers.length > 1) {
            answerRows.get(1).setRowVisibility(View.VISIBLE);
            answerRows.get(1).setTitle(answers[1].getTitle());
            answerRows.get(1).answer = answers[1];

            // if no item selected in the previous fields we lock the field
            if (answerRows.get(0).selectedItem != null) {
                for (int j = 0; j < proposedFiles.length; j++) {

                    if (proposedFiles[j].matchesSample(answers[1])) {

                        // find the item in the previous  list that is flagged
                        if (proposedFiles[j].isFlagged()) {
                            answerRows.get(1).selectedItem = findItemByValue(answerRows.get(0).selectedItem.items, proposedFiles[j].getDescription());
                            // triggers it to be rendered
                            if (answerRows.get(1).selectedItem != null) {
                                answerRows.get(1).setValue(answerRows.get(1).selectedItem.value);
                            }
                        }
                    }
                }
                answerRows.get(1).setActive(true);
            }
        }

        if (answers.length > 2) {
            answerRows.get(2).setRowVisibility(View.VISIBLE);
            answerRows.get(2).setTitle(answers[2].getTitle());
            answerRows.get(2).answer = answers[2];

            // if no item selected in the previous fields we lock the field
            if (answerRows.get(1).selectedItem != null) {
                for (int j = 0; j < proposedFiles.length; j++) {

                    if (proposedFiles[j].matchesSample(answers[2])) {

                        // find the item in the previous  list that is flagged
                        if (proposedFiles[j].isFlagged()) {
                            answerRows.get(2).selectedItem = findItemByValue(answerRows.get(1).selectedItem.items, proposedFiles[j].getDescription());
                            // triggers it to be rendered
                            if (answerRows.get(2).selectedItem != null) {
                                answerRows.get(2).setValue(answerRows.get(2).selectedItem.value);
                            }
                        }
                    }
                }
                answerRows.get(2).setActive(true);
            }
        }

        if (answers.length > 3) {
            answerRows.get(3).setRowVisibility(View.VISIBLE);
            answerRows.get(3).setTitle(answers[3].getTitle());
            answerRows.get(3).answer = answers[3];

            // if no item selected in the previous fields we lock the field
            if (answerRows.get(2).selectedItem != null) {
                for (int j = 0; j < proposedFiles.length; j++) {

                    if (proposedFiles[j].matchesSample(answers[3])) {

                        // find the item in the previous  list that is flagged
                        if (proposedFiles[j].isFlagged()) {
                            answerRows.get(3).selectedItem = findItemByValue(answerRows.get(2).selectedItem.items, proposedFiles[j].getDescription());
                            // triggers it to be rendered
                            if (answerRows.get(3).selectedItem != null) {
                                answerRows.get(3).setValue(answerRows.get(3).selectedItem.value);
                            }
                        }
                    }
                }
                answerRows.get(3).setActive(true);
            }
        }

        if (answers.length > 4) {
            answerRows.get(4).setRowVisibility(View.VISIBLE);
            answerRows.get(4).setTitle(answers[4].getTitle());
            answerRows.get(4).answer = answers[4];

            // if no item selected in the previous fields we lock the field
            if (answerRows.get(3).selectedItem != null) {
                for (int j = 0; j < proposedFiles.length; j++) {

                    if (proposedFiles[j].matchesSample(answers[4])) {

                        // find the item in the previous  list that is flagged
                        if (proposedFiles[j].isFlagged()) {
                            answerRows.get(4).selectedItem = findItemByValue(answerRows.get(3).selectedItem.items, proposedFiles[j].getDescription());
                            // triggers it to be rendered
                            if (answerRows.get(4).selectedItem != null) {
                                answerRows.get(4).setValue(answerRows.get(4).selectedItem.value);
                            }
                        }
                    }
                }
                answerRows.get(4).setActive(true);
            }
        }
    }

    /**
     * saves the selected entries.
     */
    @Override
    protected void onStartAsync() throws SurveyException {

        // validates the screen first, nothing is stored for an invalid screen
        if (!validateScreen()) {
            return;
        }

        // find the current result for this screen
        Response result = getResult(true);
        // result is not found
        if (result == null)
            throw new SurveyException(
                    ErrorCode.SURVEYTECHNICALERROR,
                    "Error in screen save. Screen has no result."
            );

        Attachment proposedFile = null;

        // get all the proposed documents for the result
        Attachment[] proposedFiles = PhotoListFacade.listSorted(getContext(), result, null);

        // iterate the option rows of the dropdown to determine which needs saving
        for (int i = 0; i < answerRows.size(); i++) {

            AnswerRow row = answerRows.get(i);
            // we finished all non empty answer rows, break.
            if (row.answer == null) break;

            if (proposedFiles != null && proposedFiles.length > 0) {
                // Reset for every row, so an attachment found for one row is never written for the
                // next.
                proposedFile = null;   // default value
                // finds it index on the resulting these primary key for this answer
                for (int j = 0; j < proposedFiles.length; j++) {

                    if (proposedFiles[j].matchesSample(row.answer)) {

                        proposedFile = proposedFiles[j];
                        break;
                    }
                }
            } else {
                proposedFile = null;  // default value
            }

            // no proposed file for this answer
            if (proposedFile == null) {

                // creates a new entry for this answer
                AnswerStore.createTextAnswer(getContext(), result, null, row.answer, row.hasSelection(), row.getValue());

            } else {
                // udpate the proposed file for this answer.
                AnswerStore.updateText(getContext(), proposedFile, null, row.answer, row.hasSelection(), row.getValue());

            }
        }
    }

    /**
     * clears all resources in the screen
     */
    @Override
    protected void clearViews() {
    }

    /**
     * called by the parent container to prepare this screen for life
     */
    @Override
    protected void onPrepare() {
    }

    @Override
    protected void onPause() {
    }

    @Override
    protected void onRefresh() {
    }

    @Override
    protected void onStartScreen() {
    }

    @Override
    protected void onFocusGained() {
        // host screen is gaining focus
    }


    /******
     * Listeners for user interactions
     */

    /**
     * listenst to back button to hide the overlay
     */
    SurveyHost.NavigationCallback backPressListener = new SurveyHost.NavigationCallback() {
        public void onNavigate(SurveyHost.NavigationAction action) {
            if (action == SurveyHost.NavigationAction.MoveBack) {
                // back behavior in dropdown is hide the overlay
                hideOverlay();
            }
        }
    };

    /**
     * on selection of the clear button clear the field text
     */
    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        // clicking the clear button clears the displayed text
        public void onClick(View v) {
            searchBox.setText("");
        }
    };

    /**
     * click listener that handles the confirm button of the overlay,
     * assigns the typed item to the active row
     */
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // hide the overlay
            hideOverlay();
            // assign to the respective row of the selected item
            // clear all selections on the rows after the active one
            if (overlayAdapter != null && overlayAdapter.hasValue(searchBox.getText().toString())) {
                LinkedDropDownItem item = overlayAdapter.findByValue(searchBox.getText().toString());
                if (item != null) {
                    // changes on another item, we need to clear all propag values
                    if (answerRows.get(activeIndex).selectedItem != item) {
                        for (int i = activeIndex; i < answerRows.size(); i++) {
                            answerRows.get(i).selectedItem = null;
                        }
                    }
                    answerRows.get(activeIndex).selectedItem = item;
                }
            }

            // update the active screen row
            propagateSelections();

            // validates the screen
            validateScreen();
        }
    };


    /**
     * Click listener that handles the hide overlay request on a cancel button
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // hide the overlay
            hideOverlay();
            // validates the screen
            validateScreen();
        }
    };


    /**
     * click listener that handles item selection on the overlay
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // clicking an item picks the value and hides the list
            selectedItem = (LinkedDropDownItem) parent.getItemAtPosition(position);
            // null is always blank row
            if (selectedItem == null) {
                // NULL item will clear the text
                searchBox.setText("");
                // shows the list if cleared text
                showList();
            } else {
                // Setting the text fires the text watcher, and its afterTextChanged always calls
                // showList. The hideList below must therefore come after this line, or the list
                // would reappear.
                searchBox.setText(selectedItem.value);
                // sets the carret at the end of the text
                if (searchBox.getText().length() > 0) {
                    // Keeps the cursor at the end of the picked value.
                    searchBox.setSelection(searchBox.getText().length());
                }
                // collapses the list
                hideList();
            }
        }
    };


    /**
     * watches the text entry of the search text
     */
    public TextWatcher textWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            if (overlayAdapter != null) {
                // Confirm is enabled only while the text matches an item value, ignoring case. The
                // whole item list is searched, not only the filtered rows.
                if (overlayAdapter.hasValue(searchBox.getText().toString())) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }
            } else {
                confirmButton.setEnabled(false);
            }

            // always show the list after text change on the search box
            showList();
        }

        // tcs is the sequence of characters as they are currently in the text field
        public void onTextChanged(CharSequence tcs, int start, int before,
                                  int count) {
            // filters the list by the typed text
            if (overlayAdapter != null && filterEnabled) {
                // Filtering runs on a worker thread; the list updates later in publishResults.
                overlayAdapter.getFilter().filter(tcs.toString());
            }
            closeHostScreen();
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
    };

    /**
     * click listener for the focus state of the text field
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // on click of search box update the field border
                overlayContainer.setBackgroundResource(DrawableIds.overlayFocusedBackground);
            } else {
                // on unclicked of search box update the field border
                overlayContainer.setBackgroundResource(DrawableIds.overlayBackground);

            }
        }
    };

    /**
     * setup the overlay adapters for the current column shape
     *
     * @param index active row that is being edited
     */
    public void setupOverlay(int index) {
        activeIndex = index;

        // delete previous overlay adapter
        if (overlayAdapter != null) {
            // overlay is valid, cleanup list adapter
            itemList.setAdapter(null);
            // cleanup the overlay content
            overlayAdapter = null;
        }

        // Only the first row lists the root items. Any other row lists the sub items of the row
        // above. A row is only made active after the row above it has a selection. A selected item
        // whose items list is null gives an empty pick list, because the adapter replaces null
        // with an empty list.
        if (index == 0) {
            // adds the items to the overlay list
            overlayAdapter = new DropDownAdapter(getContext(), rootItems);
        } else {
            // adds the items to the overlay list
            overlayAdapter = new DropDownAdapter(getContext(), answerRows.get(index - 1).selectedItem.items);
        }

        // updates the active overlay text
        overlayTitle.setText(answerRows.get(index).getTitle());

        // set the adapter in the list
        itemList.setAdapter(overlayAdapter);
    }

    /***
     * class internal structures and internal listener definition
     */
    // adapter of the overlay pick list, with filtering
    private class DropDownAdapter extends BaseAdapter implements Filterable {

        private final Object lock = new Object();
        private List<LinkedDropDownItem> allItems;
        private List<LinkedDropDownItem> visibleItems;
        private int normalColor;
        private int alternateColor;
        private Context context;
        private ItemFilter filter;

        /**
         * Initializes values
         *
         * @param resources the items to show
         */
        public DropDownAdapter(Context context, List<LinkedDropDownItem> resources) {
            this.context = context;
            this.allItems = resources;

            if (allItems == null) {
                allItems = new ArrayList<LinkedDropDownItem>();
            }

            // The visible list starts as the full list itself; filtering later replaces it with
            // new lists.
            this.visibleItems = allItems;
            // determine the 2 colors to use in the rows
            this.normalColor = context.getResources().getColor(ColorIds.listRowEven);
            this.alternateColor = context.getResources().getColor(ColorIds.listRowOdd);
        }

        /**
         * Checks if the current list of items has an entry with the input name
         *
         * @param name needle to match the items with
         * @return if the LinkedDropDownItem exists
         */
        public boolean hasValue(String name) {
            // Searches all items, so a value hidden by the current filter still counts.
            for (LinkedDropDownItem item : allItems) {
                if (name.equalsIgnoreCase(item.value)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Finds the item with the given value, ignoring case
         *
         * @param name needle to match the items with
         * @return the LinkedDropDownItem or null for not found
         */
        public LinkedDropDownItem findByValue(String name) {
            for (LinkedDropDownItem item : allItems) {
                if (name.equalsIgnoreCase(item.value)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * returns the search filter of the dropdown
         */
        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new ItemFilter();
            }

            return filter;
        }

        /**
         * uses a single string field to render the data content
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ThemedAnswerTextView itemView = null;
            // Recycled row views are reused; new ones get list layout params because they are
            // inflated without a parent.
            if (convertView == null) {
                itemView = (ThemedAnswerTextView) View.inflate(context,
                        LayoutIds.linkedDropDownItem, null);
                itemView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT
                ));
            } else {
                itemView = (ThemedAnswerTextView) convertView;
            }

            // shows the value of the item
            itemView.setText(visibleItems.get(position).value);

            // updates the info to the tag
            itemView.setTag(visibleItems.get(position));

            // determines color of the items
            if (position % 2 == 0) {
                itemView.setBackgroundColor(normalColor);
            } else {
                itemView.setBackgroundColor(alternateColor);
            }

            return itemView;
        }

        @Override
        public int getCount() {
            return this.visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return this.visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions in the visible list, so they change whenever the filter changes.
            return position;
        }

        /**
         * Filter to show specific items based on the user input.
         */
        private class ItemFilter extends Filter {
            /**
             * User input filter method
             */
            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // Matching ignores case. Example: typing "new" keeps "New York" through the prefix
                // test, while "york" keeps it only when matchAnyWord is set, because each
                // space-separated word is then tested as a prefix.
                if (constraint != null && constraint.length() != 0) {
                    String data = constraint.toString().toLowerCase();
                    String[] individualWords;

                    List<LinkedDropDownItem> elements = allItems;
                    int count = elements.size();

                    final ArrayList<LinkedDropDownItem> newValues = new ArrayList<LinkedDropDownItem>(count);

                    for (int i = 0; i < count; i++) {
                        LinkedDropDownItem item = elements.get(i);

                        // items starting string has match
                        if (item.value.toLowerCase().startsWith(data)) {
                            newValues.add(item);
                            // iterates the word set, to check any of its words
                        } else if (matchAnyWord) {
                            individualWords = item.value.toLowerCase().split(" ");
                            for (String s : individualWords) {
                                if (s.startsWith(data)) {
                                    newValues.add(item);
                                    break;
                                }
                            }

                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();
                } else {
                    // An empty constraint returns a copy of all items, so the full list comes back
                    // after the text is cleared.
                    synchronized (lock) {
                        ArrayList<LinkedDropDownItem> newValues = new ArrayList<LinkedDropDownItem>(allItems);
                        results.values = newValues;
                        results.count = newValues.size();
                    }
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // NOTE: this function is *always* called from the UI thread.
                visibleItems = (ArrayList<LinkedDropDownItem>) results.values;
                // An empty result invalidates the list instead of only notifying a change.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

        }
    }

    /***
     * row internal structure
     */
    // row of the hierarchy that picks a single value
    private static class AnswerRow {

        // whether the row can be clicked to pick a value
        private boolean enabled = false;
        // saves the listener to dispatch clicks
        private RowClickListener listener = null;

        // index of the row
        public int index;
        // references to the ui elements:
        // the mapped question
        public Sample answer;
        // base View
        public LinearLayout container;
        // title view
        public ThemedAnswerTextView titleView;
        // selection box view
        public ThemedEditText valueField;
        // icon view
        public ImageView iconView;
        //selection value when chosen from the dropdown pick list
        public LinkedDropDownItem selectedItem;

        // internal click handle for all possible click points
        private View.OnClickListener clickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if enabled dispatch the click
                if (enabled && listener != null) {
                    listener.onRowClick(index);
                }
            }
        };

        // click handle for clicks on the disabled value field
        private ThemedEditText.OnDisabledClickListener disabledClickHandler = new ThemedEditText.OnDisabledClickListener() {
            @Override
            public void onDisabledClick() {
                // if enabled dispatch the click
                if (enabled && listener != null) {
                    listener.onRowClick(index);
                }
            }
        };

        /**
         * initialize the view state here
         */
        public AnswerRow(int index, ThemedAnswerTextView titleView,
                         LinearLayout container, ThemedEditText valueField,
                         ImageView iconView,
                         AnswerRow.RowClickListener listener
        ) {
            // index of the column in the screen
            this.index = index;

            // no answer mapped yet
            this.answer = null;

            // views
            this.titleView = titleView;
            this.titleView.setOnClickListener(clickHandler);

            this.container = container;
            // the value field is read only, clicks on it are dispatched to the listener
            this.valueField = valueField;
            // The value field is never typed into. It is disabled and not focusable, and clicks on
            // it reach the row through the disabled click handler.
            this.valueField.setEnabled(false);
            this.valueField.setFocusable(false);
            this.valueField.setFocusableInTouchMode(false);
            this.valueField.setTextColor(Color.BLACK);
            this.valueField.setOnDisabledClickListener(disabledClickHandler);
            this.valueField.setSingleLine();

            // binds to the arrow shape for clicking
            this.iconView = iconView;
            this.iconView.setOnClickListener(clickHandler);

            // nothing selected yet
            this.selectedItem = null;
            this.valueField.setEnabled(false);

            this.listener = listener;
            // rows start inactive
            setActive(false);
            // hides the row at start
            setRowVisibility(View.GONE);

        }

        // set the row as active
        public void setActive(boolean active) {

            this.enabled = active;

            // Inactive rows are dimmed to half opacity and lose the hint.
            if (this.enabled != false) {
                this.container.setAlpha(1.0f);
                this.titleView.setAlpha(1.0f);
                this.valueField.setHint(StringIds.selectHint);
            } else {
                this.container.setAlpha(0.5f);
                this.titleView.setAlpha(0.5f);
                this.valueField.setHint("");
            }
        }

        // shows or hides the row
        public void setRowVisibility(int visibility) {
            this.titleView.setVisibility(visibility);
            this.container.setVisibility(visibility);
        }

        /**
         * retrieves the title in the current row.
         */
        public String getTitle() {
            return this.titleView.getText().toString();
        }

        /**
         * get the value in the value field
         */
        public String getValue() {
            return this.valueField.getText().toString();
        }

        /**
         * Tells if we have a chosen value or not
         */
        public boolean hasSelection() {
            // Reflects the pick list selection, not the text in the value field.
            return selectedItem != null;
        }


        /**
         * sets the title in the current row.
         */
        public void setTitle(String title) {
            this.titleView.setText(title);
        }

        /**
         * sets the value in the respective field
         */
        public void setValue(String value) {
            this.valueField.setText(value);
        }


        /**
         * callback to allow object to listen to row click events.
         */
        public interface RowClickListener {
            void onRowClick(int index);
        }

    }
}
