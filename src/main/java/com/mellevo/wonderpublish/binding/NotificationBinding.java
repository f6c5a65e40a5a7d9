/*
 * Binds a NotificationModel to a notification row: title, body and time are copied into three text
 * views whenever the notification is set or the binding is invalidated. The time view is held only
 * here as mboundView3, since the base class exposes title and body but not time. Dirty flags are
 * read and cleared under a lock on this binding before any model getter is called.
 */
package com.mellevo.wonderpublish.binding;

import android.view.View;

import com.android.wslibrary.models.NotificationModel;
import com.mellevo.winners.R;

public class NotificationBinding extends BaseNotificationBinding {
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts
      sIncludes = null;

  private static final android.util.SparseIntArray
      sViewsWithIds = new android.util.SparseIntArray();
  static {
    // The swipe layout and image take slots 4 and 5 by id; slots 0 to 3 are the root and text
    // views, found by tag.
    sViewsWithIds.put(R.id.swipeLayout, 4);
    sViewsWithIds.put(R.id.notificationImageView, 5);
  }
  // views
  private final android.widget.FrameLayout mboundView0;
  /**
   * Time view; not reachable through the base class.
   */
  private final android.widget.TextView mboundView3;

  public NotificationBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
    // Six slots, indices 0 to 5.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private NotificationBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (androidx.appcompat.widget.AppCompatImageView) bindings[5]
        , (android.widget.LinearLayout) bindings[4]
        , (android.widget.TextView) bindings[1]
        , (android.widget.TextView) bindings[2]
        );
    // The root and the time view are kept locally and, like title and body, have their tags
    // cleared after mapping.
    this.mboundView0 = (android.widget.FrameLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.mboundView3 = (android.widget.TextView) bindings[3];
    this.mboundView3.setTag(null);
    this.titleView.setTag(null);
    this.bodyView.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Id 4 is the notification, the same id NotificationDetailBinding uses; other ids return false.
   */
  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
    if (4 == variableId) {
      setNotification((NotificationModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  /**
   * Stores the value, marks bit 0x1, notifies observers, then requests the rebind that reads the
   * new value.
   */
  public void setNotification(NotificationModel Notification) {
    this.mNotification = Notification;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(4);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields: a field change never needs a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    NotificationModel Notification = this.mNotification;
    java.lang.String currentNotificationTitle = null;
    java.lang.String currentNotificationBody = null;
    java.lang.String currentNotificationTime = null;

    // Getters run only when a dirty bit is set and the model is non-null; otherwise all three
    // strings stay null and the views are blanked.
    if ((dirtyFlags & 0x3L) != 0) {

      if (Notification != null) {
        currentNotificationTitle = Notification.getTitle();
        currentNotificationBody = Notification.getBody();
        currentNotificationTime = Notification.getTime();
      }
    }
    if ((dirtyFlags & 0x3L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, currentNotificationTime);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, currentNotificationTitle);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.bodyView, currentNotificationBody);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): Notification
      flag 1 (0x2L): null
    flag mapping end*/
}
