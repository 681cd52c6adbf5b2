/*
 * Base class for the app's JSON web-service calls on Volley. Subclasses supply the URL, an
 * optional object or array body through overridable hooks, and parseResponse to turn the reply
 * text into a result. This class encodes the body once and adds the authorization and client
 * headers. It decodes the reply with its declared charset and maps parse failures onto Volley
 * errors. A single ResponseListener serves as both Volley's success listener and its error
 * listener.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.DeviceInstallation;
import com.teltarel.rxpharmacy.logging.RemoteLogger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonRequest<T> extends Request<T>
{
    private final Response.Listener<T> listener;
    protected Context context;
    /**
     * Holds the encoded body once it has been built. Later calls return it unchanged, so the body
     * hooks run again only after a failed build.
     */
    private byte[] requestBody;
    private final AuthToken performanceTracker;

    public interface ResponseListener<T> extends Response.Listener<T>, Response.ErrorListener
    {
        // Volley calls onResponse/onErrorResponse; listeners may implement the
        // onSuccess/onFailure/onError forms instead.
        default void onSuccess(T response) {}
        default void onFailure(VolleyError error) { onError(error); }
        default void onError(VolleyError error) {}
        @Override default void onResponse(T response) { onSuccess(response); }
        @Override default void onErrorResponse(VolleyError error) { onFailure(error); }
    }

    public JsonRequest(Context context, int method, String url, ResponseListener<T> responseListener)
    {
        super(method, url, responseListener);

        this.context = context.getApplicationContext();
        this.listener = responseListener;

        // isPerformanceTracked is called from the constructor, so an override runs before the
        // subclass's own fields are assigned and must not depend on them.
        if(this.isPerformanceTracked()){
            performanceTracker = AuthToken.create(5);
        } else {
            performanceTracker = null;
        }

        int currentTimeout = 100 * 1000;
        // The first attempt times out after 100,000 ms, and there is one retry. DefaultRetryPolicy
        // adds the timeout times the multiplier before retrying, so the retry waits 200,000 ms.
        setRetryPolicy(new DefaultRetryPolicy(currentTimeout, 1, 1.0F));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            // The charset comes from the Content-Type header and falls back to UTF-8 when none is
            // given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            Cache.Entry cache = HttpHeaderParser.parseCacheHeaders(response);

            // Only when tracking is on and the server gave no positive cache lifetime are the
            // entry's etag, softTtl and ttl replaced with the tracker's values.
            if(this.performanceTracker != null && cache != null && cache.ttl <= 0){
                cache.etag = this.performanceTracker.getToken();
                cache.softTtl = this.performanceTracker.getCreatedAt();
                cache.ttl = this.performanceTracker.getExpiresAt();
            }

            return Response.success(parseResponse(jsonString), cache);
        }
        catch(UnsupportedEncodingException | JSONException e)
        {
            RemoteLogger.getInstance().logError("JsonRequest", "Unable to parse response for : " + getUrl() + " error: " + e.getMessage());
            return Response.error(new ParseError(e));
        }
        catch(RequestParseException e)
        {
            // RequestParseException is not logged and its message is dropped. The error carries
            // the raw NetworkResponse, so listeners can read the status and body.
            return Response.error(new VolleyError(response));
        }
    }

    protected abstract T parseResponse(String responseString)
            throws RequestParseException, JSONException;

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    protected JSONObject getJsonObjectBody()
            throws JSONException {
        return null;
    }

    protected JSONArray getJsonArrayBody()
            throws JSONException {
        return null;
    }

    protected String getAuthorizationSuffix() {
        return null;
    }

    protected boolean isPerformanceTracked(){
        return false;
    }

    @Override
    public byte[] getBody()
    {
        if(this.requestBody != null){
            return this.requestBody;
        }

        try {

            final JSONObject json = getJsonObjectBody();
            // Both hooks are called, but an object body wins; the array is used only when
            // getJsonObjectBody returns null.
            final JSONArray array = getJsonArrayBody();

            final String body = (json != null) ? json.toString() :
                    (array != null) ? array.toString() :
                    null;

            // When both hooks return null there is no body, and getHeaders then leaves out
            // Content-Type.
            if(body == null){
                return null;
            }

            this.requestBody = body.getBytes("utf-8");

            return this.requestBody;

        } catch (JSONException|UnsupportedEncodingException e) {

            // A failed build is logged and treated as no body. Nothing is cached, so the next call
            // builds again.
            RemoteLogger.getInstance().logFatal("JsonRequest", "Unable to build body");
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> getHeaders()
    {
        Map<String, String> headers = new HashMap<String, String>();

        String appToken = "AppToken=" + context.getString(R.string.default_app_token);
        String suffix = getAuthorizationSuffix();
        // For example, a suffix "X" gives "AppToken=<token>,X", while a null or empty suffix gives
        // just "AppToken=<token>".
        String authorization = !TextUtils.isEmpty(suffix) ? appToken + "," + suffix : appToken;

        headers.put("Authorization", authorization);
        headers.put("ClientData", "VersionName=4.0.1,BuildNumber=20240902,DeviceId=" + DeviceInstallation.getInstance().getDeviceId() + ",OsName=Android,OsVersion=" + Build.VERSION.SDK_INT);

        headers.put("Accept", "application/json");

        // there's no body on a get request
        if(getBody() != null) {
            // The getBody call above builds and caches the body on first use, so this header
            // always agrees with the bytes sent.
            headers.put("Content-Type", "application/json");
        }

        return headers;
    }
}
