/*
 * Static helpers that turn fulfillment data and order-history JSON into Order, PharmacyLocation,
 * FulfillmentGroup and FulfillmentItem objects, and bind an order's text, recipients and status
 * into TextViews. parseProfiles calls parseMedications once per profile, and each medication list
 * comes back sorted with medicationComparator. The OrderStatus enum maps a numeric status code to
 * title, details and color resources. bindStatusCode and bindOrderStatus both look that code up
 * through fromCode. Parse failures are reported through RemoteLogger, and the failing call either
 * returns null or drops just the entry that failed.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Fulfillment;
import com.teltarel.rxpharmacy.model.Fulfillment.FulfillmentGroup;
import com.teltarel.rxpharmacy.model.Fulfillment.FulfillmentItem;
import com.teltarel.rxpharmacy.model.Order;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.network.JsonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryUtils {

    /**
     * Orders items by the String compareTo of their rx names, which is case-sensitive, so "Zoloft"
     * sorts before "aspirin".
     */
    public static final Comparator<FulfillmentItem> medicationComparator = new Comparator<FulfillmentItem>() {
        @Override
        public int compare(FulfillmentItem f1, FulfillmentItem f2) {
            return f1.getRxName().compareTo(f2.getRxName());
        }
    };

    /**
     * Each constant holds a status code plus title, details and color resource ids. The two
     * ContactPharmacy constants share code 40000 and differ only in their details string.
     */
    public enum OrderStatus {
        Processing(20000, R.string.order_status_processing, R.string.order_status_processing_details, R.color.dodger_blue),
        Ready(20001, R.string.order_status_ready, R.string.order_status_ready_details, R.color.light_green),
        Delivered(20002, R.string.order_status_delivered, R.string.order_status_delivered_details, R.color.form_text),
        PickedUp(20003, R.string.order_status_picked_up, R.string.order_status_picked_up_details, R.color.form_text),
        ContactPharmacyWithPhoneNumber(40000, R.string.order_status_contact_pharmacy, R.string.order_status_contact_pharmacy_details_with_phone_number, R.color.orange),
        ContactPharmacyWithoutPhoneNumber(40000, R.string.order_status_contact_pharmacy, R.string.order_status_contact_pharmacy_details_without_phone_number, R.color.orange),
        Unknown(-1, R.string.order_status_contact_unknown, R.string.order_status_contact_unknown, R.color.orange);

        private final int code;
        private final int titleRes;
        private final int detailsRes;
        private final int colorRes;

        OrderStatus(int code, int titleRes, int detailsRes, int colorRes) {
            this.code = code;
            this.titleRes = titleRes;
            this.detailsRes = detailsRes;
            this.colorRes = colorRes;
        }

        /**
         * Scans values() in declaration order and returns the first match. Code 40000 therefore
         * always yields ContactPharmacyWithPhoneNumber, never the WithoutPhoneNumber constant. Any
         * code not listed, for example 12345, yields Unknown.
         */
        public static OrderStatus fromCode(int code) {
            for (OrderStatus status : values()) {
                if (status.getCode() == code) {
                    return status;
                }
            }
            return Unknown;
        }

        public int getCode() {
            return code;
        }

        /**
         * Resolves colorRes to a packed ARGB int through ContextCompat, so the context must be
         * able to load app resources.
         */
        public int getColor(Context context) {
            return ContextCompat.getColor(context, colorRes);
        }

        public int getDetailsRes() {
            return detailsRes;
        }

        public int getTitleRes() {
            return titleRes;
        }
    }

    /**
     * Reads the text as UTC wall-clock time and returns epoch milliseconds, so
     * "1970-01-01T00:00:10" gives 10000. A ParseException returns null and is logged instead of
     * thrown.
     */
    public static Long parseDate(String orderDate) {
        // A new SimpleDateFormat is built on each call because the class keeps mutable state and
        // is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Long date;
        try {
            date = format.parse(orderDate).getTime();
        } catch (ParseException e) {
            date = null;
            RemoteLogger.getInstance().logError("OrderHistoryUtils", "Cannot parse date object");
        }
        return date;
    }

    /**
     * Returns null only when a JSONException is thrown, which here happens when "profiles" is
     * missing or not an array. Unparsable dates leave the date fields null without failing the
     * order.
     */
    public static Order createOrder(JSONObject jsonObject,
                                    Fulfillment fulfillment,
                                    Account account) {
        Order order;
        try {
            order = new Order();
            order.orderId = fulfillment.getFulfillmentId();
            order.accountId = account.getAccountId();
            // The fulfillment sequence becomes the status code that OrderStatus.fromCode later
            // looks up.
            order.orderStatusCode = fulfillment.getSequence();

            order.createdDateMillis = parseDate(fulfillment.getName());
            order.updatedDateMillis = parseDate(fulfillment.getLabel());

            order.deliveryMethodId = fulfillment.getDeliveryMethodId();

            order.profilesJson = jsonObject.getJSONArray("profiles").toString();
            order.fulfillments = fulfillment.getGroups();

            // The location objects are copied from the fulfillment only when the matching JSON key
            // holds an object. Otherwise both the JSON and the object fields stay unset.
            JSONObject pharmacyAddressObj = jsonObject.optJSONObject("pharmacy_address");
            if (pharmacyAddressObj != null) {
                order.pharmacyAddressJson = pharmacyAddressObj.toString();
                order.pharmacyAddress = fulfillment.getPickupLocation();
            }

            JSONObject deliveryAddressObj = jsonObject.optJSONObject("delivery_address");
            if (deliveryAddressObj != null) {
                order.deliveryAddressJson = deliveryAddressObj.toString();
                order.deliveryAddress = fulfillment.getDeliveryLocation();
            }

            order.pharmacyId = fulfillment.getPharmacyId();
            order.pharmacyName = fulfillment.getDescription();
        } catch (JSONException e) {
            RemoteLogger.getInstance().logError("OrderHistoryUtils", "Cannot parse order history object");
            return null;
        }
        return order;
    }

    /**
     * Picks the details string by whether the pharmacy has a phone number. Only when one exists
     * does it add a clickable, blue-colored span that opens the dialer.
     */
    private static SpannableString buildContactPharmacySpan(final Order order, final Activity activity) {
        String phoneText;
        final String pharmacyPhone = getPharmacyPhone(order);

        Context context = activity.getApplicationContext();
        if (TextUtils.isEmpty(pharmacyPhone)) {
            phoneText = context.getString(
                    OrderStatus.ContactPharmacyWithoutPhoneNumber.getDetailsRes(),
                    pharmacyPhone
            );
        } else {
            phoneText = context.getString(
                    OrderStatus.ContactPharmacyWithPhoneNumber.getDetailsRes(),
                    pharmacyPhone
            );
        }

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // The span is attached only when pharmacyPhone is non-empty, so this click handler
                // never dials a null number.
                dialPhone(pharmacyPhone, activity);
            }
        };

        SpannableString ss = new SpannableString(phoneText);
        if (!TextUtils.isEmpty(pharmacyPhone)) {
            // The phone number sits at the end of the text; make that part tappable and colored
            final int end = ss.length() - 1;
            // Example: for a 40-character text, end is 39 and start is 26, so indices 26 through
            // 38 are styled and the final character is left out. The text must be at least 14
            // characters long, or start goes negative.
            final int start = end - 13;
            ss.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.dodger_blue)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /**
     * Returns null both when the order has no pharmacy address and when its phone number is empty,
     * so callers only need one TextUtils.isEmpty check.
     */
    private static String getPharmacyPhone(Order order) {
        String pharmacyPhone = null;
        PharmacyLocation pharmacyLocation = order.pharmacyAddress;
        if (pharmacyLocation != null && !TextUtils.isEmpty(pharmacyLocation.getPhoneNumber())) {
            pharmacyPhone = order.pharmacyAddress.getPhoneNumber();
        }
        return pharmacyPhone;
    }

    private static void dialPhone(String phone, Activity activity) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is involved.
        Uri number = Uri.parse("tel:" + phone);
        Intent intent = new Intent(Intent.ACTION_DIAL, number);
        activity.startActivity(intent);
    }

    /**
     * Returns null only if "location_id" is missing. If a later required key is missing, the
     * location already built is returned with the remaining fields unset. Only "phone_number" is
     * optional.
     */
    public static PharmacyLocation parseAddress(String pharmacyId,
                                                JSONObject jsonObject) {
        PharmacyLocation location = null;
        try {
            String id = jsonObject.getString("location_id");
            location = new PharmacyLocation(pharmacyId, id);
            location.setCity(jsonObject.getString("city"));
            location.setCountry(jsonObject.getString("country"));
            location.setState(jsonObject.getString("state"));
            location.setAddressLine1(jsonObject.getString("street_one"));
            location.setAddressLine2(jsonObject.getString("street_two"));
            location.setZipCode(jsonObject.getString("zip"));
            location.setPhoneNumber(JsonUtils.getOptionalString(jsonObject, "phone_number"));
        } catch (JSONException e) {
            RemoteLogger.getInstance().logError("OrderHistoryUtils", "Cannot parse address object");
        }
        return location;
    }

    /**
     * A null or empty array gives an empty list. An entry missing a required key is logged and
     * skipped while the others are kept. Every item gets the same label as its legacy text.
     */
    public static List<FulfillmentItem> parseMedications(String label, JSONArray medicationsArray) {
        List<FulfillmentItem> medications = new ArrayList<>();
        if (medicationsArray != null && medicationsArray.length() > 0) {
            for (int i = 0; i < medicationsArray.length(); i++) {
                try {
                    JSONObject medicationObj = medicationsArray.getJSONObject(i);

                    FulfillmentItem med = new FulfillmentItem();
                    med.setMedicationId(JsonUtils.getRequiredString(medicationObj, "medication_id"));
                    med.setRxName(JsonUtils.getOptionalString(medicationObj, "medication_name"));
                    med.setRxNumber(JsonUtils.getRequiredString(medicationObj, "prescription_number"));
                    med.setChecked(JsonUtils.getRequiredBoolean(medicationObj, "refill_successful"));
                    med.setLegacyText(label);

                    medications.add(med);
                } catch (JSONException e) {
                    RemoteLogger.getInstance().logError("OrderHistoryUtils", "Cannot parse medications array");
                }
            }
        }

        // Sorting happens after all entries are parsed, so the returned list is always in
        // medicationComparator order.
        Collections.sort(medications, medicationComparator);
        return medications;
    }

    /**
     * A profile missing "profile_id", "profile_name" or "medication_list" is logged and skipped.
     * Its medications are parsed with the same label.
     */
    public static List<FulfillmentGroup> parseProfiles(String label, JSONArray profilesArray) {
        List<FulfillmentGroup> profiles = new ArrayList<>();
        if (profilesArray != null && profilesArray.length() > 0) {
            for (int i = 0; i < profilesArray.length(); i++) {
                try {
                    JSONObject profileObj = profilesArray.getJSONObject(i);

                    FulfillmentGroup profile = new FulfillmentGroup();
                    profile.setLegacyLabel(profileObj.getString("profile_id"));
                    profile.setName(profileObj.getString("profile_name"));
                    profile.setItems(parseMedications(label, profileObj.getJSONArray("medication_list")));

                    profiles.add(profile);
                } catch (JSONException e) {
                    RemoteLogger.getInstance().logError("OrderHistoryUtils", "Cannot parse profiles array");
                }
            }
        }

        return profiles;
    }

    /**
     * With more than one item it shows the plural string formatted with the count, for example 3.
     * Otherwise it shows the first item's rx name, falling back to its rx number and then to "".
     */
    public static void setOrderDescription(Order order, TextView descTxv, Context context) {
        int count = order.getItemCount();
        boolean multipleMeds = count > 1;
        String desc;
        context = context.getApplicationContext();
        if (multipleMeds) {
            desc = context.getString(R.string.order_description_multiple_meds, count);
        } else {
            if (CommonUtils.isEmptyCollection(order.fulfillments)) {
                // Returning here leaves the TextView's previous text in place rather than clearing
                // it.
                return;
            }
            FulfillmentGroup fulfillmentGroup = order.fulfillments.get(0);
            if (CommonUtils.isEmptyCollection(fulfillmentGroup.getItems())) {
                return;
            }
            FulfillmentItem medication = fulfillmentGroup.getItems().get(0);
            desc = medication.getRxName();
            String rxNum = medication.getRxNumber();
            if (TextUtils.isEmpty(desc)) {
                if (!TextUtils.isEmpty(rxNum)) {
                    desc = rxNum;
                } else {
                    desc = "";
                }
            }
        }
        descTxv.setText(desc);
    }

    /**
     * More than one fulfillment shows the count string. Exactly one non-empty list shows the first
     * group's name. Otherwise the text is null and the view is hidden.
     */
    public static void setRecipientsText(Order order, TextView recipientsTxv, Context context) {
        String text = null;
        int fulfillmentCount = order.getFulfillmentCount();
        boolean multipleFulfillments = fulfillmentCount > 1;
        context = context.getApplicationContext();

        if (multipleFulfillments) {
            text = context.getString(R.string.number_of_order_recipients_multiple_profiles, fulfillmentCount);
        } else if (!CommonUtils.isEmptyCollection(order.fulfillments)) {
            final FulfillmentGroup fulfillmentGroup = order.fulfillments.get(0);
            text = context.getString(R.string.number_of_order_recipients_single_profile, fulfillmentGroup.getName());
        }

        recipientsTxv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        recipientsTxv.setText(text);
    }

    /**
     * An Unknown status hides the view, but its text and color are still set.
     */
    public static void bindStatusCode(int seq,
                                      TextView statusTxv,
                                      Context context) {
        OrderStatus status = OrderStatus.fromCode(seq);
        int visibility = (status != OrderStatus.Unknown) ? View.VISIBLE : View.GONE;
        String statusText = context.getApplicationContext().getString(status.getTitleRes());

        statusTxv.setVisibility(visibility);
        statusTxv.setText(statusText);
        statusTxv.setTextColor(status.getColor(context));
    }

    /**
     * Code 40000 always reaches the span case, because fromCode returns the WithPhoneNumber
     * constant. buildContactPharmacySpan then chooses the wording by whether a phone number
     * exists.
     */
    public static void bindOrderStatus(Order order,
                                       TextView detailsTxv,
                                       Activity activity) {
        OrderStatus status = OrderStatus.fromCode(order.orderStatusCode);
        int visibility = (status != OrderStatus.Unknown) ? View.VISIBLE : View.GONE;

        detailsTxv.setVisibility(visibility);
        switch (status) {
            case ContactPharmacyWithPhoneNumber:
                detailsTxv.setText(buildContactPharmacySpan(order, activity));
                // LinkMovementMethod is what lets the ClickableSpan receive taps. The transparent
                // highlight stops a colored block from showing behind the tapped number.
                detailsTxv.setMovementMethod(LinkMovementMethod.getInstance());
                detailsTxv.setHighlightColor(Color.TRANSPARENT);
                break;
            default:
                // Uses the setText(int) overload, so the details resource id is resolved as a
                // string.
                detailsTxv.setText(status.getDetailsRes());
        }
    }
}
