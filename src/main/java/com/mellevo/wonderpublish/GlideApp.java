package com.mellevo.wonderpublish;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Entry point that hands out the app's typed {@link GlideRequests}.
 */
public final class GlideApp {
  /**
   * Casts the manager to GlideRequests, which holds only if the generated module supplies that
   * factory.
   */
  public static GlideRequests with(Context context) {
    return (GlideRequests) Glide.with(context);
  }
}
