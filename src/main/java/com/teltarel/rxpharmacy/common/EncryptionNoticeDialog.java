package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Window;

import androidx.appcompat.app.b_2;

import com.teltarel.a1587993880.R;

public class EncryptionNoticeDialog
{
    public interface EncryptionNoticeListener
    {
        void onAccepted();

        void onDeclined();
    }

    /**
     * Returns null in forced legacy mode or when the activity is missing, finishing, or has no
     * listener; callers must check for it.
     */
    public static b_2 createNoticeDialog(Activity activity,
            final EncryptionNoticeListener listener)
    {
        // Initialize
        b_2 result;

        if (BuildInfo.isLegacyModeForced())
        {
            return null;
        }

        boolean remainsOkay = (activity != null) && (!activity.isFinishing()) && (listener != null);
        if (remainsOkay)
        {
            // Create the builder
            b_2.a_2 builder = new b_2.a_2(activity, android.R.style.Theme_Material_Light_Dialog);
            builder.l(R.string.encryption_notice_dialog_title);
            builder.g(R.string.encryption_notice_dialog_message);
            builder.k(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    listener.onAccepted();
                }
            });
            builder.i(R.string.not_now, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    listener.onDeclined();
                }
            });

            // Create the dialog
            result = builder.a();
            // Has to be called before the dialog is shown, because window features cannot change
            // after the content is set.
            result.requestWindowFeature(Window.FEATURE_NO_TITLE);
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
