/*
 * Abstract landing fragment that shows either a RecyclerView list or an empty state with a message
 * and an action button. Subclasses supply the resources, the adapter and the activity that the add
 * and action buttons open. onCreateView inflates and binds the views and creates the adapter.
 * onActivityCreated starts an RxDataLoader, and when it finishes, the SessionData is stored, the
 * tint is applied again, account is read, onDataLoaded runs, and then updateViews picks what is
 * visible from the adapter's item count and the account state.
 */
package com.teltarel.rxpharmacy.common;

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

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public abstract class RecyclerListFragment extends Fragment {
    protected Account account;

    protected SessionData sessionData;

    protected Context appContext;

    protected RecyclerView recyclerView;
    protected View loadingSpinner;
    private AppCompatImageView iconView;
    protected TextView messageView;
    protected TextView subtitleView;
    protected MaterialButton actionButton;
    protected FloatingActionButton addButton;
    private View emptyStateView;

    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    protected String getSubtitle() {
        return "";
    }

    /**
     * Action label used when isRegistered is true; it defaults to sign_in.
     */
    protected int getRegisteredActionRes() {
        return R.string.sign_in;
    }

    protected abstract int getUnregisteredActionRes();
    protected abstract int getRegisteredMessageRes();
    protected abstract int getUnregisteredMessageRes();

    protected abstract int getHeaderTextRes();

    protected abstract int getIconRes();

    protected boolean isAddButtonEnabled() {
        return true;
    }

    protected boolean isAccessAllowed() {
        return true;
    }

    /**
     * True only when CommonUtils.isEnabled(account) is false and the subclass allows access.
     */
    private boolean isRegistered(Account account) {
        return !CommonUtils.isEnabled(account) && isAccessAllowed();
    }

    protected abstract Class<?> getTargetActivityClass();

    protected abstract void onDataLoaded(SessionData sessionData);

    /**
     * When isRegistered is true, the button opens RegistrationActivity; otherwise it opens the
     * subclass's target activity.
     */
    private void onPrimaryAction() {
        final boolean isRegistered = isRegistered(account);

        if (isRegistered) {
            RegistrationActivity.start(getActivity());
        } else {
            openTargetActivity();
        }
    }

    protected abstract RecyclerView.Adapter createAdapter();

    private void openTargetActivity() {
        Activity activity = getActivity();
        // A fragment that is detached from its activity has no context to start from, so the click
        // is ignored.
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, getTargetActivityClass());
        activity.startActivity(intent);
    }

    private void applyTint() {
        Integer tint = ThemeManager.getInstance().getPrimaryColor();
        // With no primary color, the icon and buttons keep their layout tint.
        if (tint == null) {
            return;
        }

        iconView.setImageTintList(ColorStateList.valueOf(tint));
        actionButton.setBackgroundTintList(ColorStateList.valueOf(tint));
        addButton.setBackgroundTintList(ColorStateList.valueOf(tint));
    }

    /**
     * Must run after onCreateView because it reads adapter. For example, with 3 items and
     * isRegistered false, the list shows, the empty state hides, the add button shows if enabled,
     * and the subtitle shows only when non-empty. With 0 items, or with isRegistered true, the
     * empty state shows with the matching message and action text.
     */
    protected void updateViews(Account account) {
        final boolean isRegistered = isRegistered(account);
        final boolean hasDependents = adapter.getItemCount() > 0;
        final boolean showList = hasDependents && !isRegistered;
        final int addButtonVisibility = showList && isAddButtonEnabled() ? View.VISIBLE : View.GONE;
        final int emptyStateVisibility = showList ? View.GONE : View.VISIBLE;
        final int subtitleVisibility = showList && !TextUtils.isEmpty(getSubtitle()) ? View.VISIBLE : View.GONE;
        final int listVisibility = showList ? View.VISIBLE : View.GONE;

        final int buttonString = isRegistered ? getRegisteredActionRes() : getUnregisteredActionRes();
        final int messageString = isRegistered ? getRegisteredMessageRes() : getUnregisteredMessageRes();

        subtitleView.setVisibility(subtitleVisibility);
        messageView.setText(messageString);

        emptyStateView.setVisibility(emptyStateVisibility);
        addButton.setVisibility(addButtonVisibility);

        recyclerView.setVisibility(listVisibility);

        subtitleView.setText(getSubtitle());
        actionButton.setText(buttonString);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_updated_feature_landing, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        subtitleView = view.findViewById(R.id.screenSubTitle);
        actionButton = view.findViewById(R.id.emptyStateButton);
        addButton = view.findViewById(R.id.add_button);
        emptyStateView = view.findViewById(R.id.empty_state);
        loadingSpinner = view.findViewById(R.id.loading_spinner);
        iconView = view.findViewById(R.id.icon);
        messageView = view.findViewById(R.id.message);

        final TextView headerTextView = view.findViewById(R.id.header);
        headerTextView.setText(getHeaderTextRes());

        final int iconRes = getIconRes();
        // A value of 0 means no icon, so the icon view keeps its visibility from the layout.
        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(View.VISIBLE);
        }

        // Called here so views get the color already known; it is called again when the loader
        // delivers.
        applyTint();

        adapter = createAdapter();
        // RecyclerView requires stable ids to be set before an observer is registered, so this
        // must come before setAdapter.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrimaryAction();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTargetActivity();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context outlives the fragment and is what the loader receives.
        appContext = context.getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader with id 0 reuses an existing loader after recreation and delivers its last
        // result again.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<SessionData>() {
            @Override
            public Loader<SessionData> onCreateLoader(int id, Bundle args) {
                return new RxDataLoader(appContext);
            }

            @Override
            public void onLoaderReset(Loader<SessionData> loader) {

            }

            @Override
            public void onLoadFinished(Loader<SessionData> loader, SessionData sessionData) {
                RecyclerListFragment.this.sessionData = sessionData;
                // sessionData has already been overwritten with null, while account and the views
                // keep their previous state.
                if (sessionData == null) {
                    return;
                }

                applyTint();

                account = sessionData.getAccount();
                onDataLoaded(sessionData);
                updateViews(account);
            }
        });
    }
}
