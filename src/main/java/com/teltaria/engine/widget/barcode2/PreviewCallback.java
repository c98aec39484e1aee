package com.teltaria.engine.widget.barcode2;

import android.os.Handler;
import android.os.Message;

import com.teltaria.engine.widget.media2.CameraEngine;

/**
 * Hands one preview frame to a handler as a message (what = the given message, arg1/arg2 = width/height,
 * obj = the frame's YUV data), then forgets the handler until it is set again.
 */
final class PreviewCallback implements CameraEngine.FrameCallback
{
	private Handler previewHandler;
	private int previewMessage;

	void setHandler(Handler previewHandler, int previewMessage)
	{
		this.previewHandler = previewHandler;
		this.previewMessage = previewMessage;
	}

	@Override
	public void onPreviewFrame(byte[] data, int width, int height, CameraEngine engine)
	{
		if (previewHandler != null)
		{
			Message message = previewHandler.obtainMessage(previewMessage, width, height, data);
			message.sendToTarget();
			previewHandler = null;
		}
	}
}
