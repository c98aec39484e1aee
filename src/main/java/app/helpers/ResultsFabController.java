/*
 * Drives a floating upload button that shows how many survey results are stored on the device.
 * attachTo creates one FabButton and pins it to the bottom-right of a RelativeLayout. Every state
 * change then funnels into updateFab: setFabVisible, startLoading, finishLoading and refresh all
 * call it. updateFab reads the stored-result count and the auto-upload flag and sets the button's
 * visibility, badge, enabled state and colours. Clicks go to a single optional ClickListener.
 */
package app.helpers;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import app.data.SurveyResultStore;
import app.res.BoolIds;
import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.SurveyController;
import app.res.SurveyEngine;
import app.res.SurveyErrors;

import com.teltaria.engine.widget.fab.FabButton;

import survey.model.SurveySetting;

public class ResultsFabController {
	private RelativeLayout container = null;
	private FabButton fab = null;
	private Context context;
	private ClickListener listener = null;
	/**
	 * fabVisible and loaded together pick one of three states in updateFab: GONE when not visible,
	 * INVISIBLE (still taking layout space) when visible but not loaded, and fully rendered only
	 * when both are true.
	 */
	private boolean fabVisible = false;
	private boolean loaded = false;
	
	public ResultsFabController(Context webContext) {
		this.context = webContext;	
	}
	
	/**
	 * Resource flags override the survey setting: FAB_DISABLED wins over FAB_ENABLED, and the
	 * DisableUploadResultFAB setting decides only when neither flag is set. A missing setting
	 * means the button is allowed.
	 */
	public static boolean isFabAllowed(Context context, SurveyController controller) {
		if (context.getResources().getBoolean(BoolIds.FAB_DISABLED)) return false;
		if (context.getResources().getBoolean(BoolIds.FAB_ENABLED)) return true;
		
		SurveySetting setting = controller.findTheme(SurveySetting.Key.DisableUploadResultFAB);
		if (setting == null) return true;

		return !setting.getBooleanValue();
	}
	
	private void updateFab() {
		// Nothing to draw until attachTo has created the button.
		if (fab == null) return;
		
		if (!fabVisible) {
			fab.setVisibility(View.GONE);
		} else {
			if (loaded) {
				long count = 0;
				// Each failed read falls back on its own: the count to 0 and uploading to false.
				// An error therefore shows the idle state instead of throwing.
				try { count = SurveyResultStore.countResults(context); } catch (SurveyErrors.SurveyException ex) { ex.printStackTrace(); }
				
				Boolean uploading = false;
				try { uploading = SurveyEngine.getInstance(context).isAutoUploadEnabled(); } catch (SurveyErrors.SurveyException ex) { ex.printStackTrace(); }

				// An active auto-upload takes precedence over the count. The button is disabled
				// and shows a "..." badge even when results are waiting.
				if (uploading) {
					fab.setEnabled(false);
					fab.setBadgeText("...");
					fab.setBadgeHidden(false);
					
					fab.setColorNormalResId(ColorIds.fab_idle_normal);
					fab.setColorPressedResId(ColorIds.fab_idle_pressed);
					fab.setColorDisabledResId(ColorIds.fab_idle_disabled);
				} else if (count == 0) {
					fab.setEnabled(false);
					fab.setBadgeText("0");
					fab.setBadgeHidden(true);

					fab.setColorNormalResId(ColorIds.fab_idle_normal);
					fab.setColorPressedResId(ColorIds.fab_idle_pressed);
					fab.setColorDisabledResId(ColorIds.fab_idle_disabled);
				} else if (count <= 99) {
					fab.setEnabled(true);
					fab.setBadgeHidden(false);
					fab.setBadgeText(String.valueOf(count));
					
					fab.setColorNormalResId(ColorIds.fab_active_normal);
					fab.setColorPressedResId(ColorIds.fab_active_pressed);
					fab.setColorDisabledResId(ColorIds.fab_active_disabled);		
				} else {
					fab.setEnabled(true);
					fab.setBadgeHidden(false);
					fab.setBadgeText("99+");
					
					fab.setColorNormalResId(ColorIds.fab_active_normal);
					fab.setColorPressedResId(ColorIds.fab_active_pressed);
					fab.setColorDisabledResId(ColorIds.fab_active_disabled);
				}
				
				fab.setVisibility(View.VISIBLE);
			} else {
				fab.setVisibility(View.INVISIBLE);
			}

		}
	}
	
	public void finishLoading() {
		// Acts only while a rendered button is showing. Clearing loaded makes the next updateFab
		// turn it INVISIBLE.
		if (fabVisible && loaded) {
			loaded = false;
			updateFab();
		}
	}
	
	public void setFabVisible(boolean visible) {
		if (fabVisible != visible) {
			fabVisible = visible;
			updateFab();
		}
	}
	
	public void attachTo(RelativeLayout home) {
		// Re-attaching moves the same FabButton. It is removed from the old container first
		// because a view can have only one parent, and a null argument just detaches it.
		if (container != null) {
			if (fab != null) container.removeView(fab);			
			container = null;
		}
		
		container = home;
		
		if (container != null) {
			if (fab == null) {
				fab = new FabButton(context);
			}
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			fab.setLayoutParams(params);
			fab.setIcon(DrawableIds.ic_upload);
			fab.setOnClickListener(clickListener);
			
			container.addView(fab);
			updateFab();
		}
	}	
	
	public void startLoading() {
		if (fabVisible && !loaded) {
			loaded = true;
			updateFab();
		}
	}
	
	public void refresh() {
		updateFab();
	}
	
	/**
	 * Created with the instance, so it already exists when attachTo assigns it. A click with no
	 * listener set is ignored.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) listener.onClick();
		}
	};
	
	public void setListener(ClickListener listener) {
		this.listener = listener;
	}
	
	public interface ClickListener {
		public void onClick();
	}
}
