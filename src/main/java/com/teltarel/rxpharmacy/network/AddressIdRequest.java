/*
 * Sends an address to the server with a POST through AddressRequest, then reads the
 * server-assigned identifier from the reply into the same Address object the request was built
 * with.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Request;

import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Address;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressIdRequest extends AddressRequest {

    public AddressIdRequest(Activity context, Account account, Address address, ResponseListener<Void> listener) {
        super(context, Request.Method.POST, account, address, listener);
    }

    @Override
    protected void validateResponse(String response) throws RequestParseException, JSONException {
        JSONObject result = new JSONObject(response);
        String addressId = JsonUtils.getRequiredString(result, "addressIdentifier");
        // An empty identifier counts as a failed reply, so the address never receives a blank id.
        if (!TextUtils.isEmpty(addressId)) {
            address.setAddressId(addressId);
        } else {
            throw new RequestParseException("Unable to parse address id");
        }
    }
}
