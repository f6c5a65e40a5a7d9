/*
 * Binds a list of independent video resources into card rows. Each row shows a title, a thumbnail
 * loaded by Glide, a "new" or "updated" label, and either a play or a stop control. The label
 * comes from two marker strings. A resource counts as used when usedResStr contains its formatted
 * id, and as flagged when updatedOrNewResStr contains it: used and flagged shows "updated", unused
 * and flagged shows "new". The playing control follows currentPlayingTrack, which setPlayingTrack
 * changes before redrawing every row, and the refresh overloads swap the marker strings and choose
 * how much of the list to redraw.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.constants.ResourceKeys;
import com.android.wslibrary.models.IndependentResModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.VideosActivityWA;

import java.util.List;

public class IndependentVideoAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<IndependentVideoAdapter.ViewHolder> {
    private List<IndependentResModel> videosList;
    private Context mContext;
    /**
     * Stays null until setClickListener is called, and bind wires the taps only when it is set, so
     * it must be set before rows are bound for their taps to work.
     */
    private VideosActivityWA.VideoItemClickListener listener;
    /**
     * Compared case-insensitively with each row's resource link to decide which row shows the stop
     * control instead of play.
     */
    private String currentPlayingTrack;
    private String usedResStr="";
    private String updatedOrNewResStr="";
    private ColorStateList updatedBgColor;

    public IndependentVideoAdapter(Context context, List<IndependentResModel> videosList, String usedResStr, String updatedOrNewResStr){
        mContext = context;
        this.videosList  = videosList;
        // The starting playing track is the audio track stored as playing. A null value means no
        // row shows the stop control until setPlayingTrack is called.
        currentPlayingTrack = Mellevo.getInstance().getLibraryDb().getCurrentAudioTrack();
        this.usedResStr=usedResStr;
        this.updatedOrNewResStr=updatedOrNewResStr;
        // Built once here, so every "updated" label in the list shares this one tint instance.
        updatedBgColor=ColorStateList.valueOf(context.getResources().getColor(R.color.colorAccentOld));
    }

    @Override
    public int getItemCount() {
        return videosList.size();
    }
    /**
     * Stores the new marker strings without notifying, so rows already on screen keep their old
     * labels until something else makes them bind again.
     */
    public void refresh(String usedResStr, String updatedOrNewResStr) {
        refresh(-1,usedResStr,updatedOrNewResStr,false);
    }
    public void setClickListener(VideosActivityWA.VideoItemClickListener mListener)
    {
        listener = mListener;
    }

    /**
     * Redraws every row, not only the new one, so the row that was playing before also loses its
     * stop control.
     */
    public void setPlayingTrack(String identifier){
        currentPlayingTrack = identifier;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull IndependentVideoAdapter.ViewHolder holder, int position) {
        holder.bind(position, videosList.get(position));
    }

    @NonNull
    @Override
    public IndependentVideoAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.independent_video_list_item, parent, false);
        return new IndependentVideoAdapter.ViewHolder(view);
    }
    /**
     * Stores the strings and redraws: an itemPos of -1 redraws the whole list, and any other value
     * redraws only that row.
     */
    public void refresh(int itemPos, String usedResStr, String updatedOrNewResStr) {
        refresh(itemPos,usedResStr,updatedOrNewResStr,true);
    }
    /**
     * With notifyChanges false the strings are only stored and itemPos is ignored.
     */
    public void refresh(int itemPos, String usedResStr, String updatedOrNewResStr, boolean notifyChanges) {
        this.usedResStr=usedResStr;
        this.updatedOrNewResStr=updatedOrNewResStr;
        if (notifyChanges){
            if (itemPos==-1)notifyDataSetChanged();
            else notifyItemChanged(itemPos);
        }
    }

    public class ViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder{
        private TextView videolinktitle;
        private ImageView videolinkthumbnail;
        private TextView btnPlayAudio;
        private TextView stopAudio;
        private LinearLayout videolayout,shareLinearLayout;
        private TextView label;
        private TextView seenTxt;
        private CardView videoCard;
        private ColorStateList defaultLabelTint;

        public ViewHolder(View  view){
            super(view);
            shareLinearLayout=view.findViewById(R.id.shareLinearLayout);
            btnPlayAudio =(TextView) view.findViewById(R.id.showaudioview);
            stopAudio = (TextView) view.findViewById(R.id.stopAudio);
            videolayout =(LinearLayout) view.findViewById(R.id.videolayout);
            videoCard=view.findViewById(R.id.videoCard);
            seenTxt=view.findViewById(R.id.seenTxt);
            videolinktitle = (TextView) view.findViewById(R.id.videolinktitle);
            videolinkthumbnail = (ImageView) view.findViewById(R.id.videolinkthumbnail);
            label=view.findViewById(R.id.endDateTxt);
            // Read before any bind changes it, so this holds the layout's own tint, which "new"
            // labels restore.
            defaultLabelTint=label.getBackgroundTintList();
        }

        public void bind(int position, IndependentResModel video) {
            // These two are hidden for every row, and nothing in bind shows them again.
            shareLinearLayout.setVisibility(View.GONE);
            seenTxt.setVisibility(View.GONE);
            // "Updated" is tested first, but it needs a used id and "new" needs an unused one, so
            // a resource can never match both. An id present in both strings gives "updated", one
            // present only in updatedOrNewResStr gives "new", and one absent from
            // updatedOrNewResStr hides the label.
            if (isUpdatedRes(video.getResId())) {
                label.setText(R.string.updated);
                label.setBackgroundTintList(updatedBgColor);
                label.setVisibility(View.VISIBLE);
            } else {
                if (isNewRes(video.getResId())) {
                    label.setText(R.string.new_);
                    // The layout's own tint is restored here, so a recycled view does not keep the
                    // updated colour on a "new" label.
                    label.setBackgroundTintList(defaultLabelTint);
                    label.setVisibility(View.VISIBLE);
                } else {label.setVisibility(View.GONE);}
            }
            videolinktitle.setText(video.getResName());

            if(listener != null)
            {
                // The lambdas capture the position passed to this bind, so a tap reports that
                // position even if the list shifts later without a rebind.
                btnPlayAudio.setOnClickListener(v -> listener.onAudioClicked(position, video));
                videoCard.setOnClickListener(v -> listener.onVideoClicked(position, video));
                stopAudio.setOnClickListener(v -> listener.onAudioStop());
            }
            // A null current track sends every row down the play branch.
            if(currentPlayingTrack!=null && currentPlayingTrack.equalsIgnoreCase(video.getResLink())){
                btnPlayAudio.setVisibility(View.GONE);
                stopAudio.setVisibility(View.VISIBLE);
            }else {
                btnPlayAudio.setVisibility(View.VISIBLE);
                stopAudio.setVisibility(View.GONE);
            }

            // The resource link is inserted into the image path unchanged, so it is used as an
            // identifier rather than as a full address.
            String thumbnail="https://i.ytimg.com/vi/"+video.getResLink()+
                    "/hq720.jpg?sqp=-oaymwEZCOgCEMoBSFXyq4qpAwsIARUAAIhCGAFwAQ==&rs=AOn4CLBilBbDRvGZxa9XbFa4MHTPTUc-uA";
            // The placeholder shows while the image loads and again if the load fails, and DATA
            // caching keeps the fetched source image on disk. With a null context no load starts,
            // and the image view keeps whatever it showed before.
            if(mContext!=null)Glide.with(mContext).load(thumbnail).placeholder(R.drawable.video_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.video_placeholder).into(videolinkthumbnail);

        }

        /**
         * Both checks use a plain substring match on the formatted id, so the marker format
         * decides how one id is kept from matching inside another.
         */
        public boolean isNewRes(String resId) {
            return isUnusedRes(resId)&&updatedOrNewResStr.contains(String.format(
                    ResourceKeys.UPDATED_OR_NEW_RES_FORMAT,resId));
        }
        /**
         * Any id whose formatted marker is absent from usedResStr counts as unused, including
         * every id when usedResStr is empty.
         */
        public boolean isUnusedRes(String resId) {
            return !usedResStr.contains(String.format(ResourceKeys.USED_RES_FORMAT,resId));
        }

        public boolean isUpdatedRes(String resId) {
            return !isUnusedRes(resId)&&updatedOrNewResStr.contains(String.format(
                    ResourceKeys.UPDATED_OR_NEW_RES_FORMAT,resId));
        }
    }
}
