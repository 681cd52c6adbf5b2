/*
 * Drives the medication screens of a signed-in app through Robolectric, reaching each screen as a
 * user would and checking results on screen and in the PharmacyServer's stored account. It adds a
 * medication with a name suggestion, updates and deletes one behind a confirmation dialog, refills
 * two medications for delivery, and scans a barcode into the Rx number field. Shared steps
 * imported from ProfileTest launch the main screen, tap tabs and rows, and build each started
 * activity from the intent the previous screen fired. The health and list fields hold the
 * medication screen and whichever list rows() reads. Because of that, openAdd or openRefills must
 * run before rows() or openRow.
 */
package com.teltarel.rxpharmacy.medication;

import static com.teltarel.rxpharmacy.TestSupport.idleUntil;
import static com.teltarel.rxpharmacy.profile.ProfileTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.barcode.BarcodeCaptureActivity;
import com.teltarel.rxpharmacy.barcode.camera.CameraSourcePreview;
import com.teltarel.rxpharmacy.common.PrefsHelper;
import com.teltarel.rxpharmacy.refill.RefillConfirmationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Medications, refill for a signed-in user and the barcode scan (issue 9), from the start. */
@RunWith(RobolectricTestRunner.class)
public class MedicationTest {
    /**
     * One day in milliseconds, 86,400,000, used to backdate the last review prompt.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;
    /**
     * Set by openAdd; openRow reads the activity this screen starts when a row is clicked.
     */
    private MedicationActivity health;
    /**
     * The list that rows() and openRow read: the medication list after openAdd, the refill list
     * after openRefills.
     */
    private RecyclerView list;

    @Before
    public void signIn() throws Exception {
        TestSupport.freshApp();
        TestSupport.signIn();
    }

    @Test
    public void addMedicationWithSuggestedNameListsUnderItsProfile() throws Exception {
        // The low eight digits of nanoTime keep Rx numbers distinct between runs; for example,
        // 123456789012 gives "56789012".
        String rx = String.valueOf(System.nanoTime() % 100000000L);
        Activity add = openAdd("");
        // With an empty Rx number, the form shows its own snackbar and sends nothing.
        add.findViewById(R.id.add_medication_button).performClick();
        assertEquals("the form's own check", add.getString(R.string.rx_number_missing), snackbar(add));
        // After the Rx number, spinner index 1 selects the second loaded profile, which is why the
        // medication is later looked up under prof-2.
        type(add, R.id.rx_number, rx);
        ((Spinner) add.findViewById(R.id.profile_spinner)).setSelection(1);
        AutoCompleteTextView name = add.findViewById(R.id.rx_name);
        // Typing a prefix triggers the name lookup; the wait requires exactly one suggestion,
        // Atorvastatin.
        name.setText("Ator");
        idleUntil("suggestion", () -> name.getAdapter().getCount() == 1 && "Atorvastatin".equals(name.getAdapter().getItem(0)));
        // The full name is typed rather than chosen from the suggestion, so the saved name is
        // exactly this text.
        name.setText("Atorvastatin");
        add.findViewById(R.id.add_medication_button).performClick();
        // Saving finishes the add screen and reloads the list, so the wait needs both.
        idleUntil("listed", () -> add.isFinishing() && rows().contains("Atorvastatin / Rx #" + rx));
        assertEquals("Atorvastatin", serverMedication("prof-2", rx).getString("rxName"));
        String rows = rows();
        // Medications are grouped under their profile, so the new row must appear after the second
        // profile's header row in the joined text.
        assertTrue(rows, rows.indexOf("Atorvastatin / Rx #" + rx) > rows.indexOf("Sam Jones"));
    }

    @Test
    public void updateThenDeleteWithConfirmation() throws Exception {
        String rx = String.valueOf(System.nanoTime() % 100000000L);
        // openAdd types the Rx number and leaves the first profile selected, so this medication
        // belongs to prof-1.
        Activity add = openAdd(rx);
        type(add, R.id.rx_name, "Amlodipine");
        add.findViewById(R.id.add_medication_button).performClick();
        idleUntil("added", () -> add.isFinishing() && rows().contains("Rx #" + rx));

        // Clicks the row showing this Rx number and waits until the update form shows it.
        Activity update = openRow(rx);
        type(update, R.id.rx_name, "Amlodipine 5mg");
        update.findViewById(R.id.save_changes_medication_button).performClick();
        idleUntil("updated", () -> update.isFinishing() && rows().contains("Amlodipine 5mg / Rx #" + rx));
        assertEquals("Amlodipine 5mg", serverMedication("prof-1", rx).getString("rxName"));

        Activity delete = openRow(rx);
        // Delete first opens a confirmation dialog; the negative button is tried first.
        delete.findViewById(R.id.delete_medication_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waiting 300 ms gives any finish the cancel might trigger time to run before the check.
        TestSupport.idleFor(300);
        assertFalse("cancelling keeps it", delete.isFinishing());
        // A second press opens a new dialog; its positive button deletes the medication and closes
        // the screen.
        delete.findViewById(R.id.delete_medication_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("deleted", () -> delete.isFinishing() && !rows().contains(rx));
        // serverMedication gives null when no medication of the profile has this Rx number.
        assertNull(serverMedication("prof-1", rx));
    }

    @Test
    public void emptyCartRefusedThenTwoMedicationsDeliveredAndConfirmed() throws Exception {
        // Opens the Refills tab with the first profile chosen and its medications listed.
        MainActivity main = openRefills();
        // The count before the click lets the next check prove that the refused cart sent no
        // refill.
        int before = TestSupport.server().refills().size();
        main.findViewById(R.id.refill_button).performClick();
        assertEquals("an empty cart is refused", main.getString(R.string.medications_missing), snackbar(main));
        assertEquals(before, TestSupport.server().refills().size());
        // Clicking each row selects that medication for the refill.
        clickRow(list, R.id.rx_name, "Lisinopril 10mg");
        clickRow(list, R.id.rx_name, "Metformin 500mg");
        // Delivery, to the profile's default address, instead of the profile's pickup.
        ((Spinner) main.findViewById(R.id.delivery_spinner)).setSelection(1);
        // Spinner index 1 is delivery; the address container must be visible before submitting.
        idleUntil("address shown", () -> main.findViewById(R.id.address_container).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.refill_button).performClick();
        // The refill has been sent once the confirmation screen has been started.
        idleUntil("confirmation opened", () -> shadowOf(main).peekNextStartedActivity() != null);

        // last() takes the newest stored refill, the one just sent.
        JSONObject refill = last(TestSupport.server().refills());
        assertEquals("Delivery", refill.getString("deliveryType"));
        assertEquals("addr-1", refill.getString("addressIdentifier"));
        String ids = refill.getJSONArray("medicationListMedicationIdentifiers").toString();
        // The array's JSON text has one comma between elements, so ["med-1","med-2"] splits into
        // exactly 2 parts.
        assertTrue(ids, ids.split(",").length == 2 && ids.contains("\"med-1\"") && ids.contains("\"med-2\""));
        // Kept as an order of the account, so it shows in the order history.
        String order = last(TestSupport.server().orders()).toString();
        // The stored order must name the account and both medications' Rx numbers.
        assertTrue(order, order.contains("acct-1") && order.contains("1234567") && order.contains("2345678"));

        // getNextStartedActivity consumes the intent; it is kept so the confirmation can be opened
        // twice below.
        Intent confirmed = shadowOf(main).getNextStartedActivity();
        Activity confirmation = open(confirmed, RefillConfirmationActivity.class);
        RecyclerView medications = confirmation.findViewById(R.id.medication_list);
        // The confirmation loads its medications asynchronously, so the wait requires both rows.
        idleUntil("confirmed medications", () -> medications.getAdapter().getItemCount() == 2);
        String shown = rowTexts(medications, R.id.rx_name);
        assertTrue(shown, shown.contains("Lisinopril 10mg") && shown.contains("Metformin 500mg"));
        assertEquals(confirmation.getString(R.string.congratulations), text(confirmation, R.id.title));

        // Done goes through the in-app review prompt: asked for (its time renewed) 91 days on, not a day on.
        long now = System.currentTimeMillis();
        // With the last prompt 91 days back, the prompt is due and its stored time moves to now or
        // later.
        tapDone(confirmation, now - 91 * DAY);
        assertTrue(PrefsHelper.getLastReviewPromptMillis(confirmation) >= now);
        // A fresh confirmation with the last prompt one day back leaves the stored value as
        // written.
        tapDone(open(confirmed, RefillConfirmationActivity.class), now - DAY);
        assertEquals(now - DAY, PrefsHelper.getLastReviewPromptMillis(confirmation));
    }

    /** Taps Done on a confirmation of a refill that went through, with the last review prompt at that time; the screen closes. */
    private static void tapDone(Activity confirmation, long lastPrompt) {
        // Writes to the same "preferences" file and key that PrefsHelper reads in the assertions;
        // commit is synchronous, so the value is in place before the click.
        confirmation.getSharedPreferences("preferences", 0).edit().putLong("last_review_prompt_millis", lastPrompt).commit();
        // The click is followed by a wait, because the screen finishes only after the
        // review-prompt step.
        confirmation.findViewById(R.id.done_button).performClick();
        idleUntil("confirmation closes", confirmation::isFinishing);
    }

    @Test
    public void barcodeScanAsksForTheCameraStartsItAndReturnsTheRxNumber() {
        // A device with a front camera (id 0) and a back one (id 1).
        shadowOf(TestSupport.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Registers camera info for ids 0 and 1 with the shadow camera: id 0 faces front, id 1
        // faces back.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(id, info);
        }
        // The Rx number is left empty, so afterwards the field holds only the scanned digits.
        Activity add = openAdd("");
        // Pat Jones's store scans barcodes (seed: enableScanning, scan map "0,7").
        idleUntil("scan button", () -> add.findViewById(R.id.barcode).getVisibility() == View.VISIBLE);
        // The scan button shows only once the store's settings load; clicking it starts the
        // capture screen for a result.
        add.findViewById(R.id.barcode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();

        // Without the camera permission, the first capture screen requests it with request code 2.
        Activity asking = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(0, (int) ShadowCamera.getLastOpenedCameraId());

        // With the permission the back camera opens once the preview's surface exists.
        shadowOf((Application) TestSupport.context()).grantPermissions(Manifest.permission.CAMERA);
        // A second capture screen is built after the grant, because the first one has already
        // asked and stopped there.
        ActivityController<BarcodeCaptureActivity> controller = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).setup();
        BarcodeCaptureActivity capture = controller.get();
        SurfaceView surface = (SurfaceView) ((CameraSourcePreview) capture.findViewById(R.id.preview)).getChildAt(0);
        // The fake surface holder keeps the preview's callbacks; calling surfaceCreated on each
        // plays the part of the surface appearing, which lets the camera start.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Id 1 is the back camera registered above.
        assertEquals(1, (int) ShadowCamera.getLastOpenedCameraId());

        // A detected barcode returns its first 7 digits, and the screen closes 300 ms later.
        Barcode barcode = new Barcode();
        // Nine digits; the screen keeps the first seven, so "7654321" comes back.
        barcode.rawValue = "765432198";
        capture.onBarcodeDetected(barcode);
        // Advances the main looper by 300 ms so that the delayed finish runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(capture.isFinishing());
        // Ends the capture screen's lifecycle, then hands its result code and intent to the add
        // screen as the returned result.
        controller.pause().stop().destroy();
        shadowOf(add).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("7654321", text(add, R.id.rx_number));
    }

    /** More tab, Medications, then its add button, with the Rx number typed. */
    private Activity openAdd(String rx) {
        // Sets health and list, which later steps such as rows() and openRow depend on.
        health = open(openFromMore(launchMain(), R.string.medications_title), MedicationActivity.class);
        list = health.findViewById(R.id.recycler_view);
        // A seed medication in the list shows that it has loaded.
        idleUntil("medication list", () -> rows().contains("Lisinopril 10mg"));
        health.findViewById(R.id.add_button).performClick();
        Activity add = open(shadowOf(health).getNextStartedActivity(), AddMedicationActivity.class);
        // The loaded profiles fill the spinner, then the add entry.
        idleUntil("profiles", () -> ((Spinner) add.findViewById(R.id.profile_spinner)).getCount() > 2);
        // Typed last, so an empty string leaves the field empty.
        type(add, R.id.rx_number, rx);
        return add;
    }

    private Activity openRow(String rx) {
        // Matches the row text "Rx #" plus the number, then opens the update screen that the click
        // started.
        clickRow(list, R.id.rx_number, "Rx #" + rx);
        Activity update = open(shadowOf(health).getNextStartedActivity(), UpdateMedicationActivity.class);
        // The form fills asynchronously; the wait ends once the Rx number field shows this value.
        idleUntil("form filled", () -> text(update, R.id.rx_number).equals(rx));
        return update;
    }

    /** The Refills tab, with the first profile (Pat Jones) chosen and its medications listed with a box each. */
    private MainActivity openRefills() {
        // Selecting the Refills tab builds its list; the wait below polls until the view exists
        // before reading it.
        MainActivity main = launchMain();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.menuRefills);
        idleUntil("Refills tab", () -> main.findViewById(R.id.medicationListRecyclerView) != null);
        list = main.findViewById(R.id.medicationListRecyclerView);
        // A seed medication of the first profile shows that its list has loaded.
        idleUntil("Pat's medications", () -> rows().contains("Metformin 500mg"));
        return main;
    }

    private String rows() {
        // Medication rows have no name view, which gives "", so a row reads " / Atorvastatin / Rx
        // #56789012 / " and the tests match the "name / Rx #" substring.
        return rowTexts(list, R.id.name, R.id.rx_name, R.id.rx_number);
    }

    private static JSONObject last(List<JSONObject> list) {
        // Throws if the list is empty; the callers only use it after a request has been stored.
        return list.get(list.size() - 1);
    }

    private static JSONObject serverMedication(String profileId, String rx) throws Exception {
        // Finds the profile by its identifier, then scans its medicationList for the Rx number.
        JSONArray meds = server("profiles", "patientProfileIdentifier", profileId).getJSONArray("medicationList");
        for (int i = 0; i < meds.length(); i++) {
            if (rx.equals(meds.getJSONObject(i).optString("rxNumber"))) {
                return meds.getJSONObject(i);
            }
        }
        return null;
    }
}
