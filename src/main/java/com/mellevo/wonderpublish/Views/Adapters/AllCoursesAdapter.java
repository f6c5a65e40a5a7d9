/*
 * Lists syllabus entries and marks the one matching selectedSyllabus with a visible arrow. The
 * level passed as isFrom picks the layout once: "School" in any case gives a title-only item, and
 * any other value gives a title plus grade names. A selection can be set by name, with or without
 * a full refresh, or by position, which redraws the old and new rows. onBindViewHolder records the
 * matching row's position, so getSelectedSyllabusPosition reports it only after that row is bound.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CoursesDataManager;

import java.util.List;

public class AllCoursesAdapter extends RecyclerView.Adapter<AllCoursesAdapter.ViewHolder> {

    private static final String TAG = "AllCoursesAdapter";
    private Context mContext;
    private String selectedSyllabus = "";

    /**
     * Stays -1 until a bound row matches; only binding updates it, the setters never do.
     */
    private int selectedSyllabusPosition = -1;
    private List<CoursesDataManager.CourseData> allCoursesArray;
    private String level;

    public int getSelectedSyllabusPosition() {
        return selectedSyllabusPosition;
    }

    public AllCoursesAdapter(Context context, String isFrom, List<CoursesDataManager.CourseData> allCoursesArray) {
        this.mContext = context;
        this.allCoursesArray = allCoursesArray;
        this.level = isFrom;
    }

    @Override
    public int getItemCount() {
        return allCoursesArray.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mCourseTitle;
        public TextView mCourseDesc;
        public ImageView selectedImg;

        public ViewHolder(View v) {
            super(v);
            // In the School layout mCourseDesc stays null, and onBindViewHolder skips it for that
            // level.
            if(level.equalsIgnoreCase("School")) {
                mCourseTitle = (TextView) v.findViewById(R.id.level_title);
            } else {
                mCourseTitle = (TextView) v.findViewById(R.id.all_course_title);
                mCourseDesc = (TextView) v.findViewById(R.id.all_course_desc);
            }
            selectedImg = (ImageView) v.findViewById(R.id.right_arrow);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View firstPageView;
        if(level.equalsIgnoreCase("School")) {
            firstPageView = LayoutInflater.from(mContext).inflate(R.layout.level_list_item, parent, false);
        } else {
            firstPageView = LayoutInflater.from(mContext).inflate(R.layout.all_course_list_item, parent, false);
        }
        return new ViewHolder(firstPageView);
    }

    public void setSelectedItem(String item) {
        selectedSyllabus = item;
    }

    public void setSelectedItem(int position) {
        // Selecting the current position again does nothing. The previously recorded row is
        // redrawn only when it exists and is still within the list, so it can hide its arrow; the
        // new row records its position when it is bound.
        if(position != selectedSyllabusPosition) {
            selectedSyllabus = allCoursesArray.get(position).getSyllabus();
            if (selectedSyllabusPosition != -1 && selectedSyllabusPosition < allCoursesArray.size()) {
                notifyItemChanged(selectedSyllabusPosition);
            }
            notifyItemChanged(position);
        }
    }

    /**
     * Selects by name and redraws every row only when setData is true; otherwise the change shows
     * as rows are next bound.
     */
    public void setSelectedItem(String item, boolean setData) {
        selectedSyllabus = item;
        if(setData) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mCourseTitle.setText(allCoursesArray.get(position).getSyllabus());
        if(!level.equalsIgnoreCase("School")) {
            holder.mCourseDesc.setText(allCoursesArray.get(position).getGradeNames());
        }
        // With an empty selection the arrow keeps the visibility set by the layout. "none" in any
        // case matches no row and hides every arrow. Matching ignores case, so "science" selects
        // "Science".
        if(!selectedSyllabus.isEmpty()) {
            if(!selectedSyllabus.equalsIgnoreCase("none")
                    && selectedSyllabus.equalsIgnoreCase(allCoursesArray.get(position).getSyllabus())) {
                holder.selectedImg.setVisibility(View.VISIBLE);
                selectedSyllabusPosition = position;
            }
            else
            {
                holder.selectedImg.setVisibility(View.INVISIBLE);
            }
        }


    }
}
