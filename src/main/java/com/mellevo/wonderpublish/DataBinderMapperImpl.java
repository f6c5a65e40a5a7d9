/*
 * Maps layout resource ids to Android data-binding classes for five layouts. A static table turns
 * each layout id into a local number from 1 to 5. getDataBinder uses that number and the root
 * view's tag to build the matching binding, and getLayoutId goes the other way, from tag to layout
 * id. collectDependencies adds the base adapters mapper, so bindings from that library are found
 * as well.
 */
package com.mellevo.wonderpublish;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.mellevo.winners.R;
import com.mellevo.wonderpublish.binding.BookItemBinding;
import com.mellevo.wonderpublish.binding.DownloadItemBinding;
import com.mellevo.wonderpublish.binding.LevelBinding;
import com.mellevo.wonderpublish.binding.NotificationBinding;
import com.mellevo.wonderpublish.binding.NotificationDetailBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Maps each layout resource id to its local number. A layout not put here reads back as 0 from
   * SparseIntArray.get, and the mappers check for a value above 0 to skip unknown layouts. The
   * capacity of 5 matches the five puts.
   */
  private static final SparseIntArray layoutIdLookup = new SparseIntArray(5);

  static {
    layoutIdLookup.put(R.layout.chat_message_item_view, 1);
    layoutIdLookup.put(R.layout.download_video_list_view, 2);
    layoutIdLookup.put(R.layout.level_reference_view, 3);
    layoutIdLookup.put(R.layout.live_class_book_item_view, 4);
    layoutIdLookup.put(R.layout.notification_item_view, 5);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // For example, R.layout.level_reference_view gives 3, so the tag must be
    // "layout/level_reference_view_0" and a LevelBinding comes back. An unknown id gives 0, skips
    // the switch and returns null.
    int localizedLayoutId = layoutIdLookup.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only for a known layout. A known layout whose root view has no tag throws
      // instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // Each case accepts only the _0 tag of its own layout. Any other tag, such as one from a
          // different layout, throws IllegalArgumentException naming the tag it received.
          if ("layout/chat_message_item_view_0".equals(tag)) {
            return new NotificationDetailBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for chat_message_item_view is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/download_video_list_view_0".equals(tag)) {
            return new DownloadItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for download_video_list_view is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/level_reference_view_0".equals(tag)) {
            return new LevelBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for level_reference_view is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/live_class_book_item_view_0".equals(tag)) {
            return new BookItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for live_class_book_item_view is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/notification_item_view_0".equals(tag)) {
            return new NotificationBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for notification_item_view is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // A null or empty array returns null before the table is read, so views[0] is never read from
    // an empty array.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIdLookup.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked, and only for a known layout. Apart from the
      // missing-tag exception, every path through this method returns null.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // The root tag "layout/<name>_0" names the layout; 0 for a tag that is not one of the five.
    if (tag == null) {
      return 0;
    }
    switch (tag) {
      case "layout/chat_message_item_view_0": return R.layout.chat_message_item_view;
      case "layout/download_video_list_view_0": return R.layout.download_video_list_view;
      case "layout/level_reference_view_0": return R.layout.level_reference_view;
      case "layout/live_class_book_item_view_0": return R.layout.live_class_book_item_view;
      case "layout/notification_item_view_0": return R.layout.notification_item_view;
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // The variable ids the binding classes answer to in setVariable.
    switch (localId) {
      case 0: return "_all";
      case 1: return "levelText";
      case 2: return "book";
      case 3: return "downloadItem";
      case 4: return "notification";
    }
    return null;
  }
}
