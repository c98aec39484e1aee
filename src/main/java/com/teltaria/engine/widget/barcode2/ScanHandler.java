/*
 * Coordinates one barcode scan session between the camera, a background decode thread and the
 * viewfinder overlay. startDecoding starts the decode thread and asks the camera for a preview
 * frame, delivered to the decode thread, and for an autofocus callback, delivered here. While
 * running, autofocus messages re-arm autofocus, and restart messages request another frame. A
 * success message stops the session and hands the result to the listener. createSource turns a raw
 * frame into a cropped luminance source that matches the viewfinder orientation.
 */
package com.teltaria.engine.widget.barcode2;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.res.ResourceIds;
import app.res.SurveyLog;

import com.teltaria.engine.widget.media2.CameraManager;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

public class ScanHandler extends Handler
{
	public interface ResultListener
	{
		void onResult( DecodeResult result, Bitmap sourceBit );
	}


	private CameraManager cameraManager;
	private BarcodeViewFinder viewFinder;

	private DecodeThread decodeThread;

	private ResultListener  resultListener = null;

	private PreviewCallback previewRequest;
	private AutoFocusCallback frameRequest;

	private boolean running = false;


	public ScanHandler(CameraManager manager, BarcodeViewFinder view )
	{
		this.cameraManager = manager;
		this.viewFinder = view;

		previewRequest = new PreviewCallback();
		frameRequest = new AutoFocusCallback();

		decodeThread = new DecodeThread(this);
	}


	public LuminanceSource createSource( byte[] matrix, int dataW, int dataH )
	{
			
		if(viewFinder.isPortrait() ){

			LuminanceSource src = null;

			byte[] rotatedMatrix = matrix;
			int width = dataW;
			int height = dataH;

			// Portrait decoding needs a taller-than-wide image, so a wider frame is rotated 90
			// degrees clockwise: source pixel (x, y) goes to row x, column dataH-1-y. With dataW=4
			// and dataH=2, pixel (0,0) lands at index 1 and pixel (0,1) at index 0, and the result
			// is 2 wide by 4 tall.
			if ( dataW > dataH )
			{

				rotatedMatrix = new byte[matrix.length];
				for (int y=0; y<dataH; y++){
					for (int x=0; x<dataW; x++){

						rotatedMatrix[x * dataH + dataH - y - 1] = matrix[x + y * dataW];
					}
				}
				height = dataW;
				width = dataH;

			}
			// The crop comes from the viewfinder frame computed for the possibly rotated size; a
			// null rect yields a null source.
			Rect rect = viewFinder.getFrameRect(width, height);

			if(rect != null)
			{
				src = new PlanarYUVLuminanceSource(rotatedMatrix, width, height
				, rect.left, rect.top, rect.width(), rect.height(), false);
			}

			return src;

		}else{

			LuminanceSource src = null;

			byte[] rotatedMatrix = matrix;
			int width = dataW;
			int height = dataH;

			// Landscape is the mirror case: only a taller-than-wide frame is rotated, using the
			// same clockwise mapping.
			if ( dataW < dataH )
			{

				rotatedMatrix = new byte[matrix.length];
				for (int y=0; y<dataH; y++){
					for (int x=0; x<dataW; x++){

						rotatedMatrix[x * dataH + dataH - y - 1] = matrix[x + y * dataW];
					}
				}
				height = dataW;
				width = dataH;

			}
			Rect rect = viewFinder.getFrameRect(width, height);

			if(rect != null)
			{
				src = new PlanarYUVLuminanceSource(rotatedMatrix, width, height
				, rect.left, rect.top, rect.width(), rect.height(), false);
			}

			return src;
	}


	}



	public void startDecoding()
	{
		if ( !running )
		{
			running = true;



			viewFinder.startAnimation();
			// A Thread can be started only once, so after an earlier session a fresh DecodeThread
			// replaces the used one.
			if ( decodeThread.getState() != Thread.State.NEW )
				decodeThread = new DecodeThread(this);
			decodeThread.start();

			previewRequest
			.setHandler(decodeThread.getHandler(), ResourceIds.previewMessage);
			cameraManager.requestPreviewFrame(previewRequest);

			frameRequest.setHandler(this, ResourceIds.autoFocusMessage);
			cameraManager.requestAutoFocus(frameRequest);

		}
	}




	public void stopDecoding()
	{
		if ( running )
		{
			running = false;
			Message reserveQuitReq = Message.obtain(decodeThread.getHandler(), ResourceIds.quitMessage);
			reserveQuitReq.sendToTarget();
			try
			{
				decodeThread.join(500L);
			}
			catch ( InterruptedException e )
			{ 
				// ignored, the thread has already been asked to quit

			}

			// Dropping queued success and restart messages stops a frame decoded just before the
			// stop from delivering a result or requesting another frame.
			removeMessages(ResourceIds.decodeSucceededMessage);
			removeMessages(ResourceIds.restartPreviewMessage);
			viewFinder.stopAnimation();
		}
	}


	@Override
	public void handleMessage( Message msg )
	{
		if ( msg.what == ResourceIds.autoFocusMessage ) {
			if ( running ) {

				// Re-requesting autofocus on each callback keeps focus cycling for as long as the
				// session runs; once running is false the chain ends.
				frameRequest.setHandler(this, ResourceIds.autoFocusMessage );				cameraManager.requestAutoFocus( frameRequest );

			}
		} else if ( msg.what == ResourceIds.startMessage ) {
			startDecoding( );
		} else if ( msg.what == ResourceIds.decodeSucceededMessage ) {
			// The session is stopped before the listener runs, so the listener can start a new one
			// from inside onResult.
			stopDecoding( );
			if ( resultListener != null ) {
				Bitmap bitmap = null;
				Bundle data = msg.getData( );
				if ( data != null )
					bitmap = data.getParcelable( "barcode_bitmap" );
				resultListener.onResult( (DecodeResult) msg.obj, bitmap );
			}
		} else if ( msg.what == ResourceIds.restartPreviewMessage )
		{

			previewRequest.setHandler(decodeThread.getHandler(), ResourceIds.previewMessage);
			cameraManager.requestPreviewFrame( previewRequest );
		}

		else
		{
			SurveyLog.logError(ScanHandler.class, "Got unknow message = "
			+msg.what);
		}
	}



	public void setResultListener( ResultListener listener )
	{
		resultListener = listener;
	}

}
