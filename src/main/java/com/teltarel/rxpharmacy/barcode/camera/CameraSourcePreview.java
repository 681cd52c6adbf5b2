package com.teltarel.rxpharmacy.barcode.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * Shows the camera preview on a surface and starts the camera once both a camera source and the
 * surface are available.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";

    private SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSupport cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        startRequested = false;
        surfaceAvailable = false;

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Starts the camera source on this preview, now or as soon as the surface exists.
     *
     * @param cameraSource Camera source; null stops the current one.
     * @param overlay      Overlay sized to the camera preview.
     * @throws IOException when the camera cannot be started.
     */
    public void start(CameraSupport cameraSource, GraphicOverlay overlay) throws IOException {
        // The overlay is replaced even when the camera source is null.
        this.overlay = overlay;
        if (cameraSource == null) {
            stop();
        }

        this.cameraSource = cameraSource;
        if (this.cameraSource != null) {
            // The request stays pending until the surface exists.
            startRequested = true;
            startIfReady();
        }
    }

    /**
     * Stops the camera; it can be started again.
     */
    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * Stops the camera and frees the camera source and its detector.
     */
    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        // Both a pending request and a live surface are needed. Layout and surface creation call
        // this again, so whichever comes last starts the camera.
        if (!startRequested || !surfaceAvailable) {
            return;
        }

        cameraSource.start(surfaceView.getHolder());
        if (overlay != null) {
            // The preview size is given for the sensor's landscape orientation; in portrait the
            // overlay gets it turned.
            Size size = cameraSource.getPreviewSize();
            // For a 1024x768 preview, portrait passes 768x1024 to the overlay and landscape passes
            // 1024x768.
            int min = Math.min(size.getWidth(), size.getHeight());
            int max = Math.max(size.getWidth(), size.getHeight());
            if (isPortraitMode()) {
                overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
            } else {
                overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
            }
            overlay.clear();
        }

        // Cleared only after a successful start. An IOException leaves the request pending for the
        // next layout or surface creation.
        startRequested = false;
    }

    private boolean isPortraitMode() {
        return getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The default is 4:3 until the source has a preview size, which it gets only on its first
        // start.
        int width = 320;
        int height = 240;
        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();
            if (size != null) {
                width = size.getWidth();
                height = size.getHeight();
            }
        }

        // The sensor size is landscape; in portrait its sides swap.
        if (isPortraitMode()) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        final int layoutWidth = right - left;
        final int layoutHeight = bottom - top;

        // The child fills the width with the preview's aspect ratio; when that leaves a gap at the
        // bottom, it fills the height instead.
        int childWidth = layoutWidth;
        // For a 1080x1920 portrait view and a 768x1024 preview: 1080/768*1024 = 1440 < 1920, so
        // the height becomes 1920 and the width 1920/1024*768 = 1440.
        int childHeight = (int) (((float) layoutWidth / (float) width) * height);
        if (childHeight < layoutHeight) {
            childHeight = layoutHeight;
            childWidth = (int) (((float) layoutHeight / (float) height) * width);
        }

        for (int i = 0; i < getChildCount(); ++i) {
            // Children start at the top-left corner, so any excess of the fill runs past the right
            // or bottom edge.
            getChildAt(i).layout(0, 0, childWidth, childHeight);
        }

        try {
            // Layout can come after surface creation, so the start is retried here too.
            startIfReady();
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // The camera is not stopped here. The owner has to call stop or release.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
