/*
 * Success listener whose failures arrive as ResponseError instead of VolleyError.
 */
package com.teltarel.rxpharmacy.network;

public interface ResponseErrorListener<T> extends com.android.volley.Response.Listener<T>
{
    void onErrorResponse(ResponseError error);
}
