package com.teltarel.rxpharmacy.barcode.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view drawn over the camera preview that holds graphics for detected items. Graphics work in
 * the coordinates of the camera preview; the overlay scales them to the view and mirrors them for
 * the front camera.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    private final Object lock = new Object();
    private int previewWidth;
    private int previewHeight;
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * A HashSet, so draw order does not follow the order graphics were added.
     */
    private final Set<T> graphics = new HashSet<>();

    /**
     * Base for a graphic drawn on the overlay.
     */
    public abstract static class Graphic {

        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Draws the graphic on the canvas, converting preview coordinates with translateX and
         * translateY.
         *
         * @param canvas Canvas to draw.
         */
        public abstract void draw(Canvas canvas);

        /**
         * Converts an x coordinate of the preview to the view's coordinate, mirrored for the
         * front camera.
         *
         * @param x Preview x coordinate.
         * @return View x coordinate.
         */
        public float translateX(float x) {
            // With a 768-wide preview on a 1080-wide view the factor is 1.40625, so x = 100
            // becomes 140.6, or 939.4 for the front camera.
            float scaled = x * overlay.widthScaleFactor;
            if (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return overlay.getWidth() - scaled;
            }

            return scaled;
        }

        /**
         * Converts a y coordinate of the preview to the view's coordinate.
         *
         * @param y Preview y coordinate.
         * @return View y coordinate.
         */
        public float translateY(float y) {
            // Never mirrored, because the front camera is flipped only horizontally.
            return y * overlay.heightScaleFactor;
        }

        /**
         * Redraws the overlay; safe to call from the detector's thread.
         */
        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Removes all graphics.
     */
    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }

        // Called outside the lock. postInvalidate works from any thread.
        postInvalidate();
    }

    /**
     * Adds a graphic; adding one that is already shown changes nothing.
     *
     * @param graphic Graphic.
     */
    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }

        postInvalidate();
    }

    /**
     * Removes a graphic.
     *
     * @param graphic Graphic.
     */
    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }

        postInvalidate();
    }

    /**
     * Sets the size of the camera preview the graphics refer to and the camera's facing.
     *
     * @param previewWidth  Preview width.
     * @param previewHeight Preview height.
     * @param facing        Camera facing.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }

        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // The factors are recomputed on every draw, so they follow size changes. Before
            // setCameraInfo they stay 1.
            if (previewWidth != 0 && previewHeight != 0) {
                widthScaleFactor = (float) getWidth() / (float) previewWidth;
                heightScaleFactor = (float) getHeight() / (float) previewHeight;
            }

            // Graphics draw under the lock, so add, remove and clear from other threads wait until
            // drawing ends.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
