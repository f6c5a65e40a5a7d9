/*
 * Lists book titles, each with either a checkbox or a radio button, depending on the screen value
 * passed to the constructor. The positions of selected books are kept in the static selectedItems
 * list, which every new adapter replaces with an empty list. Each bind draws a selected row with a
 * medium font and a check, and keeps it from being recycled. It draws other rows with a regular
 * font and no check.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.WonderBook;
import com.mellevo.winners.R;

import java.util.ArrayList;
import java.util.List;

public class TestGenBooksAdapter extends RecyclerView.Adapter<TestGenBooksAdapter.ViewHolder> {

    private static final String TAG = "TestGenBooksAdapter";
    private List<WonderBook> mTestGenBooksList;
    private Context mContext;
    /**
     * Static, so all instances and other classes share one list of selected adapter positions.
     * This class only reads it after the constructor resets it.
     */
    public static List<Integer> selectedItems;
    private String screenContext;


    public TestGenBooksAdapter(Context context, List<WonderBook> testGenBooksList, String context2){
        this.mTestGenBooksList = testGenBooksList;
        this.mContext = context;
        this.screenContext = context2;
        selectedItems = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return mTestGenBooksList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Every row gets its typeface and checked state set here, so a recycled row does not
        // keep an old state.
        if (selectedItems != null){
            if (selectedItems.contains(position)){
                // The font is loaded from the app's assets on every bind.
                Typeface boldtypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Rubik-Medium.ttf");
                holder.mTestBookName.setTypeface(boldtypeface);
                holder.mTestBookCheckBox.setChecked(true);
                // Selected rows are kept out of recycling, and unselected rows are made recyclable
                // again when they bind.
                holder.setIsRecyclable(false);
            }else {
                Typeface boldtypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Rubik-Regular.ttf");
                holder.mTestBookName.setTypeface(boldtypeface);
                holder.mTestBookCheckBox.setChecked(false);
                holder.setIsRecyclable(true);
            }
        }

        if (screenContext != null){
            // "single chapter" and "multiple chapters" (any letter case) both show the radio
            // button, and any other value shows the checkbox. A null value leaves both controls as
            // the layout sets them.
            if (screenContext.equalsIgnoreCase("single chapter")){
                holder.mTestBookRadioButton.setVisibility(View.VISIBLE);
                holder.mTestBookCheckBox.setVisibility(View.GONE);
            } else if (screenContext.equalsIgnoreCase("multiple chapters")){
                holder.mTestBookRadioButton.setVisibility(View.VISIBLE);
                holder.mTestBookCheckBox.setVisibility(View.GONE);
            }else {
                holder.mTestBookCheckBox.setVisibility(View.VISIBLE);
                holder.mTestBookRadioButton.setVisibility(View.GONE);
            }
        }

        WonderBook wonderBook = mTestGenBooksList.get(position);
        // A null entry leaves the title the holder already showed.
        if (wonderBook != null){
            holder.mTestBookName.setText(wonderBook.getTitle());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View testGenBooks = LayoutInflater.from(mContext)
                .inflate(R.layout.test_gen_books_list_item, parent, false);
        return new ViewHolder(testGenBooks);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTestBookName;
        public CheckBox mTestBookCheckBox;
        public RadioButton mTestBookRadioButton;

        public ViewHolder(final View itemView) {
            super(itemView);
            mTestBookName = itemView.findViewById(R.id.booknametext);
            mTestBookCheckBox = itemView.findViewById(R.id.bookselectcheckbox);
            mTestBookRadioButton = itemView.findViewById(R.id.bookselectradiobutton);

        }
    }
}
