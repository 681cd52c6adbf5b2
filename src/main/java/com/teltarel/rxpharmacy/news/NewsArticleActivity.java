package com.teltarel.rxpharmacy.news;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;

/**
 * An activity that displays the full article in a {@link WebView}.
 */
public class NewsArticleActivity extends ThemedToolbarActivity
{
	/** An Intent extra indicating the URL path to display. */
	private static final String EXTRA_URL_PATH = "rxpharmacy.news.EXTRA_URL_PATH";

	/** The web view containing the news article. */
	private WebView webView;
	/** The view containing the loading spinner. */
	private View loadingSpinner;
	/** The path for the news article. */
	private String urlPath;


	/**
	 * A {@link WebViewClient} that fixes the layout of the news article
	 * by removing particular elements.
	 */
	private class ArticleWebViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// A PDF that loads in the web view is handed to an external viewer, and the cleanup
			// script is not run.
			if(url.endsWith(".pdf"))
			{
				openExternal(Uri.parse(url));
				return;
			}//End if

			StringBuilder javascript = new StringBuilder();
			// The javascript: prefix makes loadUrl run the script inside the page that just
			// loaded.
			javascript.append("javascript:");
			// Remove header element.
			javascript.append("var el = document.getElementById('header'); if (el) el.parentNode.removeChild(el); ");
			// Remove footer element.
			javascript.append("var el1 = document.getElementById('footer-wrap'); if (el1) el1.parentNode.removeChild(el1); ");
			// Move the content upwards to reclaim the space from the header element.
			javascript.append("var el2 = document.getElementById('content'); if (el2) el2.setAttribute('style', 'margin-top:-60px;'); ");
			// Remove the Swoop popup element.
			javascript.append("var style = document.createElement('style'); ");
			javascript.append("style.type = 'text/css'; ");
			javascript.append("style.innerHTML = 'body div.swoop-container { display: none !important; }'; ");
			javascript.append("document.getElementsByTagName('head')[0].appendChild(style);");
			// Each removal is guarded by an if, so pages lacking an element keep working.
			webView.loadUrl(javascript.toString());
			super.onPageFinished(view, url);
			// The spinner is hidden only after the script is queued, so the uncleaned page is
			// covered while it loads.
			loadingSpinner.setVisibility(View.GONE);
		}//End onPageFinished() method

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// PDF links are opened outside the in-app web view.
			Uri target = request.getUrl();
			// Returning false lets the web view load the URL itself.
			if(target == null) return false;

			// Only URLs ending exactly in .pdf are matched; a query string after the extension
			// stays in the web view.
			if(target.toString().endsWith(".pdf"))
			{
				openExternal(target);
				return true;
			}//End if
			else return false;
		}//End shouldOverrideUrlLoading() method
	}//End ArticleWebViewClient class


	/**
	 * Opens the given URL in the installed application.
	 * @param uri a URL, ex: http://example.com
	 */
	private void openExternal(Uri uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// This throws ActivityNotFoundException if no installed app handles the URI.
		startActivity(intent);
	}//End openExternal() method


	/**
	 * Reads off the Extra's provided to the current Intent to get the configuration.
	 */
	private void readUrlExtra()
	{
		Intent intent = getIntent();
		// A missing intent or extra leaves urlPath null, and the page is then never loaded.
		if(intent == null) return;
		this.urlPath = intent.getStringExtra(EXTRA_URL_PATH);
	}//End readUrlExtra() method


	@Override
	protected int getLayoutRes()
	{
		return R.layout.activity_news_article;
	}//End getLayoutRes() method


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActionBarTitle(R.string.news_article_title);
		this.webView = findViewById(R.id.webview);
		this.loadingSpinner = findViewById(R.id.loading_spinner);
		readUrlExtra();
		// The client and JavaScript are set before loadUrl, so onPageFinished can run the cleanup
		// script on the first page.
		this.webView.setWebViewClient(new ArticleWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		if(!TextUtils.isEmpty(this.urlPath))
		{
			// The path is appended as one encoded segment with hideBanner=true added to the query.
			String baseUrl = Uri.parse(getApplicationContext().getString(R.string.rx_news_url)).buildUpon()
				                 .appendPath(this.urlPath)
				                 .appendQueryParameter("hideBanner", "true")
				                 .build().toString();
			this.loadingSpinner.setVisibility(View.VISIBLE);
			this.webView.loadUrl(baseUrl);
		}//End if
	}//End onCreate() method


	@Override
	protected void onResume()
	{
		super.onResume();
		AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_NEWS_ARTICLE);
	}//End onResume() method

}//End NewsArticleActivity class
