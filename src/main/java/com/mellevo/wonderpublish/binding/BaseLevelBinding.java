/*
 * Holds typed handles on a level row's image and text views and the level string to display; the
 * subclass supplies the views and sets the string before rebinding.
 */
package com.mellevo.wonderpublish.binding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

public abstract class BaseLevelBinding extends androidx.databinding.ViewDataBinding {
  public final AppCompatImageView levelImageView;

  public final TextView levelTextView;

  /**
   * Text shown in levelTextView; null is allowed.
   */
  protected String mLevelText;

  protected BaseLevelBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView levelImageView, TextView levelTextView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.levelImageView = levelImageView;
    this.levelTextView = levelTextView;
  }
}
