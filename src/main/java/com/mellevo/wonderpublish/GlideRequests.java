package com.mellevo.wonderpublish;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * {@link RequestManager} that hands out {@link GlideRequest} builders.
 */
public class GlideRequests extends RequestManager {
  /**
   * Built by the generated Glide module; the lifecycle scopes when its requests start and stop.
   */
  public GlideRequests(
      Glide glide,
      Lifecycle lifecycle,
      RequestManagerTreeNode treeNode,
      Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  public GlideRequest<Drawable> load(String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }

  // Plain RequestOptions are wrapped so the stored options are always GlideOptions.
  @Override
  protected void setRequestOptions(RequestOptions requestOptions) {
    // GlideOptions are stored as they are, without another wrap.
    if (requestOptions instanceof GlideOptions) {
      super.setRequestOptions(requestOptions);
    } else {
      // Copies the plain options into a new GlideOptions, so the caller's object is never stored.
      super.setRequestOptions(new GlideOptions().apply(requestOptions));
    }
  }

  @Override
  public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass
  ) {
    // glide and context are fields of the base manager passed on to the typed builder; every typed load goes
    // through here.
    return new GlideRequest<>(glide, /*requestManager=*/ this, resourceClass, context);
  }

  @Override
  public GlideRequest<Bitmap> asBitmap() {
    // asBitmap and asDrawable give Bitmap and Drawable builders; they go through as, so the cast holds.
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @Override
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @Override
  public GlideRequest<Drawable> load(Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  @Override
  public GlideRequest<Drawable> load(Integer id) {
    return (GlideRequest<Drawable>) super.load(id);
  }

  /**
   * Loads any model object as a Drawable request.
   */
  @Override
  public GlideRequest<Drawable> load(Object model) {
    return (GlideRequest<Drawable>) super.load(model);
  }
}
