/*
 * Loads the coupon record through a loader, reads the coupon URL from its pharmacy settings, and
 * shows that page in a WebView with JavaScript enabled. If any step yields nothing, it shows the
 * empty state instead. A spinner shows while the page loads. When loading finishes, the WebView
 * client injects script that strips page elements, then hides both the spinner and the empty
 * state. Any URL ending in .pdf, whether it is followed or finishes loading, goes to an external
 * app through a view intent. The views are looked up in onCreateView and must exist before the
 * loader callback runs.
 */
package com.teltarel.rxpharmacy.coupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.database.loader.CouponLoader;
import com.teltarel.rxpharmacy.model.Coupon;
import com.teltarel.rxpharmacy.model.PharmacySettings;

/**
 * Displays a coupon.
 */
public class CouponFragment extends Fragment {

    /**
     * Holds the application context, taken in onAttach, so the loader does not keep a reference to
     * the activity.
     */
    private Context context;
    private WebView webView;
    /**
     * The spinner and the empty state are toggled as a pair: loading shows the spinner, a missing
     * URL shows the empty state, and a finished page hides both.
     */
    private View loadingSpinner;
    private View emptyState;

    /**
     * Open the given pdf url with an external app.
     */
    private void openPdf(Uri uri) {
        // The fragment may no longer be attached when a WebView callback fires; without an
        // activity the PDF is not opened.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // ACTION_VIEW leaves the choice of app to the system; if no app handles the URI,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    /**
     * Display empty state when no coupon url is available.
     */
    private void showEmptyState() {
        loadingSpinner.setVisibility(View.GONE);
        emptyState.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Id 7 names this loader within the fragment's LoaderManager. initLoader reuses an
        // existing loader with that id, so after a configuration change the last result is
        // delivered again.
        getLoaderManager().initLoader(7, null, new LoaderManager.LoaderCallbacks<Coupon>() {
            @Override
            public Loader<Coupon> onCreateLoader(int id, Bundle args) {
                return new CouponLoader(context);
            }

            @Override
            public void onLoaderReset(Loader<Coupon> loader) {

            }

            @Override
            public void onLoadFinished(Loader<Coupon> loader, Coupon coupon) {
                // There are three checks in turn: no coupon, no settings, then a blank URL, and
                // each leads to the empty state. TextUtils.isEmpty treats null and "" the same.
                if (coupon == null) {
                    showEmptyState();
                    return;
                }

                PharmacySettings settings = coupon.getPharmacySettings();
                if (settings == null) {
                    showEmptyState();
                    return;
                }

                String couponUrl = settings.getCouponUrl();
                if (TextUtils.isEmpty(couponUrl)) {
                    showEmptyState();
                    return;
                }

                // The empty state is hidden in case an earlier result showed it. The spinner stays
                // up until onPageFinished hides it.
                emptyState.setVisibility(View.GONE);
                loadingSpinner.setVisibility(View.VISIBLE);
                webView.loadUrl(couponUrl);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_coupon, container, false);

        webView = rootView.findViewById(R.id.webview);
        loadingSpinner = rootView.findViewById(R.id.loading_spinner);
        emptyState = rootView.findViewById(R.id.empty_state);

        webView.setWebViewClient(new CouponWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_COUPONS);
    }

    private class CouponWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // A page that finishes loading as a PDF is sent out instead of being styled. The
            // script and the visibility changes below are skipped for it.
            if (url.endsWith(".pdf")) {
                openPdf(Uri.parse(url));
                return;
            }

            // Strip page elements that should not show inside the app.
            String js = new StringBuilder("javascript:")
                   // Remove the header at the top
                  .append("var el = document.getElementById('header'); ")
                    .append("if (el) el.parentNode.removeChild(el); ")

                    // Remove the footer at the bottom
                    .append("var el1 = document.getElementById('footer-wrap'); ")
                    .append("if (el1) el1.parentNode.removeChild(el1); ")

                    // Shift the content up
                    .append("var el2 = document.getElementById('content'); ")
                    .append("if (el2) el2.setAttribute('style', 'margin-top:-60px;'); ")

                    // Hide the swoop containers
                    .append("var style = document.createElement('style'); ")
                    .append("style.type = 'text/css'; ")
                    .append("style.innerHTML = 'body div.swoop-container { display: none !important; }'; ")
                    .append("document.getElementsByTagName('head')[0].appendChild(style);")

                    .toString();

            // A javascript: URL runs the script inside the page that is loaded now. Each removal
            // first checks that the element exists, so a page without it is left as it is.
            webView.loadUrl(js);

            super.onPageFinished(view, url);

            // This runs for every finished page, including later navigations inside the WebView.
            loadingSpinner.setVisibility(View.GONE);
            emptyState.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets the WebView load the URL itself. Returning true means the app
            // has handled it, here by passing a PDF link to an external viewer.
            Uri uri = request.getUrl();
            if (uri == null) {
                return false;
            }

            String url = uri.toString();
            // The match is on the whole URL string. For example, .../coupon.pdf?x=1 does not end
            // in .pdf, so it loads inside the WebView.
            if (url.endsWith(".pdf")) {
                openPdf(uri);
                return true;
            }

            return false;
        }
    }
}
