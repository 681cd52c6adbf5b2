/*
 * Lists the user's past orders. Cursor rows come from an order history loader and are swapped into
 * an OrderHistoryAdapter, after which the base class updates its views for the current account.
 * When the base class reports session data loaded, onDataLoaded sends a network request for the
 * account's order history. A progress snackbar on the list shows loading and blocks a duplicate
 * request while it is visible. The remaining overrides supply the empty-state header, messages,
 * icon, action label and target activity to RecyclerListFragment.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.common.RecyclerListFragment;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.database.loader.OrderHistoryLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.OrderHistoryRequest;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.teltarel.rxpharmacy.refill.RefillActivity;
import com.google.android.material.snackbar.Snackbar;

/**
 * Shows the user's past order statuses
 */
public class OrderHistoryFragment extends RecyclerListFragment {

    /**
     * Adapter created in createAdapter and kept so loader cursors can be swapped into it.
     */
    private OrderHistoryAdapter adapter2;
    private Snackbar progressSnackbar;

    /**
     * Requests the order history for the given profile. It returns early with no profile, a
     * detached activity, or a progress snackbar already showing. Either callback hides the
     * snackbar; errors also show a toast on the captured activity.
     */
    private void submitRefill(final Account profile) {
        if (profile == null) {
            return;
        }

        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        if (progressSnackbar != null && progressSnackbar.isShown()) {
            // The request is already processing, so don't make another one
            return;
        }

        showProgress(true);

        OrderHistoryRequest request =
                new OrderHistoryRequest(activity, profile, new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onError(final VolleyError error) {
                        showProgress(false);
                        SnackbarUtils.showToast(activity, R.string.order_history_server_error);
                    }

                    @Override
                    public void onSuccess(final Void response) {
                        showProgress(false);
                    }
                });

        // The request is queued with the base class's application context.
        RequestManager.getInstance().addRequest(appContext, request);
    }

    @Override
    protected int getHeaderTextRes() {
        return R.string.order_status_empty_header;
    }

    @Override
    protected int getRegisteredMessageRes() {
        return R.string.order_history_guest_state_message;
    }

    @Override
    protected int getUnregisteredMessageRes() {
        return R.string.order_status_empty_message;
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.order_history_title);
    }

    @Override
    protected int getUnregisteredActionRes() {
        return R.string.order_status_empty_button_message;
    }

    @Override
    protected int getIconRes() {
        return R.drawable.vector_icon_list_black;
    }

    @Override
    protected boolean isAddButtonEnabled() {
        return false;
    }

    /**
     * Activity class handed to the base class; here it is RefillActivity.
     */
    @Override
    protected Class<?> getTargetActivityClass() {
        return RefillActivity.class;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        adapter2 = new OrderHistoryAdapter();
        return adapter2;
    }

    @Override
    protected void onDataLoaded(final SessionData sessionData) {
        // Once session data is loaded, requests fresh order history for the base class's current
        // account.
        submitRefill(account);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadOrders();
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_ORDER_HISTORY_LIST);
    }

    private void loadOrders() {
        // Loader id 14 identifies the order history cursor loader within this fragment's
        // LoaderManager.
        getLoaderManager().initLoader(14, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
                return new OrderHistoryLoader(appContext);
            }

            @Override
            public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
                // The cursor is swapped in before updateViews so the base class sees the new data
                // when it updates its views.
                adapter2.swapCursor(cursor);
                updateViews(account);
            }

            @Override
            public void onLoaderReset(final Loader<Cursor> loader) {
                // No data to clear
            }
        });
    }

    /**
     * Anchors the loading snackbar on the recycler view and stores the returned instance for the
     * in-flight check in submitRefill.
     */
    protected void showProgress(final boolean isLoading) {
        progressSnackbar = SnackbarUtils.toggleLoadingSnackbar(getActivity(), recyclerView, R.string.updating,
                progressSnackbar, isLoading);
    }
}
