/*
 * Draws one card per assignment object in a JSON array, showing the current user's profile image,
 * the assignment name and creator, and either a result or an attempt button. Rows with a "result"
 * key are shown as done and offer a see-rank action that calls AssignmentFragment.getRank with the
 * row position. Other rows show the attempt button, which asks the home activity for the shared
 * test by the row's "testId" and "name".
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;
import com.mellevo.wonderpublish.Views.Fragment.AssignmentFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists assignments from a JSON array; the context must be a WAHomeScreenActivity, because of the cast in
 * the constructor.
 */
public class AssignmentAdapter extends RecyclerView.Adapter<AssignmentAdapter.ViewHolder> {
    private Context context;
    private JSONArray assignmentArray;
    /**
     * Read once in the constructor; every row shows this same image, not one per assignment.
     */
    private String userImageUrl;
    private AssignmentFragment fragment;

    private WAHomeScreenActivity mainActivity;

    public AssignmentAdapter(JSONArray assignmentArray, Context context, AssignmentFragment fragment) {
        this.assignmentArray = assignmentArray;
        this.context = context;
        this.fragment = fragment;
        this.userImageUrl = PublishSharedPrefs.getInstance(context).getUserImage();
        mainActivity = (WAHomeScreenActivity)context;
    }

    @Override
    public int getItemCount() {
        // A null array gives an empty list.
        return assignmentArray == null ? 0 : assignmentArray.length();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Each entry must be a JSON object; optJSONObject yields null for any other value.
        final JSONObject assignmentData = assignmentArray.optJSONObject(position);

        // A tenth-size thumbnail loads first, the disabled-account drawable shows while loading
        // and on error, and RESOURCE caches the decoded image instead of the source data.
        Glide.with(holder.userImageView.getContext())
                .load(userImageUrl)
                .thumbnail(0.1f)
                .placeholder(R.drawable.ic_user_account_disabled)
                .error(R.drawable.ic_user_account_disabled)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(holder.userImageView);

        // The JSON keys come from string resources, so renaming those resources changes which
        // fields are read; a missing key shows as an empty string.
        holder.assignmentDescTxt.setText(assignmentData.optString(context.getString(R.string.assignment_created_by)));
        holder.assignmentNameTxt.setText(assignmentData.optString(context.getString(R.string.assignment_name)));

        holder.seeRankTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time and identifies the row as it was when bound.
                fragment.getRank(position);
            }
        });

        // Both branches set the visibility and enabled state of the same views, so a recycled
        // holder does not keep the other state's look.
        if (assignmentData.has("result")) {
            holder.doneImageView.setVisibility(View.VISIBLE);
            holder.doneTxt.setText(R.string.assignment_done);
            holder.doneTxt.setTextColor(Color.parseColor("#46B520"));
            holder.attemptBtnTxt.setBackground(null);
            holder.resultTxt.setText(assignmentData.optString("result"));
            holder.attemptBtnTxt.setVisibility(View.GONE);
            holder.resultTxt.setVisibility(View.VISIBLE);
            holder.seeRankTxt.setVisibility(View.VISIBLE);
            // A disabled view does not fire its click listener, so the attempt handler below stays
            // inert for done rows.
            holder.attemptBtnLayout.setEnabled(false);
            holder.attemptBtnLayout.setClickable(false);
        } else {
            holder.attemptBtnLayout.setEnabled(true);
            holder.attemptBtnLayout.setClickable(true);
            holder.doneImageView.setVisibility(View.GONE);
            holder.attemptBtnTxt.setVisibility(View.VISIBLE);
            holder.resultTxt.setVisibility(View.GONE);
            // The see-rank view is hidden for pending rows and shown again for completed rows.
            holder.seeRankTxt.setVisibility(View.GONE);
            holder.doneTxt.setText(R.string.assignment_not_done);
            holder.doneTxt.setTextColor(ContextCompat.getColor(holder.doneTxt.getContext(), R.color.colorActionBarText));
            holder.attemptBtnTxt.setBackground(ContextCompat.getDrawable(holder.attemptBtnTxt.getContext(), R.drawable.score_data_correct_back));
            holder.attemptBtnTxt.setText(R.string.assignment_attempt);
            holder.attemptBtnTxt.setTextColor(ContextCompat.getColor(holder.attemptBtnTxt.getContext(), R.color.white));
        }

        // The handler is attached for every row; the test id and name come straight from the row's
        // JSON and are empty strings when missing.
        holder.attemptBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.getSharedQA(assignmentData.optString("testId"), assignmentData.optString("name"));
            }
        });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View firstPageView = LayoutInflater.from(context).inflate(R.layout.assignment_item_view, parent, false);
        return new ViewHolder(firstPageView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView userImageView;
        ImageView doneImageView;
        TextView assignmentNameTxt;
        TextView assignmentDescTxt;
        TextView doneTxt;
        TextView seeRankTxt;
        TextView attemptBtnTxt;
        FrameLayout attemptBtnLayout;
        TextView resultTxt;

        public ViewHolder(View v) {
            super(v);
            userImageView = (CircleImageView) v.findViewById(R.id.userImageView);
            doneImageView = (ImageView) v.findViewById(R.id.doneImageView);
            assignmentNameTxt = (TextView) v.findViewById(R.id.assignmentNameTxt);
            assignmentDescTxt = (TextView) v.findViewById(R.id.assignmentDescTxt);
            doneTxt = (TextView) v.findViewById(R.id.doneTxt);
            seeRankTxt = (TextView) v.findViewById(R.id.seeRankTxt);
            attemptBtnTxt = (TextView) v.findViewById(R.id.attemptBtnTxt);
            attemptBtnLayout = (FrameLayout) v.findViewById(R.id.attemptBtnLayout);
            resultTxt = (TextView) v.findViewById(R.id.resultTxt);
        }
    }
}
