/*
 * Scans a barcode with the camera and returns a digits-only value to the caller as an activity
 * result. onCreate reads the flash, location id and scan-map extras, then either builds the camera
 * source or asks for camera permission. When permission is granted, onRequestPermissionsResult
 * builds the source. The detector's MultiProcessor makes one tracker per barcode through
 * BarcodeTrackerFactory, and each new barcode reaches onBarcodeDetected. That method cuts the
 * value to the scan-map window, checks that it has only digits, sets the result and finishes. The
 * preview starts only in onResume, once a camera source exists, and it is stopped in onPause and
 * released in onDestroy.
 */
package com.teltarel.rxpharmacy.barcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.barcode.camera.CameraSourcePreview;
import com.teltarel.rxpharmacy.barcode.camera.CameraSupport;
import com.teltarel.rxpharmacy.barcode.camera.GraphicOverlay;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.analytics.PageName;

import java.io.IOException;

public final class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeTracker.BarcodeUpdateListener {

    private static final String TAG = "BarcodeCaptureActivity";
    private CameraSourcePreview preview;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    /**
     * Read only to tag the remote log messages in parseScanMap; nothing is logged when it is
     * empty.
     */
    private String locationId;
    /**
     * Stays null unless the scan map parses, and then marks where the kept slice of the raw value
     * begins.
     */
    private Integer scanStart;
    /**
     * Exclusive end of the kept slice, equal to the start plus the character count. It may pass
     * the barcode's length, and onBarcodeDetected clamps it.
     */
    private Integer scanEnd;
    /**
     * Null until startCameraSource runs. It is set back to null if the preview fails to start, and
     * startCameraPreview then skips it.
     */
    private CameraSupport cameraSource;

    @Override
    public void onCreate(Bundle bundle) {

        // Load the activity
        super.onCreate(bundle);
        setContentView(R.layout.activity_barcode_capture);

        preview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);

        // Fetch the intent data
        Intent intent = getIntent();
        boolean useFlash = intent.getBooleanExtra("rxpharmacy.barcode.extra.EXTRA_USE_FLASH", false);
        locationId = intent.getStringExtra("rxpharmacy.barcode.extra.EXTRA_LOCATION_ID");
        // Must come after locationId is read, because parseScanMap uses locationId in its log
        // messages.
        parseScanMap(intent.getStringExtra("rxpharmacy.barcode.extra.EXTRA_SCAN_MAP"));

        // Request camera permission
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            // Only builds the source; the preview itself starts in onResume, which runs after
            // onCreate.
            startCameraSource(useFlash);
        } else {
            requestCameraPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing with the camera while cameraSource is still null, for example while the
        // permission request is pending.
        startCameraPreview();
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_BARCODE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null checks guard calls to stop and release.
        if (preview != null) {
            preview.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
    }

    /**
     * Creates and starts the camera.
     *
     * @param flash Flag indicating whether to enable the flash.
     */
    @SuppressLint("InlinedApi")
    private void startCameraSource(boolean flash) {

        // Create the barcode tracker
        Context context = getApplicationContext();
        BarcodeDetector detector = new BarcodeDetector.Builder(context).build();

        // Passes this activity as the context. BarcodeTracker throws a RuntimeException unless
        // that context implements BarcodeUpdateListener, which this class does.
        BarcodeTrackerFactory factory = new BarcodeTrackerFactory(graphicOverlay, this);
        MultiProcessor<Barcode> processor = new MultiProcessor.Builder<>(factory).build();
        detector.setProcessor(processor);

        // Check if barcode dependencies are ready
        if (!detector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");
            IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // With a null receiver, registerReceiver returns the current sticky broadcast for the
            // filter, so a non-null result means the low-storage broadcast is active. The camera
            // source is still built when the detector is not operational.
            boolean hasLowStorage = registerReceiver(null, filter) != null;
            if (hasLowStorage) {
                Toast.makeText(this, R.string.barcode_dectector_low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.barcode_dectector_low_storage_error));
            }
        }

        // Initialize the camera source for the detector
        CameraSupport.Builder builder = new CameraSupport.Builder(getApplicationContext(), detector);
        builder.setFacing(0);
        builder.setRequestedPreviewSize(1600, 1024);
        builder.setRequestedFps(15.0f);
        builder.setAutoFocusEnabled(true);
        // Uses torch mode when the flash extra is true and passes null otherwise.
        builder.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : null);
        cameraSource = builder.build();
        SnackbarUtils.showLongWithAction(this, graphicOverlay, R.string.barcode_scanning_instructions, null);
    }

    /**
     * Parse the scanMap for the {@link #scanEnd} and {@link #scanStart}.
     *
     * @param scanMap Scan map.
     */
    private void parseScanMap(String scanMap) {

        // The expected format is "start,count". For example, "3,4" gives scanStart 3 and scanEnd
        // 7. A null or empty map leaves both null, so the whole raw value is used.
        if (TextUtils.isEmpty(scanMap)) {
            return;
        }

        String[] params = scanMap.split(",");
        // String.split drops trailing empty strings, so "3," yields one part and takes this logged
        // branch rather than the empty check below.
        if (params.length != 2) {
            if (!TextUtils.isEmpty(locationId)) {
                RemoteLogger.getInstance().logFatal(TAG, "Invalid scanMap for: " + locationId);
            }

            return;
        }

        String startStr = params[0];
        String numCharsStr = params[1];
        if (TextUtils.isEmpty(startStr) || TextUtils.isEmpty(numCharsStr)) {
            return;
        }

        Integer start = null;
        Integer numChars = null;

        // Non-numeric parts leave a value null, and the map is ignored without logging.
        try {
            start = Integer.parseInt(startStr);
            numChars = Integer.parseInt(numCharsStr);
        } catch (NumberFormatException e) {
        }

        if (start == null || numChars == null) {
            return;
        }

        if (numChars <= 0) {
            if (!TextUtils.isEmpty(locationId)) {
                RemoteLogger.getInstance().logFatal(TAG, "Number of characters invalid for: " + locationId);
            }

            return;
        }

        // A negative start is clamped to zero and the count is kept, so "-2,5" becomes the window
        // 0 to 5.
        if (start < 0) {
            start = 0;
            if (!TextUtils.isEmpty(locationId)) {
                RemoteLogger.getInstance().logFatal(TAG, "Scan map start is negative for: " + locationId);
            }
        }

        this.scanStart = start;
        this.scanEnd = start + numChars;
    }

    /**
     * Handle the request for permissions.
     */
    private void requestCameraPermission() {

        Log.w(TAG, "Camera permission is not granted. Requesting permission");
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        // When no rationale is needed, the system dialog is requested right away. Otherwise a tap
        // on the layout or on the snackbar action requests it.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // Request code 2 must match the check in onRequestPermissionsResult, or the result
            // goes to the superclass.
            ActivityCompat.requestPermissions(BarcodeCaptureActivity.this, permissions, 2);
            return;
        }

        final Activity activity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(activity, permissions, 2);
            }
        };

        findViewById(R.id.topLayout).setOnClickListener(listener);
        SnackbarUtils.showIndefiniteWithAction(this, graphicOverlay, R.string.camera_permission_rationale, listener);
    }

    /**
     * Restart the camera preview.
     */
    private void startCameraPreview() {

        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // A non-zero code is anything other than success. The error dialog is shown, but the code
        // still goes on to try to start the preview.
        if (code != 0) {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
            dialog.show();
        }

        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // Releasing and clearing the source means later resumes skip the start instead of
                // retrying with a failed source.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Called when a barcode is detected in the graphic overlay.  The result is returned via
     * intent extra.
     *
     * @param barcode Barcode.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {

        // Use the scan map parameters if available
        String barcodeVal = barcode.rawValue;
        if (scanStart != null && scanEnd != null) {
            try {
                int endIdx = scanEnd;
                // The end is clamped to the value's length. For example, a window of 2 to 7 over
                // "12345" yields "345".
                if (endIdx > barcodeVal.length()) {
                    endIdx = barcodeVal.length();
                }

                // If scanStart is past the clamped end, substring throws. The exception is caught,
                // and the full raw value is kept.
                barcodeVal = barcodeVal.substring(scanStart, endIdx);
            } catch (IndexOutOfBoundsException exception) {
            }
        }

        // An empty result, for example after trimming, shows a read-failure message, and scanning
        // continues.
        if (TextUtils.isEmpty(barcodeVal)) {
            SnackbarUtils.showShort(this, graphicOverlay, R.string.barcode_read_failure);
            return;
        }

        // Return the mobile order number
        if (TextUtils.isDigitsOnly(barcodeVal)) {
            Intent intent = new Intent();
            intent.putExtra("rxpharmacy.barcode.extra.EXTRA_BARCODE", barcodeVal);
            setResult(Activity.RESULT_OK, intent);
            // The result is set before the 300 ms delay, so the result is already in place when
            // finish runs.
            preview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 300);
        } else {
            SnackbarUtils.showShort(this, graphicOverlay, R.string.barcode_read_failure);
        }
    }

    /**
     * Handle received permission.
     * @param requestCode Request code.
     * @param permissions Requested permissions.
     * @param grantResults Results for requested permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2, used by requestCameraPermission, is handled here; any other code is
        // passed to the superclass.
        if (requestCode != 2) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty results array counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            Intent intent = getIntent();
            // The flash choice is not kept in a field, so it is read again from the launching
            // intent.
            boolean useFlash = intent.getBooleanExtra("rxpharmacy.barcode.extra.EXTRA_USE_FLASH", false);
            startCameraSource(useFlash);
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // Both the OK button and cancelling the dialog close the activity, so a denial always ends
        // the scan without a result being set here.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.camera_permission_rejected_dialog_title)
                .setMessage(R.string.camera_permission_rejected_dialog_message)
                .setPositiveButton(android.R.string.ok, listener);
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });

        dialog.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only delegates to the default handling.
        return super.onTouchEvent(e);
    }
}
