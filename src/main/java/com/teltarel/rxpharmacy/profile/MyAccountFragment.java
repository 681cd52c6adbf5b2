/*
 * Shows the session's profiles in a list, using the empty-state, registered-state and icon
 * resources supplied to RecyclerListFragment, with AddProfileActivity as its target activity
 * class. It also records a profiles page view on each resume.
 */
package com.teltarel.rxpharmacy.profile;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.adapters.ProfileAdapterHolder;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.common.RecyclerListFragment;
import com.teltarel.rxpharmacy.model.SessionData;

public class MyAccountFragment extends RecyclerListFragment {

    private ProfileAdapterHolder profileAdapterHolder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // createAdapter reads profileAdapterHolder, so it depends on onAttach having run first.
        profileAdapterHolder = new ProfileAdapterHolder();
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return profileAdapterHolder.adapter;
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.my_profiles);
    }

    @Override
    protected int getIconRes() {
        return R.drawable.vector_icon_group_black;
    }

    @Override
    protected int getHeaderTextRes() {
        return R.string.my_account_empty_state_title;
    }

    @Override
    protected int getUnregisteredMessageRes() {
        return R.string.my_account_empty_state_subtitle;
    }

    @Override
    protected int getUnregisteredActionRes() {
        return R.string.my_account_empty_state_add_button_text;
    }

    @Override
    protected int getRegisteredMessageRes() {
        return R.string.my_account_guest_state_message;
    }

    @Override
    protected Class<?> getTargetActivityClass() {
        return AddProfileActivity.class;
    }

    /**
     * Keeps the holder's list and the adapter's list pointing at the same session profiles.
     */
    @Override
    protected void onDataLoaded(SessionData sessionData) {
        profileAdapterHolder.profiles = sessionData.getProfiles();
        profileAdapterHolder.adapter.setItems(sessionData.getProfiles());
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_PROFILES);
    }
}
