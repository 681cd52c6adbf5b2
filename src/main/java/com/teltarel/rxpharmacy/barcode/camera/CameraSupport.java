package com.teltarel.rxpharmacy.barcode.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's camera source for a Mobile Vision detector: opens the camera with the requested
 * facing, preview size, frame rate, focus and flash mode, shows the preview on a surface and hands
 * the newest preview frame to the detector on a processing thread. Unlike the library's
 * CameraSource it can turn on the flash.
 */
public class CameraSupport {

    private static final String TAG = "CameraSupport";

    /**
     * Frames older than the one being processed are dropped, so a few buffers are enough.
     */
    private static final int BUFFER_COUNT = 4;

    private Context context;

    private final Object cameraLock = new Object();
    /**
     * Volatile because the processing thread reads it without cameraLock when it hands buffers
     * back.
     */
    private volatile Camera camera;

    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int rotation;
    /**
     * Set by createCamera and read by the processing thread for each frame's dimensions.
     */
    private Size previewSize;

    private float requestedFps = 30.0f;
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    private boolean autoFocusEnabled;
    private String flashMode;

    private Thread processingThread;
    private FrameProcessingRunnable frameProcessor;

    /**
     * Preview callback buffers and the byte buffers the detector reads them through.
     */
    private final Map<byte[], ByteBuffer> bytesToByteBuffer = new IdentityHashMap<>();

    /**
     * True when the device has any camera.
     */
    public static boolean isCameraAvailable(Context context) {
        if (context == null) {
            return false;
        }

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Builds a camera source for a detector.
     */
    public static class Builder {

        private final Detector<?> detector;
        /**
         * The builder sets this instance's fields directly, and build returns this same instance.
         */
        private final CameraSupport cameraSource = new CameraSupport();

        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }

            this.detector = detector;
            cameraSource.context = context;
        }

        /**
         * @param facing Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1).
         */
        public Builder setFacing(int facing) {
            if (facing != Camera.CameraInfo.CAMERA_FACING_BACK
                    && facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }

            cameraSource.facing = facing;
            return this;
        }

        /**
         * The camera picks the supported preview size closest to this one.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            // Rejects non-positive sides and sides over a million.
            final int maxSide = 1000000;
            if (width <= 0 || width > maxSide || height <= 0 || height > maxSide) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }

            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        /**
         * The camera picks the supported frame rate range closest to this rate.
         */
        public Builder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }

            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * Turns on continuous focus where the camera supports it.
         */
        public Builder setAutoFocusEnabled(boolean enabled) {
            cameraSource.autoFocusEnabled = enabled;
            return this;
        }

        /**
         * @param flashMode One of the Camera.Parameters flash modes, or null to leave the flash as
         *                  the camera has it.
         */
        public Builder setFlashMode(String flashMode) {
            cameraSource.flashMode = flashMode;
            return this;
        }

        public CameraSupport build() {
            // start, stop and release all use frameProcessor, so build must run before any of
            // them.
            cameraSource.frameProcessor = cameraSource.new FrameProcessingRunnable(detector);
            return cameraSource;
        }
    }

    /**
     * Stops the camera and releases the detector. The source cannot be used afterwards.
     */
    public void release() {
        synchronized (cameraLock) {
            stop();
            // stop has already joined the processing thread, so the detector is never released
            // while it is receiving a frame.
            frameProcessor.release();
        }
    }

    /**
     * Opens the camera and starts the preview on the surface and the frames to the detector.
     * Starting a started source changes nothing.
     *
     * @param surfaceHolder Surface the preview is shown on.
     * @return This source.
     * @throws IOException when the camera cannot show its preview on the surface.
     */
    public CameraSupport start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }

            camera = createCamera();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();

            // A Thread cannot be restarted, so each start makes a new one around the same
            // runnable. setActive(true) is needed because stop left the runnable inactive.
            processingThread = new Thread(frameProcessor);
            frameProcessor.setActive(true);
            processingThread.start();
        }

        return this;
    }

    /**
     * Stops the preview and frees the camera; the source can be started again.
     */
    public void stop() {
        synchronized (cameraLock) {
            // Clearing active wakes a waiting processing thread, so the join below can finish.
            frameProcessor.setActive(false);
            if (processingThread != null) {
                try {
                    // The processing thread ends after at most one more frame.
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on stop.");
                }
                processingThread = null;
            }

            // The old buffers are forgotten. createCamera makes new ones on the next start, and
            // frames in unknown arrays are skipped.
            bytesToByteBuffer.clear();

            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                // A failure here is only logged, so the camera is still released.
                try {
                    camera.setPreviewDisplay(null);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * The preview size the camera uses, in the sensor's orientation; null before the first start.
     */
    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    private Camera createCamera() {
        int requestedCameraId = getIdForRequestedCamera(facing);
        // -1 means no camera has this facing. Otherwise only the first matching id is used.
        if (requestedCameraId == -1) {
            throw new RuntimeException("Could not find requested camera.");
        }
        // Camera.open and the checks below throw unchecked exceptions, which reach the caller of
        // start and leave camera null.
        Camera camera = Camera.open(requestedCameraId);

        Camera.Parameters parameters = camera.getParameters();

        Camera.Size size = selectPreviewSize(parameters.getSupportedPreviewSizes(),
                requestedPreviewWidth, requestedPreviewHeight);
        if (size == null) {
            throw new RuntimeException("Could not find suitable preview size.");
        }
        previewSize = new Size(size.width, size.height);

        int[] previewFpsRange = selectPreviewFpsRange(parameters.getSupportedPreviewFpsRange(),
                requestedFps);
        if (previewFpsRange == null) {
            throw new RuntimeException("Could not find suitable preview frames per second range.");
        }

        parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        parameters.setPreviewFpsRange(
                previewFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                previewFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        // NV21 must match the format the frames are built with and the buffer sizing.
        parameters.setPreviewFormat(ImageFormat.NV21);

        // This sets the rotation field and the display orientation. The parameter rotation takes
        // effect with setParameters below.
        setRotation(camera, parameters, requestedCameraId);

        if (autoFocusEnabled && isSupported(parameters.getSupportedFocusModes(),
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        if (flashMode != null && isSupported(parameters.getSupportedFlashModes(), flashMode)) {
            parameters.setFlashMode(flashMode);
        } else if (flashMode != null) {
            Log.i(TAG, "Camera flash mode: " + flashMode + " is not supported on this device.");
        }

        camera.setParameters(parameters);

        // Buffers are added after setParameters, so they are sized for the chosen preview size.
        // With this callback the camera fills only buffers it was given.
        camera.setPreviewCallbackWithBuffer(new CameraPreviewCallback());
        for (int i = 0; i < BUFFER_COUNT; i++) {
            camera.addCallbackBuffer(createPreviewBuffer(previewSize));
        }

        return camera;
    }

    private static boolean isSupported(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }

    private static int getIdForRequestedCamera(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The supported size whose width and height differ least from the requested ones.
     */
    private static Camera.Size selectPreviewSize(List<Camera.Size> sizes, int desiredWidth,
                                                 int desiredHeight) {
        if (sizes == null) {
            // A null or empty list gives null, which createCamera turns into an exception.
            return null;
        }

        Camera.Size selected = null;
        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // For a 1024x768 request, 1280x720 scores 256+48 = 304 and 960x720 scores 64+48 = 112,
            // so 960x720 wins. On a tie the earlier size stays.
            int diff = Math.abs(size.width - desiredWidth) + Math.abs(size.height - desiredHeight);
            if (diff < minDiff) {
                selected = size;
                minDiff = diff;
            }
        }

        return selected;
    }

    /**
     * The supported range whose ends lie closest to the requested rate. The camera gives rates
     * times 1000.
     */
    private static int[] selectPreviewFpsRange(List<int[]> ranges, float desiredFps) {
        if (ranges == null) {
            return null;
        }

        // 30 fps becomes 30000. The range [15000,30000] scores 15000, and [30000,30000] scores 0
        // and wins.
        int desired = (int) (desiredFps * 1000.0f);
        int[] selected = null;
        int minDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < minDiff) {
                selected = range;
                minDiff = diff;
            }
        }

        return selected;
    }

    /**
     * Turns the preview to the screen's orientation and keeps the frames' rotation for the
     * detector.
     */
    private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        int screenRotation = windowManager == null ? Surface.ROTATION_0
                : windowManager.getDefaultDisplay().getRotation();
        switch (screenRotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int angle;
        int displayAngle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera with orientation 270 at ROTATION_90 gives (270+90)%360 = 0, so the
            // display angle is 0 as well.
            angle = (cameraInfo.orientation + degrees) % 360;
            // The front camera's preview is mirrored.
            displayAngle = (360 - angle) % 360;
        } else {
            // Adding 360 keeps the result non-negative. A back camera with orientation 90 at
            // ROTATION_0 gives angle 90, which is rotation 1.
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }

        // Frame rotation in the detector's units of 90 degrees.
        rotation = angle / 90;

        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    private byte[] createPreviewBuffer(Size previewSize) {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        long sizeInBits = (long) previewSize.getHeight() * previewSize.getWidth() * bitsPerPixel;
        // NV21 uses 12 bits per pixel, so a 1024x768 buffer holds 1024*768*12/8 = 1179648 bytes
        // plus one.
        int bufferSize = (int) Math.ceil(sizeInBits / 8.0d) + 1;

        byte[] byteArray = new byte[bufferSize];
        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        // Registered so setNextFrame can find the ByteBuffer for the array the camera hands back.
        bytesToByteBuffer.put(byteArray, buffer);
        return byteArray;
    }

    private class CameraPreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            frameProcessor.setNextFrame(data, camera);
        }
    }

    /**
     * Hands the newest preview frame to the detector, one at a time, on its own thread; frames
     * that arrive while the detector is busy replace the waiting one.
     */
    private class FrameProcessingRunnable implements Runnable {

        private Detector<?> detector;
        private final long startTimeMillis = SystemClock.elapsedRealtime();

        private final Object lock = new Object();
        private boolean active = true;

        private long pendingTimeMillis;
        private int pendingFrameId = 0;
        private ByteBuffer pendingFrameData;

        FrameProcessingRunnable(Detector<?> detector) {
            this.detector = detector;
        }

        /**
         * Releases the detector; called once the processing thread has ended.
         */
        void release() {
            detector.release();
            detector = null;
        }

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        /**
         * Takes the newest frame; a frame still waiting goes back to the camera unprocessed.
         */
        void setNextFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                if (pendingFrameData != null) {
                    // The replaced frame's buffer goes back to the camera, so buffers are not used
                    // up when frames arrive faster than the detector handles them.
                    camera.addCallbackBuffer(pendingFrameData.array());
                    pendingFrameData = null;
                }

                // Arrays from before the last stop are not in the map. They are neither processed
                // nor handed back.
                if (!bytesToByteBuffer.containsKey(data)) {
                    Log.d(TAG, "Skipping frame. Could not find ByteBuffer associated with the image "
                            + "data from the camera.");
                    return;
                }

                // Timestamps count from when this processor was built, not from the latest camera
                // start, and ids keep growing across starts.
                pendingTimeMillis = SystemClock.elapsedRealtime() - startTimeMillis;
                pendingFrameId++;
                pendingFrameData = bytesToByteBuffer.get(data);

                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            Frame outputFrame;
            ByteBuffer data;

            while (true) {
                synchronized (lock) {
                    // Waits for a frame or for deactivation. The loop also covers spurious
                    // wake-ups.
                    while (active && (pendingFrameData == null)) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Log.d(TAG, "Frame processing loop terminated.", e);
                            return;
                        }
                    }

                    // Deactivation wins over a pending frame.
                    if (!active) {
                        return;
                    }

                    outputFrame = new Frame.Builder()
                            .setImageData(pendingFrameData, previewSize.getWidth(),
                                    previewSize.getHeight(), ImageFormat.NV21)
                            .setId(pendingFrameId)
                            .setTimestampMillis(pendingTimeMillis)
                            .setRotation(rotation)
                            .build();

                    // The buffer returns to the camera only after receiveFrame ends, so the camera
                    // cannot write into it during detection.
                    data = pendingFrameData;
                    pendingFrameData = null;
                }

                // The detector runs outside the lock, so new frames can arrive meanwhile.
                try {
                    detector.receiveFrame(outputFrame);
                } catch (Throwable t) {
                    Log.e(TAG, "Exception thrown from receiver.", t);
                } finally {
                    // Not under cameraLock: stop holds it while it waits for this thread, and it
                    // frees the camera only after this thread has ended.
                    Camera current = camera;
                    if (current != null) {
                        current.addCallbackBuffer(data.array());
                    }
                }
            }
        }
    }
}
