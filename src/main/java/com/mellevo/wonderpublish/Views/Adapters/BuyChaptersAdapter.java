/*
 * Shows a chapter list where each row has a checkbox for choosing chapters to buy. Rows whose
 * chapter id is in purchasedIndex are drawn ticked, disabled and greyed. For the other rows, check
 * state and font come from the static selectedItems list of row positions. The radio button of the
 * row layout is always hidden.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.Chapter;
import com.mellevo.winners.R;

import java.util.ArrayList;
import java.util.List;

public class BuyChaptersAdapter extends RecyclerView.Adapter<BuyChaptersAdapter.ViewHolder> {

    private static final String TAG = "TestGenBooksAdapter";
    private Context mContext;
    /**
     * Static, so every instance and any outside code share one selection. It holds row positions
     * as strings, such as "2" for the third row, and is replaced by an empty list whenever a new
     * adapter is built.
     */
    public static List<String> selectedItems;
    private List<Chapter> mChaptersList;
    private List<String> purchasedIndex;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mTestBookName;
        public CheckBox mTestBookCheckBox;
        public RadioButton mTestBookRadioButton;

        public ViewHolder(View itemView) {
            super(itemView);

            mTestBookName = (TextView) itemView.findViewById(R.id.booknametext);
            mTestBookCheckBox = (CheckBox) itemView.findViewById(R.id.bookselectcheckbox);
            mTestBookRadioButton = (RadioButton) itemView.findViewById(R.id.bookselectradiobutton);
        }
    }

    public BuyChaptersAdapter(Context context, List<Chapter> mChaptersList, List<String> purchasedIndex) {
        this.mContext=context;
        this.purchasedIndex=purchasedIndex;
        this.mChaptersList=mChaptersList;
        selectedItems = new ArrayList<>();
    }


    @Override
    public int getItemCount() {
        return mChaptersList.size();
    }

    @Override
    public void onBindViewHolder(BuyChaptersAdapter.ViewHolder holder, int position) {

        Chapter aChapter=mChaptersList.get(position);

        // Purchased chapters are matched by the value of getChapterId() against purchasedIndex.
        if(!purchasedIndex.contains(aChapter.getChapterId()) ) {
        // A selected row gets the medium font and is marked not recyclable, so its holder is not
        // reused for another row while selected. Unselected rows go back to the regular font and
        // become recyclable again.
        if (selectedItems != null && selectedItems.size() > 0){
            if (selectedItems.contains(String.valueOf(position))) {
                Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Rubik-Medium.ttf");
                holder.mTestBookName.setTypeface(tf);
                holder.mTestBookCheckBox.setChecked(true);
                holder.setIsRecyclable(false);
            } else {
                Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Rubik-Regular.ttf");
                holder.mTestBookName.setTypeface(tf);
                holder.mTestBookCheckBox.setChecked(false);
                holder.setIsRecyclable(true);
            }
        }
        }else{
            // Purchased chapters cannot be toggled: the checkbox stays ticked and disabled.
            holder.mTestBookName.setTextColor(Color.parseColor("#DE444444"));
            holder.mTestBookCheckBox.setChecked(true);
            holder.mTestBookCheckBox.setEnabled(false);
        }
        // Runs for every row, purchased or not, so only the checkbox of this layout shows.
        holder.mTestBookRadioButton.setVisibility(View.GONE);
        holder.mTestBookCheckBox.setVisibility(View.VISIBLE);
            holder.mTestBookName.setText(aChapter.getName());

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.test_gen_books_list_item, parent, false);
        ViewHolder myViewHolder = new ViewHolder(v);
        return myViewHolder;
    }

}
