/*
 * Gives a download list row typed, public handles on its many views and a slot for the VideoItem
 * it describes. A subclass finds the views and hands them to the constructor, which stores each
 * one once in a final field. mDownloadItem is the only mutable state, and the subclass reads it
 * when it rebinds. The field comments below note which item value each bound view receives in
 * DownloadItemBinding.
 */
package com.mellevo.wonderpublish.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

public abstract class BaseDownloadItemBinding extends androidx.databinding.ViewDataBinding {
  public final RelativeLayout bookDetailsLayout;

  /**
   * DownloadItemBinding does not fill this view from the item; only the views noted below receive
   * item data.
   */
  public final TextView bookTitleView;

  public final View bottomLineView;

  public final LinearLayout cancelHolderLayout;

  public final RelativeLayout cancelProgressLayout;

  public final LinearLayout chapterTitleLayout;

  public final TextView chapterLabelView;

  /**
   * DownloadItemBinding writes the item's description here.
   */
  public final TextView authorView;

  public final LinearLayout courseTitleLayout;

  /**
   * DownloadItemBinding writes the item's title here.
   */
  public final TextView progressLabelView;

  public final AppCompatCheckBox deleteCheckbox;

  public final CardView downloadCardView;

  public final TextView downloadTextView;

  /**
   * Receives the item's progress text.
   */
  public final TextView statusView;

  /**
   * Receives the item's integer progress, or 0 when no item is set.
   */
  public final ProgressBar downloadProgressBar;

  public final AppCompatImageView optionCancelImage;

  public final AppCompatImageView optionPauseImage;

  public final AppCompatImageView optionStartImage;

  public final RelativeLayout optionsLayout;

  public final RelativeLayout pauseLayout;

  public final TextView pauseTextView;

  /**
   * Receives the item's video name.
   */
  public final TextView subtitleView;

  public final RelativeLayout startDownloadLayout;

  /**
   * Root view of the row in DownloadItemBinding, taken from binding slot 0.
   */
  public final RelativeLayout rootLayout;

  public final LinearLayout videoLayout;

  public final ImageView videoLinkThumbnail;

  /**
   * Receives the item's video URL.
   */
  public final TextView sizeView;

  public final RelativeLayout videoThumbnailLayout;

  /**
   * Item read on each rebind; null makes DownloadItemBinding blank the bound texts and set the
   * progress bar to 0.
   */
  protected com.android.wslibrary.models.VideoItem mDownloadItem;

  /**
   * Arguments are assigned by position to same-named fields. The list has 28 views, matching the
   * 28 binding slots DownloadItemBinding maps, and swapping two arguments of the same type would
   * compile and mis-wire the row.
   */
  protected BaseDownloadItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout bookDetailsLayout, TextView bookTitleView, View bottomLineView,
      LinearLayout cancelHolderLayout, RelativeLayout cancelProgressLayout,
      LinearLayout chapterTitleLayout, TextView chapterLabelView, TextView authorView,
      LinearLayout courseTitleLayout, TextView progressLabelView, AppCompatCheckBox deleteCheckbox,
      CardView downloadCardView, TextView downloadTextView, TextView statusView,
      ProgressBar downloadProgressBar, AppCompatImageView optionCancelImage,
      AppCompatImageView optionPauseImage, AppCompatImageView optionStartImage,
      RelativeLayout optionsLayout, RelativeLayout pauseLayout, TextView pauseTextView,
      TextView subtitleView, RelativeLayout startDownloadLayout, RelativeLayout rootLayout,
      LinearLayout videoLayout, ImageView videoLinkThumbnail, TextView sizeView,
      RelativeLayout videoThumbnailLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bookDetailsLayout = bookDetailsLayout;
    this.bookTitleView = bookTitleView;
    this.bottomLineView = bottomLineView;
    this.cancelHolderLayout = cancelHolderLayout;
    this.cancelProgressLayout = cancelProgressLayout;
    this.chapterTitleLayout = chapterTitleLayout;
    this.chapterLabelView = chapterLabelView;
    this.authorView = authorView;
    this.courseTitleLayout = courseTitleLayout;
    this.progressLabelView = progressLabelView;
    this.deleteCheckbox = deleteCheckbox;
    this.downloadCardView = downloadCardView;
    this.downloadTextView = downloadTextView;
    this.statusView = statusView;
    this.downloadProgressBar = downloadProgressBar;
    this.optionCancelImage = optionCancelImage;
    this.optionPauseImage = optionPauseImage;
    this.optionStartImage = optionStartImage;
    this.optionsLayout = optionsLayout;
    this.pauseLayout = pauseLayout;
    this.pauseTextView = pauseTextView;
    this.subtitleView = subtitleView;
    this.startDownloadLayout = startDownloadLayout;
    this.rootLayout = rootLayout;
    this.videoLayout = videoLayout;
    this.videoLinkThumbnail = videoLinkThumbnail;
    this.sizeView = sizeView;
    this.videoThumbnailLayout = videoThumbnailLayout;
  }
}
