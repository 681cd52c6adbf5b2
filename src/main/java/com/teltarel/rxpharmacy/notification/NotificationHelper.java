/*
 * Posts the app's local notifications and prunes the device's OneSignal tags. Dose reminders,
 * refill reminders and miscellaneous messages all go through postNotification, each with its own
 * channel, group, target activity and an id from buildRequestCode. postNotification builds an
 * intent to the target activity, optionally carrying a navigation object in its extras, and wraps
 * it in a back-stack pending intent. It then posts the notification, plus a group summary for
 * reminders, and records a NOTIFICATION_SHOWN analytics event.
 */
package com.teltarel.rxpharmacy.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.contexts.NotificationContext;
import com.teltarel.rxpharmacy.analytics.AppEvent;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.reminder.ReminderActivity;
import com.onesignal.OneSignal;

import java.util.Iterator;

import org.json.JSONObject;

public class NotificationHelper
{
    /**
     * Interleaves ids of the three notification kinds as reqCode * 3 + prefix: prefix 0 for doses,
     * 1 for refills, 2 for miscellaneous. For id 5 that gives 15, 16 and 17, so a dose and a
     * refill with equal ids get different notification ids and request codes.
     */
    private static int buildRequestCode(int prefix, int reqCode)
    {
        final int rangePerPrefix = 3;
        return (reqCode * rangePerPrefix) + prefix;
    }

    /**
     * Fetches the device's tags asynchronously and deletes each one whose key isReservedKey does
     * not accept.
     */
    public static void registerNotificationHandler()
    {
        OneSignal.getTags(new OneSignal.GetTagsHandler()
        {
            @Override
            public void tagsAvailable(JSONObject additionalData)
            {
                Iterator<String> iterator = additionalData.keys();
                while (iterator.hasNext())
                {
                    String key = iterator.next();
                    if (key == null || isReservedKey(key))
                    {
                        continue;
                    }

                    OneSignal.deleteTag(key);
                }
            }

        });
    }

    private static boolean isReservedKey(String key)
    {
        if (TextUtils.isEmpty(key))
        {
            return false;
        }

        // Tags in this list are kept; all other tags get deleted.
        switch (key) {
            case "PharmacyId":
            case "AccountId":
            case "AppLocationId":
            case "VersionName":
            case "AppName":
            case "AppId":
                return true;
        }

        return false;
    }

    /**
     * An empty key does nothing; an empty or null value deletes the tag instead of sending an
     * empty one.
     */
    public static void setOrRemoveTag(String key, String tagValue)
    {
        if (TextUtils.isEmpty(key))
        {
            return;
        }

        if (TextUtils.isEmpty(tagValue))
        {
            OneSignal.deleteTag(key);
        } else
        {
            OneSignal.sendTag(key, tagValue);
        }
    }

    public static void showDoseReminder(Context context, int doseId, String medicationName, Integer color)
    {
        showReminderNotification(context, "rxpharmacy.reminder.DOSE_REMINDER_CHANNEL_ID", buildRequestCode(0, doseId),
                context.getString(R.string.dose_notification_title), medicationName, color,
                "app_dose_reminder");
    }

    /**
     * An empty title posts and tracks nothing. summaryNotificationId is used only when addSummary
     * is true; reminders pass -1, so every reminder reposts the same single summary for their
     * group.
     */
    private static void postNotification(final Context context, String channelGroupId, int summaryNotificationId,
                                         String channelId,
                                         Class<?> activityClass, int notificationId,
                                         String title, String message, Integer accentColor, Integer largeIconResId,
                                         String analyticsTag,
                                         Parcelable navToObject, boolean addSummary)
    {
        if (TextUtils.isEmpty(title))
        {
            return;
        }

        if (TextUtils.isEmpty(message))
        {
            message = ""; // Use an empty text instead of null
        }

        String notificationType = "Unknown";
        // The analytics tag doubles as the intent action and as the reported type; without a tag
        // the type stays "Unknown".
        Intent intent = new Intent(context, activityClass);
        if (!TextUtils.isEmpty(analyticsTag))
        {
            notificationType = analyticsTag;
            intent.setAction(analyticsTag);
        }

        // Same keys that NavigationNotification.fromIntent reads, so the opened activity can
        // recover the navigation object.
        if (navToObject != null)
        {
            Bundle navToBundle = new Bundle();
            navToBundle.putParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA", navToObject);
            intent.putExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE", navToBundle);
        }

        // Parent activities declared for the target are placed beneath it, so back navigation from
        // the opened screen passes through them.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);

        // The notification id as request code keeps each notification's pending intent, and its
        // extras, separate from those of other notifications.
        PendingIntent intentResolved = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        // Null means the pharmacy primary colour, used both as notification colour and as icon
        // tint.
        if (accentColor == null)
        {
            accentColor = context.getResources().getColor(R.color.pharmacy_color_primary);
        }

        // The summary and the individual notification share title, text, content intent and group;
        // only the summary is marked as group summary.
        NotificationCompat.Builder notifSummary = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(intentResolved)
                .setAutoCancel(true)
                .setGroup(channelGroupId)
                .setGroupSummary(true)
                .setColor(accentColor);

        NotificationCompat.Builder notifIndividual = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(intentResolved)
                .setGroup(channelGroupId)
                .setAutoCancel(true)
                .setColor(accentColor);

        // The tinted drawable becomes one bitmap shared by both builders; if the resource yields
        // no drawable, the method returns before posting or tracking anything.
        if (largeIconResId != null)
        {
            Drawable largeIconDrawable = ResourcesCompat.getDrawable(context.getResources(), largeIconResId, null);
            if (largeIconDrawable == null)
            {
                return;
            }

            largeIconDrawable = DrawableCompat.wrap(largeIconDrawable);
            DrawableCompat.setTint(largeIconDrawable, accentColor);

            Bitmap largeIconBitmap = CommonUtils.toBitmap(largeIconDrawable);

            notifSummary.setLargeIcon(largeIconBitmap);
            notifIndividual.setLargeIcon(largeIconBitmap);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (addSummary)
        {
            notificationManager.notify(summaryNotificationId, notifSummary.build());
        }
        // Reposting an existing notificationId replaces that notification rather than adding
        // another.
        notificationManager.notify(notificationId, notifIndividual.build());

        NotificationContext notificationContext = new NotificationContext();
        notificationContext.setNotificationType(notificationType);
        AnalyticsTracker.getInstance().trackTimingWithContexts(AppEvent.NOTIFICATION_SHOWN, notificationContext);
    }

    public static void showMiscellaneousNotification(final Context context, String title, String message,
                                                     Integer accentColor, Integer largeIconResId, String analyticsTag, Parcelable navToObject)
    {
        // The clock time cast to int, passed through buildRequestCode with prefix 2, so successive
        // miscellaneous notifications normally get new ids and don't replace each other.
        int notificationId = buildRequestCode(2, (int) System.currentTimeMillis());

        if (TextUtils.isEmpty(analyticsTag))
        {
            analyticsTag = "generic";
        }

        // Opens MainActivity and posts no summary, so the -2 summary id is never shown.
        postNotification(context, "rxpharmacy.notification.MISCELLANEOUS_GROUP_KEY", -2, "rxpharmacy.notification.MISCELLANEOUS_CHANNEL_ID", MainActivity.class,
                notificationId, title, message, accentColor, largeIconResId, analyticsTag, navToObject,
                false);
    }

    public static void showRefillReminder(Context context, int refillId, String medicationName, Integer color)
    {
        showReminderNotification(context, "rxpharmacy.reminder.REFILL_REMINDER_CHANNEL_ID", buildRequestCode(1, refillId),
                context.getString(R.string.refill_notification_title), medicationName, color,
                "app_refill_reminder");
    }

    /**
     * Both reminder kinds share the reminder group, ReminderActivity as target and a summary, with
     * no large icon or navigation object; the medication name becomes the message text.
     */
    private static void showReminderNotification(Context context, String channelId, int reqCode, String title, String medicationName,
                                                 Integer accentColor, String analyticsTag)
    {
        postNotification(context, "rxpharmacy.reminder.REMINDER_GROUP_KEY", -1, channelId, ReminderActivity.class,
                reqCode, title, medicationName, accentColor, null, analyticsTag, null, true);
    }
}
