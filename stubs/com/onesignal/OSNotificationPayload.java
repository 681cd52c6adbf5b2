package com.onesignal;

import org.json.JSONObject;

/**
 * Stand-in for OneSignal 3.x's payload of a push: only the title, the text and the data that the
 * sender added, which the app's NotificationExtenderService reads.
 */
public class OSNotificationPayload {
    /**
     * OneSignal's payload has more fields.
     */
    public String title;
    public String body;
    public JSONObject additionalData;
}
