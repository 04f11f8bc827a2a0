/*
 * Full-screen scanner for a QR code element. With camera permission it builds a barcode detector
 * whose multi-processor asks BarcodeTrackerFactory for a tracker per barcode; the trackers draw
 * into the overlay and call back onBarcodeFound. A back-camera source feeds frames to the
 * detector; createCameraSource only builds it, startCameraSource on resume shows the preview,
 * onPause stops it and onDestroy releases it. The first barcode found becomes the parent element's
 * response and the screen closes through the back-button handling.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.PermissionConstants;
import com.velnodex.qts.androidapp.common.view.camera.BarcodeGraphic;
import com.velnodex.qts.androidapp.common.view.camera.BarcodeGraphicTracker;
import com.velnodex.qts.androidapp.common.view.camera.BarcodeTrackerFactory;
import com.velnodex.qts.androidapp.common.view.camera.CameraSourcePreview;
import com.velnodex.qts.androidapp.common.view.camera.GraphicOverlay;

import java.io.IOException;

public class PhoneQRCodeElementAnswerFragment extends PhoneBaseElementAnswerFragment implements BarcodeGraphicTracker.Callback
{

    /*==============================================================================================
     * Member Variables
     *============================================================================================*/

    private CameraSourcePreview cameraPreview;

    private GraphicOverlay<BarcodeGraphic> graphicOverlay;

    private CameraSource cameraSource;

    /**
     * Lets only the first detection through, since tracker callbacks can repeat for the same code.
     * It is never reset, so each scan needs a new fragment.
     */
    private boolean barcodeFound;

    private TextView noCameraTextView;

    /*==============================================================================================
     * Lifecycle
     *============================================================================================*/

    @Override
    public View onCreateView (
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.element_qr_code_answer_fragment, container, false);

        initElementAnswerView(rootView);

        return rootView;
    }

    @Override
    public void onResume ()
    {
        super.onResume();
        // Runs on every resume, which restarts the preview after onPause stopped it.
        startCameraSource();
    }

    @Override
    public void onPause ()
    {
        super.onPause();
        if (cameraPreview != null)
        {
            cameraPreview.stop();
        }
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();
        if (cameraPreview != null)
        {
            cameraPreview.release();
        }
    }

    /*==============================================================================================
     * UI Methods
     *============================================================================================*/

    @Override
    protected void initBottomToolbarInView (View rootView)
    {
        // No Save button needed.
    }

    @Override
    protected void initElementAnswerView (View rootView)
    {
        // The overlay and preview must be found before createCameraSource, which passes the
        // overlay to the tracker factory.
        setBackButtonHandlerForView(rootView);

        noCameraTextView = (TextView) rootView.findViewById(R.id.qr_code_no_camera_text);
        cameraPreview = (CameraSourcePreview) rootView.findViewById(R.id.qr_code_camera_preview);
        graphicOverlay = (GraphicOverlay<BarcodeGraphic>) rootView.findViewById(R.id.qr_code_graphic_overlay);
        createCameraSource();
    }

    @SuppressLint ("InlinedApi")
    private void createCameraSource ()
    {
        // Camera permission.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Request permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, PermissionConstants.PERMISSIONS_REQUEST_CAMERA);
            }

            return;
        }

        Context context = getActivity().getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this);
        // The multi-processor makes one tracker per detected barcode from the factory. The camera
        // source built next uses the back camera and asks for a 1600x1024 preview at 15 fps with
        // autofocus; these are requested values that the camera library may adjust to what the
        // device supports.
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        // A camera source is created to get video frames.
        cameraSource =
                new CameraSource.Builder(getActivity().getApplicationContext(), barcodeDetector)
                        .setFacing(CameraSource.CAMERA_FACING_BACK)
                        .setRequestedPreviewSize(1600, 1024)
                        .setRequestedFps(15.0f)
                        .setAutoFocusEnabled(true)
                        .build();
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource () throws SecurityException
    {
        // A null source, for example while permission is pending, leaves the preview and message
        // untouched.
        if (cameraSource != null)
        {
            try
            {
                cameraPreview.start(cameraSource, graphicOverlay);
                noCameraTextView.setVisibility(View.GONE);
            }
            catch (IOException e)
            {
                // After a failure the message is shown and the source is kept, so the next resume
                // tries to start the camera again.
                cameraPreview.stop();
                noCameraTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBarcodeFound (final String barcode)
    {
        // Detection callbacks arrive off the main thread, so the response update and navigation
        // are posted to the UI thread.
        if(!barcodeFound)
        {
            barcodeFound = true;

            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run ()
                {
                    // Writes the code to the parent element, then leaves this screen as if back
                    // had been pressed.
                    mParentElementFragment.setResponseValue(barcode);
                    handleBackButtonPress();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions,
                                            @NonNull int[] grantResults)
    {
        // Only the camera request is handled here; other codes go to the superclass.
        if (requestCode != PermissionConstants.PERMISSIONS_REQUEST_CAMERA)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Camera permission.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // Builds the source after the grant; the preview starts in startCameraSource on the
            // next resume.
            createCameraSource();
        }
        else
        {
            // Inform user no camera screen is available.
            cameraPreview.setVisibility(View.GONE);
            noCameraTextView.setVisibility(View.VISIBLE);
        }
    }
}
