/*
 * Loader for Cursor results that owns each cursor it delivers and reloads when a change is posted
 * for the subclass's URI. loadInBackground runs queryCursor and fills the cursor window off the
 * main thread. deliverResult swaps in the new cursor, closes the one it replaces, and discards
 * results that arrive after reset. onStartLoading redelivers the held cursor, registers one
 * observer, and loads on a flagged change or when no cursor is held. onReset cancels, closes the
 * cursor and unregisters.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A cursor loader that automatically reloads its data when its content uri
 * is notified.
 */
public abstract class CursorUriLoader extends AsyncTaskLoader<Cursor> {

    /**
     * Created on first start and removed on reset, so each loader has at most one registered
     * observer.
     */
    private ContentObserver contentObserver;
    /**
     * Cursor currently held by the loader; it is closed when replaced or on reset.
     */
    private Cursor cursor;

    public CursorUriLoader(Context context) {
        super(context);
    }

    protected abstract Cursor queryCursor();

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = queryCursor();
        if (cursor != null) {
            try {
                // Ensure the content window is filled.
                cursor.getCount();
            } catch (RuntimeException ex) {
                // If filling the window throws, the cursor is closed before rethrowing so it is
                // not left open.
                cursor.close();
                throw ex;
            }
        }

        synchronized (this) {
            return cursor;
        }
    }

    @Override
    public void deliverResult(Cursor newCursor) {
        // After reset nothing will receive or close the cursor, so it is closed and dropped here.
        if (isReset()) {
            // The loader has been reset.
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;

        // While stopped, the new cursor is still kept and is redelivered on the next start.
        if (isStarted()) {
            super.deliverResult(newCursor);
        }

        // Close the old cursor if a change occurred.
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            // The old cursor is closed only after the new one was handed on, so a client is not
            // left with a closed cursor.
            oldCursor.close();
        }
    }

    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);
        // Cancelled results are never delivered, so their cursor is closed here.
        closeCursor(cursor);
    }

    protected void closeCursor(Cursor cursor) {
        // Null and already-closed cursors are ignored, so repeated calls do nothing more.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        closeCursor(cursor);
        cursor = null;

        if (contentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }

        if (contentObserver == null) {
            Uri contentUri = getContentUri();
            if (contentUri == null || TextUtils.isEmpty(contentUri.toString())) {
                throw new IllegalStateException("Content uri cannot be empty");
            }

            contentObserver = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(contentUri, false, contentObserver);
        }

        // As in ContentUriLoader, takeContentChanged clears the flag set while stopped; a missing
        // cursor also forces a first load.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    protected abstract Uri getContentUri();

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

}
