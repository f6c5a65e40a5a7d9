/*
 * Binds one string to a level row: setLevelText stores it and marks it dirty, and executeBindings
 * writes it into levelTextView. The constructor maps three slots, clears the tags of the root and
 * the text view, and schedules the first bind.
 */
package com.mellevo.wonderpublish.binding;

import android.view.View;

import com.mellevo.winners.R;

public class LevelBinding extends BaseLevelBinding {
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts
      sIncludes = null;

  private static final android.util.SparseIntArray
      sViewsWithIds = new android.util.SparseIntArray();
  static {
    // Only the image has an id-based slot; slot 1, the text view, and slot 0, the root, are found
    // by tag.
    sViewsWithIds.put(R.id.levelImageView, 2);
  }
  // views
  private final android.widget.LinearLayout mboundView0;

  /**
   * Three slots: 0 is the root, 1 the text view, 2 the image.
   */
  public LevelBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }
  private LevelBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
        , (android.widget.TextView) bindings[1]
        );
    this.levelTextView.setTag(null);
    this.mboundView0 = (android.widget.LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  /**
   * Setting 0x2 alone still passes the 0x3 check, so the text is rewritten on the next bind.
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
   * Id 1 is the level text; any other id returns false.
   */
  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
    if (1 == variableId) {
      setLevelText((java.lang.String) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setLevelText(java.lang.String LevelText) {
    this.mLevelText = LevelText;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(1);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields: a field change never needs a rebind.
    return false;
  }

  /**
   * With no model object, the only work is copying mLevelText when either dirty bit is set; a null
   * string clears the view.
   */
  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String LevelText = this.mLevelText;
    if ((dirtyFlags & 0x3L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.levelTextView, LevelText);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): LevelText
      flag 1 (0x2L): null
    flag mapping end*/
}
