/*
 * Fetches the HIPAA consent policy for an account with an authenticated GET to user/consent/hipaa
 * and turns the reply into a HipaaPolicy. The consent identifier is read from the top level of the
 * reply. The title and HTML text come from its nested consentData object.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.HipaaPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentRequest extends AuthenticatedRequest<HipaaPolicy>
{
    public ConsentRequest(Activity context, Account account, ResponseListener<HipaaPolicy> responseListener)
    {
        super(context, Request.Method.GET,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("consent")
                        .appendPath("hipaa")
                        .build().toString(),
                account,
                responseListener);
    }

    @Override
    protected HipaaPolicy parseResponse(String responseString)
            throws JSONException
    {
        JSONObject json = new JSONObject(responseString);

        // getJSONObject throws JSONException when consentData is absent or is not an object;
        // JsonRequest logs that and reports a ParseError to the listener.
        JSONObject consentData = json.getJSONObject("consentData");

        String consentKey = JsonUtils.getRequiredString(json, "userConsentIdentifier");
        String title = JsonUtils.getRequiredString(consentData, "title");
        String content = JsonUtils.getRequiredString(consentData, "htmlText");

        return new HipaaPolicy(consentKey, title, content);
    }
}
