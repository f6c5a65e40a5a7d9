/*
 * Lists grades from JSON objects, one row each. Each row shows the "grade" text, and its
 * "isSelected" flag picks either a highlighted background with a "-" marker or a plain one with
 * "+". The adapter only reads the objects on each bind and never changes them. A caller that
 * toggles a selection must update the object and notify the adapter.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellevo.winners.R;

import java.util.List;

import org.json.JSONObject;

public class CourseDetailsAdapter extends RecyclerView.Adapter<CourseDetailsAdapter.ViewHolder> {
    private Context mContext;
    private List<JSONObject> gradesList;

    public CourseDetailsAdapter(Context mContext, List<JSONObject> items) {
        this.mContext = mContext;
        this.gradesList = items;
    }

    @NonNull
    @Override
    public CourseDetailsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.course_details_list_item, parent, false);
        return new CourseDetailsAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The list must be non-null; there is no null guard here.
        return gradesList.size();
    }

    private void showAddIcon(TextView iconView) {
            iconView.setText("+");
    }

    private void showRemoveIcon(TextView iconView) {
        iconView.setText("-");
    }

    @Override
    public void onBindViewHolder(@NonNull CourseDetailsAdapter.ViewHolder holder, int position) {
        JSONObject gradesObj = gradesList.get(position);
        // optString gives an empty string when "grade" is missing, so such a row shows a blank
        // title.
        holder.mGradeTitle.setText(gradesObj.optString("grade"));
        // optBoolean treats a missing or non-boolean key as false, so such a row shows as
        // unselected with the plain background and "+".
        if(gradesObj.optBoolean("isSelected")) {
            holder.mGradeTitle.setBackground(ContextCompat.getDrawable(mContext,R.drawable.button_background_transparent_rounded));
            showRemoveIcon(holder.mAddRemoveCourseBtn);
        } else {
            holder.mGradeTitle.setBackground(ContextCompat.getDrawable(mContext,R.drawable.course_list_item_background));
            showAddIcon(holder.mAddRemoveCourseBtn);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mGradeTitle;
        private TextView mAddRemoveCourseBtn;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mGradeTitle = itemView.findViewById(R.id.course_details_title);
            mAddRemoveCourseBtn = itemView.findViewById(R.id.course_add_remove_btn);
        }
    }

}
