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
  /**
   * Each override only narrows the return type so chained calls keep GlideOptions without a cast.
   */
  @Override
  public GlideOptions diskCacheStrategy(DiskCacheStrategy strategy) {
    return (GlideOptions) super.diskCacheStrategy(strategy);
  }

  @Override
  public GlideOptions downsample(DownsampleStrategy strategy) {
    return (GlideOptions) super.downsample(strategy);
  }

  @Override
  public GlideOptions k(int value) {
    return (GlideOptions) super.k(value);
  }

  @Override
  public GlideOptions R() {
    return (GlideOptions) super.R();
  }

  @Override
  public GlideOptions V() {
    return (GlideOptions) super.V();
  }

  @Override
  public GlideOptions W() {
    return (GlideOptions) super.W();
  }

  @Override
  public GlideOptions X() {
    return (GlideOptions) super.X();
  }

  @Override
  public GlideOptions override(int width, int height) {
    return (GlideOptions) super.override(width, height);
  }

  @Override
  public GlideOptions b0(int value) {
    return (GlideOptions) super.b0(value);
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
   * Same narrowing for the setter that takes c_2.
   */
  @Override
  public GlideOptions i0(com.bumptech.glide.load.c_2 value) {
    return (GlideOptions) super.i0(value);
  }

  @Override
  public GlideOptions j0(float value) {
    return (GlideOptions) super.j0(value);
  }

  @Override
  public GlideOptions k0(boolean flag) {
    return (GlideOptions) super.k0(flag);
  }

  @Override
  public GlideOptions m0(Transformation<Bitmap> transformation) {
    return (GlideOptions) super.m0(transformation);
  }

  @Override
  public GlideOptions q0(boolean flag) {
    return (GlideOptions) super.q0(flag);
  }

  @Override
  public GlideOptions apply(BaseRequestOptions<?> options) {
    return (GlideOptions) super.apply(options);
  }

  @Override
  public GlideOptions b() {
    return (GlideOptions) super.b();
  }

  @Override
  public GlideOptions c() {
    return (GlideOptions) super.c();
  }

  @Override
  public GlideOptions d() {
    return (GlideOptions) super.d();
  }

  /**
   * Copies are GlideOptions too, so a copy keeps the typed chaining.
   */
  @Override
  public GlideOptions clone() {
    return (GlideOptions) super.clone();
  }

  @Override
  public GlideOptions decode(Class<?> resourceClass) {
    return (GlideOptions) super.decode(resourceClass);
  }
}
