package com.teltaria.engine.menu;

import android.view.View;
import android.widget.FrameLayout;

import app.dialog.ViewRecycler;

import com.teltaria.engine.activity.AdminActivity;

/**
* Base class for all views in the admin menu
*/
public abstract class BaseMenuView extends FrameLayout {
	
	/** Reference to the activity that is using these views. */
	private AdminActivity adminActivity;
	
	/**
	 * Standard constructor which saves a reference to the given activity
	 * 
	 * @param context
	 * 		The activity in which this view is supposed to be used
	 */
	public BaseMenuView(AdminActivity context) {
		super(context);
		adminActivity = context;
	}
	
	
	/**
	 * Cleans up all resources used by the view
	 */
	public void destroy() {
		releaseViews();
		try {
			ViewRecycler.clearChildViews(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls the onPause() function of the view
	 */
	public void pause() {
		onPause();
	}
	
	/**
	 * Returns the activity into which this view belongs
	 * 
	 * @return
	 * 		The activity into which this view belongs
	 */
	protected AdminActivity getAdminActivity() {
		return adminActivity;
	}
	
	/**
	 * This is called to determine what the header for the currently displayed view is. Must be overridden
	 * 
	 * @return
	 * 		The string for the header
	 */
	public abstract String getHeaderString();
	
	/**
	 * Hides the start button of the admin activity
	 */
	protected void returnToAdminMenu() {
		adminActivity.hideStartButton();
	}
	
	/**
	 * Call this method to execute actions when the view gets started
	 */
	public void start() {
		onStart();
	}
	
	/**
	 * Must be implemented to execute the actions required when the current view is paused
	 */
	protected abstract void onPause();
	
	/**
	 * Must be implemented to release all resources and views PRIOR to clearing out the child views
	 */
	protected abstract void releaseViews();
	
	/**
	 * Must be implemented to execute the actions required when the current view is resumed
	 */
	protected abstract void onResume();
	
	/**
	 * Must be implemented to execute the actions required when the view gets started
	 */
	protected abstract void onStart();
	
	/**
	 * Call this method to execute the actions required when the current view is resumed
	 */
	public void resume() {
		onResume();
	}
	
	/**
	 * Called on back navigation. Does nothing unless overridden
	 */
	public void onBack() {
	}
	
	/**
	 * Called on a back press. It returns true if the event was processed, false otherwise
	 * 
	 * @return True if the event was processed, false otherwise
	 */
	public boolean onBackPressed() {
		return false;
	}
	
	/**
	 * Shows the start button of the admin activity
	 */
	protected void showProgress() {
		adminActivity.showStartButton();
	}
	
	/**
	 * Loads the layout resource of layoutId into this container
	 * 
	 * @param layoutId
	 *            The resource to load
	 */
	protected void setContentView(int layoutId) {
		inflate(getContext(), layoutId, this);
	}
	
}
