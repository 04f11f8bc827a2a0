/*
 * Scans a QR code or barcode with the back camera using the Google Mobile Vision detector, and
 * stores the first value read as the question's answer. refresh loads the layout and listens for
 * camera permission results from the activity. onViewActive reloads the layout if a pause emptied
 * it, then builds and starts the camera unless a result is already held. The first detection
 * latches barcodeFound, sends the value to the controller, and swaps the preview for the result
 * text and a retake button; retake clears the result and restarts scanning. onPause releases the
 * detector, camera and preview and empties the view.
 */
package com.velnodex.qts.androidapp.landscape.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.PermissionConstants;
import com.velnodex.qts.androidapp.common.view.camera.BarcodeGraphic;
import com.velnodex.qts.androidapp.common.view.camera.BarcodeGraphicTracker;
import com.velnodex.qts.androidapp.common.view.camera.BarcodeTrackerFactory;
import com.velnodex.qts.androidapp.common.view.camera.CameraSourcePreview;
import com.velnodex.qts.androidapp.common.view.camera.GraphicOverlay;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.landscape.controller.QRBarCodeController;
import com.velnodex.qts.androidapp.landscape.views.base.BaseView;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

public class QRBarCodeView extends BaseView<QRBarCodeController> implements BarcodeGraphicTracker.Callback {
    private static final String QR_BAR_CODE_VIEW_DEBUG = "QRBarCodeView";
    /**
     * Requested values only: the camera source picks the nearest supported frame rate and preview
     * size.
     */
    private static final float REQUESTED_FRAME_RATE_PER_SECOND = 15.0f;
    private static final int DESIRED_WIDTH_OF_CAMERA_FRAME = 1600;
    private static final int DESIRED_HEIGHT_OF_CAMERA_FRAME = 800;

    private ConstraintLayout container;
    private CameraSourcePreview cameraPreview;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;

    private TextView noCameraTextView;
    private TextView resultText;
    private ImageView retakeBtn;

    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;

    private Disposable permissionDisposable;

    /**
     * A latch so that only the first detection is reported. It is also set by setBarCodeResult,
     * which stops onViewActive from starting the camera when an answer already exists.
     */
    private boolean barcodeFound = false;

    public QRBarCodeView(Context context) {
        super(context);
    }

    public void setBarCodeResult(String barCodeResult) {
        // TextUtils.isEmpty treats null as empty, so a missing result leaves the camera flow
        // untouched.
        if (TextUtils.isEmpty(barCodeResult)) {
            return;
        }

        barcodeFound = true;
        displayResult(barCodeResult);
    }

    @Override
    public void onViewActive() {
        super.onViewActive();

        // The layout is loaded when it has never been loaded, or when onPause has removed all
        // views and nulled container.
        if (container == null || (bottomView != null && bottomView.getChildCount() == 0)) {
            loadLayout();
        }

        // Resubscribes only after onPause or a previous call disposed the subscription. If refresh
        // never subscribed, the reference is null and nothing happens here.
        if (permissionDisposable != null && permissionDisposable.isDisposed()) {
            subscribeToPermissionResults();
        }

        if (!barcodeFound) {
            // If the camera permission is missing, this requests it and returns without a camera
            // source. startCameraSource then only shows the preview.
            createCameraSource();
            startCameraSource();
        }
    }

    private void loadLayout() {
        addSurveyView(R.layout.landscape_element_barcode_scanner);
        container = bottomView.findViewById(R.id.landscape_qr_container);
        noCameraTextView = bottomView.findViewById(R.id.landscape_qr_code_no_camera_text);
        cameraPreview = bottomView.findViewById(R.id.landscape_qr_code_camera_preview);
        graphicOverlay = bottomView.findViewById(R.id.landscape_qr_code_graphic_overlay);

        retakeBtn = bottomView.findViewById(R.id.dashboard_qr_barcode_retake_btn);
        resultText = bottomView.findViewById(R.id.landscape_bardcode_result_text);
        resultText.setVisibility(View.GONE);
        resultText.setTextColor(SurveyUtility.parseColor(currentSurvey.getTextColour()));

        retakeBtn.setVisibility(View.GONE);
        retakeBtn.setOnClickListener(view -> retake());
    }

    @Override
    protected void refresh() {
        loadLayout();

        subscribeToPermissionResults();

        viewDidRender = true;
    }

    private void subscribeToPermissionResults() {
        if (permissionDisposable != null) {
            permissionDisposable.dispose();
        }
        try {
            permissionDisposable = ((SurveyLandscapeActivity) getContext()).getRequestObservable()
                    .subscribe(pair -> {
                        // The activity's observable carries results for every permission request,
                        // so results for other permissions are ignored.
                        if (!pair.first.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                            return;
                        }

                        if (pair.second == PackageManager.PERMISSION_GRANTED) {
                            if (noCameraTextView != null) {
                                noCameraTextView.setVisibility(View.GONE);
                            }
                            // Permission is now held, so the detector and camera source are built.
                            // Starting the preview is left to the next startCameraSource call.
                            createCameraSource();
                        } else {
                            // On denial the preview is hidden and the denial message is shown in
                            // its place.
                            noCameraTextView.setText(R.string.no_camera_permission_denied);
                            cameraPreview.setVisibility(View.GONE);
                            noCameraTextView.setVisibility(View.VISIBLE);
                        }
                    });
        } catch (Exception ex) {
            // Reached, for example, when the context is not a SurveyLandscapeActivity; no
            // subscription is made and permissionDisposable keeps its old value.
            Log.w(QR_BAR_CODE_VIEW_DEBUG, "Error occurred: " + ex.getMessage(), ex);
        }
    }

    /**
     * Creates the barcode detector and the camera source. If the camera permission
     * has not been granted yet, it is requested instead.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Runtime permission requests exist only from API 23 (M). On older versions nothing is
            // requested and the method simply returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((Activity) getContext())
                        .requestPermissions(new String[]{
                                Manifest.permission.CAMERA
                        }, PermissionConstants.PERMISSIONS_REQUEST_CAMERA);
            }
            // Without permission, barcodeDetector and cameraSource stay as they were, which is
            // null after a pause or on first use.
            return;
        }

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        barcodeDetector = new BarcodeDetector.Builder(QuickTapSurvey.getAppContext()).build();
        // Passing this as the callback lets each tracker the factory creates report its barcode to
        // onBarcodeFound.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        // A camera source is created with the intended properties of the camera.
        cameraSource = new CameraSource.Builder(QuickTapSurvey.getAppContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(DESIRED_WIDTH_OF_CAMERA_FRAME, DESIRED_HEIGHT_OF_CAMERA_FRAME)
                .setRequestedFps(REQUESTED_FRAME_RATE_PER_SECOND)
                .setAutoFocusEnabled(true)
                .build();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The subscription is disposed here, which is the state onViewActive checks before
        // subscribing again.
        if (permissionDisposable != null) {
            permissionDisposable.dispose();
        }

        if (barcodeDetector != null) {
            barcodeDetector.release();
            barcodeDetector = null;
        }

        if (cameraSource != null) {
            // The camera is stopped before it is released, and the reference is nulled so the next
            // activation builds a new one.
            cameraSource.stop();
            cameraSource.release();
            cameraSource = null;
        }

        if (cameraPreview != null) {
            cameraPreview.stop();
            cameraPreview.release();

            // The overlay is cleared together with the preview so drawn barcode boxes do not
            // remain on the next activation.
            graphicOverlay.clear();
        }

        // Emptying bottomView and nulling container makes the next onViewActive call loadLayout.
        bottomView.removeAllViews();
        container = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The permission subscription is also disposed on destroy, covering the case where the
        // view is destroyed without a pause.
        if (permissionDisposable != null) {
            permissionDisposable.dispose();
        }
    }

    /**
     * Starts or restarts the camera source, if it exists. If starting fails,
     * the camera source is released.
     */
    private void startCameraSource() throws SecurityException {
        // The preview is made visible even when no camera source exists, for example while
        // permission is still pending.
        if (cameraPreview != null) {
            cameraPreview.setVisibility(View.VISIBLE);
        }
        if (cameraSource != null) {
            try {

                if (cameraPreview != null) {
                    cameraPreview.start(cameraSource, graphicOverlay);
                }
            } catch (IOException e) {
                // If the preview cannot start, the camera source is released and nulled, so a
                // later start is a no-op until createCameraSource runs again.
                Log.w(QR_BAR_CODE_VIEW_DEBUG, "Error occurred: " + e.getMessage(), e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onBarcodeFound(String barcode) {
        // Later detections are ignored until retake resets the latch, so the first value read
        // wins.
        if (!barcodeFound) {
            barcodeFound = true;
            displayResult(barcode);
        }
    }

    private void displayResult(String barcode) {
        if (barcode == null || barcode.isEmpty()) {
            return;
        }

        // Because the action is subscribed on the main thread, the controller update and view
        // changes run there, whichever thread reported the barcode.
        Completable
                .fromAction(() -> {
                    if (controller != null) {
                        controller.setQRBarcodeResult(barcode);
                    }

                    if (cameraPreview != null) {
                        cameraPreview.setVisibility(View.GONE);
                    }

                    // Unlike cameraPreview, retakeBtn and resultText are used without null checks,
                    // which assumes loadLayout has run.
                    retakeBtn.setVisibility(View.VISIBLE);

                    resultText.setText(barcode);
                    resultText.setVisibility(View.VISIBLE);
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    private void retake() {
        // The latch is reset first so the next detection is accepted, and the controller's stored
        // answer is cleared to an empty string.
        barcodeFound = false;
        if (controller != null ) {
            controller.setQRBarcodeResult("");
        }

        if (retakeBtn != null) {
            retakeBtn.setVisibility(View.GONE);
        }

        if (noCameraTextView != null) {
            noCameraTextView.setVisibility(View.GONE);
        }

        if (resultText != null) {
            resultText.setVisibility(View.GONE);
        }

        if (cameraPreview != null) {
            cameraPreview.setVisibility(View.VISIBLE);
        }

        // A null detector means onPause released it or permission was missing, so the detector and
        // camera source are built again. Otherwise the existing ones are reused.
        if (barcodeDetector == null) {
            createCameraSource();
        }

        startCameraSource();
    }

    @Override
    protected QRBarCodeController initController() {
        return new QRBarCodeController();
    }
}
