package com.teltarel.rxpharmacy.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the target activity and read their fields from the "data" object of the action
 * JSON.
 */
public abstract class ParcelableAction implements Parcelable {

    public ParcelableAction() {
        // Nothing to do for most actions.
    }

    /**
     * Throws JSONException if "data" is missing; readData runs here, before the subclass
     * constructor body.
     */
    public ParcelableAction(JSONObject json) throws JSONException {
        readData(json.getJSONObject("data"));
    }

    /**
     * Create an intent to start the activity identified in this action.
     * @param context - context for the intent, used to identify the package name.
     * @return - new intent or null if context or target class is null.
     */
    protected Intent createIntent(Activity context) {
        Class<?> targetClass = getTargetClass();
        if (context == null || targetClass == null) {
            return null;
        }
        return new Intent(context, targetClass);
    }

    @Override
    public int describeContents() {
        // There are no file descriptors in the parcel.
        return 0;
    }

    /**
     * Launch the specified intent, adding the object as the data.  If either argument is null
     * a launch will not be performed.
     *
     * @param context - context of the launched activity
     * @param intent - intent associated with the activity.
     */
    protected void launchActivity(Activity context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // Receivers must use these same two keys: the parcelable goes inside a bundle, and that
        // bundle is the intent extra.
        bundle.putParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA", this);

        intent.putExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE", bundle);
        context.startActivity(intent);
    }

    /**
     * Navigate to associated target with the data handled by the action. The default behavior is
     * to launch the associated activity.
     *
     * @param currentActivity - current activity for the navigation request.
     * @param data - data associated with this action
     */
    public void navigate(Activity currentActivity, SessionData data) {
        if (currentActivity == null) {
            return;
        }
        // A null target class gives a null intent, and launchActivity then does nothing.
        Intent intent = createIntent(currentActivity);
        launchActivity(currentActivity, intent);
    }

    /**
     * Get the target activity class.
     *
     * @return target class or null to ignore.
     */
    protected abstract Class<?> getTargetClass();

    /**
     * Read the data from a JSON object.
     * @param json - json representation of data for this action.
     * @throws JSONException - if JSON is poorly formatted.
     */
    protected abstract void readData(JSONObject json) throws JSONException;
}
