/*
 * Decides whether to launch the Play in-app review flow, based on a last-prompt timestamp kept in
 * preferences. The callback, when given, is invoked exactly once on every path, including skips
 * and review failures, so callers can safely continue from it.
 */
package com.teltarel.rxpharmacy.logging;

import android.app.Activity;

import com.teltarel.rxpharmacy.common.PrefsHelper;

/**
 * Asks the user for an in-app review, at most once every 90 days.
 */
public class ExpiryChecker {

	/**
	 * 1000 × 60 × 60 × 24 × 90 = 7,776,000,000 ms; the long suffixes keep the product from
	 * overflowing int.
	 */
	private static final long NINETY_DAYS = 1000L * 60L * 60L * 24L * 90L;

	public interface Callback {

		void onComplete();
	}

	public static void runIfExpired(Activity context, Callback callback) {
		if (null == context) {
			if (null != callback) {
				callback.onComplete();
			}
			return;
		}

		long lastTime = PrefsHelper.getLastReviewPromptMillis(context);
		// A negative value is treated as no record yet. The first call only stores the time and
		// does not prompt, so the first review can come no sooner than ninety days later.
		if (lastTime < 0) {
			PrefsHelper.recordReviewPrompt(context);
			if (null != callback) {
				callback.onComplete();
			}
			return;
		}

		// check if more than 90 days
		if (lastTime > System.currentTimeMillis() - NINETY_DAYS) {
			if (null != callback) {
				callback.onComplete();
			}
			return;
		}

		// The time is recorded before the request, so a failed or dismissed review still restarts
		// the ninety-day wait.
		PrefsHelper.recordReviewPrompt(context);
		requestInAppReview(context, callback);
	}

	private static void requestInAppReview(final Activity context, final Callback callback) {
		com.google.android.play.core.review.ReviewManager manager = com.google.android.play.core.review.ReviewManagerFactory.create(context);

		// request in app review
		com.google.android.gms.tasks.Task<com.google.android.play.core.review.ReviewInfo> result = manager.requestReviewFlow();
		result.addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.android.play.core.review.ReviewInfo>() {
			@Override
			public void onComplete(com.google.android.gms.tasks.Task<com.google.android.play.core.review.ReviewInfo> task) {
				// If fetching ReviewInfo fails, the flow is skipped and the caller continues.
				if (!task.isSuccessful()) {
					if (null != callback) {
						callback.onComplete();
					}
					return;
				}

				com.google.android.play.core.review.ReviewInfo info = task.getResult();
				com.google.android.gms.tasks.Task<Void> flow = manager.launchReviewFlow(context, info);
				flow.addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
					@Override
					public void onComplete(com.google.android.gms.tasks.Task<Void> flowTask) {
						if (null != callback) {
							callback.onComplete();
						}
					}
				});
			}
		});
	}
}
