/*
 * A survey question view that shows a live camera preview, takes one photo, saves it as a JPEG in
 * a temp file and hands that path to its controller, or shows an earlier saved photo instead. The
 * `currentMode` field decides which of two states the view is in: capture mode shows the live
 * preview with take and switch buttons, and preview mode shows the still image with a retake
 * button. On activation it subscribes to permission results, enables an orientation listener and,
 * if the camera is usable, builds and starts a `CameraSource`. `onPause` releases the camera
 * source and `onResume` rebuilds it. A capture moves the view to preview mode, corrects the image
 * orientation and writes the file on an io thread, then loads the file into the image view on the
 * main thread.
 */
package com.velnodex.qts.androidapp.landscape.views.photo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.glidebitmappool.GlideBitmapFactory;
import com.glidebitmappool.GlideBitmapPool;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.squareup.picasso.Picasso;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.PermissionConstants;
import com.velnodex.qts.androidapp.common.view.camera.BarcodeGraphicTracker;
import com.velnodex.qts.androidapp.common.view.camera.BarcodeTrackerFactory;
import com.velnodex.qts.androidapp.common.view.camera.CameraSourcePreview;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.landscape.controller.QRBarCodeController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class PhotoCaptureView2 extends BaseView<QRBarCodeController> implements BarcodeGraphicTracker.Callback {
    private final String TAG = "[PHOTO CAPTURE 2]";

    /**
     * Picked in `correctCaptureImageRotation`: a flip is applied only to front-camera shots, and
     * only a back-camera shot is rotated.
     */
    private enum FlipType {HORIZONTAL, VERTICAL, NONE}

    /**
     * CAPTURE means the live camera preview is running or expected; PREVIEW means a saved image is
     * shown. The constructor starts in CAPTURE.
     */
    private enum MODE {PREVIEW, CAPTURE}

    private CameraSourcePreview preview;

    // control button
    private ImageView takeButton, retakeButton, switchCameraButton, previewImage;
    // no camera error message
    private TextView noCameraTextView;

    private OrientationEventListener listener;
    private MODE currentMode;
    /**
     * Holds a `CameraSource` facing constant. `switchFace` toggles it, `buildCameraSource`
     * receives it, and `correctCaptureImageRotation` reads it to choose mirroring or rotation.
     */
    private int currentFace;
    /**
     * Quarter-turn index from 0 to 3 set by the orientation listener. It is -1 until the first
     * reading.
     */
    private int currentRotation;
    /**
     * Path of the shown photo, or an empty string when there is none. `retake` deletes that file
     * and passes the empty path to the controller.
     */
    private String captureImagePath;
    /**
     * `isCapturing` blocks a second `takePicture` until the picture callback finishes.
     * `hasPermission` is set by `checkCameraSource` and by permission results, and `onResume`
     * reads it.
     */
    private boolean hasPermission, isCapturing;

    private CameraSource cameraSource;
    private BarcodeDetector detector;

    private TextView debugTxt;

    public PhotoCaptureView2(Context context) {
        super(context);
        currentMode = MODE.CAPTURE;
        currentFace = CameraSource.CAMERA_FACING_BACK;
        currentRotation = -1;
        captureImagePath = "";
        hasPermission = false;
        isCapturing = false;
    }

    /**
     * An empty path or a missing file returns early and leaves the mode unchanged. Otherwise the
     * view switches to PREVIEW, so `onViewActive` shows the image instead of starting the camera.
     */
    public void setImageAnswer(String path) {
        if (TextUtils.isEmpty(path)) {
            // no image answer
            return;
        }

        File image = new File(path);
        if (image != null && !image.exists()) {
            // path not found
            return;
        }

        currentMode = MODE.PREVIEW;
        captureImagePath = path;
        hideControl();
        showPreviewControl();
        loadImageToPreview(image);
    }

    /**
     * Hides the live preview and shows the image view. Picasso then loads the file into that view
     * asynchronously, and any exception thrown while setting this up is only logged.
     */
    private void loadImageToPreview(File image) {
        try {
            preview.setVisibility(View.GONE);
            previewImage.setVisibility(View.VISIBLE);
            Log.e(TAG, "-------------------->>>>> Load image to preview " + captureImagePath);
            Picasso.with(QuickTapSurvey.getAppContext())
                    .load(image)
                    .into(previewImage);
        } catch (Exception e) {
            Log.w(TAG, "error occurred: " + e.getMessage(), e);
        }
    }

    /**
     * Posts to the main thread because it is also called from the io thread inside
     * `correctCaptureImageRotation`. The `textView1` view is looked up on first use.
     */
    private void debug(final String string) {
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            if (debugTxt == null) {
                debugTxt = (TextView) bottomView.findViewById(R.id.textView1);
            }
            debugTxt.append(string + "\r\n");
        });
    }

    /**
     * Inflates the camera layout and binds every view field and click handler. `hideControl`,
     * `showCaptureControl` and the other view methods dereference these fields, so this must run
     * before them.
     */
    @Override
    protected void refresh() {
        Log.e(TAG, "-------------------->>>>> REFRESH");
        addSurveyView(R.layout.landscape_camera_2);
        preview = bottomView.findViewById(R.id.preview_view);
        previewImage = bottomView.findViewById(R.id.last_photo_preview);
        noCameraTextView = bottomView.findViewById(R.id.no_camera_text);
        switchCameraButton = bottomView.findViewById(R.id.switchCameraButton);
        takeButton = bottomView.findViewById(R.id.takePhotoButton);
        retakeButton = bottomView.findViewById(R.id.retakePhotoButton);
        takeButton.setOnClickListener(v -> capture());
        retakeButton.setOnClickListener(v -> retake());
        switchCameraButton.setOnClickListener(v -> switchFace());
        viewDidRender = true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        Log.e(TAG, "Rotation changed: " + newConfig.orientation);
    }

    /**
     * The listener is created once and enabled again on each activation, and `onPause` disables
     * it. It reacts only in capture mode while a camera source exists.
     */
    private void setupOrientationListener() {
        if (listener == null) {
            listener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (currentMode == MODE.CAPTURE && cameraSource != null) {
                        // Rounds degrees to the nearest quarter turn. For example 100/90 = 1.11
                        // gives 1, and 350/90 = 3.89 gives 4, which wraps to 0.
                        int newRotation = Math.round((orientation / 90.0f));
                        if (newRotation == 4) {
                            newRotation = 0;
                        }

                        // The first reading only records a baseline and does not rebuild the
                        // camera.
                        if (currentRotation == -1) {
                            currentRotation = newRotation;
                            return;
                        }

                        // Only a change that lands on index 1 or 3 rebuilds the camera. For
                        // example, going 1 to 3 rebuilds. Going 1 to 2 does nothing and leaves
                        // `currentRotation` at 1, so coming back to 1 also does nothing.
                        if (currentRotation != newRotation && newRotation % 2 != 0) {
                            currentRotation = newRotation;
                            Log.e(TAG, "Rotation changed: " + currentRotation);
                            hideControl();
                            // Releases the current source and preview, then builds a new source
                            // with the current facing.
                            setupCamera();
                            startPreview();
                            showCaptureControl();
                        }
                    }
                }
            };
        }

        if (listener.canDetectOrientation()) {
            listener.enable();
        } else {
            Log.e(TAG, "CAN NOT DETECT ROTATION CHANGE");
        }
    }

    /**
     * Rebuilds the camera only when permission is known, the view is in capture mode and the
     * source was cleared, for example by `onPause` or by a failed preview start.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "-------------------->>>>> RESUME - Permission: " + this.hasPermission);
        if (hasPermission) {
            if (currentMode == MODE.CAPTURE && cameraSource == null) {
                buildCameraSource(currentFace);
                startPreview();
            }
        }
    }

    /**
     * Stops and releases the preview and the source. `cameraSource` is set to null so that
     * `onResume` and `retake` build a fresh one.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "-------------------->>>>> PAUSE");
        if (preview != null) {
            preview.stop();
            preview.release();
        }

        if (cameraSource != null) {
            cameraSource.stop();
            cameraSource.release();
            cameraSource = null;
        }

        if (listener != null) {
            listener.disable();
        }
    }

    /**
     * Detected barcodes are ignored. The detector exists because `CameraSource.Builder` requires
     * one.
     */
    @Override
    public void onBarcodeFound(String value) {
    }

    /**
     * Does nothing unless a source exists and the device reports at least two cameras. The camera
     * is then rebuilt with the other facing.
     */
    private void switchFace() {
        if (cameraSource != null) {
            if (Camera.getNumberOfCameras() >= 2) {
                currentFace = currentFace == CameraSource.CAMERA_FACING_BACK ? CameraSource.CAMERA_FACING_FRONT : CameraSource.CAMERA_FACING_BACK;
                setupCamera();
                startPreview();
            }
        }
    }

    private void hideControl() {
        Log.e(TAG, "HIDE capture CONTROL");
        takeButton.setVisibility(View.GONE);
        retakeButton.setVisibility(View.GONE);
        switchCameraButton.setVisibility(View.GONE);
    }

    /**
     * The switch button appears whenever at least one camera is reported, even though `switchFace`
     * needs two.
     */
    private void showCaptureControl() {
        Log.e(TAG, "SHow capture CONTROL");
        takeButton.setVisibility(View.VISIBLE);
        retakeButton.setVisibility(View.GONE);
        if (Camera.getNumberOfCameras() > 0) {
            switchCameraButton.setVisibility(View.VISIBLE);
        }
    }

    private void showPreviewControl() {
        retakeButton.setVisibility(View.VISIBLE);
        previewImage.setVisibility(View.VISIBLE);
    }

    /**
     * Also runs as the error handler when saving a capture fails. It returns to capture mode,
     * deletes the previous file, reports the empty path to the controller, and builds a source
     * first if `onPause` or a failed start left it null.
     */
    private void retake() {
        hideControl();
        previewImage.setVisibility(View.GONE);
        showCaptureControl();
        currentMode = MODE.CAPTURE;
        if (!TextUtils.isEmpty(captureImagePath)) {
            File file = new File(captureImagePath);
            if (file != null && file.exists()) {
                file.delete();
            }
            captureImagePath = "";
        }

        if (controller != null) {
            controller.setPhotoCapturePath(captureImagePath);
        }
        previewImage.setVisibility(View.GONE);

        if (cameraSource == null) {
            buildCameraSource(currentFace);
        }
        startPreview();
    }

    /**
     * Creates an empty file with a random UUID name in the default temp directory. Returns null on
     * `IOException`, which makes the later save return false.
     */
    @Nullable
    private File generateFilePath() {
        File file = null;
        try {
            file = File.createTempFile(UUID.randomUUID().toString(), ".jpg");
        } catch (IOException e) {
            Log.w(TAG, "Error occurred: " + e.getMessage(), e);
            file = null;
        }

        return file;
    }

    private void capture() {
        // Ignores taps while no source exists or while a picture is still pending.
        if (cameraSource == null || isCapturing) {
            return;
        }

        isCapturing = true;
        // Inside the callback the mode and controls switch first, then the save job is started,
        // then the camera and preview stop. `isCapturing` is cleared once the job is scheduled,
        // not when the save finishes.
        cameraSource.takePicture(null, bytes -> {
            currentMode = MODE.PREVIEW;
            hideControl();
            showPreviewControl();

            // The file is written on an io thread, and the result is handled on the main thread.
            // If saving fails, the view returns to capture mode.
            Single.create(emitter -> {
                File outputFile = generateFilePath();
                // override exist file
                if (outputFile != null && outputFile.exists()) {
                    // `createTempFile` has already created the file, so this check is true
                    // whenever a file was made. The file is deleted and then rewritten by the
                    // save.
                    outputFile.delete();
                }

                boolean success = correctCaptureImageRotation(outputFile, bytes);
                if (success) {
                    emitter.onSuccess(outputFile);
                } else {
                    emitter.onError(new Throwable("Fail save to file"));
                }
            }).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(obj -> {
                        // Runs on the main thread because of `observeOn`. It records the path,
                        // shows the image and reports the path to the controller.
                        if (obj == null) {
                            return;
                        }
                        File imgFile = (File) obj;
                        captureImagePath = imgFile.getPath();
                        Log.e(TAG, "Save file path: " + captureImagePath);
                        loadImageToPreview(imgFile);
                        if (controller != null) {
                            controller.setPhotoCapturePath(captureImagePath);
                        }
                    }, error -> {
                        Log.w(TAG, "Error occurred: " + error.getMessage(), error);
                        retake();
                    });

            // The source is stopped but neither released nor set to null, so `retake` can restart
            // the same source with `startPreview`.
            cameraSource.stop();
            preview.stop();
            preview.setVisibility(View.INVISIBLE);
            isCapturing = false;
        });
    }

    /**
     * Writes the camera bytes unchanged. A null `outputFile` throws `NullPointerException`, which
     * is caught and turned into false.
     */
    private boolean saveImageByteArray(File outputFile, byte[] rawData) {

        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }

        try (FileOutputStream fos = new FileOutputStream(outputFile.getPath())) {
            fos.write(rawData);
            return true;
        } catch (IOException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Reads the EXIF orientation from the JPEG bytes, falling back to 0 when the tag is missing or
     * unreadable. It then chooses between writing the raw bytes and decoding, transforming and
     * re-encoding the image at JPEG quality 100. It returns false if writing fails.
     */
    private boolean correctCaptureImageRotation(File outputFile, byte[] rawData) {

        FlipType flipType = FlipType.NONE;
        float rotation = 0;
        InputStream is = new ByteArrayInputStream(rawData);
        int orientation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(is);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {
            debug(e.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.w(TAG, "Error occurred: " + e.getMessage(), e);
            }
        }

        Log.e(TAG, "Capture Image rotation: " + orientation);
        debug("Capture Image rotation: " + orientation);

        // A facing value other than these two case values leaves the flip at NONE and the rotation
        // at 0, so the image is re-encoded untransformed.
        switch (currentFace) {
            case CameraSource.CAMERA_FACING_FRONT:
                // front camera images are mirrored
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    flipType = FlipType.VERTICAL;
                } else {
                    flipType = FlipType.HORIZONTAL;
                }
                break;
            case CameraSource.CAMERA_FACING_BACK:
                // Any other tag, such as ROTATE_90, gets a 180-degree turn, not the angle the tag
                // names. NORMAL or UNDEFINED skips decoding entirely.
                if (orientation != ExifInterface.ORIENTATION_NORMAL
                        && orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                    rotation = 180;
                    break;
                }
                // no need to rotate anything here
                return saveImageByteArray(outputFile, rawData);
        }

        Bitmap original = GlideBitmapFactory.decodeByteArray(rawData, 0, rawData.length);
        Matrix matrix = new Matrix();
        // In every case the switch can reach, at most one of the rotation or the flip is
        // non-trivial, so the order of `postRotate` and `preScale` does not change the result
        // here.
        if (rotation > 0) matrix.postRotate(rotation);
        if (flipType == FlipType.VERTICAL) matrix.preScale(1.0f, -1.0f);
        if (flipType == FlipType.HORIZONTAL) matrix.preScale(-1.0f, 1.0f);

        // Filtering is on, so the transformed copy is smoothed.
        Bitmap rotateBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

        try (FileOutputStream fos = new FileOutputStream(outputFile.getPath())) {
            rotateBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            Log.w(TAG, "Error occurred: " + e.getMessage(), e);
            return false;
        } finally {
            // release bitmap
            GlideBitmapPool.putBitmap(rotateBitmap);
        }
        return true;
    }

    /**
     * The camera is set up only when a camera exists and permission is already granted. Otherwise
     * the permission answer arrives through `setupPermissionResult`.
     */
    private void setupForCapture() {
        if (checkCameraSource()) {
            setupCamera();
        }
    }

    /**
     * Releases the old source before the preview, then shows the capture controls, builds a new
     * source and starts it. A `SecurityException` from a missing permission is only logged.
     */
    private void setupCamera() {
        try {
            releaseCameraSource();
            if (preview != null) {
                preview.stop();
            }

            if (preview != null) {
                preview.release();
            }

            // rebuild the camera source
            // and start preview
            showCaptureControl();
            buildCameraSource(currentFace);
            startPreview();
        } catch (SecurityException ex) {
            Log.d(TAG, "Error occurred: " + ex.getMessage());
        }
    }

    /**
     * On `IOException` the source is released and set to null, so a later `retake` or `onResume`
     * rebuilds it.
     */
    private void startPreview() throws SecurityException {
        preview.setVisibility(View.VISIBLE);
        try {
            preview.start(cameraSource);
        } catch (IOException e) {
            releaseCameraSource();
            preview.release();
        }
    }

    /**
     * Releases any previous detector and attaches a new one whose trackers report to this view.
     * The source is built with autofocus at 5 fps but is not started here.
     */
    private void buildCameraSource(int facing) {
        preview.setVisibility(View.VISIBLE);
        if (detector != null) {
            detector.release();
        }

        Context context = QuickTapSurvey.getAppContext();
        detector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory trackerFactory = new BarcodeTrackerFactory(new NullGraphic(context, null), this);
        detector.setProcessor(new MultiProcessor.Builder<>(trackerFactory).build());

        Log.e(TAG, "Camera Preview Surface: " + bottomView.getWidth() + "x" + bottomView.getHeight());
        Log.e(TAG, "Camera Preview Surface: " + preview.getWidth() + "x" + preview.getHeight());
        cameraSource = new CameraSource.Builder(getContext(), detector)
                .setAutoFocusEnabled(true)
                .setFacing(facing) // CameraSource.CAMERA_FACING_BACK --> 0, CameraSource.CAMERA_FACING_FRONT --> 1
                .setRequestedFps(5.0f)
                .build();
    }

    private void releaseCameraSource() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    /**
     * The subscription is added to `disposableBag`. Only CAMERA results are handled. A grant hides
     * the error text and, in capture mode, sets up the camera; a denial hides the preview and
     * shows the error message.
     */
    private void setupPermissionResult() {
        disposableBag.add(((SurveyLandscapeActivity) getContext()).getRequestObservable().subscribe(result -> {
            if (!result.first.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                return;
            }

            if (result.second == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
                if (noCameraTextView != null) {
                    noCameraTextView.setVisibility(View.GONE);
                }

                if (currentMode == MODE.CAPTURE) {
                    setupCamera();
                }
            } else {
                hasPermission = false;
                if (preview != null) {
                    preview.setVisibility(View.GONE);
                }
                showCameraErrorMessage();
            }
        }));
    }

    /**
     * Returns false and shows the error when the device has no camera. Without permission it
     * returns false, requesting the permission only on API 23 or later, so below that level no
     * request is made.
     */
    @SuppressLint("InlinedApi")
    private boolean checkCameraSource() {
        if (Camera.getNumberOfCameras() == 0) {
            showCameraErrorMessage();
            return false;
        }

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Activity activity = (Activity) getContext();
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, PermissionConstants.PERMISSIONS_REQUEST_CAMERA);
            }

            return false;
        }

        hasPermission = true;
        return true;
    }

    /**
     * Uses the permission-denied string, and this same method runs for the no-camera case in
     * `checkCameraSource`.
     */
    private void showCameraErrorMessage() {
        if (noCameraTextView != null) {
            noCameraTextView.setText(R.string.no_camera_permission_denied);
            noCameraTextView.setVisibility(View.VISIBLE);
        }

        hideControl();
    }

    /**
     * Subscribes to permission results before `setupForCapture`, which may request the permission,
     * so the subscription exists by the time the answer is delivered. In preview mode it only
     * shows the saved image.
     */
    @Override
    public void onViewActive() {
        super.onViewActive();
        Log.e(TAG, "-------------------->>>>> VIEW ACTIVE");
        setupPermissionResult();
        setupOrientationListener();
        if (currentMode == MODE.CAPTURE) {
            setupForCapture();
        } else {
            previewImage.setVisibility(View.VISIBLE);
            preview.setVisibility(View.GONE);
        }
    }

    /**
     * The controller receives the captured photo path through `setPhotoCapturePath`.
     */
    @Override
    protected QRBarCodeController initController() {
        return new QRBarCodeController();
    }
}
