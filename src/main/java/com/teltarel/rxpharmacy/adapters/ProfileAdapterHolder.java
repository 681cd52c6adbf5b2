package com.teltarel.rxpharmacy.adapters;

import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.profile.ProfileListAdapter;

import java.util.ArrayList;

/**
 * Holds the account screen's profile list adapter together with the profiles it shows.
 */
public class ProfileAdapterHolder {
    public final ProfileListAdapter adapter = new ProfileListAdapter();
    /**
     * Not final and not set here, so it stays null until assigned.
     */
    public ArrayList<Profile> profiles;
}
