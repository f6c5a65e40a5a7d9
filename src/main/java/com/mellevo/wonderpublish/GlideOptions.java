/*
 * Subclass of Glide's RequestOptions whose overrides return GlideOptions, so a chain such as new
 * GlideOptions().centerCrop().override(200) stays typed without casts at the call site. Every
 * override passes its arguments to super unchanged and casts the result, which relies on the base
 * returning this object or a copy of it. GlideRequests wraps any plain RequestOptions in one of
 * these through apply.
 */
package com.mellevo.wonderpublish;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * {@link RequestOptions} whose chained calls return {@code GlideOptions}.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
  @Override
  public GlideOptions diskCacheStrategy(DiskCacheStrategy strategy) {
    return (GlideOptions) super.diskCacheStrategy(strategy);
  }

  @Override
  public GlideOptions downsample(DownsampleStrategy strategy) {
    return (GlideOptions) super.downsample(strategy);
  }

  @Override
  public GlideOptions error(int value) {
    return (GlideOptions) super.error(value);
  }

  @Override
  public GlideOptions lock() {
    // After lock, the base class rejects further changes to this object. Use clone to get an
    // editable copy.
    return (GlideOptions) super.lock();
  }

  @Override
  public GlideOptions optionalCenterCrop() {
    // Unlike centerCrop, the optional form skips resource types that have no matching
    // transformation instead of failing.
    return (GlideOptions) super.optionalCenterCrop();
  }

  @Override
  public GlideOptions optionalCenterInside() {
    return (GlideOptions) super.optionalCenterInside();
  }

  @Override
  public GlideOptions optionalCircleCrop() {
    return (GlideOptions) super.optionalCircleCrop();
  }

  @Override
  public GlideOptions override(int width, int height) {
    return (GlideOptions) super.override(width, height);
  }

  /**
   * One value sets both target width and height, so override(200) asks for 200 by 200.
   */
  @Override
  public GlideOptions override(int value) {
    return (GlideOptions) super.override(value);
  }

  @Override
  public GlideOptions priority(Priority priority) {
    return (GlideOptions) super.priority(priority);
  }

  @Override
  public <Y> GlideOptions set(Option<Y> option, Y value) {
    return (GlideOptions) super.set(option, value);
  }

  /**
   * Same narrowing for the setter that takes a Key.
   */
  @Override
  public GlideOptions signature(com.bumptech.glide.load.Key value) {
    return (GlideOptions) super.signature(value);
  }

  @Override
  public GlideOptions sizeMultiplier(float value) {
    // The base accepts a multiplier between 0 and 1. For example, 0.5 loads at half the target
    // size in each dimension.
    return (GlideOptions) super.sizeMultiplier(value);
  }

  @Override
  public GlideOptions skipMemoryCache(boolean flag) {
    return (GlideOptions) super.skipMemoryCache(flag);
  }

  @Override
  public GlideOptions transform(Transformation<Bitmap> transformation) {
    return (GlideOptions) super.transform(transformation);
  }

  @Override
  public GlideOptions useAnimationPool(boolean flag) {
    return (GlideOptions) super.useAnimationPool(flag);
  }

  @Override
  public GlideOptions apply(BaseRequestOptions<?> options) {
    // Copies the settings from the given options onto this object. GlideRequests uses this to turn
    // a plain RequestOptions into GlideOptions.
    return (GlideOptions) super.apply(options);
  }

  @Override
  public GlideOptions centerCrop() {
    return (GlideOptions) super.centerCrop();
  }

  @Override
  public GlideOptions centerInside() {
    return (GlideOptions) super.centerInside();
  }

  @Override
  public GlideOptions circleCrop() {
    return (GlideOptions) super.circleCrop();
  }

  @Override
  public GlideOptions clone() {
    return (GlideOptions) super.clone();
  }

  @Override
  public GlideOptions decode(Class<?> resourceClass) {
    return (GlideOptions) super.decode(resourceClass);
  }
}
