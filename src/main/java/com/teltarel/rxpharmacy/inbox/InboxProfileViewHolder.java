/*
 * Binds one profile into an inbox list row and opens that profile's inbox when the row is tapped.
 * bind() stores the profile that the click listener later reads, then fills the initials, full
 * name and an optional location subtitle. It styles the row by whether the unread count is above
 * zero.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.Profile;

public class InboxProfileViewHolder extends RecyclerView.ViewHolder {
    private TextView profileOrb;
    private TextView nameView, subtitleView;
    private View unreadBadge;

    private Profile profile;
    private Context context;

    //constructor
    public InboxProfileViewHolder(View view) {
        super(view);
        // The application context is only used for strings and colours, so the holder doesn't keep
        // an Activity alive. Navigation uses the clicked view's own context instead.
        context = view.getContext().getApplicationContext();
        profileOrb = view.findViewById(R.id.profileOrb);
        nameView = view.findViewById(R.id.name);
        subtitleView = view.findViewById(R.id.subtitle);
        unreadBadge = view.findViewById(R.id.unreadBadge);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                if (!(context instanceof Activity)) {
                    return;
                }

                Activity activity = (Activity) context;
                // The profile is null until bind() first runs, so a tap on an unbound row does
                // nothing.
                if (activity.isFinishing() || (profile == null)) {
                    return;
                }

                InboxActivity.start(activity, profile.getProfileId());
            }
        });
    }

    public void bind(Profile profile, Integer unreadMessageCount) {
        this.profile = profile;

        String initials = CommonUtils.getInitials(profile);
        String fullName = CommonUtils.getFullName(profile);

        // With no settings or an empty location name, the subtitle stays null and the view is
        // hidden.
        String subtitle = null;
        int visibility = View.GONE;

        PharmacyLocation profileSettings = profile.getProfileSettings();
        if (profileSettings != null) {
            String locationName = profileSettings.getLocationName();
            if (!TextUtils.isEmpty(locationName)) {
                subtitle = context.getString(R.string.inbox_profile_list_location, locationName);
                visibility = View.VISIBLE;
            }
        }

        // A null count is treated as no unread messages; for example, 3 marks the row unread and 0
        // does not.
        boolean unread = (unreadMessageCount != null) && (unreadMessageCount > 0);

        int fontColor = unread ? R.color.form_text : R.color.text_gray;
        fontColor = context.getResources().getColor(fontColor);

        String fontFamily = unread ? "sans-serif-medium" : "sans-serif";
        Typeface fontTypeface = Typeface.create(fontFamily, Typeface.NORMAL);

        nameView.setTypeface(fontTypeface);
        nameView.setText(fullName);

        profileOrb.setText(initials);

        subtitleView.setText(subtitle);
        subtitleView.setVisibility(visibility);
        // The unread colour is applied to the subtitle only; the name shows unread state through
        // its font family.
        subtitleView.setTextColor(fontColor);

        visibility = unread ? View.VISIBLE : View.GONE;
        unreadBadge.setVisibility(visibility);
    }
}
