/*
 * Defines the abstract camera contract. The static factory returns the CameraEngineImpl
 * implementation, and callers then drive preview, focus, capture, recording and settings through
 * the abstract methods. Results come back through the nested callback interfaces, each of which
 * also receives the engine that produced the result.
 */
package com.teltaria.engine.widget.media2;

import android.content.Context;
import android.hardware.Camera;

import app.data.TemporaryBitmap;

import java.io.IOException;

public abstract class CameraEngine {

        /**
         * Delivers a finished photo as a TemporaryBitmap, unlike PictureCallback, which passes raw
         * bytes.
         */
        public interface CameraEventListener {
            void onPhotoReady(TemporaryBitmap bitmap);
            void onCameraReleased();
        }

        // opens the first camera facing the given way (Camera.CameraInfo.CAMERA_FACING_BACK / _FRONT)
        protected static CameraEngine create(Context context, int cameraFacing, CameraEventListener listener) {
                // Each call constructs a new CameraEngineImpl; no instance is cached or shared
                // between callers.
                return new CameraEngineImpl(context, cameraFacing, listener);
        }



        public interface FocusCallback {
                void onFocusResult(boolean success, CameraEngine engine);
        }

        public interface PictureCallback {
                /**
                 * Receives the raw JPEG bytes together with the engine that took them.
                 */
                void onPictureTaken(byte[] jpegData, CameraEngine engine);
        }

        public interface FrameCallback {
                /**
                 * Width and height are passed alongside the frame bytes, since the byte array
                 * alone carries no dimensions.
                 */
                void onPreviewFrame(byte[] data, int width, int height, CameraEngine engine);
        }


        public abstract void release();

        public abstract void unlock();

        public abstract boolean isFrontCamera();

        public abstract int getOrientation();

        public abstract void setRotation(int rotation);

        /**
         * Declares IOException, so callers must handle a failure to attach the host.
         */
        public abstract void setPreviewHost(PreviewHost previewHost) throws IOException;

        public abstract void startPreview();

        public abstract void stopPreview();

        public abstract boolean isPreviewing();

        /**
         * Takes a Camera.Size, the same type that getPreviewSize returns for a requested width and
         * height.
         */
        public abstract void setPreviewSize(Camera.Size dimensions);

        public abstract Camera.Size getPreviewSize(int width, int height);

        public abstract void setPictureSize(Camera.Size dimensions);

        public abstract Camera.Size getPictureSize(int width, int height, boolean forceMax);

        public abstract void setFocusMode(int mode);

        public abstract void setFlashMode(int mode);

        public abstract int getFlashMode();

        public abstract void setFocusCallback(FocusCallback callback);

        public abstract void takePicture(PictureCallback callback);

        public abstract void requestPreviewFrame(FrameCallback callback);

        public abstract void setZoom(int zoom);

        public abstract boolean isRecording();

        /**
         * Like setPreviewHost, it takes a PreviewHost and may throw IOException.
         */
        public abstract void startRecording(PreviewHost previewHost) throws IOException;

        public abstract void stopRecording();

        public abstract void setLocation(double latitude, double longitude, double altitude, long time, String provider);

        public abstract void setJpegQuality(int quality);

}
