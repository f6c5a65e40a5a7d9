/*
 * Binds a WonderBook to a book list row. The constructor collects the row's views into a 17-slot
 * array, hands them to the base class and schedules a first bind. setBook stores the book and
 * marks it dirty, and executeBindings later copies grade, syllabus, test end date and title into
 * four text views. A two-bit dirty mask, guarded by synchronizing on this binding, records whether
 * anything must be redrawn.
 */
package com.mellevo.wonderpublish.binding;

import android.view.View;

import com.mellevo.winners.R;

public class BookItemBinding extends BaseBookItemBinding {
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts
      sIncludes = null;

  /**
   * Maps view ids to binding slots 5 to 16 so mapBindings can find views that carry no binding
   * expression. Slots 0 to 4 are absent because those views are found through their layout tags,
   * which the constructor then clears.
   */
  private static final android.util.SparseIntArray
      sViewsWithIds = new android.util.SparseIntArray();
  static {
    sViewsWithIds.put(R.id.videolayout, 5);
    sViewsWithIds.put(R.id.videothumbnaillayout, 6);
    sViewsWithIds.put(R.id.videolinkthumbnail, 7);
    sViewsWithIds.put(R.id.bottomLine, 8);
    sViewsWithIds.put(R.id.bookDetails, 9);
    sViewsWithIds.put(R.id.courseTitleLayout, 10);
    sViewsWithIds.put(R.id.courselabel, 11);
    sViewsWithIds.put(R.id.chapterTitleLayout, 12);
    sViewsWithIds.put(R.id.chapterlabel, 13);
    sViewsWithIds.put(R.id.optionslayout, 14);
    sViewsWithIds.put(R.id.showaudioview, 15);
    sViewsWithIds.put(R.id.stopAudio, 16);
  }
  // views
  private final androidx.cardview.widget.CardView mboundView0;

  /**
   * 17 is the slot count, one more than the highest index, 16, used in the map.
   */
  public BookItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
  }
  private BookItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.widget.RelativeLayout) bindings[9]
        , (android.view.View) bindings[8]
        , (android.widget.LinearLayout) bindings[12]
        , (android.widget.TextView) bindings[13]
        , (android.widget.TextView) bindings[3]
        , (android.widget.LinearLayout) bindings[10]
        , (android.widget.TextView) bindings[11]
        , (android.widget.TextView) bindings[2]
        , (android.widget.TextView) bindings[4]
        , (android.widget.RelativeLayout) bindings[14]
        , (android.widget.TextView) bindings[15]
        , (android.widget.TextView) bindings[16]
        , (android.widget.LinearLayout) bindings[5]
        , (android.widget.ImageView) bindings[7]
        , (android.widget.TextView) bindings[1]
        , (android.widget.RelativeLayout) bindings[6]
        );
    // Clearing the tags used to locate bound views releases them, and setRootTag records this
    // binding on the root so it can be looked up from the view.
    this.gradeView.setTag(null);
    this.syllabusView.setTag(null);
    this.testEndDateView.setTag(null);
    this.mboundView0 = (androidx.cardview.widget.CardView) bindings[0];
    this.mboundView0.setTag(null);
    this.titleView.setTag(null);
    setRootTag(root);
    // Schedules the first rebind, so the views show the current book, which is still null at this
    // point.
    invalidateAll();
  }

  /**
   * Replaces all flags with the 0x2 bit rather than OR-ing it in; because executeBindings tests
   * the 0x3 mask, this still forces every text to be rewritten.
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
   * Variable id 2 is the book; any other id returns false, and a value of the wrong type throws
   * ClassCastException from the cast.
   */
  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
    if (2 == variableId) {
      setBook((com.android.wslibrary.models.WonderBook) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  /**
   * The dirty bit is set under the lock before the rebind request, so the scheduled
   * executeBindings sees it; a null book is accepted and blanks the texts.
   */
  public void setBook(com.android.wslibrary.models.WonderBook Book) {
    this.mBook = Book;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(2);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields: a field change never needs a rebind.
    return false;
  }

  /**
   * Flags are read and zeroed in one synchronized block, so a setBook arriving mid-bind sets a
   * fresh bit that triggers another pass instead of being lost.
   */
  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    com.android.wslibrary.models.WonderBook Book = this.mBook;
    java.lang.String currentBookGrade = null;
    java.lang.String currentBookSyllabus = null;
    java.lang.String currentBookTestEndDate = null;
    boolean JavaDataBindingComponentNullcurrentBook = false;
    java.lang.String currentBookTitle = null;

    JavaDataBindingComponentNullcurrentBook = (Book) != (null);
    if ((dirtyFlags & 0x3L) != 0) {

      if (JavaDataBindingComponentNullcurrentBook) {
        currentBookGrade = Book.getGrade();
        currentBookSyllabus = Book.getSyllabus();
        currentBookTestEndDate = Book.getTestEndDate();
        currentBookTitle = Book.getTitle();
      }
    }
    // All four texts are written together; with a null book each receives null, which empties the
    // view.
    if ((dirtyFlags & 0x3L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.gradeView, currentBookGrade);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.syllabusView, currentBookSyllabus);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.testEndDateView, currentBookTestEndDate);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, currentBookTitle);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): Book
      flag 1 (0x2L): null
    flag mapping end*/
}
