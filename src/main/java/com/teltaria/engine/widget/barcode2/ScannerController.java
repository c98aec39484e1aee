/*
 * Helps an owner view run a BarcodeScannerView. startScan checks the camera permission, builds a
 * scanner configured from device settings and orientation, and asks the listener to attach it.
 * Scanner results are passed on to the listener. When a scan is cancelled, the listener decides
 * whether the scanner is released or kept.
 */
package com.teltaria.engine.widget.barcode2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.res.SurveyErrors.SurveyException;
import app.config.DeviceUtils;
import app.helpers.OrientationUtils;

/**
* The {@link BarcodeScannerView} requires a lot of work to set up.. If you want to use it in your
* view, the scanner controller offers an easy helper class to do it.
**/

public class ScannerController implements BarcodeScannerView.ScanListener {

   /**
* Callbacks for the owner of the scanner.
**/

   public interface Listener {


      boolean attachScanner( View scanView );


      void requestCameraPermission();

      boolean canReleaseScanner();

      void onBarcodeScanned( String format, String content );

   }

   private Listener listener = null;
   private BarcodeScannerView scanner = null;
   private Context context;

   public ScannerController( Context context ) {
      this.context = context;
   }


   @Override
   public void onBarcodeResult( String format, String content ) {
      // forward results to the listener
      if ( listener != null )
         listener.onBarcodeScanned(format, content);

   }




   @Override
   public void onScanCancelled() {
      if ( scanner == null )
         return;
      // The callback is detached while the owner decides, and put back only when the scanner is
      // kept, so a released scanner no longer calls back here.
      scanner.setBarcodeScannerV2Listener(null);
      if ( listener != null ) {
         if ( listener.canReleaseScanner( ) ) {
            scanner.release();
            scanner = null;
         } else {
            scanner.setBarcodeScannerV2Listener(this);
         }

      } else {
         scanner.setBarcodeScannerV2Listener(this);
      }

   }




   public void startScan() {

      if ( listener != null ) {

         // Without the camera permission no scanner is built; the listener is asked to request it,
         // and startScan has to be called again afterwards.
         if ( ContextCompat.checkSelfPermission( context, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED ) {
            listener.requestCameraPermission();
         } else {
            // A failed lookup of camera facing or focus mode falls back to 0, and scanning still
            // goes ahead.
            int deviceId = 0;
            try {
               deviceId = DeviceUtils.getCameraFacing( context );
            } catch ( SurveyException e ) {
               // nothing to do :)
            }
            int options = 0;
            try {
               options = DeviceUtils.getFocusMode( context );
            } catch ( SurveyException e ) {
               // nothing to do :)
            }
            // An earlier scanner is detached and released first, so repeated calls do not leave an
            // older scanner running.
            if ( scanner != null ) {
               scanner.setBarcodeScannerV2Listener(null);
               scanner.release();
            }
            // initializes the scanner and attaches it to parent
            scanner = new BarcodeScannerView(context, deviceId);
            scanner.setFocusMode(options);
            if ( OrientationUtils.isLandscape( context) )
               scanner.setLandscapeMode( (true) );
            scanner.setBarcodeScannerV2Listener(this);

            // If the owner cannot attach the view, the new scanner is released and forgotten.
            if ( !listener.attachScanner( (scanner)) ) {
               scanner.release();
               scanner = null;
            }
         }
      }

   }

   public void restartScan() {
      startScan();
   }


   public void pauseScan() {
      if ( scanner == null )
         return;
      scanner.stopScanning();
   }

   public void setListener( Listener listener ) {
      this.listener = listener;
   }
}
