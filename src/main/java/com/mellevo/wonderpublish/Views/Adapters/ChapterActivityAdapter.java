/*
 * Lists the activities of one book chapter, one row per entry in activityType. The other lists are
 * read at the same position, so each must be at least as long. A row shows its type as the name, a
 * seen marker when its resource id is in the used-ids string, and buttons for practice, learn,
 * score review and, when enabled, sharing. Each button first logs a Firebase Analytics event
 * tagged with the book, chapter and quiz ids, then hands off: practice to the hosting
 * BookContentActivity, learn and score review to new activities, and share to the fragment.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.BookContentActivity;
import com.mellevo.wonderpublish.Views.Activity.PracticeActivity;
import com.mellevo.wonderpublish.Views.Activity.ScoreReviewActivity;
import com.mellevo.wonderpublish.Views.Fragment.ChapterActivitiesFragment;

import java.util.List;

public class ChapterActivityAdapter extends RecyclerView.Adapter<ChapterActivityAdapter.ViewHolder> {
    private static final String TAG = "ActivityAdapter";
    private Context mContext;
    private List<String> activityType;
    private List<String> activityTitles;
    /**
     * Resource ids, one per row. They are used for the seen check and passed as quiz or resource
     * id when opening an activity, while activityIds go into the analytics events and into score
     * review's quizId.
     */
    private List<String> resIds;
    private List<String> activityIds;
    private String usedResStr;
    private String bookId;
    private int chapterId;
    /**
     * True when the chapter is viewed from the shop rather than the library; it hides score review
     * and is logged as FROM_SHOP.
     */
    private boolean shopView;
    private ChapterActivitiesFragment activitiesFragment;
    private FirebaseAnalytics mFirebaseAnalytics;

    public class ViewHolder extends RecyclerView.ViewHolder {


        public TextView mActivityName;
        public TextView mActivityPractice;
        public TextView mActivityLearn;
        public TextView mActivityScore;
        public TextView seenTxt;
        public TextView showDetailsView;

        public ViewHolder(View itemView) {
            super(itemView);

            mActivityName = (TextView) itemView.findViewById(R.id.exercisetitle);
            mActivityPractice = (TextView) itemView.findViewById(R.id.exercisepractise);
            mActivityLearn = (TextView) itemView.findViewById(R.id.exerciselearn);
            mActivityScore = (TextView) itemView.findViewById(R.id.exercisescore);
            seenTxt = (TextView) itemView.findViewById(R.id.seenTxt);
            showDetailsView = (TextView) itemView.findViewById(R.id.showshareview);
        }
    }

    public ChapterActivityAdapter(Context context, List<String> activityType, List<String> activityTitles,
                                  List<String> activityIds, List<String> resIds, String bookId, int chapterId, Boolean shopView
    ,String resIdsString, ChapterActivitiesFragment activitiesFragment) {
        this.mContext = context;
        this.activityTitles = activityTitles;
        this.activityType = activityType;
        this.bookId = bookId;
        this.usedResStr = resIdsString;
        this.resIds=resIds;
        this.chapterId=chapterId;
        this.activityIds=activityIds;
        this.shopView=shopView;
        this.activitiesFragment = activitiesFragment;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

    }



    @Override
    public int getItemCount() {
        return activityType.size();
    }

    @Override
    public void onBindViewHolder(final ChapterActivityAdapter.ViewHolder holder, final int position) {
        // Set item views based on the data model
        if (activityType != null && activityType.size() > 0) {
            if (activityTitles != null && activityTitles.size() > 0) {
                String name;
                if (activityTitles.get(position) != "" && !activityTitles.get(position).equalsIgnoreCase("null")) {
                    name = activityType.get(position);
                }
                else
                    name = activityType.get(position);
                holder.mActivityName.setText(name);
            }
            else {
                holder.mActivityName.setText(activityType.get(position));
            }
        }

        // Wrapping the id in commas matches whole entries only. With usedResStr ",12,34,", the id
        // "34" matches but "3" does not, so the string needs a leading and trailing comma for its
        // first and last ids to match.
        if(usedResStr.contains(","+resIds.get(position)+",")){
            holder.seenTxt.setVisibility(View.VISIBLE);
        }else{
            holder.seenTxt.setVisibility(View.GONE);
        }

        // Score review is hidden in shop view, and its click handler below also refuses there.
        if(shopView)
            holder.mActivityScore.setVisibility(View.GONE);
        holder.mActivityPractice.setOnClickListener(v -> {
            holder.mActivityPractice.setEnabled(false);

            Bundle bItem = new Bundle();
            bItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + bookId);
            bItem.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + chapterId);
            bItem.putString("QUIZ_ID", "QuizId: "+ activityIds.get(position));
            if(shopView)
                bItem.putString("FROM_SHOP","From_Shop: true");
            else
                bItem.putString("FROM_SHOP","From_Shop: false");
            bItem.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_practice");
            // After logging, the practice request goes to the host screen, so mContext must be a
            // BookContentActivity or the cast below throws ClassCastException.
            mFirebaseAnalytics.logEvent("Book_Open_Practice",bItem);
            ((BookContentActivity) mContext).checkType(activityType.get(position), resIds.get(position),
                    bookId, chapterId, activityIds.get(position), shopView, false, false,false);
            // Re-enable the button after a short delay to prevent repeated taps
            Handler handler = new Handler();
            // 3500 ms is 3.5 seconds. The Handler is created on the thread running the click, the
            // main thread, so the re-enable runs there too.
            handler.postDelayed(() -> holder.mActivityPractice.setEnabled(true), 3500);
        });

        // A static flag on BookContentActivity decides sharing for all rows. The listener is
        // cleared when sharing is off so a recycled row cannot keep a share handler from an
        // earlier bind.
        if(BookContentActivity.enableShareDeeplink){
            holder.showDetailsView.setVisibility(View.VISIBLE);
            holder.showDetailsView.setOnClickListener(view -> {
                activitiesFragment.onShareItemClicked(position);
            });
        }else{
            holder.showDetailsView.setVisibility(View.GONE);
            holder.showDetailsView.setOnClickListener(null);
        }

        holder.mActivityLearn.setOnClickListener(v-> {

            Bundle bItem = new Bundle();
            bItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + bookId);
            bItem.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + chapterId);
            bItem.putString("QUIZ_ID", "QuizId: "+ activityIds.get(position));
            if(shopView)
                bItem.putString("FROM_SHOP","From_Shop: true");
            else
                bItem.putString("FROM_SHOP","From_Shop: false");
            bItem.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_learn");
            mFirebaseAnalytics.logEvent("Book_Open_Learn",bItem);

            // Learn opens PracticeActivity in learn mode; its quizId extra carries the row's
            // resource id, not its activity id.
            Intent practiceIntent=new Intent(mContext, PracticeActivity.class);
            practiceIntent.putExtra("activityType",activityType.get(position));
            practiceIntent.putExtra("bookId",bookId);
            practiceIntent.putExtra("chapterid",chapterId);
            practiceIntent.putExtra("quizId", resIds.get(position));
            practiceIntent.putExtra("shopview", shopView);
            practiceIntent.putExtra("pageContext", "learn");
            // The flag is added only below API level 24 (Android N); on newer versions the intent
            // is started with no extra flags.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                practiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(practiceIntent);
        });

        holder.mActivityScore.setOnClickListener(v-> {
            // In shop view, score review only shows a notice, through the fragment's custom snack
            // bar when it has one and a Toast otherwise.
            if(shopView){
                if(activitiesFragment.getCustomSnackBar()!=null)
                    activitiesFragment.getCustomSnackBar().show("Score review is available only for books in your library",Snackbar.LENGTH_SHORT);
                else
                    Toast.makeText(mContext, "Score review is available only for books in your library", Toast.LENGTH_SHORT).show();
            }else{
                Bundle bItem = new Bundle();
                bItem.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + bookId);
                bItem.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + chapterId);
                bItem.putString("QUIZ_ID", "QuizId: "+ activityIds.get(position));
                bItem.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_score_review");
                mFirebaseAnalytics.logEvent("Book_Open_Score_Review",bItem);

                // Score review gets both ids for the row: resId from resIds and quizId from
                // activityIds.
                Intent scorereviewIntent=new Intent(mContext, ScoreReviewActivity.class);
                scorereviewIntent.putExtra("activityType",activityType.get(position));
                scorereviewIntent.putExtra("bookId",bookId);
                scorereviewIntent.putExtra("chapterid",chapterId);
                scorereviewIntent.putExtra("resId",resIds.get(position));
                scorereviewIntent.putExtra("quizId", activityIds.get(position));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    scorereviewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                mContext.startActivity(scorereviewIntent);
            }

        });
    }


    @Override
    public ChapterActivityAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, since RecyclerView attaches
        // item views itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.chapter_activities_list_item, parent, false);
        ChapterActivityAdapter.ViewHolder myViewHolder = new ChapterActivityAdapter.ViewHolder(v);
        return myViewHolder;
    }
}
