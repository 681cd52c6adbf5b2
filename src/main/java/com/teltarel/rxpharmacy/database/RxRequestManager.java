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
public class RxRequestManager extends com.bumptech.glide.k {

        /**
         * Arguments are passed unchanged to the superclass, which keeps the glide instance and
         * context used by l.
         */
        public RxRequestManager(
                @NonNull com.bumptech.glide.c_2 glide,
                @NonNull com.bumptech.glide.o.h requestTracker,
                @NonNull com.bumptech.glide.o.m treeNode,
                @NonNull Context context) {
            super(glide, requestTracker, treeNode, context);
        }

        @NonNull
        @Override
        @CheckResult
        public <ResourceType> RxRequestBuilder<ResourceType> l(@NonNull Class<ResourceType> resourceClass) {
            return new RxRequestBuilder<>(b, this, resourceClass, c);
        }

        @NonNull
        @CheckResult
        @Override
        public RxRequestBuilder<Bitmap> m() {
            return (RxRequestBuilder<Bitmap>) super.m();
        }

        @NonNull
        @CheckResult
        @Override
        public RxRequestBuilder<Drawable> n() {
            return (RxRequestBuilder<Drawable>) super.n();
        }

        @NonNull
        @CheckResult
        public RxRequestBuilder<Drawable> loadFromFile(@Nullable File file) {
            return (RxRequestBuilder<Drawable>) super.s(file);
        }

        @NonNull
        @CheckResult
        public RxRequestBuilder<Drawable> loadFromModel(@Nullable Object model) {
            return (RxRequestBuilder<Drawable>) super.t(model);
        }

        @NonNull
        @CheckResult
        public RxRequestBuilder<Drawable> loadFromString(@Nullable String string) {
            return (RxRequestBuilder<Drawable>) super.u(string);
        }

        /**
         * Wraps any other default-options type in RxRequestOptions so the stored defaults always
         * have the subtype.
         */
        @Override
        protected void z(@NonNull com.bumptech.glide.r.f_2 newDefault) {
            super.z(newDefault instanceof RxRequestOptions
                    ? newDefault
                    : new RxRequestOptions().a(newDefault));
        }
}
