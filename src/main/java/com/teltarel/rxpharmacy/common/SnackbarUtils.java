package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.teltarel.a1587993880.R;
import com.google.android.material.snackbar.Snackbar;

/**
 * Every method returns without showing anything when the activity is null or finishing, or when no
 * coordinator view is given.
 */
public class SnackbarUtils {

    /**
     * Show an indefinite length snackbar with the given resId.
     */
    public static void showIndefinite(Activity activity, View coordinatorView, int resId) {
        showSnackbar(activity, coordinatorView, resId, Snackbar.LENGTH_INDEFINITE, null);
    }

    /**
     * Show an indefinite length snackbar with the given resId and callback.
     */
    public static void showIndefiniteWithAction(Activity activity, View coordinatorView, int resId,
                                                View.OnClickListener onClickListener) {

        showSnackbar(activity, coordinatorView, resId, Snackbar.LENGTH_INDEFINITE, onClickListener);
    }

    /**
     * Toggle a loading spinner snackbar, if show is true, a new snackbar with a spinner is created
     * using the given coordinatorView, shown, and returned. If show is false, and this is an existing
     * snackbar, it will be dismissed and a null is returned.
     *
     * @param activity context to access resources.
     * @param coordinatorView View to find a parent from in order to display the Snackbar.
     * @param messageResId message to display in the snackbar
     * @param snackbar existing snackbar, this will be dismissed by this method if show is false
     * @param show true to show the snackbar, false to hide it if it's currently showing.
     */
    public static Snackbar toggleLoadingSnackbar(Activity activity, View coordinatorView, int messageResId,
                                              Snackbar snackbar, boolean show) {
        // Hands the caller's snackbar back unchanged, so a later call with show set to false can
        // still dismiss it.
        if (coordinatorView == null || activity == null || activity.isFinishing()) {
            return snackbar;
        }

        if(show){
            // A non-null snackbar is taken as already showing, so the caller must store the
            // returned value and pass it back in.
            if(snackbar != null){
                // Already showing.
                return snackbar;
            }

            snackbar = Snackbar.make(coordinatorView, messageResId, Snackbar.LENGTH_INDEFINITE);
            View snackbarLayout = snackbar.getView();

            // Inflates the spinner into the same container as the message text so the two sit side
            // by side. This depends on the library layout exposing snackbar_text.
            View snackbarText = snackbarLayout.findViewById(R.id.snackbar_text);
            ViewGroup textContainer = (ViewGroup) snackbarText.getParent();
            LayoutInflater.from(activity).inflate(R.layout.snack_loading_spinner, textContainer, true);

            snackbar.show();
            return snackbar;
        } else {
            if (snackbar != null) {
                snackbar.dismiss();
            }

            // Returns null so the caller's stored reference is cleared and the next show creates a
            // fresh snackbar.
            return null;
        }
    }

    /**
     * Show a long length snackbar with the given resId.
     */
    public static void showLong(Activity activity, View coordinatorView, int resId) {
        showSnackbar(activity, coordinatorView, resId, Snackbar.LENGTH_LONG, null);
    }

    /**
     * Show a long length snackbar with the given resId and callback.
     */
    public static void showLongWithAction(Activity activity, View coordinatorView, int resId,
                                          View.OnClickListener onClickListener) {
        showSnackbar(activity, coordinatorView, resId, Snackbar.LENGTH_LONG, onClickListener);
    }

    /**
     * Show a short length snackbar with the given resId.
     */
    public static void showShort(Activity activity, View coordinatorView, int resId) {
        showSnackbar(activity, coordinatorView, resId, Snackbar.LENGTH_SHORT, null);
    }

    /**
     * Show a snackbar using the activity, coordinator view, resource, and duration.
     */
    private static void showSnackbar(Activity activity, View coordinatorView, int resId, int duration,
                                             View.OnClickListener onClickListener) {

        if (coordinatorView == null || activity == null || activity.isFinishing())  {
            return;
        }

        Snackbar snackbar = Snackbar.make(coordinatorView, resId, duration);

        // An action is always set, even without a listener, so the OK button still appears and
        // dismisses the bar.
        snackbar.setAction(android.R.string.ok, onClickListener != null ?
                onClickListener :
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        snackbar.setActionTextColor(activity.getResources().getColor(R.color.snackbar_action));
        snackbar.show();
    }

    /**
     * Display a Toast with the given message resId.
     */
    public static void showToast(Activity activity, int resId) {
        if(activity == null || activity.isFinishing()) {
            return;
        }

        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }
}
