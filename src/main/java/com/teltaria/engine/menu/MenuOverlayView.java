/*
 * A LinearLayout holding at most one close-request listener; dismiss forwards a close request to
 * that listener instead of closing the view itself.
 */
package com.teltaria.engine.menu;

import android.content.Context;
import android.widget.LinearLayout;

public class MenuOverlayView extends LinearLayout{
	public interface MenuOverlayCloseRequestListener{
		void onCloseRequested();
	}
	private MenuOverlayCloseRequestListener closeRequestListener;
	
	public void dismiss(){
		// The field is copied to a local once, so the null check and the call both use the same
		// listener.
		MenuOverlayCloseRequestListener closeListener = this.closeRequestListener;
		if (closeListener != null) closeListener.onCloseRequested();
	}
	
	public void setMenuOverlayCloseRequestListener(MenuOverlayCloseRequestListener listener){
		this.closeRequestListener = listener;
	}
	
	protected MenuOverlayView(Context context) {
		super(context);
	}
}
