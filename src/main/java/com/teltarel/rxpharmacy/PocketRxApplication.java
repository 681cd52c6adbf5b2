/*
 * Sets up process-wide services when the app process starts. onCreate first starts crash
 * reporting, remote logging, installation state and analytics, then starts an account reset task
 * and creates notification channels. It then configures OneSignal push and sends app tags, starts
 * Branch and app settings, records the start timing and queues reminder work. initAppInfo runs
 * only after OneSignal's init call, since it sends tags through OneSignal.
 */
package com.teltarel.rxpharmacy;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.DeviceInstallation;
import com.teltarel.rxpharmacy.db.asynctask.ResetAccountTask;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.logging.CrashReporter;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.analytics.AppEvent;
import com.teltarel.rxpharmacy.notification.NotificationHelper;
import com.teltarel.rxpharmacy.reminder.ReminderIntentService;
import com.teltarel.rxpharmacy.settings2.AppSettings;
import com.onesignal.OneSignal;

import io.branch.referral.Branch;

public class PocketRxApplication extends Application {
    // Notification channels only exist on Android O and later.
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }
        String string = getApplicationContext().getString(R.string.dose_reminder_notification_channel_name);
        // Each channel uses importance 3, which is NotificationManager.IMPORTANCE_DEFAULT; the ids
        // must match those used when posting dose, refill and other notifications.
        notificationManager.createNotificationChannel(new NotificationChannel("rxpharmacy.reminder.DOSE_REMINDER_CHANNEL_ID", string, 3));
        String string2 = getApplicationContext().getString(R.string.refill_reminder_notification_channel_name);
        notificationManager.createNotificationChannel(new NotificationChannel("rxpharmacy.reminder.REFILL_REMINDER_CHANNEL_ID", string2, 3));
        String string3 = getApplicationContext().getString(R.string.miscellaneous_notification_channel_name);
        notificationManager.createNotificationChannel(new NotificationChannel("rxpharmacy.notification.MISCELLANEOUS_CHANNEL_ID", string3, 3));
    }

    private void initAppInfo() {
        NotificationHelper.registerNotificationHandler();
        OneSignal.sendTag("AppId", "com.teltarel.a1587993880");
        OneSignal.sendTag("VersionName", "4.0.1");
        // Unlike the two fixed tags above, the app name comes from a string resource.
        NotificationHelper.setOrRemoveTag("AppName", getApplicationContext().getResources().getString(R.string.app_name));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting and remote logging are set up before any other startup step runs.
        CrashReporter.getInstance().init(this);
        RemoteLogger.getInstance().init(this);
        Context applicationContext = getApplicationContext();
        DeviceInstallation.getInstance().loadInstallationState(applicationContext);
        AnalyticsTracker.getInstance().initialize(this);
        // The task is executed through AsyncTask, so onCreate does not wait for it to finish.
        new ResetAccountTask(applicationContext).execute(new Void[0]);
        createNotificationChannels();
        OneSignal.Builder builder = OneSignal.startInit(this);
        // Push messages that arrive while the app is in the foreground are still shown as system
        // notifications.
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        // The device is unsubscribed from push when the user turns notifications off.
        builder.unsubscribeWhenNotificationsAreDisabled(true);
        builder.init();
        initAppInfo();
        Branch.getAutoInstance(this);
        AppSettings.getInstance().init(this);
        AnalyticsTracker.getInstance().trackTiming(AppEvent.APP_START);
        AnalyticsTracker.getInstance().setLocationEnabled(true);
        // An empty Intent is passed, so the reminder service gets no extras on this start.
        ReminderIntentService.enqueueReminderWork(this, new Intent());
    }
}
