/*
 * Shows a searchable list of month-year labels. A click reports the index of the clicked label in
 * the full list. The shown list and the full list start as the same object, and filter replaces
 * only the shown one, so a click on a filtered row still maps back through MonthInterface to the
 * full list.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellevo.winners.R;

import java.util.ArrayList;

public class CurrentAffairsMonthAdapter extends RecyclerView.Adapter<CurrentAffairsMonthAdapter.CurrentAffairsMonthHolder> {
    private ArrayList<String> allMonthYear;
    /**
     * Full list that filter searches, also used to turn clicks into full-list indices.
     */
    private ArrayList<String> filterMonthsList;
    private MonthInterface monthInterface;
    public CurrentAffairsMonthAdapter(ArrayList<String> allMonthYear, MonthInterface monthInterface) {
        this.allMonthYear = allMonthYear;
        this.monthInterface = monthInterface;
        this.filterMonthsList = allMonthYear;
    }

    /**
     * Matches trimmed substrings, ignoring case, against the full list, so each search starts from
     * all months and an empty query brings back every label.
     */
    public void filter(String charText, TextView tvNoRecord) {
        ArrayList<String> data = new ArrayList<>();
        for (int i = 0; i < filterMonthsList.size(); i++) {
            if (filterMonthsList.get(i).toLowerCase().trim().contains(charText.toLowerCase().trim())) {
                data.add(filterMonthsList.get(i));
            }
        }
        allMonthYear = data;
        if (allMonthYear.size() == 0) {
            tvNoRecord.setVisibility(View.VISIBLE);
            tvNoRecord.setText("No record found");
        } else {
            tvNoRecord.setVisibility(View.GONE);
            tvNoRecord.setText("Coming soon...");
        }
        notifyDataSetChanged();
    }

    @Override
    public CurrentAffairsMonthHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_current_affairs_month, parent, false);
        return new CurrentAffairsMonthHolder(view);
    }

    @Override
    public void onBindViewHolder(CurrentAffairsMonthHolder holder, int position) {
        holder.textMonth.setText(allMonthYear.get(position));
        holder.monthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If labels repeat, indexOf reports the index of the first one.
                Log.v("Month Name + Position", allMonthYear.get(position) + " " + position);
                // The position reported is the month's index in the caller's full list.
                monthInterface.monthClickedPosition(filterMonthsList.indexOf(allMonthYear.get(position)));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is caught and reported as zero rows.
        try {
            return allMonthYear.size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so holders are not shared between positions.
        return position;
    }

    class CurrentAffairsMonthHolder extends RecyclerView.ViewHolder {
        private TextView textMonth;
        private RelativeLayout monthView;

        public CurrentAffairsMonthHolder(View itemView) {
            super(itemView);
            monthView = (RelativeLayout) itemView.findViewById(R.id.gridMonth);
            textMonth = (TextView) itemView.findViewById(R.id.textMonth);
        }
    }

    /**
     * The caller implements this to receive the full-list index of a tapped month.
     */
    public interface MonthInterface{
        void monthClickedPosition(int position);
    }
}
