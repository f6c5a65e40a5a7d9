/*
 * Holds typed handles on a notification detail row's views and the NotificationModel it shows; the
 * subclass supplies the views, and mNotification is the only state it changes afterwards.
 */
package com.mellevo.wonderpublish.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.android.wslibrary.models.NotificationModel;

public abstract class BaseNotificationDetailBinding extends androidx.databinding.ViewDataBinding {
  public final AppCompatImageView notificationImageView;

  public final ImageView optionsImageView;

  public final LinearLayout swipeLayout;

  /**
   * NotificationDetailBinding writes the sent time here; the sender goes to a view this class does
   * not expose.
   */
  public final TextView sentTimeView;

  public final TextView messageView;

  /**
   * May be null, which clears the sender, sent time and message texts on the next rebind.
   */
  protected NotificationModel mNotification;

  protected BaseNotificationDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView notificationImageView, ImageView optionsImageView, LinearLayout swipeLayout,
      TextView sentTimeView, TextView messageView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.notificationImageView = notificationImageView;
    this.optionsImageView = optionsImageView;
    this.swipeLayout = swipeLayout;
    this.sentTimeView = sentTimeView;
    this.messageView = messageView;
  }
}
