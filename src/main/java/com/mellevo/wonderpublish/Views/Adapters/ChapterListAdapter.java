/*
 * Shows a chapter list in which each row has a number, a title, a lock icon for locked chapters
 * and a flag for chapters named in a JSON array of updates. Rows come from chapterTitles by
 * position, and chapterList is read at the same position for the lock state and chapter id. Both
 * must therefore line up, and chapterList must be at least as long as chapterTitles.
 * updateChapterList swaps in new data and redraws every row, and tapping a title outside shop view
 * records its position.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.Chapter;
import com.mellevo.winners.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChapterListAdapter extends RecyclerView.Adapter<ChapterListAdapter.ViewHolder> {

    private String[] chapterTitles;
    private Context mContext;
    private Boolean mShopView;
    int selectedPosition = -1;
    List<Chapter> chapterList;
    private JSONArray updatedChapterId;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mChapterName, chapterCounter;
        public ImageView notificationIcon, mChapterLockIcon;

        public ViewHolder(final View listItem) {
            super(listItem);
            mChapterName = listItem.findViewById(R.id.chapterttitle);
            chapterCounter = listItem.findViewById(R.id.chapterCounterTxt);
            mChapterName.setClickable(true);

            mChapterLockIcon = listItem.findViewById(R.id.chapterlock);
            notificationIcon = listItem.findViewById(R.id.notification_flag);
        }
    }

    public ChapterListAdapter() {
    }

    public ChapterListAdapter(Context mContext, String[] chapterTitles, List<Chapter> chapterList, JSONArray updatedChapterId, Boolean mShopView) {
        this.mContext = mContext;
        this.chapterTitles = chapterTitles;
        this.mShopView = mShopView;
        this.chapterList = chapterList;
        this.updatedChapterId = updatedChapterId;
    }

    @Override
    public int getItemCount() {
        return chapterTitles.length;
    }

    /**
     * chapterList is cleared and refilled in place rather than replaced, so the list object given
     * to the constructor ends up holding the new chapters. notifyDataSetChanged redraws every row,
     * since positions may no longer match.
     */
    public void updateChapterList(String[] chapterTitles, List<Chapter> list, JSONArray updatedChapterId) {
        chapterList.clear();
        this.chapterTitles = null;
        this.updatedChapterId = null;

        this.chapterList.addAll(list);
        this.chapterTitles = chapterTitles;
        this.updatedChapterId = updatedChapterId;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {

        if (chapterTitles != null && chapterTitles.length > 0) {
            // Each title must contain a space, or index 1 is out of range. "3. Motion" splits into
            // "3." and "Motion", and only the part after the first space is shown as the name.
            String[] chapterCounterTitle = chapterTitles[i].split(" ", 2);
            holder.mChapterName.setText(chapterCounterTitle[1]);
            if (chapterList.get(i).isUnlocked()) {
                holder.mChapterName.setTextColor(ContextCompat.getColor(mContext, R.color.colorActionBarText));
                holder.chapterCounter.setTextColor(ContextCompat.getColor(mContext, R.color.colorActionBarText));
                holder.mChapterLockIcon.setVisibility(View.GONE);
            } else {
                holder.mChapterName.setTextColor(ContextCompat.getColor(mContext, R.color.colorActionBarText));
                holder.chapterCounter.setTextColor(ContextCompat.getColor(mContext, R.color.colorActionBarText));
                holder.mChapterLockIcon.setVisibility(View.VISIBLE);
            }
            // The split pattern is a regex whose dot matches any character, so it cuts at the
            // first character followed by a space: "12. Force" gives "12", the number without its
            // dot.
            holder.chapterCounter.setText(chapterTitles[i].split(". ", 2)[0]);

            if (updatedChapterId != null && updatedChapterId.length() > 0) {
                // The flag is cleared before the scan so a recycled row does not keep it. Any
                // matching entry shows it, and the loop keeps going after a match. An entry
                // without a "chapterId" string is logged and skipped.
                holder.notificationIcon.setVisibility(View.GONE);
                for (int j = 0; j < updatedChapterId.length(); j++) {
                    try {
                        if (chapterList.get(i).getChapterId().equals(updatedChapterId.getJSONObject(j).getString("chapterId"))) {
                            holder.notificationIcon.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        Log.e("ChapterListAdapter", "problem while getting chapter notification object", e);
                    }
                }
            } else {
                holder.notificationIcon.setVisibility(View.GONE);
            }
        }

        // The listener captures the position at bind time. Outside shop view it stores that
        // position in selectedPosition and redraws all rows.
        holder.mChapterName.setOnClickListener(v -> {
            if (!mShopView) {
                selectedPosition = i;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup group, final int i) {
        View listItem = LayoutInflater.from(mContext).inflate(R.layout.chapternamelistitem, group, false);
        ViewHolder viewHolder = new ViewHolder(listItem);
        return viewHolder;
    }
}
