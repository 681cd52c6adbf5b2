/*
 * Hands out RxRequestBuilder objects from a Glide request manager, so loads started here keep the
 * subclass type through chained calls. It also keeps its default options as RxRequestOptions. as
 * creates each builder; the typed helpers and loaders reach it through the superclass and cast the
 * result back.
 */
package com.teltarel.rxpharmacy.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * Request manager that hands out {@link RxRequestBuilder} instances.
 */
public class RxRequestManager extends com.bumptech.glide.RequestManager {

        /**
         * Arguments are passed unchanged to the superclass, which keeps the glide instance and
         * context used by as.
         */
        public RxRequestManager(
                @NonNull com.bumptech.glide.Glide glide,
                @NonNull com.bumptech.glide.manager.Lifecycle requestTracker,
                @NonNull com.bumptech.glide.manager.RequestManagerTreeNode treeNode,
                @NonNull Context context) {
            super(glide, requestTracker, treeNode, context);
        }

        @NonNull
        @Override
        @CheckResult
        public <ResourceType> RxRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
            // Each builder made here gets this manager and the superclass's context, and
            // resourceClass decides what the request decodes into.
            return new RxRequestBuilder<>(glide, this, resourceClass, context);
        }

        @NonNull
        @CheckResult
        @Override
        public RxRequestBuilder<Bitmap> asBitmap() {
            // The cast relies on the superclass obtaining its builder through the overridden as.
            return (RxRequestBuilder<Bitmap>) super.asBitmap();
        }

        @NonNull
        @CheckResult
        @Override
        public RxRequestBuilder<Drawable> asDrawable() {
            return (RxRequestBuilder<Drawable>) super.asDrawable();
        }

        @NonNull
        @CheckResult
        public RxRequestBuilder<Drawable> loadFromFile(@Nullable File file) {
            // These three loaders do not override load; under distinct names they return the
            // Drawable builder that super.load produces.
            return (RxRequestBuilder<Drawable>) super.load(file);
        }

        @NonNull
        @CheckResult
        public RxRequestBuilder<Drawable> loadFromModel(@Nullable Object model) {
            return (RxRequestBuilder<Drawable>) super.load(model);
        }

        @NonNull
        @CheckResult
        public RxRequestBuilder<Drawable> loadFromString(@Nullable String string) {
            return (RxRequestBuilder<Drawable>) super.load(string);
        }

        @Override
        protected void setRequestOptions(@NonNull com.bumptech.glide.request.RequestOptions newDefault) {
            // Default options are always stored as RxRequestOptions. A plain RequestOptions is
            // copied into a fresh instance by apply, while one already of that type passes through
            // unchanged.
            super.setRequestOptions(newDefault instanceof RxRequestOptions
                    ? newDefault
                    : new RxRequestOptions().apply(newDefault));
        }
}
