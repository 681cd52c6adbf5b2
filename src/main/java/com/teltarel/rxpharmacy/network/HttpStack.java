/*
 * Carries each Volley request over OkHttp and turns the reply back into Volley's HttpResponse.
 * executeRequest runs five steps in order: it derives a client with the request's timeout, merges
 * the headers, maps Volley's method code onto the OkHttp builder, runs the call synchronously, and
 * then copies the status, headers and body stream back.
 */
package com.teltarel.rxpharmacy.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The Volley stack RequestManager creates: sends requests through OkHttp, which also carries the
 * PATCH requests and the bodies of DELETE requests that HttpURLConnection cannot send.
 */
public class HttpStack extends BaseHttpStack {
    /**
     * Base client for every call; each call derives a client from it through newBuilder, which in
     * OkHttp shares the base client's connection pool and dispatcher.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // A single value is applied to connect, read and write alike, so a 2500 ms timeout allows
        // up to 2500 ms for each phase separately.
        int timeoutMs = request.getTimeoutMs();
        OkHttpClient callClient = client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        // Copied into a new map so that additionalHeaders, added second, replace request headers
        // with the same name; builder.header also replaces rather than appends.
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        byte[] body = request.getBody();
        // A missing body stays null, so requests without one send no body.
        RequestBody requestBody = body == null ? null
                : RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
        switch (request.getMethod()) {
            // Volley's legacy code is decided by the body: POST when there is one, GET otherwise.
            case Request.Method.DEPRECATED_GET_OR_POST:
                if (requestBody == null) {
                    builder.get();
                } else {
                    builder.post(requestBody);
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                // A null body here sends a DELETE without a body.
                builder.delete(requestBody);
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.POST:
                // OkHttp refuses POST, PUT and PATCH without a body, so an empty byte array is
                // sent when the request has none.
                builder.post(requestBody != null ? requestBody : RequestBody.create(null, new byte[0]));
                break;
            case Request.Method.PUT:
                builder.put(requestBody != null ? requestBody : RequestBody.create(null, new byte[0]));
                break;
            case Request.Method.PATCH:
                builder.patch(requestBody != null ? requestBody : RequestBody.create(null, new byte[0]));
                break;
            default:
                // Any method code not listed above fails the request at this point, before
                // anything is sent.
                throw new IllegalStateException("Unknown method type.");
        }

        // execute blocks the calling thread until the response arrives or a timeout ends it with
        // an IOException.
        Response response = callClient.newCall(builder.build()).execute();
        List<Header> responseHeaders = new ArrayList<>();
        // The indexed loop keeps repeated header names, such as two Set-Cookie lines, as separate
        // entries.
        for (int i = 0; i < response.headers().size(); i++) {
            responseHeaders.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            return new HttpResponse(response.code(), responseHeaders);
        }
        // contentLength is -1 when the length is unknown, and HttpResponse receives that value
        // unchanged.
        return new HttpResponse(response.code(), responseHeaders, (int) responseBody.contentLength(),
                responseBody.byteStream());
    }
}
