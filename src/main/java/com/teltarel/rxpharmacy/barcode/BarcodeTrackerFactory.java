package com.teltarel.rxpharmacy.barcode;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import com.teltarel.rxpharmacy.barcode.camera.GraphicOverlay;

/**
 * Factory for creating a tracker and associated graphic to be associated with a new barcode.
 * The multi-processor uses this factory to create barcode trackers as needed -- one for each
 * barcode.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private Context context;
    private boolean showText;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay,
            Context context) {
        this.graphicOverlay = barcodeGraphicOverlay;
        this.context = context;
        // Always false here, so detected values are never drawn as text labels.
        this.showText = false;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Each call creates a separate graphic and tracker, so each tracked barcode gets its own
        // box and color.
        BarcodeGraphic graphic = new BarcodeGraphic(graphicOverlay, showText);
        return new BarcodeTracker(graphicOverlay, graphic, context);
    }
}
