// Stand-in for Play services Vision (served only as an AndroidX build): follows one detected item.
package com.google.android.gms.vision;

/**
 * Told when its item is first found, found again, missed, and gone for good. Subclasses override
 * what they need; the methods here do nothing.
 */
public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
