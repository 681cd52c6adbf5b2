/*
 * A VolleyError that carries the network response of a failed request.
 */
package com.teltarel.rxpharmacy.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class ParseFailureError extends VolleyError
{
    public ParseFailureError(NetworkResponse r) {
        super(r);
    }
}
