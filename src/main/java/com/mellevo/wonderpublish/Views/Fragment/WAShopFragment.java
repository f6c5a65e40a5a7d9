/*
 * Builds the shop home page: a banner carousel with dot indicators and timed auto-scroll, a grid
 * of shop books split across three tabs, shortcut tiles that open other screens, and update dots
 * read from the local database. Books flow from onViewCreated through getLatestReleaseBooks to
 * BooksManager. On success the parsed list goes to PrepareShopBookList, which sorts it in the
 * background into mShopWonderBookList, keyed by tab title, and then builds the adapter for the tab
 * named in the static SelectedTab. Banners arrive from the host activity through loadBanners. The
 * host must implement OnFragmentInteraction, and two local broadcast receivers live from
 * onViewCreated to onDestroyView.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.wslibrary.assignments.BooksManager;
import com.android.wslibrary.assignments.NetworkSpeedChecker;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.BookImage;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.parsing.BookResponseParser;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Utils.RecyclerItemClickListener;
import com.mellevo.wonderpublish.Views.Activity.CurrentAffairsNewActivityWA;
import com.mellevo.wonderpublish.Views.Activity.JobAlertActivityWA;
import com.mellevo.wonderpublish.Views.Activity.LiveVideosActivity;
import com.mellevo.wonderpublish.Views.Activity.NotesActivityWA;
import com.mellevo.wonderpublish.Views.Activity.QuizActivityWA;
import com.mellevo.wonderpublish.Views.Activity.ShopBookDetailsActivity;
import com.mellevo.wonderpublish.Views.Activity.VideosActivityWA;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;
import com.mellevo.wonderpublish.Views.Activity.WALibraryCoursesActivity;
import com.mellevo.wonderpublish.Views.Activity.WANoticeboardActivity;
import com.mellevo.wonderpublish.Views.Adapters.ViewPagerAdapter;
import com.mellevo.wonderpublish.Views.Adapters.WAShopRecyclerAdapter;
import com.mellevo.wonderpublish.Views.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class WAShopFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back into mParam1 and mParam2 in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * In milliseconds; used both as the repeat interval of the slow-request notice and as the
     * delay and period of banner auto-scroll.
     */
    private static final int API_TIME_DURATION = 5000;
    private static final String TAG = WAShopFragment.class.getName();

    /**
     * Level key passed to getLatestBooks whenever levelStr is null or empty.
     */
    public static final String TEST_PREP_LEVEL = "Competitive Exams";
    /**
     * Static, so every instance reads and writes the same value; the initial value matches the
     * first tab's title and a key of mShopWonderBookList.
     */
    public static String SelectedTab = "Paid Course";
    private final String NEWRELEASES = "New Releases";

    SwipeRefreshLayout mSwipeRefreshLayout;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteraction mListener;
    private Activity activity;
    private Context context;

    private WAShopRecyclerAdapter waShopAdapter;
    private RecyclerView shopRecyclerView;
    private CardView myCoursesLayout;
    private RelativeLayout videos;
    private RelativeLayout noticeboard;
    private RelativeLayout notes;
    private RelativeLayout quiz;
    private RelativeLayout currentAffairs;
    private RelativeLayout jobAlerts;

    private ImageView videosDot;
    private ImageView notesDot;
    private ImageView quizDot;
    private ImageView currentAffairsDot;
    private ImageView jobAlertsDot;

    private String levelStr;
    private LinearLayout adsLayout;
    private LinearLayout emptyResultLayout;
    private CustomViewPager adViewPager;
    private LinearLayout sliderDotspanel;

    private ImageView[] dots;
    private int dotscount;

    private ShimmerFrameLayout shimmerView;
    private ShimmerFrameLayout adShimmer;

    private TextView noConnectionTxt;
    private TextView retryTxt;
    private TextView errorMsgTxt;
    private ImageView emptyImgView;
    private TextView userBooksCountTxt;

    /**
     * Set after the first completed PrepareShopBookList; until then showPriceListener only stores
     * the ids and does not touch the adapter.
     */
    private boolean fragmentLoaded = false;
    private AVLoadingIndicatorView shopLoader;
    private View rootView;
    /**
     * Kept so a count given before the view exists can be applied when init runs.
     */
    private int libraryBooksCount = 0;

    /**
     * Index of the dot currently drawn as active; onPageSelected switches it off before lighting
     * the new one.
     */
    private int lastBannerDotSelectedPos = 0;
    /**
     * Ids filled from the showShopPrice broadcast or from the host's getPurchaseBookIds; handed to
     * the adapter so it can mark purchased books.
     */
    private List<String> purchasedBookIds;
    /**
     * Tab title to book group; replaced by an empty map at the start of every fetch and filled
     * again in onPostExecute.
     */
    private HashMap<String, List<WonderBook>> mShopWonderBookList = new HashMap<>();
    private CardView liveClassesLayout;
    /**
     * While true, AutoScrollTask ticks still fire but change no page.
     */
    private boolean fragmentPaused;
    private boolean isBannerAutoScrolling;
    /**
     * When either this or isForcedRefresh is true, getLatestBooks is asked for fresh data; isRetry
     * is cleared after failure handling or display, isForcedRefresh only on success.
     */
    private boolean isRetry;
    /**
     * Checked by the repeating runnable of startApiTimer; clearing it ends the repeats.
     */
    private boolean isAPitimeRunning;
    private boolean isForcedRefresh;
    private Timer autoScrollTimer;
    private Handler apiTimeHandler;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * String form of the last banner JSON; an equal string with pages already shown skips
     * rebuilding the pager.
     */
    private String globalJsonResponse = "";

    private AppCompatImageButton imgRefreshCourses;
    ImageView layout_paidcourse;
    ImageView layout_testcourse;
    ImageView layout_Current_course;
    ImageView layout_previous_paper;
    ImageView layout_job_alert;
    ImageView layout_free_course;
    private TabLayout libraryTabLayout;

    public WAShopFragment() {
    }

    /**
     * Arguments go in a Bundle so the system can restore them when it recreates the fragment.
     */
    public static WAShopFragment newInstance(String param1, String param2) {
        WAShopFragment fragment = new WAShopFragment();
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

    /**
     * For each of the five ids, reads the stored row "dataUpdated_IndependentRes_<id>" and shows
     * or hides that tile's dot. Called from init and from each onResume, so the dots follow
     * changes made on other screens. The database is opened once around the loop and closed after
     * it; nothing happens without a context.
     */
    private void checkIfAnyNotificationsForIndRes() {
        if (context != null) {
            WonderDataSource wonderDataSource = new WonderDataSource(context, "WonderLibraryUserDB");
            String[] devDataIdsArray = {"currentaffairs", "jobalerts", "indnotes", "quiz", "indvideos"};
            wonderDataSource.openDatabase();
            for (String devDataId : devDataIdsArray) {
                String finalCF = wonderDataSource.queryGeneralDataIds("dataUpdated_IndependentRes_" + devDataId, "", "").toString();
                // A plain text search over the serialized result, so any entry carrying
                // "isSeen":false turns the dot on.
                if (finalCF.contains("\"isSeen\":false")) {
                    independentResUpdated(devDataId);
                } else {
                    independentResUpdated(devDataId, false);
                }
            }
            wonderDataSource.closeDatabase();
        }
    }

    /**
     * Any exception from init is printed and the inflated view is still returned, so a failure
     * leaves the page only partly wired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wa_shop, container, false);
        try {
            init(view);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the update flags so dots cleared on another screen disappear on return.
        checkIfAnyNotificationsForIndRes();
        // Lets the banner timer's ticks move pages again after a pause.
        fragmentPaused = false;
        // SelectedTab is shared by every page: it follows the tab of the page shown, so a page
        // made again lists the books of the tab it highlights.
        SelectedTab = (String) libraryTabLayout.getTabAt(libraryTabLayout.getSelectedTabPosition()).getText();
    }

    /**
     * Posts a runnable that first fires after 5000 ms and, while the flag holds, shows the
     * slow-request notice and reposts itself. For example it fires at 5 s, 10 s and 15 s until
     * stopApiTimer runs. Both result callbacks of getLatestReleaseBooks call stopApiTimer.
     */
    protected void startApiTimer() {
        isAPitimeRunning = true;
        apiTimeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAPitimeRunning) {
                    showApiCallTimeOutDialog();
                    apiTimeHandler.postDelayed(this, API_TIME_DURATION);
                }
            }
        }, API_TIME_DURATION);
    }

    /**
     * Measures the network with NetworkSpeedChecker. A failed check shows a slow-connection
     * snackbar, but only while the fragment is attached. A successful check shows the "taking more
     * time" message, falling back to a toast when no listener is found.
     */
    private void showApiCallTimeOutDialog() {
        if (!isAPitimeRunning) {
            return;
        }
        NetworkSpeedChecker slowNetworkChecker = new NetworkSpeedChecker();
        slowNetworkChecker.check(new ResultListener() {
            @Override
            public void onWSResultFailed(String result, int statusCode) {
                if (isAdded() && context != null && mListenerNotNull() && !isDetached()) {
                    mListener.getCustomSnackBar().show("Seems that network connection is too slow.", Snackbar.LENGTH_LONG);
                }
            }

            @Override
            public void onWSResultSuccess(JSONObject result, int statusCode) {
                if (mListenerNotNull()) {
                    mListener.getCustomSnackBar().show("Taking more time than expected, please be Patient", Snackbar.LENGTH_LONG);
                } else {
                    Toast.makeText(context, "Taking more time than expected, please be Patient", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stopping clears the flag and removes the runnable already posted, so it does not run.
     */
    protected void stopApiTimer() {
        isAPitimeRunning = false;
        apiTimeHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Binds every view, wires the tiles, tabs, retry, refresh and swipe listeners, and sets the
     * grid columns. It must run before any fetch, because the fetch callbacks and
     * PrepareShopBookList write to these views. The no-argument Handler binds to the looper of the
     * calling thread, here the main thread.
     */
    private void init(View view) {
        apiTimeHandler = new Handler();
        rootView = view;
        shopRecyclerView = view.findViewById(R.id.shopViewRecyclerView);
        sliderDotspanel = view.findViewById(R.id.sliderDots);
        adViewPager = view.findViewById(R.id.imageSliderViewPager);
        myCoursesLayout = view.findViewById(R.id.myCoursesLayout);
        videos = view.findViewById(R.id.videos_layout_wa);
        noticeboard = view.findViewById(R.id.notice_layout_wa);
        notes = view.findViewById(R.id.notes_layout_wa);
        quiz = view.findViewById(R.id.quiz_layout_wa);
        currentAffairs = view.findViewById(R.id.current_affairs_layout_wa);
        jobAlerts = view.findViewById(R.id.job_alert_layout_wa);
        videosDot = view.findViewById(R.id.videoCounter);
        notesDot = view.findViewById(R.id.notesCounter);
        quizDot = view.findViewById(R.id.quizCounter);
        currentAffairsDot = view.findViewById(R.id.curAffCounter);
        jobAlertsDot = view.findViewById(R.id.jobAlCounter);
        adsLayout = view.findViewById(R.id.adsLayout);
        shimmerView = view.findViewById(R.id.shimmer_view_container);
        adShimmer = view.findViewById(R.id.adShimmer);
        emptyResultLayout = view.findViewById(R.id.emptyResultLayout);
        noConnectionTxt = view.findViewById(R.id.noConnectionTxt);
        retryTxt = view.findViewById(R.id.retryTxt);
        errorMsgTxt = view.findViewById(R.id.errorMsgTxt);
        emptyImgView = view.findViewById(R.id.emptyImgView);
        shopLoader = view.findViewById(R.id.shopLoader);
        userBooksCountTxt = view.findViewById(R.id.libraryBooksText);
        liveClassesLayout = view.findViewById(R.id.liveVideosLayout);
        imgRefreshCourses = view.findViewById(R.id.imgRefreshCourses);
        layout_free_course = view.findViewById(R.id.layout_free_course);
        layout_paidcourse = view.findViewById(R.id.layout_paidcourse);
        layout_testcourse = view.findViewById(R.id.layout_testcourse);
        layout_previous_paper = view.findViewById(R.id.layout_previous_paper);
        layout_Current_course = view.findViewById(R.id.layout_Current_course);
        layout_job_alert = view.findViewById(R.id.layout_job_alert);
        imgRefreshCourses.setVisibility(View.GONE);
        // Placeholders keep shimmering until book results or banners arrive; both paths stop and
        // hide them.
        shimmerView.startShimmer();
        adShimmer.startShimmer();
        // Applies a count that setLibraryBooksCount stored before the view existed.
        if (libraryBooksCount != 0) {
            setLibraryBooksCount(libraryBooksCount);
        }
        checkIfAnyNotificationsForIndRes();
        // The paid, test, free and previous-paper tiles all open WALibraryCoursesActivity and
        // differ only in the CourseType extra: "Paid", "Test", "Free" or "PreviousPapers".
        layout_paidcourse.setOnClickListener(v -> {
            if (isContextNotNull()){
                Intent intent = new Intent(context, WALibraryCoursesActivity.class);
                intent.putExtra("CourseType","Paid");
                startActivity(intent);
            }
        });
        layout_testcourse.setOnClickListener(v -> {
            if (isContextNotNull()){
                Intent intent = new Intent(context, WALibraryCoursesActivity.class);
                intent.putExtra("CourseType","Test");
                startActivity(intent);
            }
        });
        layout_free_course.setOnClickListener(v -> {
            if (isContextNotNull()){
                Intent intent = new Intent(context, WALibraryCoursesActivity.class);
                intent.putExtra("CourseType","Free");
                startActivity(intent);
            }
        });
        layout_Current_course.setOnClickListener(v -> {
            if (isContextNotNull()){
                startActivity(new Intent(context, CurrentAffairsNewActivityWA.class));
            }
        });
        layout_previous_paper.setOnClickListener(v -> {
            if (isContextNotNull()){
                Intent intent = new Intent(context, WALibraryCoursesActivity.class);
                intent.putExtra("CourseType","PreviousPapers");
                startActivity(intent);
            }
        });
        layout_job_alert.setOnClickListener(v -> {
            if (isContextNotNull()){
                startActivity(new Intent(context, JobAlertActivityWA.class));
            }
        });
        // Three columns when R.bool.isTablet is true, otherwise two; with no context, no layout
        // manager is set.
        if (isContextNotNull() && getResources().getBoolean(R.bool.isTablet)) {
            shopRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        } else if (isContextNotNull()) {
            shopRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        }
        // Sets isRetry so the fetch asks for fresh data and, if it fails with no adapter yet, both
        // a toast and the empty layout appear.
        retryTxt.setOnClickListener(view1 -> {
            emptyResultLayout.setVisibility(View.GONE);
            shopLoader.smoothToShow();
            isRetry = true;
            getLatestReleaseBooks();
        });
        // isForcedRefresh is cleared only by a successful fetch, so after a failed refresh the
        // next fetch still asks for fresh data.
        imgRefreshCourses.setOnClickListener(view12 -> {
            isForcedRefresh = true;
            if (mListenerNotNull()) {
                mListener.getCustomSnackBar().show("Refreshing home...", Snackbar.LENGTH_SHORT);
                mListener.controlShopLoader(true);
            }
            getLatestReleaseBooks();
        });
        // The My Courses page is a tab of the home screen that holds this page.
        myCoursesLayout.setOnClickListener(view13 -> {
            if (isContextNotNull()) {
                TabLayout homeTabs = getActivity().findViewById(R.id.bottom_navigation_tabLayout);
                homeTabs.getTabAt(new FlavorSettings(context).getTabPosition("My_Courses")).select();
            }
        });
        liveClassesLayout.setOnClickListener(view13 -> {
            if (isContextNotNull()) {
                Intent intent = new Intent(context, LiveVideosActivity.class);
                startActivity(intent);
            }
        });
        // Each tile opens its own screen and does nothing when no context can be found.
        videos.setOnClickListener(view14 -> {
            if (isContextNotNull()) {
                Intent intent = new Intent(context, VideosActivityWA.class);
                startActivity(intent);
            }
        });
        notes.setOnClickListener(view15 -> {
            if (isContextNotNull()) {
                Intent intent = new Intent(context, NotesActivityWA.class);
                startActivity(intent);
            }
        });
        noticeboard.setOnClickListener(view16 -> {
            if (isContextNotNull()) {
                Intent intent = new Intent(context, WANoticeboardActivity.class);
                startActivity(intent);
            }
        });
        quiz.setOnClickListener(view17 -> {
            if (isContextNotNull()) {
                Intent intent = new Intent(context, QuizActivityWA.class);
                startActivity(intent);
            }
        });
        currentAffairs.setOnClickListener(view18 -> {
            if (isContextNotNull()) {
                Intent intent = new Intent(context, CurrentAffairsNewActivityWA.class);
                startActivity(intent);
            }
        });
        jobAlerts.setOnClickListener(view19 -> {
            if (isContextNotNull()) {
                Intent intent = new Intent(context, JobAlertActivityWA.class);
                startActivity(intent);
            }
        });
        if (isContextNotNull()) {
            shopRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, (view110, pos) -> {
                // Items are looked up in the group for the current tab. Taps on a missing group or
                // on positions past the end of that group are ignored.
                List<WonderBook> Books = mShopWonderBookList.get(SelectedTab);
                if (Books != null && pos <= Books.size() - 1) {
                    if (Books.get(pos) != null && isContextNotNull()) {
                        // Print and non-print books take the same steps: log Book_Open_Shop with
                        // "BookId: <id>" and the item_shop content type, then open
                        // ShopBookDetailsActivity with the id as the "bookId" extra.
                        if (!Books.get(pos).getBookType().equalsIgnoreCase("print")) {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + Books.get(pos).getID());
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_shop");
                            mFirebaseAnalytics.logEvent("Book_Open_Shop", bundle);
                            Intent intent1 = new Intent(context, ShopBookDetailsActivity.class);
                            intent1.putExtra("bookId", Books.get(pos).getID());
                            startActivity(intent1);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + Books.get(pos).getID());
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_shop");
                            mFirebaseAnalytics.logEvent("Book_Open_Shop", bundle);
                            Intent intent1 = new Intent(context, ShopBookDetailsActivity.class);
                            intent1.putExtra("bookId", Books.get(pos).getID());
                            startActivity(intent1);
                        }
                    }
                }
            }));
        }
        // Tab titles must equal the keys onPostExecute stores, because selection looks groups up
        // by title. TabLayout selects the first tab added, and the listener is attached
        // afterwards, so that first selection triggers no callback.
        libraryTabLayout = view.findViewById(R.id.libraryTabLayout);
        libraryTabLayout.addTab(libraryTabLayout.newTab().setText("Paid Course"));
        libraryTabLayout.addTab(libraryTabLayout.newTab().setText("Free Course"));
        libraryTabLayout.addTab(libraryTabLayout.newTab().setText("Test Series"));
        libraryTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.e("Tab ", ":" + tab.getText());

                // For example, tapping "Free Course" sets SelectedTab to "Free Course" and
                // rebuilds the grid from that group. The no-argument task's displayShopBookList
                // runs directly on the main thread. If the map was emptied by a fetch in progress,
                // get returns null and the empty layout shows.
                SelectedTab = (String) tab.getText();
                new PrepareShopBookList().displayShopBookList(mShopWonderBookList.get(SelectedTab));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Pull-to-refresh only asks the host, cast to WAHomeScreenActivity, for banners. The
        // spinner stops in loadBanners when they arrive, or at once when offline.
        mSwipeRefreshLayout = view.findViewById(R.id.HomeRefresh);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            InternetConnectionChecker internetConnectionChecker = new InternetConnectionChecker();
            boolean isInternetConnected = internetConnectionChecker.isNetworkConnected(context);
            if (isInternetConnected)
                ((WAHomeScreenActivity) getActivity()).getBanners();
            else
                mSwipeRefreshLayout.setRefreshing(false);
        });
    }

    /**
     * onAttach sets context only when the host implements OnFragmentInteraction, so this falls
     * back to getContext() and caches it. It returns false once the fragment has no context.
     */
    private boolean isContextNotNull() {
        if (this.context != null) {
            return true;
        } else {
            this.context = getContext();
            return this.context != null;
        }
    }

    /**
     * True only when ConnectivityManager reports an active network that is connected; false
     * without a context.
     */
    private boolean isNetworkAvailable() {
        if (isContextNotNull()) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

    /**
     * Starts the background sorting for a fresh result; the inner class's method of the same name
     * only rebuilds the adapter.
     */
    private void displayShopBookList(List<WonderBook> wonderBooks) {
        new PrepareShopBookList(wonderBooks).execute();
    }

    /**
     * Returns silently when no listener can be found. Resetting the map first means taps and tab
     * switches during the fetch find no group. The refresh flag sent to BooksManager is true after
     * a retry tap, a refresh tap or a syllabus change.
     */
    private void getLatestReleaseBooks() {
        if (!mListenerNotNull())
            return;
        mShopWonderBookList = new HashMap<>();
        emptyResultLayout.setVisibility(View.GONE);
        noConnectionTxt.setVisibility(View.GONE);
        BooksManager shopBookRepository = new BooksManager();
        String key = TEST_PREP_LEVEL;
        if (levelStr != null && !levelStr.isEmpty())
            key = levelStr;
        shopBookRepository.getLatestBooks(key, isForcedRefresh || isRetry, new ResultListener() {
            @Override
            public void onWSResultFailed(String result, final int statusCode) {
                stopApiTimer();
                Log.e(TAG, "Error Response - " + statusCode);
                if (isAdded() && context != null && mListenerNotNull() && !isDetached()) {
                    shopLoader.smoothToHide();
                    mListener.controlShopLoader(false);
                    if (!isNetworkAvailable()) {
                        errorMsgTxt.setText(context.getString(R.string.no_connection_msg));
                        emptyImgView.setImageResource(R.drawable.no_internet_img);
                        noConnectionTxt.setVisibility(View.VISIBLE);
                    } else {
                        errorMsgTxt.setText(context.getString(R.string.no_result_found));
                        emptyImgView.setImageResource(R.drawable.img_assignment_empty);
                    }
                    shimmerView.stopShimmer();
                    shimmerView.setVisibility(View.GONE);
                    if (!isDetached() && statusCode == 401) {
                        mListener.showSessionTimeoutDialog();
                    } else if (isRetry && waShopAdapter == null) {
                        Utils.showErrorToast(context, statusCode);
                        emptyResultLayout.setVisibility(View.VISIBLE);
                    } else if (waShopAdapter != null) {
                        Utils.showErrorToast(context, statusCode);
                    } else {
                        emptyResultLayout.setVisibility(View.VISIBLE);
                    }
                    isRetry = false;
                }
            }

            @Override
            public void onWSResultSuccess(JSONObject result, int statusCode) {
                // Clearing the flag here means later automatic fetches stop asking for fresh data.
                isForcedRefresh = false;
                stopApiTimer();
                List<WonderBook> WonderBooksList = BookResponseParser.parseBookList(result);
                displayShopBookList(WonderBooksList);
            }
        });

    }

    /**
     * Forces fresh data and restarts banner scrolling, which also resumes it after a banner touch
     * stopped it.
     */
    public void refreshShop() {
        isForcedRefresh = true;
        restartBannerAutoScroll();
        getLatestReleaseBooks();
    }

    /**
     * Waits 100 ms on a new Handler, then stops the pull-to-refresh spinner and builds or reuses
     * the banner pager.
     */
    public void loadBanners(JSONObject bannersData) {
        new Handler().postDelayed(() -> {
            mSwipeRefreshLayout.setRefreshing(false);
            setupAdViewPager(bannersData);
        }, 100);
    }

    /**
     * When the JSON text equals the last one, compared ignoring case, and the pager already has
     * pages, this only shows the section and restarts scrolling. Otherwise it saves the text,
     * clears the dots, stops scrolling and builds a new adapter from the "banners" array. After a
     * further 300 ms it shows the pager, draws the dots and starts scrolling. A missing or empty
     * array shows a snackbar and hides the section.
     */
    private void setupAdViewPager(JSONObject jsonObject) {
        boolean resetPadding = false;
        if (jsonObject.toString().equalsIgnoreCase(globalJsonResponse) && adViewPager != null && adViewPager.getAdapter() != null && adViewPager.getAdapter().getCount() != 0) {
            adsLayout.setVisibility(View.VISIBLE);
            adViewPager.setVisibility(View.VISIBLE);
            adShimmer.setVisibility(View.GONE);
            restartBannerAutoScroll();
            return;
        }
        JSONArray BannersjsonArray = jsonObject.optJSONArray("banners");
        // Saved before the attached check, so a later call with the same JSON compares equal even
        // if this build was skipped.
        globalJsonResponse = jsonObject.toString();
        if (adViewPager != null && !isDetached() && isAdded()) {
            sliderDotspanel.removeAllViews();
            stopBannerAutoScroll();
            if (isContextNotNull() && BannersjsonArray != null && BannersjsonArray.length() > 0) {
                resetPadding = false;
                List<BookImage> bookImageList = BookResponseParser.parseBanners(BannersjsonArray);
                ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(context, bookImageList);
                adViewPager.setAdapter(viewPagerAdapter);
                adViewPager.setClipToPadding(false);
                dotscount = viewPagerAdapter.getCount();
                boolean finalResetPadding = resetPadding;
                new Handler().postDelayed(() -> {
                    adViewPager.setVisibility(View.VISIBLE);
                    adShimmer.stopShimmer();
                    adShimmer.setVisibility(View.GONE);
                    // One dot per adapter page with 8-pixel side margins; the first starts active
                    // because the pager opens on page 0.
                    dots = new ImageView[dotscount];
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(8, 0, 8, 0);
                    for (int i = 0; i < dotscount; i++) {
                        dots[i] = new ImageView(context);
                        dots[i].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_active_dot));
                        sliderDotspanel.addView(dots[i], params);
                    }
                    dots[0].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.active_dot));
                    lastBannerDotSelectedPos = 0;
                    startBannerAutoScroll();
                    adViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            // For example, moving from page 2 to page 3 draws dots[2] inactive,
                            // dots[3] active and stores 3.
                            dots[lastBannerDotSelectedPos].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_active_dot));
                            dots[position].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.active_dot));
                            lastBannerDotSelectedPos = position;
                            if (finalResetPadding) {
                                adViewPager.setPadding(80, 0, 80, 0);
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });
                    viewPagerAdapter.setOnBannerClickListener(new ViewPagerAdapter.OnBannerClickListener() {
                        @Override
                        public void onBannerClicked(int position, BookImage bookImage) {
                            // The caption holds a book id; it is used only when it is non-empty
                            // and has no "null" text in it.
                            if (bookImage.getCaption() != null && !bookImage.getCaption().isEmpty() && !bookImage.getCaption().contains("null")) {
                                openBookDetails(bookImage.getCaption());
                            }
                        }

                        @Override
                        public void onBannerTouched() {
                            // A touch stops auto-scroll until restartBannerAutoScroll runs,
                            // through refreshShop or a reload of identical banners.
                            if (isBannerAutoScrolling)
                                stopBannerAutoScroll();
                        }
                    });

                }, 300);
            } else {
                mListener.getCustomSnackBar().show("Problem while loading banner.Please try again.", Snackbar.LENGTH_SHORT);
                adsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the same details screen as a grid tap, keyed by the "bookId" extra.
     */
    private void openBookDetails(String bookId) {
        Intent bookDetailIntent = new Intent(context, ShopBookDetailsActivity.class);
        bookDetailIntent.putExtra("bookId", bookId);
        startActivity(bookDetailIntent);
    }

    /**
     * Creates a fresh Timer each time, ticking first after 5000 ms and then every 5000 ms. Callers
     * stop the old timer first, because a timer that is not cancelled keeps ticking beside the new
     * one.
     */
    private void startBannerAutoScroll() {
        autoScrollTimer = new Timer();
        autoScrollTimer.scheduleAtFixedRate(new AutoScrollTask(), API_TIME_DURATION, API_TIME_DURATION);
        isBannerAutoScrolling = true;
    }

    /**
     * A cancelled java.util.Timer cannot take new tasks, so the field is nulled and start builds
     * another.
     */
    private void stopBannerAutoScroll() {
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
            autoScrollTimer = null;
        }
        isBannerAutoScrolling = false;
    }

    private void restartBannerAutoScroll() {
        stopBannerAutoScroll();
        startBannerAutoScroll();
    }

    /**
     * Falls back to casting the cached context, which assumes the context implements
     * OnFragmentInteraction.
     */
    private boolean mListenerNotNull() {
        if (mListener != null)
            return true;
        if (isContextNotNull()) {
            mListener = (OnFragmentInteraction) context;
            return mListener != null;
        }
        return false;
    }

    /**
     * The listener, context and activity are set only when the host implements the interface;
     * otherwise they stay null and the guards resolve them later.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteraction) {
            mListener = (OnFragmentInteraction) context;
            this.context = context;
            activity = getActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer keeps running while paused; AutoScrollTask checks this flag on each tick.
        fragmentPaused = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks that arrive later go through mListenerNotNull before touching the host.
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isContextNotNull()) {
            // Pairs with the registrations in onViewCreated, so the receivers live exactly as long
            // as the view.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(showPriceListener);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the banner timer so no ticks run after the fragment is gone.
        stopBannerAutoScroll();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first book fetch starts as soon as the view exists; banners come separately from the
        // host.
        getLatestReleaseBooks();
        if (isContextNotNull()) {
            LocalBroadcastManager.getInstance(context).registerReceiver(showPriceListener, new IntentFilter("showShopPrice"));
            LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("syllabusListChanged"));
        }
    }

    /**
     * Replaces the stored purchased ids with the broadcast's list. The adapter is updated and
     * redrawn only after the first load has built it; before then the ids wait for
     * displayShopBookList.
     */
    private BroadcastReceiver showPriceListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("showShopPrice")) {
                ArrayList<String> purchasedBookIdsArr;
                if (purchasedBookIds == null) purchasedBookIds = new ArrayList<>();
                purchasedBookIds.clear();
                purchasedBookIdsArr = intent.getStringArrayListExtra("purchasedBookIds");
                purchasedBookIds.addAll(purchasedBookIdsArr);
                if (fragmentLoaded && waShopAdapter != null) {
                    waShopAdapter.setPurchasedBookIds(purchasedBookIds);
                    waShopAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Contract the host activity must meet: purchased ids, the top loader, a shared snackbar and
     * the session-timeout dialog.
     */
    public interface OnFragmentInteraction {
        List<String> getPurchaseBookIds();

        void controlShopLoader(boolean isShow);

        CustomSnackBar getCustomSnackBar();

        void showSessionTimeoutDialog();
    }

    /**
     * Shorthand that shows the dot for the given id.
     */
    public void independentResUpdated(String devDataID) {
        independentResUpdated(devDataID, true);
    }

    /**
     * Maps a data id to its tile dot. Unknown ids change nothing, and dots are skipped while their
     * views do not exist yet.
     */
    public void independentResUpdated(String devDataID, boolean isVisible) {
        switch (devDataID) {
            case "indvideos":
                if (videosDot != null)
                    videosDot.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                break;
            case "indnotes":
                if (notesDot != null)
                    notesDot.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                break;
            case "quiz":
                if (quizDot != null)
                    quizDot.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                break;
            case "currentaffairs":
                if (currentAffairsDot != null)
                    currentAffairsDot.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                break;
            case "jobalerts":
                if (jobAlertsDot != null)
                    jobAlertsDot.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                break;
        }
    }

    /**
     * Splits a parsed book list into the "Paid Course", "Free Course" and "Test Series" groups in the background, then
     * builds the adapter on the main thread. The no-argument constructor leaves wonderBookList
     * null, so such an instance is used only to call displayShopBookList directly, never to
     * execute.
     */
    private class PrepareShopBookList extends AsyncTask<Void, Void, Void> {

        /**
         * Raw parsed list for this run; the three lists below receive its books by category.
         */
        private List<WonderBook> wonderBookList;
        private List<WonderBook> PaidBookList = new ArrayList<>();
        private List<WonderBook> FreeBookList = new ArrayList<>();
        private List<WonderBook> TestSeriesBookList = new ArrayList<>();
        /**
         * Set when sorting throws a NullPointerException; onPostExecute then shows the empty
         * layout instead of the grid.
         */
        private Boolean hasSomeThingWentWrong = false;
        /**
         * True only when a non-empty list was sorted, so a null or empty result leaves
         * mShopWonderBookList as it was.
         */
        private boolean groupsPrepared = false;

        private PrepareShopBookList(List<WonderBook> wonderBookList) {
            this.wonderBookList = wonderBookList;
        }

        private PrepareShopBookList() {

        }

        /**
         * Runs off the main thread and only sorts the books into this task's lists; onPostExecute
         * stores them in the fragment's shared mShopWonderBookList on the main thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Detached or contextless: the lists stay empty and groupsPrepared stays false.
                if (context == null || !isAdded()) {
                    return null;
                }
                if (wonderBookList != null && !wonderBookList.isEmpty() && shopRecyclerView != null) {
                    for (WonderBook wonderBook : wonderBookList) {
                        String bookType = wonderBook.getBookType();
                        String offerprice = wonderBook.getOfferPrice();
                        // Test series first; everything else is split by offer price into paid and free
                        if (bookType != null && !bookType.isEmpty() && !bookType.equalsIgnoreCase("null") && bookType.equalsIgnoreCase("testseries")) {
                            TestSeriesBookList.add(wonderBook);
                        } else if (offerprice != null && !offerprice.isEmpty() && !offerprice.equalsIgnoreCase("null") && !offerprice.equalsIgnoreCase("0") && !offerprice.equalsIgnoreCase("0.0")) {
                            PaidBookList.add(wonderBook);
                        } else {
                            FreeBookList.add(wonderBook);
                        }
                    }
                    groupsPrepared = true;
                    // Fills purchasedBookIds from the host when nothing has arrived by broadcast
                    // yet.
                    isPurchasedBookIdsAvailable();
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "Error while PrepareShopBookList (doInBackground) : ", e);
                hasSomeThingWentWrong = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Sorting failed, so the grid is left as it was and the empty layout shows only if the
            // grid has no items.
            if (hasSomeThingWentWrong) {
                showEmptyLayout();
            } else {
                if (groupsPrepared) {
                    mShopWonderBookList.clear();
                    // Stored under the course tabs' titles, which the tabs and the item clicks
                    // read them by (SelectedTab).
                    mShopWonderBookList.put("Paid Course", PaidBookList);
                    mShopWonderBookList.put("Free Course", FreeBookList);
                    mShopWonderBookList.put("Test Series", TestSeriesBookList);
                }
                // Passes the full list, so the emptiness check looks at the whole result, not one
                // tab. For example, 10 books split 6 paid, 3 free and 1 test, with "Paid Course"
                // selected, give an adapter of 6 items.
                displayShopBookList(wonderBookList);
                fragmentLoaded = true;
                isRetry = false;
                shimmerView.stopShimmer();
                shimmerView.setVisibility(View.GONE);
                if (mListenerNotNull())
                    mListener.controlShopLoader(false);
                shopLoader.smoothToHide();
            }
        }

        /**
         * Returns true when ids are known. If the local list is empty and the host holds some,
         * they are copied in first.
         */
        private boolean isPurchasedBookIdsAvailable() {
            if (purchasedBookIds == null) purchasedBookIds = new ArrayList<>();
            if (purchasedBookIds.isEmpty() && mListenerNotNull() && !mListener.getPurchaseBookIds().isEmpty()) {
                purchasedBookIds.clear();
                purchasedBookIds.addAll(mListener.getPurchaseBookIds());
                return true;
            }
            return purchasedBookIds != null && !purchasedBookIds.isEmpty();

        }


        /**
         * Shared by the fetch path, which gets the full list, and tab switches, which get one
         * group. So an empty group, such as a tab with no free books, shows the empty layout. A
         * new adapter is built on each call, and any NullPointerException falls back to
         * showEmptyLayout.
         */
        private void displayShopBookList(List<WonderBook> wonderBookList) {
            try {
                if (wonderBookList != null && !wonderBookList.isEmpty() && shopRecyclerView != null) {
                    // A non-empty list but no stored groups happens when sorting was skipped
                    // because the fragment was detached.
                    if (mShopWonderBookList.isEmpty()) {
                        shopRecyclerView.setAdapter(null);
                        if (!isNetworkAvailable()) {
                            errorMsgTxt.setText(context.getString(R.string.no_connection_msg));
                            emptyImgView.setImageResource(R.drawable.no_internet_img);
                            noConnectionTxt.setVisibility(View.VISIBLE);
                        } else {
                            errorMsgTxt.setText(context.getString(R.string.no_result_found));
                            emptyImgView.setImageResource(R.drawable.img_assignment_empty);
                        }
                        emptyResultLayout.setVisibility(View.VISIBLE);
                    } else {
                        waShopAdapter = new WAShopRecyclerAdapter(context, mShopWonderBookList.get(SelectedTab));
                        shopRecyclerView.setAdapter(waShopAdapter);
                        // Applies purchased ids right after building, since the adapter is new and
                        // holds none.
                        if (isPurchasedBookIdsAvailable()) {
                            waShopAdapter.setPurchasedBookIds(purchasedBookIds);
                        }
                        emptyResultLayout.setVisibility(View.GONE);
                        noConnectionTxt.setVisibility(View.GONE);
                    }

                } else {
                    if (shopRecyclerView != null)
                        shopRecyclerView.setAdapter(null);
                    if (!isNetworkAvailable()) {
                        errorMsgTxt.setText(context.getString(R.string.no_connection_msg));
                        emptyImgView.setImageResource(R.drawable.no_internet_img);
                        noConnectionTxt.setVisibility(View.VISIBLE);
                    } else {
                        errorMsgTxt.setText(context.getString(R.string.no_result_found));
                        emptyImgView.setImageResource(R.drawable.img_assignment_empty);
                    }
                    emptyResultLayout.setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException e) {
                showEmptyLayout();
            }
        }

        /**
         * Hides loaders and clears isRetry, but shows the empty layout only when the grid has no
         * items, so earlier results stay visible after a later failure.
         */
        private void showEmptyLayout() {
            shopLoader.smoothToHide();
            shimmerView.stopShimmer();
            shimmerView.setVisibility(View.GONE);
            if (waShopAdapter == null || waShopAdapter.getItemCount() < 1) {
                emptyResultLayout.setVisibility(View.VISIBLE);
            }
            isRetry = false;
        }
    }

    /**
     * Runs on the Timer's thread, so the page change is posted to the activity's UI thread. At the
     * last page it jumps to the first without animation; otherwise it animates one step. For
     * example, with 4 pages index 3 goes to 0, and index 1 goes to 2.
     */
    private class AutoScrollTask extends TimerTask {
        @Override
        public void run() {
            if (context != null && !isDetached() && !fragmentPaused && adViewPager != null && adViewPager.getAdapter() != null)
                ((Activity) context).runOnUiThread(() -> {
                    if (adViewPager.getCurrentItem() >= adViewPager.getAdapter().getCount() - 1) {
                        adViewPager.setCurrentItem(0);
                    } else {
                        adViewPager.setCurrentItem(adViewPager.getCurrentItem() + 1, true);
                    }
                });
        }
    }

    /**
     * Stores the count and, once the view exists, writes "My Courses (n)" for n above zero or "My
     * Courses" otherwise; a count of 3 gives "My Courses (3)". The text view is looked up lazily
     * when init has not bound it.
     */
    public void setLibraryBooksCount(int count) {
        libraryBooksCount = count;
        if (userBooksCountTxt == null && rootView != null) {
            userBooksCountTxt = rootView.findViewById(R.id.libraryBooksText);
            if (userBooksCountTxt != null) {
                if (libraryBooksCount > 0) {
                    userBooksCountTxt.setText("My Courses (" + count + ")");
                } else {
                    userBooksCountTxt.setText("My Courses");
                }
            }
        } else if (userBooksCountTxt != null) {
            if (count > 0) {
                userBooksCountTxt.setText("My Courses (" + count + ")");
            } else {
                userBooksCountTxt.setText("My Courses");
            }
        }
    }

    /**
     * A syllabus change does what the refresh button does and also asks the host for new banners.
     * A failing cast or host call is caught and printed, so the book refresh still goes ahead.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("syllabusListChanged")) {
                isForcedRefresh = true;
                if (mListenerNotNull()) {
                    mListener.getCustomSnackBar().show("Refreshing home...", Snackbar.LENGTH_SHORT);
                    mListener.controlShopLoader(true);
                }
                getLatestReleaseBooks();
                try {
                    if (activity != null) {
                        ((WAHomeScreenActivity) activity).getBanners();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
