/*
 * Gives a book list row typed, public handles on its views plus a slot for the WonderBook being
 * shown, so callers reach each widget without lookups. A subclass finds the views and passes them
 * to the constructor, which stores each one once in a final field. mBook is the only mutable
 * state, and the subclass reads it back when it rebinds.
 */
package com.mellevo.wonderpublish.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.wslibrary.models.WonderBook;

public abstract class BaseBookItemBinding extends androidx.databinding.ViewDataBinding {
  public final RelativeLayout detailsLayout;

  public final View bottomLineView;

  public final LinearLayout chapterTitleLayout;

  public final TextView chapterLabelView;

  public final TextView gradeView;

  public final LinearLayout courseTitleLayout;

  public final TextView courseLabelView;

  public final TextView syllabusView;

  public final TextView testEndDateView;

  public final RelativeLayout optionsLayout;

  public final TextView showAudioView;

  public final TextView stopAudioView;

  public final LinearLayout videoLayout;

  public final ImageView videoLinkThumbnail;

  public final TextView titleView;

  public final RelativeLayout videoThumbnailLayout;

  /**
   * Book read on each rebind by the subclass; it may be null, in which case BookItemBinding clears
   * the grade, syllabus, test end date and title texts.
   */
  protected WonderBook mBook;

  /**
   * Each view argument lands in the field of the same name in the order listed, so a subclass that
   * swaps two arguments of the same type compiles and wires the wrong widget with no error.
   */
  protected BaseBookItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout detailsLayout, View bottomLineView, LinearLayout chapterTitleLayout,
      TextView chapterLabelView, TextView gradeView, LinearLayout courseTitleLayout,
      TextView courseLabelView, TextView syllabusView, TextView testEndDateView,
      RelativeLayout optionsLayout, TextView showAudioView, TextView stopAudioView,
      LinearLayout videoLayout, ImageView videoLinkThumbnail, TextView titleView,
      RelativeLayout videoThumbnailLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.detailsLayout = detailsLayout;
    this.bottomLineView = bottomLineView;
    this.chapterTitleLayout = chapterTitleLayout;
    this.chapterLabelView = chapterLabelView;
    this.gradeView = gradeView;
    this.courseTitleLayout = courseTitleLayout;
    this.courseLabelView = courseLabelView;
    this.syllabusView = syllabusView;
    this.testEndDateView = testEndDateView;
    this.optionsLayout = optionsLayout;
    this.showAudioView = showAudioView;
    this.stopAudioView = stopAudioView;
    this.videoLayout = videoLayout;
    this.videoLinkThumbnail = videoLinkThumbnail;
    this.titleView = titleView;
    this.videoThumbnailLayout = videoThumbnailLayout;
  }
}
