/*
 * Requests a password reset for an email address by POSTing {"emailAddress": ...} to user/password
 * on behalf of a pharmacy. A reply whose success flag is false becomes a RequestParseException,
 * which JsonRequest reports to the error listener. On success the stored accounts are cleared and
 * every data loader is refreshed before the listener hears of it.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailPasswordResetRequest extends PharmacyRequest<Void>
{
    private String email;

    public EmailPasswordResetRequest(Context context, String pharmacyId, String email, ResponseListener<Void> responseListener)
    {
        super(context, Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("password")
                        .build().toString(),
                pharmacyId,
                responseListener);

        this.email = email;
    }

    @Override
    protected JSONObject getJsonObjectBody()
            throws JSONException {

        JSONObject requestJson = new JSONObject();
        requestJson.put("emailAddress", email);

        return requestJson;
    }

    @Override
    protected Void parseResponse(String responseString)
            throws RequestParseException, JSONException {

        JSONObject body = new JSONObject(responseString);

        // When this check fails, the exception's message is not passed on: JsonRequest turns it
        // into a plain VolleyError that carries the network response.
        final boolean responseSuccess = JsonUtils.getRequiredBoolean(body, "success");
        if(!responseSuccess){
            throw new RequestParseException("Reset password unsuccessful");
        }

        // clear the stored accounts and refresh the loaded data
        RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
        // Volley calls parseResponse on its network thread. This clearing and refresh therefore
        // run off the main thread and finish before onResponse is delivered.
        AccountDao.clearAccounts(dbHelper.getReadableDatabase());
        RxDataLoader.refreshAll(context);

        return null;
    }
}
