package com.teltarel.rxpharmacy.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

import com.teltarel.rxpharmacy.barcode.camera.GraphicOverlay;

/**
 * Creates a Barcode box around a detected barcode in the graphic overlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    /**
     * Each new graphic takes the next color in turn. The index is advanced before use, so the
     * first graphic is cyan.
     */
    private static final int[] COLORS = {Color.BLUE, Color.CYAN, Color.GREEN};
    private static int colorIndex = 0;
    private Paint boxPaint;
    private Paint textPaint;
    /**
     * Written by updateItem and read by draw. volatile makes a new value visible across threads,
     * and draw copies it once so a frame uses a single value.
     */
    private volatile Barcode barcode;
    private boolean showText;

    BarcodeGraphic(GraphicOverlay overlay, boolean showText) {

        super(overlay);
        this.showText = showText;
        colorIndex = (colorIndex + 1) % COLORS.length;
        int selectedColor = COLORS[colorIndex];

        boxPaint = new Paint();
        boxPaint.setColor(selectedColor);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(selectedColor);
        textPaint.setTextSize(36.0f);
    }

    /**
     * Updates the barcode instance from the graphic overlay detection.
     *
     * @param barcode Barcode.
     */
    void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    /**
     * Draws the barcode annotations for position, size, and raw value on the supplied canvas.
     *
     * @param canvas Canvas to draw.
     */
    @Override
    public void draw(Canvas canvas) {
        Barcode barcode = this.barcode;
        if (barcode == null) {
            return;
        }

        // Draws the bounding box around the barcode.
        RectF rect = new RectF(barcode.getBoundingBox());
        // Each edge goes through the overlay's translateX or translateY before drawing.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, boxPaint);

        // Draws a label at the bottom of the barcode indicate the barcode value that was detected.
        if (showText) {
            // The label sits at the box's bottom-left corner. showText is false whenever this
            // graphic comes from BarcodeTrackerFactory.
            canvas.drawText(barcode.rawValue, rect.left, rect.bottom, textPaint);
        }
    }

    public void setId(int i) {

    }
}
