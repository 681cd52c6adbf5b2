/*
 * Shows one order's details: date, total, status, medications grouped by fulfillment, and delivery
 * method and address. onCreate reads the order id from the launching intent. onActivityCreated
 * then starts two loaders. The session loader yields the account and triggers a network request
 * for this order. The order loader yields the Order that bindOrder spreads over the views. The
 * progress snackbar is both the loading indicator and the guard that stops a second request while
 * one is shown. The request listener only hides progress or shows an error toast; it does not
 * touch the views.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.database.loader.OrderHistoryDetailsLoader;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Fulfillment;
import com.teltarel.rxpharmacy.model.Order;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.OrderHistoryDetailRequest;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.google.android.material.snackbar.Snackbar;

public class OrderHistoryDetailsFragment extends Fragment {

    private TextView orderedDateView;
    private TextView orderDeliveryPhoneNumberView;
    private TextView orderTotalView;
    private TextView orderStatusView;
    private TextView orderStatusDetailsView;
    private LinearLayout orderItemsLayout;
    private LinearLayout deliveryMethodLayout;
    private TextView deliveryLocationView;
    private TextView orderDeliveryLocationAddress1View;
    private TextView orderDeliveryLocationAddress2View;
    private TextView orderDeliveryLocationCityStateZipView;
    private LinearLayout addressNotAvailableLinearLayout;
    private TextView addressNotFoundView;
    /**
     * Application context saved in onAttach; used for strings, loaders and queuing requests.
     */
    private Context context;
    private String orderId;
    /**
     * Current loading snackbar; while it is shown, submitRequest sends no new request.
     */
    private Snackbar progressSnackbar;
    /**
     * Account from the session loader, passed to submitRequest.
     */
    private Account profile;

    /**
     * Passes the current snackbar in and stores whatever the helper returns, so later calls and
     * the in-flight check see the same instance.
     */
    private void showProgress(final boolean isLoading) {
        progressSnackbar = SnackbarUtils.toggleLoadingSnackbar(getActivity(), orderItemsLayout, R.string.updating,
                progressSnackbar, isLoading);
    }

    // Delivery method codes: 0 pick up, 1 and 2 delivery, 3 kiosk, 4 curbside
    private PharmacyLocation getDeliveryInfo(final Order order) {
        // Picks the address for the order's delivery method. Codes 0, 3 and 4 use the pharmacy
        // address, and codes 1 and 2 use the delivery address. A null or other code returns null,
        // for example 7 gives null, and bindDeliveryInfo then shows the "not available" message.
        Integer deliveryMethodId = order.deliveryMethodId;

        if (deliveryMethodId == null) {
            return null;
        }

        // Switching on an Integer unboxes it, so the null check above is needed to avoid a
        // NullPointerException.
        switch (deliveryMethodId) {
            case 0:
                return order.pharmacyAddress;
            case 1:
            case 2:
                return order.deliveryAddress;
            case 3:
            case 4:
                return order.pharmacyAddress;
        }

        return null;
    }

    private String getDeliveryAddressMessage(final Order order) {
        // Builds the text shown when no address is available, keyed by the same delivery codes. A
        // null or unlisted code gives an empty string.
        Integer deliveryMethodId = order.deliveryMethodId;
        String addressLabel = "";

        if (deliveryMethodId == null) {
            return addressLabel;
        }

        switch (deliveryMethodId) {
            case 0:
                addressLabel = context.getString(R.string.order_summary_delivery_address_not_provided_pick_up);
                break;
            case 1:
            case 2:
                addressLabel = context.getString(R.string.order_summary_delivery_address_not_provided_delivery);
                break;
            case 3:
                addressLabel = context.getString(R.string.kiosk);
                break;
            case 4:
                addressLabel = context.getString(R.string.curbside);
                break;
        }

        return addressLabel;
    }

    /**
     * Hides an address line when it is null, empty, or the literal string "null".
     */
    private int getAddressVisibility(final String field) {
        if (TextUtils.isEmpty(field)) {
            return View.GONE;
        }

        // Field can actually be populated with the String value "null" instead of an actual null
        if (field.equals("null")) {
            return View.GONE;
        }

        return View.VISIBLE;
    }

    /**
     * Returns null when the fragment is detached or there is no intent. The extra key matches the
     * one OrderHistoryViewHolder puts when opening this screen.
     */
    private String getOrderIdFromIntent() {
        Activity activity = getActivity();

        if (activity == null) {
            return null;
        }

        Intent intent = activity.getIntent();

        if (intent == null) {
            return null;
        }

        return intent.getStringExtra("OrderHistoryIdIntent");
    }

    private void bindViews(final View rootView) {
        orderedDateView = rootView.findViewById(R.id.orderedDate);
        orderDeliveryPhoneNumberView = rootView.findViewById(R.id.orderDeliveryPhoneNumber);
        orderTotalView = rootView.findViewById(R.id.orderTotal);
        orderStatusView = rootView.findViewById(R.id.orderStatus);
        orderStatusDetailsView = rootView.findViewById(R.id.orderStatusDetails);
        orderItemsLayout = rootView.findViewById(R.id.orderItemsLinearLayout);
        deliveryMethodLayout = rootView.findViewById(R.id.orderDeliveryMethodLinearLayout);
        deliveryLocationView = rootView.findViewById(R.id.orderDeliveryLocation);
        orderDeliveryLocationAddress1View = rootView.findViewById(R.id.orderDeliveryLocationAddress1);
        orderDeliveryLocationAddress2View = rootView.findViewById(R.id.orderDeliveryLocationAddress2);
        orderDeliveryLocationCityStateZipView = rootView.findViewById(R.id.orderDeliveryLocationCityStateZip);
        addressNotAvailableLinearLayout = rootView.findViewById(R.id.addressNotAvailableLinearLayout);
        addressNotFoundView = rootView.findViewById(R.id.addressNotFoundDeliveryType);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                   final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_order_history_details, container, false);
        bindViews(view);

        return view;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Keeps the application context rather than the activity, so the field outlives the
        // hosting activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so the id is set before the loaders started in onActivityCreated use it.
        orderId = getOrderIdFromIntent();
    }

    /**
     * Sends a detail request for the order only when there is a profile, a non-empty id and an
     * attached activity, and no progress snackbar is showing. Both callbacks hide the snackbar, so
     * after either result a new request can go out.
     */
    private void submitRequest(final Account profile, final String orderId) {
        if (profile == null || TextUtils.isEmpty(orderId)) {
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

        OrderHistoryDetailRequest request =
                new OrderHistoryDetailRequest(activity, profile, orderId,
                        new JsonRequest.ResponseListener<Void>() {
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

        // The request is queued with the application context, while the error toast uses the
        // activity captured above.
        RequestManager.getInstance().addRequest(context, request);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_ORDER_HISTORY_DETAILS);
    }

    private void loadOrder() {
        // Loader id 15 differs from id 0 used by loadProfile, because both share this fragment's
        // LoaderManager. initLoader reuses an existing loader with that id and redelivers its last
        // result.
        getLoaderManager().initLoader(15, null, new LoaderManager.LoaderCallbacks<Order>() {
            @Override
            public Loader<Order> onCreateLoader(final int id, final Bundle args) {
                return new OrderHistoryDetailsLoader(context, orderId);
            }

            @Override
            public void onLoadFinished(final Loader<Order> loader, final Order order) {
                // A null order is ignored by bindOrder, so the views keep their current content.
                bindOrder(order);
            }

            @Override
            public void onLoaderReset(final Loader<Order> loader) {
                // No data to hold
            }
        });
    }

    private void loadProfile() {
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<SessionData>() {
            @Override
            public Loader<SessionData> onCreateLoader(final int id, final Bundle args) {
                return new RxDataLoader(context);
            }

            @Override
            public void onLoadFinished(final Loader<SessionData> loader, final SessionData sessionData) {
                // The account may be null; submitRequest then returns without sending anything.
                profile = sessionData.getAccount();

                // orderId is already set here because onCreate runs before onActivityCreated
                // starts this loader.
                submitRequest(profile, orderId);
            }

            @Override
            public void onLoaderReset(final Loader<SessionData> loader) {
                // No data to free
            }
        });
    }

    /**
     * With no address for the method, hides the delivery block and shows only the fallback
     * message. Otherwise it shows the method line, phone, the two address lines and the
     * city/state/zip line.
     */
    private void bindDeliveryInfo(final Order order) {
        PharmacyLocation addressInfo = getDeliveryInfo(order);

        if (addressInfo == null) {
            deliveryMethodLayout.setVisibility(View.GONE);
            addressNotAvailableLinearLayout.setVisibility(View.VISIBLE);
            addressNotFoundView.setText(getDeliveryAddressMessage(order));
            return;
        }

        deliveryMethodLayout.setVisibility(View.VISIBLE);
        addressNotAvailableLinearLayout.setVisibility(View.GONE);

        // The pharmacy name falls back to an empty string when it is missing or the literal
        // "null", so the format strings never receive a null.
        if (order.deliveryMethodId != null) {
            String pharmacyName = "";

            if (TextUtils.isEmpty(order.pharmacyName) == false && order.pharmacyName.equals("null") == false) {
                pharmacyName = order.pharmacyName;
            }

            String text;

            // Codes 0, 3 and 4 include the pharmacy name in their label, while codes 1 and 2 use a
            // fixed "deliver to" label.
            switch (order.deliveryMethodId) {
                case 0:
                     text = context.getString(R.string.order_summary_delivery_method_pick_up,
                            pharmacyName);
                     deliveryLocationView.setText(text);
                    break;
                case 1:
                case 2:
                    text = context.getString(R.string.order_summary_delivery_method_deliver_to);
                    deliveryLocationView.setText(text);
                    break;
                case 3:
                    text = context.getString(R.string.order_summary_delivery_method_kiosk,
                            pharmacyName);
                    deliveryLocationView.setText(text);
                    break;
                case 4:
                     text =  context.getString(R.string.order_summary_delivery_method_curbside,
                            pharmacyName);
                     deliveryLocationView.setText(text);
                    break;
                default:
                    deliveryLocationView.setText("");
                    break;
            }
        }

        // The phone row is shown only when a number is present.
        int phoneNumberVisibility = TextUtils.isEmpty(addressInfo.getPhoneNumber()) ? View.GONE
                : View.VISIBLE;

        int address1Visibility = getAddressVisibility(addressInfo.getAddressLine1());
        int address2Visibility = getAddressVisibility(addressInfo.getAddressLine2());

        orderDeliveryPhoneNumberView.setVisibility(phoneNumberVisibility);
        orderDeliveryPhoneNumberView.setText(addressInfo.getPhoneNumber());

        orderDeliveryLocationAddress1View.setVisibility(address1Visibility);
        // Text is set only when the line is non-empty; an empty line keeps its old text but is
        // already set to GONE above.
        if (TextUtils.isEmpty(addressInfo.getAddressLine1()) == false) {
            orderDeliveryLocationAddress1View.setText(addressInfo.getAddressLine1());
        }

        orderDeliveryLocationAddress2View.setVisibility(address2Visibility);
        if (TextUtils.isEmpty(addressInfo.getAddressLine2()) == false) {
            orderDeliveryLocationAddress2View.setText(addressInfo.getAddressLine2());
        }
        // The city/state/zip line is always shown, formatted from the three fields by the
        // city_state_zip resource.
        orderDeliveryLocationCityStateZipView.setText(context.getString(R.string.city_state_zip,
                addressInfo.getCity(), addressInfo.getState(), addressInfo.getZipCode()));
    }

    /**
     * Clears earlier rows, then adds one OrderDetailView per fulfillment group in list order. When
     * CommonUtils reports the collection empty, the layout is left with no rows.
     */
    private void bindMedications(final Order order) {
        if (orderItemsLayout.getChildCount() > 0) {
            // Reset view
            orderItemsLayout.removeAllViews();
        }

        if (CommonUtils.isEmptyCollection(order.fulfillments)) {
            return;
        }

        for (Fulfillment.FulfillmentGroup fulfillment : order.fulfillments) {
            // Each group view is built with the fragment's host context rather than the stored
            // application context.
            OrderDetailView orderDetailView = new OrderDetailView(getContext());
            orderDetailView.bind(fulfillment);

            orderItemsLayout.addView(orderDetailView);
        }
    }

    /**
     * The total is hidden when orderTotal is zero or negative, but its text is still set. The
     * multiple-items string is used when itemCount is above 1, for example 3 items; a count of 1
     * or 0 uses the single-item string. Both results are parsed as HTML.
     */
    private void bindTotal(final Order order) {
        int totalVisibility;
        if (order.orderTotal > 0) {
            totalVisibility = View.VISIBLE;
        } else {
            totalVisibility = View.GONE;
        }
        final int itemCount = order.getItemCount();
        orderTotalView.setVisibility(totalVisibility);

        Spanned text;

        if (itemCount > 1) {
            text = Html.fromHtml(context
                    .getString(R.string.order_summary_order_total_multiple_items, order.orderTotal, itemCount));
        } else {
             text = Html.fromHtml(context
                    .getString(R.string.order_summary_order_total_single_item, order.orderTotal, itemCount));
        }

        orderTotalView.setText(text);
    }

    /**
     * Does nothing for a null order or a detached fragment. Otherwise it fills the date, total and
     * status, then rebuilds the medications and the delivery section.
     */
    private void bindOrder(final Order order) {
        if (order == null) {
            return;
        }

        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        orderedDateView.setText(context.getString(R.string.order_summary_ordered_date,
                CommonUtils.formatOrderDate(context, order.createdDateMillis)));

        bindTotal(order);

        // The status code text is bound with the application context, while the status details
        // helper receives the activity.
        OrderHistoryUtils.bindStatusCode(order.orderStatusCode, orderStatusView, context);
        OrderHistoryUtils.bindOrderStatus(order, orderStatusDetailsView, activity);

        bindMedications(order);
        bindDeliveryInfo(order);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both loaders start here, after onCreate has set orderId. The profile result triggers the
        // network request, and the order result binds the views independently of it.
        loadProfile();
        loadOrder();
    }
}
