/*
 * Submits a guest prescription refill for a pharmacy by POSTing to the refill path, then turns the
 * server's per-item results into notifications. getJsonObjectBody maps the RefillRequest into JSON
 * and sends each optional field only when it has a value. parseResponse checks the reply, builds
 * one Notification per readable item and sorts them. It then stamps the pharmacy id onto the
 * RefillRequest and hands everything to GuestRefillManager before returning the submitted refill
 * id. The same RefillRequest is read both when the body is built and when the reply is parsed.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.DeliveryMethod;
import com.teltarel.rxpharmacy.model.Notification;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.RefillRequest;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestRefillRequest extends PharmacyRequest<String>
{
    private RefillRequest refillRequest;

    public GuestRefillRequest(Context context, String pharmacyId, RefillRequest refillRequest, ResponseListener<String> completeListener)
    {
        super(context,
                Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("refill")
                        .build().toString(),
                pharmacyId, completeListener);

        this.refillRequest = refillRequest;
    }

    @Override
    protected JSONObject getJsonObjectBody()
            throws JSONException
    {
        // Null or invalid data yields no body, so JsonRequest sends the POST empty and without a
        // Content-Type header.
        if(refillRequest == null || !refillRequest.isValid()){
            return null;
        }

        JSONObject requestJson = new JSONObject();

        // A fresh random identifier is drawn each time this runs. JsonRequest caches the encoded
        // body, though, so one request keeps a single identifier across retries.
        requestJson.put("refillIdentifier", UUID.randomUUID().toString());

        Profile pharmacy = refillRequest.getPharmacy();
        String firstName = pharmacy.getFirstName();
        String lastName = pharmacy.getLastName();
        String dob = pharmacy.getDateOfBirth();

        // patient is only sent when all of its fields are present
        if(!TextUtils.isEmpty(firstName) &&
                !TextUtils.isEmpty(lastName) &&
                !TextUtils.isEmpty(dob)) {

            JSONObject patientJson = new JSONObject();

            patientJson.put("firstName", firstName);
            patientJson.put("lastName", lastName);
            patientJson.put("dateOfBirth", dob);

            requestJson.put("patient", patientJson);
        }

        JSONArray refillItemsJsonArray = new JSONArray();
        // One entry is made per option, in list order. An empty list sends an empty array, but
        // parseResponse later fails on empty options.
        for(Prescription prescription : refillRequest.getOptions()) {

            JSONObject refillItemJson = new JSONObject();
            refillItemJson.put("refillItemIdentifier", prescription.getMedicationId());
            refillItemJson.put("rxNumber", prescription.getRxNumber());
            refillItemJson.put("rxName", prescription.getRxName());
            refillItemsJsonArray.put(refillItemJson);
        }
        requestJson.put("refillItems", refillItemsJsonArray );


        {
            // getMedication() is dereferenced without a check; only a missing location id is
            // tolerated, and then the key is omitted.
            String locationIdentifier = refillRequest.getMedication().getLocationId();

            if(!TextUtils.isEmpty(locationIdentifier)) {
                requestJson.put("locationIdentifier", locationIdentifier);
            }
        }

        // The value from getQuantity is passed as the delivery type. When toDeliveryMethodName
        // yields an empty name, deliveryType is left out.
        Integer deliveryType = refillRequest.getQuantity();
        String deliveryMethod = DeliveryMethod.toDeliveryMethodName(deliveryType);
        if(!TextUtils.isEmpty(deliveryMethod)) {
            requestJson.put("deliveryType", deliveryMethod);
        }

        String emailAddress = refillRequest.getEmailAddress();
        if(!TextUtils.isEmpty(emailAddress)) {
            requestJson.put("emailAddress", emailAddress);
        }

        String comment = refillRequest.getSubtitle();
        if(!TextUtils.isEmpty(comment)) {
            requestJson.put("comment", comment);
        }

        // only add shipping if delivery or mail
        boolean deliveryOrMail = DeliveryMethod.isDeliveryOrMail(deliveryType);
        // Beyond delivery or mail, the policy flag must be true and the address from getPrescriber
        // must be non-null; if any of these fails, address is left out entirely.
        final Address shippingAddress = refillRequest.getPrescriber();
        if(deliveryOrMail
                && refillRequest.isPolicyAllowed()
                && shippingAddress != null){

            // Each field is added only when non-empty, so an address with every field empty is
            // still sent as an empty object.
            JSONObject shippingJson = new JSONObject();

            {
                String address1 = shippingAddress.getAddressLine1();
                if (!TextUtils.isEmpty(address1)) {
                shippingJson.put("address1", address1);
                }
            }
            {
                String address2 = shippingAddress.getAddressLine2();
                if (!TextUtils.isEmpty(address2)) {
                shippingJson.put("address2", address2);
                }
            }
            {
                String city = shippingAddress.getCity();
                if (!TextUtils.isEmpty(city)) {
                    shippingJson.put("city", city);
                }
            }
            {
                String state = shippingAddress.getState();
                if (!TextUtils.isEmpty(state)) {
                    shippingJson.put("state", state);
                }
            }
            {
                String postalCode = shippingAddress.getZipCode();
                if (!TextUtils.isEmpty(postalCode)) {
                    shippingJson.put("postalCode", postalCode);
                }
            }

            requestJson.put("address", shippingJson);
        }

        return requestJson;
    }

    @Override
    protected String parseResponse(String responseString)
            throws RequestParseException, JSONException
    {
        // Both checks run before any JSON parsing, so an empty reply or missing options fail
        // without reaching GuestRefillManager.
        if(TextUtils.isEmpty(responseString)){
            throw new RequestParseException("Refill confirmation missing");
        }
        if(CommonUtils.isEmptyCollection(this.refillRequest.getOptions())){
            throw new RequestParseException("Medications missing from refill data");
        }

        List<Notification> notificationList = new ArrayList<Notification>();
        // Counts the notifications whose isActionable is false; the count goes to
        // GuestRefillManager along with the list.
        int credsCount = 0;

        JSONObject body = new JSONObject(responseString);
        // getJSONArray sits outside the per-item try. A missing refillItems array therefore fails
        // the whole parse as a ParseError.
        JSONArray itemsJsonArray = body.getJSONArray("refillItems");

        String submittedRefillId = JsonUtils.getRequiredString(body, "submittedRefillIdentifier");
        if(TextUtils.isEmpty(submittedRefillId)){
            throw new RequestParseException("No submitted refill id");
        }

        for(int i = 0; i < itemsJsonArray.length(); i++)
        {
            // Declared outside the try so the log can name the item. It stays null when the
            // failure comes before the identifier is read.
            String itemId = null;

            // A malformed item is logged and skipped rather than failing the request. For example,
            // three items where one lacks status give two notifications; if one of those two is
            // not actionable, credsCount ends at 1.
            try {
                JSONObject itemJson = itemsJsonArray.getJSONObject(i);

                itemId = JsonUtils.getRequiredString(itemJson, "refillItemIdentifier");
                int messageCode = JsonUtils.getRequiredInt(itemJson, "messageCode");
                int status = JsonUtils.getRequiredInt(itemJson, "status");

                Notification n = new Notification();
                n.setKey(itemId);
                n.setPriority(messageCode);
                n.setTypeCode(status);

                // count the items that are not actionable
                if(!n.isActionable()){
                    credsCount++;
                }

                notificationList.add(n);

            } catch (JSONException e) {

                RemoteLogger.getInstance().logError("GuestRefillRequest",
                        "Skipped guest completed medication: " + itemId + " msg: " + e.getMessage());
            }
        }

        // The refill fails here only when no item could be read, including an empty array, and a
        // fatal log names the pharmacy.
        if(CommonUtils.isEmptyCollection(notificationList)){
            RemoteLogger.getInstance().logFatal("GuestRefillRequest",
                    "Unable to parse guest completed medications for : " + this.pharmacyId);
            throw new RequestParseException("Medications missing in response");
        }

        // Sorting before the hand-off means GuestRefillManager receives the list in the order
        // NotificationComparator defines.
        Collections.sort(notificationList, new Notification.NotificationComparator());

        // This runs on Volley's network thread before the listener is called, so the manager
        // records the completed refill before the caller receives the id.
        this.refillRequest.setPharmacyId(this.pharmacyId);

        GuestRefillManager.getInstance().handleCompletedRefill(context, this.refillRequest, notificationList, credsCount);

        return submittedRefillId;
    }
}
