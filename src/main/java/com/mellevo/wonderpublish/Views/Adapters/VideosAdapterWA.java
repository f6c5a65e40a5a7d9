/*
 * Shows a list of videos in which each row takes a thumbnail drawable resource, a title and a
 * description from three parallel lists at the same index. The row count follows the title list
 * alone, so the other two lists need at least as many entries or binding throws
 * IndexOutOfBoundsException.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellevo.winners.R;

import java.util.List;

public class VideosAdapterWA extends RecyclerView.Adapter<VideosAdapterWA.ViewHolder> {
    /**
     * Drawable resource ids for setImageResource. All three lists are the caller's own, so their
     * changes show once the adapter is notified.
     */
    List<Integer> mThumbnailList;
    List<String> mTitleList;
    List<String> mDescriptionList;

    public VideosAdapterWA(List<Integer> mThumbnailList, List<String> mTitleList, List<String> mDescriptionList) {
        this.mThumbnailList = mThumbnailList;
        this.mTitleList = mTitleList;
        this.mDescriptionList = mDescriptionList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView thumbnail;
        private TextView title, description;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.videosThumbnail);
            title = itemView.findViewById(R.id.videosTitle);
            description = itemView.findViewById(R.id.videosDescription);
        }
    }
    @Override
    public int getItemCount() {
        // Only the title list sets the count, for example 5 titles give 5 rows.
        return mTitleList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.thumbnail.setImageResource(mThumbnailList.get(position));
        holder.title.setText(mTitleList.get(position));
        holder.description.setText(mDescriptionList.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's Context. Passing false leaves attaching the view to the
        // RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.videos_recyclerview_items, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }
}
