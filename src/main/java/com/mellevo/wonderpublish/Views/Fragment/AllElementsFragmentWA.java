/*
 * Lists one chapter's resources in a sticky-header list grouped into dated sections, with a
 * spinner that narrows the list to one resource type, and opens each resource type in its own
 * screen or player. onAttach keeps the host as listener and context and starts a background scan
 * of finished and in-progress video downloads. onViewCreated wires the spinner, the add-resource
 * menu and two download broadcast receivers. setJsonData turns the chapter's results JSON into
 * models, rewrites video links, sorts the models into RECENT, EARLIER and an optional MORE
 * section, then builds a new list adapter. Clicks return through onItemClicked, and download state
 * is kept in downloadedVideoMap and downloadingVideoMap, which every new adapter receives.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.assignments.UserLogHelper;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.parsing.OfflineChecker;
import com.android.wslibrary.parsing.WsUtils;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.android.wslibrary.time.ServerTimeManager;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.models.PurchaseHistorySectionModel;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.ChapterElementTask;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Views.Activity.BookContentActivity;
import com.mellevo.wonderpublish.Views.Activity.CustomMediaPlayer;
import com.mellevo.wonderpublish.Views.Activity.CustomPlayerActivity;
import com.mellevo.wonderpublish.Views.Activity.FlashCardActivity;
import com.mellevo.wonderpublish.Views.Activity.PracticeActivity;
import com.mellevo.wonderpublish.Views.Activity.RankActivity;
import com.mellevo.wonderpublish.Views.Activity.RevisionActivity;
import com.mellevo.wonderpublish.Views.Activity.WebLinkResourceWebView;
import com.mellevo.wonderpublish.Views.Adapters.ChapterAllElementsAdapterWA;
import com.mellevo.wonderpublish.services.AudioPlayerService;
import com.mellevo.wonderpublish.services.VideoDownloadService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.zakariya.stickyheaders.StickyHeaderLayoutManager;

/**
 * The host must implement OnFragmentInteractionListener, or onAttach throws; several paths also
 * cast the context to BookContentActivity, so those paths need that activity as the host.
 * customSnackbar and isVideoPaused come from the base class, and setCustomSnackbar must run before
 * any message is shown.
 */
public class AllElementsFragmentWA extends AllElementsBaseFragment {
    /**
     * Bundle key for the seen-resources string read in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle key for the shop-view flag read in onCreate.
     */
    private static final String ARG_PARAM2 = "param2";
    private final String TAG = "AllElementsFragment";
    /**
     * Chapter index from the last setJsonData call; it is sent as chapter_index when a download
     * starts and as chapterIndex in audio deep links.
     */
    public int selectedChapter;
    /**
     * Backs the section spinner and wraps availableSectionList itself, so that list must be
     * changed in place and followed by notifyDataSetChanged.
     */
    ArrayAdapter<String> selectiondataAdapter;
    /**
     * Position of the chosen spinner entry in availableSectionList; 0 is "All", which setJsonData
     * shows unfiltered, and the dropdown highlights this row.
     */
    int SectionselectedItem = 0;
    private RecyclerView newsFeedRecyclerView;
    private AppCompatSpinner sectionSpinner;
    private BroadcastReceiver videoDownloadReceiver;
    private BroadcastReceiver videoDownloadProgressReceiver;
    private OnFragmentInteractionListener mListener;
    /**
     * Comma-delimited ids of seen resources; resourceUsed looks for ",id," and appends "id,", so
     * the string is expected to begin with a comma.
     */
    private String usedResStr;
    /**
     * True when the chapter is viewed from the shop; downloads are refused and the flag is passed
     * to every screen that is opened.
     */
    private boolean mShopView;
    /**
     * Models whose names have been URL-decoded, compared by object identity, so each instance is
     * decoded once whatever its equals method does, and decoding twice cannot mangle a name that
     * contains a percent sign.
     */
    private final Set<ChapterElementsModel> decodedElements = Collections.newSetFromMap(new IdentityHashMap<>());
    private ChapterAllElementsAdapterWA adapter;
    /**
     * Accepted models in ascending numeric id order, before they are split into sections;
     * getChapterElementModel indexes into this list.
     */
    private List<ChapterElementsModel> chapterElementsModelList;
    /**
     * Maps a spinner label to the resType it filters on; it is seeded with "All" only in
     * onViewCreated and never cleared, so labels from earlier chapters stay.
     */
    private Map<String, String> filterScetionMap;
    private String selectedFilter;
    /**
     * Sorted keys of filterScetionMap shown in the spinner; with the labels used here "All" sorts
     * first, which keeps position 0 the unfiltered view.
     */
    private List<String> availableSectionList;
    /**
     * Ids handed to the adapter; setJsonData uses it to drop duplicate ids, and filterElementList
     * rebuilds it.
     */
    private List<String> resIds;
    /**
     * Full section list from the last setJsonData call, with the MORE section at the end when it
     * is enabled.
     */
    private List<PurchaseHistorySectionModel> historySectionModelList;
    /**
     * Sections produced by the current spinner filter; the list object is reused and cleared for
     * each filter.
     */
    private List<PurchaseHistorySectionModel> historySectionFilteredList;
    /**
     * Resource id to file name of each finished download in the app's .Videos folder, filled by
     * detectVideoData and by success broadcasts.
     */
    private HashMap<String, String> downloadedVideoMap;
    /**
     * Ids of videos that are downloading or paused; the download receivers are registered only
     * while list building finds this set non-empty.
     */
    private Set<String> downloadingVideoMap;
    /**
     * Set when any element is dated today; nothing here resets it, so once true it stays true for
     * this fragment and keeps the section reversal in effect.
     */
    private boolean isAllTabHasRecentData = false;
    /**
     * Model of the video last offered for download through downloadVideo.
     */
    private ChapterElementsModel downloadingChapterElementsModel;
    private Context mContext;
    private BroadcastReceiver audioBroadcastReceiver;
    private boolean showUserResources;
    private FloatingActionMenu allResourceAddMenu;

    /**
     * Static, so it is shared by every instance; it holds the book id of the last element
     * processed and is the fallback when opening ranks.
     */
    private static String bookId;

    public AllElementsFragmentWA() {
        // Required empty public constructor
    }

    /**
     * Packs the seen-resources string and the shop flag into arguments, so they are restored with
     * the fragment instead of living only in fields.
     */
    public static AllElementsFragmentWA newInstance(String usedResStr, boolean mShopView) {
        AllElementsFragmentWA fragment = new AllElementsFragmentWA();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, usedResStr);
        args.putBoolean(ARG_PARAM2, mShopView);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built without newInstance; then usedResStr
        // stays null and mShopView false.
        if (getArguments() != null) {
            usedResStr = getArguments().getString(ARG_PARAM1);
            mShopView = getArguments().getBoolean(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notifi_feed, container, false);
        // Only the list is looked up here; the other views are wired in onViewCreated, which runs
        // after onAttach has set mContext.
        newsFeedRecyclerView = (RecyclerView) view.findViewById(R.id.newsFeedRecyclerView);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        allResourceAddMenu = (FloatingActionMenu) view.findViewById(R.id.allResourceAddMenu);
        // The filter state is rebuilt with each new view, so the spinner always begins on "All".
        filterScetionMap = new HashMap<>();
        availableSectionList = new ArrayList<>();
        resIds = new ArrayList<>();
        filterScetionMap.put("All", "All");
        selectedFilter = "All";
        // The add-resource menu is shown or hidden by a resource flag, so each build can turn it
        // on or off.
        if(!mContext.getResources().getBoolean(R.bool.allow_adding_resources)) {
            allResourceAddMenu.setVisibility(View.GONE);
        }else{
            allResourceAddMenu.setVisibility(View.VISIBLE);
        }
        // When false, setJsonData drops resources whose sharing value is "createdbyuser".
        showUserResources = mContext.getResources().getBoolean(R.bool.show_user_resources_in_all_tab);
        FloatingActionButton btnLaunch = (FloatingActionButton) view.findViewById(R.id.addNewVideoBtn);
        FloatingActionButton btnAddResource = (FloatingActionButton) view.findViewById(R.id.addRelatedVideoBtn);
        FloatingActionButton addRelatedReferenceBtn = (FloatingActionButton) view.findViewById(R.id.addRelatedReferenceBtn);
        FloatingActionButton addRevisionBtn = (FloatingActionButton) view.findViewById(R.id.addRevisionBtn);
        sectionSpinner = (AppCompatSpinner) view.findViewById(R.id.sectionSpinner);

        // availableSectionList is still empty here; setJsonData fills it later and notifies this
        // adapter.
        selectiondataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, availableSectionList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // A null convertView makes each dropdown row a fresh view, so a highlight from a
                // recycled row cannot carry over to another position.
                View view = super.getDropDownView(position, null, parent);
                if (position == SectionselectedItem) {
                    view.setBackgroundColor(getResources().getColor(R.color.main_nav_view_text_selected));

                } else {
                    view.setBackgroundColor(Color.WHITE);
                }
                return view;
            }
        };
        selectiondataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sectionSpinner.setAdapter(selectiondataAdapter);
       // The listener is attached in a later main-thread message, so selection callbacks raised
       // while the spinner first lays out with its adapter are not delivered here.
       sectionSpinner.post(() -> sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

                // The label, not the index, goes to the filter; the index is kept so that
                // setJsonData can pick the same slot again after the list is rebuilt.
                selectedFilter = availableSectionList.get(position);
                filterElementList(selectedFilter);
                SectionselectedItem = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }));

        historySectionFilteredList = new ArrayList<>();
        // The whole menu click is handed to the host, which decides what to show.
        allResourceAddMenu.setOnMenuButtonClickListener(v -> {
            mListener.onAllElementFabMenuClicked(allResourceAddMenu);
        });

        allResourceAddMenu.setClosedOnTouchOutside(true);
        // One listener serves every menu button; the host tells them apart by view id, and the
        // menu closes with animation after each choice.
        View.OnClickListener listener = v -> {
            mListener.onAllElementFabClicked(v.getId());
            allResourceAddMenu.close(true);
        };

        btnLaunch.setOnClickListener(listener);
        // This button keeps its listener but is hidden, so it cannot be pressed while hidden.
        btnLaunch.setVisibility(View.GONE);
        btnAddResource.setOnClickListener(listener);
        addRelatedReferenceBtn.setOnClickListener(listener);
        addRevisionBtn.setOnClickListener(listener);
        // Receives download result broadcasts from the video download service while
        // registerDownloadReceivers is in effect.
        videoDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleVideoDownload(intent);
            }
        };

        // Receives progress broadcasts and forwards the resource id, percent and progress text to
        // the list.
        videoDownloadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("current_percentage", 0) > 0) {

                    ChapterElementsModel model = Mellevo.getInstance().getLibraryDb().getDownloadVideoChapter();
                    if (Mellevo.getInstance().getLibraryDb().isDownloadVideoFirstTime()) {
                        if (model.getDownloadingFromTab().equalsIgnoreCase("all_tab")) {
                        }
                    }
                }
                // Progress can arrive before any adapter exists; it is then dropped.
                if (adapter != null) {
                    try {
                        adapter.updateDownloadingStatus(
                                intent.getStringExtra("resourceId"),
                                intent.getIntExtra("current_percentage", 0),
                                intent.getStringExtra("current_progress_text"));
                    } catch (Exception e) {
                        // If the update throws, the row is reset to zero percent with no text
                        // instead of failing inside the receiver.
                        adapter.updateDownloadingStatus(intent.getStringExtra("resourceId"), 0, "");
                    }
                }
            }
        };
    }

    /**
     * Reads the integer result code from the service broadcast and updates the download maps and
     * the list; every code except 4 then also clears the downloading mark for the file named in
     * filepath.
     */
    private void handleVideoDownload(Intent intent) {
        int result = intent.getIntExtra("result", 0);
        String filepath = intent.getStringExtra("filepath");

        switch (result) {
            // These three codes end a download: they clear the mark for the given resource, or
            // clear every mark when the id is empty.
            case -198:
            case -111:
            case -110:
                if (!intent.getStringExtra("resourceId").isEmpty()) {
                    setDownloadStatus(
                            intent.getStringExtra("resourceId"), false);
                } else {
                    setDownloadStatus("", false);
                }
                break;
            // File names follow bookId_topicId_resId.mp4; for example "12_34_567.mp4" splits to
            // "567.mp4", which becomes the key "567".
            case 1://success
                File videoFile = new File(filepath);
                String videoid = videoFile.getName().split("_")[2];
                videoid = videoid.replace(".mp4", "");
                // The new file is recorded so that WATCH NOW can play it offline.
                downloadedVideoMap.put(videoid, videoFile.getName());
                adapter.setupDownloadList(downloadedVideoMap);
                break;
            case 2:
                adapter.notifyDataSetChanged();
                break;
            // Code 3 clears the given resource's mark, or only refreshes the list when no id is
            // sent.
            case 3:
                if (!intent.getStringExtra("resourceId").isEmpty()) {
                    setDownloadStatus(
                            intent.getStringExtra("resourceId"), false);
                } else {
                    adapter.notifyDataSetChanged();
                }
                break;
            // Code 4 returns at once, skipping the filepath step below.
            case 4:
                return;
        }

        // For any other code with a file path, the id is taken from the third underscore part of
        // the file name, as in case 1, and its downloading mark is cleared.
        if (filepath != null && !filepath.isEmpty()) {
            setDownloadStatus(new File(filepath).getName().split("_")[2].replace(".mp4", ""), false);
        }
    }

    /**
     * Ignored unless the fragment is attached with a context, since resources, the spinner adapter
     * and the list are all used below.
     */
    public void setJsonData(JSONObject json, WonderBookChapter model, boolean isSponsored, int selectedChapter,
                            String bookId, String chapterName) {
        if (mContext != null && !this.isDetached() && this.isAdded()) {
            this.selectedChapter = selectedChapter;
            // A missing "results" array still clears the lists below and then returns, leaving the
            // previous list on screen with empty backing lists.
            JSONArray jsonArray = json.optJSONArray("results");
            List<WonderBookChapter> chapters = new ArrayList<>();
            chapterElementsModelList = new ArrayList<>();
            if (resIds != null && resIds.size() > 0)
                resIds.clear();
            if (availableSectionList != null && availableSectionList.size() > 0)
                availableSectionList.clear();

            if (historySectionFilteredList != null && historySectionFilteredList.size() > 0)
                historySectionFilteredList.clear();


            if (jsonArray == null)
                return;
            // Holds the RECENT and EARLIER buckets; the MORE section is added only after these are
            // turned into section models.
            Map<String, List<ChapterElementsModel>> historyCatMap = new HashMap<>();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
            // TypeToken keeps the generic List type, so the parser builds ChapterElementsModel
            // objects and not maps.
            Type listType = new TypeToken<List<ChapterElementsModel>>() {
            }.getType();
            // Convert the JSON string to a list of the desired type
            List<ChapterElementsModel> chapterElementsModels = (List<ChapterElementsModel>) BookResponseParser.fromJson(jsonArray.toString(), listType);
            // Ids must be numeric strings; the sort runs outside the per-element try, so a
            // non-numeric id throws NumberFormatException out of this method.
            Collections.sort(chapterElementsModels, new Comparator<ChapterElementsModel>() {
                @Override
                public int compare(ChapterElementsModel chapterElementsModels, ChapterElementsModel t1) {
                    int num1 = Integer.parseInt(chapterElementsModels.getId());
                    int num2 = Integer.parseInt(t1.getId());

                    return Integer.compare(num1, num2);
                }
            });
            // Each element has its own try, so one that fails is skipped and the rest are still
            // listed.
            for (int i = 0; i < chapterElementsModels.size(); i++) {
                try {
                    ChapterElementsModel elementsModel = chapterElementsModels.get(i);

                    try {
                        // Link rewriting applies only when resLink is set and does not already
                        // mention vimeo; the first usable download link of the three is used.
                        if (elementsModel.getResLink() != null) {
                            if (!elementsModel.getResLink().contains("vimeo")) {
                                // A download link counts only if it is non-null, non-empty and not
                                // the text "null".
                                if (elementsModel.getDownloadlink1() != null && (!elementsModel.getDownloadlink1().isEmpty() &&
                                        !elementsModel.getDownloadlink1().equalsIgnoreCase("null"))) {
                                    String link = elementsModel.getDownloadlink1();
                                    String vimeoLink = "";

                                    // For a player link the video id is its last path segment, and
                                    // resLink becomes the API videos address with that id.
                                    if (link.contains("player.vimeo.com/video")) {
                                        vimeoLink = "https://api.vimeo.com/videos/" + link.substring(link.lastIndexOf("/") + 1);
                                        // The old resLink is saved into the thumbnail field with a
                                        // "youtube_" prefix before resLink is replaced.
                                        elementsModel.setVideoThumbnail("youtube_" + elementsModel.getResLink());
                                        elementsModel.setResLink(vimeoLink);
                                    } else {
                                        // For a file link the id lies between "external" and ".hd"
                                        // or ".sd"; for example "…/external/123456.hd.mp4" gives
                                        // "/123456" and then "123456". The dot in the pattern is
                                        // unescaped, so it matches any character.
                                        Pattern pattern = null;
                                        if (link.contains(".hd")) {
                                            pattern = Pattern.compile("external(.*?).hd");
                                        } else if (link.contains(".sd")) {
                                            pattern = Pattern.compile("external(.*?).sd");
                                        }
                                        // A link that has neither ".hd" nor ".sd", or where the
                                        // pattern finds no match, leaves resLink unchanged.
                                        if (pattern != null) {
                                            Matcher matcher = pattern.matcher(link);
                                            if (matcher.find()) {
                                                vimeoLink = "https://api.vimeo.com/videos/" + matcher.group(1).replace("/", "");
                                                elementsModel.setVideoThumbnail("youtube_" + elementsModel.getResLink());
                                                elementsModel.setResLink(vimeoLink);
                                            }
                                        }
                                    }
                                } else if (elementsModel.getDownloadlink2() != null && (!elementsModel.getDownloadlink2().isEmpty() &&
                                        !elementsModel.getDownloadlink2().equalsIgnoreCase("null"))) {
                                    // Same rewriting as for the first download link, reached only
                                    // when that link is unusable.
                                    String link = elementsModel.getDownloadlink2();
                                    String vimeoLink = "";

                                    if (link.contains("player.vimeo.com/video")) {
                                        vimeoLink = "https://api.vimeo.com/videos/" + link.substring(link.lastIndexOf("/") + 1);
                                        elementsModel.setVideoThumbnail("youtube_" + elementsModel.getResLink());
                                        elementsModel.setResLink(vimeoLink);
                                    } else {
                                        Pattern pattern = null;
                                        if (link.contains(".hd")) {
                                            pattern = Pattern.compile("external(.*?).hd");
                                        } else if (link.contains(".sd")) {
                                            pattern = Pattern.compile("external(.*?).sd");
                                        }
                                        if (pattern != null) {
                                            Matcher matcher = pattern.matcher(link);
                                            if (matcher.find()) {
                                                vimeoLink = "https://api.vimeo.com/videos/" + matcher.group(1).replace("/", "");
                                                elementsModel.setVideoThumbnail("youtube_" + elementsModel.getResLink());
                                                elementsModel.setResLink(vimeoLink);
                                            }
                                        }
                                    }
                                } else if (elementsModel.getDownloadlink3() != null && (!elementsModel.getDownloadlink3().isEmpty() &&
                                        !elementsModel.getDownloadlink3().equalsIgnoreCase("null"))) {
                                    // Third fallback, reached only when the first two download
                                    // links are unusable.
                                    String link = elementsModel.getDownloadlink3();
                                    String vimeoLink = "";

                                    if (link.contains("player.vimeo.com/video")) {
                                        vimeoLink = "https://api.vimeo.com/videos/" + link.substring(link.lastIndexOf("/") + 1);
                                        elementsModel.setVideoThumbnail("youtube_" + elementsModel.getResLink());
                                        elementsModel.setResLink(vimeoLink);
                                    } else {
                                        Pattern pattern = null;
                                        if (link.contains(".hd")) {
                                            pattern = Pattern.compile("external(.*?).hd");
                                        } else if (link.contains(".sd")) {
                                            pattern = Pattern.compile("external(.*?).sd");
                                        }
                                        if (pattern != null) {
                                            Matcher matcher = pattern.matcher(link);
                                            if (matcher.find()) {
                                                vimeoLink = "https://api.vimeo.com/videos/" + matcher.group(1).replace("/", "");
                                                elementsModel.setVideoThumbnail("youtube_" + elementsModel.getResLink());
                                                elementsModel.setResLink(vimeoLink);
                                            }
                                        }
                                    }
                                }

                            }
                        }

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A vimeo resLink with none of the three download links usable is copied into
                    // download link 1, so downloads still have a source.
                    if (elementsModel.getResLink() != null && (!elementsModel.getResLink().isEmpty() &&
                            (!elementsModel.getResLink().equalsIgnoreCase("null") && elementsModel.getResLink().contains("vimeo")))) {
                        if ((elementsModel.getDownloadlink1() == null || (elementsModel.getDownloadlink1().isEmpty()
                                || elementsModel.getDownloadlink1().equalsIgnoreCase("null"))) &&
                                (elementsModel.getDownloadlink2() == null || (elementsModel.getDownloadlink2().isEmpty()
                                        || elementsModel.getDownloadlink2().equalsIgnoreCase("null"))) &&
                                (elementsModel.getDownloadlink3() == null || (elementsModel.getDownloadlink3().isEmpty()
                                        || elementsModel.getDownloadlink3().equalsIgnoreCase("null")))) {
                            elementsModel.setDownloadlink1(elementsModel.getResLink());
                        }
                    }

                    // The book id and chapter name come from the caller, not from the JSON, and
                    // every element of this call gets the same values.
                    elementsModel.setBookId(bookId);
                    elementsModel.setTopicName(chapterName);
                    // Assigns the static field, so the last element processed sets the fallback
                    // book id for every instance.
                    this.bookId = elementsModel.getBookId();
                    // Elements of type "DeletedKeyValues" are skipped entirely: they are not
                    // listed, added to the filters or marked in resIds.
                    if (!elementsModel.getResType().equalsIgnoreCase("DeletedKeyValues")) {
                        // A user-created resource is listed only when showUserResources is true; a
                        // null sharing value counts as not user-created.
                        if (showUserResources || (elementsModel.getSharing() == null || !elementsModel.getSharing().equalsIgnoreCase("createdbyuser"))) {
                            // A repeated id keeps only its first occurrence, which after the sort
                            // is its first place in id order.
                            if (!resIds.contains(elementsModel.getId())) {
                                chapterElementsModelList.add(elementsModel);

                                // resIds was created in onViewCreated, so this check does not fail
                                // at this point.
                                if (resIds != null) {
                                    resIds.add(elementsModel.getId());
                                }
                                String dateCrated = "";
                                // A first date token of exactly three letters, as in the "EEE MMM
                                // dd HH:mm:ss zzz yyyy" form, is not formatted; the current time
                                // is used and the element lands in RECENT.
                                if (elementsModel.getDateCreated().split(" ")[0].length() != 3) {
                                    dateCrated = WsUtils.formatDate(elementsModel.getDateCreated());
                                } else {
                                    Date date = new Date();
                                    // This must match the "dd-MMM-yyyy HH:mm:ss" layout that the
                                    // parse and the splits below expect.
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
                                    String formattedDate = dateFormat.format(date);
                                    dateCrated = formattedDate;
                                }

                                // Only seven resource types get a spinner label; other types are
                                // shown under "All" alone. Putting the same label again just
                                // overwrites it with the same value.
                                if (!filterScetionMap.containsKey(elementsModel.getResType())) {
                                    switch (elementsModel.getResType()) {
                                        case "Reference Videos":
                                            filterScetionMap.put("Videos", elementsModel.getResType());
                                            break;
                                        case "Reference Web Links":
                                            filterScetionMap.put("WebLink and PDF", elementsModel.getResType());
                                            break;
                                        case "KeyValues":
                                            filterScetionMap.put("Self Revision", elementsModel.getResType());
                                            break;
                                        case "Flash cards":
                                            filterScetionMap.put("Flash Cards", elementsModel.getResType());
                                            break;

                                        case "Multiple Choice Questions":
                                            filterScetionMap.put("Test Series", elementsModel.getResType());
                                            break;

                                        case "Notes":
                                            filterScetionMap.put("Notes", elementsModel.getResType());
                                            break;
                                        case "QA":
                                            filterScetionMap.put("QA", elementsModel.getResType());
                                            break;
                                    }
                                }

                                // The formatted date must look like "dd-MMM-yyyy HH:mm:ss";
                                // otherwise ParseException skips this element after it has already
                                // been added to chapterElementsModelList and resIds, so it shows
                                // in no section.
                                Date dateCreatedaDate = new SimpleDateFormat("dd-MMM-yyyy").parse(dateCrated.split(" ")[0]);
                                // Both dates are midnight of their day in the default zone, so
                                // compareTo returns 0 only for the same calendar day.
                                Date currentDate = LocalDate.now().toDate();
                                String sectionName = "EARLIER";
                                if (dateCreatedaDate.compareTo(currentDate) == 0) {
                                    sectionName = "RECENT";
                                    isAllTabHasRecentData = true;
                                }
                                // The display fields come from the formatted date, not the raw
                                // one, so a three-letter-token date shows the current time.
                                elementsModel.setDisplayTime(dateCrated.split(" ")[1]);
                                elementsModel.setDisplayDate(dateCrated.split(" ")[0]);
                                // An element joins its bucket in id order here; each bucket is
                                // resorted by date further down.
                                if (historyCatMap.containsKey(sectionName)) {

                                    List<ChapterElementsModel> old = historyCatMap.get(sectionName);
                                    old.add(elementsModel);

                                    historyCatMap.put(sectionName, old);
                                } else {
                                    List<ChapterElementsModel> elementsModelList = new ArrayList<>();
                                    elementsModelList.add(elementsModel);
                                    historyCatMap.put(sectionName, elementsModelList);
                                }
                            }
                        }
                    }

                } catch (ParseException e) {
                    Log.e(TAG, e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The spinner entries are rebuilt in place from every label collected so far and
            // sorted by String order.
            availableSectionList.addAll(filterScetionMap.keySet());
            Collections.sort(availableSectionList);
            selectiondataAdapter.notifyDataSetChanged();
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdf22 = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
            // Each HashMap key becomes one section, so the order of RECENT and EARLIER comes from
            // HashMap iteration.
            historySectionModelList = new LinkedList<>();
            for (String purchaseDate : historyCatMap.keySet()) {
                PurchaseHistorySectionModel historySectionModel = new PurchaseHistorySectionModel();
                historySectionModel.setPurchasedDate(purchaseDate);
                List<ChapterElementsModel> elementsModels = historyCatMap.get(purchaseDate);
                // Newest first; "#" in stored dates stands for ":", and dates containing "UTC" use
                // the long weekday format, other dates "yyyy-MM-dd HH:mm:ss". A date that fails to
                // parse compares as equal.
                Collections.sort(elementsModels, (paymentHistoryModel, t1) -> {
                    Date cat1Date;
                    Date cat2Date;
                    try {
                        String date1 = paymentHistoryModel.getDateCreated().replace("#", ":");
                        String date2 = t1.getDateCreated().replace("#", ":");
                        cat1Date = date1.contains("UTC") ? sdf22.parse(date1) : sdf2.parse(date1);
                        cat2Date = date2.contains("UTC") ? sdf22.parse(date2) : sdf2.parse(date2);
                        return cat2Date.compareTo(cat1Date);
                    } catch (ParseException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    return 0;
                });
                historyCatMap.put(purchaseDate, elementsModels);
                historySectionModel.setChapterElementsModels(historyCatMap.get(purchaseDate));
                historySectionModelList.add(historySectionModel);
            }
            // While the flag is set the section order from HashMap iteration is reversed; since
            // the flag is never cleared this also happens for later chapters that have no RECENT
            // items.
            if (isAllTabHasRecentData)
                Collections.reverse(historySectionModelList);
            // The MORE section, added when the resource flag allows, holds fixed entries whose
            // first constructor argument matches the "Show ..." cases in onItemClicked.
            if (mContext != null && mContext.getResources().getBoolean(R.bool.show_all_tab_add_resource)) {
                PurchaseHistorySectionModel historySectionModel = new PurchaseHistorySectionModel();
                historySectionModel.setPurchasedDate("MORE");
                List<ChapterElementsModel> allItems = new ArrayList<>();
                allItems.add(new ChapterElementsModel("Show Related Videos", "Related Videos"));
                // A second flag limits MORE to the related-videos entry.
                if (!mContext.getResources().getBoolean(R.bool.show_all_tab_add_resource_only_video)) {
                    allItems.add(new ChapterElementsModel("Show Solutions", "Solutions"));
                    allItems.add(new ChapterElementsModel("Show Work Sheet", "Work Sheets"));
                    allItems.add(new ChapterElementsModel("Show previous year paper", "Previous year question papers"));
                }
                historySectionModel.setChapterElementsModels(allItems);
                historySectionModelList.add(historySectionModel);
            }
            // Because filterScetionMap only gains keys, the rebuilt list is never shorter and the
            // saved index stays in range, though the label at it can change when a new label sorts
            // before it.
            if (SectionselectedItem == 0) {
                makeHistoryView(resIds, historySectionModelList);
            } else {
                selectedFilter = availableSectionList.get(SectionselectedItem);
                filterElementList(selectedFilter);
            }
        }

    }

    /**
     * Builds a new adapter each time, so any row state lives in the maps handed over here and not
     * in the old adapter.
     */
    private void makeHistoryView(List<String> ids, List<PurchaseHistorySectionModel> historySectionModelList) {

        adapter = new ChapterAllElementsAdapterWA(mContext, ids, usedResStr, "", this);
        adapter.setEntries(historySectionModelList);
        // Download receivers stay registered only while an id is marked as downloading or paused.
        if (downloadingVideoMap != null && (!downloadingVideoMap.isEmpty())) {
            registerDownloadReceivers();
        } else {
            unRegisterDownloadReceivers();
        }
        // Both maps may still be null if ReadVideoData has not finished; its onPostExecute passes
        // them again once an adapter exists.
        adapter.setupDownloadList(downloadingVideoMap, downloadedVideoMap);
        newsFeedRecyclerView.setLayoutManager(new StickyHeaderLayoutManager());
        newsFeedRecyclerView.setAdapter(adapter);
    }

    // method for updating recyclerview according to query

    private void filterElementList(String queryText) {
        // An empty label skips the rebuild and shows historySectionFilteredList as it stands.
        if (!queryText.isEmpty()) {
            historySectionFilteredList.clear();
            if (queryText.equalsIgnoreCase("All")) {
                // "All" copies the full sections, MORE included, and keeps the current resIds.
                historySectionFilteredList.addAll(historySectionModelList);
                makeHistoryView(resIds, historySectionFilteredList);
                return;
            } else {
                // resIds is rebuilt from every id in every section, not only from matching ones,
                // so an id that recurs in a later section is skipped there.
                resIds.clear();
                for (PurchaseHistorySectionModel historySectionModel : historySectionModelList) {
                    List<ChapterElementsModel> elementsModelList = new ArrayList<>();
                    String purchaseDate = historySectionModel.getPurchasedDate();
                    for (ChapterElementsModel elementsModel : historySectionModel.getChapterElementsModels()) {
                        if (!resIds.contains(elementsModel.getId())) {
                            resIds.add(elementsModel.getId());
                            // A label missing from filterScetionMap matches nothing and yields an
                            // empty list.
                            if (filterScetionMap.containsKey(queryText)) {
                                String resType = filterScetionMap.get(queryText);
                                // The MORE entries never match a mapped resType, so the MORE
                                // section disappears under any filter except "All".
                                if (resType.equalsIgnoreCase(elementsModel.getResType())) {
                                    elementsModelList.add(elementsModel);
                                }
                            }
                        }
                    }
                    // Sections left with no matching element are dropped, so no empty headers are
                    // shown.
                    if (elementsModelList.size() > 0) {
                        PurchaseHistorySectionModel historySectionModel1 = new PurchaseHistorySectionModel();
                        historySectionModel1.setPurchasedDate(purchaseDate);
                        historySectionModel1.setChapterElementsModels(elementsModelList);
                        historySectionFilteredList.add(historySectionModel1);
                    }

                }


            }
        }
        makeHistoryView(resIds, historySectionFilteredList);
    }

    /**
     * Marks or unmarks one resource as downloading, keeps the receivers in step and passes the
     * state to the adapter; the adapter must already exist.
     */
    public void setDownloadStatus(String resourceId, boolean downloading) {
        if (downloading) {
            if (downloadingVideoMap == null)
                downloadingVideoMap = new HashSet<>();

            // The host activity is told only the first time an id is marked, so repeat calls do
            // not notify it again.
            if (!downloadingVideoMap.contains(resourceId)) {
                downloadingVideoMap.add(resourceId);
                registerDownloadReceivers();
                if (mContext instanceof BookContentActivity) {
                    ((BookContentActivity) mContext).setDownloadStatus(resourceId, true);
                }
            }
        } else {
            // A null or empty id clears every mark; the receivers are then unregistered whatever
            // marks remain.
            if (resourceId != null && (!resourceId.isEmpty())) {
                downloadingVideoMap.remove(resourceId);
            } else {
                downloadingVideoMap.clear();
            }
            unRegisterDownloadReceivers();
        }
        adapter.setDownloadingStatus(resourceId, downloading);
    }

    /**
     * Local broadcasts only, so just broadcasts sent through LocalBroadcastManager in this process
     * reach these receivers.
     */
    private void registerDownloadReceivers() {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(videoDownloadReceiver,
                new IntentFilter("video_download_service_receiver"));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(videoDownloadProgressReceiver,
                new IntentFilter("video_download_progress"));
    }

    /**
     * Progress is unregistered before results; an IllegalArgumentException from either call is
     * logged so that calling this with nothing registered does not crash.
     */
    private void unRegisterDownloadReceivers() {
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(videoDownloadProgressReceiver);
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(videoDownloadReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "onPostExecute: Receivers are not registered", e);
        }
    }

    /**
     * Records a resource as seen once: with usedResStr ",5,9," and id 12 it becomes ",5,9,12,", is
     * saved to prefs and the list is refreshed; a second call with 12 does nothing.
     */
    private void resourceUsed(String resId, String resType, int position, int resourceViewPosition) {
        if (!usedResStr.contains("," + resId + ",")) {
            usedResStr = usedResStr + resId + ",";
            Mellevo.getInstance().getLibraryDb().addSeenResource(resId);
            ((ChapterAllElementsAdapterWA) newsFeedRecyclerView.getAdapter()).notifyAllSectionsDataSetChanged();
            try {
                // A failure in the host callback is logged so that the seen mark already saved is
                // kept.
                mListener.onResourceClicked(resType, true);
            } catch (Exception r) {
                Log.e(TAG, "Failed updating resource seen status in UI: ", r);
            }
        }
    }

    /**
     * Routes a click by resource type and, for tests and videos, by the label of the tapped button
     * in item; the numeric ids pass through to resourceUsed.
     */
    public void onItemClicked(ChapterElementsModel elementsModel, String item, int position, int resourceViewPosition) {
        switch (elementsModel.getResType()) {
            case "Multiple Choice Questions":
                // item is dereferenced before its null check, so a null label throws here; callers
                // must pass a non-null label.
                if (!item.isEmpty() && item != null) {
                    switch (item) {
                        case "LEARN":
                            // Analytics parameters use text prefixes such as "BookId: " with the
                            // raw values appended.
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + elementsModel.getBookId());
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + elementsModel.getTopicId());
                            params.putString("QUIZ_ID", "QuizId: " + elementsModel.getId());

                            if (mShopView) {
                                params.putString("FROM_SHOP", "From_Shop: true");
                            } else {
                                params.putString("FROM_SHOP", "From_Shop: false");

                            }
                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_learn");
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
                            mFirebaseAnalytics.logEvent("Book_Open_Learn", params);
                            ((BookContentActivity) mContext).openLearn(elementsModel, true);
                            resourceUsed(elementsModel.getId(), elementsModel.getResType(), position, resourceViewPosition);
                            break;
                        // A result date, if present, wins over the end date; with neither, the
                        // test opens at once with no server-time check.
                        case "Practice":
                            //practice
                            String directoryDate = "";
                            // "#" in stored dates stands for ":" and is turned back before
                            // parsing.
                            if(elementsModel.getTestEndDate()!=null){
                                directoryDate = elementsModel.getTestEndDate()
                                        .replace("#",":");
                            }

                            String testSubmissionDate = "";
                            if (elementsModel.getTestResultDate() != null) {
                                testSubmissionDate = elementsModel.getTestResultDate()
                                        .replace("#", ":");
                            }

                            if (!testSubmissionDate.isEmpty()) {
                                PracticeTest(elementsModel, testSubmissionDate);
                            }else{
                                if (!directoryDate.isEmpty()) {
                                    PracticeTest(elementsModel, directoryDate);
                                }else {
                                    ((BookContentActivity) mContext)
                                            .checkType(elementsModel.getResType(),
                                                    elementsModel.getResLink(),
                                                    elementsModel.getBookId(),
                                                    Integer.parseInt(elementsModel.getTopicId()),
                                                    elementsModel.getId(),
                                                    mShopView,
                                                    isNotNullorEmpty(elementsModel.getTestStartDate()),
                                                    false,
                                                    true);
                                }
                            }
                            break;
                        // All three labels start the test the same way, after the time window
                        // check below.
                        case "PRACTICE NOW":
                        case "TAKE TEST":
                        case "RE-ATTEMPT":
                            Bundle params2 = new Bundle();
                            params2.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + elementsModel.getBookId());
                            params2.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + elementsModel.getTopicId());
                            params2.putString("QUIZ_ID", "QuizId: " + elementsModel.getId());
                            if (mShopView) {
                                params2.putString("FROM_SHOP", "From_Shop: true");
                            } else {
                                params2.putString("FROM_SHOP", "From_Shop: false");

                            }
                            params2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_practice");
                            FirebaseAnalytics mFirebaseAnalyticsPractice = FirebaseAnalytics.getInstance(mContext);
                            mFirebaseAnalyticsPractice.logEvent("Book_Open_Practice", params2);

                            String directoryDate2 = "";
                            if(elementsModel.getTestStartDate()!=null) {
                                directoryDate2 = elementsModel.getTestStartDate()
                                        .replace("#", ":");
                            }
                            // With a start date the test may begin only between start and end on
                            // server time; a start date requires an end date here, or replacing on
                            // null throws.
                            if(!directoryDate2.isEmpty()){
                                //If directory remains between tests start and end date start the test
                                LocalDateTime startTime, endTime;
                                String directoryStartDate = directoryDate2;
                                String directoryEndDate = elementsModel.getTestEndDate().replace("#", ":");
                                startTime = stringToDate(directoryStartDate);
                                endTime = stringToDate(directoryEndDate);
                                // The server clock is used, not the device clock; earlier than
                                // start or later than end shows a message and returns without
                                // opening.
                                if (ServerTimeManager.getInstance().getServerTime().isBefore(startTime)) {
                                    customSnackbar.showWithAction("Cannot start test before time.", "OK", -2, () -> {
                                        customSnackbar.dismiss();
                                    });
                                    return;
                                } else if (ServerTimeManager.getInstance().getServerTime().isAfter(endTime)) {
                                    customSnackbar.showWithAction("This test has expired", "OK", -2, () -> {
                                        customSnackbar.dismiss();
                                    });
                                    return;
                                }
                            }
                            ((BookContentActivity) mContext)
                                    .checkType(elementsModel.getResType(),
                                            elementsModel.getResLink(),
                                            elementsModel.getBookId(),
                                            Integer.parseInt(elementsModel.getTopicId()),
                                            elementsModel.getId(),
                                            mShopView,
                                            isNotNullorEmpty(elementsModel.getTestStartDate()),
                                            false,
                                            true);
                            break;
                        case "SHOW RANK":
                            Bundle params3 = new Bundle();
                            params3.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + elementsModel.getBookId());
                            params3.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + elementsModel.getTopicId());
                            params3.putString("QUIZ_ID", "QuizId: " + elementsModel.getId());
                            if (mShopView) {
                                params3.putString("FROM_SHOP", "From_Shop: true");
                            } else {
                                params3.putString("FROM_SHOP", "From_Shop: false");
                            }
                            params3.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_show_rank");
                            FirebaseAnalytics mFirebaseAnalytics2 = FirebaseAnalytics.getInstance(mContext);
                            mFirebaseAnalytics2.logEvent("Book_Open_Show_Rank", params3);

                            // The action log sends the resource id both as id and as resId.
                            HashMap<String, String> analyticsData3 = new HashMap<>();
                            analyticsData3.put("id", elementsModel.getId());
                            analyticsData3.put("resId", elementsModel.getId());
                            analyticsData3.put("fromTab", "all");
                            analyticsData3.put("actionName", "rank");
                            analyticsData3.put("viewFrom", "");
                            UserLogHelper analytics = new UserLogHelper();
                            analytics.logActions(analyticsData3);
                            Intent showRankActivity = new Intent(mContext, RankActivity.class);
                            // An element without its own book id falls back to the static bookId
                            // of the last chapter loaded.
                            if (elementsModel.getBookId() != null && !elementsModel.getBookId().isEmpty()) {
                                showRankActivity.putExtra("bookId", elementsModel.getBookId());
                            } else {
                                showRankActivity.putExtra("bookId", bookId);
                            }
                            showRankActivity.putExtra("testSeriesBook", true);
                            showRankActivity.putExtra("resId", elementsModel.getId());
                            mContext.startActivity(showRankActivity);
                            resourceUsed(elementsModel.getId(), elementsModel.getResType(), position, resourceViewPosition);
                            break;
                    }
                }
                break;

            case "QA":
                Bundle params5 = new Bundle();
                params5.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + elementsModel.getBookId());
                params5.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + elementsModel.getTopicId());
                params5.putString("QA_ID", "QuizId: " + elementsModel.getId());
                if (mShopView) {
                    params5.putString("FROM_SHOP", "From_Shop: true");
                } else {
                    params5.putString("FROM_SHOP", "From_Shop: false");
                }
                params5.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_qa");
                FirebaseAnalytics mFirebaseAnalytics5 = FirebaseAnalytics.getInstance(mContext);
                mFirebaseAnalytics5.logEvent("Book_Open_QA", params5);

                HashMap<String, String> analyticsData5 = new HashMap<>();
                analyticsData5.put("id", elementsModel.getId());
                analyticsData5.put("resId", elementsModel.getId());
                analyticsData5.put("fromTab", "all");
                analyticsData5.put("actionName", "practice");
                analyticsData5.put("viewFrom", "");
                UserLogHelper analytics5 = new UserLogHelper();
                analytics5.logActions(analyticsData5);
                // Opens the question-and-answer practice screen with resLink as the quiz id.
                Intent intent = new Intent(mContext, PracticeActivity.class);
                intent.putExtra("activityType", elementsModel.getResName());
                intent.putExtra("bookId", elementsModel.getBookId());
                intent.putExtra("chapterid", elementsModel.getTopicId());
                intent.putExtra("quizId", elementsModel.getResLink());
                intent.putExtra("shopview", mShopView);
                intent.putExtra("quizType", "QA");
                intent.putExtra("resId", elementsModel.getId());
                intent.putExtra("pageContext", "learn");
                // Below API 24 the new-task flag is added to the launch.
                if (Build.VERSION.SDK_INT < 24) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(intent);
                resourceUsed(elementsModel.getId(), elementsModel.getResType(), position, resourceViewPosition);
                break;

            case "Notes":
                Bundle params6 = new Bundle();
                params6.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + elementsModel.getBookId());
                params6.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + elementsModel.getTopicId());
                params6.putString("RES_ID", "ResId: " + elementsModel.getId());
                if (mShopView) {
                    params6.putString("FROM_SHOP", "From_Shop: true");
                } else {
                    params6.putString("FROM_SHOP", "From_Shop: false");
                }
                params6.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_read");
                FirebaseAnalytics mFirebaseAnalytics6 = FirebaseAnalytics.getInstance(mContext);
                mFirebaseAnalytics6.logEvent("Book_Open_Read_All_Tab", params6);
                // Reading is left to the host; this branch does not call resourceUsed, so seen
                // state is not updated here.
                mListener.startReading(elementsModel);
                break;

            case "KeyValues":
                Bundle params4 = new Bundle();
                params4.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + elementsModel.getBookId());
                params4.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + elementsModel.getTopicId());
                params4.putString("REVISION_ID", "RevisionId: " + elementsModel.getId());
                if (mShopView) {
                    params4.putString("FROM_SHOP", "From_Shop: true");
                } else {
                    params4.putString("FROM_SHOP", "From_Shop: false");
                }
                params4.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_revision");
                FirebaseAnalytics mFirebaseAnalytics4 = FirebaseAnalytics.getInstance(mContext);
                mFirebaseAnalytics4.logEvent("Book_Open_Revision", params4);
                HashMap<String, String> analyticsData = new HashMap<>();
                analyticsData.put("id", elementsModel.getId());
                analyticsData.put("resId", elementsModel.getId());
                analyticsData.put("fromTab", "all");
                analyticsData.put("actionName", "revision");
                analyticsData.put("viewFrom", "");
                UserLogHelper analytics2 = new UserLogHelper();
                analytics2.logActions(analyticsData);
                // The revision screen gets the resource id as both quizId and resId.
                Intent revisionIntent = new Intent(mContext, RevisionActivity.class);
                revisionIntent.putExtra("quizId", elementsModel.getId());
                revisionIntent.putExtra("type", elementsModel.getResType());
                revisionIntent.putExtra("title", elementsModel.getResName());
                revisionIntent.putExtra("chapterName", elementsModel.getTopicName());
                revisionIntent.putExtra("resId", elementsModel.getId());
                revisionIntent.putExtra("syllabus", elementsModel.getSyllabus());
                revisionIntent.putExtra("chapterId", elementsModel.getTopicId());
                startActivity(revisionIntent);
                resourceUsed(elementsModel.getId(), elementsModel.getResType(), position, resourceViewPosition);
                break;
            case "Flash cards":
                // The set's terms are loaded and shown as cards, as the Flash Cards tab does.
                new ChapterFetcher().getKeyValues(elementsModel.getId(), mShopView, new ResultListener() {
                    @Override
                    public void onWSResultSuccess(JSONObject response, int responseCode) {
                        // The fetched JSON is passed as text; this branch does not call
                        // resourceUsed.
                        mContext.startActivity(new Intent(mContext, FlashCardActivity.class).putExtra("flashcardobject", response.toString()));
                    }

                    @Override
                    public void onWSResultFailed(String message, int responseCode) {
                        // A failed fetch shows an error chosen by the response code.
                        customSnackbar.showError(responseCode);
                    }
                });
                break;
            case "Reference Web Links":
                Bundle params7 = new Bundle();
                params7.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + elementsModel.getBookId());
                params7.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + elementsModel.getTopicId());
                params7.putString("RES_ID", "ResId: " + elementsModel.getId());
                if (mShopView) {
                    params7.putString("FROM_SHOP", "From_Shop: true");
                } else {
                    params7.putString("FROM_SHOP", "From_Shop: false");
                }
                params7.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_solution");
                FirebaseAnalytics mFirebaseAnalytics7 = FirebaseAnalytics.getInstance(mContext);
                mFirebaseAnalytics7.logEvent("Book_Open_Solution", params7);
                // Marked as seen right after the click, even when handleWebClicked only reports no
                // network.
                handleWebClicked(elementsModel);
                resourceUsed(elementsModel.getId(), elementsModel.getResType(), position, resourceViewPosition);


                break;
            case "Show Solutions":
            case "Show Related Videos":
            case "Show previous year paper":
            case "Show Work Sheet":
                // The synthetic MORE entries from setJsonData are handed to the host unchanged.
                mListener.onMoreResourceClicked(elementsModel);
                break;
            case "Reference Videos":
                OfflineChecker offlineChecker = new OfflineChecker();
                // The task runs on every video click, before the offline and label checks below.
                new ChapterElementTask().execute(elementsModel);
                String downloadedVideoPath = "";
                // downloadedVideoMap is null until ReadVideoData has run; the path then stays
                // empty and the online route is taken.
                if (downloadedVideoMap != null) {
                    if (downloadedVideoMap.containsKey(elementsModel.getId())) {
                        downloadedVideoPath = downloadedVideoMap.get(elementsModel.getId());
                    } else {
                        downloadedVideoPath = "";
                    }
                }

                // A downloaded copy plays offline only for WATCH NOW; LISTEN NOW and Stop Audio
                // always take the online route.
                if (downloadedVideoPath != null && !downloadedVideoPath.isEmpty()
                        && item.equalsIgnoreCase("WATCH NOW")) {
                    // Any running audio is stopped and the current-track prefs are cleared before
                    // the video opens.
                    stopAudio();
                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrackVimeoId("");

                    Intent videoIntent = new Intent(mContext, CustomPlayerActivity.class);
                    videoIntent.putExtra("videoUrl", "");
                    videoIntent.putExtra("shopView", false);
                    videoIntent.putExtra("intent", "videos");
                    videoIntent.putExtra("resLink", "");
                    videoIntent.putExtra("playOffline", true);
                    videoIntent.putExtra("videoPath", downloadedVideoPath);
                    videoIntent.putExtra("chapterDetail", elementsModel);
                    startActivity(videoIntent);
                } else {
                    // Streaming needs a network; offline clicks get only a message.
                    if (offlineChecker.isOnline(mContext)) {
                        Bundle params9 = new Bundle();
                        params9.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + elementsModel.getBookId());
                        params9.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + elementsModel.getTopicId());
                        params9.putString("RES_ID", "ResId: " + elementsModel.getId());
                        if (mShopView) {
                            params9.putString("FROM_SHOP", "From_Shop: true");
                        } else {
                            params9.putString("FROM_SHOP", "From_Shop: false");
                        }
                        params9.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_video");
                        FirebaseAnalytics mFirebaseAnalytics9 = FirebaseAnalytics.getInstance(mContext);
                        mFirebaseAnalytics9.logEvent("Book_Open_Video", params9);
                        if (!item.isEmpty() && item != null) {

                            // LISTEN NOW acts only when the video player is "custom"; for any
                            // other player this label does nothing.
                            if (item.equalsIgnoreCase("LISTEN NOW")) {
                                if (elementsModel.getVideoPlayer() != null && elementsModel.getVideoPlayer().equalsIgnoreCase("custom")) {
                                    boolean boughtBook = false;
                                    // The book is looked up first among the user's books, then in
                                    // the general table, and counts as bought when its offer price
                                    // is set and is not "null" or "0.0".
                                    WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(),
                                            "WonderLibraryUserDB");
                                    dataSource.openDatabase();
                                    WonderBook wonderPublishBook = dataSource.getUserBookById(elementsModel.getBookId());

                                    if (wonderPublishBook != null) {
                                        if (wonderPublishBook.getOfferPrice() != null && !wonderPublishBook.getOfferPrice().isEmpty()
                                                && !wonderPublishBook.getOfferPrice().equalsIgnoreCase("null")
                                                && !wonderPublishBook.getOfferPrice().equalsIgnoreCase("0.0")) {
                                            boughtBook = true;
                                        }
                                    } else {
                                        wonderPublishBook = dataSource.getBookById(elementsModel.getBookId());
                                        if (wonderPublishBook != null) {
                                            if (wonderPublishBook.getOfferPrice() != null && !wonderPublishBook.getOfferPrice().isEmpty()
                                                    && !wonderPublishBook.getOfferPrice().equalsIgnoreCase("null")
                                                    && !wonderPublishBook.getOfferPrice().equalsIgnoreCase("0.0")) {
                                                boughtBook = true;
                                            }

                                        }
                                    }
                                    // The database is closed before the asynchronous link request,
                                    // so the callbacks below do not touch it.
                                    dataSource.closeDatabase();
                                    String directoryDate3 = "";
                                    // A missing, empty or "null" start date plays at once; a real
                                    // one must be in the past on server time.
                                    if (elementsModel.getTestStartDate() != null && !elementsModel.getTestStartDate().isEmpty() && !elementsModel.getTestStartDate().equalsIgnoreCase("null")) {
                                        directoryDate3 = elementsModel.getTestStartDate()
                                                .replace("#", ":");
                                    }
                                    if (!directoryDate3.isEmpty()) {
                                        LocalDateTime startTime, endTime;
                                        String directoryStartDate = directoryDate3;
                                        startTime = stringToDate(directoryStartDate);

                                        // diff is start minus server time in milliseconds: a start
                                        // 5 minutes ago gives -300000 and plays; an equal time
                                        // gives 0 and counts as not started.
                                        long diff = startTime.toDateTime().getMillis() - ServerTimeManager.getInstance().getServerTime().toDateTime().getMillis();
                                        //Check start Time
                                        if (diff < 0) {
                                            String deepLink;
                                            final String[] shortLink = new String[1];
                                            // The template's resPaid slot gets the bought flag as
                                            // "true" or "false", while the boughtBook parameter is
                                            // written as false in the template itself.
                                            deepLink = String.format(EndpointRegistry.hostUrlA
                                                            + mContext.getResources().getString(R.string.resource_deep_link)
                                                            + "bookId=%s&chapterId=%s&resId=%s&resType=%s&resPaid=%s&boughtBook=false&chapterIndex=%s&fromAudio=true&fromScreen=%s&chapterName=%s&id=%s",
                                                    elementsModel.getBookId(),
                                                    elementsModel.getTopicId(),
                                                    elementsModel.getId(),
                                                    "AUDIOLINK",
                                                    boughtBook,
                                                    String.valueOf(selectedChapter),
                                                    "allTab",
                                                    elementsModel.getTopicName(),
                                                    elementsModel.getId());
                                            customSnackbar.showWithAction("Preparing Audio Channel", "OK", -2, () -> {
                                                customSnackbar.dismiss();
                                            });

                                            // The short link is requested from Firebase Dynamic
                                            // Links; audio starts only when it succeeds, since the
                                            // link is sent to the player for sharing.
                                            FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse(deepLink))
                                                    .setDomainUriPrefix("https://app-links.example")
                                                    .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.example.learningapp").build())
                                                    .setIosParameters(new DynamicLink.IosParameters.Builder(getString(R.string.ios_package_name))
                                                            .setAppStoreId(getString(R.string.ios_app_store_id)).build())
                                                    .buildShortDynamicLink()
                                                    .addOnCompleteListener(task -> {
                                                        if (task.isSuccessful()) {
                                                            shortLink[0] = task.getResult().getShortLink().toString();
                                                            Intent vimeoIntent = new Intent(mContext, AudioPlayerService.class);
                                                            String link = "http://www.youtube.com/watch?v=" + elementsModel.getResLink();
                                                            vimeoIntent.putExtra("videoUrl", link);
                                                            vimeoIntent.putExtra("shopView", mShopView);
                                                            vimeoIntent.putExtra("intent", "videos");
                                                            // API or page vimeo links are rewritten to the
                                                            // player form using the last path segment, for
                                                            // example ".../videos/123456" becomes the player
                                                            // address for 123456; this changes the model itself.
                                                            if (elementsModel.getResLink().contains("https://vimeo") ||
                                                                    elementsModel.getResLink().contains("https://api.vimeo.com")) {
                                                                elementsModel.setResLink("https://player.vimeo.com/video/" + elementsModel.getResLink().substring(elementsModel.getResLink().lastIndexOf("/") + 1));
                                                            }
                                                            vimeoIntent.putExtra("resLink", elementsModel.getResLink());
                                                            vimeoIntent.putExtra("audioTitle", elementsModel.getResName());
                                                            vimeoIntent.putExtra("chapterDetail", elementsModel);
                                                            vimeoIntent.setAction("Start_Service");
                                                            vimeoIntent.putExtra("shareAudio", task.getResult().getShortLink().toString());
                                                            resourceUsed(elementsModel.getId(), elementsModel.getResType(), position, resourceViewPosition);
                                                            // Seen state is recorded before the service starts;
                                                            // the host then refreshes its audio controls.
                                                            Util.startForegroundService(mContext, vimeoIntent);
                                                            ((BookContentActivity) mContext).onAudioStatusChanged();
                                                        } else {
                                                            // On failure the long link is kept and no audio is
                                                            // started.
                                                            shortLink[0] = deepLink;
                                                        }
                                                    });
                                        } else {
                                            customSnackbar.showWithAction("Video has not started", "OK", -2, () -> {
                                                customSnackbar.dismiss();
                                            });
                                        }
                                    } else {
                                        // Same audio start as above, for elements with no start
                                        // date.
                                        String deepLink;
                                        final String[] shortLink = new String[1];
                                        deepLink = String.format(EndpointRegistry.hostUrlA
                                                        + mContext.getResources().getString(R.string.resource_deep_link)
                                                        + "bookId=%s&chapterId=%s&resId=%s&resType=%s&resPaid=%s&boughtBook=false&chapterIndex=%s&fromAudio=true&fromScreen=%s&chapterName=%s&id=%s",
                                                elementsModel.getBookId(),
                                                elementsModel.getTopicId(),
                                                elementsModel.getId(),
                                                "AUDIOLINK",
                                                boughtBook,
                                                String.valueOf(selectedChapter),
                                                "allTab",
                                                elementsModel.getTopicName(),
                                                elementsModel.getId());
                                        customSnackbar.showWithAction("Preparing Audio Channel", "OK", -2, () -> {
                                            customSnackbar.dismiss();
                                        });

                                        FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse(deepLink))
                                                .setDomainUriPrefix("https://app-links.example")
                                                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.example.learningapp").build())
                                                .setIosParameters(new DynamicLink.IosParameters.Builder(getString(R.string.ios_package_name))
                                                        .setAppStoreId(getString(R.string.ios_app_store_id)).build())
                                                .buildShortDynamicLink()
                                                .addOnCompleteListener(task -> {
                                                    if (task.isSuccessful()) {
                                                        shortLink[0] = task.getResult().getShortLink().toString();
                                                        Intent vimeoIntent = new Intent(mContext, AudioPlayerService.class);
                                                        String link = "http://www.youtube.com/watch?v=" + elementsModel.getResLink();
                                                        vimeoIntent.putExtra("videoUrl", link);
                                                        vimeoIntent.putExtra("shopView", mShopView);
                                                        vimeoIntent.putExtra("intent", "videos");
                                                        if (elementsModel.getResLink().contains("https://vimeo") ||
                                                                elementsModel.getResLink().contains("https://api.vimeo.com")) {
                                                            elementsModel.setResLink("https://player.vimeo.com/video/" + elementsModel.getResLink().substring(elementsModel.getResLink().lastIndexOf("/") + 1));
                                                        }
                                                        vimeoIntent.putExtra("resLink", elementsModel.getResLink());
                                                        vimeoIntent.putExtra("audioTitle", elementsModel.getResName());
                                                        vimeoIntent.putExtra("chapterDetail", elementsModel);
                                                        vimeoIntent.setAction("Start_Service");
                                                        vimeoIntent.putExtra("shareAudio", task.getResult().getShortLink().toString());
                                                        Util.startForegroundService(mContext, vimeoIntent);
                                                        resourceUsed(elementsModel.getId(), elementsModel.getResType(), position, resourceViewPosition);
                                                        ((BookContentActivity) mContext).onAudioStatusChanged();
                                                    } else {
                                                        shortLink[0] = deepLink;
                                                    }
                                                });

                                    }
                                }
                            } else if (item.equalsIgnoreCase("Stop Audio")) {
                                Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                                Mellevo.getInstance().getLibraryDb().setCurrentAudioTrackVimeoId("");
                                stopAudio();
                            } else if (item.equalsIgnoreCase("WATCH NOW")) {
                                // The custom player gets the same start-time gate as LISTEN NOW;
                                // other players open the watch address outside the app.
                                if (elementsModel.getVideoPlayer() != null && elementsModel.getVideoPlayer().equalsIgnoreCase("custom")) {
                                    Intent vimeoIntent;
                                    // A missing, empty or "null" start date plays at once, as in
                                    // the LISTEN NOW branch.
                                    String directoryDate3 = "";
                                    if (elementsModel.getTestStartDate() != null && !elementsModel.getTestStartDate().isEmpty() && !elementsModel.getTestStartDate().equalsIgnoreCase("null")) {
                                        directoryDate3 = elementsModel.getTestStartDate()
                                                .replace("#", ":");
                                    }
                                    if (!directoryDate3.isEmpty()) {
                                        LocalDateTime startTime, endTime;
                                        String directoryStartDate = directoryDate3;
                                        startTime = stringToDate(directoryStartDate);

                                        long diff = startTime.toDateTime().getMillis() - ServerTimeManager.getInstance().getServerTime().toDateTime().getMillis();
                                        if (diff < 0) {
                                            //Check start Time
                                            Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                                            Mellevo.getInstance().getLibraryDb().setCurrentAudioTrackVimeoId("");
                                            stopAudio();
                                            // Both branches open the in-app player; only a vimeo
                                            // link is rewritten to the player form first.
                                            if (elementsModel.getResLink().contains("vimeo")) {
                                                vimeoIntent = new Intent(mContext, CustomMediaPlayer.class);
                                                String link = "http://www.youtube.com/watch?v=" + elementsModel.getResLink();
                                                vimeoIntent.putExtra("videoUrl", link);
                                                vimeoIntent.putExtra("shopView", mShopView);
                                                vimeoIntent.putExtra("intent", "videos");
                                                if (elementsModel.getResLink().contains("https://vimeo") ||
                                                        elementsModel.getResLink().contains("https://api.vimeo.com")) {
                                                    elementsModel.setResLink("https://player.vimeo.com/video/" + elementsModel.getResLink().substring(elementsModel.getResLink().lastIndexOf("/") + 1));
                                                }
                                                vimeoIntent.putExtra("resLink", elementsModel.getResLink());
                                                vimeoIntent.putExtra("chapterDetail", elementsModel);
                                            } else {
                                                vimeoIntent = new Intent(mContext, CustomMediaPlayer.class);
                                                String link = "http://www.youtube.com/watch?v=" + elementsModel.getResLink();
                                                vimeoIntent.putExtra("videoUrl", link);
                                                vimeoIntent.putExtra("shopView", mShopView);
                                                vimeoIntent.putExtra("intent", "videos");
                                                vimeoIntent.putExtra("resLink", elementsModel.getResLink());
                                                vimeoIntent.putExtra("chapterDetail", elementsModel);
                                            }
                                            // Seen state is recorded only after the player has
                                            // been started.
                                            startActivity(vimeoIntent);
                                            resourceUsed(elementsModel.getId(), elementsModel.getResType(), position, resourceViewPosition);

                                        } else {
                                            customSnackbar.showWithAction("Video has not started", "OK", -2, () -> {
                                                customSnackbar.dismiss();
                                            });
                                        }

                                    } else {
                                        Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                                        Mellevo.getInstance().getLibraryDb().setCurrentAudioTrackVimeoId("");
                                        stopAudio();
                                        if (elementsModel.getResLink().contains("vimeo")) {
                                            vimeoIntent = new Intent(mContext, CustomMediaPlayer.class);
                                            String link = "http://www.youtube.com/watch?v=" + elementsModel.getResLink();
                                            vimeoIntent.putExtra("videoUrl", link);
                                            vimeoIntent.putExtra("shopView", mShopView);
                                            vimeoIntent.putExtra("intent", "videos");
                                            if (elementsModel.getResLink().contains("https://vimeo") ||
                                                    elementsModel.getResLink().contains("https://api.vimeo.com")) {
                                                elementsModel.setResLink("https://player.vimeo.com/video/" + elementsModel.getResLink().substring(elementsModel.getResLink().lastIndexOf("/") + 1));
                                            }
                                            vimeoIntent.putExtra("resLink", elementsModel.getResLink());
                                            vimeoIntent.putExtra("chapterDetail", elementsModel);
                                        } else {
                                            vimeoIntent = new Intent(mContext, CustomMediaPlayer.class);
                                            String link = "http://www.youtube.com/watch?v=" + elementsModel.getResLink();
                                            vimeoIntent.putExtra("videoUrl", link);
                                            vimeoIntent.putExtra("shopView", mShopView);
                                            vimeoIntent.putExtra("intent", "videos");
                                            vimeoIntent.putExtra("resLink", elementsModel.getResLink());
                                            vimeoIntent.putExtra("chapterDetail", elementsModel);
                                        }


                                        startActivity(vimeoIntent);
                                        resourceUsed(elementsModel.getId(), elementsModel.getResType(), position, resourceViewPosition);
                                    }
                                } else {
                                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrackVimeoId("");
                                    stopAudio();
                                    String url = "http://www.youtube.com/watch?v=" + elementsModel.getResLink();
                                    // The watch address is opened through ACTION_VIEW, so any app
                                    // that handles it may take it.
                                    Intent youtubeApp = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    try {
                                        startActivity(youtubeApp);
                                        resourceUsed(elementsModel.getId(), elementsModel.getResType(), position, resourceViewPosition);
                                    } catch (ActivityNotFoundException exception) {
                                        Intent intent1 = new Intent(mContext, WebLinkResourceWebView.class);
                                        String videoUrl = "http://www.youtube.com/watch?v=" + elementsModel.getResLink();
                                        intent1.putExtra("resourceUrl_View", videoUrl);
                                        intent1.putExtra("shopView", mShopView);
                                        intent1.putExtra("intent", "videos");
                                        startActivity(intent1);
                                        resourceUsed(elementsModel.getId(), elementsModel.getResType(), position, resourceViewPosition);
                                    }
                                }

                            }


                        }
                    } else {
                        // Only the network check blocks here; the analytics event is sent only
                        // when online.
                        customSnackbar.showWithAction("No network available.", "OK", -2, () -> {
                            customSnackbar.dismiss();
                        });
                    }
                }
                break;
        }

    }

    /**
     * Checks a test date against a fresh server time, then opens the test either way; an expired
     * date only adds a notice that practice mode applies.
     */
    private void PracticeTest(ChapterElementsModel elementsModel, String directoryDate4) {
        try {
            // Parsed before the request, so a bad date format throws here and is logged, and no
            // test opens.
            LocalDateTime startTime = stringToDate(directoryDate4);
            ServerTimeManager.getInstance().fetchServerTime(new ServerTimeManager.ServerTimeCallback() {
                @Override
                public void onFailed(String errorMessage, int code) {
                    // On failure nothing opens; a new sync is started so a later try can use
                    // server time.
                    customSnackbar.show("Cannot start test now. Please try after few minutes", -1);
                    ServerTimeManager.getInstance().syncServerTime();
                }

                @Override
                public void onSuccess(LocalDateTime dateTime, int diff) {
                    // Server time later than the given date means the test has ended; the toast is
                    // extra and does not stop the open below.
                    if (dateTime.isAfter(startTime)) {
                        //If directory time has already expired
                        Toast.makeText(getActivity(), "This test has expired. You will only be able to Practice", Toast.LENGTH_SHORT).show();

                    }
                    ((BookContentActivity) mContext)
                            .checkType(elementsModel.getResType(),
                                    elementsModel.getResLink(),
                                    elementsModel.getBookId(),
                                    Integer.parseInt(elementsModel.getTopicId()),
                                    elementsModel.getId(),
                                    mShopView,
                                    isNotNullorEmpty(elementsModel.getTestStartDate()),
                                    false,
                                    true);
                }
            });

        } catch (Exception exception) {
            // getMessage can be null; the catch is meant to stop date parsing errors from crashing
            // the click.
            Log.e(TAG, exception.getMessage());
        }
    }

    /**
     * The text "null", in any case, counts as absent, as the server can send it in place of a
     * value.
     */
    private boolean isNotNullorEmpty(String str) {
        return str != null && (!str.isEmpty()) && (!str.equalsIgnoreCase("null"));
    }

    /**
     * Parses the two date forms seen in the data; a null or empty string gives the device's
     * current local time.
     */
    private LocalDateTime stringToDate(String dateString) {
        if (dateString != null && (!dateString.isEmpty())) {
            // Dates containing "UTC" use the long English weekday form, first with "zzz" and on
            // IllegalArgumentException again with "z".
            if (dateString.contains("UTC")) {
                try {
                    DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss zzz yyyy").withLocale(Locale.ENGLISH);
                    return LocalDateTime.parse(dateString, dateFormatter);
                } catch (IllegalArgumentException exception) {
                    DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss z yyyy").withLocale(Locale.ENGLISH);
                    return LocalDateTime.parse(dateString, dateFormatter);
                }
            } else {
                // The trailing Z is matched as a literal, not as a zone, so the result is the wall
                // time as written.
                DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
                return LocalDateTime.parse(dateString, dateFormatter);
            }
        } else {
            return LocalDateTime.now();
        }
    }

    /**
     * Opens a web resource in the in-app web view, or QA content in the practice screen, logging
     * the action in each case.
     */
    private void handleWebClicked(ChapterElementsModel model) {
        if (model.getResType().equalsIgnoreCase("QA")) {
            HashMap<String, String> analyticsData5 = new HashMap<>();
            analyticsData5.put("id", model.getId());
            analyticsData5.put("resId", model.getId());
            analyticsData5.put("fromTab", "all");
            analyticsData5.put("actionName", "learn");
            analyticsData5.put("viewFrom", "");
            UserLogHelper analytics5 = new UserLogHelper();
            analytics5.logActions(analyticsData5);
            Intent intent = new Intent(mContext, PracticeActivity.class);
            intent.putExtra("activityType", model.getResName());
            intent.putExtra("bookId", model.getBookId().toString());
            intent.putExtra("chapterid", model.getTopicId());
            intent.putExtra("quizId", model.getResLink());
            intent.putExtra("shopview", mShopView);
            intent.putExtra("quizType", "QA");
            intent.putExtra("resId", model.getId());
            intent.putExtra("pageContext", "learn");
            if (Build.VERSION.SDK_INT < 24) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Launched through the context, and below API 24 with the new-task flag.
            mContext.startActivity(intent);
        } else {
            OfflineChecker offlineChecker = new OfflineChecker();
            HashMap<String, String> analyticsData6 = new HashMap<>();
            analyticsData6.put("id", model.getId());
            analyticsData6.put("resId", model.getId());
            analyticsData6.put("fromTab", "all");
            analyticsData6.put("actionName", "weblinks");
            analyticsData6.put("viewFrom", "");
            UserLogHelper analytics6 = new UserLogHelper();
            analytics6.logActions(analyticsData6);
            // Only the web-view launch needs a network; the action is logged first even when
            // offline.
            if (offlineChecker.isOnline(mContext)) {
                String url = model.getResLink();
                Log.d(TAG, "Weblink: " + url);
                if ((!url.contains("http")) && (!url.contains("https"))) {
                    url = "http://" + url;
                }
                if (url.contains("http#")) {
                    url = url.replaceAll("http#", "http:");
                } else if (url.contains("https#")) {
                    url = url.replaceAll("https#", "https:");
                }
                Intent webIntent = new Intent(mContext, WebLinkResourceWebView.class);
                webIntent.putExtra("resourceUrl_View", url);
                webIntent.putExtra("shopView", mShopView);
                webIntent.putExtra("intent", "webref");
                startActivity(webIntent);
            } else {
                customSnackbar.showWithAction("No network available.", "OK", -2, () -> {
                    customSnackbar.dismiss();
                });

            }
        }
    }

    /**
     * Takes the seen-resources string from prefs when it differs, and passes it to the list so
     * seen marks match what other screens recorded.
     */
    public void refreshUsedRes() {
        Mellevo wonderpublish = Mellevo.getInstance();
        PublishSharedPrefs userSharedPrefs = wonderpublish.getLibraryDb();
        if (usedResStr == null || (!usedResStr.equalsIgnoreCase(userSharedPrefs.getSeenResources()))) {
            usedResStr = userSharedPrefs.getSeenResources();
            // Only the adapter type built here is updated; before the first list is built nothing
            // happens.
            if (newsFeedRecyclerView != null && newsFeedRecyclerView.getAdapter() != null && newsFeedRecyclerView.getAdapter() instanceof ChapterAllElementsAdapterWA) {
                ((ChapterAllElementsAdapterWA) newsFeedRecyclerView.getAdapter()).updateUsedResStr(usedResStr);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is set only for a listener host; other hosts throw before any state is kept.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            mContext = context;
            // The download scan runs off the main thread; the server time sync starts here so
            // later time checks can use server time.
            new ReadVideoData().execute();
            ServerTimeManager.getInstance().syncServerTime();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Listener and context are cleared first, so callbacks that arrive after detach and use
        // mContext will fail; the receivers are unregistered here.
        mListener = null;
        mContext = null;
        unRegisterDownloadReceivers();

    }


    /**
     * Indexes the flat id-ordered list, not the sectioned or filtered one, so positions differ
     * from list positions.
     */
    public ChapterElementsModel getChapterElementModel(int section) {
        return chapterElementsModelList.get(section);
    }

    /**********
     * Download
     ***/

    public void downloadVideo(String resLink, ChapterElementsModel chapterElementsModel) {
        // The model is kept and the dialog offered only when online; otherwise just a message is
        // shown.
        if (new OfflineChecker().isOnline(mContext)) {
            downloadingChapterElementsModel = chapterElementsModel;
            showDownloadConfirmationAlert(resLink, chapterElementsModel);
        } else {
            customSnackbar.showWithAction("No network available.", "OK", -1, () -> {
                customSnackbar.dismiss();
            });

        }
    }

    /**
     * Downloads are only offered outside the shop view. The names are URL-decoded for display and
     * storage, once per model. A null topic name becomes "" and decoding moves on to the resource
     * name.
     */
    private void showDownloadConfirmationAlert(String resLInk, ChapterElementsModel chapterElementsModel) {
        // In the shop view no dialog is built; only the library-only message appears.
        if (!mShopView) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Download Video?");
            try {
                // add returns false for a model already decoded, so its names are not decoded a
                // second time.
                if (decodedElements.add(chapterElementsModel)) {
                    chapterElementsModel.setTopicName(URLDecoder.decode(chapterElementsModel.getTopicName(), "UTF-8"));
                    chapterElementsModel.setResName(URLDecoder.decode(chapterElementsModel.getResName(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "showDownloadConfirmationAlert: ", e);
            } catch (NullPointerException nullException) {
                chapterElementsModel.setTopicName("");
                try {
                    chapterElementsModel.setResName(URLDecoder.decode(chapterElementsModel.getResName(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "showDownloadConfirmationAlert: ", e);
                }
            }
            builder.setMessage(chapterElementsModel.getResName() + ".\nThis video will be" +
                    " downloaded in your local storage.\n\n Downloaded data will be lost on logout");
            // Null listeners here, with listeners set on the buttons after show, keep the dialog
            // open until the code dismisses it.
            builder.setPositiveButton("DOWNLOAD", null);
            builder.setNegativeButton("CANCEL", null);
            final AlertDialog dialog = builder.create();
            dialog.show();
            // getButton returns the buttons only after show, which is why show comes first.
            Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveBtn.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            positiveBtn.setOnClickListener(v -> {
                OfflineChecker offlineChecker = new OfflineChecker();
                // The network is checked again when DOWNLOAD is pressed, as it may have dropped
                // while the dialog was open.
                if (offlineChecker.isOnline(mContext)) {
                    Intent intent = new Intent(mContext, VideoDownloadService.class);
                    intent.putExtra("urlpath", resLInk);
                    chapterElementsModel.setActiveDownloadLink(resLInk);
                    // bookId_topicId_resId is the name handleVideoDownload and detectVideoData
                    // split on "_", taking the third part as the id; an underscore in the book or
                    // topic id would shift it.
                    String fileName = chapterElementsModel.getBookId() + "_" + chapterElementsModel.getTopicId() + "_" + chapterElementsModel.getId();
                    intent.putExtra("download_service_id", chapterElementsModel.getId());
                    intent.putExtra("filename", fileName);
                    intent.putExtra("chapter_index", selectedChapter + "");
                    intent.putExtra("chapter_element", chapterElementsModel);
                    intent.putExtra("fromTab", "allTab");
                    intent.putExtra("thumbnail", chapterElementsModel.getVideoThumbnail());
                    Log.e("All Fragment", "Thumbnail: " + chapterElementsModel.getVideoThumbnail());

                    // From API 26 the service must be started as a foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mContext.startForegroundService(intent);
                    } else {
                        mContext.startService(intent);
                    }
                    customSnackbar.show("Starting video download. Please Wait...", 0);
                    chapterElementsModel.setDownloadingFromTab("all_tab");
                    // The first-time flag and chapter are saved in prefs, where the progress
                    // receiver reads them.
                    Mellevo.getInstance().getLibraryDb().setDownloadVideoFirstTime(true);
                    Mellevo.getInstance().getLibraryDb().setDownloadVideoChapter(chapterElementsModel);
                    WonderDataSource wonderDataSource = new WonderDataSource(getActivity(), "WonderLibraryUserDB");
                    Gson gson = new Gson();
                    wonderDataSource.openDatabase();

                    //video thumbnail generation based on download link
                    if (resLInk != null && (!resLInk.isEmpty())) {
                        // JW Player thumbnails use the media key between the last '/' and the
                        // first '-' after it, or the end of the link when there is none.
                        if (resLInk.contains("jwplayer") || resLInk.contains("jwplatform")) {
                            // The thumbnail key runs from the last '/' to the first '-' after it,
                            // or to the end: "…/AbCd1234-720.mp4" gives "AbCd1234", "…/AbCd1234"
                            // gives "AbCd1234".
                            int idEnd = resLInk.indexOf("-", resLInk.lastIndexOf("/") + 1);
                            String videoThumbnail = "https://cdn.jwplayer.com/v2/media/" + resLInk.substring(resLInk.lastIndexOf("/") + 1, idEnd < 0 ? resLInk.length() : idEnd) + "/poster.jpg?width=720";
                            chapterElementsModel.setVideoThumbnail(videoThumbnail);
                        } else if (!resLInk.contains("vimeo")) {
                            String youtubeThumbnail = "https://i.ytimg.com/vi/" + chapterElementsModel.getResLink() + "/hq720.jpg?sqp=-oaymwEZCOgCEMoBSFXyq4qpAwsIARUAAIhCGAFwAQ==&rs=AOn4CLBilBbDRvGZxa9XbFa4MHTPTUc-uA";
                            chapterElementsModel.setVideoThumbnail(youtubeThumbnail);
                        }
                    }

                    // The active record replaces any paused one; detectDownloadingVideoData reads
                    // both keys on the next attach.
                    wonderDataSource.saveGeneralData("videoDownloadActive", gson.toJson(chapterElementsModel));
                    wonderDataSource.deleteGeneralData("videoDownloadPaused");
                    wonderDataSource.closeDatabase();
                    showDownloadStartedDialog(chapterElementsModel);
                    // Marking the id registers the receivers and tells the host activity on the
                    // first mark.
                    setDownloadStatus(chapterElementsModel.getId(), true);

                } else {
                    customSnackbar.showWithAction("No network available.", "OK", -1, () -> {
                        customSnackbar.dismiss();
                    });
                }
                dialog.dismiss();
            });
            Button negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeBtn.setOnClickListener(v -> dialog.dismiss());
        } else {
            customSnackbar.showWithAction(getString(R.string.feature_only_for_books_in_library), "OK", -2, () -> {
                customSnackbar.dismiss();
            });

        }
    }

    public void printDifference(Date startDate) {

        Date endDate = new Date();
        long different = endDate.getTime() - startDate.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

    }

    /**
     * Restarts a paused download with the link stored for this id in the paused-link map, and the
     * same file name as the first download so the resume targets the same file.
     */
    public void resumeVideoDownload(ChapterElementsModel chapterElementsModel) {
        Intent intent = new Intent(mContext, VideoDownloadService.class);
        intent.putExtra("urlpath", (String) Mellevo.getInstance().getLibraryDb().getVideoDownloadPausedLinkMap().get(chapterElementsModel.getId()));
        String fileName = chapterElementsModel.getBookId() + "_" + chapterElementsModel.getTopicId() + "_" + chapterElementsModel.getId();
        intent.putExtra("download_service_id", chapterElementsModel.getId());
        intent.putExtra("filename", fileName);
        // The chapter index and source tab are sent empty, unlike a fresh download.
        intent.putExtra("chapter_index", "");
        intent.putExtra("chapter_element", chapterElementsModel);
        intent.putExtra("fromTab", "");
        intent.putExtra("resume_status", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(intent);
        } else {
            mContext.startService(intent);
        }
        // Base-class flag, cleared as soon as the resume request is sent.
        isVideoPaused = false;
        customSnackbar.show("Resuming video download. Please Wait...", 0);
        chapterElementsModel.setDownloadingFromTab("all_tab");
        Mellevo.getInstance().getLibraryDb().setDownloadVideoFirstTime(true);
        Mellevo.getInstance().getLibraryDb().setDownloadVideoChapter(chapterElementsModel);
        WonderDataSource wonderDataSource = new WonderDataSource(getActivity(), "WonderLibraryUserDB");
        Gson gson = new Gson();
        wonderDataSource.openDatabase();
        // The thumbnail is set to the video-id form whatever kind of link is resumed.
        chapterElementsModel.setVideoThumbnail("https://i.ytimg.com/vi/" + chapterElementsModel.getResLink() + "/hq720.jpg?sqp=-oaymwEZCOgCEMoBSFXyq4qpAwsIARUAAIhCGAFwAQ==&rs=AOn4CLBilBbDRvGZxa9XbFa4MHTPTUc-uA");

        // As for a fresh download, the active record replaces the paused one.
        wonderDataSource.saveGeneralData("videoDownloadActive", gson.toJson(chapterElementsModel));
        wonderDataSource.deleteGeneralData("videoDownloadPaused");
        wonderDataSource.closeDatabase();
        showDownloadStartedDialog(chapterElementsModel);
        setDownloadStatus(chapterElementsModel.getId(), true);
    }

    /**
     * In the library view it shows a dialog that cannot be cancelled by back or outside touch, so
     * the user must choose one of its two buttons.
     */
    private void showDownloadStartedDialog(ChapterElementsModel chapterElementsModel) {
        if (!mShopView) {
            AlertDialog dialog = new AlertDialog.Builder(mContext).create();
            View downloadStartedView = getLayoutInflater().inflate(R.layout.download_started_layout, null, false);
            dialog.setView(downloadStartedView);

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            TextView bodyView = downloadStartedView.findViewById(R.id.body);
            bodyView.setText(String.format("Downloading %s.\n\nClick 'Downloads' option to check the progress.", chapterElementsModel.getResName()));
            Button positiveButton = (Button) downloadStartedView.findViewById(R.id.positiveBtn);
            Button negativeButton = (Button) downloadStartedView.findViewById(R.id.negativeBtn);
            positiveButton.setOnClickListener(view -> {
                FlavorSettings fs = new FlavorSettings(mContext);
                // The landing screen class comes from the build flavor, and the extra asks it to
                // open Downloads.
                Intent downloadsIntent = new Intent(getActivity(), fs.getLandingScreenClass());
                downloadsIntent.putExtra("context", "navigate_to_downloads");
                startActivity(downloadsIntent);
                dialog.dismiss();
            });
            negativeButton.setOnClickListener(view -> {
                // Declining clears the first-time flag set when the download started.
                Mellevo.getInstance().getLibraryDb().setDownloadVideoFirstTime(false);
                dialog.dismiss();
            });
        } else {
            customSnackbar.showWithAction(getString(R.string.feature_only_for_books_in_library), "OK", -2, () -> {
                customSnackbar.dismiss();
            });

        }
    }


    /**
     * Only a marked id gets the cancel dialog; downloadingVideoMap must already be set by
     * ReadVideoData.
     */
    public void cancelDownload(ChapterElementsModel chapterElementsModel) {
        if (downloadingVideoMap.contains(chapterElementsModel.getId())) {
            showCancelDownloadConfirmationAlert(chapterElementsModel);
        }

    }

    /**
     * Needs the id marked and a network; the service is asked to pause, the row shows not
     * downloading, but the id stays in the set.
     */
    public void pauseDownload(ChapterElementsModel chapterElementsModel) {
        if (downloadingVideoMap.contains(chapterElementsModel.getId()) && new OfflineChecker().isOnline(mContext)) {
            Intent intent = new Intent(mContext, VideoDownloadService.class);
            intent.putExtra("download_service_id", chapterElementsModel.getId());
            intent.setAction("pause");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(intent);
            } else {
                mContext.startService(intent);
            }
            adapter.setDownloadingStatus(chapterElementsModel.getId(), false);
            customSnackbar.show("Video download has been paused...", 0);
        }
    }

    private void showCancelDownloadConfirmationAlert(ChapterElementsModel chapterElementsModel) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Cancel Download?");
        builder.setMessage(chapterElementsModel.getResName() + ".\nVideo download will be " +
                "cancelled.\n");
        builder.setPositiveButton("YES", null);
        builder.setNegativeButton("NO", null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        // The cancel request uses startService on every API level, then the id is unmarked and the
        // active record deleted so the next attach does not count it.
        positiveBtn.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, VideoDownloadService.class);
            intent.putExtra("download_service_id", chapterElementsModel.getId());
            intent.setAction("cancel");
            mContext.startService(intent);
            setDownloadStatus(chapterElementsModel.getId(), false);
            WonderDataSource wonderDataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");
            wonderDataSource.openDatabase();
            wonderDataSource.deleteGeneralData("videoDownloadActive");
            wonderDataSource.closeDatabase();
            dialog.dismiss();
        });
        Button negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeBtn.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Runs on the background thread and replaces downloadedVideoMap with a new map instead of
     * changing the one adapters hold.
     */
    private void detectVideoData() {
        downloadedVideoMap = new HashMap<>();
        // The fallback applies when the task runs after onDetach has cleared mContext.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mContext != null) {
            File videoDir = new File(mContext.getExternalFilesDir(null) + "/.Videos/");
            // listFiles can return null for an unreadable folder, which is checked before
            // iterating.
            if (videoDir.exists() && videoDir.listFiles() != null && videoDir.listFiles().length != 0) {
                for (File videoFile : videoDir.listFiles()) {
                    if (videoFile != null) {
                        // Each file name must have at least three underscore parts, or indexing
                        // [2] throws and ends the scan.
                        String[] videoIdArr = videoFile.getName().split("_");
                        // Missing or empty files are skipped, so a partly created file does not
                        // count as downloaded.
                        if (!videoFile.exists() || (videoFile.length() <= 0)) {
                            continue;
                        }
                        downloadedVideoMap.put(videoIdArr[2].replace(".mp4", ""), videoFile.getName());
                    }
                }
            }
        }
    }

    /**
     * Rebuilds downloadingVideoMap from the stored active and paused records; an active record
     * counts only while the download service is running.
     */
    private void detectDownloadingVideoData() {
        downloadingVideoMap = new HashSet<>();
        WonderDataSource wonderDataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");
        wonderDataSource.openDatabase();
        String activeDownloadData = wonderDataSource.getGeneralData("videoDownloadActive");
        String pausedDownloadData = wonderDataSource.getGeneralData("videoDownloadPaused");
        wonderDataSource.closeDatabase();
        if (activeDownloadData != null && (!activeDownloadData.isEmpty())) {
            ChapterElementsModel chapterElementsModel = (ChapterElementsModel) BookResponseParser.fromJson(activeDownloadData, ChapterElementsModel.class);
            // A stored active record without a running service is treated as stale and the paused
            // record is checked next.
            if (chapterElementsModel != null && WsUtils.isServiceRunning(mContext, VideoDownloadService.class)) {
                isVideoPaused = false;
                downloadingVideoMap.add(chapterElementsModel.getId());
                Log.e(TAG, "detectDownloadingVideoData: " + chapterElementsModel.getId());
                // A running download returns here, so a paused record is not also added.
                return;
            }
        }
        if (pausedDownloadData != null && (!pausedDownloadData.isEmpty())) {
            ChapterElementsModel chapterElementsModel = (ChapterElementsModel) BookResponseParser.fromJson(pausedDownloadData, ChapterElementsModel.class);
            if (chapterElementsModel != null) {
                // A paused download is marked in the set too, so its row shows the resume option.
                isVideoPaused = true;
                downloadingVideoMap.add(chapterElementsModel.getId());
            }
        }
    }

    public void showAvailableDownloadOptions(View view, ChapterElementsModel chapterElementsModel) {
        DownloadVideoBSFragment downloadVideoBSFragment = DownloadVideoBSFragment.newInstance(chapterElementsModel);
        // The sheet's choice goes through downloadVideo, which checks the network and shows the
        // confirm dialog, and the sheet closes.
        downloadVideoBSFragment.setOnDownloadClickListener((resLink, chapterElementsModel1) -> {
            downloadVideo(resLink, chapterElementsModel1);
            downloadVideoBSFragment.dismiss();
        });
        downloadVideoBSFragment.show(getChildFragmentManager(), "DownloadVideoBSFragment");
    }

    /**
     * Every message path here uses this snackbar, so the host must set it before the user can
     * trigger one.
     */
    public void setCustomSnackbar(CustomSnackBar customSnackbar) {
        this.customSnackbar = customSnackbar;
    }

    /**
     * True while there is no list yet, or while it is computing layout or scrolling. Callers
     * can use this to postpone adapter updates that RecyclerView rejects during layout.
     */
    public boolean isRecyclerComputingOrScrolling() {
        if (newsFeedRecyclerView == null || (newsFeedRecyclerView.isComputingLayout() || newsFeedRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)) {
            return true;
        } else
            return false;
    }

    public void stopAudio() {
        // Does nothing unless the audio service reports an active player.
        if (AudioPlayerService.playerActive) {
            Intent stopAudioIntent = new Intent(mContext, AudioPlayerService.class);
            stopAudioIntent.setAction("Stop_Service");
            // The stop request goes to the service as a foreground start.
            Util.startForegroundService(mContext, stopAudioIntent);

            // The track prefs are cleared and the list refreshed so no row still shows playing.
            Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
            Mellevo.getInstance().getLibraryDb().setCurrentAudioTrackVimeoId("");

            if (newsFeedRecyclerView.getAdapter() != null) {
                newsFeedRecyclerView.getAdapter().notifyDataSetChanged();
            }
            ((BookContentActivity) mContext).onAudioStatusChanged();
        }
    }

    public void refreshList() {
        // Needs the view to exist, as newsFeedRecyclerView is used without a null check.
        if (newsFeedRecyclerView.getAdapter() != null) {
            newsFeedRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Register Audio Player Broadcast Receiver for Audio player Errors
        IntentFilter filter = new IntentFilter();
        // This receiver is registered on the context, not through LocalBroadcastManager, so
        // AUDIO_ERROR is taken from system broadcasts.
        filter.addAction("AUDIO_ERROR");
        audioBroadcastReceiver = new AudioPlayerBroadcastReceiver();
        // Registered on every resume and unregistered in onPause.
        mContext.registerReceiver(audioBroadcastReceiver, filter);

        //Refresh adapter
        try {
            // Refreshes the list on return, when seen or download state may have changed
            // elsewhere.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception exe) {
            Log.e("AllElementFragment", "Exception", exe);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check and reset stop a second onPause from unregistering twice.
        if (audioBroadcastReceiver != null) {
            mContext.unregisterReceiver(audioBroadcastReceiver);
            audioBroadcastReceiver = null;
        }
    }

    /**
     * Scans download state off the main thread and then gives both maps to the current adapter.
     */
    private class ReadVideoData extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // The downloading set is built before the file scan; both fields are written here and
            // read on the main thread in onPostExecute.
            detectDownloadingVideoData();
            detectVideoData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // With no adapter yet, makeHistoryView hands over the maps when the list is first
            // built.
            if (adapter != null) {
                // The receivers follow the result: registered when something is downloading or
                // paused, otherwise unregistered.
                if (!downloadingVideoMap.isEmpty()) {
                    registerDownloadReceivers();
                } else {
                    unRegisterDownloadReceivers();
                }
                adapter.setupDownloadList(downloadingVideoMap, downloadedVideoMap);
            }
        }
    }

    /**
     * Refreshes the list on an audio error so rows stop showing playback that has ended.
     */
    private class AudioPlayerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("AUDIO_ERROR")) {
                if (newsFeedRecyclerView.getAdapter() != null) {
                    newsFeedRecyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Callbacks the host activity must give; onAttach requires them.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Opens a notes resource; the fragment does not mark it as seen.
         */
        void startReading(ChapterElementsModel chapterElementsModel);

        void onFragmentInteraction(Uri uri);

        /**
         * Reports a resource type after it is first marked as seen; this fragment always passes
         * true.
         */
        void onResourceClicked(String resource, boolean openTest);

        void onRequestChapterData(String bookId, boolean shopView);

        /**
         * Receives the MORE section's synthetic entries.
         */
        void onMoreResourceClicked(ChapterElementsModel chapterElementsModel);

        /**
         * Receives the add-resource menu when its main button is tapped.
         */
        void onAllElementFabMenuClicked(FloatingActionMenu menu);

        /**
         * Receives the view id of the add-resource button that was tapped.
         */
        void onAllElementFabClicked(int id);
    }
}
