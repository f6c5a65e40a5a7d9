/*
 * Binds a NotificationModel to a detail row: sender, sent time and message are copied into three
 * text views when the notification is set or the binding is invalidated. The sender view is held
 * only here as mboundView1, outside the base class fields. Setters and executeBindings share the
 * dirty flags under a lock on this binding, and a null notification blanks all three texts.
 */
package com.mellevo.wonderpublish.binding;

import android.view.View;

import com.android.wslibrary.models.NotificationModel;
import com.mellevo.winners.R;

public class NotificationDetailBinding extends BaseNotificationDetailBinding {
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts
      sIncludes = null;

  private static final android.util.SparseIntArray
      sViewsWithIds = new android.util.SparseIntArray();
  static {
    // The swipe layout, notification image and options image take id slots 4 to 6; slots 0 to 3
    // are the root and bound text views, found by tag.
    sViewsWithIds.put(R.id.swipeLayout, 4);
    sViewsWithIds.put(R.id.notificationImageView, 5);
    sViewsWithIds.put(R.id.optionsImageView, 6);
  }
  // views
  private final android.widget.FrameLayout mboundView0;
  /**
   * Sender view, kept here because the base class has no field for it.
   */
  private final android.widget.TextView mboundView1;

  public NotificationDetailBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
    // Seven slots, indices 0 to 6.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
  }
  private NotificationDetailBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (androidx.appcompat.widget.AppCompatImageView) bindings[5]
        , (android.widget.ImageView) bindings[6]
        , (android.widget.LinearLayout) bindings[4]
        , (android.widget.TextView) bindings[2]
        , (android.widget.TextView) bindings[3]
        );
    // The root, sender, sent time and message views have their tags cleared once mapped.
    this.mboundView0 = (android.widget.FrameLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.mboundView1 = (android.widget.TextView) bindings[1];
    this.mboundView1.setTag(null);
    this.sentTimeView.setTag(null);
    this.messageView.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  /**
   * Replaces the flags with 0x2, which passes the 0x3 check and forces all three texts to be
   * rewritten.
   */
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
   * Id 4 selects the notification; any other id returns false and sets nothing.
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
   * A null notification is accepted; the next rebind then clears sender, sent time and message.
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
    java.lang.String currentNotificationSender = null;
    java.lang.String currentNotificationMessage = null;
    java.lang.String currentNotificationSentTime = null;
    // Example: flags 0x1 with a non-null model read sender, message and sent time; flags 0 skip
    // both blocks and leave the views unchanged.
    if ((dirtyFlags & 0x3L) != 0) {

        // Three separate null checks have the same effect as one: each getter runs only for a
        // non-null model.
        if (Notification != null) {
            // read currentNotification.sender
            currentNotificationSender = Notification.getSender();
        }
        if (Notification != null) {
            // read currentNotification.message
            currentNotificationMessage = Notification.getMessage();
        }
        if (Notification != null) {
            // read currentNotification.sentTime
            currentNotificationSentTime = Notification.getSentTime();
        }
    }
    if ((dirtyFlags & 0x3L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, currentNotificationSender);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.sentTimeView, currentNotificationSentTime);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.messageView, currentNotificationMessage);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): Notification
      flag 1 (0x2L): null
    flag mapping end*/
}
