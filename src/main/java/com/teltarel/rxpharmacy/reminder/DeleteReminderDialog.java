/*
 * Shows a confirmation dialog for removing a reminder and, on confirm, starts UpdateReminderTask
 * on that reminder. The passed view doubles as a progress marker: it is made visible when the task
 * starts and set to hiddenVisibility when the task reports completion, after which the activity
 * can optionally finish. Cancel, dismissal and the guard checks report back through the optional
 * DeleteCallback, while the task path does not call it. The setters only need to run before the
 * task completes, because both values are read inside the completion listener.
 */
package com.teltarel.rxpharmacy.reminder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.AppEvent;
import com.teltarel.rxpharmacy.db.asynctask.UpdateReminderTask;
import com.teltarel.rxpharmacy.model.Reminder;

public class DeleteReminderDialog {

    public interface DeleteCallback {
        void onComplete();
    }

    private Activity activity;
    private Reminder reminder;
    private View view;
    private DeleteCallback callback;
    /**
     * Visibility given to the view once the task completes; starts as GONE and can be changed
     * through setHiddenVisibility.
     */
    private int hiddenVisibility;
    /**
     * When true, the activity is finished from the task's completion listener; starts false.
     */
    private boolean finishOnDelete;

    public DeleteReminderDialog(Activity activity, Reminder reminder, View view) {
        this(activity, reminder, view, null);
    }

    public DeleteReminderDialog(Activity activity, Reminder reminder, View view, DeleteCallback callback) {
        this.activity = activity;
        this.reminder = reminder;
        this.view = view;
        this.callback = callback;

        this.hiddenVisibility = View.GONE;
        this.finishOnDelete = false;
    }

    private void applyVisibility() {
        if (this.view == null) return;

        this.view.setVisibility(hiddenVisibility);
    }

    private void notifyCallback() {
        if (this.callback == null) return;

        this.callback.onComplete();
    }

    /**
     * The view's visibility serves as the in-progress flag, so confirming twice runs the task only
     * once: the first call sets VISIBLE, and the second call sees VISIBLE and returns without
     * touching the callback.
     */
    private void deleteReminder() {
        // The guards are checked again here because the activity may have started finishing while
        // the dialog was open.
        if (this.activity == null || this.activity.isFinishing()) {
            notifyCallback();
            return;
        }
        if (this.reminder == null || this.view == null) {
            notifyCallback();
            return;
        }

        // If already visible, don't delete again
        if (this.view.getVisibility() == View.VISIBLE) {
            return;
        }

        this.view.setVisibility(View.VISIBLE);
        AnalyticsTracker.getInstance().trackTiming(AppEvent.REMOVE_REMINDER);

        // The listener reads hiddenVisibility and finishOnDelete when the task completes, not when
        // the listener is created.
        UpdateReminderTask task = new UpdateReminderTask(activity, new UpdateReminderTask.Listener() {
            @Override
            public void onComplete() {
                applyVisibility();
                if (finishOnDelete && activity != null) activity.finish();
            }
        });
        task.execute(reminder);
    }

    public void setHiddenVisibility(int visibility) {
        this.hiddenVisibility = visibility;
    }

    public void setFinishOnDelete(boolean finishOnDelete) {
        this.finishOnDelete = finishOnDelete;
    }

    /**
     * The dialog is only built when an activity that is not finishing, a reminder and a view are
     * all present; otherwise the caller is released at once through the callback.
     */
    public void showDialog() {
        if (this.activity == null || this.activity.isFinishing()) {
            notifyCallback();
            return;
        }
        if (this.reminder == null || this.view == null) {
            notifyCallback();
            return;
        }

        // Uses the framework Material Light dialog theme rather than the activity's own theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.delete_reminder_dialog_title);
        builder.setMessage(R.string.delete_reminder_dialog_message);

        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteReminder();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyCallback();
            }
        });

        Dialog dialog = builder.create();
        // The window feature is requested before show(), because window features must be set
        // before the dialog's content is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps cancel the dialog without going through the negative
        // button, so this listener makes sure the callback still fires in those cases.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyCallback();
            }
        });
        dialog.show();
    }
}
