/*
 * Runs a single-choice drop-down question: the user types into a field that filters a list of
 * choices, and the matched choice is saved as a text answer. Choices come from a select-list
 * resource named by a screen rule, or else from PathTable. In the linked-border layout the inline
 * field is disabled and only opens an overlay picker, which has its own field, list, OK and Cancel
 * buttons. In the other layout the inline field and list do the filtering directly. The
 * constructor wires the views, onLoadContent reads rules, builds the adapter and restores a prior
 * answer, onStartAsync validates and writes the answer, and clearViews detaches everything.
 */
package com.teltaria.engine.surveyscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.InputType;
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

import com.teltaria.engine.activity.SurveyHost;
import com.teltaria.engine.widget.SurveyEngineButton;
import com.teltaria.engine.widget.ThemedAnswerTextView;
import com.teltaria.engine.widget.ThemedEditText;

import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.store.PathTable;
import app.data.PhotoListFacade;
import app.data.ResourceDao;
import app.data.ResultLoader;
import app.data.RuleStore;
import app.survey3.AnswerStore;
import survey.model.Attachment;
import survey.model.Answer;
import survey.model.Attribute;
import survey.model.Choice;
import survey.model.Question2;
import survey.model.Response;
import survey.model.Session;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "ViewConstructor", "DefaultLocale", "InflateParams" })
public class DropDownScreen extends BaseSurveyScreenView {

	// Question Data
	private Attribute selectListRule;
	// When toInt(0) is above zero the answer is required: isValid rejects an empty field and the
	// overlay OK button stays disabled until the text matches a choice.
	private Attribute minAnswersRule;
	// Only the exact, case-sensitive raw value "Contains" has an effect; it turns on
	// containsMatch.
	private Attribute dropDownFilterRule;
	// Resource found through selectListRule; null when there is no rule or the lookup finds
	// nothing.
	private Session selectList;
	private ChoiceAdapter adapter;
	// The matching choice in the adapter's own casing, or null when the text matches nothing; this
	// is the value onStartAsync saves.
	private String selectedValue = null;
	// Snapshot of selectedValue taken by openPicker so Cancel can put it back.
	private String savedValue = null;
	// Starts true, so the first collapseList call really hides the list; expandList and
	// collapseList only act when this flag changes.
	private boolean listVisible = true;
	// Cleared when the label contains "&HideKeyboard"; typing then no longer filters, and the
	// field is disabled so taps reach the disabled-click listeners.
	private boolean keyboardEnabled = true;
	// When true, the filter also matches the typed prefix against each space-separated word of a
	// choice.
	private boolean containsMatch = false;
	// Guards openPicker and closePicker so the overlay is added to and removed from the host only
	// once each.
	private boolean pickerOpen = false;
	
	// Controller
	SurveyHost.NavigationCallback pickerListener = new SurveyHost.NavigationCallback()
	{
		// Registered with the host while the overlay is shown; a back navigation closes the picker
		// without restoring savedValue, unlike Cancel.
		@Override
		public void onNavigate(SurveyHost.NavigationAction action) {
			if(action == SurveyHost.NavigationAction.MoveBack) closePicker();
		}		
	};
	
	// Visual Elements
	private LinearLayout headerContainer;
	private ThemedEditText searchInput;
	private ImageView arrowButton;
	private ImageView clearButton;
	private ListView searchList;
	private View overlayView;
	private LinearLayout overlayHeader;
	private ThemedEditText overlayInput;
	private ImageView overlayArrow;
	private ImageView overlayClear;
	private ListView overlayList;
	private SurveyEngineButton overlayOkButton;
	private SurveyEngineButton overlayCancelButton;
	
	// [E] USER ACTIONS
	public TextWatcher searchWatcher = new TextWatcher() {
		
		// Re-filters on every keystroke while typing is allowed; closeHostScreen runs on each
		// change, even when the adapter is not built yet.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(adapter != null)
			{
				if(keyboardEnabled) adapter.getFilter().filter(s.toString());
			}
			closeHostScreen();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		@Override
		public void afterTextChanged(Editable s) {
			if(adapter != null)
			{
				// If the text equals the current selection ignoring case, only revalidate and skip
				// expandList, so setting the text from an item click does not reopen the list.
				// Otherwise findItem gives the canonical choice or null; for example typing "re"
				// against "Red" gives null and the list opens.
				if (selectedValue != null && selectedValue.compareToIgnoreCase(s.toString()) == 0) {
					validateScreen();
					return;
				} else
					selectedValue = adapter.findItem(s.toString());
			}
			validateScreen();
			expandList();
		}
	};
	
	// Hides the inline list when a filter pass leaves no rows, and shows it again only if the list
	// is meant to be open.
	private DataSetObserver searchObserver = new DataSetObserver() {
		
		@Override
		public void onChanged() {
			super.onChanged();
			if(adapter != null)
			{
				if (adapter.getCount() == 0)
					searchList.setVisibility(View.GONE);
				else if(listVisible)
					searchList.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onInvalidated() {
			super.onInvalidated();
			if(adapter != null)
			{
				if (adapter.getCount() == 0)
					searchList.setVisibility(View.GONE);
				else if(listVisible)
					searchList.setVisibility(View.VISIBLE);
			}
		}
	};
	
	// Does nothing beyond the base class; overlay list visibility is driven only by expandList and
	// collapseList.
	private DataSetObserver overlayObserver = new DataSetObserver() {
		
		@Override
		public void onChanged() {
			super.onChanged();
		}
		
		@Override
		public void onInvalidated() {
			super.onInvalidated();
		}
	};
	
	// [E] USER ACTIONS
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Setting the text fires searchWatcher, which sees text equal to selectedValue and
			// returns early; collapseList then hides the list.
			selectedValue = (String) parent.getItemAtPosition(position);
			if (selectedValue == null) {
				searchInput.setText("");
				expandList();
			} else {
				searchInput.setText(selectedValue);
				if (searchInput.getText().length() > 0)
					searchInput.setSelection(searchInput.getText().length());
				collapseList();
			}
		}
	};
	
	// [E] USER ACTIONS
	private View.OnFocusChangeListener searchFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// Swaps the header background so the whole row, not just the field, shows focus.
			if (hasFocus)
				headerContainer
						.setBackgroundResource(DrawableIds.inputFocused);
			else
				headerContainer
						.setBackgroundResource(DrawableIds.inputNormal);
		}
	};
	
	// [E] USER ACTIONS
	private View.OnFocusChangeListener overlayFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus)
				overlayHeader
						.setBackgroundResource(DrawableIds.inputFocused);
			else
				overlayHeader
						.setBackgroundResource(DrawableIds.inputNormal);
		}
	};
	
	// [E] USER ACTIONS
	public TextWatcher overlayWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(adapter != null)
			{
				if(keyboardEnabled) adapter.getFilter().filter(s.toString());
			}
			closeHostScreen();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		@Override
		public void afterTextChanged(Editable s) {
			if(adapter != null)
			{
				// OK state rule: text matching a choice enables OK; otherwise a required question
				// disables it, and an optional one enables it only for empty text, which means no
				// answer. For example, with an optional question "xyz" disables OK and "" enables
				// it.
				if(!adapter.containsItem(overlayInput.getText().toString()))
				{
					if(minAnswersRule != null && minAnswersRule.toInt(0) > 0)
					{
						overlayOkButton.setEnabled(false);
					}
					else if(overlayInput.getText().length() == 0)
					{
						overlayOkButton.setEnabled(true);
					}
					else overlayOkButton.setEnabled(false);
				}
				else 
				{
					overlayOkButton.setEnabled(true);
				}
			}
			else
			{
				if(minAnswersRule != null && minAnswersRule.toInt(0) > 0)
				{
					overlayOkButton.setEnabled(false);
				}
				else if(overlayInput.getText().length() == 0)
				{
					overlayOkButton.setEnabled(true);
				}
				else overlayOkButton.setEnabled(false);
			}
			expandList();
		}
	};
	
	// [E] USER ACTIONS
	private AdapterView.OnItemClickListener overlayItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Same flow as the inline item click, but for the overlay field; the inline field is
			// only updated when OK is pressed.
			selectedValue = (String) parent.getItemAtPosition(position);
			if (selectedValue == null) {
				overlayInput.setText("");
				expandList();
			} else {
				overlayInput.setText(selectedValue);
				if (overlayInput.getText().length() > 0)
					overlayInput.setSelection(overlayInput.getText().length());
				collapseList();
			}
		}
	};
	
	// Used in the linked-border layout, where the inline field is disabled, so a tap on it arrives
	// here and opens the picker.
	private ThemedEditText.OnDisabledClickListener searchDisabledClickListener = new ThemedEditText.OnDisabledClickListener() {
		
		@Override
		public void onDisabledClick() {
			openPicker();
		}
	};
	
	// [E] USER ACTIONS
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			expandList();
		}
	};
	
	// Used in the inline layout when onLoadContent disabled the field for a hidden keyboard; a tap
	// then opens the list so a row can be picked.
	private ThemedEditText.OnDisabledClickListener searchDisabledListener = new ThemedEditText.OnDisabledClickListener() {
		
		@Override
		public void onDisabledClick() {
			expandList();
		}
	};
	
	// [E] USER ACTIONS
	private View.OnClickListener overlayClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			expandList();
		}
	};
	
	private ThemedEditText.OnDisabledClickListener overlayDisabledListener = new ThemedEditText.OnDisabledClickListener() {
		
		@Override
		public void onDisabledClick() {
			expandList();
		}
	};
	
	// [E] USER ACTIONS
	private View.OnClickListener arrowClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// In the linked-border layout the inline arrow opens the overlay; in the other layout
			// it only shows the list.
			if(isLinkedBorderLayout())
			{
				openPicker();
			}
			else
			{
				expandList();
			}
		}
	};
	
	// [E] USER ACTIONS
	private View.OnClickListener overlayArrowListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			expandList();
		}
	};
	
	// [E] USER ACTIONS
	private View.OnClickListener overlayOkListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Closes first, then commits: matched text becomes the canonical choice in both
			// selectedValue and the inline field, and anything else clears the selection. The
			// inline field has no watcher in this layout, so validateScreen is called directly.
			// Nothing is committed while the adapter is null.
			closePicker();
			
			if(adapter != null)
			{
				if(adapter.containsItem(overlayInput.getText().toString()))
				{
					String item = adapter.findItemOrInput(overlayInput.getText().toString());
					selectedValue = item;
					searchInput.setText(item);
					validateScreen();
				}
				else
				{
					selectedValue = null;
					searchInput.setText("");
					validateScreen();
				}
			}
		}
	};
	
	// [E] USER ACTIONS
	private View.OnClickListener overlayCancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Restores the value from before openPicker; the inline field is untouched because
			// only OK writes to it.
			selectedValue = savedValue;
			if(selectedValue != null) overlayInput.setText(selectedValue);
			else overlayInput.setText("");
			closePicker();
		}
	};
	
	// [E] USER ACTIONS
	private View.OnClickListener clearSearchListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// The empty text passes through searchWatcher, which clears selectedValue and reopens
			// the list.
			searchInput.setText("");
		}
	};
	
	// [E] USER ACTIONS
	private View.OnClickListener clearOverlayListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			overlayInput.setText("");
		}
	};
	
	// Both layouts use the same view ids; in the linked-border layout the picker layout is
	// inflated with no parent and is later handed to the host by openPicker. Listeners are
	// attached only for the active layout, so searchWatcher is never on the inline field there and
	// setting its text from OK does not filter.
	public DropDownScreen(Context context, Question2 screen, SurveyScreenHost listener)
	{
		super(context, screen, listener, true);
		setContentView(LayoutIds.dropDownScreen);
		headerContainer = (LinearLayout) findViewById(ResourceIds.dropDownHeader);
		searchInput = (ThemedEditText) findViewById(ResourceIds.dropDownInput);
		searchList = (ListView) findViewById(ResourceIds.dropDownList);
		arrowButton = (ImageView) findViewById(ResourceIds.dropDownArrow);
		clearButton = (ImageView) findViewById(ResourceIds.dropDownClear);
		clearButton.setOnClickListener(clearSearchListener);
		if(isLinkedBorderLayout())
		{
			// The inline field only opens the picker; searching happens in the overlay
			searchList.setVisibility(View.GONE);
			searchInput.setEnabled(false);
			searchInput.setFocusable(false);
			searchInput.setFocusableInTouchMode(false);
			searchInput.setOnDisabledClickListener(searchDisabledClickListener);
			searchInput.setSingleLine();
			overlayView = getLayoutInflater().inflate(LayoutIds.dropDownPicker, null);
			overlayHeader = (LinearLayout) overlayView.findViewById(ResourceIds.dropDownHeader);
			overlayInput = (ThemedEditText) overlayView.findViewById(ResourceIds.dropDownInput);
			overlayList = (ListView) overlayView.findViewById(ResourceIds.dropDownList);
			overlayArrow = (ImageView) overlayView.findViewById(ResourceIds.dropDownArrow);
			overlayClear = (ImageView) overlayView.findViewById(ResourceIds.dropDownClear);
			overlayClear.setOnClickListener(clearOverlayListener);
			overlayOkButton = (SurveyEngineButton) overlayView.findViewById(ResourceIds.pickerOk);
			overlayOkButton.setOnClickListener(overlayOkListener);
			overlayCancelButton = (SurveyEngineButton) overlayView.findViewById(ResourceIds.pickerCancel);
			overlayCancelButton.setOnClickListener(overlayCancelListener);
			overlayInput.addTextChangedListener(overlayWatcher);
			overlayInput.setOnFocusChangeListener(overlayFocusListener);
			overlayInput.setOnClickListener(overlayClickListener);
			overlayInput.setOnDisabledClickListener(overlayDisabledListener);
			overlayList.setOnItemClickListener(overlayItemClickListener);
			overlayList.setScrollbarFadingEnabled(false);
			overlayList.setDivider(null);
			overlayList.setDividerHeight(0);
			overlayList.setVerticalFadingEdgeEnabled(false);
			arrowButton.setOnClickListener(arrowClickListener);
			overlayArrow.setOnClickListener(overlayArrowListener);
			searchInput.setHint(StringIds.pickerHint);
			overlayInput.setHint(StringIds.searchHint);
		}
		else
		{
			arrowButton.setOnClickListener(arrowClickListener);
			searchInput.addTextChangedListener(searchWatcher);
			searchInput.setOnClickListener(searchClickListener);
			searchInput.setOnDisabledClickListener(searchDisabledListener);
			searchInput.setOnFocusChangeListener(searchFocusListener);
			searchInput.setHint(StringIds.searchHint);
			searchList.setOnItemClickListener(itemClickListener);
			searchList.setScrollbarFadingEnabled(false);
			searchList.setDivider(null);
			searchList.setDividerHeight(0);
			searchList.setVerticalFadingEdgeEnabled(false);
		}
		// Hidden until isValid finds text in the inline field.
		clearButton.setVisibility(View.INVISIBLE);
	}
	
	private void closePicker()
	{
		if(!pickerOpen) return;
		// The keyboard is only shown for the overlay when typing is allowed, so only then is it
		// hidden here; dispatchViewEvent with nulls removes the overlay from the host.
		if(keyboardEnabled) onInputHidden();
		dispatchViewEvent(null, null);
		pickerOpen = false;
	}

	private void collapseList() {
		if (listVisible) {
			listVisible = false;
			// The overlay list uses INVISIBLE so it keeps its space, while the inline list uses
			// GONE.
			if(isLinkedBorderLayout())	overlayList.setVisibility(View.INVISIBLE);
			else searchList.setVisibility(View.GONE);
		}
	}
	
	private void openPicker()
	{
		if(pickerOpen) return;
		savedValue = selectedValue;
		// Kept invisible until the posted runnable below runs, after the host has received the
		// overlay.
		overlayView.setVisibility(View.INVISIBLE);
		if (selectedValue != null) {
			// setText fires overlayWatcher, which filters on the selection and calls expandList;
			// the collapseList that follows undoes that, so a picker opened with a selection shows
			// a collapsed list.
			overlayInput.setText(selectedValue);
			if (overlayInput.getText().length() > 0) overlayInput.setSelection(overlayInput.getText().length());
			collapseList();
		}
		else
		{
			overlayInput.setText("");
			expandList();
		}
		if(adapter != null)
		{
			// Same OK-button rule as overlayWatcher, except an existing selection always enables
			// OK.
			if (selectedValue != null) {
				overlayOkButton.setEnabled(true);
			} else {
				if(minAnswersRule != null && minAnswersRule.toInt(0) > 0)
				{
					overlayOkButton.setEnabled(false);
				}
				else if(overlayInput.getText().length() == 0)
				{
					overlayOkButton.setEnabled(true);
				}
				else overlayOkButton.setEnabled(false);
			}
		}
		else
		{
			if(minAnswersRule != null && minAnswersRule.toInt(0) > 0)
			{
				overlayOkButton.setEnabled(false);
			}
			else if(overlayInput.getText().length() == 0)
			{
				overlayOkButton.setEnabled(true);
			}
			else overlayOkButton.setEnabled(false);
		}
		dispatchViewEvent(overlayView, pickerListener);
		pickerOpen = true;
		overlayView.postInvalidate();
		// Runs on a later UI pass so the overlay appears and the keyboard opens only after
		// dispatchViewEvent has attached it.
		overlayView.post(new Runnable() {
			
			@Override
			public void run() {
				overlayView.setVisibility(View.VISIBLE);
				if(keyboardEnabled) showKeyboard(overlayInput);
			}
		});
	}

	private void expandList() {
		// Each layout controls only its own list: the overlay list in the linked-border layout,
		// the inline list otherwise.
		if (!listVisible) {
			listVisible = true;
			if(isLinkedBorderLayout())	overlayList.setVisibility(View.VISIBLE);
			else searchList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean isValid() {
		// Updates the clear button as a side effect; it never shows in the linked-border layout.
		if (searchInput.getText().length() > 0 && !isLinkedBorderLayout())
			clearButton.setVisibility(View.VISIBLE);
		else
			clearButton.setVisibility(View.INVISIBLE);
		// Validity by case: a matched selection is valid; with no match a required question is
		// invalid; an optional one is valid only when the field is empty. For example, optional
		// with text "xyz" gives false.
		if (adapter != null && selectedValue != null)
			return true;
		else if (minAnswersRule != null && minAnswersRule.toInt(0) > 0)
			return false;
		else if (searchInput.getText().length() == 0)
			return true;
		return false;
	}

	@Override
	protected void clearViews() {

		// Drops the listeners and view references of whichever layout was built, then the shared
		// inline views; the views are null afterwards, so nothing here may run again.
		if(isLinkedBorderLayout())
		{
			overlayClear.setOnClickListener(null);
			clearOverlayListener = null;
			overlayClear = null;
			
			overlayArrow.setOnClickListener(null);
			overlayArrowListener = null;
			overlayArrow = null;
			
			overlayList.setAdapter(null);
			adapter = null;
			
			overlayCancelButton.setOnClickListener(null);
			overlayCancelListener = null;
			overlayCancelButton = null;
			
			overlayOkButton.setOnClickListener(null);
			overlayOkListener = null;
			overlayOkButton = null;
			
			overlayList.setOnItemClickListener(null);
			overlayItemClickListener = null;
			overlayList = null;
			
			overlayInput.removeTextChangedListener(overlayWatcher);
			overlayWatcher = null;
			overlayInput.setOnClickListener(null);
			overlayClickListener = null;
			overlayInput.setOnFocusChangeListener(null);
			overlayFocusListener = null;
			overlayInput = null;
			
			overlayHeader = null;
			
			overlayView = null;
		
			if (adapter != null)
				adapter.unregisterDataSetObserver(overlayObserver);
		}
		else
		{
			if (adapter != null)
				adapter.unregisterDataSetObserver(searchObserver);
		}
		clearButton.setOnClickListener(null);
		clearSearchListener = null;
		clearButton = null;

		arrowButton.setOnClickListener(null);
		arrowClickListener = null;
		arrowButton = null;

		searchList.setAdapter(null);
		adapter = null;
		searchObserver = null;
		
		searchList.setOnItemClickListener(null);
		itemClickListener = null;
		searchList = null;

		searchInput.removeTextChangedListener(searchWatcher);
		searchWatcher = null;
		searchInput.setOnClickListener(null);
		searchClickListener = null;
		searchInput.setOnDisabledClickListener(null);
		searchDisabledClickListener = null;
		searchInput.setOnFocusChangeListener(null);
		searchFocusListener = null;
		searchInput = null;

		headerContainer = null;
	}

	@Override
	protected void onFocusGained() {
		// The keyboard opens on focus only in portrait, in the inline layout, with typing allowed;
		// isBlocked uses the same conditions.
		if (!isLandscapeLayout() && !isLinkedBorderLayout() && keyboardEnabled) {
			showKeyboard(searchInput);
		}
	}
	
	@Override
	protected void onLoadContent() throws SurveyException {
		// Failing to read the rules returns early, so the adapter stays null and the screen loads
		// with no choices.
		List<String> items = new ArrayList<String>();
		boolean fromSelectList = false;
		Question2 screen = getScreen();
		
		// Read the screen rules
		try {
			for (Attribute rule : RuleStore.listRules(getContext(), screen)) {
				if (rule.getKind() == Attribute.AttributeKind.SelectListId) {
					selectListRule = rule;
				} else if (rule.getKind() == Attribute.AttributeKind.MinAnswers) {
					minAnswersRule = rule;
				} else if (rule.getKind() == Attribute.AttributeKind.DropDownFilter) {
					dropDownFilterRule = rule;
				}
			}
		} catch (SurveyException le) {
			return;
		}

		String label = screen.getLabel();
		// For example the label "Pick a city &HideKeyboard" is shown as "Pick a city" with typing
		// turned off.
		if(label.contains("&HideKeyboard"))
		{
			keyboardEnabled = false;
			label = label.replace("&HideKeyboard", "").trim();
		}
		setHeaderText(screen.getDescription());
		setScreenText(label);
		
		if(!isLinkedBorderLayout()) applyTextMaxHeightPercentage(50, true);

		if (minAnswersRule != null && minAnswersRule.toInt(0) > 0) {
			showRequiredIndicators();
		}
		
		// Load Items
		try {
			if (selectListRule != null) {
				// The rule's integer value is used as the resource id; toInt falls back to 0.
				long resourceId = selectListRule.toInt(0);
				selectList = ResourceDao.findByTime(getContext(), getSurvey(), resourceId);
				if (selectList != null) {
					Answer[] choices = ResourceDao.loadItems(getContext(), selectList);
					if (choices != null && choices.length > 0) {
						for (Answer aChoice : choices) {
							items.add(aChoice.getValue());
						}
						fromSelectList = true;
					}
				}
			}
		} catch (Exception x) {
			// Any failure while loading, or an empty select list, leaves fromSelectList false, so
			// the PathTable choices are used instead.
			items.clear();
		}
		if (!fromSelectList)
			items = PathTable.listPaths(getContext(), getScreen());
		
		if (dropDownFilterRule != null && dropDownFilterRule.getRawValue().compareTo("Contains") == 0) {
				containsMatch = true;
		}
		
		// The adapter is attached to the list of the active layout, and the matching observer is
		// registered on it.
		adapter = new ChoiceAdapter(getContext(), items);
		if(isLinkedBorderLayout())
		{
			adapter.registerDataSetObserver(overlayObserver);
			overlayInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			overlayList.setAdapter(adapter);
		}
		else
		{
			adapter.registerDataSetObserver(searchObserver);
			searchInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			searchList.setAdapter(adapter);
		}
		
		// With typing off the field is disabled, so taps go to the disabled-click listeners, which
		// show the list.
		if(!keyboardEnabled)
		{
			if(isLinkedBorderLayout()) overlayInput.setEnabled(false);
			else searchInput.setEnabled(false);
		}

		// A missing result is a load error rather than an empty screen.
		Response result = getResult(true);
		if (result == null)
			throw new SurveyException(ErrorCode.SURVEYSCREENLOADERROR,
					"Error in screen load. Screen has no result.");
		Attachment[] attached = PhotoListFacade.listSorted(getContext(), result,
				null);
		Choice choice = null;
		if (isSurveyControllerReady()) {
			choice = ResultLoader.loadChoice(getContext(),
					getResultBaseline(), screen.getTitle(), result.getDuration());
		}
		// Restore order: the first sorted attachment's stored string if it is flagged, else the
		// hint of a loaded choice, else nothing. findItem maps the stored text to the choice's
		// casing; a value that is no longer a choice gives null, an empty field and an open list.
		if ((attached != null && attached.length > 0 && attached[0].isFlagged())) {
			selectedValue = adapter.findItem(AnswerStore.getStringValue(getContext(),
					attached[0]));
			if(selectedValue == null)
			{
				searchInput.setText("");
				expandList();
			}
			else
			{
				searchInput.setText(selectedValue);
				if (searchInput.getText().length() > 0) searchInput.setSelection(searchInput.getText().length());
				// An empty string is only possible here when the choices themselves contain an
				// empty entry.
				if(selectedValue.length() == 0) expandList();
				else collapseList();
			}
		} else if (choice != null) {
			selectedValue = adapter.findItem(choice.getHint());
			if(selectedValue == null)
			{
				searchInput.setText("");
				expandList();
			}
			else
			{
				searchInput.setText(selectedValue);
				if (searchInput.getText().length() > 0) searchInput.setSelection(searchInput.getText().length());
				if(selectedValue.length() == 0) expandList();
				else collapseList();
			}
		} else {
			// With no prior answer the list starts closed when typing is allowed, so typing
			// reveals it, and open otherwise, since tapping a row is the only way to answer.
			if(keyboardEnabled) collapseList();
			else expandList();
		}
	}

	@Override
	protected void onRefresh() {

	}

	@Override
	protected void onStartAsync() throws SurveyException {
		// Nothing is saved unless the screen validates; an empty answer is stored as "".
		if (!validateScreen())
			return;
		Response result = getResult(true);
		if (result == null)
			throw new SurveyException(
					ErrorCode.SURVEYTECHNICALERROR,
					"Error in screen save. Screen has no result.");
		Attachment[] sorted = PhotoListFacade.listSorted(getContext(), result, null);
		String value = selectedValue == null ? "" : selectedValue;
		// With no attachment a new text answer is created and always marked changed; otherwise the
		// first one is overwritten and marked changed only when AnswerStore.matches reports a
		// difference.
		if (sorted == null || sorted.length == 0) {
			setResultChanged(true);
			AnswerStore.createTextAnswer(getContext(), result, null, null, true, value);
		} else {
			boolean notChanged = AnswerStore.matches(sorted[0], null, null, true, value);
			if(!notChanged) setResultChanged(true);
			AnswerStore.updateText(getContext(), sorted[0], null, null, true, value);
		}
	}

	@Override
	protected void onStartScreen() {
	}

	@Override
	protected void onPrepare() {
		
	}
	
	@Override
	public boolean isBlocked() {
		// True under the same conditions in which onFocusGained opens the keyboard.
		return !isLinkedBorderLayout() && !isLandscapeLayout() && keyboardEnabled;
	}

	// [C] LIFE CYCLE
	@Override
	protected void onPause() {

	}

	// Holds the full choice list and a filtered list; the rows come from the filtered list, while
	// containsItem, findItem and findItemOrInput always search the full list, ignoring case, and
	// return the first match.
	private class ChoiceAdapter extends BaseAdapter implements Filterable {

		private Context context;
		// Original choices
		private List<String> items;
		// Filtered view of choices from which suggestions come and from which
		// selections can be made
		private List<String> visibleItems;
		private ChoiceFilter filter;
		private final Object filterLock = new Object();
		private int normalColor;
		private int alternateColor;
		
		public ChoiceAdapter(Context context, List<String> items) {
			super();
			this.context = context;
			this.items = items;
			// Both fields start on the same list; filtering only replaces visibleItems, and items
			// is never changed.
			this.visibleItems = items;
			this.normalColor = context.getResources().getColor(
					ColorIds.rowBackground);
			this.alternateColor = context.getResources().getColor(
					ColorIds.rowBackgroundAlternate);
		}

		/**
		 * value must not be null, because equalsIgnoreCase is called on it.
		 */
		public boolean containsItem(String value)
		{
			for(String item : items)
			{
				if(value.equalsIgnoreCase(item)) return true;
			}
			return false;
		}
		
		public String findItem(String value) {
			for (String item : items) {
				if (value.equalsIgnoreCase(item))
					return item;
			}
			return null;
		}
		
		/**
		 * Returns the typed text itself when no choice matches, instead of null.
		 */
		public String findItemOrInput(String value) {
			for (String item : items) {
				if (value.equalsIgnoreCase(item))
					return item;
			}
			return value;
		}

		@Override
		public Filter getFilter() {
			if (filter == null)
				filter = new ChoiceFilter();
			return filter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ThemedAnswerTextView view;
			if (convertView == null) {
				view = (ThemedAnswerTextView) View.inflate(context,
						LayoutIds.dropDownItem, null);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(params);
			} else {
				// Get the view, since we know this view came from the inflation
				// of our view.
				view = (ThemedAnswerTextView) convertView;
			}

			view.setText(visibleItems.get(position));
			// Row colours alternate by position in the filtered list, so row 0 uses the normal
			// colour and rows shift colour as the filter changes.
			if (position % 2 == 0)
				view.setBackgroundColor(normalColor);
			else
				view.setBackgroundColor(alternateColor);
			return view;
		}

		@Override
		public int getCount() {
			return visibleItems.size();
		}

		@Override
		public Object getItem(int position) {
			return visibleItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position within the current filtered list.
			return position;
		}

		private class ChoiceFilter extends Filter {

			@Override
			@SuppressLint("DefaultLocale")
			protected FilterResults performFiltering(CharSequence prefix) {
				// Runs on the Filter's worker thread. Empty input copies the full list; otherwise
				// it keeps choices whose lowercase text starts with the lowercase input. With
				// containsMatch it also keeps choices where any word starts with it, so "yo" keeps
				// "New York" through "york". The break adds each choice at most once.
				FilterResults results = new FilterResults();

				if (prefix == null || prefix.length() == 0) {
					synchronized (filterLock) {
						ArrayList<String> list = new ArrayList<String>(items);
						results.values = list;
						results.count = list.size();
					}
				} else {
					String prefixString = prefix.toString().toLowerCase();
					final List<String> values = items;
					final int count = values.size();

					final ArrayList<String> newValues = new ArrayList<String>(
							count);

					for (int i = 0; i < count; i++) {
						final String value = values.get(i);
						final String valueText = value.toLowerCase();

						if (valueText.startsWith(prefixString))
							newValues.add(value);
						else {
							if (containsMatch) {
								// Match the prefix against each word of the
								// choice as well.
								final String[] words = valueText.split(" ");
								for (final String word : words) {
									if (word.startsWith(prefixString)) {
										newValues.add(value);
										break;
									}
								}
							}
						}
					}

					results.values = newValues;
					results.count = newValues.size();
				}

				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread: it swaps in the new list and sends changed for non-empty
				// results and invalidated for empty ones; searchObserver treats both alike and
				// hides the inline list when it is empty.
				visibleItems = (ArrayList<String>) results.values;
				if (results.count > 0)
					notifyDataSetChanged();
				else
					notifyDataSetInvalidated();
			}
		}
	}

}
