/*
 * Describes a push-notification navigation target as a Parcelable screen name. The JSON
 * constructor reads the required "activity" name and hands the optional "data" object to the
 * readData hook, which subclasses override to pick up extra fields. Such an object can travel in
 * an intent under the EXTRA_NAVTO keys that NotificationHelper writes and fromIntent reads.
 * navigate handles coupons and the inbox itself and otherwise launches the intent from
 * createIntent, while getTargetClass maps the remaining names to activity classes.
 */
package com.teltarel.rxpharmacy.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.faq.FAQActivity;
import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.teltarel.rxpharmacy.inbox.InboxProfileListActivity;
import com.teltarel.rxpharmacy.network.JsonUtils;
import com.teltarel.rxpharmacy.landing.FeatureViewHolder;
import com.teltarel.rxpharmacy.medication.MedicationActivity;
import com.teltarel.rxpharmacy.model.ParcelableAction;
import com.teltarel.rxpharmacy.model.PharmacySettings;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.news.NewsActivity;
import com.teltarel.rxpharmacy.orderhistory.OrderHistoryActivity;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.refill.RefillActivity;
import com.teltarel.rxpharmacy.reminder.ReminderActivity;
import com.teltarel.rxpharmacy.settings.SettingsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationNotification extends ParcelableAction
{

    /**
     * Screen name from the JSON "activity" key; the only state this class parcels, and null after
     * the no-argument constructor.
     */
    private String activityName;

    public NavigationNotification()
    {
    }

    /**
     * Reads in the order writeToParcel writes; subclasses call this first and then read their own
     * fields.
     */
    protected NavigationNotification(Parcel in)
    {
        activityName = in.readString();
    }

    public static final Parcelable.Creator<NavigationNotification> CREATOR = new Parcelable.Creator<NavigationNotification>()
    {
        @Override
        public NavigationNotification createFromParcel(Parcel in)
        {
            return new NavigationNotification(in);
        }

        @Override
        public NavigationNotification[] newArray(int size)
        {
            return new NavigationNotification[size];
        }
    };

    /**
     * getString throws JSONException when "activity" is absent, and an empty value is rejected
     * too. readData runs here, inside this constructor, before any subclass constructor body.
     */
    public NavigationNotification(JSONObject json) throws JSONException
    {
        super();

        activityName = json.getString("activity");

        if (TextUtils.isEmpty(activityName))
        {
            throw new JSONException("type cannot be empty");
        }

        readData(JsonUtils.getOptionalJsonObject(json, "data"));
    }

    /**
     * Returns null when the bundle is missing or holds something else; because of instanceof,
     * subclasses such as RefillNotification are returned as well.
     */
    public static NavigationNotification fromIntent(Intent intent)
    {
        Bundle bundle = intent.getBundleExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE");
        if (bundle == null)
        {
            return null;
        }

        Parcelable parcelable = bundle.getParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA");
        if (!(parcelable instanceof NavigationNotification))
        {
            return null;
        }

        return (NavigationNotification) parcelable;
    }

    @Override
    protected void readData(JSONObject data) throws JSONException
    {
        // Nop basic notification
    }

    /**
     * Unlisted names, including "coupons" and "inbox_message", and an empty name give null.
     */
    @Override
    protected Class<?> getTargetClass()
    {
        if (TextUtils.isEmpty(activityName))
        {
            return null;
        }

        switch (activityName)
        {
            case "refill":
                return RefillActivity.class;

            case "reminder":
                return ReminderActivity.class;

            case "news":
                return NewsActivity.class;

            case "inbox":
                return InboxProfileListActivity.class;

            case "profiles":
                return ProfileActivity.class;

            case "medications":
                return MedicationActivity.class;

            case "order_history":
                return OrderHistoryActivity.class;

            case "faq":
                return FAQActivity.class;

            case "settings":
                return SettingsActivity.class;
        }

        return null;
    }

    @Override
    public void navigate(Activity activity, SessionData session)
    {
        if (activity == null)
        {
            return;
        }

        if (TextUtils.isEmpty(activityName))
        {
            return;
        }

        // showInbox is false whenever the session or its preferences are missing, which stops both
        // inbox cases.
        PharmacySettings preferences = (session == null ? null : session.getPreferences());
        boolean showInbox = (preferences != null && preferences.isShowInbox());

        switch (activityName)
        {
            case "coupons":
                // Coupons skip the generic launch; the preferences passed on may be null here.
                FeatureViewHolder.openCoupon(CommonUtils.getValueOrNull(preferences), activity, null);
                return;

            case "inbox":
                // Can navigate to the inbox only if it is shown.
                if (!showInbox)
                {
                    return;
                }

                // A key opens that key's InboxActivity directly and returns; without one, "inbox"
                // falls through like "inbox_message".
                String key = CommonUtils.getOnlyItemKey(session);
                // Without a key, open the target activity below instead.
                if (TextUtils.isEmpty(key))
                {
                    break;
                }

                launchActivity(activity, InboxActivity.newIntent(activity, key));
                return;

            case "inbox_message":
                // Can navigate to the inbox only if it is shown.
                if (!showInbox)
                {
                    return;
                }
                break;
        }

        // Reached for names without a special case, for "inbox" without a key and for
        // "inbox_message" when the inbox is shown.
        launchActivity(activity, createIntent(activity));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Subclasses call this first and then append their own fields, matching their Parcel
        // constructors.
        dest.writeString(activityName);
    }

}
