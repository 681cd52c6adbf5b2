package com.teltarel.rxpharmacy.database;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;

/**
 * Request options whose chained calls return this type.
 */
public final class RxRequestOptions extends com.bumptech.glide.r.f_2 implements Cloneable {
  /**
   * Each override only narrows the return type to RxRequestOptions so chained calls keep this
   * type; behaviour stays in the superclass.
   */
  @Override
  @androidx.annotation.NonNull
  @CheckResult
  public RxRequestOptions a(@androidx.annotation.NonNull com.bumptech.glide.r.a_2<?> options) {
    // The cast holds because the superclass returns the same instance it was called on.
    return (RxRequestOptions) super.a(options);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions b() {
    return (RxRequestOptions) super.b();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions clone() {
    // The clone is cast back so copies stay RxRequestOptions and keep the narrowed chain.
    return (RxRequestOptions) super.clone();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions d(
      @androidx.annotation.NonNull Class<?> resourceClass) {
    return (RxRequestOptions) super.d(resourceClass);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions e(
      @androidx.annotation.NonNull com.bumptech.glide.load.o.j diskCacheStrategy) {
    return (RxRequestOptions) super.e(diskCacheStrategy);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions f(
      @androidx.annotation.NonNull com.bumptech.glide.load.q.d.l downsampleStrategy) {
    return (RxRequestOptions) super.f(downsampleStrategy);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions I() {
    // The superclass result is dropped and this is returned, which again relies on the call
    // mutating and returning the same instance.
    super.I();
    return this;
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions J() {
    return (RxRequestOptions) super.J();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions K() {
    return (RxRequestOptions) super.K();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions L() {
    return (RxRequestOptions) super.L();
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions O(int width, int height) {
    return (RxRequestOptions) super.O(width, height);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions P(@androidx.annotation.NonNull com.bumptech.glide.g_2 priority) {
    return (RxRequestOptions) super.P(priority);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public <Y> RxRequestOptions T(@androidx.annotation.NonNull com.bumptech.glide.load.h<Y> option, @androidx.annotation.NonNull Y value) {
    return (RxRequestOptions) super.T(option, value);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions U(@androidx.annotation.NonNull com.bumptech.glide.load.g_2 signature) {
    return (RxRequestOptions) super.U(signature);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions V(float sizeMultiplier) {
    return (RxRequestOptions) super.V(sizeMultiplier);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions W(boolean useAnimationPool) {
    return (RxRequestOptions) super.W(useAnimationPool);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions X(@androidx.annotation.NonNull com.bumptech.glide.load.m<Bitmap> transformation) {
    return (RxRequestOptions) super.X(transformation);
  }

  @androidx.annotation.NonNull
  @CheckResult
  @Override
  public RxRequestOptions b0(boolean useUnlimitedSourceGeneratorsPool) {
    return (RxRequestOptions) super.b0(useUnlimitedSourceGeneratorsPool);
  }
}
