/*
 * Glide request options whose chained setters return RxRequestOptions, so option chains built
 * here, and the defaults that RxRequestManager wraps into this type, keep the subclass. Each
 * override forwards to RequestOptions and casts the result, which is this object or, once
 * autoClone is set, a copy of the same class. The class is final, so every instance is exactly
 * this type.
 */
package com.teltarel.rxpharmacy.database;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;

/**
 * Request options whose chained calls return this type.
 */
public final class RxRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
  @Override
  @androidx.annotation.NonNull
  @CheckResult
  public RxRequestOptions apply(@androidx.annotation.NonNull com.bumptech.glide.request.BaseRequestOptions<?> options) {
    // Copies the fields set on the given options onto these ones; RxRequestManager uses this to
    // turn a plain RequestOptions into this type.
    return (RxRequestOptions) super.apply(options);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions autoClone() {
    // After autoClone, a later change to locked options works on a clone instead of failing.
    return (RxRequestOptions) super.autoClone();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions clone() {
    // Object.clone keeps the runtime class, so the cast cannot fail.
    return (RxRequestOptions) super.clone();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions decode(
      @androidx.annotation.NonNull Class<?> resourceClass) {
    return (RxRequestOptions) super.decode(resourceClass);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions diskCacheStrategy(
      @androidx.annotation.NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
    return (RxRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions downsample(
      @androidx.annotation.NonNull com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
    return (RxRequestOptions) super.downsample(downsampleStrategy);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions lock() {
    // Returns this object instead of casting the superclass result, since locking marks this
    // instance in place. Later setters then fail unless autoClone was set.
    super.lock();
    return this;
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions optionalCenterCrop() {
    return (RxRequestOptions) super.optionalCenterCrop();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions optionalCenterInside() {
    return (RxRequestOptions) super.optionalCenterInside();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions optionalFitCenter() {
    return (RxRequestOptions) super.optionalFitCenter();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions override(int width, int height) {
    // For example, override(64, 64) fixes the decoded size at 64 by 64 pixels for every request
    // that uses these options.
    return (RxRequestOptions) super.override(width, height);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions priority(@androidx.annotation.NonNull com.bumptech.glide.Priority priority) {
    return (RxRequestOptions) super.priority(priority);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public <Y> RxRequestOptions set(@androidx.annotation.NonNull com.bumptech.glide.load.Option<Y> option, @androidx.annotation.NonNull Y value) {
    return (RxRequestOptions) super.set(option, value);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions signature(@androidx.annotation.NonNull com.bumptech.glide.load.Key signature) {
    return (RxRequestOptions) super.signature(signature);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions sizeMultiplier(float sizeMultiplier) {
    return (RxRequestOptions) super.sizeMultiplier(sizeMultiplier);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions skipMemoryCache(boolean useAnimationPool) {
    return (RxRequestOptions) super.skipMemoryCache(useAnimationPool);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions transform(@androidx.annotation.NonNull com.bumptech.glide.load.Transformation<Bitmap> transformation) {
    return (RxRequestOptions) super.transform(transformation);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions useUnlimitedSourceGeneratorsPool(boolean useUnlimitedSourceGeneratorsPool) {
    return (RxRequestOptions) super.useUnlimitedSourceGeneratorsPool(useUnlimitedSourceGeneratorsPool);
  }
}
