/*
 * Error handed to ResponseErrorListener. Its message starts null and changes only through
 * setMessage, which ResponseListenerAdapter fills from the reply's "message" field.
 */
package com.teltarel.rxpharmacy.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class ResponseError
{
    private String message;

    public ResponseError(VolleyError error)
    {
        NetworkResponse r = error.networkResponse;
        if(r != null){
            int statusCode = r.statusCode;
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
