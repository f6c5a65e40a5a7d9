/*
 * Lists the question-and-answer activities of one chapter in a RecyclerView and opens
 * PracticeActivity for the row whose practise view is tapped. The constructor takes three lists
 * read by the same row position (activityType, activityTitles and activityIds), plus the book and
 * chapter they belong to. onCreateViewHolder inflates chapter_qa_list_item, and onBindViewHolder
 * fills the row's name and attaches the click listener. The click puts the book, chapter, quiz id
 * and shop flag into the intent's extras for PracticeActivity to read.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.PracticeActivity;

import java.util.List;

public class ChapterQAAdapter extends RecyclerView.Adapter<ChapterQAAdapter.ViewHolder>{

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Both views are looked up once when a row is inflated and reused each time the holder is
         * rebound.
         */
        public TextView mActivityName, mActivityPractice;

        public ViewHolder(View view) {
            super(view);
            mActivityName = view.findViewById(R.id.qaexercisetitle);
            mActivityPractice = view.findViewById(R.id.qaexercisepractise);
        }
    }

    private Context mContext;
    private String bookId;
    private int chapterId;
    private List<String> activityType;
    private List<String> activityIds;
    private boolean shopView;

    private List<String> activityTitles;


    private static final String TAG = "ActivityAdapter";

    /**
     * shopview must be non-null, because it is unboxed into the primitive shopView field.
     */
    public ChapterQAAdapter(Context context, List<String> activityType, List<String> activityTitles, List<String> activityIds, String bookId, int chapterId, Boolean shopview) {
        mContext = context;
        this.activityTitles=activityTitles;
        this.activityType = activityType;
        this.bookId=bookId;
        this.chapterId=chapterId;
        this.activityIds=activityIds;
        this.shopView = shopview;
    }


    @Override
    public int getItemCount() {
        // The row count comes from activityType alone, so activityType must be non-null here.
        // activityIds must hold at least as many entries, or clicking a row fails with an index
        // error.
        return activityType.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder,  int position) {
        // The name view is only set when activityType has entries, so a recycled holder keeps its
        // old text otherwise.
        if (activityType != null && activityType.size() > 0 ) {
            if (activityTitles != null && activityTitles.size() > 0 ) {
                String actionTitle="";
                if (activityTitles.get(position) == "" || activityTitles.get(position).equalsIgnoreCase("null")){
                    actionTitle = activityType.get(position);
                }else{
                    actionTitle = activityType.get(position);
                }
                holder.mActivityName.setText(actionTitle);
            }  else {
                holder.mActivityName.setText(activityType.get(position));
            }
        }

        // The listener captures the position passed to this bind. A new listener replaces the old
        // one each time the holder is rebound.
        holder.mActivityPractice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches send identical extras. Only the pre-N branch adds
                // FLAG_ACTIVITY_NEW_TASK, so the activity starts in a new task there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Intent intent = new Intent(mContext, PracticeActivity.class);
                    intent.putExtra("activityType", activityType.get(position));
                    intent.putExtra("bookId", bookId);
                    // The key is spelled "chapterid" in lower case, and PracticeActivity must read
                    // that exact key.
                    intent.putExtra("chapterid", chapterId);
                    intent.putExtra("quizId", activityIds.get(position));
                    intent.putExtra("shopview", shopView);
                    intent.putExtra("quizType", "QA");
                    intent.putExtra("pageContext", "learn");

                    mContext.startActivity(intent);
                }else {
                    Intent intent = new Intent(mContext, PracticeActivity.class);
                    intent.putExtra("activityType", activityType.get(position));
                    intent.putExtra("bookId", bookId);
                    intent.putExtra("chapterid", chapterId);
                    intent.putExtra("quizId", activityIds.get(position));
                    intent.putExtra("shopview", shopView);
                    intent.putExtra("quizType", "QA");
                    intent.putExtra("pageContext", "learn");

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.chapter_qa_list_item, viewGroup, false);
        return new ViewHolder(view);
    }


}
