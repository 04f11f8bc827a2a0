// Stand-in for Play services Vision (served only as an AndroidX build): the camera feeding a
// detector. The camera is a device, so this one opens and closes but never delivers a frame or
// a picture.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * A camera that keeps its settings and whether it runs; no frames reach the detector.
 */
public class CameraSource {

    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    /** Told when the shutter fires. */
    public interface ShutterCallback {
        void onShutter();
    }

    /** Gets the JPEG bytes of a picture. */
    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    private final int facing;
    private final Size requestedPreviewSize;
    private boolean started;

    private CameraSource(int facing, Size requestedPreviewSize) {
        this.facing = facing;
        this.requestedPreviewSize = requestedPreviewSize;
    }

    /** Starts the camera on holder's surface (nothing is drawn there). */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        started = true;
        return this;
    }

    public void stop() {
        started = false;
    }

    /** Stops the camera; it is not used afterwards. */
    public void release() {
        stop();
    }

    /** The preview size while started (the requested one), else null. */
    public Size getPreviewSize() {
        return started ? requestedPreviewSize : null;
    }

    public int getCameraFacing() {
        return facing;
    }

    /** Accepted; with no camera no picture is taken, so the callbacks are never called. */
    public void takePicture(ShutterCallback shutter, PictureCallback jpeg) {
    }

    public static class Builder {

        private int facing = CAMERA_FACING_BACK;
        private Size previewSize = new Size(1024, 768);

        /** context and detector are accepted; no frames are ever passed to the detector. */
        public Builder(Context context, Detector<?> detector) {
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            previewSize = new Size(width, height);
            return this;
        }

        /** Accepted; there are no frames. */
        public Builder setRequestedFps(float fps) {
            return this;
        }

        /** Accepted; there is no lens. */
        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(facing, previewSize);
        }
    }
}
