/*
 * Builds one titled section of a sectioned RecyclerView for live-class videos, where each row
 * comes from a JSON object with fields such as startTime, name, resLink and resId. The constructor
 * requests a server-time sync and reads cached thumbnail links once. Binding a row parses its
 * start time with stringToDate, labels it as starting or started, picks a thumbnail source from
 * the kind of link, and reflects the audio track stored in the library database. Taps are passed
 * to the owning LiveVideosActivity. The stored current track is the state every row reads to
 * decide which one shows "Playing".
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.time.ServerTimeManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Views.Activity.LiveVideosActivity;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class LiveVideoListAdapter extends Section {

    private static final String TAG = "Videolink Frag";
    private Context mContext;
    /**
     * Used both as the header text and to pick the header color. Only the three titles checked in
     * onBindHeaderViewHolder get a color, and the match ignores case.
     */
    String sectionText;
    /**
     * Maps a resource id to a thumbnail link for links containing vimeo. It is read once in the
     * constructor, so entries added later are not seen by this section.
     */
    HashMap<String, String> thumbnails;
    private List<JSONObject> liveVideoObjects;
    private JSONObject liveVideosObject;
    private LiveVideosActivity liveClassesActivity;
    /**
     * Set as a side effect of stringToDate for the "yyyy-MM-dd HH:mm:ss.S" format, and set for
     * every row with a start time while it is bound.
     */
    String liveClassStartTime;

    private String thumbnailVersion;

    public LiveVideoListAdapter(Context context, String text, List<JSONObject> liveVideoObjects, LiveVideosActivity liveClassesActivity) {
        super(SectionParameters.builder().itemResourceId(R.layout.live_video_list_item)
                .headerResourceId(R.layout.live_videos_section_header).build());
        this.mContext = context;
        this.sectionText = text;
        this.liveVideoObjects = liveVideoObjects;
        this.liveClassesActivity = liveClassesActivity;
        // The play tap compares start times with ServerTimeManager's server time, so the sync is
        // requested as soon as the section is built.
        ServerTimeManager.getInstance().syncServerTime();

        thumbnails = Mellevo.getInstance().getLibraryDb().getVimeoThumbNails();
    }

    @Override
    public int getContentItemsTotal() {
        // Requires a non-null list; its size is the row count of this section.
        return liveVideoObjects.size();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

        headerHolder.liveClassesSectionTitle.setText(sectionText);

        // Any other title keeps whatever text color the header view already has.
        if (sectionText.equalsIgnoreCase("Live Classes")) {
            headerHolder.liveClassesSectionTitle.setTextColor(mContext.getResources().getColor(R.color.main_theme_red));
        }else if (sectionText.equalsIgnoreCase("Upcoming Classes")){
            headerHolder.liveClassesSectionTitle.setTextColor(mContext.getResources().getColor(R.color.quiz_right_selection));
        }else if (sectionText.equalsIgnoreCase("Completed Classes")){
            headerHolder.liveClassesSectionTitle.setTextColor(mContext.getResources().getColor(R.color.video_title_color_land));
        }
    }


    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;

        if (liveVideoObjects != null) {
            if(liveVideoObjects.size() > 0) {

                // org.json's optString gives an empty string for a missing key, so a record
                // without startTime takes the else branch and hides the date label.
                if (liveVideoObjects.get(position).optString("startTime") != null &&
                        !liveVideoObjects.get(position).optString("startTime").isEmpty()) {

                    // A "~" used as the time separator is turned back into ":", so "10~30~00"
                    // reads as "10:30:00" before parsing.
                    String live_class_starttime = liveVideoObjects.get(position).optString("startTime").replace("~",":");

                    LocalDateTime endDate = stringToDate(live_class_starttime);
                    // Overwrites any value stringToDate stored. The pattern uses a 12-hour clock
                    // with a marker, so 14:05 shows as 02:05PM.
                    liveClassStartTime = endDate.toString(DateTimeFormat.forPattern("dd-MM-yyyy hh:mma"));
                    itemHolder.endDateTxt.setVisibility(View.VISIBLE);

                    DateTimeFormatter inputFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    // Reads the present wall-clock time in the Asia/Kolkata zone, so the label
                    // compares against that zone's time whatever zone the device is set to.
                    LocalDateTime currentTimeFormatter = LocalDateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Asia/Kolkata")));


                    // ISO text ending in "T14:05:09.123" has its T replaced by a space and
                    // everything from the dot dropped. This leaves whole seconds in the
                    // "yyyy-MM-dd HH:mm:ss" form, which is parsed back.
                    LocalDateTime currentTime = inputFormat.parseLocalDateTime(currentTimeFormatter.toString().replace("T"," ").split("\\.")[0]);
                    // Both values become instants in the device's default zone, so the difference
                    // is the wall-clock gap in milliseconds. A start one minute ahead gives 60000
                    // and "Starts on"; zero or less gives "Started on".
                    long result = endDate.toDateTime().getMillis() - currentTime.toDateTime().getMillis();

                    if (result > 0) {
                        String statusText = "Starts on: " + liveClassStartTime;
                        itemHolder.endDateTxt.setText(statusText);
                        itemHolder.endDateTxt.setBackground(mContext.getResources().getDrawable(R.drawable.tags_selected_boundary));
                        itemHolder.endDateTxt.setTextColor(mContext.getResources().getColor(R.color.white));
                        itemHolder.setIsRecyclable(false);
                    }else {
                        String statusText = "Started on: "+ liveClassStartTime;
                        itemHolder.endDateTxt.setText(statusText);
                        itemHolder.endDateTxt.setBackground(mContext.getResources().getDrawable(R.drawable.tags_unselected_boundary));
                        itemHolder.endDateTxt.setTextColor(mContext.getResources().getColor(R.color.black));
                        itemHolder.setIsRecyclable(false);
                    }

                    // optBoolean is false when the key is missing, which hides the live badge.
                    if (liveVideoObjects.get(position).optBoolean("live")){
                        itemHolder.livestatusTxt.setVisibility(View.VISIBLE);
                    }else {
                        itemHolder.livestatusTxt.setVisibility(View.GONE);
                    }

                }else {
                    // Rows without a start time hide the date label, and their holder may be
                    // reused for other rows again.
                    itemHolder.endDateTxt.setVisibility(View.GONE);
                    itemHolder.setIsRecyclable(true);
                }

                itemHolder.mVideoLinkTitle.setText(liveVideoObjects.get(position).optString("name"));
                itemHolder.courseTitle.setText(liveVideoObjects.get(position).optString("bookTitle"));
                itemHolder.chapterTitle.setText(liveVideoObjects.get(position).optString("chapterName"));

                String url = "";

                // For these links the media id is the text between the last "/" and the next "-",
                // or the end of the link when there is none.
                if (liveVideoObjects.get(position).optString("resLink").contains("jwplayer") || liveVideoObjects.get(position).optString("resLink").contains("jwplatform")) {
                    String resLink = liveVideoObjects.get(position).optString("resLink");
                    // Example of the rule above: for ".../media/abc123-x9" the id starts after the
                    // last "/" and ends before the "-", giving "abc123". With no "-" it runs to
                    // the end, and with no "/" it starts at index 0.
                    int idStart = resLink.lastIndexOf("/") + 1;
                    int idEnd = resLink.indexOf("-", idStart);
                    String id = resLink.substring(idStart, idEnd < 0 ? resLink.length() : idEnd);
                    url = "https://cdn.jwplayer.com/v2/media/"+id+"/poster.jpg?width=720";

                } else if (liveVideoObjects.get(position).optString("resLink") != null &&
                        !liveVideoObjects.get(position).optString("resLink").isEmpty() &&
                        liveVideoObjects.get(position).optString("resLink").contains("vimeo")) {

                    // Vimeo thumbnails come only from the cached map keyed by resId; a missing
                    // entry leaves the link empty.
                    if (thumbnails.containsKey(liveVideoObjects.get(position).optString("resId"))) {
                        url = thumbnails.get(liveVideoObjects.get(position).optString("resId"));
                    } else {
                        url = "";
                    }

                } else {
                    //youtube
                    url = "https://i.ytimg.com/vi/" + liveVideoObjects.get(position).optString("resLink") + "/0.jpg?sqp=-oaymwEZCOgCEMoBSFXyq4qpAwsIARUAAIhCGAFwAQ==&rs=AOn4CLBilBbDRvGZxa9XbFa4MHTPTUc-uA" ;
                }


                // The track is kept in the library database rather than in the adapter, so every
                // row compares against the same value and it outlasts rebinding.
                String audioplayingLink = Mellevo.getInstance().getLibraryDb().getCurrentAudioTrack();

                if (audioplayingLink != null && !audioplayingLink.isEmpty()) {
                    if (audioplayingLink.equalsIgnoreCase(liveVideoObjects.get(position).optString("resLink"))) {
                        itemHolder.playAudio.setText("Playing");
                        itemHolder.stopAudio.setVisibility(View.VISIBLE);
                    } else if (itemHolder.playAudio.getText().toString().equalsIgnoreCase("Playing")) {
                        itemHolder.playAudio.setText("Play Audio");
                        itemHolder.stopAudio.setVisibility(View.GONE);
                    }
                } else {
                    // No stored track means no row is playing, so the button is reset and the stop
                    // control hidden.
                    itemHolder.playAudio.setText("Play Audio");
                    itemHolder.stopAudio.setVisibility(View.GONE);
                }


                // The listener uses the position from this bind. A tap while the label reads
                // "Playing" does nothing, so starting the same track twice is ignored.
                itemHolder.playAudio.setOnClickListener(v -> {

                    // With no network, only a short toast is shown and the row is left unchanged.
                    if (new InternetConnectionChecker().isNetworkConnected(mContext)) {
                        if (!itemHolder.playAudio.getText().toString().equalsIgnoreCase("Playing")) {
                            if (liveVideoObjects.get(position).optString("startTime") != null &&
                                    !liveVideoObjects.get(position).optString("startTime").isEmpty()) {

                                String live_class_starttime = liveVideoObjects.get(position).optString("startTime").replace("~", ":");

                                LocalDateTime endDate = stringToDate(live_class_starttime);

                                // Unlike the label, which uses the Asia/Kolkata clock, this check
                                // uses the server time. A result of zero or less means the class
                                // has begun and audio may play.
                                long result = endDate.toDateTime().getMillis() - ServerTimeManager.getInstance().getServerTime().toDateTime().getMillis();

                                if (result <= 0) {
                                    // The activity is asked to play the resource id. The row then
                                    // switches to its playing state, and the link is stored as the
                                    // current track so other rows rebind against it.
                                    liveClassesActivity.onAudioClicked(liveVideoObjects.get(position).optString("resId"));
                                    itemHolder.playAudio.setText("Playing");
                                    itemHolder.stopAudio.setVisibility(View.VISIBLE);
                                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack(liveVideoObjects.get(position).optString("resLink"));
                                } else {

                                    // The start time already parsed above is formatted for the
                                    // notice.
                                    DateTimeFormatter outputFormat = DateTimeFormat.forPattern("dd-MM-yyyy hh:mma");
                                    String str = endDate.toString(outputFormat);


                                    Toast.makeText(mContext, "This class has not started yet. It will start on " + str, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // A record without a start time can be played at once.
                                liveClassesActivity.onAudioClicked(liveVideoObjects.get(position).optString("resId"));
                                itemHolder.playAudio.setText("Playing");
                                itemHolder.stopAudio.setVisibility(View.VISIBLE);
                                Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack(liveVideoObjects.get(position).optString("resLink"));
                            }
                        }
                    } else {
                        Toast.makeText(mContext, "No Network Available.", Toast.LENGTH_SHORT ).show();
                    }
                });

                // Storing an empty track makes later binds treat nothing as playing, so every row
                // then shows "Play Audio".
                itemHolder.stopAudio.setOnClickListener(v -> {
                    liveClassesActivity.stopAudio();
                    itemHolder.playAudio.setText("Play Audio");
                    itemHolder.stopAudio.setVisibility(View.GONE);
                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                });

                // Opening the video resets only this row's audio controls; the stored current
                // track is not cleared here.
                itemHolder.videoLayout.setOnClickListener(v -> {
                    itemHolder.playAudio.setText("Play Audio");
                    itemHolder.stopAudio.setVisibility(View.GONE);
                    liveClassesActivity.onVideoClicked(liveVideoObjects.get(position).optString("resId"));
                });

                // DiskCacheStrategy.DATA keeps only the downloaded image data on disk. The same
                // placeholder shows while loading and when the load fails.
                RequestBuilder<Drawable> load = Glide.with(mContext)
                        .load(url)
                        .placeholder(R.drawable.winners_video_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .error(R.drawable.winners_video_placeholder);


                load.into(itemHolder.mVideoThumbNail);
            }
        }
    }

    /**
     * Tries four start-time formats in order and returns the first that parses. Joda signals a
     * mismatch with IllegalArgumentException, which is caught so the next format is tried. Null or
     * empty input returns the device's present local time.
     */
    private LocalDateTime stringToDate(String startTime) {


        if (startTime != null && !startTime.isEmpty()){


            try {

                // The English locale lets names such as "Mon" and "Jan" match on devices set to
                // other languages.
                DateTimeFormatter inputFormat = DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss zzz yyyy").withLocale(Locale.ENGLISH);

                LocalDateTime localDateTime = LocalDateTime.parse(startTime,inputFormat);

                return localDateTime;
            }catch (IllegalArgumentException e){
                // try the next format
            }

            try {
                // The quoted Z is a literal, so a trailing UTC marker is matched but the time is
                // kept as written and not shifted to the local zone.
                DateTimeFormatter inputFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

                LocalDateTime localDateTime = LocalDateTime.parse(startTime,inputFormat);

                return localDateTime;
            }catch (IllegalArgumentException e){
                // try the next format
            }

            try {
                DateTimeFormatter inputFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.S");
                DateTimeFormatter outputFormat = DateTimeFormat.forPattern("dd-MM-yyyy hh:mma");
                LocalDateTime localDateTime = LocalDateTime.parse(startTime, inputFormat);
                // Side effect: of the four formats, only this one fills liveClassStartTime, using
                // the same display pattern as onBindItemViewHolder.
                liveClassStartTime = localDateTime.toString(outputFormat);
                LocalDateTime localDateTime1 = LocalDateTime.parse(localDateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"),DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
                return localDateTime1;

            }catch (IllegalArgumentException e){
                // try the next format
            }

            // Last format: a zone abbreviation Joda cannot read (such as IST) is read by
            // SimpleDateFormat, and the time is kept as written in that zone. A string matching
            // none of the formats throws IllegalArgumentException to the caller.
            SimpleDateFormat inputFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
            try {
                return new LocalDateTime(inputFormat.parse(startTime), DateTimeZone.forTimeZone(inputFormat.getTimeZone()));
            } catch (ParseException e) {
                // Wrapping the ParseException means the caller sees IllegalArgumentException here,
                // the same type as the Joda failures.
                throw new IllegalArgumentException(e);
            }


        }

        // Reached only for null or empty input; both callers in this class check for that before
        // calling.
        return LocalDateTime.now();
    }


    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView liveClassesSectionTitle;

        HeaderViewHolder(View itemView) {
            super(itemView);
            liveClassesSectionTitle = itemView.findViewById(R.id.liveClassSectionTitle);
        }
    }

    /**
     * Looks up every row view once when the holder is made, so binding only sets values.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView endDateTxt;
        LinearLayout videoLayout;
        TextView mVideoLinkTitle;
        ImageView mVideoThumbNail;
        RelativeLayout videoMainLayout;
        RelativeLayout videoThumbnailLayout;
        TextView courseTitle, chapterTitle;
        TextView playAudio, stopAudio, livestatusTxt;

        ItemViewHolder(View itemView) {
            super(itemView);
            mVideoLinkTitle = itemView.findViewById(R.id.videolinktitle);
            mVideoThumbNail = itemView.findViewById(R.id.videolinkthumbnail);
            videoMainLayout = itemView.findViewById(R.id.videoMainLayout);
            videoThumbnailLayout = itemView.findViewById(R.id.videothumbnaillayout);
            videoLayout = itemView.findViewById(R.id.videolayout);
            endDateTxt = itemView.findViewById(R.id.endDateTxt);
            playAudio = itemView.findViewById(R.id.showaudioview);
            stopAudio = itemView.findViewById(R.id.stopAudio);
            courseTitle = itemView.findViewById(R.id.coursetitle);
            chapterTitle = itemView.findViewById(R.id.chaptertitle);
            livestatusTxt = itemView.findViewById(R.id.liveClassStatusTxt);

        }
    }


}
