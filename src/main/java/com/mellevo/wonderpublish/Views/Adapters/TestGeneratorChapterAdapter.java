/*
 * Shows chapters grouped under book-title headers in a sticky-header list and lets the user pick
 * chapters for a generated test. The pick is a radio button in single-chapter mode and a checkbox
 * otherwise. Selection lives in two static lists that are kept in step: the fragment's list of
 * chapter ids, which drives the Next button colour, and this adapter's list of position keys,
 * which restores each row's check mark and typeface when it is bound again. setBooks must be
 * called to fill the list before anything is shown.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.models.BookSection;
import com.android.wslibrary.models.Chapter;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Fragment.TestGenChapterFragment;

import java.util.ArrayList;
import java.util.List;

import org.zakariya.stickyheaders.SectioningAdapter;

/**
 * Sections and their rows come from the BookSection list given to setBooks; each section is one
 * book and each item is one of its chapters.
 */
public class TestGeneratorChapterAdapter extends SectioningAdapter {
    /**
     * Working copy that all counts and binds read, refilled in place by setBooks.
     */
    ArrayList<BookSection> sections = new ArrayList<>();
    List<BookSection> chapterList;
    private Context context;
    /**
     * Compared case-insensitively with "single chapter"; any other value gives checkbox mode.
     */
    private String screenContext;
    // Checked rows, keyed by section index followed by item index
    private static List<String> selectedItems;

    private static final String TAG = "TestGenChapAdap";

    static final boolean USE_DEBUG_APPEARANCE = false;

    /**
     * Builds a string of c spaces; zero or a negative count gives an empty string.
     */
    private String pad(int c) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < c; i++) builder.append(' ');
        return builder.toString();
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {

        // One row per entry in the section's chapter list, so an empty list gives a header with no
        // rows.
        return sections.get(sectionIndex).getChapters().size();
    }

    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        // Every section has a header and no section has a footer.
        return true;
    }

    @Override
    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder holder, int sectionIndex, int headerIndex) {
        BookSection section = sections.get(sectionIndex);
        HeaderViewHolder headerHolder = (HeaderViewHolder)holder;
        // The database is opened before the book lookup and closed once the title is set, so each
        // header bind opens and closes its own connection.
        WonderDataSource ds = new WonderDataSource(this.context, "WonderLibraryUserDB");
        ds.openDatabase();

        headerHolder.titleTextView.setText(ds.getUserBookById(section.getBookId()).getTitle());

        headerHolder.titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ds.closeDatabase();
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder holder, int sectionIndex, int itemIndex, int viewType) {

        // Rows are bound from the section's chapter at itemIndex, cast to Chapter.
        BookSection section = this.sections.get(sectionIndex);
        ItemViewHolder itemHolder = (ItemViewHolder)holder;
        if(selectedItems!=null && selectedItems.size()>0){
            // Selection keys join the section index and item index with a separator, so section 1,
            // item 2 is stored as "1_2".
            if(selectedItems.contains(String.valueOf(sectionIndex)+"_"+String.valueOf(itemIndex))){
                Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Rubik-Medium.ttf");
                itemHolder.chapterNameTextView.setTypeface(font);
                itemHolder.checkBox.setChecked(true);
                // A checked row is marked not recyclable, so its holder is not reused for another
                // position while it shows a check.
                itemHolder.setIsRecyclable(false);
            }
            else{
                Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Rubik-Regular.ttf");
                itemHolder.chapterNameTextView.setTypeface(font);
                itemHolder.checkBox.setChecked(false);
                itemHolder.setIsRecyclable(true);
            }
        }
        // The Next button colour is refreshed on every bind from whether any chapter id is
        // selected.
        if(TestGenChapterFragment.selectedItems.size()==0){
            TestGenChapterFragment.testGenNext.setTextColor(this.context.getResources().getColor(R.color.text));
        }else{
            TestGenChapterFragment.testGenNext.setTextColor(this.context.getResources().getColor(R.color.colorActionBarText));
        }

        if(screenContext.equalsIgnoreCase("single chapter")){
            itemHolder.radioButton.setVisibility(View.VISIBLE);
            // In radio mode the check state is read from the chapter-id list, not the position
            // keys, so a full refresh clears every radio button except the chosen one.
            itemHolder.radioButton.setChecked(TestGenChapterFragment.selectedItems.contains(((Chapter) section.getChapters().get(itemIndex)).getChapterId()));
            itemHolder.checkBox.setVisibility(View.GONE);
        }else{
            itemHolder.checkBox.setVisibility(View.VISIBLE);
            itemHolder.radioButton.setVisibility(View.GONE);
        }
        itemHolder.chapterNameTextView.setText(((Chapter) section.getChapters().get(itemIndex)).getName());

        itemHolder.chapterItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(screenContext.equalsIgnoreCase("single chapter")){
                    // Picking an unchecked radio clears the id list first, so at most one id
                    // remains; with [A] selected, tapping B leaves [B].
                    if (!itemHolder.radioButton.isChecked()) {
                        TestGenChapterFragment.selectedItems.clear();
                        TestGenChapterFragment.selectedItems.add(((Chapter) section.getChapters().get(itemIndex)).getChapterId());
                        TestGenChapterFragment.testGenNext.setTextColor(context.getResources().getColor(R.color.colorActionBarText));
                    }
                    else{
                        // Tapping the checked radio removes its id, and the button dims once the
                        // list is empty.
                        TestGenChapterFragment.selectedItems.remove(((Chapter) section.getChapters().get(itemIndex)).getChapterId());
                        if(TestGenChapterFragment.selectedItems.size()==0){
                            TestGenChapterFragment.testGenNext.setTextColor(context.getResources().getColor(R.color.text));
                        }
                    }
                    // The radio is flipped after the lists change because the test above reads its
                    // state before the flip. The full refresh then rebinds the other rows so the
                    // previous choice shows as unchecked.
                    itemHolder.radioButton.setChecked(!itemHolder.radioButton.isChecked());
                    notifyAllSectionsDataSetChanged();
                }else {

                    // In checkbox mode the chapter id and the position key are added or removed
                    // together, so both lists describe the same rows.
                    if (!itemHolder.checkBox.isChecked()) {
                        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Rubik-Medium.ttf");
                        itemHolder.chapterNameTextView.setTypeface(font);
                        TestGenChapterFragment.selectedItems.add(((Chapter) section.getChapters().get(itemIndex)).getChapterId());
                        TestGenChapterFragment.testGenNext.setTextColor(context.getResources().getColor(R.color.colorActionBarText));
                        // This key has the same form that onBindItemViewHolder looks up, so the
                        // row comes back checked and in the medium font after scrolling.
                        selectedItems.add(String.valueOf(sectionIndex)+"_"+String.valueOf(itemIndex));
                    } else {
                        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Rubik-Regular.ttf");
                        itemHolder.chapterNameTextView.setTypeface(font);
                        TestGenChapterFragment.selectedItems.remove(((Chapter) section.getChapters().get(itemIndex)).getChapterId());
                        if (TestGenChapterFragment.selectedItems.size() == 0) {
                            TestGenChapterFragment.testGenNext.setTextColor(context.getResources().getColor(R.color.text));
                        }
                        selectedItems.remove(String.valueOf(sectionIndex)+"_"+String.valueOf(itemIndex));
                    }
                    // Flipping after the branch keeps the branch tied to the state before the tap.
                    itemHolder.checkBox.setChecked(!itemHolder.checkBox.isChecked());
                }
            }
        });
    }

    @Override
    public SectioningAdapter.GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        // The ghost header is a blank view that is full width and wraps its height.
        final View view = new View(parent.getContext());
        // create a blank view for our ghost header view
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SectioningAdapter.GhostHeaderViewHolder(view);
    }

    public TestGeneratorChapterAdapter(Context context, String screenContext) {
        this.context = context;
        this.screenContext = screenContext;
        // The position-key list is static, so building a new adapter drops the keys from any
        // earlier instance. The fragment's chapter-id list is not touched.
        selectedItems = new ArrayList<>();
    }


    public void setBooks(List<BookSection> chapterList) {
        this.chapterList = chapterList;
        // Clearing before copying leaves sections holding only the new books, and the full refresh
        // then redraws every header and row.
        this.sections.clear();
        this.sections.addAll(chapterList);
        notifyAllSectionsDataSetChanged();
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for its layout params but not attached; the list attaches the
        // view itself.
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.test_gen_chap_header, parent, false);

        return new HeaderViewHolder(v);
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.test_gen_chapter_list_item, parent, false);

        return new ItemViewHolder(v);
    }

    /**
     * Holds the header title view, filled with the book title on bind.
     */
    public class HeaderViewHolder extends SectioningAdapter.HeaderViewHolder {
        TextView titleTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            titleTextView = (TextView)itemView.findViewById(R.id.testGenChapterHeader);
        }
    }


    /**
     * Looks up the row's text, checkbox, radio button and clickable container once per holder.
     * Both selection controls sit in each row, and the bind code shows only one of them.
     */
    public class ItemViewHolder extends SectioningAdapter.ItemViewHolder {
        TextView chapterNameTextView;
        CheckBox checkBox;
        RadioButton radioButton;
        RelativeLayout chapterItem;
        public ItemViewHolder(View itemView) {
            super(itemView);

            chapterNameTextView = itemView.findViewById(R.id.chapterNametext);
            checkBox = (CheckBox)itemView.findViewById(R.id.chapterSelectcheckbox);
            radioButton = itemView.findViewById(R.id.chapterSelectradiobutton);
            chapterItem = itemView.findViewById(R.id.testgenchapteritem);
        }
    }

    private class Section {
        String alpha;
    }


}
