package app.helpers;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import app.res.AppStrings;
import app.res.DrawableIds;
import app.res.SurveyController;
import app.res.StringResources;
import survey.model.SurveyEntry;

/**
 * The in-survey menu: a small button in the corner of the survey pages that opens a menu with "Restart".
 * It is offered for surveys run in kiosk mode, where nobody else can start the survey over for the next
 * respondent; the activity shows it on the question pages and hides it on the start page.
 */
public class BaseMenuView {

	public interface MenuListener {
		void onRestartRequested();
	}

	private static final int RESTART_ITEM = 1;

	private Context context;
	private ViewGroup container = null;
	private ImageButton button = null;
	private MenuListener listener = null;
	private boolean enabled = false;
	private boolean visible = false;

	public BaseMenuView(Context context) {
		this.context = context;
	}

	public static boolean isAllowed(Context context, SurveyController controller) {
		SurveyEntry survey = controller.getSurvey();
		return survey != null && survey.isVisible();
	}

	public void attach(ViewGroup home) {
		if (container != null && button != null) {
			container.removeView(button);
		}
		container = home;
		if (container == null) {
			return;
		}
		if (button == null) {
			button = new ImageButton(context);
			button.setImageResource(DrawableIds.resetIcon);
			button.setBackgroundColor(0);
			button.setOnClickListener(clickListener);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		container.addView(button, params);
		updateButton();
	}

	public void setMenuListener(MenuListener listener) {
		this.listener = listener;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		updateButton();
	}

	public void show() {
		visible = true;
		updateButton();
	}

	public void hide() {
		visible = false;
		updateButton();
	}

	private void updateButton() {
		if (button == null) {
			return;
		}
		button.setVisibility(enabled && visible ? View.VISIBLE : View.GONE);
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PopupMenu menu = new PopupMenu(context, v);
			menu.getMenu().add(0, RESTART_ITEM, 0, AppStrings.getReplacedString(context, StringResources.restart_button));
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (item.getItemId() == RESTART_ITEM && listener != null) {
						listener.onRestartRequested();
						return true;
					}
					return false;
				}
			});
			menu.show();
		}
	};
}
