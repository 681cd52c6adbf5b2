/*
 * Process-wide holder of a single Volley RequestQueue, created on first use with the application
 * context and a custom HttpStack. Callers get the singleton through getInstance and then add
 * requests, cancel every queued request, or cancel only ProfileRefreshRequest instances.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RequestQueue.RequestFilter;
import com.android.volley.toolbox.Volley;

public class RequestManager {
	private static RequestManager instance;

	private RequestQueue requestQueue;

	private RequestManager() {
	}

	public static synchronized RequestManager getInstance() {
		if (instance == null) {
			instance = new RequestManager();
		}

		return instance;
	}

	public <T> void addRequest(Context context, Request<T> request) {
		getRequestQueue(context).add(request);
	}

	/**
	 * Cancels every request in the queue.
	 */
	public synchronized void cancelAll(Context context) {
		// A filter that returns true for everything matches every request in the queue.
		getRequestQueue(context).cancelAll(new RequestFilter() {

			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}

	public synchronized void cancelProfileRefreshRequests(Context context) {
		RequestFilter filter = new RequestFilter() {

			@Override
			public boolean apply(Request<?> request) {
				// Each matching ProfileRefreshRequest has forceRefresh called while the filter
				// visits it, before Volley marks it cancelled.
				boolean cancel = request instanceof ProfileRefreshRequest;
				if (cancel) {
					ProfileRefreshRequest profileRequest = (ProfileRefreshRequest) request;
					profileRequest.forceRefresh();
				}

				return cancel;
			}
		};

		getRequestQueue(context).cancelAll(filter);
	}

	public RequestQueue getRequestQueue(Context context) {
		if (requestQueue == null) {
			// Passing the application context keeps the queue from holding on to an Activity
			// supplied by a caller. The queue built here is reused for every later call.
			requestQueue = Volley.newRequestQueue(context.getApplicationContext(),
					new HttpStack());
		}

		return requestQueue;
	}
}
