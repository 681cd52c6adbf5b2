/*
 * Subclasses supply the activity; tel: URLs caught when a navigation is requested or when a page
 * finishes loading go to CommonUtils.dialUri. onDialed runs only when a dialer activity was found
 * and started.
 */
package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Display links beginning with tel: in the native dialer instead of loading in the web view.
 */
public abstract class TelLinkWebViewClient extends WebViewClient
{

    private void dialTelUri(Uri uri)
    {
        if (uri == null) return;

        Activity activity = getActivity();
        if (activity == null) return;

        if (CommonUtils.dialUri(activity, uri))
        {
            onDialed();
        }
    }

    protected abstract Activity getActivity();

    protected void onDialed()
    {
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        if (url.startsWith("tel:"))
        {
            dialTelUri(Uri.parse(url));
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        Uri uri = request.getUrl();
        if (uri == null) return false;

        if (uri.toString().startsWith("tel:"))
        {
            dialTelUri(uri);
            // Returning true stops the WebView from loading the tel: URL; false lets every other
            // URL load normally.
            return true;
        }
        return false;
    }
}
