package app.survey2;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.data.SurveyLoader;
import app.helpers.SurveyDrawerController;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import survey.model.SurveyEntry;

/**
 * The drawer page that lists the surveys on the device: tapping one asks the
 * listener (SurveyActivity) to switch to it.
 */
public class SurveySelector extends FrameLayout {

	public interface SurveySelectListener {
		void onSurveySelected(SurveyEntry survey);
	}

	private final SurveyDrawerController drawerController;
	private final ListView surveyList;
	private final TextView emptyText;
	private final ArrayAdapter<String> adapter;
	private final List<SurveyEntry> surveys = new ArrayList<SurveyEntry>();
	private SurveySelectListener selectListener;

	public SurveySelector(Context context, SurveyDrawerController drawerController) {
		super(context);
		this.drawerController = drawerController;

		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());

		surveyList = new ListView(context);
		surveyList.setAdapter(adapter);
		surveyList.setOnItemClickListener(itemClickListener);
		addView(surveyList, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		emptyText = new TextView(context);
		emptyText.setText("No surveys");
		emptyText.setPadding(24, 24, 24, 24);
		addView(emptyText, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		surveyList.setEmptyView(emptyText);
	}

	public void setOnSurveySelectRequestListener(SurveySelectListener listener) {
		this.selectListener = listener;
	}

	/** Reloads the enabled surveys from the store. */
	public void refresh() {
		surveys.clear();
		adapter.clear();

		try {
			SurveyEntry[] entries = SurveyLoader.loadAll(getContext());
			if (entries != null) {
				for (SurveyEntry entry : entries) {
					if (!entry.isEnabled()) {
						continue;
					}
					surveys.add(entry);
					adapter.add(entry.hasName() ? entry.getName() : entry.getTitle());
				}
			}
		} catch (SurveyException e) {
			SurveyLog.logSurveyException(SurveySelector.class, e);
		}

		adapter.notifyDataSetChanged();
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position < 0 || position >= surveys.size()) {
				return;
			}
			if (selectListener != null) {
				selectListener.onSurveySelected(surveys.get(position));
			}
		}
	};
}
