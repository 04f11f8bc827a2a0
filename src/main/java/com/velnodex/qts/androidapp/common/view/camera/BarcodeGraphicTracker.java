package com.velnodex.qts.androidapp.common.view.camera;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode seen by the detector: reports its value once when it first appears and keeps
 * its frame on the overlay while it stays in view.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {

    /**
     * Receives the value of each newly seen barcode. Called on the detector's thread.
     */
    public interface Callback {
        void onBarcodeFound(String barcode);
    }

    private final GraphicOverlay<BarcodeGraphic> mOverlay;
    private final BarcodeGraphic mGraphic;
    private final Callback mCallback;

    public BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Callback callback) {
        mOverlay = overlay;
        mGraphic = graphic;
        mCallback = callback;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        if (mCallback != null && item != null) {
            mCallback.onBarcodeFound(item.rawValue);
        }
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        mOverlay.add(mGraphic);
        mGraphic.updateItem(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        mOverlay.remove(mGraphic);
    }

    @Override
    public void onDone() {
        mOverlay.remove(mGraphic);
    }
}
