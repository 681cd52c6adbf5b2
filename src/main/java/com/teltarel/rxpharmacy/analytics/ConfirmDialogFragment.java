package com.teltarel.rxpharmacy.analytics;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.teltarel.a1587993880.R;

/**
 * Tells the user that the refill went to the pharmacy; OK hands over to the listener, while
 * cancelling only closes the dialog.
 */
public class ConfirmDialogFragment extends DialogFragment {

    private static final String TAG = "ConfirmDialogFragment";

    private OnFinishedListener listener;

    public interface OnFinishedListener {
        void onFinished();
    }

    /**
     * Nothing is shown from a missing or finishing activity.
     */
    public static void show(FragmentActivity activity, OnFinishedListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.listener = listener;
        fragment.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.refill_done_dialog_title);
        builder.setMessage(R.string.refill_done_dialog_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A dialog restored after recreation has lost its listener and only closes.
                if (listener != null) {
                    listener.onFinished();
                }
            }
        });
        return builder.create();
    }
}
