/*
 * Shows video items as download rows, each with cancel, pause and start controls whose visibility
 * follows the item's state, plus a delete checkbox in selection mode. Each bind stores the row
 * position as the tag of four clickable views and makes the adapter their click listener. onClick
 * reads that tag back and routes the click to one of the four DownloadedVideoClickListener
 * callbacks. Checked rows come from selectedPosition, and selection mode is switched with
 * enableSelection.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.VideoItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.mellevo.winners.R;

import java.util.List;

public class DownloadedVideoAdapter extends RecyclerView.Adapter<DownloadedVideoAdapter.ViewHolder> implements View.OnClickListener {

    private static final String TAG = "DowloadedVideoAdapter";
    private List<VideoItem> videoModelList, distinctVideoModelList;
    /**
     * Positions of checked rows held as decimal strings, e.g. "4" for the fifth row.
     */
    private List<String> selectedPosition;
    Context context;
    com.android.wslibrary.parsing.OfflineChecker offlineChecker;
    private boolean isEnabledSelection = false;
    private DownloadedVideoClickListener clickListener;
    private ViewHolder currentViewHolder;

    public DownloadedVideoAdapter(List<VideoItem> videoModelList, List<String> selectedPosition, DownloadedVideoClickListener clickListener, Context context){
        this.videoModelList = videoModelList;
        this.selectedPosition = selectedPosition;
        this.clickListener = clickListener;
        this.context = context;
    }


    public void enableSelection(boolean enabled){
        isEnabledSelection = enabled;
    }

    public boolean isEnabledAlready(){
        return isEnabledSelection;
    }

    @Override
    public int getItemCount() {
        return videoModelList == null? 0:videoModelList.size();
    }

    public boolean isNetworkConnected() {

        // The checker is created on first use and reused after that.
        if (offlineChecker == null) {
            offlineChecker = new com.android.wslibrary.parsing.OfflineChecker();
        }
        return offlineChecker.isOnline(context);
    }

    @Override
    public void onClick(View view) {
        // The tag is the Integer position set in onBindViewHolder, captured when the row was last
        // bound.
        int position = (int) view.getTag();
        if (view.getId() == R.id.cancel_progress_layout) {
            clickListener.onCancel(view, position);
        } else if (view.getId() == R.id.pauseLayout) {
            // The clicked view is the row's own pause layout.
            if(isNetworkConnected()){
                // Hidden only when online; offline the button stays visible, and the listener is
                // told of the click either way.
                view.setVisibility(View.GONE);
            }
            clickListener.onPause(view, position);
        } else if (view.getId() == R.id.startDownloadLayout) {
            if(isNetworkConnected()){
                view.setVisibility(View.GONE);
            }
            clickListener.onStart(view, position);
        }  else {
            // Any other tagged view, which in this adapter is the downloadCardView, counts as an
            // item click.
            clickListener.onItemClicked(view, position);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        com.mellevo.wonderpublish.binding.BaseDownloadItemBinding binding;

        public ViewHolder(com.mellevo.wonderpublish.binding.BaseDownloadItemBinding serviceBinding) {
            super(serviceBinding.getRoot());
            binding = serviceBinding;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        com.mellevo.wonderpublish.binding.BaseDownloadItemBinding baseSubscribeEbookItemBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.download_video_list_view, parent, false);
        return new ViewHolder(baseSubscribeEbookItemBinding);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.d(TAG,"download video model list size: "+videoModelList.size());
        VideoItem model = videoModelList.get(position);

        holder.binding.setVariable(3, model);
        // Applies the bound model at once instead of on the next frame, before the visibility
        // changes below.
        holder.binding.executePendingBindings();

        currentViewHolder = holder;

        // Completed is tested first, so a model that is both completed and bookmarked shows cancel
        // and pause. Bookmarked alone shows cancel and start, and otherwise all three controls are
        // hidden.
        if(model.isCompleted()){
            holder.binding.cancelProgressLayout.setVisibility(View.VISIBLE);
            holder.binding.pauseLayout.setVisibility(View.VISIBLE);
            holder.binding.startDownloadLayout.setVisibility(View.GONE);
        }
        else if(model.isBookmarked()){
            holder.binding.cancelProgressLayout.setVisibility(View.VISIBLE);
            holder.binding.pauseLayout.setVisibility(View.GONE);
            holder.binding.startDownloadLayout.setVisibility(View.VISIBLE);
        }
        else {
            holder.binding.cancelProgressLayout.setVisibility(View.GONE);
            holder.binding.pauseLayout.setVisibility(View.GONE);
            holder.binding.startDownloadLayout.setVisibility(View.GONE);
        }

        // The checkbox and status view appear only while selection mode is on.
        if(isEnabledSelection){
            holder.binding.deleteCheckbox.setVisibility(View.VISIBLE);
            holder.binding.statusView.setVisibility(View.VISIBLE);
        }else {
            holder.binding.deleteCheckbox.setVisibility(View.GONE);
            holder.binding.statusView.setVisibility(View.GONE);
        }

        // Checked when selectedPosition holds this position as a string, e.g. row 2 is checked if
        // the list contains "2".
        holder.binding.deleteCheckbox.setChecked(selectedPosition.contains(String.valueOf(position)));

        ((RequestBuilder)((RequestBuilder) Glide
                .with(holder.binding.videoLinkThumbnail.getContext())
                .load(model.getSubjectName())
                .thumbnail(0.1f)
                .placeholder(R.drawable.video_placeholder))
                .error(R.drawable.video_placeholder))
                .into(holder.binding.videoLinkThumbnail);

        // Each clickable view carries the position so the shared onClick can tell rows apart; the
        // same adapter instance listens on all four views.
        holder.binding.cancelProgressLayout.setTag(position);
        holder.binding.downloadCardView.setTag(position);
        holder.binding.pauseLayout.setTag(position);
        holder.binding.startDownloadLayout.setTag(position);
        holder.binding.cancelProgressLayout.setOnClickListener(this);
        holder.binding.downloadCardView.setOnClickListener(this);
        holder.binding.pauseLayout.setOnClickListener(this);
        holder.binding.startDownloadLayout.setOnClickListener(this);
    }

    /**
     * Callbacks receive the clicked view and its bind-time row position; pause and start are sent
     * whether or not the device is online.
     */
    public interface DownloadedVideoClickListener {
        void onItemClicked(View view, int position);

        void onCancel(View view, int position);

        void onPause(View view, int position);

        void onStart(View view, int position);
    }
}
