package com.teltarel.rxpharmacy.database;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * Request builder whose overrides only narrow return types to RxRequestBuilder so option chains
 * stay typed; it adds no behaviour of its own.
 */
public class RxRequestBuilder<TranscodeType> extends com.bumptech.glide.j<TranscodeType> implements Cloneable {
  /**
   * Package-private so instances come from RxRequestManager, which passes its own glide instance
   * and context.
   */
  RxRequestBuilder(@androidx.annotation.NonNull com.bumptech.glide.c_2 glide, @androidx.annotation.NonNull com.bumptech.glide.k requestManager,
                   @androidx.annotation.NonNull Class<TranscodeType> transcodeClass, @androidx.annotation.NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> f(@androidx.annotation.NonNull com.bumptech.glide.load.q.d.l downsampleStrategy) {
    return (RxRequestBuilder<TranscodeType>) super.f(downsampleStrategy);
  }

  /**
   * Delegates to p0, which may behave differently from c0; keep the two distinct when changing
   * listener handling.
   */
  @androidx.annotation.NonNull
  @CheckResult
  public RxRequestBuilder<TranscodeType> applyListener(com.bumptech.glide.r.e_2<TranscodeType> requestListener) {
    return (RxRequestBuilder<TranscodeType>) super.p0(requestListener);
  }

  @androidx.annotation.NonNull
  @Override
  @CheckResult
  public RxRequestBuilder<TranscodeType> q0(@Nullable File file) {
    // The file, model and string loaders ignore the superclass result and return this, relying on
    // the load mutating this builder.
    super.q0(file);
    return this;
  }

  @androidx.annotation.NonNull
  @Override
  @CheckResult
  public RxRequestBuilder<TranscodeType> r0(@Nullable Object model) {
    super.r0(model);
    return this;
  }

  @androidx.annotation.NonNull
  @Override
  @CheckResult
  public RxRequestBuilder<TranscodeType> s0(@Nullable String string) {
    super.s0(string);
    return this;
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> J() {
    return (RxRequestBuilder<TranscodeType>) super.J();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> K() {
    return (RxRequestBuilder<TranscodeType>) super.K();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> L() {
    return (RxRequestBuilder<TranscodeType>) super.L();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> O(int width, int height) {
    return (RxRequestBuilder<TranscodeType>) super.O(width, height);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> P(@androidx.annotation.NonNull com.bumptech.glide.g_2 priority) {
    return (RxRequestBuilder<TranscodeType>) super.P(priority);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public <Y> RxRequestBuilder<TranscodeType> T(@androidx.annotation.NonNull com.bumptech.glide.load.h<Y> option, @androidx.annotation.NonNull Y value) {
    return (RxRequestBuilder<TranscodeType>) super.T(option, value);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> U(@androidx.annotation.NonNull com.bumptech.glide.load.g_2 signature) {
    return (RxRequestBuilder<TranscodeType>) super.U(signature);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> V(float sizeMultiplier) {
    return (RxRequestBuilder<TranscodeType>) super.V(sizeMultiplier);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> W(boolean useAnimationPool) {
    return (RxRequestBuilder<TranscodeType>) super.W(useAnimationPool);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> X(@androidx.annotation.NonNull com.bumptech.glide.load.m<Bitmap> transformation) {
    return (RxRequestBuilder<TranscodeType>) super.X(transformation);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> b0(boolean useUnlimitedSourceGeneratorsPool) {
    return (RxRequestBuilder<TranscodeType>) super.b0(useUnlimitedSourceGeneratorsPool);
  }

  /**
   * Like the loaders, returns this rather than the superclass result.
   */
  @androidx.annotation.NonNull
  @Override
  @CheckResult
  public RxRequestBuilder<TranscodeType> c0(@androidx.annotation.NonNull com.bumptech.glide.r.e_2<TranscodeType> requestListener) {
    super.c0(requestListener);
    return this;
  }

  @androidx.annotation.NonNull
  @Override
  @CheckResult
  public RxRequestBuilder<TranscodeType> a(@androidx.annotation.NonNull com.bumptech.glide.r.a_2<?> requestOptions) {
    // Casts rely on the superclass returning this builder or a copy of the same runtime class.
    return (RxRequestBuilder<TranscodeType>) super.a(requestOptions);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> clone() {
    // Cloning keeps the subtype so a copied request can still be configured through this class.
    return (RxRequestBuilder<TranscodeType>) super.clone();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> d(@androidx.annotation.NonNull Class<?> resourceClass) {
    return (RxRequestBuilder<TranscodeType>) super.d(resourceClass);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestBuilder<TranscodeType> e(@androidx.annotation.NonNull com.bumptech.glide.load.o.j diskCacheStrategy) {
    return (RxRequestBuilder<TranscodeType>) super.e(diskCacheStrategy);
  }
}
