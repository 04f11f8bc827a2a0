// Stand-in for Play services Vision (served only as an AndroidX build): a detector. There is no
// camera and no image analysis; results reach the processor only when fed to it.
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items of type T and hands each set of results to its processor.
 */
public abstract class Detector<T> {

    /** Gets each set of results of a detector. */
    public interface Processor<T> {

        void receiveDetections(Detections<T> detections);

        void release();
    }

    /** One set of results: the items found, keyed by their id. */
    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Releases the processor; the detector is not used afterwards. */
    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }
}
