package com.teltarel.rxpharmacy.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import com.teltarel.rxpharmacy.barcode.camera.GraphicOverlay;

/**
 * Tracks the barcode within the graphic overlay.
 */
public class BarcodeTracker extends Tracker<Barcode> {

    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private BarcodeGraphic graphic;
    private BarcodeUpdateListener listener;

    BarcodeTracker(GraphicOverlay<BarcodeGraphic> graphicOverlay, BarcodeGraphic graphic,
                   Context context) {

        this.graphicOverlay = graphicOverlay;
        this.graphic = graphic;

        // Fails fast at construction if the context cannot receive detections. The factory passes
        // the capture activity.
        if (context instanceof BarcodeUpdateListener) {
            this.listener = (BarcodeUpdateListener) context;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    /**
     * Start tracking the detected item and notify the listener.
     *
     * @param id   Id.
     * @param item Item.
     */
    @Override
    public void onNewItem(int id, Barcode item) {
        graphic.setId(id);
        // Every item passed here goes to the listener.
        listener.onBarcodeDetected(item);
    }

    /**
     * Add the graphic to the overlay and update the barcode instance from the detection of the
     * most recent frame.
     *
     * @param detectionResults Detection results.
     * @param item             Item.
     */
    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        // The graphic is added again on each update before its barcode is replaced.
        graphicOverlay.add(graphic);
        graphic.updateItem(item);
    }

    /**
     * Remove the graphic annotation from the overlay.
     */
    @Override
    public void onDone() {
        // Both this and onMissing remove the same graphic, leaving the overlay without this barcode's box.
        graphicOverlay.remove(graphic);
    }

    /**
     * Remove the graphic annotation from the overlay.
     *
     * @param detectionResults Detection results.
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        graphicOverlay.remove(graphic);
    }

    /**
     * Barcode update listener interface.
     */
    public interface BarcodeUpdateListener {

        /**
         * Callback for when barcode is detected.
         *
         * @param barcode Barcode.
         */
        void onBarcodeDetected(Barcode barcode);
    }
}
