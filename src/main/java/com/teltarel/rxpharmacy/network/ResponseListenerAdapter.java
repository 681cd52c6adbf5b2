/*
 * Adapts a ResponseErrorListener to JsonRequest.ResponseListener so it can be given to a request.
 * Successes are forwarded unchanged. Each Volley error is wrapped in a ResponseError whose message
 * comes from the reply's JSON "message" field when that field can be read.
 */
package com.teltarel.rxpharmacy.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONObject;

public class ResponseListenerAdapter<T> implements JsonRequest.ResponseListener<T>
{
    private ResponseErrorListener<T> delegate;

    public ResponseListenerAdapter(String pharmacyId, ResponseErrorListener<T> responseErrorListener)
    {
        this.delegate = responseErrorListener;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        ResponseError responseError = new ResponseError(error);

        NetworkResponse networkResponse = error.networkResponse;
        // Without a network response there is no body to read, and the message stays null.
        if(networkResponse != null){
            try {
                byte[] bytes = networkResponse.data;
                Map<String, String> headersMap = networkResponse.headers;

                // 'e' will fail if the response isn't JSON, and it will be caught
                String charsetName = HttpHeaderParser.parseCharset(headersMap, "utf-8");
                String jsonString = new String(bytes, charsetName);

                JSONObject e = new JSONObject(jsonString);

                String errorMessage = JsonUtils.getOptionalStringOrDefault(e, "message", null);

                responseError.setMessage(errorMessage);

            } catch(Exception ignore){
            }
        }

        // This is reached whether or not the message was read, because every decode or JSON
        // failure is swallowed above. The delegate therefore gets each error once, with a possibly
        // null message.
        delegate.onErrorResponse(responseError);
    }

    @Override
    public void onResponse(T response) {
        delegate.onResponse(response);
    }
}
