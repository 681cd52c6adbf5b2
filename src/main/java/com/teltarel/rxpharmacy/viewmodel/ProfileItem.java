package com.teltarel.rxpharmacy.viewmodel;

import android.content.Context;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.Profile;

/**
 * View state for one profile row: the profile, its full name and its "born on" line.
 */
public class ProfileItem {
    public final Profile profile;
    public final String name;
    public final String dateOfBirth;

    /**
     * The name and born-on line are fixed here, so a later change to the profile needs a new item.
     * A null profile throws at once.
     */
    public ProfileItem(Context context, Profile profile) {
        this.profile = profile;
        name = profile.getFullName();
        dateOfBirth = CommonUtils.formatBornOn(context, profile);
    }
}
