/*
 * Builds, but does not show, an alert asking the user to accept an encryption notice, and reports
 * the answer through a two-method listener. OK calls onAccepted, while both the Not now button and
 * cancelling the dialog call onDeclined.
 */
package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.teltarel.a1587993880.R;

public class EncryptionNoticeDialog
{
    public interface EncryptionNoticeListener
    {
        void onAccepted();

        void onDeclined();
    }

    public static AlertDialog createNoticeDialog(Activity activity,
            final EncryptionNoticeListener listener)
    {
        // Initialize
        AlertDialog result;

        // When legacy mode is forced, no dialog is built and null comes back, the same as for bad
        // input, so callers must null-check before showing.
        if (BuildInfo.isLegacyModeForced())
        {
            return null;
        }

        // A null or finishing activity, or a missing listener, also yields null.
        boolean remainsOkay = (activity != null) && (!activity.isFinishing()) && (listener != null);
        if (remainsOkay)
        {
            // Create the builder
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog);
            builder.setTitle(R.string.encryption_notice_dialog_title);
            builder.setMessage(R.string.encryption_notice_dialog_message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    listener.onAccepted();
                }
            });
            builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    listener.onDeclined();
                }
            });

            // Create the dialog
            result = builder.create();
            result.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Without this cancel listener, a back press would close the dialog with no callback
            // at all.
            result.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    listener.onDeclined();
                }
            });
        }
        else
        {
            result = null;
        }

        // All done
        return result;
    }
}
