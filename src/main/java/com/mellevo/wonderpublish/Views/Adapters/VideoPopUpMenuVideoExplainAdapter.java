/*
 * Builds a two-mode pop-up menu for a video-explanation dialog. "speed" (any case) lists speed
 * labels, and any other value lists quality labels taken from stringResolutionList. Speed rows
 * keep their selection as a static index. Quality rows keep it as the static label stringQuality
 * and highlight any row whose label equals it, ignoring case. A click resets every bound row and
 * highlights its own. It then hands the choice to the VideoExplainationDialogActivity when one is
 * set, or sets the player's speed directly. These static fields are separate from those of
 * VideoPopUpMenuAdapter, so the two menus track their selections independently.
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
import com.mellevo.wonderpublish.Views.Activity.CustomPlayerActivity;
import com.mellevo.wonderpublish.Views.Activity.VideoExplainationDialogActivity;

import java.util.ArrayList;
import java.util.List;

public class VideoPopUpMenuVideoExplainAdapter extends RecyclerView.Adapter<VideoPopUpMenuVideoExplainAdapter.ViewHolder> {

    private static final String TAG = "VideoPopUp Adapter";
    private String[] popUpSpeedList;
    /**
     * Label of the selected quality. It is static, so one value serves every instance;
     * constructors and quality clicks overwrite it, and each bind compares its row's label with
     * it.
     */
    private static String stringQuality;
    /**
     * Keeps the caller's list as passed, but the row count and binding read stringResolutionList
     * instead.
     */
    private List<Integer> popUpQualityList;
    /**
     * Row labels in quality mode. They set the row count there, so this list must be non-null
     * whenever popUpContext is not "speed".
     */
    private List<String> stringResolutionList;
    private Context mContext;
    private String popUpContext;
    /**
     * Every bound holder, appended on each bind and reset on each click. Recycling can add one
     * holder more than once, which only repeats the reset.
     */
    private List<ViewHolder> holderList;
    private SimpleExoPlayer player;
    private VideoExplainationDialogActivity activity;
    private CustomPlayerActivity playerActivity;
    /**
     * Static speed-row index for this class only. It starts at 3, the fourth label, until a click
     * stores a position.
     */
    public static int selectedPlayBackSpeed =3;
    private static int selectedPlayBackQuality;
    private boolean isLiveStream;

    /**
     * Speed menu without a dialog activity. Colours and the inflater use mContext, and a click
     * sets the player's PlaybackParameters.
     */
    public VideoPopUpMenuVideoExplainAdapter(Context mContext, String[] vpuSpeedList, SimpleExoPlayer player, String vpuContext)
    {
        this.mContext=mContext;
        this.popUpSpeedList=vpuSpeedList;
        this.player=player;
        this.popUpContext=vpuContext;
        this.holderList=new ArrayList<>();

    }


    /**
     * Speed menu hosted by the dialog activity. mContext stays null, so colour lookups use
     * activity, and a click calls activity.changeVideoSpeed unless isLiveStream is true.
     */
    public VideoPopUpMenuVideoExplainAdapter(VideoExplainationDialogActivity activity, String[] vpuSpeedList, SimpleExoPlayer player, String vpuContext, boolean isLiveStream)
    {
        this.activity=activity;
        this.popUpSpeedList=vpuSpeedList;
        this.player=player;
        this.popUpContext=vpuContext;
        this.holderList=new ArrayList<>();
        this.isLiveStream=isLiveStream;

    }
    /**
     * Quality menu hosted by the dialog activity. stringQuality decides which label starts
     * highlighted; for example, "Medium" matches a row labelled "Medium" or "medium".
     */
    public VideoPopUpMenuVideoExplainAdapter(VideoExplainationDialogActivity activity, List<Integer> vpuSpeedList, SimpleExoPlayer player, String vpuContext, int selectedQuality, List<String> stringResolutionList, String stringQuality)
    {
        this.popUpQualityList=new ArrayList<>();
        // Replaces the empty list created just above with the caller's own list.
        this.popUpQualityList=vpuSpeedList;
        this.player=player;
        this.popUpContext=vpuContext;
        this.holderList=new ArrayList<>();
        this.activity=activity;
        this.selectedPlayBackQuality=selectedQuality;
        this.stringResolutionList=stringResolutionList;
        this.stringQuality=stringQuality;


    }

    /**
     * Quality-mode count and bind read stringResolutionList, so this constructor labels each
     * quality as VideoPopUpMenuAdapter does ("720p"); activity stays null, so the rows take their
     * colours from playerActivity and a click changes no quality.
     */
    public VideoPopUpMenuVideoExplainAdapter(CustomPlayerActivity activity, List<Integer> vpuSpeedList, SimpleExoPlayer player, String vpuContext, int selectedQuality)
    {
        this.popUpQualityList=new ArrayList<>();
        this.popUpQualityList=vpuSpeedList;
        this.player=player;
        this.popUpContext=vpuContext;
        this.holderList=new ArrayList<>();
        this.playerActivity=activity;
        this.selectedPlayBackQuality=selectedQuality;
        this.stringResolutionList=new ArrayList<>();
        for (Integer quality : vpuSpeedList) {
            this.stringResolutionList.add(String.format("%sp", quality));
        }
        this.stringQuality=String.format("%sp", selectedQuality);


    }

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
        // popUpContext must be non-null. In quality mode the count comes from the labels, not from
        // popUpQualityList.
        if (this.popUpContext.equalsIgnoreCase("speed")) {
            return this.popUpSpeedList.length;
        }
        else
        {
            return this.stringResolutionList.size();
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (this.popUpContext.equalsIgnoreCase("speed")) {
            // Registers the holder so that a later click can reset its colour.
            holderList.add(holder);
            holder.popUpItemText.setText(this.popUpSpeedList[position]);

            // Accent for the stored index and the normal colour otherwise, so a recycled row does
            // not keep an earlier highlight.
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
                // The ternary picks whichever Context the constructor set, matching the branches
                // above.
                holder.popUpItemText.setTextColor((activity != null ? activity : mContext).getResources().getColor(R.color.colorActionBarText));
            }
            // The listener keeps this bind's position for the switch, while the highlight index is
            // read from getAdapterPosition when the click happens.
            holder.popUpLinearLayout.setOnClickListener(view -> {

                // On a live stream only the toast appears; neither the highlight nor the speed
                // changes.
                if(isLiveStream)
                {
                    Toast.makeText(activity, "Playback speed can’t be changed during Live Classes.", Toast.LENGTH_LONG).show();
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
                    selectedPlayBackSpeed = holder.getAdapterPosition();
                    if(activity!=null) {
                        holder.popUpItemText.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                    }
                    else
                    {
                        holder.popUpItemText.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                    }
                    // Labels map to rates, for example "0.75" calls changeVideoSpeed(0.75f). A
                    // label with no case keeps the current speed but still stays highlighted.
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
            // Shows the label exactly as given, whereas the other quality adapter formats a number
            // with "%sp".
            holder.popUpItemText.setText(stringResolutionList.get(position));
            // Sets the normal colour first, so a recycled row loses an old highlight unless the
            // check below restores it.
            holder.popUpItemText.setTextColor((activity != null ? activity : playerActivity).getResources().getColor(R.color.colorActionBarText));

            for(int i=0;i<stringResolutionList.size();i++)
            {
                // Compares this row's label with stringQuality ignoring case, so "720p" matches
                // "720P". stringQuality must be non-null here.
                if(stringQuality.equalsIgnoreCase(stringResolutionList.get(position)))
                {
                        holder.popUpItemText.setTextColor((activity != null ? activity : playerActivity).getResources().getColor(R.color.colorAccent));
                }
            }
            holder.popUpLinearLayout.setOnClickListener(view -> {

                // Clears every registered row before the clicked one is highlighted.
                for(int i=0;i<holderList.size();i++)
                {
                    holderList.get(i).popUpItemText.setTextColor((activity != null ? activity : playerActivity).getResources().getColor(R.color.colorActionBarText));

                }
                selectedPlayBackQuality=holder.getAdapterPosition();
                // Storing the label statically makes later binds, even in a rebuilt menu,
                // highlight this row.
                stringQuality = stringResolutionList.get(position);
                holder.popUpItemText.setTextColor((activity != null ? activity : playerActivity).getResources().getColor(R.color.colorAccent));
                // Only "Medium", "Low" and "High" reach changeVideoQuality, and the match is
                // case-sensitive, unlike the highlight check; without activity nothing does.
                if (activity == null) {
                    return;
                }
                switch (stringResolutionList.get(position))
                {

                    case "Medium":
                        activity.changeVideoQuality(stringResolutionList.get(position));
                        break;
                    case "Low":
                        activity.changeVideoQuality(stringResolutionList.get(position));
                        break;
                    case "High":
                        activity.changeVideoQuality(stringResolutionList.get(position));
                        break;
                }

            });

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // Both modes inflate the same layout. activity wins, otherwise mContext is used for speed
        // and playerActivity for quality.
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
