package com.teltarel.rxpharmacy.database;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point of the app's Glide API: the request manager Glide hands out is an
 * {@link RxRequestManager}, since the app module makes Glide build those.
 */
public final class ImageLoader {
    private ImageLoader() {
    }

    /**
     * The request follows the lifecycle of the given context; the application context ties it to
     * the application.
     */
    @NonNull
    public static RxRequestManager with(@NonNull Context context) {
        // The cast throws ClassCastException if Glide hands out a request manager that is not an
        // RxRequestManager.
        return (RxRequestManager) Glide.with(context);
    }
}
