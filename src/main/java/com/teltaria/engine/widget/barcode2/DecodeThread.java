package com.teltaria.engine.widget.barcode2;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.res.ResourceIds;
import app.res.SurveyLog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes preview frames. Its handler takes ResourceIds.previewMessage (obj = YUV data,
 * arg1/arg2 = width/height) and ResourceIds.quitMessage. A decoded frame goes back to the scan handler as
 * ResourceIds.decodeSucceededMessage (obj = DecodeResult, the frame's greyscale thumbnail under
 * "barcode_bitmap" in the data); a frame without a barcode as ResourceIds.restartPreviewMessage.
 */
final class DecodeThread extends Thread
{
	public static final String BARCODE_BITMAP = "barcode_bitmap";

	private final ScanHandler scanHandler;
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	DecodeThread(ScanHandler scanHandler)
	{
		this.scanHandler = scanHandler;
	}

	Handler getHandler()
	{
		try
		{
			handlerInitLatch.await();
		}
		catch (InterruptedException e)
		{
			// continue; the handler is set before the latch opens
		}
		return handler;
	}

	@Override
	public void run()
	{
		Looper.prepare();
		handler = new DecodeHandler();
		handlerInitLatch.countDown();
		Looper.loop();
	}

	private final class DecodeHandler extends Handler
	{
		private final MultiFormatReader multiFormatReader;

		DecodeHandler()
		{
			multiFormatReader = new MultiFormatReader();
			multiFormatReader.setHints(null); // all formats
		}

		@Override
		public void handleMessage(Message message)
		{
			if (message.what == ResourceIds.previewMessage)
			{
				decode((byte[]) message.obj, message.arg1, message.arg2);
			}
			else if (message.what == ResourceIds.quitMessage)
			{
				Looper looper = Looper.myLooper();
				if (looper != null)
				{
					looper.quit();
				}
			}
		}

		private void decode(byte[] data, int width, int height)
		{
			Result rawResult = null;
			LuminanceSource source = null;

			try
			{
				source = scanHandler.createSource(data, width, height);
			}
			catch (IllegalArgumentException e)
			{
				// the crop rectangle does not fit the frame
				SurveyLog.logException(DecodeThread.class, e);
			}

			if (source != null)
			{
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				try
				{
					rawResult = multiFormatReader.decodeWithState(bitmap);
				}
				catch (ReaderException re)
				{
					// no barcode in this frame
				}
				finally
				{
					multiFormatReader.reset();
				}
			}

			if (rawResult != null)
			{
				Message message = Message.obtain(scanHandler, ResourceIds.decodeSucceededMessage, new DecodeResult(rawResult));
				Bundle bundle = new Bundle();
				bundle.putParcelable(BARCODE_BITMAP, toBitmap(source));
				message.setData(bundle);
				message.sendToTarget();
			}
			else
			{
				Message.obtain(scanHandler, ResourceIds.restartPreviewMessage).sendToTarget();
			}
		}

		private Bitmap toBitmap(LuminanceSource source)
		{
			if (!(source instanceof PlanarYUVLuminanceSource))
			{
				return null;
			}
			PlanarYUVLuminanceSource yuv = (PlanarYUVLuminanceSource) source;
			int[] pixels = yuv.renderThumbnail();
			int width = yuv.getThumbnailWidth();
			int height = yuv.getThumbnailHeight();
			return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
		}
	}
}
