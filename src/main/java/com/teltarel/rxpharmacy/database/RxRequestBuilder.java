/*
 * A Glide request builder whose chained option calls return RxRequestBuilder instead of the base
 * type, so a builder from RxRequestManager keeps the subclass through a whole chain. Each override
 * forwards to the Glide superclass and casts the result. The cast holds because the superclass
 * returns either this builder or a clone of it, and a clone keeps the runtime class. Instances are
 * made by RxRequestManager.as, which passes itself as the request manager.
 */
package com.teltarel.rxpharmacy.database;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.Nullable;

import java.io.File;

public class RxRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {
  /**
   * Package-private, so builders are created from this package; in the shown code that is
   * RxRequestManager.as.
   */
  RxRequestBuilder(@androidx.annotation.NonNull com.bumptech.glide.Glide glide, @androidx.annotation.NonNull com.bumptech.glide.RequestManager requestManager,
                   @androidx.annotation.NonNull Class<TranscodeType> transcodeClass, @androidx.annotation.NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> downsample(@androidx.annotation.NonNull com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
    return (RxRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
  }

  /**
   * Delegates to listener, which may behave differently from addListener; keep the two distinct when changing
   * listener handling.
   */
  @androidx.annotation.NonNull
  @CheckResult
  public RxRequestBuilder<TranscodeType> applyListener(com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
    return (RxRequestBuilder<TranscodeType>) super.listener(requestListener);
  }

  @androidx.annotation.NonNull
  @Override
  @CheckResult
  public RxRequestBuilder<TranscodeType> load(@Nullable File file) {
    // The file, model and string loaders return the superclass result, which may be a copy of
    // this builder when auto-clone is enabled.
    return (RxRequestBuilder<TranscodeType>) super.load(file);
  }

  @androidx.annotation.NonNull
  @Override
  @CheckResult
  public RxRequestBuilder<TranscodeType> load(@Nullable Object model) {
    return (RxRequestBuilder<TranscodeType>) super.load(model);
  }

  @androidx.annotation.NonNull
  @Override
  @CheckResult
  public RxRequestBuilder<TranscodeType> load(@Nullable String string) {
    return (RxRequestBuilder<TranscodeType>) super.load(string);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> optionalCenterCrop() {
    // The optional transforms apply only to resources that can be transformed and leave other
    // resources as loaded, unlike their non-optional forms.
    return (RxRequestBuilder<TranscodeType>) super.optionalCenterCrop();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> optionalCenterInside() {
    return (RxRequestBuilder<TranscodeType>) super.optionalCenterInside();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> optionalFitCenter() {
    return (RxRequestBuilder<TranscodeType>) super.optionalFitCenter();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> override(int width, int height) {
    // Width and height go unchanged to Glide; for example, override(200, 100) asks for a 200 by
    // 100 pixel target instead of the view's size.
    return (RxRequestBuilder<TranscodeType>) super.override(width, height);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> priority(@androidx.annotation.NonNull com.bumptech.glide.Priority priority) {
    return (RxRequestBuilder<TranscodeType>) super.priority(priority);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public <Y> RxRequestBuilder<TranscodeType> set(@androidx.annotation.NonNull com.bumptech.glide.load.Option<Y> option, @androidx.annotation.NonNull Y value) {
    // The type parameter Y ties the value to the option, so a mismatched option and value pair
    // fails to compile.
    return (RxRequestBuilder<TranscodeType>) super.set(option, value);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> signature(@androidx.annotation.NonNull com.bumptech.glide.load.Key signature) {
    // The key becomes part of the cache key, so changing it makes Glide treat the same model as a
    // new resource.
    return (RxRequestBuilder<TranscodeType>) super.signature(signature);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
    // Glide scales the target size by the multiplier: 0.5 on a 200 by 100 target loads about 100
    // by 50.
    return (RxRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> skipMemoryCache(boolean useAnimationPool) {
    // The boolean is forwarded as is; true makes this request bypass the memory cache.
    return (RxRequestBuilder<TranscodeType>) super.skipMemoryCache(useAnimationPool);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> transform(@androidx.annotation.NonNull com.bumptech.glide.load.Transformation<Bitmap> transformation) {
    return (RxRequestBuilder<TranscodeType>) super.transform(transformation);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean useUnlimitedSourceGeneratorsPool) {
    return (RxRequestBuilder<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(useUnlimitedSourceGeneratorsPool);
  }

  /**
   * Like the loaders, returns the superclass result, which may be a copy of this builder.
   */
  @androidx.annotation.NonNull
  @Override
  @CheckResult
  public RxRequestBuilder<TranscodeType> addListener(@androidx.annotation.NonNull com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
    return (RxRequestBuilder<TranscodeType>) super.addListener(requestListener);
  }

  @androidx.annotation.NonNull
  @Override
  @CheckResult
  public RxRequestBuilder<TranscodeType> apply(@androidx.annotation.NonNull com.bumptech.glide.request.BaseRequestOptions<?> requestOptions) {
    // The given options are merged over this builder's options, and any BaseRequestOptions
    // subclass is accepted, including plain RequestOptions.
    return (RxRequestBuilder<TranscodeType>) super.apply(requestOptions);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> clone() {
    // Object.clone keeps the runtime class, so the copy is an RxRequestBuilder and the cast cannot
    // fail.
    return (RxRequestBuilder<TranscodeType>) super.clone();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> decode(@androidx.annotation.NonNull Class<?> resourceClass) {
    return (RxRequestBuilder<TranscodeType>) super.decode(resourceClass);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> diskCacheStrategy(@androidx.annotation.NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
    return (RxRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
  }
}
