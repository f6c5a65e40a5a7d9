/*
 * Builds a sticky-header list from the TestGenSection objects given to setData: one header per
 * section, no footers, and one text row per item. Rows are matched to sections by checking whether
 * the section title contains "Test Type" or "Difficulty Level". The static selection is cleared by
 * the constructor, and every bind and tap then recomputes the next button's colour:
 * colorActionBarText when both mode and level are non-empty, and the text colour otherwise. The
 * first Test Type picked after setData(..., "type") calls TestGenMCQTypeFragment.getMCQLevel with
 * that item. Call order is constructor, then setData, then binding.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.TestGenSection;
import com.android.wslibrary.models.TestGenSelection;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Fragment.TestGenMCQTypeFragment;

import java.util.ArrayList;
import java.util.List;

import org.zakariya.stickyheaders.SectioningAdapter;

/**
 * Sectioned list of options under "Test Type" and "Difficulty Level" headers. Selections are
 * written to the static TestGenSelection, and the fragment's next button is recoloured to match.
 */
public class TestGenMCQTypeAdapter extends SectioningAdapter {

    static final boolean USE_DEBUG_APPEARANCE = false;
    public CompoundButton previousView;
    ArrayList<TestGenSection> sections = new ArrayList<>();
    public Context mContext;
    /**
     * Set when a Test Type is picked or restored at bind. Only while it is false does a tap call
     * getMCQLevel, and setData with "type" sets it back to false.
     */
    public Boolean typeSelected = false;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The radio button and text of the difficulty row currently shown as checked, kept so that
     * picking another level can uncheck the old row.
     */
    RadioButton selectedDifficultyButton;
    private TextView selectedDifficultyText;
    private static final String TAG = "TestGenMCQTypeAdap";

    private String pad(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        TestGenSection section = sections.get(sectionIndex);
        // The item count is the size of the section's item list, and each item is one row.
        return section.getItems().size();
    }

    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, final int sectionIndex, int headerIndex) {
        final TestGenSection section = sections.get(sectionIndex);
        final HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;

        headerViewHolder.titleTextView.setText(section.getTitle());
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, int sectionIndex, final int itemIndex, int itemType) {
        final TestGenSection section = sections.get(sectionIndex);
        final ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
        viewHolder.getAdapterPosition();

        // Items are cast to CharSequence here and to String in the click handler, so they must be
        // Strings.
        itemViewHolder.mcqTypetext.setText((CharSequence) section.getItems().get(itemIndex));

        // Both branches set the default text colour for any row in these sections. The check below
        // then raises it to colorActionBarText when both criteria are set. For example, mode "MCQ"
        // with level "" leaves the text colour.
        if (itemViewHolder.mcqTypetext.getText() != null && (section.getTitle().contains("Difficulty Level"))) {
            TestGenMCQTypeFragment.testgenMCQnext.setTextColor(mContext.getResources().getColor(R.color.text));
        } else if (itemViewHolder.mcqTypetext.getText() != null && (section.getTitle().contains("Test Type"))){
            TestGenMCQTypeFragment.testgenMCQnext.setTextColor(mContext.getResources().getColor(R.color.text));
        }

        if (TestGenSelection.getTestMode() != null && !TestGenSelection.getTestMode().equalsIgnoreCase("") && TestGenSelection.getTestLevel() != null && !TestGenSelection.getTestLevel().equalsIgnoreCase("")){
            TestGenMCQTypeFragment.testgenMCQnext.setTextColor(mContext.getResources().getColor(R.color.colorActionBarText));
        }

        // A recycled holder keeps the state of its previous row, so the check and font are reset
        // here, and the stored difficulty row is shown as selected again.
        itemViewHolder.mcqRadioBtn.setChecked(false);
        itemViewHolder.mcqTypetext.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Rubik-Regular.ttf"));
        // The stored level is matched exactly, including letter case.
        if (section.getTitle().contains("Difficulty Level") && itemViewHolder.mcqTypetext.getText().toString().equals(TestGenSelection.getTestLevel())) {
            itemViewHolder.mcqTypetext.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Rubik-Medium.ttf"));
            itemViewHolder.mcqRadioBtn.setChecked(true);
            selectedDifficultyButton = itemViewHolder.mcqRadioBtn;
            selectedDifficultyText = itemViewHolder.mcqTypetext;
        } else if (selectedDifficultyButton == itemViewHolder.mcqRadioBtn) {
            selectedDifficultyButton = null;
        }

        // A Test Type row is auto-checked at bind only when its type is the one stored (the
        // single type of a chapter, or the one picked before the levels were added).
        if (itemViewHolder.mcqRadioBtn.isChecked() == false && itemViewHolder.mcqTypetext.getText() != null && (section.getTitle().contains("Test Type")) && itemViewHolder.mcqTypetext.getText().toString().equals(TestGenSelection.getTestMode())) {
            Typeface boldtypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Rubik-Medium.ttf");
            itemViewHolder.mcqTypetext.setTypeface(boldtypeface);
            if (TestGenSelection.getTestMode() != null && !TestGenSelection.getTestMode().equalsIgnoreCase("") && TestGenSelection.getTestLevel() != null && !TestGenSelection.getTestLevel().equalsIgnoreCase("")){
                TestGenMCQTypeFragment.testgenMCQnext.setTextColor(mContext.getResources().getColor(R.color.colorActionBarText));
            }
            if (!typeSelected){
                typeSelected = true;
            }
            // The button is known to be unchecked here, so this flip checks it.
            itemViewHolder.mcqRadioBtn.setChecked((itemViewHolder.mcqRadioBtn.isChecked()) ? false : true);
        }

        // Tapping a row toggles it: an unchecked row becomes selected and writes its text to
        // TestGenSelection, and a checked row clears that criterion to "".
        itemViewHolder.mcqItem.setOnClickListener(view -> {
            // For an unchecked row, writes its text as the mode or level depending on the section
            // title.
            if (itemViewHolder.mcqRadioBtn.isChecked() == false) {
                Typeface boldtypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Rubik-Medium.ttf");
                itemViewHolder.mcqTypetext.setTypeface(boldtypeface);
                if (itemViewHolder.mcqTypetext.getText() != null && (section.getTitle().contains("Test Type"))) {
                    TestGenSelection.setTestMode(itemViewHolder.mcqTypetext.getText().toString());
                    if (TestGenSelection.getTestMode() != null && !TestGenSelection.getTestMode().equalsIgnoreCase("") && TestGenSelection.getTestLevel() != null && !TestGenSelection.getTestLevel().equalsIgnoreCase("")){
                        TestGenMCQTypeFragment.testgenMCQnext.setTextColor(mContext.getResources().getColor(R.color.colorActionBarText));
                    }
                    if (!typeSelected){
                        // Runs only for the first type picked since typeSelected was reset, and is
                        // called after the mode has already been stored.
                        TestGenMCQTypeFragment.getMCQLevel((String) section.getItems().get(itemIndex));
                        typeSelected = true;
                    }
                } else if (itemViewHolder.mcqTypetext.getText() != null && (section.getTitle().contains("Difficulty Level"))) {
                    TestGenSelection.setTestLevel(itemViewHolder.mcqTypetext.getText().toString());
                    // Unchecks the previously checked difficulty row and returns its text to the
                    // regular font.
                    if (selectedDifficultyButton != null){
                        selectedDifficultyButton.setChecked(false);
                        selectedDifficultyText.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Rubik-Regular.ttf"));
                    }
                    selectedDifficultyText = itemViewHolder.mcqTypetext;
                    // Both branches store this row as the checked difficulty whenever the level
                    // just set is non-empty.
                    if (TestGenSelection.getTestMode() != null && !TestGenSelection.getTestMode().equalsIgnoreCase("") && TestGenSelection.getTestLevel() != null && !TestGenSelection.getTestLevel().equalsIgnoreCase("")){
                        TestGenMCQTypeFragment.testgenMCQnext.setTextColor(mContext.getResources().getColor(R.color.colorActionBarText));
                        selectedDifficultyButton = itemViewHolder.mcqRadioBtn;
                    }else if(TestGenSelection.getTestLevel() != null && !TestGenSelection.getTestLevel().equalsIgnoreCase(""))
                    {
                        selectedDifficultyButton = itemViewHolder.mcqRadioBtn;
                    }
                }
                // Flips the row to checked, because this branch only runs when it was unchecked.
                itemViewHolder.mcqRadioBtn.setChecked((itemViewHolder.mcqRadioBtn.isChecked()) ? false : true);
            } else {
                Typeface boldtypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Rubik-Regular.ttf");
                itemViewHolder.mcqTypetext.setTypeface(boldtypeface);
                // Unchecking a type clears the mode and greys the button, but typeSelected stays
                // true, so picking a type again does not call getMCQLevel.
                if (itemViewHolder.mcqTypetext.getText() != null && (section.getTitle().contains("Test Type"))){
                    TestGenSelection.setTestMode("");
                    TestGenMCQTypeFragment.testgenMCQnext.setTextColor(mContext.getResources().getColor(R.color.text));
                    itemViewHolder.mcqRadioBtn.setChecked((itemViewHolder.mcqRadioBtn.isChecked()) ? false : true);
                }else if (itemViewHolder.mcqTypetext.getText()!=null && (section.getTitle().contains("Difficulty Level"))){
                    // Unchecking the level clears the level and the stored checked row, and greys
                    // the button.
                    TestGenSelection.setTestLevel("");
                    selectedDifficultyButton = null;
                    TestGenMCQTypeFragment.testgenMCQnext.setTextColor(mContext.getResources().getColor(R.color.text));
                    itemViewHolder.mcqRadioBtn.setChecked((itemViewHolder.mcqRadioBtn.isChecked()) ? false : true);
                }

            }
        });
    }

    @Override
    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        // Every section has a header and, above, none has a footer, which matches the header and
        // item holders created below.
        return true;
    }

    /**
     * Clears the static mode and level to "", so a new adapter starts with nothing selected.
     */
    public TestGenMCQTypeAdapter(Context context) {

        mContext = context;
        TestGenSelection.setTestMode("");
        TestGenSelection.setTestLevel("");
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        View mcqTypeHeaderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.test_gen_chap_header, parent, false);

        return new HeaderViewHolder(mcqTypeHeaderView);
    }

    @Override
    public SectioningAdapter.GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        // The ghost header is an empty view, full width with wrap-content height.
        View view = new View(parent.getContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new SectioningAdapter.GhostHeaderViewHolder(view);
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        View mcqTypeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.test_gen_mcq_type_list_item, parent, false);

        return new ItemViewHolder(mcqTypeView);
    }

    private class Section {
        String alpha;
        ArrayList<String> typeList = new ArrayList<>();
    }

    List<TestGenSection> quesType;

    /**
     * Replaces all sections with the given list and rebinds every section. A Selection of "type"
     * in any letter case resets typeSelected. For example, calling setData(list, "type") after a
     * type was picked lets the next type tap call getMCQLevel again.
     */
    public void setData(List<TestGenSection> quesType, String Selection) {
        this.quesType = quesType;
        sections.clear();
        for (TestGenSection obj : this.quesType) {
            sections.add(obj);
        }
        if (Selection.equalsIgnoreCase("type")){
            typeSelected = false;
        }
        notifyAllSectionsDataSetChanged();
    }

    public class HeaderViewHolder extends SectioningAdapter.HeaderViewHolder {

        TextView titleTextView;

        public HeaderViewHolder(View v) {
            super(v);
            titleTextView = v.findViewById(R.id.testGenChapterHeader);
        }

    }


    public class ItemViewHolder extends SectioningAdapter.ItemViewHolder {

        TextView mcqTypetext;
        RelativeLayout mcqItem;
        RadioButton mcqRadioBtn;

        public ItemViewHolder(View v) {
            super(v);
            mcqTypetext = v.findViewById(R.id.mcqTypetext);
            mcqRadioBtn = v.findViewById(R.id.mcqRadioBtn);
            mcqItem = v.findViewById(R.id.testgenmcqitem);
        }

    }
}
