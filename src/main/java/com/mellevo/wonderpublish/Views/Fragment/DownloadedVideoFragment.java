/*
 * Shows the video files found in the app's external ".Videos" folder, together with at most one
 * running or paused download, and lets the user play, multi-select and delete files or pause,
 * resume and cancel the download. checkForNewDownload empties both lists and runs ReadVideoData,
 * whose onPostExecute reads the download records from the general-data store, then scans the
 * folder, dropping files whose book is gone or expired, and decides whether to register the two
 * local broadcast receivers. The receivers push progress into row 0 and start a fresh read when
 * the download service reports a change. Selection is kept in selectedPosition, selectedVideoList
 * and totalFreeSize, which DeleteVideoTask uses to remove files and their stored records. mContext
 * and mListener are set in onAttach, so init, the dialogs and the receivers all expect the
 * fragment to be attached.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.ResourceFetcher;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.models.VideoItem;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.parsing.OfflineChecker;
import com.android.wslibrary.parsing.WsUtils;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Views.Activity.CustomPlayerActivity;
import com.mellevo.wonderpublish.Views.Adapters.DownloadedVideoAdapter;
import com.mellevo.wonderpublish.services.AudioPlayerService;
import com.mellevo.wonderpublish.services.VideoDownloadService;

import java.io.File;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists downloaded video files and the single active or paused download. Some VideoItem fields
 * hold other data here: getDuration holds the file name, getThumbnailUrl holds the book id,
 * getSubjectName holds the thumbnail link, isCompleted marks a running download and isBookmarked
 * marks a paused one. When a download exists, its row is kept at position 0.
 */
public class DownloadedVideoFragment extends Fragment {
    private final String TAG = this.getClass().getSimpleName();
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Row data given to the adapter in init; later code clears and refills this same list, and
     * reassigns it only when it is null in onPostExecute.
     */
    private List<VideoItem> videoModelList;
    /**
     * Filled only by detectDownloadingVideoData, which adds at most one row (running or paused);
     * that row is inserted at position 0 of videoModelList when shown.
     */
    private List<VideoItem> downloadingVideoModelList;
    /**
     * Files accepted by the last scan in detectVideoData; deleteVideoData walks this list, so only
     * files seen by the last read can be deleted.
     */
    private List<File> detectedFileList;
    /**
     * Key is the file name (the value getDuration holds) and value the byte count as text, so
     * deleteVideoData can match files by name.
     */
    private Map<String, String> selectedVideoList;
    /**
     * Adapter positions of checked rows, kept as strings and shared with the adapter;
     * detectVideoData and enableSelection clear it.
     */
    private List<String> selectedPosition;
    /**
     * Sum in bytes of the checked files, shown in the delete dialog through fileSize; reset to
     * zero at each scan.
     */
    private double totalFreeSize;
    private View rootView;
    private RecyclerView videoListRecyclerView;
    private DownloadedVideoAdapter adapter;
    private Context mContext;
    private BroadcastReceiver videoDownloadProgressReceiver;
    private BroadcastReceiver videoDownloadReceiver;
    /**
     * Last known progress percent, taken from a progress broadcast or from the stored percentage
     * map; onPause will not pause while it is zero.
     */
    private int percentDownloaded;
    private boolean alreadyResumed = false;

    private ProgressDialog progressDialog;
    private WonderDataSource dataSource;
    private RelativeLayout noDownloadLayout;
    private TextView emptyTxtView;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * The download element parsed from the active or paused record by detectDownloadingVideoData
     * and used by pause, resume and cancel; set to null when its book is no longer found.
     */
    private ChapterElementsModel activeVideoDownloadElement;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public DownloadedVideoFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the arguments bundle; onCreate reads them back into mParam1 and
     * mParam2.
     */
    public static DownloadedVideoFragment newInstance(String param1, String param2) {
        DownloadedVideoFragment fragment = new DownloadedVideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_downloaded_video, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "on view created");
        init();
    }

    /**
     * Runs from onViewCreated, so rootView is already inflated. It builds the delete progress
     * dialog, the data source, the lists, the adapter with its row callbacks, both receivers and
     * the pull-to-refresh handler; the receivers are only registered later, by onPostExecute.
     */
    private void init() {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Deleting Videos...");

        dataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");

        videoListRecyclerView = rootView.findViewById(R.id.videoListRecyclerView);
        noDownloadLayout = rootView.findViewById(R.id.nodownloadlayout);

        videoModelList = new ArrayList<>();
        downloadingVideoModelList = new ArrayList<>();
        selectedVideoList = new HashMap<>();
        selectedPosition = new ArrayList<>();

        // Every callback gets a position that indexes videoModelList, so each assumes the list
        // still matches what the adapter drew.
        adapter = new DownloadedVideoAdapter(videoModelList, selectedPosition, new DownloadedVideoAdapter.DownloadedVideoClickListener() {
            @Override
            public void onItemClicked(View anchor, int position) {
                OfflineChecker checker = new OfflineChecker();
                // A row with neither flag set is a finished file on disk; running and paused rows
                // only show a message when tapped.
                if (!videoModelList.get(position).isCompleted() && !videoModelList.get(position).isBookmarked()) {
                    // In selection mode a tap toggles the row. The checkbox is read before the
                    // adapter redraws it, so a checked box means the row is being deselected.
                    if (adapter.isEnabledAlready()) {
                        CheckBox deleteCheckbox = (AppCompatCheckBox) anchor.findViewById(R.id.deleteCheckbox);
                        // The file's size in bytes (set as the progress text by detectVideoData) is
                        // parsed as a number and added to or taken from totalFreeSize.
                        String itemVideoSize = videoModelList.get(position).getProgressText();
                        if (deleteCheckbox.isChecked()) {
                            // Example: checking files of 1048576 and 2048 bytes gives
                            // totalFreeSize 1050624; unchecking the second brings it back to
                            // 1048576.
                            totalFreeSize -= Float.valueOf(itemVideoSize);
                            // The argument is a String, so remove matches the stored text rather
                            // than treating the position as a list index.
                            selectedPosition.remove(String.valueOf(position));
                            selectedVideoList.remove(videoModelList.get(position).getDuration());
                        } else {
                            totalFreeSize += Float.valueOf(itemVideoSize);
                            selectedPosition.add(String.valueOf(position));
                            selectedVideoList.put(videoModelList.get(position).getDuration(), itemVideoSize);
                        }

                        // The host turns its delete action on or off depending on whether anything
                        // is still checked.
                        if (selectedVideoList.isEmpty()) {
                            mListener.changeSelectionState(false);
                        } else {
                            mListener.changeSelectionState(true);
                        }
                        adapter.notifyItemChanged(position);
                    } else {
                        if (videoModelList.get(position).isCompleted()) {
                            showCancelDownloadConfirmationAlert();
                        } else {
                            // Audio is stopped before playback. The player gets the file name as
                            // videoPath with playOffline set, plus a ChapterElementsModel carrying
                            // the book id and resource name from this row.
                            stopAudio();
                            Intent intent = new Intent(getActivity(), CustomPlayerActivity.class);
                            intent.putExtra("videoUrl", "");
                            intent.putExtra("shopView", false);
                            intent.putExtra("intent", "videos");
                            intent.putExtra("resLink", "");
                            intent.putExtra("playOffline", true);
                            intent.putExtra("videoPath", videoModelList.get(position).getDuration());
                            ChapterElementsModel model = new ChapterElementsModel();
                            model.setAllowComments("");
                            model.setBookId(videoModelList.get(position).getThumbnailUrl());
                            model.setResName(videoModelList.get(position).getVideoName());
                            model.setId("");
                            intent.putExtra("chapterDetail", model);
                            startActivity(intent);
                        }
                    }
                } else {
                    // A paused row asks the user to finish the download; a running row asks them
                    // to wait.
                    if (videoModelList.get(position).isBookmarked()) {
                        mListener.getCustomSnackBar().show("Please complete downloading this video, before you can play it.", 0);
                    } else {
                        mListener.getCustomSnackBar().show("Video is downloading. Please wait...", 0);
                    }
                }
            }

            @Override
            public void onPause(View anchor, int position) {
                OfflineChecker checker = new OfflineChecker();
                if (checker.isOnline(mContext)) {
                    if (videoModelList.get(position).isCompleted() && percentDownloaded > 0) {
                        VideoDownloadService.downloadAction = "pause";
                        dataSource.openDatabase();
                        Gson gson = new Gson();

                        // The thumbnail link is chosen by what the resource link contains: for the
                        // jwplayer and jwplatform markers a poster link is built from the media
                        // id, vimeo links keep theirs, and any other link is placed whole into an
                        // image link as its id.
                        if (activeVideoDownloadElement.getResLink().contains("jwplayer") || activeVideoDownloadElement.getResLink().contains("jwplatform")) {
                            // The media id is the text between the last '/' and the next '-'. For
                            // example, ".../v/AbC123-x.mp4" gives "AbC123". If there is no '-' after
                            // the last '/', the rest of the link is used.
                            String lastValue = jwMediaId(activeVideoDownloadElement.getResLink());
                            String thumbnailUrl = "https://cdn.jwplayer.com/v2/media/" + lastValue + "/poster.jpg?width=720";
                            activeVideoDownloadElement.setVideoThumbnail(thumbnailUrl);
                        } else if (activeVideoDownloadElement.getResLink().contains("vimeo")) {
                            // Vimeo links keep their current thumbnail
                        } else {
                            String ytThumbUrl = "https://i.ytimg.com/vi/" + activeVideoDownloadElement.getResLink() + "/hq720.jpg?sqp=-oaymwEZCOgCEMoBSFXyq4qpAwsIARUAAIhCGAFwAQ==&rs=AOn4CLBilBbDRvGZxa9XbFa4MHTPTUc-uA";
                            activeVideoDownloadElement.setVideoThumbnail(ytThumbUrl);
                        }

                        // detectDownloadingVideoData reads the active record before the paused
                        // one, so the active record is removed here and the element stored under
                        // the paused key.
                        dataSource.deleteGeneralData("videoDownloadActive");
                        dataSource.saveGeneralData("videoDownloadPaused", gson.toJson(activeVideoDownloadElement));
                        dataSource.closeDatabase();
                        // Both lists are emptied before the new read; ReadVideoData refills them.
                        if (videoModelList != null) {
                            videoModelList.clear();
                        }
                        if (downloadingVideoModelList != null) {
                            downloadingVideoModelList.clear();
                        }
                        new ReadVideoData().execute();
                    }
                } else {
                    mListener.getCustomSnackBar().show("No network available.", 0);
                }
            }

            @Override
            public void onStart(View anchor, int position) {
                OfflineChecker checker = new OfflineChecker();
                if (checker.isOnline(mContext)) {
                    // The empty check guards the get call; the bookmarked flag makes sure the
                    // tapped row is the paused download.
                    if (videoModelList != null && !videoModelList.isEmpty() && videoModelList.get(position).isBookmarked()) {

                        Intent intent = new Intent(mContext, VideoDownloadService.class);
                        intent.putExtra("urlpath", Mellevo.getInstance().getLibraryDb().getVideoDownloadPausedLinkMap().get(activeVideoDownloadElement.getId()));
                        // The name follows the <bookId>_<topicId>_<resourceId> pattern that
                        // detectVideoData later splits on "_".
                        String filenameTosave = activeVideoDownloadElement.getBookId() + "_" + activeVideoDownloadElement.getTopicId() + "_" + activeVideoDownloadElement.getId();
                        intent.putExtra("download_service_id", activeVideoDownloadElement.getId());
                        intent.putExtra("filename", filenameTosave);
                        intent.putExtra("chapter_index", "");
                        intent.putExtra("chapter_element", activeVideoDownloadElement);
                        intent.putExtra("fromTab", "");
                        // Marks this start as a resume of the paused download rather than a new
                        // one.
                        intent.putExtra("resume_status", true);


                        Gson gson = new Gson();

                        if (activeVideoDownloadElement.getResLink().contains("jwplayer") || activeVideoDownloadElement.getResLink().contains("jwplatform")) {
                            String lastValue = jwMediaId(activeVideoDownloadElement.getResLink());
                            String thumbnailUrl = "https://cdn.jwplayer.com/v2/media/" + lastValue + "/poster.jpg?width=720";
                            activeVideoDownloadElement.setVideoThumbnail(thumbnailUrl);
                        } else if (activeVideoDownloadElement.getResLink().contains("vimeo")) {
                            // Vimeo links keep their current thumbnail
                        } else {
                            String ytThumbUrl = "https://i.ytimg.com/vi/" + activeVideoDownloadElement.getResLink() + "/hq720.jpg?sqp=-oaymwEZCOgCEMoBSFXyq4qpAwsIARUAAIhCGAFwAQ==&rs=AOn4CLBilBbDRvGZxa9XbFa4MHTPTUc-uA";
                            activeVideoDownloadElement.setVideoThumbnail(ytThumbUrl);
                        }


                        // The active record is saved and the paused one removed before the service
                        // starts; on the next read the active row is shown only while the service
                        // is running.
                        dataSource.openDatabase();
                        dataSource.saveGeneralData("videoDownloadActive", gson.toJson(activeVideoDownloadElement));
                        dataSource.deleteGeneralData("videoDownloadPaused");
                        dataSource.closeDatabase();
                        // From API 26 a service started this way has to be started with
                        // startForegroundService, and it must then call startForeground within a
                        // short time.
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                            mContext.startForegroundService(intent);
                        }else{
                            mContext.startService(intent);
                        }

                        if (videoModelList != null) {
                            videoModelList.clear();
                        }
                        if (downloadingVideoModelList != null) {
                            downloadingVideoModelList.clear();
                        }
                        new ReadVideoData().execute();
                    }
                } else {
                    mListener.getCustomSnackBar().show("No network available.", 0);
                }
            }

            @Override
            public void onCancel(View anchor, int position) {
                // Cancel is only offered for the running or paused row; taps on finished files do
                // nothing here.
                if (videoModelList.get(position).isCompleted() || videoModelList.get(position).isBookmarked()) {
                    showCancelDownloadConfirmationAlert();
                }
            }
        }, getContext());

        // Applies progress broadcasts only while a download row exists and selection mode is off,
        // since in selection mode the download row is taken out of the list.
        videoDownloadProgressReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (downloadingVideoModelList != null && !downloadingVideoModelList.isEmpty() && adapter != null && !adapter.isEnabledAlready()) {
                    // Makes row 0 the download row before writing to it: the whole download list
                    // is added to an empty list, or its row is inserted when row 0 is not a
                    // running row.
                    if (videoModelList.isEmpty()) {
                        videoModelList.addAll(downloadingVideoModelList);
                    } else if (!videoModelList.get(0).isCompleted()) {
                        videoModelList.add(0, downloadingVideoModelList.get(0));
                    }

                    // Stored so that onPause's progress check can pass.
                    percentDownloaded = intent.getIntExtra("current_percentage", 0);
                    videoModelList.get(0).setProgress(intent.getIntExtra("current_percentage", 0));
                    // Only row 0 is redrawn, with a payload, instead of the whole list.
                    adapter.notifyItemChanged(0, false);
                }
            }
        };

        // Result codes 4 and 2 are ignored, 5 empties both lists and starts a new read, and any
        // other value goes through checkForNewDownload, which also skips the read while the
        // adapter is null.
        videoDownloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("result", 0) == 4 || intent.getIntExtra("result", 0) == 2 || intent.getIntExtra("result", 0) == 5) {
                    if (intent.getIntExtra("result", 0) == 5) {
                        if (videoModelList != null) {
                            videoModelList.clear();
                        }
                        if (downloadingVideoModelList != null) {
                            downloadingVideoModelList.clear();
                        }
                        new ReadVideoData().execute();
                    }
                } else {
                    checkForNewDownload();
                }
            }
        };

        videoListRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        videoListRecyclerView.setAdapter(adapter);


        mSwipeRefreshLayout = rootView.findViewById(R.id.HomeRefresh);
        // A refresh reloads only when a network is connected; otherwise the spinner is stopped at
        // once. After a read, onPostExecute stops it.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            InternetConnectionChecker connectionChecker = new InternetConnectionChecker();
            if (connectionChecker.isNetworkConnected(mContext)) {
                checkForNewDownload();
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The buttons get null listeners and the real ones are set after show, because getButton
     * returns null until the dialog is shown. Setting them on the buttons also keeps the dialog
     * open until a listener dismisses it.
     */
    private void showCancelDownloadConfirmationAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Cancel Download?");
        builder.setMessage(activeVideoDownloadElement.getResName() + ".\n" + "Video download will be cancelled.\n");
        builder.setPositiveButton("YES", null);
        builder.setNegativeButton("NO", null);

        AlertDialog dialog = builder.create();
        dialog.show();

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));

        // Sends the "cancel" action to the service with the element id, removes both download
        // records, reloads the list, and only then dismisses the dialog.
        positiveButton.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, VideoDownloadService.class);
            intent.putExtra("download_service_id", activeVideoDownloadElement.getId());
            intent.setAction("cancel");
            mContext.startService(intent);
            WonderDataSource dataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");
            dataSource.openDatabase();
            dataSource.deleteGeneralData("videoDownloadActive");
            dataSource.deleteGeneralData("videoDownloadPaused");
            dataSource.closeDatabase();

            checkForNewDownload();

            dialog.dismiss();
        });

        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(view -> dialog.dismiss());
    }

    public void checkForNewDownload() {
        // Before the view is made (the home moves to this page while it is being created) there is
        // no list to fill; onResume reads the downloads then.
        if (adapter == null) {
            return;
        }
        // Both lists are emptied and the adapter told right away, so the RecyclerView does not
        // keep positions for rows that are no longer in the list while the read waits.
        if (videoModelList != null) {
            videoModelList.clear();
        }
        if (downloadingVideoModelList != null) {
            downloadingVideoModelList.clear();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        new ReadVideoData().execute();
    }

    /**
     * Unregisters first because every read that finds one download calls this; without it the same
     * receivers would be registered again.
     */
    private void registerDownloadReceivers() {
        unRegisterDownloadReceivers();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(videoDownloadReceiver,
                new IntentFilter("video_download_service_receiver"));

        LocalBroadcastManager.getInstance(mContext).registerReceiver(videoDownloadProgressReceiver,
                new IntentFilter("video_download_progress"));
    }

    /**
     * An IllegalArgumentException is logged rather than thrown, so callers can run this without
     * tracking whether the receivers are registered.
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
     * Rebuilds the list of finished files. For each file in the folder it looks up the book from
     * the name's first part: a missing book or an expired one gets the file and its record
     * deleted, otherwise the stored element record supplies the row. When that record cannot be
     * read, the details are fetched from the server and the row is added in the callback.
     */
    private void detectVideoData() {
        totalFreeSize = 0.00;
        detectedFileList = new ArrayList<>();

        if (videoModelList != null) {
            videoModelList.clear();
        }

        if (selectedPosition != null) {
            selectedPosition.clear();
        }

        // mContext is null after onDetach; getContext is tried, and if that is null too the method
        // returns with the list left empty.
        if (mContext == null) {
            mContext = getContext();
        }

        if (mContext == null) {
            return;
        }

        File videosDir = new File(mContext.getExternalFilesDir(null) + "/.Videos/");

        // listFiles returns null when the path is not a directory or cannot be read, so both cases
        // are treated as no files.
        if (videosDir.exists() && videosDir.listFiles() != null) {
            if (videosDir.listFiles().length != 0) {
                WonderDataSource dataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");
                dataSource.openDatabase();
                for (File file : videosDir.listFiles()) {
                    if (file != null) {
                        final VideoItem videoItem = new VideoItem();
                        String videoData = file.getName();
                        // Example: "12_34_56.mp4" splits into "12", "34" and "56.mp4", and the
                        // record key becomes "videoDownload56".
                        String[] videoDataArray = videoData.split("_");

                        // File names are <bookId>_<topicId>_<resourceId>.mp4
                        WonderBook book = getBookExpiry(videoDataArray[0]);
                        // The loop's data source is closed and a newly opened one takes its place
                        // before the record is deleted; that one stays open for the rest of the
                        // loop and is closed after it.
                        if (book == null) {
                            file.delete();
                            dataSource.closeDatabase();
                            dataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");
                            dataSource.openDatabase();
                            dataSource.deleteGeneralData("videoDownload" + videoDataArray[2].replace(".mp4", ""));
                            continue;
                        } else {
                            try {
                                // The book's ISBN field holds a JSON object; when it has a
                                // non-empty expiryDate, only the text before the first space is
                                // parsed, as yyyy-MM-dd.
                                JSONObject expiryJSON = new JSONObject(book.getISBN());
                                String expiryDate = expiryJSON.optString("expiryDate");

                                if (expiryDate != null && !expiryDate.isEmpty()) {
                                    String expiryDateArray[] = expiryDate.split(" ");
                                    org.joda.time.format.DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
                                    LocalDate date;

                                    date = formatter.parseLocalDate(expiryDateArray[0]);
                                    int daysLeft = Days.daysBetween(new LocalDate(), date).getDays();
                                    // Days are counted from today to the expiry date, so a book
                                    // expiring today gives 0 and is removed, while one expiring
                                    // tomorrow gives 1 and stays.
                                    if (daysLeft < 1) {
                                        file.delete();
                                        dataSource.deleteGeneralData("videoDownload" + videoDataArray[2].replace(".mp4", ""));
                                        continue;
                                    }
                                }

                                String elementData = dataSource.getGeneralData("videoDownload" + videoDataArray[2].replace(".mp4", ""));
                                ChapterElementsModel element = BookResponseParser.fromJson(elementData, ChapterElementsModel.class);
                                // With a stored record the row comes from it: the book id goes
                                // into the thumbnail field, the file name into duration and the
                                // element's thumbnail link into subject, as the class comment
                                // describes.
                                if (element != null) {
                                    videoItem.setThumbnailUrl(book.getID());
                                    videoItem.setTitle(book.getTitle());
                                    videoItem.setVideoUrl(element.getTopicName());
                                    videoItem.setFileName(element.getResName());
                                    videoItem.setDuration(file.getName());
                                    videoItem.setSubjectName(element.getVideoThumbnail());

                                    // Missing or empty files are left out of the list and of
                                    // detectedFileList, so they are never offered for deletion but
                                    // stay on disk.
                                    if (file.exists() && file.length() > 0) {
                                        String fileSize = String.valueOf(file.length());
                                        videoItem.setProgressText(fileSize);
                                        videoItem.setDescription(fileSize(fileSize));

                                        detectedFileList.add(file);
                                        videoModelList.add(videoItem);
                                        downloadingVideoModelList.remove(videoItem);
                                    }
                                    Log.d(TAG, "video model list size: " + videoModelList.size());
                                } else {
                                    // The raw record text and the user id are sent to crash
                                    // reporting before the details are fetched by resource id.
                                    FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserId());
                                    FirebaseCrashlytics.getInstance().setCustomKey("Downloaded element json", elementData);
                                    FirebaseCrashlytics.getInstance().recordException(new Exception());
                                    ResourceFetcher resourceFetcher = new ResourceFetcher();
                                    // If this callback runs after onPostExecute has finished, the
                                    // notifyDataSetChanged inside it is what makes the row appear.
                                    resourceFetcher.fetchResource("", "", videoDataArray[2].replace(".mp4", ""), new ResultListener() {
                                        @Override
                                        public void onWSResultSuccess(JSONObject resultJSON, int requestCode) {
                                            try {
                                                // resourceDetails must be non-empty and not the text
                                                // "null"; it is parsed as a JSON array and only its
                                                // first object is used.
                                                if (!resultJSON.optString("resourceDetails").isEmpty() && !"null".equalsIgnoreCase(resultJSON.optString("resourceDetails"))) {
                                                    JSONObject resourceDetailsJSON = new JSONArray(resultJSON.optString("resourceDetails")).getJSONObject(0);
                                                    videoItem.setThumbnailUrl(book.getID());
                                                    videoItem.setTitle(book.getTitle());
                                                    videoItem.setVideoUrl(resourceDetailsJSON.optString("topicName"));
                                                    videoItem.setFileName(URLDecoder.decode(resourceDetailsJSON.optString("resName")));
                                                    videoItem.setDuration(file.getName());
                                                    // No thumbnail link is known in this path, so the
                                                    // subject field is left empty.
                                                    videoItem.setSubjectName("");

                                                    if (file.exists() && file.length() > 0) {
                                                        String fileSize = String.valueOf(file.length());
                                                        videoItem.setProgressText(fileSize);
                                                        videoItem.setDescription(fileSize(fileSize));

                                                        detectedFileList.add(file);
                                                        videoModelList.add(videoItem);
                                                        downloadingVideoModelList.remove(videoItem);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                Log.e("DEEPLINK JSON", "", e);
                                            }
                                        }

                                        @Override
                                        public void onWSResultFailed(String failureReason, int requestCode) {
                                            FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserId());
                                            FirebaseCrashlytics.getInstance().setCustomKey("Could not get full deep link data", videoDataArray[2].replace(".mp4", ""));
                                            FirebaseCrashlytics.getInstance().recordException(new Exception());
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    }
                }
                dataSource.closeDatabase();
            }
        }
    }

    /**
     * Rebuilds the single download row. An active record is shown as a running row only when its
     * book exists and VideoDownloadService is running, and then the method returns; otherwise the
     * paused record, if present, gives a paused row with its last known progress.
     */
    private void detectDownloadingVideoData() {
        if (downloadingVideoModelList != null) {
            downloadingVideoModelList.clear();
        }

        WonderDataSource dataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");
        dataSource.openDatabase();
        String elementDataActive = dataSource.getGeneralData("videoDownloadActive");
        String elementDataPaused = dataSource.getGeneralData("videoDownloadPaused");

        if (elementDataActive != null && !elementDataActive.isEmpty()) {
            activeVideoDownloadElement = BookResponseParser.fromJson(elementDataActive, ChapterElementsModel.class);


            if (this.downloadingVideoModelList == null) {
                downloadingVideoModelList = new ArrayList<>();
            }

            // If the book has been removed, the active entry is dropped and the method returns
            // early.
            WonderBook book = getBookExpiry(activeVideoDownloadElement.getBookId());
            // The early return also skips the paused record for this read.
            if (book == null) {
                activeVideoDownloadElement = null;
                dataSource.deleteGeneralData("videoDownloadActive");
                dataSource.closeDatabase();
                return;
            }

            // When the service is not running, the active record gets no row, and
            // activeVideoDownloadElement stays set to it unless a paused record replaces it below.
            if (WsUtils.isServiceRunning(mContext, VideoDownloadService.class)) {
                VideoItem video = new VideoItem();
                video.setThumbnailUrl(book.getID());
                video.setTitle(book.getTitle());
                video.setVideoUrl(activeVideoDownloadElement.getTopicName());
                video.setFileName(activeVideoDownloadElement.getResName());
                video.setDuration("");
                video.setSubjectName(activeVideoDownloadElement.getVideoThumbnail());
                video.setCompleted(true);

                boolean alreadyAdded = false;
                // Rows are compared by file name, ignoring case, so the same resource is not added
                // twice.
                for (int i = 0; i < downloadingVideoModelList.size(); i++) {
                    if (downloadingVideoModelList.get(i).getFileName().equalsIgnoreCase(video.getFileName())) {
                        alreadyAdded = true;
                        break;
                    }
                }
                if (!alreadyAdded) {
                    downloadingVideoModelList.add(video);
                    Log.d(TAG, "active download size: " + downloadingVideoModelList.size());
                }
                dataSource.closeDatabase();
                return;
            }
        }

        if (elementDataPaused != null && !elementDataPaused.isEmpty()) {
            activeVideoDownloadElement = BookResponseParser.fromJson(elementDataPaused, ChapterElementsModel.class);


            if (this.downloadingVideoModelList == null) {
                downloadingVideoModelList = new ArrayList<>();
            }

            WonderBook book = getBookExpiry(activeVideoDownloadElement.getBookId());
            // When the book is gone both records are removed, so a stale active record cannot come
            // back on the next read.
            if (book == null) {
                activeVideoDownloadElement = null;
                dataSource.deleteGeneralData("videoDownloadPaused");
                dataSource.deleteGeneralData("videoDownloadActive");
                dataSource.closeDatabase();
                return;
            }

            VideoItem video = new VideoItem();
            video.setThumbnailUrl(book.getID());
            video.setTitle(book.getTitle());
            video.setVideoUrl(activeVideoDownloadElement.getTopicName());
            video.setFileName(activeVideoDownloadElement.getResName());
            video.setDuration("");
            video.setSubjectName(activeVideoDownloadElement.getVideoThumbnail());
            video.setBookmarked(true);

            // When no progress has arrived yet, the stored percentage for this element id is used;
            // if the map has no entry for it, the row keeps its default progress.
            if (percentDownloaded == 0) {
                HashMap<String, Integer> downloadProgressMap = Mellevo.getInstance().getLibraryDb().getDownloadVideoPercentage();
                if (downloadProgressMap != null && !downloadProgressMap.isEmpty()) {
                    if (activeVideoDownloadElement != null && downloadProgressMap.containsKey(activeVideoDownloadElement.getId())) {
                        Integer integer = downloadProgressMap.get(activeVideoDownloadElement.getId());
                        if (integer != null) {
                            percentDownloaded = integer;
                        }
                        video.setProgress(percentDownloaded);
                    }
                }
            } else {
                video.setProgress(percentDownloaded);
            }

            boolean alreadyAdded = false;
            for (int i = 0; i < downloadingVideoModelList.size(); i++) {
                if (downloadingVideoModelList.get(i).getFileName().equalsIgnoreCase(video.getFileName())) {
                    alreadyAdded = true;
                    break;
                }
            }
            if (!alreadyAdded) {
                downloadingVideoModelList.add(video);
                Log.d(TAG, "paused download size: " + downloadingVideoModelList.size());
            }
        }
        dataSource.closeDatabase();
    }

    // Formats a byte count as B, KB or MB
    private String fileSize(String size) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##");

        double fullVideoSize = Double.valueOf(size);
        String fileSize;
        // The limits are strict and "#.##" drops trailing zeros: 1048576 gives "1024 KB", 1536
        // gives "1.5 KB" and 500 gives "500 B".
        if (fullVideoSize > 1048576.0) {
            fileSize = decimalFormat.format(fullVideoSize / 1048576.0) + " MB";
        } else if (fullVideoSize > 1024.0) {
            fileSize = decimalFormat.format(fullVideoSize / 1024.0) + " KB";
        } else {
            fileSize = decimalFormat.format(fullVideoSize) + " B";
        }
        return fileSize;
    }

    /**
     * Opens its own connection for each call. Every caller treats a null result as a book that has
     * been removed.
     */
    private WonderBook getBookExpiry(String bookId) {
        WonderBook book;
        WonderDataSource dataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");
        dataSource.openDatabase();
        book = dataSource.getUserBookById(bookId);
        dataSource.closeDatabase();
        return book;
    }

    private String jwMediaId(String link) {
        // With no '/' in the link the start is 0, so the id is the text before the first '-', or
        // the whole link.
        int start = link.lastIndexOf("/") + 1;
        int end = link.indexOf("-", start);
        return link.substring(start, end < 0 ? link.length() : end);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; the cast throws
        // ClassCastException otherwise.
        mListener = (OnFragmentInteractionListener) context;
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    /**
     * When selection mode is on, it is turned off whatever the argument, the download row is put
     * back at position 0 and the selection is cleared. When it is off, the download row at
     * position 0 is removed so every position refers to a file, then the argument is applied.
     */
    public void enableSelection(boolean enabled) {
        if (adapter.isEnabledAlready()) {
            if (downloadingVideoModelList != null && !downloadingVideoModelList.isEmpty()) {
                if (videoModelList.isEmpty() || !(videoModelList.get(0).isCompleted() || videoModelList.get(0).isBookmarked())) {
                    videoModelList.add(0, downloadingVideoModelList.get(0));
                }
            }
            adapter.enableSelection(false);
            selectedVideoList.clear();
            selectedPosition.clear();
        } else {
            if (downloadingVideoModelList != null && !downloadingVideoModelList.isEmpty()) {
                if (!videoModelList.isEmpty() && (videoModelList.get(0).isCompleted() || videoModelList.get(0).isBookmarked())) {
                    videoModelList.remove(0);
                }
            }
            adapter.enableSelection(enabled);
        }
        adapter.notifyDataSetChanged();
    }

    public boolean isNoDownloadAvailable() {
        // A null list counts as empty.
        return videoModelList != null ? videoModelList.isEmpty() : true;
    }

    public void deleteVideos() {
        confirmationDialog();
    }

    /**
     * With nothing checked a toast is shown and no dialog opens. The message uses the plural
     * wording for more than one file and gives totalFreeSize through fileSize, so 3145728 bytes
     * reads as "3 MB".
     */
    private void confirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.manage_storage_delete_text);
        if (selectedVideoList.size() > 1) {
            builder.setMessage(String.format("These Videos won’t be available offline. %s storage will be cleared.", fileSize(String.valueOf(totalFreeSize))));
        } else if (selectedVideoList.isEmpty()) {
            Toast.makeText(mContext, "Please select a video.", Toast.LENGTH_SHORT).show();
            return;
        } else {
            builder.setMessage(String.format("This Video won’t be available offline. %s storage will be cleared.", fileSize(String.valueOf(totalFreeSize))));
        }

        builder.setNegativeButton(R.string.manage_storage_decline, null);
        builder.setPositiveButton(R.string.manage_storage_accept, null);

        AlertDialog dialog = builder.create();
        dialog.show();

        // Button colours can only be set once show has created the buttons.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mContext, R.color.quiz_wrong_selection));

        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(mContext, R.color.colorActionBarText));

        // The dialog is dismissed before the delete task starts, so the task's progress dialog is
        // the only one showing.
        positiveButton.setOnClickListener(view -> {
            dialog.dismiss();
            new DeleteVideoTask().execute();
        });
        negativeButton.setOnClickListener(view -> dialog.dismiss());

    }

    public boolean getSelectionState() {
        return adapter.isEnabledAlready();
    }

    public void stopAudio() {
        // Only acts when the audio service reports that it is playing: it sends Stop_Service
        // through the player library's helper, which uses startForegroundService on API 26 and
        // later, and clears the stored current track.
        if (AudioPlayerService.playerActive) {
            Intent intentService = new Intent(getActivity(), AudioPlayerService.class);
            intentService.setAction("Stop_Service");
            Util.startForegroundService(mContext, intentService);
            Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
        }
    }

    /**
     * Callbacks the host activity provides: enabling its delete action, reacting to an empty list,
     * giving a snackbar and resetting its selection controls.
     */
    public interface OnFragmentInteractionListener {
        void changeSelectionState(boolean enabled);

        void onEmptyVideoList();

        CustomSnackBar getCustomSnackBar();

        void changeToNormalSelection();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "On resume of downloads");
        // A failure while showing the message is printed and ignored so that the reload below
        // still runs.
        try {
            if (mListener != null)
                mListener.getCustomSnackBar().show("Checking, please wait...", 0);
            else
                Toast.makeText(getActivity(), "Checking, please wait...", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onViewCreated has already run init by now, so the adapter exists and the read goes
        // ahead.
        checkForNewDownload();

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers are unregistered when the fragment is destroyed, not when it pauses, so
        // progress keeps arriving while it is off screen.
        unRegisterDownloadReceivers();
    }

    /**
     * Reports single taps on RecyclerView rows through its own listener interface.
     */
    private static class VideoItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener mListener;

        GestureDetector mGestureDetector;

        VideoItemClickListener(Context context, OnItemClickListener listener) {
            mListener = listener;
            // onSingleTapUp returns true, so onTouchEvent of the detector returns true only for
            // the lift of a single tap.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View childView = rv.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for a view with no
                // adapter position, and the listener receives that value as it is.
                mListener.onItemClick(childView, rv.getChildAdapterPosition(childView));
            }
            // Returning false lets the RecyclerView handle the same touches for scrolling.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }
    }

    /**
     * The downloading state must be read first. It sets activeVideoDownloadElement and
     * downloadingVideoModelList, which are used by detectVideoData and by onPostExecute. Both fill
     * the list the adapter shows, so they run on the main thread: filled from another thread, the
     * list changed under a layout of the RecyclerView.
     */
    private class ReadVideoData extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            detectDownloadingVideoData();
            detectVideoData();
            if (videoModelList == null) {
                videoModelList = new ArrayList<>();
            }
            if (downloadingVideoModelList == null) {
                downloadingVideoModelList = new ArrayList<>();
            }

            // There are three outcomes: nothing found gives the empty view with receivers off; one
            // download inserts its row at position 0, unless a row with the same file name is
            // already there, and turns receivers on; otherwise only files were found and receivers
            // are turned off.
            if (videoModelList.isEmpty() && downloadingVideoModelList.isEmpty()) {
                unRegisterDownloadReceivers();
                noDownloadLayout.setVisibility(View.VISIBLE);
                adapter.enableSelection(false);
                mListener.onEmptyVideoList();
            } else if (downloadingVideoModelList.size() == 1) {
                Log.d(TAG, "downloading model list size: " + downloadingVideoModelList.size());
                try {
                    // The host is told the list is empty when only the download exists, even
                    // though its row is shown.
                    if (videoModelList.isEmpty()) {
                        mListener.onEmptyVideoList();
                    }
                    boolean alreadyAdded = false;
                    for (int i = 0; i < videoModelList.size(); i++) {
                        if (!videoModelList.isEmpty() && !downloadingVideoModelList.isEmpty() &&
                                videoModelList.get(i).getFileName().equalsIgnoreCase(downloadingVideoModelList.get(0).getFileName())) {
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (!alreadyAdded) {
                        if (!downloadingVideoModelList.isEmpty()) {
                            videoModelList.add(0, downloadingVideoModelList.get(0));
                        }
                        noDownloadLayout.setVisibility(View.GONE);
                    }
                } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
                    Log.e(TAG, "onPostExecute: Error while looking for video data", e);
                }
                registerDownloadReceivers();

            } else {
                unRegisterDownloadReceivers();
                noDownloadLayout.setVisibility(View.GONE);
                mListener.changeToNormalSelection();
            }
            // Selection mode is turned off after every read, so a reload from any path ends
            // selection.
            adapter.enableSelection(false);
            adapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Shows the progress dialog on the main thread, deletes on a background thread, then dismisses
     * the dialog and reloads the list.
     */
    private class DeleteVideoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            deleteVideoData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            checkForNewDownload();
        }
    }

    /**
     * Runs on the background thread. Each file from the last scan whose name is checked is deleted
     * together with its "videoDownload" record, whose key comes from the name's third "_" part
     * without ".mp4"; files already gone from disk keep their record.
     */
    private void deleteVideoData() {
        WonderDataSource dataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");
        dataSource.openDatabase();
        for (File file : detectedFileList) {
            if (selectedVideoList.containsKey(file.getName())) {
                if (file.exists()) {
                    boolean deleted = file.delete();
                    Log.d(TAG, String.valueOf(deleted));
                    dataSource.deleteGeneralData("videoDownload" + file.getName().split("_")[2].replace(".mp4", ""));
                }
            }
        }
        dataSource.closeDatabase();
    }

}
