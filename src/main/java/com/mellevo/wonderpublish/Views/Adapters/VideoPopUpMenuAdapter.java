/*
 * Builds the rows of a pop-up menu for a video player in one of two modes chosen by popUpContext:
 * "speed" (any case) lists playback-speed labels, and any other value lists quality values shown
 * as, for example, "720p". Binding gives the selected row the accent colour and every other row
 * the normal text colour. Each row's click listener first resets every bound row, then highlights
 * itself and applies the choice. The selection lives in static fields, so all instances share it
 * and it survives a rebuilt menu. The constructor that ran decides where colours and the inflater
 * come from: activity when set, otherwise mContext for speed rows or playerActivity for quality
 * rows.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.CustomMediaPlayer;
import com.mellevo.wonderpublish.Views.Activity.CustomPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class VideoPopUpMenuAdapter extends RecyclerView.Adapter<VideoPopUpMenuAdapter.ViewHolder> {

    private static final String TAG = "VideoPopUp Adapter";
    /**
     * Speed labels. The exact text of each entry picks the rate in the click switch, and only the
     * speed constructors set this array.
     */
    private String[] popUpSpeedList;
    /**
     * Static, so each constructor call that sets it overwrites the value for every instance.
     */
    private static String stringQuality;
    /**
     * Quality values for the non-speed mode. This holds the caller's own list rather than a copy,
     * and the speed constructors leave it null.
     */
    private List<Integer> popUpQualityList;
    private List<String> stringResolutionList;
    private Context mContext;
    private String popUpContext;
    /**
     * Every holder bound so far, appended on each bind. The click handlers walk it to clear the
     * old highlight; after recycling a holder can appear more than once, which only repeats the
     * reset.
     */
    private List<ViewHolder> holderList;
    /**
     * Gets its PlaybackParameters set directly when a speed row is clicked and activity is null.
     */
    private SimpleExoPlayer player;
    /**
     * When non-null, this activity receives speed and quality changes and supplies the colours and
     * the inflater.
     */
    private CustomMediaPlayer activity;
    private CustomPlayerActivity playerActivity;
    /**
     * Index of the highlighted speed row. It is public and static, so all instances share it, and
     * it starts at 3, the fourth label, until a click stores that row's adapter position.
     */
    public static int selectedPlayBackSpeed =3;
    /**
     * Also static and shared by every instance. The constructors and a click both store a quality
     * value here.
     */
    private static int selectedPlayBackQuality;
    private boolean isJwplayer;
    private boolean isLiveStream;
    private boolean isVimeo;

    /**
     * Speed menu without a player activity. activity stays null, so colours and the inflater come
     * from mContext and a click sets PlaybackParameters on player itself; isLiveStream stays
     * false.
     */
    public VideoPopUpMenuAdapter(Context mContext, String[] vpuSpeedList, SimpleExoPlayer player, String vpuContext)
    {
        this.mContext=mContext;
        this.popUpSpeedList=vpuSpeedList;
        this.player=player;
        this.popUpContext=vpuContext;
        this.holderList=new ArrayList<>();

    }


    /**
     * Speed menu hosted by a CustomMediaPlayer. mContext stays null, so every colour lookup goes
     * through activity, and a click calls activity.changeVideoSpeed unless isLiveStream is true.
     */
    public VideoPopUpMenuAdapter(CustomMediaPlayer activity, String[] vpuSpeedList, SimpleExoPlayer player, String vpuContext, boolean isLiveStream)
    {
        this.activity=activity;
        this.popUpSpeedList=vpuSpeedList;
        this.player=player;
        this.popUpContext=vpuContext;
        this.holderList=new ArrayList<>();
        this.isLiveStream=isLiveStream;

    }
    /**
     * Quality menu hosted by a CustomMediaPlayer, where a click passes the chosen value to
     * activity.changeVideoQuality. selectedQuality goes into the static field, so it moves the
     * highlight for all instances.
     */
    public VideoPopUpMenuAdapter(CustomMediaPlayer activity, List<Integer> vpuSpeedList, SimpleExoPlayer player, String vpuContext,int selectedQuality,boolean isJwplayer, boolean isVimeo, boolean isLiveStream)
    {
        this.popUpQualityList=new ArrayList<>();
        // Replaces the empty list created just above, so the adapter reads the caller's list and
        // sees any later changes to it.
        this.popUpQualityList=vpuSpeedList;
        this.player=player;
        this.popUpContext=vpuContext;
        this.holderList=new ArrayList<>();
        this.activity=activity;
        this.selectedPlayBackQuality=selectedQuality;
        this.isJwplayer=isJwplayer;
        this.isVimeo=isVimeo;
        this.isLiveStream=isLiveStream;


    }
    /**
     * The same quality menu as the previous constructor, but it also keeps the resolution labels
     * and the static stringQuality, which each later construction overwrites for every instance.
     */
    public VideoPopUpMenuAdapter(CustomMediaPlayer activity, List<Integer> vpuSpeedList, SimpleExoPlayer player, String vpuContext,int selectedQuality,List<String> stringResolutionList, String stringQuality, boolean isJwplayer, boolean isLiveStream, boolean isVimeo)
    {
        this.popUpQualityList=new ArrayList<>();
        this.popUpQualityList=vpuSpeedList;
        this.player=player;
        this.popUpContext=vpuContext;
        this.holderList=new ArrayList<>();
        this.activity=activity;
        this.selectedPlayBackQuality=selectedQuality;
        this.stringResolutionList=stringResolutionList;
        this.stringQuality=stringQuality;
        this.isJwplayer=isJwplayer;
        this.isLiveStream=isLiveStream;
        this.isVimeo=isVimeo;


    }

    /**
     * Quality list hosted by a CustomPlayerActivity. activity stays null here, so the quality rows
     * take their colours from playerActivity and a click changes no quality.
     */
    public VideoPopUpMenuAdapter(CustomPlayerActivity activity,List<Integer> vpuSpeedList,SimpleExoPlayer player,String vpuContext,int selectedQuality)
    {
        this.popUpQualityList=new ArrayList<>();
        this.popUpQualityList=vpuSpeedList;
        this.player=player;
        this.popUpContext=vpuContext;
        this.holderList=new ArrayList<>();
        this.playerActivity=activity;
        this.selectedPlayBackQuality=selectedQuality;


    }

    /**
     * Caches the row's label and its clickable container. Both ids must exist in
     * video_pop_up_menu_item, the layout that onCreateViewHolder inflates in both modes.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView popUpItemText;
        RelativeLayout popUpLinearLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            popUpItemText=(TextView)itemView.findViewById(R.id.videopopupitemtext);
            popUpLinearLayout=(RelativeLayout) itemView.findViewById(R.id.popupitemholder);

        }
    }
    @Override
    public int getItemCount() {
        // popUpContext must be non-null. "speed" in any case, for example "SPEED", counts the
        // speed labels; any other value counts the quality list, which must then have been set.
        if (this.popUpContext.equalsIgnoreCase("speed")) {
            return this.popUpSpeedList.length;
        }
        else
        {
            return this.popUpQualityList.size();
        }


    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (this.popUpContext.equalsIgnoreCase("speed")) {
            // Registers the holder so that a later click on any row can reset its colour.
            holderList.add(holder);
            holder.popUpItemText.setText(this.popUpSpeedList[position]);

            // The selected row gets the accent colour and every other row the normal colour, so a
            // recycled row does not keep an earlier highlight.
            if(selectedPlayBackSpeed==position)
            {
                if(activity!=null) {
                    holder.popUpItemText.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                }
                else
                {
                    holder.popUpItemText.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                }
            }
            else
            {
                if(activity!=null) {
                    holder.popUpItemText.setTextColor(activity.getResources().getColor(R.color.colorActionBarText));
                }
                else
                {
                    holder.popUpItemText.setTextColor(mContext.getResources().getColor(R.color.colorActionBarText));
                }
            }
            // The listener keeps this bind's position for the speed switch, while the highlight
            // index is read from getAdapterPosition when the click happens.
            holder.popUpLinearLayout.setOnClickListener(view -> {

                // On a live stream only the toast appears; both the highlight and the speed stay
                // as they were.
                if(isLiveStream)
                {
                    Toast.makeText(activity, "Cannot change playback speed for Live Classes.", Toast.LENGTH_LONG).show();
                }
                else {

                    // Resets every registered row first, so that only the clicked row ends up
                    // highlighted.
                    for (int i = 0; i < holderList.size(); i++) {
                        if(activity!=null) {
                            holderList.get(i).popUpItemText.setTextColor(activity.getResources().getColor(R.color.colorActionBarText));
                        }
                        else
                        {
                            holderList.get(i).popUpItemText.setTextColor(mContext.getResources().getColor(R.color.colorActionBarText));
                        }
                    }
                    // Stored statically, so a menu rebuilt later highlights this row as well.
                    selectedPlayBackSpeed = holder.getAdapterPosition();
                    if(activity!=null) {
                        holder.popUpItemText.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                    }
                    else
                    {
                        holder.popUpItemText.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                    }
                    // Labels map to rates: for example, "1.5" calls changeVideoSpeed(1.5f) and
                    // "NORMAL" gives 1.0. A label with no case leaves the speed unchanged,
                    // although its row stays highlighted.
                    if (activity != null) {
                        switch (popUpSpeedList[position]) {
                            case "NORMAL":
                                activity.changeVideoSpeed((float) 1.0);
                                break;
                            case "1.75":
                                activity.changeVideoSpeed((float) 1.75);
                                break;
                            case "1.25":
                                activity.changeVideoSpeed((float) 1.25);
                                break;
                            case "1.5":
                                activity.changeVideoSpeed((float) 1.5);
                                break;
                            case "2":
                                activity.changeVideoSpeed(2);
                                break;
                            case "0.75":
                                activity.changeVideoSpeed(0.75f);
                                break;
                            case "0.5":
                                activity.changeVideoSpeed(0.5f);
                                break;
                            case "0.25":
                                activity.changeVideoSpeed(0.25f);
                                break;
                        }
                    } else {

                        // Without a hosting player activity, the speed is applied to the player directly
                        switch (popUpSpeedList[position]) {
                            case "NORMAL":
                                // Declared in the first case. The later cases reuse the variable
                                // because a switch body is a single scope.
                                PlaybackParameters playbackParameters = new PlaybackParameters(1.0f);
                                player.setPlaybackParameters(playbackParameters);
                                break;
                            case "1.75":
                                playbackParameters = new PlaybackParameters(1.75f);
                                player.setPlaybackParameters(playbackParameters);
                                break;
                            case "1.25":
                                playbackParameters = new PlaybackParameters(1.25f);
                                player.setPlaybackParameters(playbackParameters);
                                break;
                            case "1.5":
                                playbackParameters = new PlaybackParameters(1.5f);
                                player.setPlaybackParameters(playbackParameters);
                                break;
                            case "2":
                                playbackParameters = new PlaybackParameters(2.0f);
                                player.setPlaybackParameters(playbackParameters);
                                break;
                            case "0.75":
                                playbackParameters = new PlaybackParameters(0.75f);
                                player.setPlaybackParameters(playbackParameters);
                                break;
                            case "0.5":
                                playbackParameters = new PlaybackParameters(0.5f);
                                player.setPlaybackParameters(playbackParameters);
                                break;
                            case "0.25":
                                playbackParameters = new PlaybackParameters(0.25f);
                                player.setPlaybackParameters(playbackParameters);
                                break;
                        }
                    }
                }




            });

        }
        else
        {
            holderList.add(holder);
            // Turns the value into a label, for example 720 into "720p". A null entry would throw
            // at toString here.
            holder.popUpItemText.setText(String.format("%sp",this.popUpQualityList.get(position).toString()));
            // Sets the normal colour first, so a recycled row loses an old highlight unless the
            // check below puts the accent back.
            holder.popUpItemText.setTextColor((activity != null ? activity : playerActivity).getResources().getColor(R.color.colorActionBarText));

            // The loop index is never used. The check compares the stored quality value with this
            // row's value, for example 720 == 720 gives the accent colour; other rows keep the
            // normal colour set above.
            for(int i=0;i<popUpQualityList.size();i++)
            {
                // Unboxes the list entry, so a null entry throws here as well.
                if(selectedPlayBackQuality==popUpQualityList.get(position))
                {
                        holder.popUpItemText.setTextColor((activity != null ? activity : playerActivity).getResources().getColor(R.color.colorAccent));
                }
            }
            // Follows the same reset-then-highlight steps as the speed rows, but the selection is
            // stored as the row's value instead of its index.
            holder.popUpLinearLayout.setOnClickListener(view -> {

                for(int i=0;i<holderList.size();i++)
                {
                    holderList.get(i).popUpItemText.setTextColor((activity != null ? activity : playerActivity).getResources().getColor(R.color.colorActionBarText));

                }
                // Stores the chosen row's quality value, for example 720, which later rebinds
                // compare against each row's value.
                selectedPlayBackQuality=popUpQualityList.get(position);
                holder.popUpItemText.setTextColor((activity != null ? activity : playerActivity).getResources().getColor(R.color.colorAccent));
                // Every listed height passes the same value to changeVideoQuality; a value not in
                // the list, for example 900, does nothing, and so does any row without activity.
                if (activity == null) {
                    return;
                }
                switch (popUpQualityList.get(position))
                {
                    case 180:
                        activity.changeVideoQuality(popUpQualityList.get(position));
                        break;
                    case 270:
                        activity.changeVideoQuality(popUpQualityList.get(position));
                        break;
                    case 360:
                        activity.changeVideoQuality(popUpQualityList.get(position));
                        break;
                    case 540:
                        activity.changeVideoQuality(popUpQualityList.get(position));
                        break;
                    case 720:
                        activity.changeVideoQuality(popUpQualityList.get(position));
                        break;
                    case 1080:
                        activity.changeVideoQuality(popUpQualityList.get(position));
                        break;
                    case 144:
                        activity.changeVideoQuality(popUpQualityList.get(position));
                        break;
                    case 240:
                            activity.changeVideoQuality(popUpQualityList.get(position));
                        break;
                    case 480:
                            activity.changeVideoQuality(popUpQualityList.get(position));
                        break;
                }

            });

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // Both modes inflate the same row layout; only the Context behind the inflater changes.
        // activity wins, otherwise mContext is used for speed and playerActivity for quality.
        if(this.popUpContext.equalsIgnoreCase("speed"))
        {
            if(activity!=null) {
                view = LayoutInflater.from(activity).inflate(R.layout.video_pop_up_menu_item, parent, false);
            }
            else {
                view = LayoutInflater.from(mContext).inflate(R.layout.video_pop_up_menu_item, parent, false);
            }
        }
        else
        {
            if(activity!=null)
            {
                view=LayoutInflater.from(activity).inflate(R.layout.video_pop_up_menu_item,parent,false);
            }
            else {
                view=LayoutInflater.from(playerActivity).inflate(R.layout.video_pop_up_menu_item,parent,false);
            }
        }

        return new ViewHolder(view);
    }
}
