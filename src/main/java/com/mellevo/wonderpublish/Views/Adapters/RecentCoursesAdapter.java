/*
 * Shows a list of JSON course objects as rows with a title and a button label. Binding reads only
 * the "grade" field for the title and always puts the button in its minus state with the accent
 * border.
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

public class RecentCoursesAdapter extends RecyclerView.Adapter<RecentCoursesAdapter.ViewHolder> {

    private static final String TAG = "FeaturedCoursesAdapter";
    private List<JSONObject> recentCourseArray;
    private Context mContext;

    public RecentCoursesAdapter(Context context, List<JSONObject> recentCourseArray) {
        this.mContext = context;
        this.recentCourseArray = recentCourseArray;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the Context passed to the constructor rather than the parent's.
        View view = LayoutInflater.from(mContext).inflate(R.layout.featured_course_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject featuredCourseJson = recentCourseArray.get(position);
        // optString yields an empty value when "grade" is absent, so such a course shows a blank
        // title instead of throwing.
        holder.mCourseTitle.setText(featuredCourseJson.optString("grade"));
        holder.mCourseTitle.setBackground(ContextCompat.getDrawable(mContext, R.drawable.button_bg_border_accent));
        showRemoveIcon(holder.mAddRemoveCourseBtn);
    }

    @Override
    public int getItemCount() {
        return recentCourseArray.size();
    }

    /**
     * Plus label on the plain course-list background, the counterpart of showRemoveIcon's minus
     * label on the accent border.
     */
    private void showAddIcon(TextView textView) {
        textView.setText("+");
        textView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.course_list_item_background));
    }

    private void showRemoveIcon(TextView textView) {
        textView.setText("-");
        textView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.button_bg_border_accent));
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView mCourseTitle;
        private TextView mAddRemoveCourseBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            mCourseTitle = itemView.findViewById(R.id.featured_course_title);
            mAddRemoveCourseBtn = itemView.findViewById(R.id.course_add_remove_btn);
        }
    }
}
