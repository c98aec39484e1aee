package com.teltaria.engine.widget.barcode2;

import android.os.Handler;
import android.os.Message;

import com.teltaria.engine.widget.media2.CameraEngine;

/**
 * Reports the end of an auto-focus cycle to a handler after a pause (obj = whether it succeeded),
 * so that the handler can start the next cycle; then forgets the handler until it is set again.
 */
final class AutoFocusCallback implements CameraEngine.FocusCallback
{
	private static final long AUTOFOCUS_INTERVAL_MS = 1500L;

	private Handler autoFocusHandler;
	private int autoFocusMessage;

	void setHandler(Handler autoFocusHandler, int autoFocusMessage)
	{
		this.autoFocusHandler = autoFocusHandler;
		this.autoFocusMessage = autoFocusMessage;
	}

	@Override
	public void onFocusResult(boolean success, CameraEngine engine)
	{
		if (autoFocusHandler != null)
		{
			Message message = autoFocusHandler.obtainMessage(autoFocusMessage, success);
			autoFocusHandler.sendMessageDelayed(message, AUTOFOCUS_INTERVAL_MS);
			autoFocusHandler = null;
		}
	}
}
