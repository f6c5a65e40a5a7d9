/*
 * Binds a VideoItem to a download list row. The constructor maps the row's 28 views into slots,
 * passes them to the base class, clears the tags of the seven data views and requests a first
 * bind. setDownloadItem stores the item, sets dirty bit 0x1 and requests a rebind. executeBindings
 * then copies description, title, progress text, progress, video name and video URL into their
 * views. Both steps synchronize on the binding around the dirty flags.
 */
package com.mellevo.wonderpublish.binding;

import android.view.View;

import com.mellevo.winners.R;

public class DownloadItemBinding extends BaseDownloadItemBinding {
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts
      sIncludes = null;

  /**
   * Only views without data carry ids here, at slots 7 to 27; slots 0 to 6 are the bound views,
   * found by their layout tags.
   */
  private static final android.util.SparseIntArray
      sViewsWithIds = new android.util.SparseIntArray();
  static {
    sViewsWithIds.put(R.id.downloadCardView, 7);
    sViewsWithIds.put(R.id.videolayout, 8);
    sViewsWithIds.put(R.id.videothumbnaillayout, 9);
    sViewsWithIds.put(R.id.videolinkthumbnail, 10);
    sViewsWithIds.put(R.id.bottomLine, 11);
    sViewsWithIds.put(R.id.bookDetails, 12);
    sViewsWithIds.put(R.id.courseTitleLayout, 13);
    sViewsWithIds.put(R.id.booktitle, 14);
    sViewsWithIds.put(R.id.chapterTitleLayout, 15);
    sViewsWithIds.put(R.id.chapterlabel, 16);
    sViewsWithIds.put(R.id.optionslayout, 17);
    sViewsWithIds.put(R.id.deleteCheckbox, 18);
    sViewsWithIds.put(R.id.cancelHolder, 19);
    sViewsWithIds.put(R.id.cancel_progress_layout, 20);
    sViewsWithIds.put(R.id.optionCancelImgView, 21);
    sViewsWithIds.put(R.id.pauseLayout, 22);
    sViewsWithIds.put(R.id.optionPauseImgView, 23);
    sViewsWithIds.put(R.id.pauseTextView, 24);
    sViewsWithIds.put(R.id.startDownloadLayout, 25);
    sViewsWithIds.put(R.id.optionStartImgView, 26);
    sViewsWithIds.put(R.id.downloadTextView, 27);
  }

  /**
   * 28 slots cover indices 0 to 27.
   */
  public DownloadItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 28, sIncludes, sViewsWithIds));
  }
  /**
   * Casts follow the base constructor's parameter order; slot 0 is the root RelativeLayout, so
   * rootLayout is the row itself.
   */
  private DownloadItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.widget.RelativeLayout) bindings[12]
        , (android.widget.TextView) bindings[14]
        , (android.view.View) bindings[11]
        , (android.widget.LinearLayout) bindings[19]
        , (android.widget.RelativeLayout) bindings[20]
        , (android.widget.LinearLayout) bindings[15]
        , (android.widget.TextView) bindings[16]
        , (android.widget.TextView) bindings[3]
        , (android.widget.LinearLayout) bindings[13]
        , (android.widget.TextView) bindings[2]
        , (androidx.appcompat.widget.AppCompatCheckBox) bindings[18]
        , (androidx.cardview.widget.CardView) bindings[7]
        , (android.widget.TextView) bindings[27]
        , (android.widget.TextView) bindings[4]
        , (android.widget.ProgressBar) bindings[5]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[21]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[23]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[26]
        , (android.widget.RelativeLayout) bindings[17]
        , (android.widget.RelativeLayout) bindings[22]
        , (android.widget.TextView) bindings[24]
        , (android.widget.TextView) bindings[6]
        , (android.widget.RelativeLayout) bindings[25]
        , (android.widget.RelativeLayout) bindings[0]
        , (android.widget.LinearLayout) bindings[8]
        , (android.widget.ImageView) bindings[10]
        , (android.widget.TextView) bindings[1]
        , (android.widget.RelativeLayout) bindings[9]
        );
    // Each view that receives item data has its lookup tag cleared; the root gets this binding as
    // its tag through setRootTag.
    this.authorView.setTag(null);
    this.progressLabelView.setTag(null);
    this.statusView.setTag(null);
    this.downloadProgressBar.setTag(null);
    this.subtitleView.setTag(null);
    this.rootLayout.setTag(null);
    this.sizeView.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  /**
   * Sets exactly the 0x2 bit, dropping any pending 0x1; either bit passes the 0x3 test in
   * executeBindings, so the result is a full rewrite.
   */
  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  /**
   * True while any dirty bit is set, read under the same lock the setters use.
   */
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
   * Id 3 is the download item; other ids leave everything unchanged and report false.
   */
  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
    if (3 == variableId) {
      setDownloadItem((com.android.wslibrary.models.VideoItem) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  /**
   * Setting the field before the dirty bit means the rebind that follows reads the new item;
   * notifyPropertyChanged(3) tells observers of this binding that the variable changed.
   */
  public void setDownloadItem(com.android.wslibrary.models.VideoItem DownloadItem) {
    this.mDownloadItem = DownloadItem;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(3);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields: a field change never needs a rebind.
    return false;
  }

  /**
   * Example: after setDownloadItem(item) the flags are 0x1, and 0x1 & 0x3 is nonzero, so all six
   * values are read from item and written; a later pass with flags 0 writes nothing.
   */
  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    com.android.wslibrary.models.VideoItem DownloadItem = this.mDownloadItem;
    java.lang.String currentDownloadItemTitle = null;
    // Stays 0 when no item is set, so a cleared row shows an empty progress bar.
    int currentDownloadItemProgress = 0;
    java.lang.String currentDownloadItemProgressText = null;
    java.lang.String currentDownloadItemVideoName = null;
    java.lang.String currentDownloadItemDescription = null;
    boolean JavaDataBindingComponentNullcurrentDownloadItem = false;
    java.lang.String currentDownloadItemVideoUrl = null;

    JavaDataBindingComponentNullcurrentDownloadItem = (DownloadItem) != (null);
    if ((dirtyFlags & 0x3L) != 0) {

      if (JavaDataBindingComponentNullcurrentDownloadItem) {
        currentDownloadItemTitle = DownloadItem.getTitle();
        currentDownloadItemVideoName = DownloadItem.getVideoName();
        currentDownloadItemVideoUrl = DownloadItem.getVideoUrl();
        currentDownloadItemProgressText = DownloadItem.getProgressText();
        currentDownloadItemDescription = DownloadItem.getDescription();
        currentDownloadItemProgress = DownloadItem.getProgress();
      }
    }
    if ((dirtyFlags & 0x3L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.authorView, currentDownloadItemDescription);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.progressLabelView, currentDownloadItemTitle);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.statusView, currentDownloadItemProgressText);
      // Progress goes straight to ProgressBar.setProgress, which limits the value to the bar's own
      // range.
      this.downloadProgressBar.setProgress(currentDownloadItemProgress);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleView, currentDownloadItemVideoName);
      // sizeView receives the video URL, just as authorView above receives the description.
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.sizeView, currentDownloadItemVideoUrl);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): DownloadItem
      flag 1 (0x2L): null
    flag mapping end*/
}
