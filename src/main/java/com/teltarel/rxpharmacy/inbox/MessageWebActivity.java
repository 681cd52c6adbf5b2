/*
 * Shows one inbox message as an HTML page in a WebView, requested with the signed-in user's
 * credentials as headers. start passes the page URL in an intent extra; onCreate reads it, sets up
 * the WebView with the spinner visible and asks a loader for session data. Each delivered session
 * is handed to loadMessage, which builds Authorization, Accept and ClientData headers from the
 * account, pharmacy and device and loads the page at most once. The spinner is hidden when the
 * WebView reports the page finished.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.DeviceInstallation;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.TelLinkWebViewClient;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.SessionData;

import java.util.HashMap;

public class MessageWebActivity extends AppCompatActivity
{
	private static final String EXTRA_URL_PATH = "rxpharmacy.inbox.EXTRA_URL_PATH";

	private String urlPath;
	private Context appContext;
	private View loadingSpinner;
	private WebView webView;
	private SessionData session;
	/**
	 * True until loadMessage has called loadUrl; stops later loader deliveries from reloading the
	 * page.
	 */
	private boolean needsLoad;

	public static void start(Activity activity, String urlPath)
	{
		// A null activity or empty path starts nothing.
		if (activity == null || TextUtils.isEmpty(urlPath))
			return;

		Intent intent = new Intent(activity, MessageWebActivity.class);
		intent.putExtra(EXTRA_URL_PATH, urlPath);

		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		appContext = getApplicationContext();

		setContentView(R.layout.activity_web_message);

		webView = findViewById(R.id.webview);
		loadingSpinner = findViewById(R.id.loading_spinner);

		readUrlExtra();

		// Set before the loader is started so its first delivery can load the page.
		needsLoad = true;

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MessageWebViewClient());

		applyStatusBarColor();

		loadingSpinner.setVisibility(View.VISIBLE);

		// onLoadFinished can run more than once for the same loader, which is why loadMessage
		// checks needsLoad.
		getSupportLoaderManager().initLoader(0, null, new LoaderCallbacks<SessionData>()
		{
			@Override
			public Loader<SessionData> onCreateLoader(int id, Bundle args)
			{
				return new RxDataLoader(appContext);
			}

			@Override
			public void onLoaderReset(Loader<SessionData> loader)
			{

			}

			@Override
			public void onLoadFinished(Loader<SessionData> loader, SessionData data)
			{
				session = data;
				loadMessage();
			}
		});
	}

	private void readUrlExtra()
	{
		Intent intent = getIntent();

		if (intent == null)
			return;

		urlPath = intent.getStringExtra(EXTRA_URL_PATH);
	}

	private void loadMessage()
	{
		// only load if we haven't yet done so
		if (!needsLoad)
			return;

		// Each missing piece below returns with the spinner still visible and needsLoad still
		// true, so a later delivery with a complete session can still load the page.
		if (session == null || TextUtils.isEmpty(urlPath))
			return;

		Account account = session.getAccount();

		if (account == null)
			return;

		// An account for which isVerified is false gets the validation snackbar and
		// no page.
		if (!account.isVerified())
		{
			SnackbarUtils.showLong(this, loadingSpinner, R.string.survey_account_needs_validation);
			return;
		}

		String userToken = account.getUserToken();

		if (TextUtils.isEmpty(userToken))
			return;

		Pharmacy pharmacy = session.getPharmacy();

		if (pharmacy == null)
			return;

		String pharmacyId = pharmacy.getPharmacyId();

		if (TextUtils.isEmpty(pharmacyId))
			return;

		HashMap<String, String> headers = new HashMap<>();
		// Comma-separated key=value pairs; for pharmacy id "P7" and user token "u1" this gives
		// "AppToken=<app token>,PharmacyId=P7,UserToken=u1".
		String authorization = "AppToken=" + appContext.getString(R.string.default_app_token) + ",PharmacyId=" + pharmacyId + ",UserToken=" + userToken;
		headers.put("Authorization", authorization);
		headers.put("Accept", "text/html");
		// The device id and the platform SDK level are filled in at run time; the other ClientData
		// values are fixed strings.
		headers.put("ClientData", "VersionName=4.0.1,BuildNumber=20240902,DeviceId=" + DeviceInstallation.getInstance().getDeviceId() + ",OsName=Android,OsVersion=" + Build.VERSION.SDK_INT);

		webView.loadUrl(urlPath, headers);

		// Cleared only after loadUrl has been called, so every early return above leaves a retry
		// possible.
		needsLoad = false;
	}

	protected void applyStatusBarColor()
	{
		// Theme color when one is set, otherwise darker_gray.
		Integer statusBarColor = ThemeManager.getInstance().getStatusBarColor();

		if (statusBarColor == null)
			statusBarColor = getResources().getColor(R.color.darker_gray);

		Window window = getWindow();

		window.setStatusBarColor(statusBarColor);
	}

	/**
	 * Supplies this activity to the shared link-handling client and hides the spinner once a page
	 * has loaded.
	 */
	private class MessageWebViewClient extends TelLinkWebViewClient
	{
		@Override
		protected Activity getActivity()
		{
			return MessageWebActivity.this;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);

			loadingSpinner.setVisibility(View.GONE);
		}
	}
}
