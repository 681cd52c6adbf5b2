package com.teltarel.rxpharmacy.notification;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.teltarel.rxpharmacy.model.InboxProfileNavigation;
import com.teltarel.rxpharmacy.model.ParcelableAction;
import com.teltarel.rxpharmacy.model.SurveyNavigation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives OneSignal's pushes and shows each as the app's own notification on the miscellaneous
 * channel; tapping it opens MainActivity, which opens the screen the payload's "nav_to" names.
 */
public class PushNotificationService extends NotificationExtenderService
{

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult)
    {
        OSNotificationPayload payload = receivedResult.payload;
        // Pushes without additional data or without "nav_to" get no navigation and a null screen
        // name.
        JSONObject navTo = (payload.additionalData == null ? null : payload.additionalData.optJSONObject("nav_to"));
        // optString gives "" for a missing "activity", never null.
        String activityName = (navTo == null ? null : navTo.optString("activity"));

        // The screen's name is the analytics tag; without one the tag becomes "generic".
        NotificationHelper.showMiscellaneousNotification(this, payload.title, payload.body, null, null,
                activityName, readNavigation(navTo, activityName));

        // The app has shown the push, so OneSignal shows nothing itself.
        return true;
    }

    /**
     * Null when there is no "nav_to" or it cannot be read; the notification then only opens the
     * app.
     */
    private static ParcelableAction readNavigation(JSONObject navTo, String activityName)
    {
        if (navTo == null)
        {
            return null;
        }

        try
        {
            // activityName is non-null here, since navTo is non-null and optString never returns
            // null.
            switch (activityName)
            {
                case "survey":
                    return new SurveyNavigation(navTo);

                case "inbox":
                    return new InboxProfileNavigation(navTo);

                case "refill":
                    return new RefillNotification(navTo);
            }

            // Any other screen name, including an empty one, gets the generic navigation.
            return new NavigationNotification(navTo);
        } catch (JSONException e)
        {
            // A malformed "nav_to" drops only the navigation; the notification is still shown.
            return null;
        }
    }
}
