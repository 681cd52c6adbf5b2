package com.onesignal;

/**
 * Stand-in for OneSignal 3.x's received push, as handed to the app's NotificationExtenderService.
 */
public class OSNotificationReceivedResult {
    /**
     * OneSignal's result carries more than the payload.
     */
    public OSNotificationPayload payload;
}
