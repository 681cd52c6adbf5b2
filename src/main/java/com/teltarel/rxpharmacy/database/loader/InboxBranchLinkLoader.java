/*
 * Finds the inbox branch link for the stored account, read on a background thread. The profile id
 * used for the lookup is set only when the account has exactly one profile. The loader reloads
 * when a change is posted to its URI.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.ConversationMessageDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.LocationProfile;
import com.teltarel.rxpharmacy.model.Profile;

import java.util.ArrayList;

public class InboxBranchLinkLoader extends ContentUriLoader<LocationProfile> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/inbox_branch_link");

    public InboxBranchLinkLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    public LocationProfile loadInBackground() {
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase();
        ArrayList<Profile> profiles = AccountDao.getProfiles(db, AccountDao.getAccount(db));
        String profileId = null;
        // Only a single profile supplies an id; with no profiles or several, profileId stays null.
        // For example, two profiles give a null id to getInboxBranchLink.
        if (!CommonUtils.isEmptyCollection(profiles) && profiles.size() == 1) {
            profileId = profiles.get(0).getProfileId();
        }
        return ConversationMessageDao.getInboxBranchLink(db, profileId);
    }
}
