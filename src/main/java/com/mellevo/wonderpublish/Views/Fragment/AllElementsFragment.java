/*
 * Shows a chapter's resources as a sectioned list: today's items under "RECENT", older ones under
 * "EARLIER", and an optional "MORE" section of shortcut rows, with a spinner that filters rows by
 * resource type. setJsonData parses the server results, builds the sections, the filter labels and
 * the id list, and passes them to makeHistoryView, which builds a new adapter; the adapter calls
 * back into onItemClicked and the download methods. Video downloads run in VideoDownloadService:
 * the fragment saves the active or paused download in the user database, tracks ids in
 * downloadingVideoMap and files in downloadedVideoMap, and listens to local broadcasts while a
 * download is known. onAttach must run before onViewCreated, and onViewCreated before setJsonData,
 * because each creates state the next one reads.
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

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.UserLogHelper;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.time.ServerTimeManager;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.models.PurchaseHistorySectionModel;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.parsing.OfflineChecker;
import com.android.wslibrary.parsing.WsUtils;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Views.Activity.BookContentActivity;
import com.mellevo.wonderpublish.Views.Activity.CustomMediaPlayer;
import com.mellevo.wonderpublish.Views.Activity.CustomPlayerActivity;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.zakariya.stickyheaders.StickyHeaderLayoutManager;

public class AllElementsFragment extends AllElementsBaseFragment {
    private final String TAG = AllElementsFragment.class.getSimpleName();
    /**
     * Argument key for the comma-separated string of already-used resource ids, which onCreate
     * reads into usedResStr.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Argument key for the shop-view flag, which onCreate reads into mShopView.
     */
    private static final String ARG_PARAM2 = "param2";
    /**
     * Chapter index set by setJsonData. It goes to the download service as chapter_index and into
     * audio deep links as chapterIndex.
     */
    public int selectedChapter;
    /**
     * Backs the section spinner with availableSectionList. It is created in onViewCreated, and
     * setJsonData calls notifyDataSetChanged on it, so setJsonData must not run before
     * onViewCreated.
     */
    ArrayAdapter<String> selectiondataAdapter;
    /**
     * Position of the spinner item chosen last. The drop-down paints that row with the selected
     * colour and every other row white.
     */
    int SectionselectedItem=0;
    /**
     * Flat list of every element that setJsonData keeps, in server order after skips and
     * de-duplication. getChapterElementModel indexes into it.
     */
    private List<ChapterElementsModel> chapterElementsModelList;
    /**
     * Replaced by a new instance on every makeHistoryView call. Code that outlives one redraw must
     * read it again from this field or from the RecyclerView.
     */
    private ChapterAllElementsAdapterWA adapter;
    private OnFragmentInteractionListener mListener;
    private RecyclerView newsFeedRecyclerView;
    /**
     * Ids of resources already seen, kept as one comma-separated string. resourceUsed searches for
     * ",id,", so every id must have a comma on both sides, and the first one needs a leading comma
     * to match.
     */
    private String usedResStr;
    /**
     * Receives result broadcasts from the download service and forwards them to
     * handleVideoDownload. It is built in onViewCreated.
     */
    private BroadcastReceiver videoDownloadReceiver;
    /**
     * Receives progress broadcasts and pushes the percentage and text to the adapter. It is built
     * in onViewCreated.
     */
    private BroadcastReceiver videoDownloadProgressReceiver;
    private BroadcastReceiver audioBroadcastReceiver;
    /**
     * Element passed to downloadVideo most recently.
     */
    private ChapterElementsModel downloadingChapterElementsModel;
    /**
     * Set once any element was created today. It stays true afterwards, so every later
     * makeHistoryView call shows the sections in reverse order.
     */
    private boolean isAllTabHasRecentData = false;
    /**
     * Ids of videos that are downloading or paused. detectDownloadingVideoData fills it with zero
     * or one id, and setDownloadStatus adds and removes ids. It stays null until one of them
     * creates it.
     */
    private Set<String> downloadingVideoMap;
    /**
     * Maps a resource id to the name of its downloaded file under .Videos. onItemClicked uses it
     * to play a video offline, and the adapter uses it to mark rows as downloaded.
     */
    private HashMap<String, String> downloadedVideoMap;
    private AppCompatSpinner sectionSpinner;
    /**
     * Sections currently shown after filtering. filterElementList rebuilds it from
     * historySectionModelList.
     */
    private List<PurchaseHistorySectionModel> historySectionFilteredList;
    /**
     * All sections from the last setJsonData call, including the MORE section when that is
     * enabled.
     */
    private List<PurchaseHistorySectionModel> historySectionModelList;
    /**
     * Maps a spinner label to the resource type it selects, for example "Videos" to "Reference
     * Videos". "All" maps to itself and is put in first, so it is always offered.
     */
    private Map<String, String> filterScetionMap;
    /**
     * Spinner labels, sorted. The ArrayAdapter holds this same list, so changing it and then
     * calling notifyDataSetChanged updates the spinner.
     */
    private List<String> availableSectionList;
    private String selectedFilter;
    private Context mContext;
    /**
     * Floating add menu. It is hidden when the allow_adding_resources flag is off.
     */
    private FloatingActionMenu allResourceAddMenu;
    /**
     * Read in onViewCreated. setJsonData reads the same resource flag into a local variable of the
     * same name and uses that copy.
     */
    private boolean showUserResources = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Ids shown by the adapter, in order. setJsonData rebuilds it and also uses it to drop
     * elements whose id has already appeared. filterElementList rebuilds it for a specific filter.
     */
    private List<String> resIds;
    /**
     * True when the book is opened from the shop. Download features then show a snackbar instead
     * of acting, and the flag is passed on to every screen this fragment opens.
     */
    private boolean mShopView;
    /**
     * Keyed by object identity, not equals(). Each model instance is therefore decoded once, even
     * when two distinct instances compare equal.
     */
    private final Set<ChapterElementsModel> decodedElements = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Arguments are passed through newInstance. They are kept in the Bundle, so onCreate can
     * restore them after the fragment is recreated.
     */
    public AllElementsFragment() {
        // Required empty public constructor
    }

    /**
     * Puts both values in the arguments Bundle, which onCreate reads back. Creating the fragment
     * any other way leaves usedResStr null.
     */
    public static AllElementsFragment newInstance(String resourceUsed, boolean shopView) {
        AllElementsFragment fragment = new AllElementsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, resourceUsed);
        args.putBoolean(ARG_PARAM2, shopView);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds downloadingVideoMap from the two download records saved in the user database. The
     * active record counts only while VideoDownloadService is running; in that case isVideoPaused
     * is cleared and the paused record is not read. Otherwise the paused record, if present and
     * parseable, marks its id as downloading and sets isVideoPaused. The set therefore ends with
     * zero or one id. This runs on the background thread of ReadVideoData.
     */
    private void detectDownloadingVideoData() {
        downloadingVideoMap = new HashSet<>();
        WonderDataSource dataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");
        ChapterElementsModel chapterElementsModel;
        dataSource.openDatabase();
        String activeData = dataSource.getGeneralData("videoDownloadActive");
        String pausedData = dataSource.getGeneralData("videoDownloadPaused");
        // The database is closed before parsing, because both raw strings have already been read.
        dataSource.closeDatabase();
        if (activeData != null && !activeData.isEmpty()) {
            chapterElementsModel = BookResponseParser.fromJson(activeData, ChapterElementsModel.class);
            if (chapterElementsModel != null) {
                // An active record with no running service falls through to the paused-record
                // check.
                if (WsUtils.isServiceRunning(mContext, VideoDownloadService.class)) {
                    isVideoPaused = false;
                    downloadingVideoMap.add(chapterElementsModel.getId());
                    Log.e(TAG, "detectDownloadingVideoData: " + chapterElementsModel.getId());
                    return;
                }
            }
        }
        if (pausedData != null && !pausedData.isEmpty()) {
            chapterElementsModel = BookResponseParser.fromJson(pausedData, ChapterElementsModel.class);
            if (chapterElementsModel != null) {
                isVideoPaused = true;
                downloadingVideoMap.add(chapterElementsModel.getId());
            }
        }
    }

    /**
     * Rebuilds downloadedVideoMap by scanning .Videos in the app's external files directory. File
     * names are expected in the form book_topic_id, the same layout showDownloadConfirmationAlert
     * sends as the file name. The third underscore part, with ".mp4" removed, becomes the key. For
     * "12_34_567.mp4" the key is "567" and the value is the whole name. Empty files are left out.
     */
    private void detectVideoData() {
        downloadedVideoMap = new HashMap<>();
        // Can run before onAttach has stored the context. It then falls back to getContext, and if
        // that is null too it leaves the map empty.
        if (mContext == null) {
            mContext = getContext();
            if (mContext == null) {
                Log.e(TAG, "detectVideoData: mContext is null");
                return;
            }
        }
        File videoPath = new File(mContext.getExternalFilesDir(null) + "/.Videos/");
        if (videoPath.exists()) {
            // listFiles returns null for a directory it can't read, and that case also leaves the
            // map empty.
            if (videoPath.listFiles() != null && videoPath.listFiles().length != 0) {
                for (File videoFile : videoPath.listFiles()) {
                    if (videoFile != null) {
                        String[] parts = videoFile.getName().split("_");
                        if (videoFile.exists() && videoFile.length() > 0) {
                            downloadedVideoMap.put(parts[2].replace(".mp4",""),
                                    videoFile.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds historySectionFilteredList for a spinner label and redraws. "All" copies every
     * section and reuses resIds unchanged. Any other label keeps, in each section, only elements
     * whose type equals the mapped type, ignoring case; a section with no match stays in as an
     * empty section. An empty key changes nothing and only redraws the current filtered list.
     */
    private void filterElementList(String key) {
        if (!key.isEmpty()) {
            historySectionFilteredList.clear();
            if (key.equalsIgnoreCase("All")) {
                historySectionFilteredList.addAll(historySectionModelList);
                makeHistoryView(resIds, historySectionFilteredList);
                return;
            } else {
                // resIds is cleared and refilled with every id walked, whether or not it matches.
                // An id already seen in an earlier section is skipped entirely, so it appears in
                // at most one filtered section.
                resIds.clear();
                for (PurchaseHistorySectionModel purchaseHistorySectionModel : historySectionModelList) {
                    List<ChapterElementsModel> chapterElementsModelList = new ArrayList<>();
                    String purchasedDate = purchaseHistorySectionModel.getPurchasedDate();
                    for (ChapterElementsModel elementsModel : purchaseHistorySectionModel.getChapterElementsModels()) {
                        if (resIds.contains(elementsModel.getId()))
                            continue;
                        else resIds.add(elementsModel.getId());

                        // An unknown label leaves every section empty. With "Videos", the mapped
                        // type is "Reference Videos", so only video rows remain.
                        if (filterScetionMap.containsKey(key) &&
                                filterScetionMap.get(key).equalsIgnoreCase(elementsModel.getResType())) {
                            chapterElementsModelList.add(elementsModel);
                        }
                    }
                    PurchaseHistorySectionModel historySectionModel = new PurchaseHistorySectionModel();
                    historySectionModel.setPurchasedDate(purchasedDate);
                    historySectionModel.setChapterElementsModels(chapterElementsModelList);
                    historySectionFilteredList.add(historySectionModel);
                }
            }
        }
        makeHistoryView(resIds, historySectionFilteredList);
    }

    /**
     * Handles one result broadcast from the download service, chosen by the integer result extra
     * (default 0). Result 4 returns at once. Result 1 adds the finished file to downloadedVideoMap
     * and passes the map to the adapter. Result 2 only refreshes the adapter. Result 3 clears the
     * downloading state of the resourceId extra, or refreshes when that extra is empty.
     */
    private void handleVideoDownload(Intent intent) {
        int result = intent.getIntExtra("result", 0);
        String filePath = intent.getStringExtra("filepath");
        switch (result) {
            case 3: {
                if (!intent.getStringExtra("resourceId").isEmpty()) {
                    setDownloadStatus(intent.getStringExtra("resourceId"), false);
                } else {
                    adapter.notifyDataSetChanged();
                }
                break;
            }

            case 2: {
                adapter.notifyDataSetChanged();
                break;
            }
            case 1: {
                File video = new File(filePath);
                // A path ending in "12_34_567.mp4" gives the key "567", matching the id that
                // showDownloadConfirmationAlert put into the file name.
                downloadedVideoMap.put(video.getName().split("_")[2].replace(".mp4", ""), video.getName());
                adapter.setupDownloadList(downloadedVideoMap);
                break;
            }
            case 4:
                return;
        }
        // For every result except 4, including unlisted ones, a non-empty filepath extra also
        // clears the downloading state of the id parsed from the file name.
        if (filePath != null && !filePath.isEmpty()) {
            setDownloadStatus(new File(filePath).getName().split("_")[2].replace(".mp4", ""),
                    false);
        }
    }

    /**
     * "QA" items open PracticeActivity directly. Every other type opens as a web link, and only
     * while online. Both paths log the action through UserLogHelper first.
     */
    private void handleWebClicked(ChapterElementsModel chapterElementsModel) {
        if (chapterElementsModel.getResType().equalsIgnoreCase("QA")) {
            HashMap<String, String> actionData = new HashMap<>();
            actionData.put("id", chapterElementsModel.getId());
            actionData.put("resId", chapterElementsModel.getId());
            actionData.put("fromTab", "all");
            actionData.put("actionName", "learn");
            actionData.put("viewFrom", "");
            // The action is logged as "learn" before the practice screen opens.
            new UserLogHelper().logActions(actionData);
            Intent intent = new Intent(mContext, PracticeActivity.class);
            intent.putExtra("activityType", chapterElementsModel.getResName());
            intent.putExtra("bookId", chapterElementsModel.getBookId().toString());
            intent.putExtra("chapterid", chapterElementsModel.getTopicId());
            intent.putExtra("quizId", chapterElementsModel.getResLink());
            intent.putExtra("shopview", mShopView);
            intent.putExtra("quizType", "QA");
            intent.putExtra("resId", chapterElementsModel.getId());
            intent.putExtra("pageContext", "learn");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);
        } else {
            OfflineChecker offlineChecker = new OfflineChecker();
            HashMap<String, String> actionData = new HashMap<>();
            actionData.put("id", chapterElementsModel.getId());
            actionData.put("resId", chapterElementsModel.getId());
            actionData.put("fromTab", "all");
            actionData.put("actionName", "weblinks");
            actionData.put("viewFrom", "");
            // The action is logged as "weblinks" before the connectivity check, so it is logged
            // even when the link is not opened.
            new UserLogHelper().logActions(actionData);

            if (offlineChecker.isOnline(mContext)) {
                String resLink = chapterElementsModel.getResLink();
                Log.d(TAG, "Weblink: " + resLink);
                if (!resLink.contains("http") && !resLink.contains("https")) {
                    resLink = "http://" + resLink;
                }
                if (resLink.contains("http#")) resLink = resLink.replaceAll("http#", "http:");
                else if (resLink.contains("https#")) resLink = resLink.replaceAll("https#","https:");
                Intent intent = new Intent(mContext, WebLinkResourceWebView.class);
                intent.putExtra("resourceUrl_View", resLink);
                intent.putExtra("shopView", mShopView);
                intent.putExtra("intent", "webref");
                startActivity(intent);
            } else {
                customSnackbar.showWithAction("No network available.",
                        "OK",
                        -2,
                        () -> customSnackbar.dismiss());
            }
        }
    }

    /**
     * Treats null, "" and the text "null" in any letter case alike. "NULL" returns false and " x"
     * returns true.
     */
    private boolean isNotNullorEmpty(String test) {
        return (test != null && !test.isEmpty() && !test.equalsIgnoreCase("null"));
    }

    /**
     * Builds a new adapter over the given sections and ids and attaches it with a sticky-header
     * layout manager. It also syncs the download receivers: they are registered while any download
     * id is known and unregistered otherwise. Both download maps are handed to the new adapter, so
     * download badges survive a redraw. Any exception is only logged, which can leave the
     * RecyclerView showing the previous adapter.
     */
    private void makeHistoryView(List<String> resIds, List<PurchaseHistorySectionModel> historyItemModelList) {
        try {
            adapter = new ChapterAllElementsAdapterWA(mContext, resIds, usedResStr, "", this);
            // This reverses a copy of the list passed in, so the caller's list keeps its order.
            if (isAllTabHasRecentData) {
                historyItemModelList = new ArrayList<>(historyItemModelList);
                Collections.reverse(historyItemModelList);
            }

            adapter.setEntries(historyItemModelList);
            // downloadingVideoMap is null until ReadVideoData or setDownloadStatus creates it, and
            // null counts as no download.
            if (downloadingVideoMap != null && !downloadingVideoMap.isEmpty())
                registerDownloadReceivers();
            else
                unRegisterDownloadReceivers();

            adapter.setupDownloadList(downloadingVideoMap, downloadedVideoMap);
            StickyHeaderLayoutManager layoutManager = new StickyHeaderLayoutManager();
            newsFeedRecyclerView.setLayoutManager(layoutManager);
            newsFeedRecyclerView.setAdapter(adapter);
        } catch (Exception e) {
            Log.e(TAG, "makeHistoryView: ", e);
        }
    }

    /**
     * Listens on the local broadcast actions for download results and progress. Both receivers are
     * built in onViewCreated, so this must not run before that.
     */
    private void registerDownloadReceivers() {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(videoDownloadReceiver,
                new IntentFilter("video_download_service_receiver")
        );

        LocalBroadcastManager.getInstance(mContext).registerReceiver(videoDownloadProgressReceiver,
                new IntentFilter("video_download_progress"));
    }

    /**
     * Marks a resource as seen, once per id. With usedResStr ",12,34,", id 34 returns at once. Id
     * 56 turns it into ",12,34,56,", saves the id to the library prefs, refreshes all sections and
     * tells the host which type was clicked.
     */
    private void resourceUsed(String resId, String resType, int index, int type) {
        if (!usedResStr.contains("," + resId + ",")) usedResStr += (resId + ",");
        else return;
        Mellevo.getInstance().getLibraryDb().addSeenResource(resId);
        ((ChapterAllElementsAdapterWA) newsFeedRecyclerView.getAdapter()).notifyAllSectionsDataSetChanged();
        try {
            // The host callback is wrapped, so a failure there is only logged and the seen state
            // above is kept.
            mListener.onResourceClicked(resType, true);
        } catch (Exception e) {
            Log.e(TAG, "Failed updating resource seen status in UI: ", e);
        }
    }

    /**
     * Asks before cancelling a download. The buttons get their real listeners only after show(),
     * because getButton returns null until then. A listener set directly on the button also stops
     * the dialog from closing by itself, which is why each one calls dismiss. YES sends a cancel
     * action for the id to VideoDownloadService, clears the downloading state and deletes the
     * saved active record. NO only closes the dialog.
     */
    private void showCancelDownloadConfirmationAlert(ChapterElementsModel chapterElementsModel) {
        AlertDialog.Builder builder
                = new AlertDialog.Builder(
                mContext);

        builder.setTitle("Cancel Download?");
        builder.setMessage(chapterElementsModel.getResName() + ".\n"
                + "Video download will be cancelled.\n");
        builder.setPositiveButton("YES", null);
        builder.setNegativeButton("NO", null);
        AlertDialog dialog = builder.create();
        dialog.show();
        Button BtnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        BtnPositive.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        BtnPositive.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, VideoDownloadService.class);
            intent.putExtra("download_service_id", chapterElementsModel.getId());
            intent.setAction("cancel");
            mContext.startService(intent);
            setDownloadStatus(chapterElementsModel.getId(), false);
            WonderDataSource dataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");
            dataSource.openDatabase();
            dataSource.deleteGeneralData("videoDownloadActive");
            dataSource.closeDatabase();
            dialog.dismiss();
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * In shop view this only shows a snackbar. Otherwise it shows a dialog with the decoded
     * resource name. DOWNLOAD starts VideoDownloadService with the URL, the file name, the chapter
     * index and the model, saves the model as the active record, removes any paused record, shows
     * the started dialog and marks the id as downloading.
     */
    private void showDownloadConfirmationAlert(String url,
                                               ChapterElementsModel chapterElement) {
        if (!mShopView) {
            AlertDialog.Builder builder
                    = new AlertDialog.Builder(
                    mContext);

            builder.setTitle("Download Video?");
            try {
                // Names are URL-decoded in place on the shared model, once per model. Decoding
                // twice would turn a literal '%' or '+' into something else.
                if (decodedElements.add(chapterElement)) {
                    chapterElement.setTopicName(URLDecoder.decode(chapterElement.getTopicName(), "UTF-8"));
                    chapterElement.setResName(URLDecoder.decode(chapterElement.getResName(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "showDownloadConfirmationAlert: ", e);
            }
            builder.setMessage(chapterElement.getResName() + ".\n"
                    + "This video will be downloaded in your local storage.\n\n Downloaded data will be lost on logout");
            builder.setPositiveButton("DOWNLOAD", null);
            builder.setNegativeButton("CANCEL", null);
            AlertDialog dialog = builder.create();
            dialog.show();
            Button BtnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            BtnPositive.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            BtnPositive.setOnClickListener(view -> {
                OfflineChecker offlineChecker = new OfflineChecker();
                // Connectivity is checked again when DOWNLOAD is tapped, because the network can
                // drop while the dialog is open.
                if (offlineChecker.isOnline(mContext)) {
                    Intent intent = new Intent(mContext, VideoDownloadService.class);
                    intent.putExtra("urlpath", url);
                    chapterElement.setActiveDownloadLink(url);
                    // For book 12, topic 34 and id 567 the file name is "12_34_567".
                    // detectVideoData and handleVideoDownload read the id back from the third
                    // part.
                    String FileName = chapterElement.getBookId() + "_" +
                            chapterElement.getTopicId() + "_" + chapterElement.getId();
                    intent.putExtra("download_service_id", chapterElement.getId());
                    intent.putExtra("filename", FileName);
                    intent.putExtra("chapter_index", "" + selectedChapter);
                    intent.putExtra("chapter_element", chapterElement);
                    intent.putExtra("fromTab", "allTab");
                    // From Android O the service is started with startForegroundService. Earlier
                    // versions use startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mContext.startForegroundService(intent);
                    else mContext.startService(intent);
                    customSnackbar.show(
                            "Starting video download. Please Wait...",
                            0);

                    // The source tab and first-time flag go to the library prefs with the model,
                    // so the progress receiver can read them back while the download runs.
                    chapterElement.setDownloadingFromTab("all_tab");
                    Mellevo.getInstance().getLibraryDb().setDownloadVideoFirstTime(true);
                    Mellevo.getInstance().getLibraryDb().setDownloadVideoChapter(chapterElement);
                    WonderDataSource dataSource = new WonderDataSource(getActivity(),
                            "WonderLibraryUserDB");
                    Gson gson = new Gson();
                    dataSource.openDatabase();
                    // The thumbnail URL is built from resLink, which is used here as the video id,
                    // and it is saved with the record.
                    chapterElement.setVideoThumbnail("https://i.ytimg.com/vi/" + chapterElement.getResLink()
                            + "/hq720.jpg?" +
                            "sqp=-oaymwEZCOgCEMoBSFXyq4qpAwsIARUAAIhCGAFwAQ==&rs=AOn4CLBilBbDRvGZxa9XbFa4MHTPTUc-uA");
                    // Saving the active record and deleting the paused one lets
                    // detectDownloadingVideoData restore this state after the fragment is
                    // recreated.
                    dataSource.saveGeneralData("videoDownloadActive", gson.toJson(chapterElement));
                    dataSource.deleteGeneralData("videoDownloadPaused");
                    dataSource.closeDatabase();
                    showDownloadStartedDialog(chapterElement);
                    // setDownloadStatus registers the progress receivers and tells the host
                    // activity, so both the row and the activity show the download.
                    setDownloadStatus(chapterElement.getId(), true);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "FileName: " + FileName);
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video_download");
                    if (mFirebaseAnalytics != null)
                        mFirebaseAnalytics.logEvent("Video_Download_All", bundle);
                } else {
                    customSnackbar.showWithAction("No network available.",
                            "OK",
                            -1,
                            () -> customSnackbar.dismiss());
                }
                // The dialog closes whether or not the network was available.
                dialog.dismiss();
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> dialog.dismiss());
        } else {
            customSnackbar.showWithAction(getString(R.string.feature_only_for_books_in_library),
                    "OK",
                    -2,
                    () -> customSnackbar.dismiss());
        }
    }

    /**
     * Shows a dialog with a custom layout that neither back nor an outside touch can close, only
     * its two buttons. The first button opens the flavour's landing screen with the
     * navigate_to_downloads context. The second clears the first-time download flag in the library
     * prefs. In shop view a snackbar is shown instead.
     */
    private void showDownloadStartedDialog(ChapterElementsModel chapterElement) {
        if (!mShopView) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            AlertDialog alertDialog = builder.create();
            View downloadStartedLayout = this.getLayoutInflater().inflate(R.layout.download_started_layout, null, false);
            TextView body = downloadStartedLayout.findViewById(R.id.body);

            alertDialog.setView(downloadStartedLayout);
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();

            body.setText(String.format("Downloading %s.\n\nClick 'Downloads' option to check the progress.", chapterElement.getResName()));

            Button yesButton = downloadStartedLayout.findViewById(R.id.positiveBtn);
            Button cancelButton = downloadStartedLayout.findViewById(R.id.negativeBtn);

            yesButton.setOnClickListener(view -> {
                FlavorSettings settings = new FlavorSettings(mContext);
                Intent intent = new Intent(getActivity(), settings.getLandingScreenClass());
                intent.putExtra("context", "navigate_to_downloads");
                startActivity(intent);
                alertDialog.dismiss();
            });

            cancelButton.setOnClickListener(v1 -> {
                Mellevo.getInstance().getLibraryDb().setDownloadVideoFirstTime(false);
                alertDialog.dismiss();
            });
        } else {
            customSnackbar.showWithAction(getString(R.string.feature_only_for_books_in_library),
                    "OK",
                    -2,
                    () -> customSnackbar.dismiss());
        }
    }


    /**
     * Parses the date formats the server sends. Strings containing "UTC" are read as weekday,
     * month, day, time, zone and year, first with the long zone pattern and then with the short
     * one. All other strings are read as yyyy-MM-dd'T'HH:mm:ss followed by a literal Z. Null or
     * empty input returns the current local time. A string that fits none of the patterns throws
     * IllegalArgumentException to the caller.
     */
    private LocalDateTime stringToDate(String dateOfCreation) {
        LocalDateTime nextDate = LocalDateTime.now();
        if (dateOfCreation != null && !dateOfCreation.isEmpty()) {
            if (dateOfCreation.contains("UTC")) {
                try {
                    nextDate = LocalDateTime.parse(dateOfCreation, DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss zzz yyyy"));
                } catch (IllegalArgumentException ignored) {
                    nextDate = LocalDateTime.parse(dateOfCreation, DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss z yyyy"));
                }
            } else {
                nextDate = LocalDateTime.parse(dateOfCreation, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
            }
        }
        return nextDate;
    }

    /**
     * Unregisters both download receivers. An IllegalArgumentException is caught and only logged.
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
     * Shows the confirmation only when the id is in the downloading set. Other ids are ignored.
     */
    public void cancelDownload(ChapterElementsModel chapterElementsModel) {
        if (downloadingVideoMap.contains(chapterElementsModel.getId()))
            showCancelDownloadConfirmationAlert(chapterElementsModel);
    }

    /**
     * Called by the quality picker. When offline it shows a snackbar. When online it remembers the
     * element and asks the user to confirm.
     */
    public void downloadVideo(String url, ChapterElementsModel chapterElementsModel) {
        OfflineChecker offlineChecker = new OfflineChecker();
        if (offlineChecker.isOnline(mContext)) {
            downloadingChapterElementsModel = chapterElementsModel;
            showDownloadConfirmationAlert(url, chapterElementsModel);
        } else {
            customSnackbar.showWithAction("No network available.",
                    "OK",
                    -1,
                    () -> customSnackbar.dismiss());
        }
    }

    /**
     * index refers to the flat list built by setJsonData, not to a row inside a section.
     */
    public ChapterElementsModel getChapterElementModel(int index) {
        return chapterElementsModelList.get(index);
    }

    /**
     * Also returns true when there is no view yet, so a missing list reads the same as a busy one.
     */
    public boolean isRecyclerComputingOrScrolling() {
        return newsFeedRecyclerView == null ||
                (newsFeedRecyclerView.isComputingLayout() || newsFeedRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE);
    }

    /**
     * The host must implement OnFragmentInteractionListener, and any other host throws. With a
     * valid host, the context and listener are stored, the background scan of download state
     * starts, and server time is synced. The date checks in onItemClicked compare against that
     * server time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            mContext = context;
            new ReadVideoData().execute();
            ServerTimeManager.getInstance().syncServerTime();
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Without arguments, usedResStr stays null and mShopView stays false. newInstance always sets
     * both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            usedResStr = getArguments().getString(ARG_PARAM1);
            mShopView = getArguments().getBoolean(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notifi_feed, container, false);
        // Only the RecyclerView is looked up here. The spinner, menu and receivers are set up in
        // onViewCreated.
        newsFeedRecyclerView = view.findViewById(R.id.newsFeedRecyclerView);
        return view;
    }

    /**
     * Clears the listener and context and unregisters the download receivers.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mContext = null;
        unRegisterDownloadReceivers();
    }

    /**
     * Dispatches a row tap by resource type and by the label of the tapped action. Most branches
     * log an analytics event, open a screen or service, and call resourceUsed to mark the item as
     * seen. Types with no case, and actions with no match, do nothing.
     */
    public void onItemClicked(ChapterElementsModel chapterElementsModel, String action,
                              int index, int type) {
        // The switch compares resource types exactly, including letter case.
        switch (chapterElementsModel.getResType()) {
            case "Reference Videos":
                OfflineChecker offlineChecker = new OfflineChecker();
                String fileName = "";
                // A downloaded file takes priority over streaming. WATCH NOW with a local file
                // plays it offline, even with no network.
                if (downloadedVideoMap.containsKey(chapterElementsModel.getId())) {
                    fileName = downloadedVideoMap.get(chapterElementsModel.getId());
                }
                if (fileName != null && !fileName.isEmpty() && action.equalsIgnoreCase("WATCH NOW")) {
                    // Any running audio is stopped and the current track cleared before video
                    // starts.
                    stopAudio();
                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                    Intent intent = new Intent(mContext, CustomPlayerActivity.class);
                    intent.putExtra("videoUrl", "");
                    intent.putExtra("shopView", false);
                    intent.putExtra("intent", "videos");
                    intent.putExtra("resLink", "");
                    intent.putExtra("playOffline", true);
                    intent.putExtra("videoPath", fileName);
                    intent.putExtra("chapterDetail", chapterElementsModel);
                    startActivity(intent);
                    return;
                }
                // All streaming actions below need the network. When offline, a snackbar is shown.
                if (offlineChecker.isOnline(mContext)) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + chapterElementsModel.getBookId());
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + chapterElementsModel.getTopicId());
                    bundle.putString("RES_ID", "ResId: " + chapterElementsModel.getId());
                    if (mShopView) {
                        bundle.putString("FROM_SHOP", "From_Shop: true");
                    } else {
                        bundle.putString("FROM_SHOP", "From_Shop: false");
                    }
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_video");
                    FirebaseAnalytics.getInstance(mContext).logEvent("Book_Open_Video", bundle);
                    if (!action.isEmpty()) {
                        if (action.equalsIgnoreCase("LISTEN NOW")) {
                            if (chapterElementsModel.getVideoPlayer() != null
                                    && chapterElementsModel.getVideoPlayer()
                                    .equalsIgnoreCase("custom")) {
                                WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
                                // isPurchased starts true and becomes false when the book's offer
                                // price is null, empty, "null" or "0.0". It goes into the deep
                                // link as resPaid.
                                boolean isPurchased = true;
                                dataSource.openDatabase();
                                // The book is looked up first among library books, then among user
                                // books.
                                WonderBook wonderBook = dataSource.getBookById(chapterElementsModel.getBookId());
                                if (wonderBook != null) {
                                    if (wonderBook.getOfferPrice() == null ||
                                            wonderBook.getOfferPrice().isEmpty() || wonderBook.getOfferPrice().equalsIgnoreCase("null") ||
                                            wonderBook.getOfferPrice().equalsIgnoreCase("0.0")) {
                                        isPurchased = false;
                                    }
                                } else {
                                    wonderBook = dataSource.getUserBookById(chapterElementsModel.getBookId());
                                    if (wonderBook.getOfferPrice() == null ||
                                            wonderBook.getOfferPrice().isEmpty() || wonderBook.getOfferPrice().equalsIgnoreCase("null") ||
                                            wonderBook.getOfferPrice().equalsIgnoreCase("0.0")) {
                                        isPurchased = false;
                                    }
                                }
                                dataSource.closeDatabase();
                                String dateTime = "";
                                // Stored dates use '#' in place of ':', so it is swapped back
                                // before parsing.
                                if (chapterElementsModel.getTestStartDate() != null && !chapterElementsModel.getTestStartDate().isEmpty()
                                        && !chapterElementsModel.getTestStartDate().equalsIgnoreCase("null")) {
                                    dateTime = chapterElementsModel.getTestStartDate().replace("#", ":");
                                }
                                if (dateTime != null && !dateTime.isEmpty()) {

                                    LocalDateTime date = stringToDate(dateTime);
                                    // diff is the start time minus the server time, in
                                    // milliseconds. A start five minutes in the past gives
                                    // -300000, which is below 0, so playback is allowed.
                                    long diff = (date.toDateTime().getMillis() - ServerTimeManager.getInstance().getServerTime().toDateTime().getMillis());
                                    if (diff < 0) {
                                        // A one-element array lets the completion lambda store a
                                        // value, because locals captured by a lambda must be
                                        // effectively final.
                                        final String[] deeplinkDownloadTemp = new String[1];
                                        // Builds the long deep link from the host URL, the
                                        // resource_deep_link string and the element's ids, with
                                        // resType AUDIOLINK and fromScreen allTab.
                                        String audioLinkDeepLink = String.format(EndpointRegistry.hostUrlA +
                                                        mContext.getResources().getString(R.string.resource_deep_link) +
                                                        "bookId=%s&chapterId=%s&resId=%s&resType=%s&resPaid=%s&boughtBook=%s&chapterIndex=%s&fromAudio=true&fromScreen=%s&chapterName=%s&id=%s",
                                                chapterElementsModel.getBookId(), chapterElementsModel.getTopicId(), chapterElementsModel.getId(), "AUDIOLINK",
                                                isPurchased, false, String.valueOf(selectedChapter), "allTab", chapterElementsModel.getTopicName(), chapterElementsModel.getId());
                                        customSnackbar.showWithAction("Preparing Audio Channel",
                                                "OK",
                                                -2,
                                                () -> customSnackbar.dismiss());
                                        // Requests a short dynamic link. Only on success does the
                                        // audio service start, with the short link passed as
                                        // shareAudio. On failure the long link is kept in the
                                        // array and nothing plays.
                                        FirebaseDynamicLinks.getInstance().createDynamicLink()
                                                .setLink(Uri.parse(audioLinkDeepLink))
                                                .setDomainUriPrefix("https://links.example")
                                                .setAndroidParameters(
                                                        new DynamicLink.AndroidParameters.Builder("com.mellevo.winners")
                                                                .build())
                                                .setIosParameters(
                                                        new DynamicLink.IosParameters.Builder(getString(R.string.ios_package_name))
                                                                .setAppStoreId(getString(R.string.ios_app_store_id))
                                                                .build())
                                                .buildShortDynamicLink()
                                                .addOnCompleteListener(task -> {
                                                    if (task.isSuccessful()) {
                                                        deeplinkDownloadTemp[0] = task.getResult().getShortLink().toString();
                                                        Intent intent = new Intent(mContext, AudioPlayerService.class);
                                                        intent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + chapterElementsModel.getResLink());
                                                        intent.putExtra("shopView", mShopView);
                                                        intent.putExtra("intent", "videos");
                                                        intent.putExtra("resLink", chapterElementsModel.getResLink());
                                                        intent.putExtra("audioTitle", chapterElementsModel.getResName());
                                                        intent.putExtra("chapterDetail", chapterElementsModel);
                                                        intent.setAction("Start_Service");
                                                        intent.putExtra("shareAudio", task.getResult().getShortLink().toString());
                                                        resourceUsed(chapterElementsModel.getId(), chapterElementsModel.getResType(), index, type);
                                                        // Util.startForegroundService picks the right start
                                                        // call for the Android version. The host is then
                                                        // cast to BookContentActivity to report the audio
                                                        // state change.
                                                        Util.startForegroundService(mContext, intent);
                                                        ((BookContentActivity) mContext).onAudioStatusChanged();
                                                    } else {
                                                        deeplinkDownloadTemp[0] = audioLinkDeepLink;
                                                    }
                                                });
                                    } else {
                                        // A start time that has not been reached yet blocks
                                        // playback.
                                        customSnackbar.showWithAction("Video has not started",
                                                "OK",
                                                -2,
                                                () -> customSnackbar.dismiss());
                                    }
                                } else {
                                    // With no start date, the same audio path runs without any
                                    // time check.
                                    final String[] deeplinkDownloadTemp = new String[1];
                                    String audioLinkDeepLink = String.format(EndpointRegistry.hostUrlA +
                                                    mContext.getResources().getString(R.string.resource_deep_link) +
                                                    "bookId=%s&chapterId=%s&resId=%s&resType=%s&resPaid=%s&boughtBook=%s&chapterIndex=%s&fromAudio=true&fromScreen=%s&chapterName=%s&id=%s",
                                            chapterElementsModel.getBookId(), chapterElementsModel.getTopicId(), chapterElementsModel.getId(), "AUDIOLINK",
                                            isPurchased, false, String.valueOf(selectedChapter), "allTab", chapterElementsModel.getTopicName(), chapterElementsModel.getId());
                                    customSnackbar.showWithAction("Preparing Audio Channel",
                                            "OK",
                                            -2,
                                            () -> customSnackbar.dismiss());
                                    FirebaseDynamicLinks.getInstance().createDynamicLink()
                                            .setLink(Uri.parse(audioLinkDeepLink))
                                            .setDomainUriPrefix("https://links.example")
                                            .setAndroidParameters(
                                                    new DynamicLink.AndroidParameters.Builder("com.mellevo.winners")
                                                            .build())
                                            .setIosParameters(
                                                    new DynamicLink.IosParameters.Builder(getString(R.string.ios_package_name))
                                                            .setAppStoreId(getString(R.string.ios_app_store_id))
                                                            .build())
                                            .buildShortDynamicLink()
                                            .addOnCompleteListener(task -> {
                                                if (task.isSuccessful()) {
                                                    deeplinkDownloadTemp[0] = task.getResult().getShortLink().toString();
                                                    Intent intent = new Intent(mContext, AudioPlayerService.class);
                                                    intent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + chapterElementsModel.getResLink());
                                                    intent.putExtra("shopView", mShopView);
                                                    intent.putExtra("intent", "videos");
                                                    intent.putExtra("resLink", chapterElementsModel.getResLink());
                                                    intent.putExtra("audioTitle", chapterElementsModel.getResName());
                                                    intent.putExtra("chapterDetail", chapterElementsModel);
                                                    intent.setAction("Start_Service");
                                                    intent.putExtra("shareAudio", task.getResult().getShortLink().toString());
                                                    Util.startForegroundService(mContext, intent);
                                                    resourceUsed(chapterElementsModel.getId(), chapterElementsModel.getResType(), index, type);
                                                    ((BookContentActivity) mContext).onAudioStatusChanged();
                                                } else {
                                                    deeplinkDownloadTemp[0] = audioLinkDeepLink;
                                                }
                                            });
                                }
                            }
                        } else if (action.equalsIgnoreCase("Stop Audio")) {
                            // The current track is cleared first, and stopAudio then stops the
                            // service only if a player is active.
                            Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                            stopAudio();
                        } else if (action.equalsIgnoreCase("WATCH NOW")) {
                            // Items using the custom player open CustomMediaPlayer, gated by the
                            // start date in the same way as audio. All other items try an external
                            // app for the watch URL.
                            if (chapterElementsModel.getVideoPlayer() != null
                                    && chapterElementsModel.getVideoPlayer()
                                    .equalsIgnoreCase("custom")) {
                                // As in the audio path, a null test start date is treated as
                                // empty here.
                                String dateTime = chapterElementsModel.getTestStartDate() != null
                                        ? chapterElementsModel.getTestStartDate().replace("#", ":") : "";
                                if (dateTime != null && !dateTime.isEmpty()) {
                                    LocalDateTime date = stringToDate(dateTime);
                                    // Same sign rule as the audio path: a negative diff means the
                                    // start time has passed.
                                    long diff = (date.toDateTime().getMillis() - ServerTimeManager.getInstance().getServerTime().toDateTime().getMillis());
                                    if (diff < 0) {
                                        Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                                        stopAudio();
                                        Intent intent = new Intent(mContext, CustomMediaPlayer.class);
                                        intent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + chapterElementsModel.getResLink());
                                        intent.putExtra("shopView", mShopView);
                                        intent.putExtra("intent", "videos");
                                        intent.putExtra("resLink", chapterElementsModel.getResLink());
                                        intent.putExtra("chapterDetail", chapterElementsModel);
                                        startActivity(intent);
                                        resourceUsed(chapterElementsModel.getId(), chapterElementsModel.getResType(), index, type);
                                    } else {
                                        customSnackbar.showWithAction("Video has not started",
                                                "OK",
                                                -2,
                                                () -> customSnackbar.dismiss());
                                    }
                                } else {
                                    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                                    stopAudio();
                                    Intent intent = new Intent(mContext, CustomMediaPlayer.class);
                                    intent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + chapterElementsModel.getResLink());
                                    intent.putExtra("shopView", mShopView);
                                    intent.putExtra("intent", "videos");
                                    intent.putExtra("resLink", chapterElementsModel.getResLink());
                                    intent.putExtra("chapterDetail", chapterElementsModel);
                                    startActivity(intent);
                                    resourceUsed(chapterElementsModel.getId(), chapterElementsModel.getResType(), index, type);
                                }
                            } else {
                                Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                                stopAudio();
                                // ACTION_VIEW on the watch URL lets an installed app handle it. If
                                // no app can, ActivityNotFoundException falls back to the in-app
                                // web view. Both paths mark the item as seen.
                                Intent appIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://www.youtube.com/watch?v=" + chapterElementsModel.getResLink()));
                                try {
                                    startActivity(appIntent);
                                    resourceUsed(chapterElementsModel.getId(), chapterElementsModel.getResType(), index, type);
                                } catch (ActivityNotFoundException ex) {
                                    Intent webIntent = new Intent(mContext, WebLinkResourceWebView.class);
                                    webIntent.putExtra("resourceUrl_View", "http://www" +
                                            ".youtube.com/watch?v=" + chapterElementsModel.getResLink());
                                    webIntent.putExtra("shopView", mShopView);
                                    webIntent.putExtra("intent", "videos");
                                    startActivity(webIntent);
                                    resourceUsed(chapterElementsModel.getId(), chapterElementsModel.getResType(), index, type);
                                }
                            }
                        }
                    }
                } else {
                    customSnackbar.showWithAction("No network available.",
                            "OK",
                            -2,
                            () -> customSnackbar.dismiss());
                }
                break;

            // Web links are logged, opened through handleWebClicked and then marked as seen.
            case "Reference Web Links":
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + chapterElementsModel.getBookId());
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + chapterElementsModel.getTopicId());
                bundle.putString("RES_ID", "ResId: " + chapterElementsModel.getId());
                if (mShopView) {
                    bundle.putString("FROM_SHOP", "From_Shop: true");
                } else {
                    bundle.putString("FROM_SHOP", "From_Shop: false");
                }
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_solution");
                FirebaseAnalytics.getInstance(mContext).logEvent("Book_Open_Solution", bundle);
                handleWebClicked(chapterElementsModel);
                resourceUsed(chapterElementsModel.getId(), chapterElementsModel.getResType(), index, type);
                break;

            case "Multiple Choice Questions":
                // Quiz actions are matched exactly, including letter case, unlike the video
                // actions, which ignore case.
                if (!action.isEmpty()) {
                    switch (action) {
                        case "PRACTICE NOW":
                        case "RE-ATTEMPT":
                        case "TAKE TEST":
                            Bundle bundle1 = new Bundle();
                            bundle1.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + chapterElementsModel.getBookId());
                            bundle1.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + chapterElementsModel.getTopicId());
                            bundle1.putString("QUIZ_ID", "QuizId: " + chapterElementsModel.getId());
                            if (mShopView) {
                                bundle1.putString("FROM_SHOP", "From_Shop: true");
                            } else {
                                bundle1.putString("FROM_SHOP", "From_Shop: false");
                            }
                            bundle1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_practice");
                            FirebaseAnalytics.getInstance(mContext).logEvent("Book_Open_Practice", bundle1);
                            // The availability window applies only when a start date is set. The
                            // end date is then read with the same '#'-to-':' swap. Server time
                            // before the start blocks with one message, and after the end with
                            // another; a time equal to either bound passes. A passing test goes to
                            // the host's checkType, which receives isNotNullorEmpty of the start
                            // date as a flag. topicId must parse as an int.
                            String testStartDate = "";
                            if (chapterElementsModel.getTestStartDate() != null) {
                                testStartDate = chapterElementsModel.getTestStartDate().replace("#", ":");
                            }
                            if (!testStartDate.isEmpty()) {
                                String dateTime = chapterElementsModel.getTestEndDate().replace("#", ":");
                                LocalDateTime startDate = stringToDate(testStartDate);
                                LocalDateTime endDate = stringToDate(dateTime);
                                if (ServerTimeManager.getInstance()
                                        .getServerTime()
                                        .isBefore(startDate)) {
                                    customSnackbar.showWithAction("Cannot start test before time.",
                                            "OK",
                                            -2,
                                            () -> customSnackbar.dismiss());
                                    return;
                                } else if (ServerTimeManager.getInstance()
                                        .getServerTime()
                                        .isAfter(endDate)) {
                                    customSnackbar.showWithAction("This test has expired",
                                            "OK",
                                            -2,
                                            () -> customSnackbar.dismiss());
                                    return;
                                }
                            }
                            ((BookContentActivity) mContext)
                                    .checkType(
                                            chapterElementsModel.getResType(),
                                            chapterElementsModel.getResLink(),
                                            chapterElementsModel.getBookId(),
                                            Integer.parseInt(chapterElementsModel.getTopicId()),
                                            chapterElementsModel.getId(),
                                            mShopView,
                                            isNotNullorEmpty(chapterElementsModel.getTestStartDate()),
                                            false,
                                            true
                                    );
                            break;

                        // Learn mode opens through the host activity and marks the quiz as seen.
                        case "LEARN":
                            Bundle bundle2 = new Bundle();
                            bundle2.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + chapterElementsModel.getBookId());
                            bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + chapterElementsModel.getTopicId());
                            bundle2.putString("QUIZ_ID", "QuizId: " + chapterElementsModel.getId());
                            if (mShopView) {
                                bundle2.putString("FROM_SHOP", "From_Shop: true");
                            } else {
                                bundle2.putString("FROM_SHOP", "From_Shop: false");
                            }
                            bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_learn");
                            FirebaseAnalytics.getInstance(mContext).logEvent("Book_Open_Learn", bundle2);
                            ((BookContentActivity) mContext).openLearn(chapterElementsModel, true);
                            resourceUsed(chapterElementsModel.getId(), chapterElementsModel.getResType(), index, type);
                            break;

                        // Logs the rank action and opens RankActivity with testSeriesBook set. The
                        // quiz is marked as seen.
                        case "SHOW RANK":
                            Bundle bundle3 = new Bundle();
                            bundle3.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + chapterElementsModel.getBookId());
                            bundle3.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + chapterElementsModel.getTopicId());
                            bundle3.putString("QUIZ_ID", "QuizId: " + chapterElementsModel.getId());
                            if (mShopView) {
                                bundle3.putString("FROM_SHOP", "From_Shop: true");
                            } else {
                                bundle3.putString("FROM_SHOP", "From_Shop: false");
                            }
                            bundle3.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_show_rank");
                            FirebaseAnalytics.getInstance(mContext).logEvent("Book_Open_Show_Rank", bundle3);
                            HashMap<String, String> actionData = new HashMap<>();
                            actionData.put("id", chapterElementsModel.getId());
                            actionData.put("resId", chapterElementsModel.getId());
                            actionData.put("fromTab", "all");
                            actionData.put("actionName", "rank");
                            actionData.put("viewFrom", "");
                            new UserLogHelper().logActions(actionData);
                            Intent intent = new Intent(mContext, RankActivity.class);
                            intent.putExtra("bookId", chapterElementsModel.getBookId());
                            intent.putExtra("testSeriesBook", true);
                            intent.putExtra("resId", chapterElementsModel.getId());
                            mContext.startActivity(intent);
                            resourceUsed(chapterElementsModel.getId(), chapterElementsModel.getResType(), index, type);
                            break;
                    }
                }
                break;

            // Notes go to the host's startReading and are not marked as seen here.
            case "Notes":
                Bundle bundle4 = new Bundle();
                bundle4.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + chapterElementsModel.getBookId());
                bundle4.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + chapterElementsModel.getTopicId());
                bundle4.putString("RES_ID", "ResId: " + chapterElementsModel.getId());
                if (mShopView) {
                    bundle4.putString("FROM_SHOP", "From_Shop: true");
                } else {
                    bundle4.putString("FROM_SHOP", "From_Shop: false");
                }
                bundle4.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_read");
                FirebaseAnalytics.getInstance(mContext).logEvent("Book_Open_Read_All_Tab", bundle4);
                mListener.startReading(chapterElementsModel);
                break;

            // Opens PracticeActivity with the same extras as the QA path of handleWebClicked, but
            // logs the action as "practice".
            case "QA":
                Bundle bundle5 = new Bundle();
                bundle5.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + chapterElementsModel.getBookId());
                bundle5.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + chapterElementsModel.getTopicId());
                bundle5.putString("QA_ID", "QuizId: " + chapterElementsModel.getId());
                if (mShopView) {
                    bundle5.putString("FROM_SHOP", "From_Shop: true");
                } else {
                    bundle5.putString("FROM_SHOP", "From_Shop: false");
                }
                bundle5.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_qa");
                FirebaseAnalytics.getInstance(mContext).logEvent("Book_Open_QA", bundle5);
                HashMap<String, String> actionData = new HashMap<>();
                actionData.put("id", chapterElementsModel.getId());
                actionData.put("resId", chapterElementsModel.getId());
                actionData.put("fromTab", "all");
                actionData.put("actionName", "practice");
                actionData.put("viewFrom", "");
                new UserLogHelper().logActions(actionData);
                Intent intent = new Intent(mContext, PracticeActivity.class);
                intent.putExtra("activityType", chapterElementsModel.getResName());
                intent.putExtra("bookId", chapterElementsModel.getBookId());
                intent.putExtra("chapterid", chapterElementsModel.getTopicId());
                intent.putExtra("quizId", chapterElementsModel.getResLink());
                intent.putExtra("shopview", mShopView);
                intent.putExtra("quizType", "QA");
                intent.putExtra("resId", chapterElementsModel.getId());
                intent.putExtra("pageContext", "learn");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(intent);
                resourceUsed(chapterElementsModel.getId(), chapterElementsModel.getResType(), index, type);
                break;

            // Logs a revision action and opens RevisionActivity with the quiz, chapter and
            // syllabus details. The item is then marked as seen.
            case "KeyValues":
                Bundle bundle6 = new Bundle();
                bundle6.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + chapterElementsModel.getBookId());
                bundle6.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: " + chapterElementsModel.getTopicId());
                bundle6.putString("REVISION_ID", "RevisionId: " + chapterElementsModel.getId());
                if (mShopView) {
                    bundle6.putString("FROM_SHOP", "From_Shop: true");
                } else {
                    bundle6.putString("FROM_SHOP", "From_Shop: false");
                }
                bundle6.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_revision");
                FirebaseAnalytics.getInstance(mContext).logEvent("Book_Open_Revision", bundle6);
                HashMap<String, String> actiondata = new HashMap<>();
                actiondata.put("id", chapterElementsModel.getId());
                actiondata.put("resId", chapterElementsModel.getId());
                actiondata.put("fromTab", "all");
                actiondata.put("actionName", "revision");
                actiondata.put("viewFrom", "");
                new UserLogHelper().logActions(actiondata);
                Intent intentRev = new Intent(mContext, RevisionActivity.class);
                intentRev.putExtra("quizId", chapterElementsModel.getId());
                intentRev.putExtra("type", chapterElementsModel.getResType());
                intentRev.putExtra("title", chapterElementsModel.getResName());
                intentRev.putExtra("chapterName", chapterElementsModel.getTopicName());
                intentRev.putExtra("resId", chapterElementsModel.getId());
                intentRev.putExtra("syllabus", chapterElementsModel.getSyllabus());
                intentRev.putExtra("chapterId", chapterElementsModel.getTopicId());
                startActivity(intentRev);
                resourceUsed(chapterElementsModel.getId(), chapterElementsModel.getResType(), index, type);
                break;

            // These types exist only on the MORE rows that setJsonData adds. They are passed to
            // the host.
            case "Show Solutions":
            case "Show previous year paper":
            case "Show Work Sheet":
            case "Show Related Videos":
                mListener.onMoreResourceClicked(chapterElementsModel);
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver instance is made on each resume, so onPause unregisters exactly the
        // instance registered here.
        IntentFilter filter = new IntentFilter();
        filter.addAction("AUDIO_ERROR");
        audioBroadcastReceiver = new AudioPlayerBroadcastReceiver();
        // Registered on every resume and unregistered in onPause.
        mContext.registerReceiver(audioBroadcastReceiver, filter);
        try {
            // Refreshes the rows so that audio and download state changed while paused is shown.
            // Failures are only logged.
            if (adapter != null)
            adapter.notifyDataSetChanged();
        }catch (Exception e){
            Log.e("AllElementFragment","Exception",e);
        }
    }

    /**
     * Unregisters the receiver from onResume and sets it to null, so a second onPause does
     * nothing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioBroadcastReceiver != null) {
            mContext.unregisterReceiver(audioBroadcastReceiver);
            audioBroadcastReceiver = null;
        }
    }

    /**
     * Uses mContext from onAttach. Creates the filter map, label list and resIds that setJsonData
     * depends on, and seeds the filter with "All". Hides the add menu when adding resources is not
     * allowed. Builds the spinner, the floating buttons and both download receivers, which
     * registerDownloadReceivers needs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        allResourceAddMenu = view.findViewById(R.id.allResourceAddMenu);
        filterScetionMap = new HashMap<>();
        availableSectionList = new ArrayList<>();
        resIds = new ArrayList<>();
        filterScetionMap.put("All", "All");
        selectedFilter = "All";
        if (!mContext.getResources().getBoolean(R.bool.allow_adding_resources)) {
            allResourceAddMenu.setVisibility(View.GONE);
        }
        showUserResources = mContext.getResources().getBoolean(R.bool.show_user_resources_in_all_tab);

        FloatingActionButton addNotesBtn, addRevisionBtn, addVideoBtn, addSolutionsBtn;

        addNotesBtn = view.findViewById(R.id.addNewVideoBtn);
        addRevisionBtn = view.findViewById(R.id.addRelatedVideoBtn);
        addVideoBtn = view.findViewById(R.id.addRelatedReferenceBtn);
        addSolutionsBtn = view.findViewById(R.id.addRevisionBtn);
        sectionSpinner = view.findViewById(R.id.sectionSpinner);
        // The drop-down highlights the row at SectionselectedItem.
        selectiondataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, availableSectionList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // convertView is ignored, so each drop-down row is inflated fresh and a background
                // set here never carries over to a reused view.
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
        // The selection listener is attached in a posted runnable, so it is set only after the
        // work already queued on the view has run.
        sectionSpinner.post(() -> {
            sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The filter runs before SectionselectedItem is updated. The highlight uses
                    // the new position the next time the drop-down opens.
                    selectedFilter = availableSectionList.get(position);
                    filterElementList(selectedFilter);
                    SectionselectedItem = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        });
        historySectionFilteredList = new ArrayList<>();
        allResourceAddMenu.setOnMenuButtonClickListener(v -> mListener.onAllElementFabMenuClicked(allResourceAddMenu));
        allResourceAddMenu.setClosedOnTouchOutside(true);

        // All four add buttons share one listener. It passes the tapped button's view id to the
        // host and closes the menu with animation.
        View.OnClickListener menuOnClickListener = v -> {
            mListener.onAllElementFabClicked(v.getId());
            allResourceAddMenu.close(true);
        };

        addNotesBtn.setOnClickListener(menuOnClickListener);
        addVideoBtn.setOnClickListener(menuOnClickListener);
        addSolutionsBtn.setOnClickListener(menuOnClickListener);
        addRevisionBtn.setOnClickListener(menuOnClickListener);

        videoDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleVideoDownload(intent);
            }
        };

        // Forwards the resourceId, percentage and progress text to the adapter. If that throws, it
        // retries with 0 and empty text. Nothing happens before an adapter exists.
        videoDownloadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("current_percentage", 0) > 0) {
                    final ChapterElementsModel element = Mellevo.getInstance().getLibraryDb().getDownloadVideoChapter();
                    if (Mellevo.getInstance().getLibraryDb().isDownloadVideoFirstTime()) {
                        element.getDownloadingFromTab().equalsIgnoreCase("all_tab");
                    }
                }
                if (adapter != null) {
                    try {
                        adapter.updateDownloadingStatus(intent.getStringExtra("resourceId"),
                                intent.getIntExtra("current_percentage", 0),
                                intent.getStringExtra("current_progress_text"));
                    } catch (Exception e) {
                        adapter.updateDownloadingStatus(intent.getStringExtra("resourceId"),
                                0,
                                "");
                    }
                }
            }
        };
    }

    /**
     * Acts only for a known downloading id and only while online; offline it does nothing. It
     * sends a pause action to the service and shows the row as not downloading. The id stays in
     * downloadingVideoMap, so cancelDownload still accepts it.
     */
    public void pauseDownload(ChapterElementsModel chapterElementsModel) {
        if (downloadingVideoMap.contains(chapterElementsModel.getId())) {
            OfflineChecker offlineChecker = new OfflineChecker();
            if (offlineChecker.isOnline(mContext)) {
                Intent intent = new Intent(mContext, VideoDownloadService.class);
                intent.putExtra("download_service_id", chapterElementsModel.getId());
                intent.setAction("pause");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mContext.startForegroundService(intent);
                else mContext.startService(intent);
                adapter.setDownloadingStatus(chapterElementsModel.getId(), false);
                customSnackbar.show("Video download has been paused...", 0);
            }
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
     * Redraws the current adapter, if there is one, without rebuilding the sections.
     */
    public void refreshList() {
        if (newsFeedRecyclerView.getAdapter() != null)
            newsFeedRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Reloads the seen-ids string from the library prefs. It is passed to the adapter only when it
     * differs and the adapter is the sectioned one.
     */
    public void refreshUsedRes() {
        PublishSharedPrefs libraryDb = Mellevo.getInstance().getLibraryDb();
        if (!usedResStr.equalsIgnoreCase(libraryDb.getSeenResources())) {
            usedResStr = libraryDb.getSeenResources();
            if (newsFeedRecyclerView.getAdapter() != null && newsFeedRecyclerView.getAdapter() instanceof ChapterAllElementsAdapterWA)
                ((ChapterAllElementsAdapterWA) newsFeedRecyclerView.getAdapter()).updateUsedResStr(usedResStr);
        }
    }

    /**
     * Resumes this element's paused download with the link kept for it when it was paused, and
     * records it as the active download again.
     */
    public void resumeVideoDownload(ChapterElementsModel chapterElementsModel) {
        // The URL comes from the paused-link map in the library prefs, keyed by resource id.
        Intent intent = new Intent(mContext, VideoDownloadService.class);
        intent.putExtra("urlpath", Mellevo.getInstance().getLibraryDb().getVideoDownloadPausedLinkMap().get(chapterElementsModel.getId()));
        intent.putExtra("download_service_id", chapterElementsModel.getId());
        intent.putExtra("filename", chapterElementsModel.getBookId() + "_" +
                chapterElementsModel.getTopicId() + "_" + chapterElementsModel.getId());
        intent.putExtra("chapter_index", "" + selectedChapter);
        intent.putExtra("chapter_element", chapterElementsModel);
        intent.putExtra("fromTab", "allTab");
        // The extras match a fresh start in showDownloadConfirmationAlert, except for
        // resume_status.
        intent.putExtra("resume_status", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mContext.startForegroundService(intent);
        else mContext.startService(intent);
        // isVideoPaused is cleared right away, without waiting for the service to report.
        isVideoPaused = false;
        customSnackbar.show("Resuming video download. Please Wait...", 0);
        chapterElementsModel.setDownloadingFromTab("all_tab");
        Mellevo.getInstance().getLibraryDb().setDownloadVideoFirstTime(true);
        Mellevo.getInstance().getLibraryDb().setDownloadVideoChapter(chapterElementsModel);
        WonderDataSource dataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");
        dataSource.openDatabase();
        // Saving the active record and removing the paused one matches a fresh start, so
        // detectDownloadingVideoData sees this download as active.
        dataSource.saveGeneralData("videoDownloadActive", new Gson().toJson(chapterElementsModel));
        dataSource.deleteGeneralData("videoDownloadPaused");
        dataSource.closeDatabase();
        showDownloadStartedDialog(chapterElementsModel);
        setDownloadStatus(chapterElementsModel.getId(), true);
    }


    /**
     * Most messages in this fragment go through this snackbar, so it must be set before any of
     * them is shown.
     */
    public void setCustomSnackbar(CustomSnackBar customSnackbar) {
        this.customSnackbar = customSnackbar;
    }

    /**
     * Keeps downloadingVideoMap, the receivers and the adapter in step. Setting true for a new id
     * adds it, registers the receivers and tells a BookContentActivity host. Setting true for a
     * known id only updates the adapter. Setting false removes the id and unregisters both
     * receivers, whatever else the set still holds.
     */
    public void setDownloadStatus(String id, boolean status) {
        if (status) {
            if (downloadingVideoMap == null) downloadingVideoMap = new HashSet<>();
            if (!downloadingVideoMap.contains(id)) {
                downloadingVideoMap.add(id);
                registerDownloadReceivers();
                if (mContext instanceof BookContentActivity)
                    ((BookContentActivity) mContext).setDownloadStatus(id, true);
            }
        } else {
            downloadingVideoMap.remove(id);
            unRegisterDownloadReceivers();
        }
        // The adapter must already exist, so this runs only after makeHistoryView.
        adapter.setDownloadingStatus(id, status);
    }

    /**
     * The row's download icon: the qualities to download this video in; the chosen one goes to
     * downloadVideo.
     */
    public void showAvailableDownloadOptions(View view, ChapterElementsModel chapterElementsModel) {
        DownloadVideoBSFragment downloadVideoBSFragment = DownloadVideoBSFragment.newInstance(chapterElementsModel);
        // Closes the bottom sheet once a quality has been chosen and passed on.
        downloadVideoBSFragment.setOnDownloadClickListener((url, model) -> {
            downloadVideo(url, model);
            downloadVideoBSFragment.dismiss();
        });
        downloadVideoBSFragment.show(getChildFragmentManager(), "DownloadVideoBSFragment");
    }

    /**
     * Parses the server results for one chapter and rebuilds every list behind the view. Elements
     * are skipped when deleted, when user-created and user resources are hidden, or when their id
     * has already appeared. Each kept element goes into the flat list and resIds, adds its type's
     * label to the filter map, and is sorted into RECENT or EARLIER by its creation date. The
     * sections, plus an optional MORE section, then go to makeHistoryView.
     */
    public void setJsonData(JSONObject jsonObject, WonderBookChapter wonderBookChapter,
                            boolean isTestSeriesBook, int selectedChapter) {
        // Returns without changes when the fragment has no context or is no longer added.
        if (mContext == null || isDetached() || !isAdded()) {
            return;
        }
        this.selectedChapter = selectedChapter;
        JSONArray jsonArray = jsonObject.optJSONArray("results");
        chapterElementsModelList = new ArrayList<>();
        // Lists from the previous chapter are cleared before parsing. A missing "results" array
        // therefore leaves empty lists and no redraw.
        if (resIds != null && resIds.size() > 0) {
            resIds.clear();
        }
        if (availableSectionList != null && availableSectionList.size() > 0) {
            availableSectionList.clear();
        }
        if (historySectionFilteredList != null && historySectionFilteredList.size() > 0) {
            historySectionFilteredList.clear();
        }
        boolean showUserResources = mContext.getResources().getBoolean(R.bool.show_user_resources_in_all_tab);

        if (jsonArray == null) {
            return;
        }
        Map<String, List<ChapterElementsModel>> resDate = new HashMap<>();
        SimpleDateFormat incomingDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat purchaseDateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        Type listType = new TypeToken<List<ChapterElementsModel>>() {
        }.getType();
        // Gson's TypeToken keeps the generic element type, so the array parses straight into a
        // list of models.
        List<ChapterElementsModel> elementsModelList = BookResponseParser.fromJson(jsonArray.toString(), listType);
        for (int index = 0; index < elementsModelList.size(); index++) {
            try {
                ChapterElementsModel chapterElementsModel = elementsModelList.get(index);
                if (chapterElementsModel.getResType().equalsIgnoreCase("DeletedKeyValues"))
                    continue;

                if (!showUserResources && (chapterElementsModel.getSharing() != null &&
                        chapterElementsModel.getSharing().equalsIgnoreCase("createdbyuser")))
                    continue;

                // An id that appears twice keeps its first occurrence only.
                if (resIds.contains(chapterElementsModel.getId())) {
                    continue;
                }
                chapterElementsModelList.add(chapterElementsModel);
                if (resIds != null) {
                    resIds.add(chapterElementsModel.getId());
                }
                // formatDate is expected to return a date part and a time part separated by a
                // space, with the date part in dd-MMM-yyyy form.
                String parsedDate = WsUtils.formatDate(chapterElementsModel.getDateCreated());
                // filteration
                if (!filterScetionMap.containsKey(chapterElementsModel.getResType())) {
                    // Labels replace raw type names for the spinner. A type with no case adds no
                    // label, so it can be shown only under "All".
                    switch (chapterElementsModel.getResType()) {
                        case "Reference Web Links":
                            filterScetionMap.put("WebLink and PDF", chapterElementsModel.getResType());
                            break;
                        case "QA":
                            filterScetionMap.put("QA", chapterElementsModel.getResType());
                            break;
                        case "Multiple Choice Questions":
                            filterScetionMap.put("Test Series", chapterElementsModel.getResType());
                            break;
                        case "Notes":
                            filterScetionMap.put("Notes", chapterElementsModel.getResType());
                            break;
                        case "Reference Videos":
                            filterScetionMap.put("Videos", chapterElementsModel.getResType());
                            break;
                        case "KeyValues":
                            filterScetionMap.put("Self Revision", chapterElementsModel.getResType());
                            break;
                        case "Flash cards":
                            filterScetionMap.put("Flash Cards", chapterElementsModel.getResType());
                            break;
                    }
                }

                String purchaseDate;
                // The date part parses to midnight of that day, and LocalDate.now().toDate() gives
                // today's midnight, so they are equal only for items created today. A
                // ParseException here skips only the bucketing: the element has already been added
                // to the flat list and resIds.
                if (new SimpleDateFormat("dd-MMM-yyyy").parse(parsedDate.split(" ")[0]).compareTo(LocalDate.now().toDate()) == 0) {
                    purchaseDate = "RECENT";
                    isAllTabHasRecentData = true;
                } else {
                    purchaseDate = "EARLIER";
                }
                // The display date and time are the two space-separated parts of the formatted
                // date.
                chapterElementsModel.setDisplayTime(parsedDate.split(" ")[1]);
                chapterElementsModel.setDisplayDate(parsedDate.split(" ")[0]);
                if (resDate.containsKey(purchaseDate)) {
                    List<ChapterElementsModel> tempElementList = resDate.get(purchaseDate);
                    tempElementList.add(chapterElementsModel);
                    resDate.put(purchaseDate, tempElementList);
                } else {
                    List<ChapterElementsModel> tempElementList = new ArrayList<>();
                    tempElementList.add(chapterElementsModel);
                    resDate.put(purchaseDate, tempElementList);
                }
            } catch (ParseException p) {
                Log.e(TAG, p.getMessage());
            }
        }
        // Labels are sorted alphabetically and the spinner is told its list changed.
        availableSectionList.addAll(filterScetionMap.keySet());
        Collections.sort(availableSectionList);
        selectiondataAdapter.notifyDataSetChanged();
        historySectionModelList = new LinkedList<>();
        // Section order follows the HashMap's key order, and makeHistoryView reverses it when
        // there is recent data.
        for (String date : resDate.keySet()) {
            PurchaseHistorySectionModel historySectionModel = new PurchaseHistorySectionModel();
            historySectionModel.setPurchasedDate(date);
            List<ChapterElementsModel> tempElementList = resDate.get(date);
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat format2 = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
            // Sorts each section newest first by comparing date2 with date1. Dates containing
            // "UTC" use the long form and all others use yyyy-MM-dd HH:mm:ss, after '#' is swapped
            // back to ':'. A pair that fails to parse compares as equal.
            Collections.sort(tempElementList, (obj1, obj2) -> {
                try {
                    // ## Parsing the date
                    String IncomingDate1 = obj1.getDateCreated().replace("#", ":");
                    String IncomingDate2 = obj2.getDateCreated().replace("#", ":");
                    Date date1 = IncomingDate1.contains("UTC") ? format2.parse(IncomingDate1) : format1.parse(IncomingDate1);
                    Date date2 = IncomingDate2.contains("UTC") ? format2.parse(IncomingDate2) : format1.parse(IncomingDate2);

                    // ## Comparing dates
                    return date2.compareTo(date1);
                } catch (ParseException e) {
                    Log.e(TAG, e.getMessage());
                }
                return 0;
            });
            resDate.put(date, tempElementList);
            historySectionModel.setChapterElementsModels(resDate.get(date));
            historySectionModelList.add(historySectionModel);
        }

        // The MORE section is added last. Its rows are placeholder models whose types are handled
        // by the last case of onItemClicked. The video-only flag limits it to the related-videos
        // row.
        if (mContext != null && mContext.getResources().getBoolean(R.bool.show_all_tab_add_resource)) {
            PurchaseHistorySectionModel historySectionModel = new PurchaseHistorySectionModel();
            historySectionModel.setPurchasedDate("MORE");
            List<ChapterElementsModel> tempElementList = new ArrayList<>();
            tempElementList.add(new ChapterElementsModel("Show Related Videos", "Related Videos"));
            if (!mContext.getResources().getBoolean(R.bool.show_all_tab_add_resource_only_video)) {
                tempElementList.add(new ChapterElementsModel("Show Solutions", "Solutions"));
                tempElementList.add(new ChapterElementsModel("Show Work Sheet", "Work Sheets"));
                tempElementList.add(new ChapterElementsModel("Show previous year paper", "Previous year question papers"));
            }
            historySectionModel.setChapterElementsModels(tempElementList);
            historySectionModelList.add(historySectionModel);
        }
        makeHistoryView(resIds, historySectionModelList);
    }

    /**
     * Acts only while the audio service reports an active player. It sends Stop_Service, clears
     * the current track, refreshes the rows and tells the host, which must be a
     * BookContentActivity.
     */
    public void stopAudio() {
        if (AudioPlayerService.playerActive) {
            Intent intent = new Intent(mContext, AudioPlayerService.class);
            intent.setAction("Stop_Service");
            Util.startForegroundService(mContext, intent);
            Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
            if (newsFeedRecyclerView.getAdapter() != null)
                newsFeedRecyclerView.getAdapter().notifyDataSetChanged();
            ((BookContentActivity) mContext).onAudioStatusChanged();
        }
    }

    /**
     * Callbacks the host activity must implement. onAttach throws if it doesn't.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void startReading(ChapterElementsModel chapterElementsModel);

        void onAllElementFabClicked(int fabId);

        void onAllElementFabMenuClicked(FloatingActionMenu allResourceAddMenu);

        void onRequestChapterData(String chapterId, boolean testSeries);

        void onMoreResourceClicked(ChapterElementsModel chapterElementsModel);

        void onResourceClicked(String resourceTypeClicked, boolean showResourceInList);
    }

    /**
     * Refreshes the rows when the audio player broadcasts AUDIO_ERROR. Other actions are ignored.
     */
    private class AudioPlayerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equalsIgnoreCase("AUDIO_ERROR")) {
                    if (newsFeedRecyclerView.getAdapter() != null)
                        newsFeedRecyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads download state off the main thread: the saved records and the files on disk.
     * onPostExecute runs on the main thread and updates the adapter only if one exists; otherwise
     * makeHistoryView picks up both maps when it builds the adapter.
     */
    private class ReadVideoData extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            detectDownloadingVideoData();
            detectVideoData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (adapter != null) {
                // Receivers follow the result: they are registered while a download or pause is
                // recorded and unregistered otherwise.
                if (!downloadingVideoMap.isEmpty()) {
                    registerDownloadReceivers();
                } else {
                    unRegisterDownloadReceivers();
                }
                adapter.setupDownloadList(downloadingVideoMap, downloadedVideoMap);
            }
        }
    }


}
