package com.teltarel.rxpharmacy.landing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.analytics.UserEvent;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.coupon.CouponActivity;
import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.teltarel.rxpharmacy.inbox.InboxProfileListActivity;
import com.teltarel.rxpharmacy.location.LocationActivity;
import com.teltarel.rxpharmacy.medication.MedicationActivity;
import com.teltarel.rxpharmacy.model.TabInfo;
import com.teltarel.rxpharmacy.news.NewsActivity;
import com.teltarel.rxpharmacy.orderhistory.OrderHistoryActivity;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.refill.RefillActivity;
import com.teltarel.rxpharmacy.reminder.ReminderActivity;
import com.teltarel.rxpharmacy.settings.SettingsActivity;

/**
 * This class is responsible for showing information about a feature
 * so information about that feature can be navigated to.
 */
public class FeatureViewHolder extends RecyclerView.ViewHolder {

    /**
     * Information describing the feature.
     */
    private TabInfo feature;

    /**
     * View for displaying the icon that represents this feature.
     */
    private ImageView iconView;

    /**
     * Textual view for describing the feature.
     */
    private TextView titleView;

    /**
     * View that represents an unread item or content
     * to review or view.
     */
    private View badgeView;

    /**
     * Creates a new view holder associated with the specified content view.
     * @param itemView Content view to bind to
     */
    public FeatureViewHolder(View itemView) {
        // The click handler below reads the feature field set by bind, so taps before binding do
        // nothing.
        super(itemView);

        // Fetch information that's only offered by
        // the application context
        itemView.getContext().getApplicationContext();

        // Find representative views and title views for
        // clients of this class to easily change.
        iconView = itemView.findViewById(R.id.vector_icon);
        titleView = itemView.findViewById(R.id.title);
        badgeView = itemView.findViewById(R.id.unreadBadge);

        // Handle a tap on the feature item
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // If feature not assigned, do nothing
                if(feature == null)
                    return;

                // Verify we're launching from the MainActivity
                Context context = view.getContext();
                // Navigation only works when the item view's context is a MainActivity; anywhere
                // else taps are ignored.
                if(!(context instanceof MainActivity))
                    return;

                // Ensure activity isn't finishing
                MainActivity activity =
                        (MainActivity)context;
                // A finishing activity must not start new screens, so the tap is dropped.
                if(activity.isFinishing())
                    return;

                // Launch the next screen associated with the feature
                Intent nextScreen = null;
                // Tab types 0, 5 and 11 are handled here; every other type goes through
                // resolveTargetActivity.
                switch(feature.getTabType()) {
                    case 0: {
                        // Return to home
                        activity.onHomeResumed();
                        break;
                    }

                    // Type 5 opens the coupon link here, so the CouponActivity mapping in
                    // resolveTargetActivity is never reached from a tap.
                    case 5: {
                        AnalyticsTracker.getInstance().trackScreenView(UserEvent.USER_COUPONS);
                        // The patient name from the activity is passed as the coupon URL; an empty
                        // value shows the coupons_empty message.
                        openCoupon(activity.getPatientName(), activity, titleView);
                        break;
                    }

                    case 11: {

                        // Fetch name and check for patient
                        String name = activity.getPatientId();

                        // Trigger inbox launch
                        if(TextUtils.isEmpty(name)) {
                            // With no patient id, the user picks a profile first instead of
                            // opening an inbox directly.
                            nextScreen = new Intent(activity, InboxProfileListActivity.class);
                            activity.startActivity(nextScreen);
                        } else
                            InboxActivity.start(activity, name);

                        break;
                    }

                    default:
                        // Resolve the intent and start
                        // the next screen's activity
                        Class<?> nextActivity = resolveTargetActivity();
                        // A type with no mapped screen, such as 0 or 11 reaching here, does
                        // nothing.
                        if(nextActivity == null)
                            return;

                        nextScreen = new Intent(activity, nextActivity);
                        activity.startActivity(nextScreen);
                        break;
                }
            }
        });
    }

    /**
     * Loads a coupon provider to the users who tap the coupon tab
     * @param couponUrl URL to be launched for coupons
     * @param activity Current activity to guide intent
     * @param snackbarAnchor View to anchor the message to, or null to show a toast
     */
    public static void openCoupon(String couponUrl, Activity activity, View snackbarAnchor) {

        // If coupon url is empty, log warning
        if(TextUtils.isEmpty(couponUrl)) {
            // A null anchor cannot host a snackbar, so a toast is shown instead.
            if (snackbarAnchor == null) {
                SnackbarUtils.showToast(activity, R.string.coupons_empty);
            } else {
                SnackbarUtils.showShort(activity, snackbarAnchor, R.string.coupons_empty);
            }

            // Log a warning that no coupon url was found
            RemoteLogger.getInstance().logWarning("FeatureHolder", "No coupon found");
            // Returning here keeps an empty string from being parsed into a view intent.
            return;
        }

        // Launch coupon
        Intent couponIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(couponUrl));
        // The URL is handed to whatever app handles ACTION_VIEW for it.
        activity.startActivity(couponIntent);
    }

    /**
     * Determines the resource id of the art asset that represents the
     * feature associated with this holder.
     * @return art asset resource id if available, 0 if currently unavailable
     */
    protected int resolveIconRes(TabInfo feature) {
        // The base holder uses the alternate icon; PromotedViewHolder overrides this with the main
        // icon.
        return feature.getAltIconRes();
    }

    /**
     * Determines the activity class to use for the specified feature.
     * @return Launchable class for activity if available, null if feature has no screen
     */
    private Class<?> resolveTargetActivity() {

        // Find target activity for identified feature
        Class<?> nextActivity = null;
        // Unlisted types fall through and leave the result null.
        switch(feature.getTabType()) {
            case 7: {
                nextActivity = MedicationActivity.class;
                break;
            }

            case 1: {
                nextActivity = RefillActivity.class;
                break;
            }

            case 5: {
                nextActivity = CouponActivity.class;
                break;
            }

            case 2: {
                nextActivity = ReminderActivity.class;
                break;
            }

            case 6: {
                nextActivity = ProfileActivity.class;
                break;
            }

            case 3: {
                nextActivity = NewsActivity.class;
                break;
            }

            case 10: {
                nextActivity = OrderHistoryActivity.class;
                break;
            }

            case 4: {
                nextActivity = LocationActivity.class;
                break;
            }

            case 9: {
                nextActivity = SettingsActivity.class;
                break;
            }
        }

        // Return located activity
        return nextActivity;
    }

    /**
     * Outfits the view associated with this holder with information.
     * @param feature Information describing feature
     * @param unreadColor Color to tint the icon with, or null to leave it unchanged
     * @param highlightUnread Whether to highlight items as unread, set to false to ignore unread state
     */
    public void bind(TabInfo feature, Integer unreadColor, boolean highlightUnread) {

        // Check the argument against null
        if(feature == null)
            return;

        // Keep a copy of the feature so we can
        // navigate to the appropriate screen when pressed
        this.feature = feature;

        // Erase the icon to refresh information
        iconView.setBackground(null);

        // Setup title from the feature
        titleView.setText(feature.getTitleRes());

        // Check to see if the badge should be visible (inbox feature only)
        int titleVisible = View.GONE;
        // The badge can appear only for tab type 11, and only when highlighting is on.
        if(11 == feature.getTabType()) {
            if(highlightUnread) {
                titleVisible = View.VISIBLE;
            }
        }

        // If color defined, apply
        if(unreadColor != null)
            iconView.setColorFilter(unreadColor);

        // Check for icon from feature definition
        int iconRes = resolveIconRes(feature);
        // Zero or a negative value means no icon is available.
        boolean hasIcon = (iconRes > 0);
        // INVISIBLE rather than GONE keeps the icon's space so titles stay aligned across rows.
        int iconVisible = (hasIcon)? View.VISIBLE: View.INVISIBLE; // Force spacing

        // Check to see if any res was returned
        if(hasIcon)
            iconView.setImageResource(iconRes);

        // Set the image visibility after
        iconView.setVisibility(iconVisible);

        // Apply badge visibility based on state calculated earlier
        if (badgeView != null) {
            // Some layouts have no unreadBadge view, hence the null check.
            badgeView.setVisibility(titleVisible);
        }
    }
}
