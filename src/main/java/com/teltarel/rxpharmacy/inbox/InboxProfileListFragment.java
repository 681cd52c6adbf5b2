/*
 * Lists the user's profiles for the inbox in a RecyclerView, and opens one profile's inbox
 * directly when the loaded session data yields a non-empty item key. onAttach keeps the
 * application context. onCreateView then inflates the layout, binds the views, creates the adapter
 * and applies the accent tint. onActivityCreated starts a SessionData loader whose result sets the
 * account, fills the adapter and recomputes the visibility of the list and the empty state. The
 * empty-state button leads to Add Profile or to Registration, depending on whether the account
 * counts as enabled. The conversationOpened flag is shared between onCreateView and the loader
 * callback so the direct jump happens at most once per created view.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.profile.AddProfileActivity;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.google.android.material.button.MaterialButton;

public class InboxProfileListFragment extends Fragment {
    private RecyclerView recyclerView;
    private View emptyStateView;
    private AppCompatImageView iconView;
    private TextView messageView;
    private MaterialButton emptyStateButton;

    /**
     * Application context taken in onAttach and handed to RxDataLoader, so the loader holds a
     * context that outlives this fragment's activity.
     */
    private Context appContext;
    private ProfileAdapter adapter;
    /**
     * Stays null until the first non-null SessionData arrives, so until then the enabled check and
     * the empty-state texts are based on a null account.
     */
    private Account account;
    /**
     * Set once the inbox has been opened for the loaded key, so later deliveries of the same
     * loader do not open it again; onCreateView resets it, so a recreated view may open it once
     * more.
     */
    private boolean conversationOpened;

    /**
     * Looks up the views of fragment_inbox_profile_list and routes clicks on the empty-state
     * button to onEmptyStateButtonClick; a null view leaves every view field unset.
     */
    private void bindViews(View view) {
        if (view == null) {
            return;
        }
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyStateView = view.findViewById(R.id.empty_state);
        iconView = view.findViewById(R.id.icon);
        messageView = view.findViewById(R.id.message);
        emptyStateButton = view.findViewById(R.id.emptyStateButton);
        emptyStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEmptyStateButtonClick();
            }
        });
    }

    /**
     * Does nothing once the fragment is detached from its activity; otherwise the account's
     * enabled state alone picks the target screen.
     */
    private void onEmptyStateButtonClick() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (CommonUtils.isEnabled(account)) {
            // If the user is enabled, go to the Add Profile screen.
            Intent addIntent = new Intent(activity, AddProfileActivity.class);
            activity.startActivity(addIntent);
        } else {
            // If the user is not enabled (i.e. guest user) then go to the Registration screen.
            RegistrationActivity.start(getActivity());
        }
    }

    /**
     * With no accent color from ThemeManager the icon and button keep their layout tint; it runs
     * at view creation and again after each load, so a color that becomes available later is still
     * applied.
     */
    private void applyTint() {
        Integer color = ThemeManager.getInstance().getAccentColor();
        if (color == null) {
            return;
        }
        iconView.setImageTintList(ColorStateList.valueOf(color));
        emptyStateButton.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /**
     * Example: an enabled account with 3 profiles shows only the list; with 0 profiles the list is
     * gone and the empty state offers the add-profile text. A guest with 2 profiles gets both the
     * list and the guest empty state with the sign-in button. It needs the adapter, so it must not
     * run before onCreateView.
     */
    protected void updateVisibility() {
        boolean isEnabled = CommonUtils.isEnabled(account);
        int count = adapter.getItemCount();
        boolean hasItems = count > 0;
        int emptyVisibility = View.GONE;
        int contentVisibility = hasItems ? View.VISIBLE : View.GONE;
        if (!hasItems || !isEnabled) {
            // It's time to show the empty state.
            emptyVisibility = View.VISIBLE;
        }

        // Pick the message and button text for an enabled or a guest user.
        int translationId = isEnabled
                ? R.string.inbox_profile_list_empty_state_message
                : R.string.inbox_profile_list_guest_state_message;
        int buttonTextId = isEnabled
                ? R.string.my_account_empty_state_add_button_text
                : R.string.sign_in;
        emptyStateView.setVisibility(emptyVisibility);
        recyclerView.setVisibility(contentVisibility);
        messageView.setText(translationId);
        emptyStateButton.setText(buttonTextId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the application context is kept; the fragment keeps no reference to the activity.
        appContext = context.getApplicationContext();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rx data is needed for user messages and branding.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<SessionData>() {
            @Override
            @NonNull
            public Loader<SessionData> onCreateLoader(int i, Bundle bundle) {
                return new RxDataLoader(appContext);
            }

            @Override
            public void onLoaderReset(@NonNull Loader<SessionData> loader) {
                // Do nothing.
            }

            @Override
            public void onLoadFinished(@NonNull Loader<SessionData> loader, SessionData data) {
                if (data == null) {
                    // A null result leaves the adapter, the account and the visibility untouched,
                    // so the screen keeps its previous state.
                    return;
                }

                applyTint();

                // Open the inbox for the returned profile id, only once.
                String profileId = CommonUtils.getOnlyItemKey(data);
                // An empty or null key skips only the direct jump; the list below is still filled
                // and shown.
                if (!TextUtils.isEmpty(profileId)) {
                    FragmentActivity activity = getActivity();
                    // The flag is set before the activity starts so a quick second delivery cannot
                    // open the inbox twice.
                    if (!conversationOpened && (activity != null)) {
                        conversationOpened = true;
                        InboxActivity.start(activity, profileId);
                    }
                }

                // Supply the adapter with the loaded messages and counts.
                account = data.getAccount();
                adapter.setItems(data.getProfiles(), data.getCounts());
                updateVisibility();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inbox_profile_list, container, false);
        bindViews(rootView);
        adapter = new ProfileAdapter();
        recyclerView.setAdapter(adapter);
        applyTint();
        // A new view gets a new adapter, so the one-time jump is allowed again for it.
        conversationOpened = false;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records a page view on every resume, so coming back from the inbox or another screen
        // counts again.
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_INBOX_PROFILE_LIST);
    }
}
