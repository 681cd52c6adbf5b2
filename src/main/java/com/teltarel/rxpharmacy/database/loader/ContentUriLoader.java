/*
 * Generic base for loaders that cache their last delivered result and reload when a
 * ContentResolver change is posted for the URI the subclass returns. onStartLoading redelivers the
 * cached value, registers one ForceLoadContentObserver, and forces a load if a change was flagged
 * or nothing is cached. onReset cancels work, releases the cache and unregisters the observer.
 * Subclasses supply getContentUri and loadInBackground, and may override releaseData to free
 * results that are cancelled or dropped on reset.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

/**
 * An {@link AsyncTaskLoader} that automatically reloads its data when its
 * content uri is notified.
 *
 * @param <D> Type of data to load.
 */
public abstract class ContentUriLoader<D> extends AsyncTaskLoader<D> {

    /**
     * Last value passed to deliverResult, re-sent on each start; a null result counts as nothing
     * cached, so every start loads again.
     */
    private D cachedData;
    private ContentObserver contentObserver;

    public ContentUriLoader(Context context) {
        super(context);
    }

    @Override
    public void onCanceled(D data) {
        super.onCanceled(data);
        // A result that finishes after cancellation is never delivered, so it is released here.
        releaseData(data);
    }

    /**
     * Default does nothing; override when results hold resources that must be freed.
     */
    protected void releaseData(D data) {

    }

    protected abstract Uri getContentUri();

    protected Uri adjustUri(Uri uri) {
        return uri;
    }

    @Override
    public void deliverResult(D data) {
        super.deliverResult(data);
        cachedData = data;
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Cancels any running load before the cached data is released.
        onStopLoading();

        if (cachedData != null) {
            releaseData(cachedData);
            cachedData = null;
        }

        if (contentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (cachedData != null) {
            deliverResult(cachedData);
        }

        if (contentObserver == null) {
            Uri contentUri = getContentUri();
            // Precondition for registering the observer: a null or empty URI fails fast on first
            // start.
            if (contentUri == null || TextUtils.isEmpty(contentUri.toString())) {
                throw new IllegalStateException("Content uri cannot be empty");
            }

            contentObserver = new ForceLoadContentObserver();
            // The adjusted uri is not used; the observer is registered on the content uri.
            adjustUri(contentUri);
            getContext().getContentResolver().registerContentObserver(contentUri, false, contentObserver);
        }

        // takeContentChanged also clears the flag the observer set while the loader was stopped,
        // so one change causes one reload.
        if (takeContentChanged() || cachedData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

}
