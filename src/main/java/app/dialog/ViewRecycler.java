/*
 * Detaches a view tree from its listeners and drawables: clearActivityViews looks up a root view,
 * clearViewListeners strips a single view, and clearChildViews recurses depth-first through groups
 * before removing their children. Each listener reset has its own try block so one failure does
 * not stop the others.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ViewRecycler {

    /**
     * An id that is not found leaves nothing to clear. Errors are swallowed, and System.gc is only
     * requested when nothing earlier threw.
     */
    public static void clearActivityViews(Activity activity, int layoutID){
        try {
            View view = activity.findViewById(layoutID);
            if(view != null) {
            	clearViewListeners(view);
                if(view instanceof ViewGroup) {
                    clearChildViews((ViewGroup)view);
                }
            }
            System.gc();
        } catch(Throwable solecism) {
            // Whoops!
        }
    }

    public static void clearChildViews(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        // Children are cleared while still attached; removeAllViews runs only after the loop, so
        // childCount and the indices stay valid throughout.
        for(int i=0; i < childCount; ++i) {
            View child = viewGroup.getChildAt(i);
            clearViewListeners(child);
            if(child instanceof ViewGroup) {
                clearChildViews((ViewGroup)child);
            } 
        }
        try {
			viewGroup.removeAllViews();
		} catch (Throwable solecism) {
			// Whoops!
		} 
    }
    public static void clearViewListeners(View view){
    	try {
            view.setOnClickListener(null);
        } catch(Throwable solecism) {
            // Whoops!
        } 
    	try {
            view.setOnCreateContextMenuListener(null);
        } catch(Throwable solecism) {
            // Whoops!
        } 
    	try {
            view.setOnFocusChangeListener(null);
        } catch(Throwable solecism) {
            // Whoops!
        }  
    	try {
            view.setOnKeyListener(null);
        } catch(Throwable solecism) {
            // Whoops!
        } 
    	try {
            view.setOnLongClickListener(null);
        } catch(Throwable solecism) {
            // Whoops!
        } 
 
    	try {
            view.setOnClickListener(null);
        } catch(Throwable solecism) {
            // Whoops!
        } 
 
    	// Setting each drawable's callback to null detaches the drawable from this view;
    	// ImageViews also lose their image and background drawables.
    	Drawable drawable = view.getBackground();
        if(drawable != null) {
            drawable.setCallback(null);
        } 
    	if(view instanceof ImageView) {
            ImageView imageView = (ImageView)view;
            drawable = imageView.getDrawable();
            if(drawable != null) {
                drawable.setCallback(null);
            }
            imageView.setImageDrawable(null); 
            imageView.setBackgroundDrawable(null);
    	}
    }
}
