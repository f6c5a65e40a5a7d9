/*
 * Binds parallel lists to rows. names sets the row count, while subTitles, resIds and
 * bookResources are read at the same position only when they are long enough. A shorter or null
 * list leaves a row without a subtitle, seen mark, status or delete button. Taps go to a
 * ResourceActionListener by adapter position, and the adapter itself changes no data.
 * setUsedResStr and setBusy replace the seen list and the busy ids and rebind every row.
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of a book content resource tab (flash cards, Q&A, solutions, videos). The lists are read by
 * the same position. A resource whose id is in usedResStr (",id1,id2,") is marked seen. Rows whose
 * bookResources flag is false were added by the user and get a delete button; share shows only when
 * sharing is on.
 */
public class ChapterResourceAdapter extends RecyclerView.Adapter<ChapterResourceAdapter.ViewHolder> {

    /**
     * Each method gets the position from getAdapterPosition at tap time, which is
     * RecyclerView.NO_POSITION (-1) while the row is being removed, so implementations can receive
     * -1.
     */
    public interface ResourceActionListener {
        void onResourceOpened(int position);

        void onResourceShared(int position);

        void onResourceDeleted(int position);
    }

    private final Context mContext;
    private final List<String> names;
    private final List<String> subTitles;
    private final List<String> resIds;
    private final List<Boolean> bookResources;
    private final int iconRes;
    private final boolean shareEnabled;
    private final ResourceActionListener listener;
    private String usedResStr;
    /**
     * Ids whose rows show busyText in the status line; all busy rows share one text.
     */
    private final Set<String> busyIds = new HashSet<>();
    private String busyText = "";

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        ImageView iconImg, deleteImg;
        TextView titleTxt, subTitleTxt, statusTxt, seenTxt, shareTxt;

        public ViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.resourceItemLayout);
            iconImg = itemView.findViewById(R.id.resourceIconImg);
            titleTxt = itemView.findViewById(R.id.resourceTitleTxt);
            subTitleTxt = itemView.findViewById(R.id.resourceSubTitleTxt);
            statusTxt = itemView.findViewById(R.id.resourceStatusTxt);
            seenTxt = itemView.findViewById(R.id.resourceSeenTxt);
            shareTxt = itemView.findViewById(R.id.resourceShareTxt);
            deleteImg = itemView.findViewById(R.id.resourceDeleteImg);
        }
    }

    public ChapterResourceAdapter(Context context, List<String> names, List<String> subTitles, List<String> resIds,
                                  List<Boolean> bookResources, String usedResStr, int iconRes, boolean shareEnabled,
                                  ResourceActionListener listener) {
        this.mContext = context;
        this.names = names;
        this.subTitles = subTitles;
        this.resIds = resIds;
        this.bookResources = bookResources;
        // Null becomes an empty string, so the contains check in onBindViewHolder needs no null
        // test; an empty string marks no row as seen.
        this.usedResStr = usedResStr == null ? "" : usedResStr;
        this.iconRes = iconRes;
        this.shareEnabled = shareEnabled;
        this.listener = listener;
    }

    public void setUsedResStr(String usedResStr) {
        this.usedResStr = usedResStr == null ? "" : usedResStr;
        notifyDataSetChanged();
    }

    /**
     * Marks the rows of the given resource ids with the status text (for example a running
     * download).
     */
    public void setBusy(Set<String> ids, String text) {
        // The set is replaced, not merged: ids from an earlier call lose their status unless they
        // are passed again, and null ids clear every status.
        busyIds.clear();
        if (ids != null) {
            busyIds.addAll(ids);
        }
        busyText = text;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.chapter_resource_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.titleTxt.setText(names.get(position));
        // The size check lets subTitles be shorter than names. As with a missing subtitle, an
        // empty one or the text "null" hides the line.
        String subTitle = subTitles != null && position < subTitles.size() ? subTitles.get(position) : null;
        if (subTitle == null || subTitle.isEmpty() || subTitle.equalsIgnoreCase("null")) {
            holder.subTitleTxt.setVisibility(View.GONE);
        } else {
            holder.subTitleTxt.setVisibility(View.VISIBLE);
            holder.subTitleTxt.setText(subTitle);
        }
        // With iconRes 0, the image is left as the layout sets it.
        if (iconRes != 0) {
            holder.iconImg.setImageResource(iconRes);
        }
        String resId = resIds != null && position < resIds.size() ? resIds.get(position) : null;
        // The commas around the id keep it from matching part of another id. In ",7,17,", id 1
        // looks for ",1," and is not seen.
        holder.seenTxt.setVisibility(resId != null && usedResStr.contains("," + resId + ",") ? View.VISIBLE : View.GONE);
        if (resId != null && busyIds.contains(resId)) {
            holder.statusTxt.setVisibility(View.VISIBLE);
            holder.statusTxt.setText(busyText);
        } else {
            holder.statusTxt.setVisibility(View.GONE);
        }
        // A missing entry counts as a book resource and hides delete. A null entry, like false,
        // shows it, since only Boolean.TRUE counts.
        boolean fromBook = bookResources == null || position >= bookResources.size() || Boolean.TRUE.equals(bookResources.get(position));
        holder.deleteImg.setVisibility(fromBook ? View.GONE : View.VISIBLE);
        holder.shareTxt.setVisibility(shareEnabled ? View.VISIBLE : View.GONE);

        // All three listeners are set on every bind, so a recycled row reports the position it
        // holds at tap time.
        holder.itemLayout.setOnClickListener(v -> listener.onResourceOpened(holder.getAdapterPosition()));
        holder.shareTxt.setOnClickListener(v -> listener.onResourceShared(holder.getAdapterPosition()));
        holder.deleteImg.setOnClickListener(v -> listener.onResourceDeleted(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return names == null ? 0 : names.size();
    }
}
