package com.onesignal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;

/**
 * Stand-in for OneSignal 3.x's NotificationExtenderService: the app's subclass, registered for the
 * action below, gets each push first and answers true when it has shown the push itself. There is
 * no push server; deliver is the device's side of a push (what the push service and OneSignal's
 * own receiver do on a phone).
 */
public abstract class NotificationExtenderService extends Service {

    private static final String ACTION = "com.onesignal.NotificationExtender";

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Finds the app's service for the NotificationExtender action through the package manager and
     * runs it with the payload. Returns the service's answer, or false when the app has none.
     */
    public static boolean deliver(Context context, OSNotificationPayload payload) {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return false;
        }

        NotificationExtenderService service;
        try {
            // Unlike OneSignal, which has Android start the service, this builds it here and calls
            // it at once.
            service = (NotificationExtenderService) context.getClassLoader()
                    .loadClass(services.get(0).serviceInfo.name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The app's NotificationExtenderService cannot be started", e);
        }
        service.attachBaseContext(context.getApplicationContext());

        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = payload;
        return service.onNotificationProcessing(result);
    }
}
