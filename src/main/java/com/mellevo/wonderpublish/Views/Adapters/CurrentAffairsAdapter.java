/*
 * Shows current-affairs entries from three parallel lists, one row per title, each with a numbered
 * title, an image resource and body text; position i reads index i of all three lists.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellevo.winners.R;

import java.util.List;

public class CurrentAffairsAdapter extends RecyclerView.Adapter<CurrentAffairsAdapter.ViewHolder> {

    List<Integer> imageList;
    List<String> titleList;
    List<String> contentList;

    public CurrentAffairsAdapter(List<String> titleList,List<Integer> imageList, List<String> contentList) {
        this.titleList = titleList;
        this.imageList = imageList;
        this.contentList = contentList;
    }

    @Override
    public int getItemCount() {
        // The count comes from the title list alone, so the image and content lists must be at
        // least as long or binding throws IndexOutOfBoundsException.
        return titleList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        // Numbering starts at 1: position 0 with title "Budget" shows "1. Budget".
        viewHolder.title.setText((i+1)+". "+titleList.get(i));
        // Each entry is a drawable resource id.
        viewHolder.imageView.setImageResource(imageList.get(i));
        viewHolder.content.setText(contentList.get(i));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.current_affairs_recyclerview_items, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView imageView;
        private TextView content;

        public ViewHolder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.currentAffairsTitle);
            imageView = view.findViewById(R.id.currentAffairsImage);
            content = view.findViewById(R.id.currentAffairsContent);
        }
    }
}
