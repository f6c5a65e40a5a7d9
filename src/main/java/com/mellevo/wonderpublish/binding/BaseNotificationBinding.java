/*
 * Holds typed handles on a notification row's image, swipe container, title and body views and the
 * NotificationModel it shows; the subclass supplies the views and reads mNotification on each
 * rebind.
 */
package com.mellevo.wonderpublish.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.android.wslibrary.models.NotificationModel;

public abstract class BaseNotificationBinding extends androidx.databinding.ViewDataBinding {
  public final AppCompatImageView notificationImageView;

  public final LinearLayout swipeLayout;

  public final TextView titleView;

  public final TextView bodyView;

  /**
   * May be null; NotificationBinding then clears the title, body and time texts.
   */
  protected NotificationModel mNotification;

  protected BaseNotificationBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView notificationImageView, LinearLayout swipeLayout, TextView titleView,
      TextView bodyView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.notificationImageView = notificationImageView;
    this.swipeLayout = swipeLayout;
    this.titleView = titleView;
    this.bodyView = bodyView;
  }
}
