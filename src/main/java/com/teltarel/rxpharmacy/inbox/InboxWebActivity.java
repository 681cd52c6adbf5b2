/*
 * Shows the inbox as a web page in a JavaScript-enabled WebView and closes itself when no URL can
 * be found. onCreate sets up the view and the status bar, shows the spinner, then starts two
 * loaders on separate ids. ColorLoader only signals that theme colors are ready, and its callback
 * reapplies the status bar color. InboxBranchLinkLoader supplies a LocationProfile whose web URL
 * is loaded. The spinner stays visible from onCreate until the inner WebClient reports a finished
 * page, or until the activity finishes for lack of a profile or URL.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.TelLinkWebViewClient;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.database.loader.ColorLoader;
import com.teltarel.rxpharmacy.database.loader.InboxBranchLinkLoader;
import com.teltarel.rxpharmacy.model.LocationProfile;

// Shows the inbox as a web page.
public class InboxWebActivity extends AppCompatActivity {
    /**
     * Application context passed to both loaders so they do not hold this activity.
     */
    protected Context appContext;
    private WebView webView;
    private View loadingSpinner;

    /**
     * Uses ThemeManager's status bar color when it has one and otherwise the darker_gray resource;
     * onCreate calls it once before the colors are loaded and again when ColorLoader finishes.
     */
    protected void applyStatusBarColor() {
        Integer color = ThemeManager.getInstance().getStatusBarColor();
        if (color == null) {
            color = getResources().getColor(R.color.darker_gray);
        }
        getWindow().setStatusBarColor(color);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_web_inbox);

        // WebView setup.
        webView = findViewById(R.id.webview);
        loadingSpinner = findViewById(R.id.loading_spinner);
        webView.getSettings().setJavaScriptEnabled(true);
        // WebClient hides the spinner when a page finishes and provides this activity to the
        // TelLinkWebViewClient base.
        webView.setWebViewClient(new WebClient());
        applyStatusBarColor();
        // Shown before any URL is known, so the screen reads as loading until the link loader
        // delivers and the page finishes.
        loadingSpinner.setVisibility(View.VISIBLE);

        // Reapply the status bar color once the color loader has finished.
        getSupportLoaderManager().initLoader(5, null, new LoaderManager.LoaderCallbacks<Void>() {
            @Override
            public Loader<Void> onCreateLoader(int i, Bundle bundle) {
                return new ColorLoader(appContext);
            }

            @Override
            public void onLoaderReset(Loader<Void> loader) {
                // Do nothing.
            }

            @Override
            public void onLoadFinished(Loader<Void> loader, Void aVoid) {
                // The Void result carries nothing; finishing the load is the only signal needed to
                // read the colors again.
                applyStatusBarColor();
            }
        });

        // Load in the inbox web URL.
        getSupportLoaderManager().initLoader(16, null,
                new LoaderManager.LoaderCallbacks<LocationProfile>() {
                    @Override
                    public Loader<LocationProfile> onCreateLoader(int i, Bundle bundle) {
                        return new InboxBranchLinkLoader(appContext);
                    }

                    @Override
                    public void onLoaderReset(Loader<LocationProfile> loader) {
                        // Do nothing.
                    }

                    @Override
                    public void onLoadFinished(Loader<LocationProfile> loader, LocationProfile data) {
                        // Without a location profile there is nothing to show.
                        if (data == null) {
                            // The activity closes rather than staying on an empty page with a
                            // spinner that would never stop.
                            finish();
                            return;
                        }

                        // Close when no URL is available.
                        String url = data.getWebUrl();
                        if (TextUtils.isEmpty(url)) {
                            finish();
                            return;
                        }
                        // Shown again for each delivered URL, because an earlier page finish may
                        // already have hidden it.
                        loadingSpinner.setVisibility(View.VISIBLE);
                        webView.loadUrl(url);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Inner class so it can reach loadingSpinner and return the enclosing activity to the
     * TelLinkWebViewClient base.
     */
    private class WebClient extends TelLinkWebViewClient {
        @Override
        protected Activity getActivity() {
            return InboxWebActivity.this;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for each finished page, including pages reached by following links inside the
            // WebView.
            loadingSpinner.setVisibility(View.GONE);
        }
    }
}
