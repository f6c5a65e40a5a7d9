/*
 * Shows course JSON objects as rows, each with a grade label and a plus or minus button. Each bind
 * reads the object's isSelected flag and styles the row from it. Selected rows get the accent
 * border and a minus sign, and the rest get the plain background and a plus sign. The adapter only
 * displays that flag and sets no click handlers.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellevo.winners.R;

import java.util.List;

import org.json.JSONObject;

public class FeaturedCoursesAdapter extends RecyclerView.Adapter<FeaturedCoursesAdapter.ViewHolder> {
    private Context mContext;
    private List<JSONObject> featuredCoursesArray;

    public FeaturedCoursesAdapter(Context mContext, List<JSONObject> featuredCoursesArray) {
        this.mContext = mContext;
        this.featuredCoursesArray = featuredCoursesArray;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mCourseTitle, mAddRemoveCourseBtn;

        public ViewHolder(View view) {
            super(view);
            mCourseTitle = view.findViewById(R.id.featured_course_title);
            mAddRemoveCourseBtn = view.findViewById(R.id.course_add_remove_btn);
        }
    }

    @Override
    public int getItemCount() {
        // The list is not null-checked here, so it must be set before the first layout pass.
        return featuredCoursesArray.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.featured_course_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject model = featuredCoursesArray.get(position);
        holder.mCourseTitle.setText(model.optString("grade"));

        // optBoolean reads a missing isSelected as false, so such a course renders as unselected.
        if(model.optBoolean("isSelected")) {
            holder.mCourseTitle.setBackground(ContextCompat.getDrawable(mContext, R.drawable.button_bg_border_accent));
            showRemoveIcon(holder.mAddRemoveCourseBtn);
        } else {
            holder.mCourseTitle.setBackground(ContextCompat.getDrawable(mContext, R.drawable.course_list_item_background));
            showAddIcon(holder.mAddRemoveCourseBtn);
        }
    }

    /**
     * The title and the button share a background in each state, so these helpers must stay paired
     * with the title backgrounds chosen in onBindViewHolder.
     */
    private void showAddIcon(TextView mAddRemoveCourseBtn) {
        mAddRemoveCourseBtn.setText("+");
        mAddRemoveCourseBtn.setBackground(ContextCompat.getDrawable(mContext, R.drawable.course_list_item_background));
    }

    private void showRemoveIcon(TextView mAddRemoveCourseBtn) {
        mAddRemoveCourseBtn.setText("-");
        mAddRemoveCourseBtn.setBackground(ContextCompat.getDrawable(mContext, R.drawable.button_bg_border_accent));
    }
}
