/*
 * Binds a sticky-header list in which each section is one purchase-history entry, headed by its
 * purchase date, and each row is a chapter element drawn according to its resource type. Test and
 * video rows compare the element's start, end and result dates with ServerTimeManager's server
 * time to choose their labels, and they start CountDownTimers whose finish triggers a refresh of
 * the adapter. Video rows also load a thumbnail, build a Low/Medium/High download menu, and show
 * the download and audio-only state kept in downloadingStatus, downloadedVideoMap and the library
 * database. Clicks go to the AllElementsBaseFragment, which also supplies snackbars, download
 * options and element lookups. setEntries must fill the sections before anything is shown, and
 * each ItemViewHolder built reloads the thumbnails map that Vimeo rows read.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.models.PurchaseHistorySectionModel;
import com.android.wslibrary.parsing.OfflineChecker;
import com.android.wslibrary.time.ServerTimeManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Fragment.AllElementsBaseFragment;
import com.mellevo.wonderpublish.Views.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.zakariya.stickyheaders.SectioningAdapter;

/**
 * SectioningAdapter from the sticky-headers library does the section and row bookkeeping. This
 * subclass takes its counts from sections, gives every section a header and no footer, and binds
 * the rows.
 */
public class ChapterAllElementsAdapterWA extends SectioningAdapter {

    /**
     * The list last given to setEntries. Rows are read from sections instead, which holds a copy
     * of this list's entries made by addAll, so changes to this list show only after the next
     * setEntries call.
     */
    List<PurchaseHistorySectionModel> historyList;
    private Context context;
    private DisplayMetrics metrics;
    /**
     * Compared with the viewType passed to onCreateItemViewHolder: a value of 1 inflates the
     * chapter progress layout, and any other value inflates the feed row layout.
     */
    private final int CHAPTER_PROGRESS_VIEW = 1;
    private final int FEED_VIEW = 2;
    /**
     * Receives every click, download request and element lookup. It also provides the snackbar,
     * the paused flag and the scrolling check that the bind code reads.
     */
    private AllElementsBaseFragment fragment;
    private int imageWidth;
    private int imageHeight;
    /**
     * The data the adapter counts and binds. Each entry is one section, and its chapter element
     * models are that section's rows, in order. Only setEntries replaces its content.
     */
    ArrayList<PurchaseHistorySectionModel> sections = new ArrayList<>();
    /**
     * Thumbnail links keyed by element id, read for Vimeo rows. It is assigned from the library
     * database each time an ItemViewHolder is built, so it is set before any row is bound.
     */
    HashMap<String, String> thumbnails;
    /**
     * Ids of resources whose download is in progress. While the set is empty, a download button
     * opens the quality options. While it holds any id, other rows only get a snackbar, and the
     * row whose id is held can resume when the fragment reports the download paused.
     */
    private HashSet<String> downloadingStatus;
    /**
     * Downloaded videos keyed by element id. Only the keys are read here, to show the downloaded
     * icon in place of the download menu. Entries are only ever added.
     */
    private HashMap<String, String> downloadedVideoMap;
    private int downloadPercentage;
    private String downloadedProgressText ;
    private int downloadingVideoPosition = -1;
    private int downloadingVideoSectionIndex = -1;
    /**
     * The row last bound while its element was downloading. When a download stops,
     * setDownloadingStatus gives this holder a temporary click listener before refreshing.
     */
    private ChapterAllElementsAdapterWA.ItemViewHolder downloadingVideoItemHolder;
    /**
     * Comma-separated ids of resources already used. An element counts as seen when ",id," occurs
     * in this text, so every id needs a comma on both sides: in ",12,34," id 34 matches, but in
     * "12,34" neither id does.
     */
    private String usedResources;
    private static final String TAG = "AllElementsAdapter";
    private String imagePrefix;
    /**
     * Key sets of the paused-download maps, taken on each video row bind. They are replaced only
     * when the maps are non-empty, so an emptied map leaves the previous key set in place.
     */
    private Set<String> pausedVideoKeySet;
    private Set<String> pausedVideoLinkKeySet;
    private HashMap<String, String> pausedVideoLinkMap;
    /**
     * Resource ids in the same order as the fragment's chapter element models, so an id's index
     * here is the index passed to fragment.getChapterElementModel.
     */
    private List<String>resIdSectionList;


    /**
     * Reads the screen density from the context, creates empty download collections and asks
     * ServerTimeManager to sync with the server. Every date check in binding and in the download
     * click compares against that server time. The adapter shows nothing until setEntries is
     * called.
     */
    public ChapterAllElementsAdapterWA(Context context,List<String> resIdSectionList,String usedResources, String imagePrefix, AllElementsBaseFragment fragment) {
        this.context = context;
        metrics = context.getResources().getDisplayMetrics();
        this.fragment = fragment;
        this.usedResources = usedResources;
        this.resIdSectionList =resIdSectionList;
        // Computed by Utils.calculateDPI from 73 and 41 and this screen's display metrics.
        imageWidth = Utils.calculateDPI(73, metrics);
        imageHeight = Utils.calculateDPI(41, metrics);
        downloadingStatus = new HashSet<>();
        downloadedVideoMap = new HashMap<>();
        this.imagePrefix = imagePrefix;
        ServerTimeManager.getInstance().syncServerTime();
    }

    /**
     * Maps a resource id to its chapter element through resIdSectionList and returns null when the
     * id is absent. For a duplicated id, indexOf picks the first occurrence.
     */
    private ChapterElementsModel getChapterElement(String resId){
        ChapterElementsModel chapterElementToNotify = null;
        if(resIdSectionList.contains(resId)){
            chapterElementToNotify = fragment.getChapterElementModel(resIdSectionList.indexOf(resId));
        }
        return chapterElementToNotify;
    }

    /**
     * Whole hours, truncated: 10,799,999 ms gives 10,799 s, then 179 min, then 2 h. Anything under
     * three hours therefore counts as 2 or less.
     */
    private long getHours(long timeDiffInMillis) {
        return getSeconds(timeDiffInMillis) / 60 / 60;
    }

    /**
     * Truncates toward zero, so any difference under 1,000 ms gives 0, including small negative
     * ones.
     */
    private long getSeconds(long timeDiffInMillis) {
        return timeDiffInMillis / 1000;
    }

    /**
     * Refreshes all sections once if the element occurs in any of them, matched with the model's
     * equals. The loop stops at the first match, and an element that is in no section causes no
     * refresh.
     */
    private void notifyAdapter(ChapterElementsModel chapterElementToNotify){
        for(int section=0;section<sections.size();section++){
            if (sections.get(section).getChapterElementsModels().contains(chapterElementToNotify)) {
                notifyAllSectionsDataSetChanged();
                break;
            }
        }
    }

    /**
     * Shows the download icon and gives it a click listener. The test end date is parsed once
     * here, after each '#' is turned into ':'. The click checks server time again, so a row bound
     * before the end date allows downloading once that date has passed, without a rebind.
     */
    private void showDownloadButton(ItemViewHolder itemViewHolder, ChapterElementsModel chapterElement) {
        itemViewHolder.optionMenuImgView.setVisibility(View.VISIBLE);

        final LocalDateTime testEndDate = chapterElement.getTestEndDate() != null && !chapterElement.getTestEndDate().isEmpty()
                ? stringToDate(chapterElement.getTestEndDate().replace("#",":")) : null;
        itemViewHolder.optionMenuImgView.setOnClickListener(view -> {

            // A row with an end date can download only after the server time passes that date.
            // After it: if no download is active, the quality options open; a paused download of
            // this same element resumes; any other active download gets a snackbar.
            if (chapterElement.getTestEndDate() != null && !chapterElement.getTestEndDate().isEmpty()) {
                if (ServerTimeManager.getInstance().getServerTime().isAfter(testEndDate)) {
                    if (downloadingStatus.isEmpty()) {
                        fragment.showAvailableDownloadOptions(view,chapterElement);
                    } else if(fragment.isVideoPaused && downloadingStatus.contains(chapterElement.getId())) {
                        fragment.resumeVideoDownload(chapterElement);
                    }else {
                        if(fragment.customSnackbar != null) {
                            fragment.customSnackbar.showWithAction("Please try after the current video download has finished.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE, () -> {
                                fragment.customSnackbar.dismiss();
                            });
                        }
                    }
                } else {
                    // LocalDateTime.toString gives yyyy-MM-ddTHH:mm:ss.SSS. Dropping ".000" and
                    // the 'T' leaves yyyy-MM-dd HH:mm:ss, though nonzero milliseconds stay in the
                    // text.
                    String dateString = testEndDate.toString().replace(".000", "").replace("T"," ");
                    if(fragment.customSnackbar != null) {
                        fragment.customSnackbar.showWithAction("You can download this class after " + dateString, "OK", BaseTransientBottomBar.LENGTH_INDEFINITE, () -> {
                            fragment.customSnackbar.dismiss();
                        });
                    }
                }

            } else {
                // Without an end date, the same three cases apply at any time.
                if (downloadingStatus.isEmpty()) {
                    fragment.showAvailableDownloadOptions(view,chapterElement);
                }else if(fragment.isVideoPaused && downloadingStatus.contains(chapterElement.getId())) {
                    fragment.resumeVideoDownload(chapterElement);
                } else {
                    fragment.customSnackbar.showWithAction("Please try after the current video download has finished.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE, () -> {
                        fragment.customSnackbar.dismiss();
                    });
                }
            }
        });
    }

    /**
     * Binds the same button as showDownloadButton, then records this holder so
     * setDownloadingStatus can reach it when the download stops. Only the most recently bound such
     * row is recorded.
     */
    private void showDownloadProgressAndCancelButton(ItemViewHolder itemViewHolder, ChapterElementsModel chapterElement) {
        Log.e(TAG, "showDownloadProgressAndCancelButton: "+downloadPercentage+"%" );
        showDownloadButton(itemViewHolder, chapterElement);

        downloadingVideoItemHolder = itemViewHolder;

    }

    /**
     * Text containing "UTC" is tried as EEE MMM dd HH:mm:ss zzz yyyy in English, then with a
     * single 'z' if that throws IllegalArgumentException. Any other text must match
     * yyyy-MM-ddTHH:mm:ssZ with a literal Z, and a mismatch throws. Null or empty text gives
     * LocalDateTime.now(), which is the device clock rather than server time.
     */
    private LocalDateTime stringToDate(String dateStr) {
        if (dateStr != null && !dateStr.isEmpty()) {
            if (dateStr.contains("UTC")) {
                try {
                    return LocalDateTime.parse(dateStr, DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss zzz yyyy").withLocale(Locale.ENGLISH));
                } catch (IllegalArgumentException e) {
                    return LocalDateTime.parse(dateStr, DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss z yyyy").withLocale(Locale.ENGLISH));
                }
            }
            return LocalDateTime.parse(dateStr, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
        }
        return LocalDateTime.now();
    }

    /**
     * One section per purchase-history entry in sections.
     */
    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    /**
     * The row count is the size of the section's chapter element list. A section index outside
     * sections throws.
     */
    @Override
    public int getNumberOfItemsInSection(int section) {
        return sections.get(section).getChapterElementsModels().size();
    }

    /**
     * Every section shows a header, bound with its purchase date in onBindHeaderViewHolder.
     */
    @Override
    public boolean doesSectionHaveHeader(int section){
        return true;
    }

    @Override
    public boolean doesSectionHaveFooter(int section){
        return false;
    }

    /**
     * Defers to SectioningAdapter, which works out whether a position is a header, a ghost header
     * or an item row.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_chap_elements_header, parent, false);
        return new HeaderViewHolder(view);
    }

    /**
     * Sets the header title to the section's purchased date exactly as stored. The cast to
     * LinearLayout.LayoutParams requires the title's parent in the header layout to be a
     * LinearLayout.
     */
    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, int section, int viewType) {
        String date =sections.get(section).getPurchasedDate();
        HeaderViewHolder headerViewHolder =(HeaderViewHolder) viewHolder;
        LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) headerViewHolder.titleTextView.getLayoutParams();
        // setMargins takes raw pixels, so this top gap of 20 looks smaller on denser screens. The
        // changed params are set back on the view below so the change takes effect.
        layoutParams.setMargins(0,20,0,0);
        ((HeaderViewHolder) viewHolder).headerContainerLayout.setVisibility(View.VISIBLE);
        ((HeaderViewHolder) viewHolder).titleTextView.setLayoutParams(layoutParams);
        ((HeaderViewHolder) viewHolder).titleTextView.setText(date);
    }

    /**
     * Binds one row. View state that can differ between resource types is reset first. Then the
     * branch for the element's resType sets icons, labels, click listeners, timers and download
     * controls. Any exception is printed and ends the bind early, so the row stays partly bound
     * and its recyclable flag is not set at the end.
     */
    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, int section, int position, int viewType) {
        try {
            // The paused-download maps are read from the library database on every bind, for every
            // row type, though only video rows use them.
            HashMap<String, Long> pausedVideosMap = Mellevo.getInstance().getLibraryDb().getVideoDownloadPausedMap();
            pausedVideoLinkMap = Mellevo.getInstance().getLibraryDb().getVideoDownloadPausedLinkMap();

            if (viewHolder instanceof ChapterProgress) {
                // Chapter progress rows have nothing to bind.
            } else if (viewHolder instanceof ChapterAllElementsAdapterWA.ItemViewHolder) {

                ChapterElementsModel chapterElement = sections
                        .get(section)
                        .getChapterElementsModels()
                        .get(position);

                // Example: with usedResources ",7,15,", an element with id 15 is seen and one with
                // id 5 is not, because ",5," does not occur.
                boolean isSeen = usedResources.contains("," + chapterElement.getId() + ",");

                ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
                // Holders are reused, so the container is re-enabled and the primary label is
                // disabled and cleared here. The test and video branches turn back on the controls
                // they need.
                itemViewHolder.containerLayout.setEnabled(true);
                itemViewHolder.feedActivityNameTxt.setEnabled(false);

                itemViewHolder.dividerLineView.setVisibility(View.GONE);
                itemViewHolder.secondActivityTxt.setVisibility(View.GONE);
                // Cancels any start countdown left from an element this holder showed before. The
                // holder's other timer, countDownTimer, is cancelled only in the branches that
                // replace it.
                if (itemViewHolder.videoTimer != null) {
                    itemViewHolder.videoTimer.cancel();
                }
                itemViewHolder.videoTimer = null;
                itemViewHolder.timerTxt = "";
                itemViewHolder.feedActivityNameTxt.setText(itemViewHolder.timerTxt);

                // A click on the row body passes an empty label, marks the holder recyclable and
                // refreshes all sections so that every label is computed again.
                itemViewHolder.containerLayout.setOnClickListener(view -> {
                    itemViewHolder.setIsRecyclable(true);
                    fragment.onItemClicked(
                            chapterElement,
                            "",
                            section,
                            position
                    );
                    notifyAllSectionsDataSetChanged();
                });

                // Shared by the row's action labels. The clicked view must be a TextView, because
                // its text is passed to the fragment as the action and also drives the audio
                // toggle.
                View.OnClickListener activityClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemViewHolder.setIsRecyclable(true);
                        fragment.onItemClicked(
                                chapterElement,
                                ((TextView)view).getText().toString(),
                                section,
                                position
                        );

                        // When online, the clicked label toggles audio-only playback in the
                        // library database. LISTEN NOW stores the link as the current audio track,
                        // and Stop Audio and Watch Now clear it. Labels match ignoring case, so
                        // the uppercased texts set during binding also match. When offline, only
                        // the fragment call and the refresh happen.
                        if(new OfflineChecker().isOnline(context)) {
                            if (((TextView) view).getText().toString().equalsIgnoreCase("LISTEN NOW")) {
                                itemViewHolder.feedSecondaryActivityNameTxt.setText("STOP AUDIO");
                                itemViewHolder.feedSecondaryActivityNameTxt.setTextColor(context.getResources().getColor(R.color.quiz_wrong_selection));
                                // For Vimeo links the element id is stored as well, because
                                // binding later finds the playing Vimeo row by checking that its
                                // id contains the stored id. Other links store an empty id.
                                if (chapterElement.getResLink().contains("https://vimeo") || chapterElement.getResLink().contains("https://api.vimeo.com")) {
                                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack(chapterElement.getResLink());
                                    String id = "";
                                    if (chapterElement.getId() != null) {
                                        id = chapterElement.getId();
                                    }
                                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrackVimeoId(id);
                                } else {
                                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack(chapterElement.getResLink());
                                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrackVimeoId("");
                                }
                                itemViewHolder.setIsRecyclable(false);
                            } else if (((TextView) view).getText().toString().equalsIgnoreCase("Stop Audio")) {
                                itemViewHolder.feedSecondaryActivityNameTxt.setText("LISTEN NOW");
                                itemViewHolder.feedSecondaryActivityNameTxt.setTextColor(context.getResources().getColor(R.color.wsTimelineColor));
                                Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                                Mellevo.getInstance().getLibraryDb().setCurrentAudioTrackVimeoId("");
                                itemViewHolder.setIsRecyclable(false);
                            } else if (((TextView) view).getText().toString().equalsIgnoreCase("Watch Now")) {
                                itemViewHolder.feedSecondaryActivityNameTxt.setText("LISTEN NOW");
                                itemViewHolder.feedSecondaryActivityNameTxt.setTextColor(context.getResources().getColor(R.color.wsTimelineColor));
                                Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                                Mellevo.getInstance().getLibraryDb().setCurrentAudioTrackVimeoId("");
                                itemViewHolder.setIsRecyclable(false);
                            }
                        }
                        // The refresh rebinds every row, which sets each audio label again from
                        // the stored current track.
                        notifyAllSectionsDataSetChanged();
                    }
                };

                String resType = chapterElement.getResType();
                // resType is compared ignoring case. A type that matches none of the branches
                // falls to the final else and is shown as OPEN.
                if ("KeyValues".equalsIgnoreCase(resType)) {
                    itemViewHolder.feedImgView.setImageResource(R.drawable.ic_revision);
                    itemViewHolder.feedActivityNameTxt.setText("REVISE NOW");
                } else if ("QA".equalsIgnoreCase(resType)) {
                    itemViewHolder.feedImgView.setImageResource(R.drawable.ic_practice_test);
                    itemViewHolder.feedActivityNameTxt.setText("Show".toUpperCase());
                } else if ("Multiple Choice Questions".equalsIgnoreCase(resType)
                        || "Fill in the blanks".equalsIgnoreCase(resType)
                        || "Match the answers".equalsIgnoreCase(resType)) {
                    // Quiz-style rows. When the start date is missing, empty or the text "null",
                    // the label is always PRACTICE NOW; with a start date, a seen element shows
                    // RE-ATTEMPT. The container is disabled so that only the labels respond to
                    // clicks.
                    itemViewHolder.feedImgView.setImageResource(R.drawable.ic_practice_test);

                    if(chapterElement.getTestStartDate() == null || chapterElement.getTestStartDate().equalsIgnoreCase("null") || chapterElement.getTestStartDate().isEmpty()) {
                        itemViewHolder.feedActivityNameTxt.setText("Practice Now" .toUpperCase());
                    }else{
                        itemViewHolder.feedActivityNameTxt.setText(isSeen ? "Re-Attempt" .toUpperCase(): "Practice Now" .toUpperCase());
                    }
                    itemViewHolder.secondActivityTxt.setText("Learn".toUpperCase());
                    itemViewHolder.secondActivityTxt.setVisibility(View.VISIBLE);
                    itemViewHolder.secondActivityTxt.setOnClickListener(activityClickListener);
                    itemViewHolder.feedActivityNameTxt.setOnClickListener(activityClickListener);
                    // The practice label gets the listener here but stays hidden unless one of the
                    // past-end branches below shows it.
                    itemViewHolder.practiceActivityText.setOnClickListener(activityClickListener);

                    itemViewHolder.practiceActivityText.setVisibility(View.GONE);

                    itemViewHolder.secondActivityTxt.setEnabled(true);
                    itemViewHolder.feedActivityNameTxt.setEnabled(true);
                    itemViewHolder.containerLayout.setEnabled(false);

                    // Timing applies only when the start date is non-null. The empty and "null"
                    // cases are filtered again after the '#' replacement.
                    if (chapterElement.getTestStartDate() != null) {

                        // Cancels the countdown from an earlier bind of this holder before a new
                        // one may start.
                        if (itemViewHolder.countDownTimer != null) {
                            itemViewHolder.countDownTimer.cancel();
                            itemViewHolder.countDownTimer = null;
                        }
                        String testStartDateStr = chapterElement.getTestStartDate().replace("#",":");
                        if (testStartDateStr != null && !testStartDateStr.isEmpty() && !testStartDateStr.equalsIgnoreCase("null")) {
                            String testEndDateStr = chapterElement.getTestEndDate().replace("#",":");
                            // Both dates are parsed from the element's text. An empty end date
                            // parses to the device's current time.
                            LocalDateTime startDate = stringToDate(testStartDateStr);
                            LocalDateTime endDate = stringToDate(testEndDateStr);

                            // Before the start, a per-second countdown replaces the label only
                            // when the start is within 2 hours as truncated by getHours. When it
                            // is further off, the start day is shown, with the time in
                            // secondActivityTxt.
                            if (ServerTimeManager.getInstance().getServerTime().isBefore(startDate)) {
                                long timeDiffInMillis = startDate.toDateTime().getMillis() - ServerTimeManager.getInstance().getServerTime().toDateTime().getMillis();
                                long startDateInHours = getHours(timeDiffInMillis);

                                //If the event is going to happen within next 2 hours, then start the timer
                                if (startDateInHours <= 2) {
                                    itemViewHolder.practiceActivityText.setVisibility(View.GONE);
                                    itemViewHolder.secondActivityTxt.setVisibility(View.GONE);
                                    itemViewHolder.dividerLineView.setVisibility(View.GONE);
                                    // Counts down the full difference to the start. Its ticks are
                                    // delivered after this bind returns, so the first tick
                                    // overwrites the STARTS ON text set below.
                                    itemViewHolder.countDownTimer = new CountDownTimer(timeDiffInMillis, 1000) {

                                        public void onTick(long millisUntilFinished) {
                                            long seconds = millisUntilFinished / 1000;
                                            long minutes = seconds / 60;
                                            long hours = minutes / 60;
                                            // Example: 5,025,000 ms left is 5,025 s, 83 min and 1
                                            // h, printed as 01:23:45. Under 3 hours the hour count
                                            // stays below 24, so the modulo has no effect here.
                                            String hms = String.format("%02d:%02d:%02d", hours % 24, minutes % 60, seconds % 60);
                                            itemViewHolder.timerTxt = hms;
                                            itemViewHolder.feedActivityNameTxt.setText("Starts in : ".toUpperCase() + itemViewHolder.timerTxt);
                                        }

                                        // At the start time the whole adapter is refreshed, so the
                                        // row is bound again in its open state.
                                        public void onFinish() {
                                            itemViewHolder.setIsRecyclable(true);
                                            notifyDataSetChanged();
                                        }
                                    }.start();

                                } else {
                                    itemViewHolder.secondActivityTxt.setVisibility(View.VISIBLE);
                                    itemViewHolder.dividerLineView.setVisibility(View.VISIBLE);
                                }

                                // Day, month and year are not zero-padded: values 5 and 3 for day
                                // and month print as 5-3- followed by the year.
                                itemViewHolder.feedActivityNameTxt.setText("Starts on : ".toUpperCase() + String.format("%s-%s-%s", startDate.getDayOfMonth(), startDate.getMonthOfYear(), startDate.getYear()));
                                // The part of toString after 'T' and before the '.' is the time of
                                // day, so text ending in T14:30:00.000 shows 14:30:00.
                                itemViewHolder.secondActivityTxt.setText(startDate.toString().split("T")[1].split(" ")[0].split("\\.")[0]);
                                itemViewHolder.secondActivityTxt.setTextColor(ContextCompat.getColor(context, R.color.wsTimelineColor));
                                // Before the start, both labels are for display only.
                                itemViewHolder.secondActivityTxt.setEnabled(false);
                                itemViewHolder.feedActivityNameTxt.setEnabled(false);

                            } else if (ServerTimeManager.getInstance().getServerTime().isAfter(endDate)) {

                                // Past the end: with no result date the rank can be shown at once,
                                // and the practice label appears when the end date text is
                                // present.
                                if (chapterElement.getTestResultDate() == null || chapterElement.getTestResultDate().isEmpty() || chapterElement.getTestResultDate().equalsIgnoreCase("null")) {
                                    itemViewHolder.feedActivityNameTxt.setText( "Show rank".toUpperCase());
                                    itemViewHolder.secondActivityTxt.setVisibility(View.GONE);
                                    itemViewHolder.dividerLineView.setVisibility(View.GONE);
                                    itemViewHolder.secondActivityTxt.setEnabled(false);
                                    itemViewHolder.feedActivityNameTxt.setEnabled(true);
                                    itemViewHolder.feedActivityNameTxt.setVisibility(View.VISIBLE);


                                    if(chapterElement.getTestEndDate() != null && !chapterElement.getTestEndDate().isEmpty() && !chapterElement.getTestEndDate().equalsIgnoreCase("null")) {
                                        itemViewHolder.practiceActivityText.setVisibility(View.VISIBLE);
                                    }

                                } else {
                                    // With a result date, ranks open only after server time passes
                                    // it. Until then the label says when results come out and is
                                    // disabled.
                                    LocalDateTime resultDate = stringToDate(chapterElement.getTestResultDate().replace("#",":"));
                                    if (ServerTimeManager.getInstance().getServerTime().isAfter(resultDate)) {
                                        itemViewHolder.feedActivityNameTxt.setText( "Show rank".toUpperCase());
                                        itemViewHolder.practiceActivityText.setVisibility(View.VISIBLE);
                                        itemViewHolder.secondActivityTxt.setVisibility(View.GONE);
                                        itemViewHolder.dividerLineView.setVisibility(View.GONE);
                                        itemViewHolder.secondActivityTxt.setEnabled(false);
                                        itemViewHolder.feedActivityNameTxt.setEnabled(true);
                                        itemViewHolder.feedActivityNameTxt.setVisibility(View.VISIBLE);

                                    } else {
                                        String dateString = String.format("%s-%s-%s ", resultDate.getDayOfMonth(), resultDate.getMonthOfYear(), resultDate.getYear());
                                        // The time part of toString loses ".000", so 09:15:00.000
                                        // becomes 09:15:00.
                                        String dateString2 = resultDate.toString().split("T")[1].replace(".000","");

                                        itemViewHolder.secondActivityTxt.setVisibility(View.GONE);
                                        itemViewHolder.dividerLineView.setVisibility(View.GONE);
                                        itemViewHolder.practiceActivityText.setVisibility(View.GONE);
                                        itemViewHolder.secondActivityTxt.setEnabled(false);
                                        itemViewHolder.feedActivityNameTxt.setText(  "Results On :".toUpperCase() + dateString + dateString2);
                                        itemViewHolder.feedActivityNameTxt.setEnabled(false);
                                        itemViewHolder.feedActivityNameTxt.setVisibility(View.VISIBLE);
                                    }

                                }


                            } else {
                                // Inside the test window, which also covers exactly the start or
                                // end instant, since neither isBefore nor isAfter matches those.
                                // The practice label is hidden while the test is open.
                                itemViewHolder.practiceActivityText.setVisibility(View.GONE);

                                long timeDiffInMillis = endDate.toDateTime().getMillis() - ServerTimeManager.getInstance().getServerTime().toDateTime().getMillis();
                                // Ticks do nothing. The timer only waits out the time until the
                                // end, then asks for a rebind so the row moves to its past-end
                                // state.
                                itemViewHolder.countDownTimer = new CountDownTimer(timeDiffInMillis, 1000) {

                                    public void onTick(long millisUntilFinished) {

                                    }

                                    public void onFinish() {
                                        // The refresh is posted 300 ms later, and it is skipped
                                        // while the fragment reports the list as computing a
                                        // layout or scrolling. In that case the row keeps its
                                        // in-window labels until something else refreshes it.
                                        if (!fragment.isRecyclerComputingOrScrolling()) {
                                            itemViewHolder.setIsRecyclable(true);

                                            // Handler() uses the looper of the thread running
                                            // onFinish, which is the thread that created the timer
                                            // during binding.
                                            new Handler().postDelayed(
                                                    () -> notifyDataSetChanged(),
                                                    300
                                            );
                                        } else {
                                            Log.e(TAG, "onFinish: recycler view is computing or scrolling");
                                        }

                                    }
                                }.start();

                                // When a result date is set, only the take-test label is offered.
                                // Without one, SHOW RANK is offered beside it in the accent color.
                                if (chapterElement.getTestResultDate() != null && !chapterElement.getTestResultDate().isEmpty() && !chapterElement.getTestResultDate().equalsIgnoreCase("null")) {
                                    itemViewHolder.feedActivityNameTxt.setText(isSeen ? "Re-Attempt".toUpperCase() : "Take test".toUpperCase());
                                    itemViewHolder.secondActivityTxt.setVisibility(View.GONE);
                                    itemViewHolder.feedActivityNameTxt.setVisibility(View.VISIBLE);
                                    itemViewHolder.feedActivityNameTxt.setEnabled(true);
                                } else {
                                    itemViewHolder.feedActivityNameTxt.setText(isSeen ? "Re-Attempt".toUpperCase() : "Take test".toUpperCase());
                                    itemViewHolder.secondActivityTxt.setVisibility(View.VISIBLE);
                                    itemViewHolder.secondActivityTxt.setText("Show Rank".toUpperCase());
                                    itemViewHolder.feedActivityNameTxt.setVisibility(View.VISIBLE);
                                    itemViewHolder.secondActivityTxt.setEnabled(true);
                                    itemViewHolder.feedActivityNameTxt.setEnabled(true);

                                    itemViewHolder.secondActivityTxt.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                                }
                            }

                        }

                    }
                } else if ("Notes".equalsIgnoreCase(resType)) {
                    itemViewHolder.feedImgView.setImageResource(R.drawable.ic_read_notes);
                    itemViewHolder.feedActivityNameTxt.setText("Read Now".toUpperCase());
                } else if ("Reference Web Links".equalsIgnoreCase(resType)) {
                    itemViewHolder.feedImgView.setImageResource(R.drawable.ic_link_res);
                    itemViewHolder.feedActivityNameTxt.setText("Read Now".toUpperCase());
                } else if ("Reference Videos".equalsIgnoreCase(resType)) {
                    // The popup belongs to the holder and survives reuse, so its items are cleared
                    // and rebuilt for this element. A quality is added only when its link is
                    // non-empty. All three links must be non-null, because isEmpty is called on
                    // them.
                    Menu menu = itemViewHolder.popup.getMenu();
                    if (menu.size() != 0) {
                        menu.clear();
                    }
                    if (!chapterElement.getDownloadlink1().isEmpty()) {
                        menu.add(0, 1, 0, "Low");
                    }
                    if (!chapterElement.getDownloadlink2().isEmpty()) {
                        menu.add(0, 2, 0, "Medium");
                    }
                    if (!chapterElement.getDownloadlink3().isEmpty()) {
                        menu.add(0, 3, 0, "High");
                    }

                    try {
                        // Chooses the thumbnail source. A link with no '/' is treated as a bare
                        // YouTube video id, and so is any link containing youtube or youtu.be;
                        // jwplatform and then vimeo links are checked after that. The link text is
                        // appended to the i.ytimg.com path as it is.
                        if (chapterElement.getResLink() != null && !chapterElement.getResLink().isEmpty() && (!chapterElement.getResLink().contains("/") || chapterElement.getResLink().contains("youtube") || chapterElement.getResLink().contains("youtu.be"))) {
                            String videoActualLink = chapterElement.getResLink().contains("https") ? chapterElement.getResLink() : "" + chapterElement.getResLink();
                            String thumbnailUrl = "https://i.ytimg.com/vi/" + videoActualLink + "/0.jpg?sqp=-oaymwEZCOgCEMoBSFXyq4qpAwsIARUAAIhCGAFwAQ==&rs=AOn4CLBilBbDRvGZxa9XbFa4MHTPTUc-uA";
                            Glide.with(context).load(thumbnailUrl).placeholder(R.drawable.winners_video_placeholder)
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .error(R.drawable.winners_video_placeholder).centerInside().into(itemViewHolder.thumbnailImageView);


                            // When the first download link is a Vimeo one, a fixed Vimeo CDN image
                            // is loaded into the same view in place of the YouTube one.
                            if (chapterElement.getDownloadlink1() != null && !chapterElement.getDownloadlink1().isEmpty() && chapterElement.getDownloadlink1().contains("vimeo")) {
                                Glide.with(context).load("https://i.vimeocdn.com/video/982818779_640x360.jpg?r=pad").placeholder(R.drawable.winners_video_placeholder)
                                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                                        .error(R.drawable.winners_video_placeholder).centerInside().into(itemViewHolder.thumbnailImageView);
                            }

                        } else if (chapterElement.getResLink() != null && !chapterElement.getResLink().isEmpty() && chapterElement.getResLink().contains("jwplatform")) {

                            // The JW Player media id is the text between the last '/' and the
                            // first '-' after it, or the end of the link when there is none.
                            int idEnd = chapterElement.getResLink().indexOf("-", chapterElement.getResLink().lastIndexOf("/") + 1);
                            // Example: for a link ending in /abc123-xyz.mp4 the id is abc123, and
                            // the poster is requested at width 720.
                            String thumbnail = "https://cdn.jwplayer.com/v2/media/" + chapterElement.getResLink().substring(chapterElement.getResLink().lastIndexOf("/") + 1,
                                    idEnd < 0 ? chapterElement.getResLink().length() : idEnd) + "/poster.jpg?width=720";

                            Glide.with(context).load(thumbnail).placeholder(R.drawable.winners_video_placeholder)
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .error(R.drawable.winners_video_placeholder).centerInside().into(itemViewHolder.thumbnailImageView);
                        } else if (chapterElement.getResLink() != null && !chapterElement.getResLink().isEmpty() && chapterElement.getResLink().contains("vimeo")) {

                            // Vimeo rows take their thumbnail from the thumbnails map by element
                            // id. When the map has no entry, the load is given an empty string.
                            String link = "";

                            if(thumbnails.containsKey(chapterElement.getId())){
                                link = thumbnails.get(chapterElement.getId());
                            }

                            Glide.with(context).load(link).placeholder(R.drawable.winners_video_placeholder)
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .error(R.drawable.winners_video_placeholder).centerInside().into(itemViewHolder.thumbnailImageView);
                        }
                    }catch (Exception e){
                        // A failure while choosing or loading a thumbnail is only printed, so the
                        // rest of the video row is still bound.
                        e.printStackTrace();
                    }


                    // Video rows show the thumbnail area instead of the generic icon. Tapping it
                    // is handled as Watch Now, and like the Watch Now label it clears any
                    // audio-only track.
                    itemViewHolder.feedImgView.setVisibility(View.GONE);
                    itemViewHolder.videothumbnaillayout.setVisibility(View.VISIBLE);
                    itemViewHolder.videothumbnaillayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            itemViewHolder.setIsRecyclable(true);
                            fragment.onItemClicked(
                                    chapterElement,
                                    "Watch Now",
                                    section,
                                    position
                            );
                            itemViewHolder.feedSecondaryActivityNameTxt.setText("LISTEN NOW");
                            itemViewHolder.feedSecondaryActivityNameTxt.setTextColor(context.getResources().getColor(R.color.wsTimelineColor));
                            Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                            Mellevo.getInstance().getLibraryDb().setCurrentAudioTrackVimeoId("");
                            itemViewHolder.setIsRecyclable(false);
                            notifyAllSectionsDataSetChanged();
                        }
                    });

                    // Disabled so that on video rows only the labels, the thumbnail and the
                    // download icon respond to taps.
                    itemViewHolder.containerLayout.setEnabled(false);


                    LocalDateTime startDate=null,endDate=null;

                    if (pausedVideosMap != null) {
                        if(!pausedVideosMap.isEmpty()){
                            pausedVideoKeySet = pausedVideosMap.keySet();
                        }
                    }

                    if ((pausedVideoLinkMap != null) && (!pausedVideoLinkMap.isEmpty())) {
                        pausedVideoLinkKeySet = pausedVideoLinkMap.keySet();
                    }

                    // A video with a start date is a scheduled class. Before the start it shows a
                    // date or a countdown. Inside its start-to-end window it is marked live.
                    // Otherwise it can be watched and downloaded.
                    if (chapterElement.getTestStartDate() != null && !chapterElement.getTestStartDate().isEmpty() && !chapterElement.getTestStartDate().equalsIgnoreCase("null")) {

                        if (itemViewHolder.countDownTimer != null) {
                            itemViewHolder.countDownTimer.cancel();
                            itemViewHolder.countDownTimer = null;
                        }
                        String testStartDateStr = chapterElement.getTestStartDate().replace("#",":");
                        // The end date may be absent. endDate then stays null, the live-window
                        // check below fails, and the row is bound as a plain watchable video.
                        String testEndDateStr = chapterElement.getTestEndDate() != null ? chapterElement.getTestEndDate().replace("#",":") : null;
                        if (testStartDateStr != null && !testStartDateStr.isEmpty()) {

                            startDate = stringToDate(testStartDateStr);
                            if(testEndDateStr != null && !testEndDateStr.isEmpty()) {
                                endDate = stringToDate(testEndDateStr);
                            }

                            if (ServerTimeManager.getInstance().getServerTime().isBefore(startDate)) {
                                itemViewHolder.liveClassStatusTxt.setVisibility(View.GONE);
                                long timeDiffInMillis = startDate.toDateTime().getMillis() - ServerTimeManager.getInstance().getServerTime().toDateTime().getMillis();
                                long startTimeInSeconds = getSeconds(timeDiffInMillis);
                                long startDateInHours = getHours(timeDiffInMillis);

                                // More than 24 hours away: show the start date; otherwise count down to the start
                                if (startDateInHours > 24) {
                                    // Minutes are padded with DecimalFormat "00" but hours are
                                    // not, so 9 hours and 5 minutes print as 9:05.
                                    DecimalFormat minuteFormat = new DecimalFormat("00");
                                    itemViewHolder.timerTxt = "Starts on: ".toUpperCase() + String.format("%s-%s-%s %s:%s",
                                            startDate.getDayOfMonth(), startDate.getMonthOfYear(), startDate.getYear(),
                                            startDate.getHourOfDay(), minuteFormat.format((double) startDate.getMinuteOfHour()));
                                    itemViewHolder.feedActivityNameTxt.setText(itemViewHolder.timerTxt);
                                } else if (startTimeInSeconds <= 0) {
                                    // Reached only when the start is less than a second away,
                                    // because getSeconds truncates: 400 ms gives 0 s, so the row
                                    // opens at once instead of counting down.
                                    itemViewHolder.feedActivityNameTxt.setText("Watch Now".toUpperCase());
                                    itemViewHolder.feedActivityNameTxt.setEnabled(true);
                                    itemViewHolder.feedActivityNameTxt.setOnClickListener(activityClickListener);
                                    // A downloading row is recorded in downloadingVideoItemHolder.
                                    // Both paths bind the same download button.
                                    if (downloadingStatus.contains(chapterElement.getId())) {
                                        showDownloadProgressAndCancelButton(itemViewHolder, chapterElement);
                                    } else {
                                        showDownloadButton(itemViewHolder, chapterElement);
                                    }
                                    // The audio-only control is offered only for the custom
                                    // player. The label switches to Stop Audio when the stored
                                    // track equals this link ignoring case, or, for Vimeo links,
                                    // when this element's id contains the stored Vimeo id.
                                    if (chapterElement.getVideoPlayer() != null && chapterElement.getVideoPlayer().equalsIgnoreCase("custom")) {
                                        itemViewHolder.listenAudioLayout.setVisibility(View.VISIBLE);
                                        itemViewHolder.feedSecondaryActivityNameTxt.setOnClickListener(activityClickListener);

                                        String currentPlayings = Mellevo.getInstance().getLibraryDb().getCurrentAudioTrack();
                                        if(currentPlayings != null && !currentPlayings.isEmpty()){
                                            if(currentPlayings.equalsIgnoreCase(chapterElement.getResLink())){
                                                itemViewHolder.feedSecondaryActivityNameTxt.setText("Stop Audio");
                                                itemViewHolder.feedSecondaryActivityNameTxt.setTextColor(context.getResources().getColor(R.color.quiz_wrong_selection));
                                            }else if(chapterElement.getResLink() != null && chapterElement.getResLink().contains("vimeo")){
                                                String currentPlayings1 = Mellevo.getInstance().getLibraryDb().getCurrentAudioTrackVimeoId();
                                                if(currentPlayings1 != null && !currentPlayings1.isEmpty()) {
                                                    String preLink1 = currentPlayings1;
                                                    String chapterElemLink1 = chapterElement.getId();

                                                    if (chapterElemLink1.contains(preLink1)) {
                                                        itemViewHolder.feedSecondaryActivityNameTxt.setText("Stop Audio");
                                                        itemViewHolder.feedSecondaryActivityNameTxt.setTextColor(context.getResources().getColor(R.color.quiz_wrong_selection));
                                                    }

                                                }


                                            }

                                        }


                                    } else {
                                        itemViewHolder.listenAudioLayout.setVisibility(View.GONE);
                                    }

                                } else {
                                    // Between one second and 24 hours from the start, the
                                    // secondary label and divider are hidden while the countdown
                                    // runs.
                                    itemViewHolder.secondActivityTxt.setVisibility(View.GONE);
                                    itemViewHolder.dividerLineView.setVisibility(View.GONE);
                                    // Start the countdown only once per holder
                                    if (itemViewHolder.videoTimer == null) {

                                        // Every bind cancels and nulls videoTimer near the top, so
                                        // a rebind starts a fresh countdown from the newly
                                        // computed difference. Example: 3,661,000 ms left shows
                                        // 01:01:01.
                                        itemViewHolder.videoTimer = new CountDownTimer(timeDiffInMillis, 1000) {
                                            @Override
                                            public void onTick(long millis) {
                                                long seconds = millis / 1000;
                                                long minutes = seconds / 60;
                                                long hours = minutes / 60;
                                                itemViewHolder.timerTxt = String.format("%02d:%02d:%02d", hours % 24, minutes % 60, seconds % 60);
                                                itemViewHolder.feedActivityNameTxt.setText("Starts in : ".toUpperCase() + itemViewHolder.timerTxt);
                                            }

                                            @Override
                                            public void onFinish() {
                                                // At the start time the adapter is refreshed, and
                                                // the row rebinds into the Watch Now path.
                                                itemViewHolder.setIsRecyclable(true);
                                                notifyDataSetChanged();
                                            }
                                        }.start();

                                    }
                                }


                            } else {

                                // A class is live only strictly between its start and end, and
                                // only when an end date exists. An ended class, a class with no
                                // end date, or a class exactly at its start falls to the plain
                                // Watch Now branch below.
                                if (ServerTimeManager.getInstance().getServerTime().isAfter(startDate) && endDate != null && ServerTimeManager.getInstance().getServerTime().isBefore(endDate)) {

                                    itemViewHolder.liveClassStatusTxt.setVisibility(View.VISIBLE);
                                    itemViewHolder.feedActivityNameTxt.setText("Watch Now".toUpperCase());

                                    itemViewHolder.feedActivityNameTxt.setEnabled(true);
                                    itemViewHolder.feedActivityNameTxt.setOnClickListener(activityClickListener);

                                    if (downloadingStatus.contains(chapterElement.getId())) {
                                        showDownloadProgressAndCancelButton(itemViewHolder, chapterElement);
                                    } else {
                                        showDownloadButton(itemViewHolder, chapterElement);
                                    }

                                    // The same audio-label rule as in the branch above.
                                    if (chapterElement.getVideoPlayer() != null && chapterElement.getVideoPlayer().equalsIgnoreCase("custom")) {
                                        itemViewHolder.listenAudioLayout.setVisibility(View.VISIBLE);
                                        itemViewHolder.feedSecondaryActivityNameTxt.setOnClickListener(activityClickListener);

                                        String currentPlayings = Mellevo.getInstance().getLibraryDb().getCurrentAudioTrack();
                                        if(currentPlayings != null && !currentPlayings.isEmpty()){
                                            if(currentPlayings.equalsIgnoreCase(chapterElement.getResLink())){
                                                itemViewHolder.feedSecondaryActivityNameTxt.setText("Stop Audio");
                                                itemViewHolder.feedSecondaryActivityNameTxt.setTextColor(context.getResources().getColor(R.color.quiz_wrong_selection));
                                            }else if(chapterElement.getResLink() != null && chapterElement.getResLink().contains("vimeo")){
                                                String currentPlayings1 = Mellevo.getInstance().getLibraryDb().getCurrentAudioTrackVimeoId();
                                                if(currentPlayings1 != null && !currentPlayings1.isEmpty()) {
                                                    String preLink1 = currentPlayings1;
                                                    String chapterElemLink1 = chapterElement.getId();

                                                    if (chapterElemLink1.contains(preLink1)) {
                                                        itemViewHolder.feedSecondaryActivityNameTxt.setText("Stop Audio");
                                                        itemViewHolder.feedSecondaryActivityNameTxt.setTextColor(context.getResources().getColor(R.color.quiz_wrong_selection));
                                                    }

                                                }


                                            }

                                        }


                                    } else {
                                        itemViewHolder.listenAudioLayout.setVisibility(View.GONE);
                                    }
                                } else {

                                    // The same Watch Now binding, but without the live marker.
                                    itemViewHolder.liveClassStatusTxt.setVisibility(View.GONE);

                                    itemViewHolder.feedActivityNameTxt.setText("Watch Now".toUpperCase());
                                    itemViewHolder.feedActivityNameTxt.setEnabled(true);
                                    itemViewHolder.feedActivityNameTxt.setOnClickListener(activityClickListener);


                                    if (downloadingStatus.contains(chapterElement.getId())) {
                                        showDownloadProgressAndCancelButton(itemViewHolder, chapterElement);
                                    } else {
                                        showDownloadButton(itemViewHolder, chapterElement);
                                    }

                                    if (chapterElement.getVideoPlayer() != null && chapterElement.getVideoPlayer().equalsIgnoreCase("custom")) {
                                        itemViewHolder.listenAudioLayout.setVisibility(View.VISIBLE);
                                        itemViewHolder.feedSecondaryActivityNameTxt.setOnClickListener(activityClickListener);

                                        String currentPlayings = Mellevo.getInstance().getLibraryDb().getCurrentAudioTrack();
                                        if(currentPlayings != null && !currentPlayings.isEmpty()){
                                            if(currentPlayings.equalsIgnoreCase(chapterElement.getResLink())){
                                                itemViewHolder.feedSecondaryActivityNameTxt.setText("Stop Audio");
                                                itemViewHolder.feedSecondaryActivityNameTxt.setTextColor(context.getResources().getColor(R.color.quiz_wrong_selection));
                                            }else if(chapterElement.getResLink() != null && chapterElement.getResLink().contains("vimeo")){
                                                String currentPlayings1 = Mellevo.getInstance().getLibraryDb().getCurrentAudioTrackVimeoId();
                                                if(currentPlayings1 != null && !currentPlayings1.isEmpty()) {
                                                    if (chapterElement.getId().contains(currentPlayings1)) {
                                                        itemViewHolder.feedSecondaryActivityNameTxt.setText("Stop Audio");
                                                        itemViewHolder.feedSecondaryActivityNameTxt.setTextColor(context.getResources().getColor(R.color.quiz_wrong_selection));
                                                    }

                                                }


                                            }

                                        }

                                    } else {
                                        itemViewHolder.listenAudioLayout.setVisibility(View.GONE);
                                    }
                                }


                            }

                        }
                    } else {
                        // Videos without a start date are always watchable, with the same download
                        // and audio handling.
                        itemViewHolder.liveClassStatusTxt.setVisibility(View.GONE);
                        itemViewHolder.feedActivityNameTxt.setText("Watch Now".toUpperCase());
                        itemViewHolder.feedActivityNameTxt.setEnabled(true);
                        itemViewHolder.feedActivityNameTxt.setOnClickListener(activityClickListener);

                        if (downloadingStatus.contains(chapterElement.getId())) {
                            showDownloadProgressAndCancelButton(itemViewHolder, chapterElement);
                        } else {
                            showDownloadButton(itemViewHolder, chapterElement);
                        }

                        if (chapterElement.getVideoPlayer() != null && chapterElement.getVideoPlayer().equalsIgnoreCase("custom")) {
                            itemViewHolder.listenAudioLayout.setVisibility(View.VISIBLE);
                            itemViewHolder.feedSecondaryActivityNameTxt.setOnClickListener(activityClickListener);
                            String currentPlayings = Mellevo.getInstance().getLibraryDb().getCurrentAudioTrack();
                            if(currentPlayings != null && !currentPlayings.isEmpty()){
                                if(currentPlayings.equalsIgnoreCase(chapterElement.getResLink())){
                                    itemViewHolder.feedSecondaryActivityNameTxt.setText("STOP AUDIO");
                                    itemViewHolder.feedSecondaryActivityNameTxt.setTextColor(context.getResources().getColor(R.color.quiz_wrong_selection));
                                }else if(chapterElement.getResLink() != null && chapterElement.getResLink().contains("vimeo")){
                                    String currentPlayings1 = Mellevo.getInstance().getLibraryDb().getCurrentAudioTrackVimeoId();

                                    if(currentPlayings1 != null && !currentPlayings1.isEmpty()) {
                                        if (chapterElement.getId().contains(currentPlayings1)) {
                                            itemViewHolder.feedSecondaryActivityNameTxt.setText("STOP AUDIO");
                                            itemViewHolder.feedSecondaryActivityNameTxt.setTextColor(context.getResources().getColor(R.color.quiz_wrong_selection));
                                        }

                                    }
                                }
                            }

                        } else {
                            itemViewHolder.listenAudioLayout.setVisibility(View.GONE);
                        }

                    }

                    final ChapterElementsModel clickChapterElement = chapterElement;

                    // Download choices are told apart by title, so these titles must match the
                    // ones added to the menu above. Each passes its link and the element to the
                    // fragment.
                    itemViewHolder.popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            String downloadLink;
                            switch (item.getTitle().toString()) {
                                case "Low":
                                    downloadLink = clickChapterElement.getDownloadlink1();
                                    fragment.downloadVideo(downloadLink, clickChapterElement);
                                    break;
                                case "Medium":
                                    downloadLink = clickChapterElement.getDownloadlink2();
                                    fragment.downloadVideo(downloadLink, clickChapterElement);
                                    break;
                                case "High":
                                    downloadLink = clickChapterElement.getDownloadlink3();
                                    fragment.downloadVideo(downloadLink, clickChapterElement);
                                    break;
                            }
                            return false;
                        }
                    });


                    // A downloaded video keeps the download area visible but shows the downloaded
                    // icon. showDownloadButton runs first for its visibility change, and its click
                    // listener is then removed, so the icon ignores taps.
                    if (downloadedVideoMap.containsKey(chapterElement.getId())) {
                        itemViewHolder.downloadHolder.setVisibility(View.VISIBLE);
                        showDownloadButton(itemViewHolder, chapterElement);
                        itemViewHolder.optionMenuImgView.setOnClickListener(null);
                        itemViewHolder.optionMenuImgView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_downloaded_chapter));
                    } else {
                        // When the video is not downloaded, the download area appears only if at
                        // least one quality was added to the menu.
                        if (menu.size() > 0) {
                            itemViewHolder.downloadHolder.setVisibility(View.VISIBLE);
                            showDownloadButton(itemViewHolder, chapterElement);
                        } else {
                            itemViewHolder.setIsRecyclable(true);
                            itemViewHolder.downloadHolder.setVisibility(View.GONE);
                        }
                    }
                } else if ("Show Related Videos".equalsIgnoreCase(resType)) {
                    // Related-video rows hide the thumbnail area and use the generic icon.
                    itemViewHolder.feedActivityNameTxt.setText("SHOW");
                    itemViewHolder.feedImgView.setImageResource(R.drawable.ic_youtube_logo);
                    itemViewHolder.videothumbnaillayout.setVisibility(View.GONE);
                } else if ("Show Solutions".equalsIgnoreCase(resType)) {
                    // These resource types have no timing. The timer reference and text are
                    // cleared, and the label becomes OPEN.
                    itemViewHolder.videoTimer = null;
                    itemViewHolder.timerTxt = "";
                    itemViewHolder.feedActivityNameTxt.setText(itemViewHolder.timerTxt);
                    itemViewHolder.feedActivityNameTxt.setText( "OPEN");
                    itemViewHolder.feedImgView.setImageResource(R.drawable.ic_link_res);
                } else if ("Show Work Sheet".equalsIgnoreCase(resType)) {
                    itemViewHolder.videoTimer = null;
                    itemViewHolder.timerTxt = "";
                    itemViewHolder.feedActivityNameTxt.setText(itemViewHolder.timerTxt);
                    itemViewHolder.feedActivityNameTxt.setText( "OPEN");
                    itemViewHolder.feedImgView.setImageResource(R.drawable.ic_link_res);
                } else {
                    itemViewHolder.videoTimer = null;
                    itemViewHolder.timerTxt = "";
                    itemViewHolder.feedActivityNameTxt.setText(itemViewHolder.timerTxt);
                    itemViewHolder.feedActivityNameTxt.setText( "OPEN");
                    itemViewHolder.feedImgView.setImageResource(R.drawable.ic_link_res);
                }


                // The seen marker uses the same usedResources check as the quiz labels.
                if (isSeen) {
                    itemViewHolder.seenImgView.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.seenImgView.setVisibility(View.GONE);
                }

                itemViewHolder.timeAgoTxt.setText(chapterElement.getDisplayDate());

                itemViewHolder.feedInfoTxt.setText(chapterElement.getResName());

            }
            // Reached only when no exception was thrown. The row is marked not recyclable; the
            // click handlers and timer finishes set it back to recyclable before they refresh.
            viewHolder.setIsRecyclable(false);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Ghost headers are empty views, full width and wrapping their content, used by
     * SectioningAdapter's sticky-header handling.
     */
    @Override
    public SectioningAdapter.GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        View view = new View(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SectioningAdapter.GhostHeaderViewHolder(view);
    }


    /**
     * viewType 1 gets the chapter progress layout and holder. Every other value gets the feed row.
     */
    @Override
    public SectioningAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == CHAPTER_PROGRESS_VIEW) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notifi_chapter_progress_item_view, parent, false);
            return new ChapterProgress(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notifi_feed_item_view, parent, false);
            return new ItemViewHolder(view);
        }
    }

    /**
     * Tracks the start and end of a download by resource id. Ids not found in resIdSectionList are
     * only logged. A stop resets the recorded holder in place and then refreshes, so each row's
     * own download checks are bound again.
     */
    public void setDownloadingStatus(String resIdToNotify, boolean isDownloading) {
        // Ids that don't map to an element are only logged below.
        ChapterElementsModel chapterElementToNotify = getChapterElement(resIdToNotify);
        if (chapterElementToNotify != null) {
            if (isDownloading) {
                // Adding the id makes the next bind of that row show its downloading state, and it
                // blocks new downloads from other rows.
                downloadingStatus.add(resIdToNotify);
                notifyAdapter(chapterElementToNotify);
            } else {
                // A stop for an id that is not being tracked does nothing, so a repeated stop is
                // ignored.
                if (downloadingStatus.contains(resIdToNotify)) {
                    downloadingStatus.remove(resIdToNotify);
                    if (downloadingVideoItemHolder != null) {
                        downloadingVideoItemHolder.optionMenuImgView.setVisibility(View.VISIBLE);

                        // This replaces showDownloadButton's listener until the refresh below binds
                        // the row's own one again, with its end date check and resume.
                        downloadingVideoItemHolder.optionMenuImgView.setOnClickListener(view -> {
                            // After the stop, the popup opens directly when nothing else is
                            // downloading.
                            if (downloadingStatus.isEmpty()) {
                                downloadingVideoItemHolder.popup.show();
                            } else {
                                fragment.customSnackbar.showWithAction("Please try after the current video download has finished.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE, () -> {
                                    fragment.customSnackbar.dismiss();
                                });
                            }
                        });
                        notifyAdapter(chapterElementToNotify);
                    } else {
                        notifyAdapter(chapterElementToNotify);
                    }
                }
            }

        } else {
            Log.e(TAG, "setDownloadingStatus: couldn't find position");
        }
    }


    /**
     * For a known id nothing changes here. An unknown id is only logged.
     */
    public void updateDownloadingStatus(String resId, int downloadProgress, String downloadSpeed) {
        if (getChapterElement(resId) == null) {
            Log.e(TAG, "updateDownloadingStatus: couldn't find position");
        }
    }

    /**
     * A click on a view of a row (ChapterElementClickListener): the fragment acts on the element by
     * the clicked label, "" for the row itself, as the row's own listeners do.
     */
    public void onElementClicked(SectioningAdapter.ItemViewHolder holder, ChapterElementsModel element, int section, int position, View view) {
        holder.setIsRecyclable(true);
        // A view that is not a TextView gives an empty label, the same as a tap on the row body.
        fragment.onItemClicked(element, view instanceof TextView ? ((TextView) view).getText().toString() : "", section, position);
        notifyAllSectionsDataSetChanged();
    }

    /**
     * Refreshes only when the text has changed. Example: replacing ",3," with ",3,9," rebinds the
     * rows so that element 9 shows as seen.
     */
    public void updateUsedResStr(String usedResStr) {
        if (!this.usedResources.equals(usedResStr)) {
            this.usedResources = usedResStr;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds one feed row's views, a popup anchored to its download icon, and the per-row timer
     * state that binding resets and restarts.
     */
    private class ItemViewHolder extends SectioningAdapter.ItemViewHolder  {

        private ImageView seenImgView;
        private ImageView feedImgView;
        private ImageView thumbnailImageView;
        private TextView liveClassStatusTxt;
        private TextView timeAgoTxt;
        private TextView feedInfoTxt;
        private LinearLayout containerLayout;
        private TextView feedActivityNameTxt;
        private TextView feedSecondaryActivityNameTxt;
        private LinearLayout listenAudioLayout;
        private TextView secondActivityTxt;
        private View dividerLineView;
        /**
         * Timer for test windows and class start times. It is cancelled and replaced whenever a
         * bind reaches those branches.
         */
        private CountDownTimer countDownTimer;
        private RelativeLayout downloadHolder;
        private RelativeLayout videothumbnaillayout;
        private ImageView optionMenuImgView;
        /**
         * Countdown to a video class start. It is cancelled and cleared at the top of each bind.
         */
        private CountDownTimer videoTimer;
        /**
         * The last countdown text shown, written by the timers' ticks.
         */
        private String timerTxt;

        PopupMenu popup;
        private TextView practiceActivityText;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.seenImgView = itemView.findViewById(R.id.seenImgView);
            this.feedImgView = itemView.findViewById(R.id.feedImgView);
            this.thumbnailImageView = itemView.findViewById(R.id.videoThumbnailView);
            this.liveClassStatusTxt = itemView.findViewById(R.id.liveClassStatusTxt);
            this.timeAgoTxt = itemView.findViewById(R.id.timeAgoTxt);
            this.feedInfoTxt = itemView.findViewById(R.id.feedInfoTxt);
            this.containerLayout = itemView.findViewById(R.id.containerLayout);
            this.feedActivityNameTxt = itemView.findViewById(R.id.feedActivityNameTxt);
            this.feedSecondaryActivityNameTxt = itemView.findViewById(R.id.feedSecondaryActivityNameTxt);
            this.listenAudioLayout = itemView.findViewById(R.id.listenAudioLayout);
            this.secondActivityTxt = itemView.findViewById(R.id.secondActivityTxt);
            this.dividerLineView = itemView.findViewById(R.id.dividerLineView);
            this.downloadHolder = itemView.findViewById(R.id.downloadHolder);
            this.videothumbnaillayout = itemView.findViewById(R.id.videothumbnaillayout);
            this.optionMenuImgView = itemView.findViewById(R.id.optionMenuImgView);

            // Anchored to the download icon, so the quality list opens beside it.
            popup = new PopupMenu(itemView.getContext(), optionMenuImgView);
            this.practiceActivityText = itemView.findViewById(R.id.PracticeActivityNameTxt);
            // Hidden until a past-end test branch shows it.
            this.practiceActivityText.setVisibility(View.GONE);

            this.timeAgoTxt.setVisibility(View.GONE);

            // Each new holder reloads the whole thumbnail map from the library database into the
            // adapter's field, so rows bound after that see the current map.
            thumbnails = Mellevo.getInstance().getLibraryDb().getVimeoThumbNails();

        }

    }



    /**
     * Holds the views of the chapter progress layout.
     */
    private class ChapterProgress extends SectioningAdapter.ItemViewHolder {

        private ImageView chapterImageView;
        private TextView chapterNameTxt;
        private ProgressBar chapterProgressBar;

        public ChapterProgress(View chapterProgress) {
            super(chapterProgress);
            this.chapterImageView = chapterProgress.findViewById(R.id.chapterImageView);
            this.chapterNameTxt = chapterProgress.findViewById(R.id.chapterNameTxt);
            this.chapterProgressBar = chapterProgress.findViewById(R.id.chapterProgressBar);
        }
    }

    /**
     * Holds the title and the container of a section header.
     */
    private class HeaderViewHolder extends SectioningAdapter.HeaderViewHolder{
        TextView titleTextView;
        LinearLayout headerContainerLayout;

        public HeaderViewHolder(View headerView) {
            super(headerView);
            titleTextView = headerView.findViewById(R.id.testGenChapterHeader);
            headerContainerLayout = headerView.findViewById(R.id.headerContainerLayout);
        }

    }

    /**
     * Replaces all sections with the entries of the given list and refreshes. historyList must not
     * be null, because addAll throws on null.
     */
    public void setEntries(List<PurchaseHistorySectionModel> historyList) {
        this.historyList = historyList;
        sections.clear();
        sections.addAll(this.historyList);
        notifyAllSectionsDataSetChanged();
    }

    /**
     * Adds the given downloading ids and downloaded videos to the existing state; nothing is
     * removed. Null arguments are skipped, and either collection is recreated if it is null. The
     * refresh rebinds every row with the new state.
     */
    public void setupDownloadList(Set<String> resIds, HashMap<String, String> downloadedVideos) {
        if (downloadingStatus == null) {
            downloadingStatus = new HashSet<>();
        }
        if (resIds != null) {
            downloadingStatus.addAll(resIds);
        }

        if(downloadedVideoMap == null){
            downloadedVideoMap = new HashMap<>();
        }

        if (downloadedVideos != null) {
            downloadedVideoMap.putAll(downloadedVideos);
        }

        notifyDataSetChanged();
    }
    /**
     * Adds downloaded videos only and leaves downloadingStatus unchanged. The map must not be
     * null, because putAll throws on null.
     */
    public void setupDownloadList(HashMap<String, String> downloadedVideos) {


        if(downloadedVideoMap == null){
            downloadedVideoMap = new HashMap<>();
        }

        downloadedVideoMap.putAll(downloadedVideos);

        notifyDataSetChanged();
    }

}
