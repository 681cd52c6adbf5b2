package com.teltarel.rxpharmacy.barcode;

import android.content.Context;

import c.d.a.b.i.d_2;
import c.d.a.b.i.e.a_2;

import com.teltarel.rxpharmacy.barcode.camera.GraphicOverlay;

/**
 * Tracks the barcode within the graphic overlay.
 */
public class BarcodeTracker extends d_2<a_2> {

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
    public void c(int id, a_2 item) {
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
    public void d(c.d.a.b.i.a_2.a_3<a_2> detectionResults, a_2 item) {
        // The graphic is added again on each update before its barcode is replaced.
        graphicOverlay.add(graphic);
        graphic.updateItem(item);
    }

    /**
     * Remove the graphic annotation from the overlay.
     */
    @Override
    public void a() {
        // Both this and b remove the same graphic, leaving the overlay without this barcode's box.
        graphicOverlay.remove(graphic);
    }

    /**
     * Remove the graphic annotation from the overlay.
     *
     * @param detectionResults Detection results.
     */
    @Override
    public void b(c.d.a.b.i.a_2.a_3<a_2> detectionResults) {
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
        void onBarcodeDetected(a_2 barcode);
    }
}
