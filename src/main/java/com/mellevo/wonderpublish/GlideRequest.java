package com.mellevo.wonderpublish;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * {@link RequestBuilder} whose chained calls return {@code GlideRequest}.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
  /**
   * Package-private: GlideRequests.as is the only place shown that builds instances.
   */
  GlideRequest(Glide glide, RequestManager requestManager,
      Class<TranscodeType> transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * Every override below calls the base builder and narrows the result to GlideRequest so chained
   * calls keep this type.
   */
  @Override
  public GlideRequest<TranscodeType> r0(RequestListener<TranscodeType> listener) {
    return (GlideRequest<TranscodeType>) super.r0(listener);
  }

  @Override
  public GlideRequest<TranscodeType> apply(BaseRequestOptions<?> options) {
    return (GlideRequest<TranscodeType>) super.apply(options);
  }

  @Override
  public GlideRequest<TranscodeType> c() {
    return (GlideRequest<TranscodeType>) super.c();
  }

  @Override
  public GlideRequest<TranscodeType> clone() {
    return (GlideRequest<TranscodeType>) super.clone();
  }

  @Override
  public GlideRequest<TranscodeType> decode(Class<?> resourceClass) {
    return (GlideRequest<TranscodeType>) super.decode(resourceClass);
  }

  @Override
  public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
    return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
  }

  @Override
  public GlideRequest<TranscodeType> downsample(DownsampleStrategy strategy) {
    return (GlideRequest<TranscodeType>) super.downsample(strategy);
  }

  @Override
  public GlideRequest<TranscodeType> k(int value) {
    return (GlideRequest<TranscodeType>) super.k(value);
  }

  @Override
  public GlideRequest<TranscodeType> E0(RequestListener<TranscodeType> listener) {
    return (GlideRequest<TranscodeType>) super.E0(listener);
  }

  /**
   * The load overloads also only narrow the type; what they load is up to RequestBuilder.
   */
  @Override
  public GlideRequest<TranscodeType> load(Uri uri) {
    return (GlideRequest<TranscodeType>) super.load(uri);
  }

  @Override
  public GlideRequest<TranscodeType> load(Integer resourceId) {
    return (GlideRequest<TranscodeType>) super.load(resourceId);
  }

  /**
   * H0 takes any Object model and returns the typed builder as well.
   */
  @Override
  public GlideRequest<TranscodeType> H0(Object model) {
    return (GlideRequest<TranscodeType>) super.H0(model);
  }

  @Override
  public GlideRequest<TranscodeType> load(String string) {
    return (GlideRequest<TranscodeType>) super.load(string);
  }

  @Override
  public GlideRequest<TranscodeType> V() {
    return (GlideRequest<TranscodeType>) super.V();
  }

  @Override
  public GlideRequest<TranscodeType> W() {
    return (GlideRequest<TranscodeType>) super.W();
  }

  @Override
  public GlideRequest<TranscodeType> X() {
    return (GlideRequest<TranscodeType>) super.X();
  }

  @Override
  public GlideRequest<TranscodeType> override(int width, int height) {
    return (GlideRequest<TranscodeType>) super.override(width, height);
  }

  @Override
  public GlideRequest<TranscodeType> b0(int value) {
    return (GlideRequest<TranscodeType>) super.b0(value);
  }

  @Override
  public GlideRequest<TranscodeType> priority(Priority priority) {
    return (GlideRequest<TranscodeType>) super.priority(priority);
  }

  /**
   * Typed option setter: the value type Y must match the Option's type.
   */
  @Override
  public <Y> GlideRequest<TranscodeType> set(Option<Y> option, Y y) {
    return (GlideRequest<TranscodeType>) super.set(option, y);
  }

  @Override
  public GlideRequest<TranscodeType> i0(com.bumptech.glide.load.c_2 value) {
    return (GlideRequest<TranscodeType>) super.i0(value);
  }

  @Override
  public GlideRequest<TranscodeType> j0(float value) {
    return (GlideRequest<TranscodeType>) super.j0(value);
  }

  @Override
  public GlideRequest<TranscodeType> k0(boolean flag) {
    return (GlideRequest<TranscodeType>) super.k0(flag);
  }

  /**
   * N0 and l0 are narrowed like the rest; their values go to the base class unchanged.
   */
  @Override
  public GlideRequest<TranscodeType> N0(float value) {
    return (GlideRequest<TranscodeType>) super.N0(value);
  }

  @Override
  public GlideRequest<TranscodeType> l0(int value) {
    return (GlideRequest<TranscodeType>) super.l0(value);
  }

  @Override
  public GlideRequest<TranscodeType> m0(Transformation<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>) super.m0(transformation);
  }

  /**
   * Transition options must accept the transcode type or a supertype of it.
   */
  @Override
  public GlideRequest<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> options) {
    return (GlideRequest<TranscodeType>) super.transition(options);
  }

  @Override
  public GlideRequest<TranscodeType> q0(boolean flag) {
    return (GlideRequest<TranscodeType>) super.q0(flag);
  }
}
