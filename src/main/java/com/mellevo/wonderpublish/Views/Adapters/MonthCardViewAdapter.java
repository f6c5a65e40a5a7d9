/*
 * Shows a list of date cards in which at most one, the card at currentPosition, is drawn as
 * selected: red background and indicator with white text. The others are white with black text.
 * Tapping another card moves currentPosition and rebinds all cards, so the old one returns to the
 * unselected style. Each ViewHolder records the content padding its card was inflated with, so the
 * unselected style can restore it after the selected style changes it.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.CustomDates;

import java.util.List;

public class MonthCardViewAdapter extends RecyclerView.Adapter<MonthCardViewAdapter.ViewHolder> {

    private Context context;
    boolean isClicked = false;
    /**
     * Index of the selected card, starting at the first. It is not checked against the list size,
     * so with an empty list no card is selected.
     */
    int currentPosition = 0;
    private List<CustomDates> datesList;

    public MonthCardViewAdapter(Context context,List<CustomDates> list) {
        this.datesList = list;
        this.context = context;
    }

    /**
     * Applies the selected style directly to one holder; used on bind and for instant feedback on
     * a tap.
     */
    private void seletedItem(ViewHolder holder){
        holder.indicator.setBackgroundColor(ContextCompat.getColor(context, R.color.main_theme_red));
        holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.main_theme_red));
        // The selected style sets its own padding, and the unselected style restores the padding
        // the card was inflated with.
        holder.cardView.setContentPadding(10,15,15,10);
        holder.date.setTextColor(ContextCompat.getColor(context, R.color.white));
        holder.day.setTextColor(ContextCompat.getColor(context, R.color.white));
    }

    private void unSeletedItem(ViewHolder holder){
        holder.indicator.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
        holder.cardView.setContentPadding(holder.padLeft, holder.padTop, holder.padRight, holder.padBottom);
        holder.date.setTextColor(ContextCompat.getColor(context, R.color.black));
        holder.day.setTextColor(ContextCompat.getColor(context, R.color.black));
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        private LinearLayout indicator;
        private CardView cardView;
        private TextView date,day;
        private int padLeft, padTop, padRight, padBottom;

        public ViewHolder(View v){
            super(v);
            indicator = (LinearLayout)v.findViewById(R.id.indicatorLayout);
            cardView = (CardView)v.findViewById(R.id.dateCardWA);
            // Read in the constructor, before any bind, so the values are the layout's own.
            // Reading them later from a reused card could capture the selected padding instead.
            padLeft = cardView.getContentPaddingLeft();
            padTop = cardView.getContentPaddingTop();
            padRight = cardView.getContentPaddingRight();
            padBottom = cardView.getContentPaddingBottom();
            day = (TextView)v.findViewById(R.id.dayCurrentAffairs);
            date = (TextView)v.findViewById(R.id.dateCurrentAffairs);
        }
    }

    @Override
    public int getItemCount() {
        // Requires a non-null list.
        return datesList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        holder.date.setText(datesList.get(position).getDate());
        holder.day.setText(datesList.get(position).getDay());

        // Every bind sets one style or the other, so a reused card never keeps the look of the
        // date it showed before.
        if (position == currentPosition){
            seletedItem(holder);
        } else {
            unSeletedItem(holder);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the card already selected does nothing. For example, with card 0
                // selected, tapping card 3 styles it at once and sets currentPosition to 3. The
                // full rebind then draws card 0 unselected and card 3 selected.
                if (currentPosition != position){
                    // this is selected layer
                    seletedItem(holder);
                    // this is previous date and time unselected layer
                    currentPosition = position;
                    notifyDataSetChanged();
                }
            }
        });

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each card comes from layout_date_item, inflated without attaching so the RecyclerView
        // can add it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_date_item,parent,false);
        return new ViewHolder(view);
    }
}
