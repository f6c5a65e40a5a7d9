/*
 * Shows a grid of test-series books and drives registering for a test, taking it, viewing ranks
 * and buying books from that grid. The host activity attaches as OnFragmentInteractionListener;
 * onCreateView sets mContext, onViewCreated wires the views and the price broadcast receiver, and
 * onResume fetches books through BooksManager when arguments exist and nothing is loaded yet.
 * Fetched books pass through PrepareShopBookList, which copies them into mAllShopBooks off the UI
 * thread and binds them to the grid adapter. Button presses from the adapter come back through
 * onTestBtnPressed, which stores the action in event and the row index in position. Ownership
 * checks, checkout, purchase confirmation and the chapter-to-quiz chain then all read the book at
 * that position in mShopBookList.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.BooksManager;
import com.android.wslibrary.assignments.BookPurchaser;
import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.assignments.NetworkSpeedChecker;
import com.android.wslibrary.listeners.BookResultListener;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.android.wslibrary.time.ServerTimeManager;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderCategory;
import com.android.wslibrary.models.BookListResult;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Utils.DeepLinkLoader;
import com.mellevo.wonderpublish.Views.Activity.RankActivity;
import com.mellevo.wonderpublish.Views.Activity.ShopBookDetailsActivity;
import com.mellevo.wonderpublish.Views.Activity.TestInstructionActivity;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;
import com.mellevo.wonderpublish.Views.Adapters.LevelTagsAdapter;
import com.mellevo.wonderpublish.Views.Adapters.WAShopRecyclerAdapter;
import com.mellevo.wonderpublish.Views.Utils;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.callbacks.TestButtonListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It declares PaymentResultListener, whose onPaymentSuccess and onPaymentError handle the checkout
 * outcome, and TestButtonListener, whose onTestBtnPressed overloads receive the grid's button
 * presses. Most flows share the fields event, position and isRequestRegistration, and
 * setNormalState clears the first two kinds of state when a flow ends.
 */
public class TestFragment extends Fragment implements PaymentResultListener, TestButtonListener {

    public static final String TEST_PREP_LEVEL = "Competitive Exams";
    /**
     * Milliseconds used by startApiTimer both as the first delay and as the repeat interval, so
     * slow-network checks run at roughly 5, 10, 15 seconds and so on while the timer flag stays
     * set.
     */
    private static final int API_TIME_DURATION = 5000;
    private final String ALL_INDIA_TEST_SERIES = "All India Test Series";
    private final String TAG = this.getClass().getSimpleName();
    private PublishSharedPrefs sharedPrefs;
    private int dialogWidth, dialogHeight;
    private View fragmentView;
    /**
     * Label of the last grid button pressed. Routing tests it with contains("Register"),
     * contains("Test") and contains("Rank"), and setNormalState sets it back to the empty string.
     */
    private String event = "";
    private OnFragmentInteractionListener mListener;
    private TextView errorMsgTxt;

    private RecyclerView booksRecyclerView;

    private ImageView emptyImgView;
    private LinearLayout emptyResultLayout;
    private TextView noConnectionTxt;
    private TextView retryTxt;
    private AVLoadingIndicatorView levelLoader;
    private String selectedSyllabus = "null";
    /**
     * The text "null" acts as the no-filter marker here rather than a Java null; choosing "All" in
     * the filter dialog stores this same marker.
     */
    private String selectedClass = "null";
    private List<WonderCategory> categoryList;
    private LevelTagsAdapter levelAdapter;
    private View previousView;
    private ListView classListView;
    private ArrayAdapter<String> classAdapter;
    private List<String> classStrList;
    private HashMap<String, List<String>> classMap;
    private WAShopRecyclerAdapter liveCLassesViewAdapter;
    private boolean tagClicked;
    private String levelStr;
    private View currentSyllabusView;
    private CustomSnackBar customSnackBar;
    private Dialog dialog;
    private View view;
    private ShimmerFrameLayout shimmerView;
    private DeepLinkLoader levelBooksLoader;
    private boolean isRetry;
    private FirebaseAnalytics mFirebaseAnalytics;
    private List<String> syllabusStrList;
    private RecyclerView levelTagRecyclerView;
    private Activity mContext;
    /**
     * The list the grid currently shows and that position indexes into. PrepareShopBookList
     * replaces the reference, and the filter dialog clears and refills it in place.
     */
    private List<WonderBook> mShopBookList;
    /**
     * Full copy of the last fetched books, filled by PrepareShopBookList.doInBackground.
     */
    private List<WonderBook> mAllShopBooks;
    /**
     * Source list the subject filter dialog reads from when it rebuilds mShopBookList; onResume
     * also uses its size to tell the host whether filtering is available.
     */
    private List<WonderBook> filterBookList;
    private boolean isFilterEnabled;
    /**
     * Ids of books the user owns, handed to the adapter. It is created in onViewCreated, replaced
     * by the showShopPrice broadcast, and otherwise filled from the host by
     * isPurchasedBookIdsAvailable.
     */
    private List<String> purchasedBookIds;
    private SwipeRefreshLayout swipeToRefreshLayout;
    private boolean isForcedRefresh;
    private Handler apiTimeHandler;
    private boolean isAPitimeRunning;
    /**
     * True while a registration request is waiting, possibly across a sign-in. registerForTest
     * checks and clears it, and setNormalState resets it.
     */
    private boolean isRequestRegistration;
    /**
     * Index into mShopBookList of the book the current flow works on. It is set by
     * onTestBtnPressed and read later by async callbacks, checkout, the purchase confirmation and
     * the success dialog.
     */
    private int position;
    private String level = "";
    private String syllabus = "";
    private String grade = "";
    private String gradeId = "";
    /**
     * Set to true once a fetched list has been bound, so onResume does not fetch again. It goes
     * back to false in onDestroyView and onDetach, so a recreated view loads again.
     */
    private boolean fragmentLoaded = false;
    /**
     * Replaces the cached purchased ids with the list carried by a "showShopPrice" broadcast and
     * hands them to the list. The receiver is registered in onViewCreated and unregistered in
     * onDestroyView.
     */
    private BroadcastReceiver showPriceListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared ignoring case against the same action name used for the
            // IntentFilter in onViewCreated.
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("showShopPrice")) {
                // Clearing and refilling keeps the same list object, so an adapter already holding
                // this list reference sees the new ids.
                purchasedBookIds.clear();
                purchasedBookIds.addAll(intent.getStringArrayListExtra("purchasedBookIds"));
                // Before the first list is shown there is no adapter; the ids stay cached and
                // isPurchasedBookIdsAvailable applies them when an adapter is built.
                if (liveCLassesViewAdapter != null) {
                    liveCLassesViewAdapter.setPurchasedBookIds(purchasedBookIds);
                    liveCLassesViewAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    public TestFragment() {
        // Required empty public constructor
    }

    /**
     * Entry point for the ownership check, used by the rank warning's positive button and by
     * registerForTest.
     */
    private void checkBookInLibrary(String bookId) {
        isAlreadyInLibrary(bookId);
    }


    /**
     * Runs a three-step chain: fetch the book's chapters, fetch details of the first chapter, then
     * take the first result and pass it to getQuiz, which opens the test instructions. The host
     * loader is shown first, and setNormalState hides it again on each failure branch.
     */
    private void getChaptersList(int pos) {
        mListener.controlShopLoader(true);
        ChapterFetcher chapterList = new ChapterFetcher();
        // The id is read now; getQuiz later reads mShopBookList.get(pos) again when it builds the
        // intent.
        String bookId = mShopBookList.get(pos).getID();
        chapterList.fetchChapters(bookId, false, true, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                JSONObject chapJs = new JSONObject();
                try {
                    JSONArray reslt = response.getJSONArray("chapters");
                    // Only the first chapter is used. If the array is missing or empty, the
                    // loader is reset and no chapter details are requested.
                    chapJs = reslt.getJSONObject(0);
                } catch (JSONException exp) {
                    Log.e(TAG, exp.getMessage());
                    setNormalState();
                    return;
                }
                // optString yields an empty string when the key is absent, so a chapter without a
                // name or id still continues to the details request.
                String chapterName = chapJs.optString("name");
                String chapterId = chapJs.optString("chapterId");
                chapterList.getChapterDetails(bookId, 0, chapterId, false, true, new ChapterFetcher.ChapterListener() {
                    @Override
                    public void onWSChapterCallBack(JSONObject response, BookListResult isbnBook, int statusCode) {
                        try {
                            WonderPublishApplication application = WonderPublishApplication.getInstance();
                            // The chapter result model is stored in the primary slot before
                            // getQuiz runs, because getQuiz reads the book model back from that
                            // same slot.
                            application.setModelForSlot(isbnBook, WonderPublishApplication.primarySlot);
                            // With no "results" array, or an empty one, resultArr or resJs is
                            // null. The next call then throws a NullPointerException, which the
                            // catch below turns into a log entry and a reset.
                            JSONArray resultArr = response.optJSONArray("results");
                            JSONObject resJs = resultArr.optJSONObject(0);

                            String resLink = resJs.optString("resLink");
                            String resId = resJs.optString("id");

                            getQuiz(resLink, chapterId, chapterName, resId, pos);
                        } catch (NullPointerException exp) {
                            Log.e(TAG, "onWSChapterCallBack", exp);
                            setNormalState();
                        }
                    }

                    @Override
                    public void onWSChapterFailedCallBack(String errorMsg, int errorCode) {
                        Utils.showErrorToast(mContext, errorCode);
                        setNormalState();
                    }
                });
            }

            @Override
            public void onWSResultFailed(String errorMsg, int errorCode) {
                // The toast and reset happen only while the fragment is still attached to a host;
                // a late failure after detaching is dropped.
                if (isAdded() && mContext != null && mListener != null && !isDetached()) {
                    Utils.showErrorToast(mContext, errorCode);
                    setNormalState();
                }
            }
        });
    }


    /**
     * Chooses one of three sources. With a saved course and the course_selection flag set, it
     * fetches using the level, syllabus, grade and gradeId arguments. Otherwise, with a non-empty
     * single_syllabus resource, it fetches the first configured level tab for that syllabus. In
     * any other case it only prepares the no-result text and image.
     */
    private void getLatestLevelBooks() {
        if (mListener != null && fragmentView != null) {
            // While the request is running, the list is empty, so the tap handler's bounds check
            // ignores grid touches until PrepareShopBookList puts in the fetched list.
            mShopBookList = new ArrayList<>();
            mListener.controlShopLoader(true);
            emptyResultLayout.setVisibility(View.GONE);
            noConnectionTxt.setVisibility(View.GONE);
            isFilterEnabled = false;

            mListener.onClassFilterInteraction(false);
            String jsonData = Mellevo.getInstance().getLibraryDb().getUserSelectedCourse();
            if (!jsonData.isEmpty() && getResources().getBoolean(R.bool.course_selection)) {
                Bundle args = getArguments();
                if (args != null) {
                    // Each argument replaces its field only when present and non-empty; otherwise
                    // the field keeps its earlier value, initially "". For example, arguments with
                    // only level "A" give fetchBooks("A", "", "", "") on first load.
                    if (args.getString("level") != null && !args.getString("level").isEmpty()) {
                        level = args.getString("level");
                    }
                    if (args.getString("syllabus") != null && !args.getString("syllabus").isEmpty()) {
                        syllabus = args.getString("syllabus");
                    }
                    if (args.getString("grade") != null && !args.getString("grade").isEmpty()) {
                        grade = args.getString("grade");
                    }
                    if (args.getString("gradeId") != null && !args.getString("gradeId").isEmpty()) {
                        gradeId = args.getString("gradeId");
                    }
                }
                BooksManager bookFetcher = new BooksManager();
                bookFetcher.fetchBooks(level, syllabus, grade, gradeId, new BookResultListener() {
                    @Override
                    public void onWSBookResultFailed(String errorMsg, int errorCode) {
                        // The slow-network timer is stopped before anything else, so its messages
                        // end even when the method returns early below.
                        stopApiTimer();
                        Log.e(TAG, "Error Response - " + errorCode);
                        // This returns early only when the fragment is both not added and without
                        // a context; if either is still present, the handling continues.
                        if (!isAdded() && mContext == null) {
                            return;
                        }
                        if (!isListenerNull()) {
                            mListener.controlShopLoader(false);
                        }
                        // A 401 status opens the host's session-timeout dialog and skips the
                        // empty-state messages, but the shimmer and refresh indicator below are
                        // still stopped.
                        if (!isDetached() && errorCode == 401) {
                            if (!isListenerNull()) {
                                mListener.showSessionTimeoutDialog();
                            }
                        } else {
                            if (!isNetworkAvailable()) {
                                errorMsgTxt.setText(mContext.getString(R.string.no_connection_msg));
                                emptyImgView.setImageResource(R.drawable.no_internet_img);
                                noConnectionTxt.setVisibility(View.VISIBLE);
                            } else {
                                errorMsgTxt.setText(mContext.getString(R.string.no_result_found));
                                emptyImgView.setImageResource(R.drawable.img_assignment_empty);
                            }
                        }
                        shimmerView.stopShimmer();
                        shimmerView.setVisibility(View.GONE);
                        swipeToRefreshLayout.setRefreshing(false);

                        // The outcome depends on the current state. A retry with no adapter yet
                        // shows a toast and the empty layout. With an existing adapter, only a
                        // toast appears and the old list stays visible. On a first load with no
                        // adapter, only the empty layout appears.
                        if (isRetry && liveCLassesViewAdapter == null) {
                            Utils.showErrorToast(mContext, errorCode);
                            emptyResultLayout.setVisibility(View.VISIBLE);
                        } else {
                            if (liveCLassesViewAdapter != null) {
                                Utils.showErrorToast(mContext, errorCode);
                            } else {
                                emptyResultLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        // Cleared so a later failure that does not come from the retry button is
                        // not treated as a retry.
                        isRetry = false;
                    }

                    @Override
                    public void onWSBookResultSuccess(List<WonderBook> books, int statusCode) {
                        stopApiTimer();
                        displayShopBookList(books);
                    }
                });

            } else if (!getResources().getString(R.string.single_syllabus).isEmpty()) {
                BooksManager bookFetcher = new BooksManager();
                // Uses the first entry of level_tabs_order as the level, the single_syllabus
                // resource as the syllabus, and empty grade and grade id.
                bookFetcher.fetchBooks(getResources().getStringArray(R.array.level_tabs_order)[0], getResources().getString(R.string.single_syllabus), "", "", new BookResultListener() {
                    @Override
                    public void onWSBookResultFailed(String errorMsg, int errorCode) {
                        stopApiTimer();
                        Log.e(TAG, "Error Response - " + errorCode);
                        if (!isAdded() && mContext == null) {
                            return;
                        }
                        if (!isListenerNull()) {
                            mListener.controlShopLoader(false);
                        }
                        if (!isDetached() && errorCode == 401) {
                            if (!isListenerNull()) {
                                mListener.showSessionTimeoutDialog();
                            }
                        } else {
                            if (!isNetworkAvailable()) {
                                errorMsgTxt.setText(mContext.getString(R.string.no_connection_msg));
                                emptyImgView.setImageResource(R.drawable.no_internet_img);
                                noConnectionTxt.setVisibility(View.VISIBLE);
                            } else {
                                errorMsgTxt.setText(mContext.getString(R.string.no_result_found));
                                emptyImgView.setImageResource(R.drawable.img_assignment_empty);
                            }
                        }
                        shimmerView.stopShimmer();
                        shimmerView.setVisibility(View.GONE);
                        swipeToRefreshLayout.setRefreshing(false);

                        if (isRetry && liveCLassesViewAdapter == null) {
                            Utils.showErrorToast(mContext, errorCode);
                            emptyResultLayout.setVisibility(View.VISIBLE);
                        } else {
                            if (liveCLassesViewAdapter != null) {
                                Utils.showErrorToast(mContext, errorCode);
                            } else {
                                emptyResultLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        isRetry = false;
                    }

                    @Override
                    public void onWSBookResultSuccess(List<WonderBook> books, int statusCode) {
                        stopApiTimer();
                        // Because mAllShopBooks now is the same list object as books,
                        // PrepareShopBookList takes its new-list branch instead of clearing the
                        // list it is about to copy from.
                        mAllShopBooks = books;
                        displayShopBookList(books);
                    }
                });
            } else {
                // No request is made in this case; only the no-result message and image are set.
                errorMsgTxt.setText(mContext.getString(R.string.no_result_found));
                emptyImgView.setImageResource(R.drawable.img_assignment_empty);
            }
        }
    }

    /**
     * One-argument overload reached from getQuizDtl with a quiz id. Unlike the five-argument
     * getQuiz, it passes no book model, and its two callbacks take no action.
     */
    private void getQuiz(String resLink) {

        new ChapterFetcher().fetchQuiz(null, resLink, true, false, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
            }

            @Override
            public void onWSResultFailed(String errorMsg, int errorCode) {
            }
        });
    }

    /**
     * Runs after a book is added, either free or after payment confirmation. It looks up the
     * book's quiz details and requests the first quiz; when offline it only shows a toast.
     */
    private void getQuizDtl(String bookId) {
        if (isNetworkAvailable()) {
            ChapterFetcher chapterList = new ChapterFetcher();
            chapterList.fetchQuizDetails(bookId, new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject response, int statusCode) {
                    if (response != null) {
                        JSONArray quizDtlArr = response.optJSONArray("quizDetails");
                        // Only the first quiz entry is read. A response without "quizDetails"
                        // or with an empty array is skipped.
                        JSONObject quizJs = quizDtlArr != null ? quizDtlArr.optJSONObject(0) : null;
                        if (quizJs != null) {
                            getQuiz(quizJs.optString("quizId"));
                        }
                    }
                }

                @Override
                public void onWSResultFailed(String errorMsg, int errorCode) {
                }
            });
        } else {
            Toast.makeText(mContext, "No Internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must run after onCreateView, because the layout managers, touch listener and filter dialog
     * are all built with mContext and the views come from the inflated layout.
     */
    private void init(View view) {
        if (getActivity() != null) {
            // The host is cast to WAHomeScreenActivity to borrow its snackbar; any other host
            // activity type makes this cast throw ClassCastException. The snackbar is used by many
            // later flows.
            customSnackBar = ((WAHomeScreenActivity) getActivity()).customSnackBar;
        }

        shimmerView = view.findViewById(R.id.shimmer_view_container);
        // The shimmer placeholder runs until a fetch finishes; the failure callbacks,
        // setupEmptyFilterView, noInternetScreen and PrepareShopBookList stop it.
        shimmerView.startShimmer();
        emptyResultLayout = view.findViewById(R.id.emptyResultLayout);
        noConnectionTxt = view.findViewById(R.id.noConnectionTxt);


        LinearLayoutManager layoutmanager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);

        levelTagRecyclerView = view.findViewById(R.id.levelTagRecyclerView);
        levelTagRecyclerView.setVisibility(View.GONE);
        booksRecyclerView = view.findViewById(R.id.booksRecyclerView);
        // Clears event and the registration flag and hides the host loader, so the screen starts
        // with no pending action.
        setNormalState();
        // The isTablet resource picks three grid columns on tablets and two otherwise.
        if (getResources().getBoolean(R.bool.isTablet)) {
            // create a grid layout manager with 3 columns
            GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
            // set the layout manager to the RecyclerView
            booksRecyclerView.setLayoutManager(layoutManager);
        } else {
            // create a grid layout manager with 2 columns
            GridLayoutManager layoutManager = new GridLayoutManager(mContext, 2);
            // set the layout manager to the RecyclerView
            booksRecyclerView.setLayoutManager(layoutManager);
        }
        booksRecyclerView.addOnItemTouchListener(new LevelRecyclerItemClickListener(mContext, (view1, position) -> {
            // The bounds check drops taps that arrive while the list is empty or being swapped,
            // and also the -1 that getChildAdapterPosition returns for a child no longer bound to
            // a row.
            if (position >= 0 && position <= mShopBookList.size() - 1 && mShopBookList.get(position) != null) {
                if (!mShopBookList.get(position).getBookType().equalsIgnoreCase("print")) {
                    Bundle bundle = new Bundle();
                    // Each tap logs a Book_Open_Shop analytics event with the book id, then opens
                    // the details screen with that id as the "bookId" extra.
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + mShopBookList.get(position).getID());
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_shop");
                    mFirebaseAnalytics.logEvent("Book_Open_Shop", bundle);

                    Intent intent = new Intent(mContext, ShopBookDetailsActivity.class);
                    intent.putExtra("bookId", mShopBookList.get(position).getID());

                    startActivity(intent);

                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + mShopBookList.get(position).getID());
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_shop");
                    mFirebaseAnalytics.logEvent("Book_Open_Shop", bundle);

                    Intent intent = new Intent(mContext, ShopBookDetailsActivity.class);
                    intent.putExtra("bookId", mShopBookList.get(position).getID());
                    startActivity(intent);
                }
            }
        }));

        retryTxt = view.findViewById(R.id.retryTxt);
        errorMsgTxt = view.findViewById(R.id.errorMsgTxt);
        emptyImgView = view.findViewById(R.id.emptyImgView);

        // Retry hides the empty layout, shows the loader and sets isRetry, so a failure callback
        // that follows both toasts and shows the empty layout again. The reload itself is left to
        // the host through onFragmentLoaded("reload").
        retryTxt.setOnClickListener(v -> {
            emptyResultLayout.setVisibility(View.GONE);
            mListener.controlShopLoader(true);
            isRetry = true;
            mListener.onFragmentLoaded("reload");
        });


        booksRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        Bundle bundle = getArguments();
        swipeToRefreshLayout = view.findViewById(R.id.swipeToRefreshLayout);
        // Pull-to-refresh drops the subject filter back to the no-filter marker and asks the host
        // to reload. The refresh spinner stops in onPostExecute or in the failure callbacks.
        swipeToRefreshLayout.setOnRefreshListener(() -> {
            selectedClass = "null";
            isForcedRefresh = true;
            mListener.onFragmentLoaded("reload");
        });
        // The dialog is built once per view creation. onStop detaches its list adapter and onStart
        // attaches it again.
        initializeSubjectFilterDialog();
        levelStr = "Selected";
    }

    private void initializeSubjectFilterDialog() {
        dialog = new Dialog(mContext);
        // hide to default title for Dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // inflate the layout class_filter_view.xml and set it as contentView
        dialog.setContentView(R.layout.class_filter_view);
        dialog.setCanceledOnTouchOutside(true);
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        dialogHeight = Utils.calculateDPI(350, metrics);
        dialogWidth = Utils.calculateDPI(200, metrics);
        classListView = dialog.findViewById(R.id.classListView);
        // Single-choice mode lets the list mark one subject as chosen.
        classListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        classStrList = new ArrayList<>();
        classAdapter = new ArrayAdapter<String>(mContext, R.layout.filter_layout, classStrList);

        classListView.setAdapter(classAdapter);

        classListView.setOnItemClickListener((parent, view, position1, id) -> {
            // Tapping the subject that is already active, compared ignoring case, does nothing and
            // leaves the dialog open.
            if (!selectedClass.equalsIgnoreCase(classStrList.get(position1))) {

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Class: " + classStrList.get(position1));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Class_Filter_Shop");
                mFirebaseAnalytics.logEvent("Class_Filter_Shop_Apply", bundle);

                String selectedStr = classStrList.get(position1);
                // Choosing "All" while no filter is active returns before dismissing. For example,
                // selectedClass "null" and a tap on "All" passes the first check, because "null"
                // differs from "All", but stops here.
                if (selectedStr.equalsIgnoreCase("All")) {
                    if (selectedClass == null || selectedClass.equalsIgnoreCase("null")) {
                        return;
                    }
                }

                // "All" is stored as the "null" marker, so later checks treat it the same as no
                // filter.
                selectedClass = (selectedStr.equalsIgnoreCase("All")) ? "null" : selectedStr;

                dialog.dismiss();

                if (mListener != null) {
                    mListener.controlShopLoader(true);
                }

                // The list is cleared in place rather than replaced, because the adapter built in
                // PrepareShopBookList holds this same list object. notifyDataSetChanged then
                // redraws from the refilled contents.
                if (mShopBookList != null) {
                    mShopBookList.clear();
                } else {
                    mShopBookList = new ArrayList<>();
                }

                // With no filter, every book from filterBookList is restored; an empty source
                // shows the empty state instead of a blank grid.
                if (selectedClass.equalsIgnoreCase("null")) {
                    if (filterBookList.isEmpty()) {
                        setupEmptyFilterView();
                    } else {
                        emptyResultLayout.setVisibility(View.GONE);
                        noConnectionTxt.setVisibility(View.GONE);
                    }
                    mShopBookList.addAll(filterBookList);

                    liveCLassesViewAdapter.notifyDataSetChanged();
                } else {

                    List<WonderBook> bookList = new ArrayList<>();
                    try {
                        for (WonderBook book : filterBookList) {

                            // Each book's ISBN field is parsed as JSON, and the book matches when
                            // its "subject" value equals the chosen class ignoring case. A book
                            // whose field is not valid JSON ends the loop, and matches found
                            // before it are kept.
                            JSONObject extraJs = new JSONObject(book.getISBN());
                            if (extraJs.optString("subject").equalsIgnoreCase(selectedClass)) {
                                bookList.add(book);
                            }

                        }
                    } catch (JSONException exp) {
                        Log.e(TAG, "initializeSubjectFilterDialog: ", exp);
                    }
                    // No matching books shows the empty state with a connection-dependent message.
                    if (bookList.isEmpty()) {
                        setupEmptyFilterView();
                    } else {
                        if (emptyResultLayout != null) {
                            emptyResultLayout.setVisibility(View.GONE);
                            noConnectionTxt.setVisibility(View.GONE);
                        } else {
                            // When the field is null it is only looked up again from the current
                            // view; nothing is hidden in this pass.
                            if (getView() != null)
                                emptyResultLayout = getView().findViewById(R.id.emptyResultLayout);
                        }
                    }

                    mShopBookList.addAll(bookList);

                    // When no adapter exists yet, one is created over mShopBookList with the test
                    // button callback and any cached purchased ids.
                    if (liveCLassesViewAdapter == null) {
                        liveCLassesViewAdapter = new WAShopRecyclerAdapter(mContext, mShopBookList);
                        liveCLassesViewAdapter.setTestBtnCallBack(TestFragment.this);
                        if (isPurchasedBookIdsAvailable()) {
                            liveCLassesViewAdapter.setPurchasedBookIds(purchasedBookIds);
                        }
                        liveCLassesViewAdapter.notifyDataSetChanged();
                    } else {
                        liveCLassesViewAdapter.notifyDataSetChanged();
                    }
                }

                // The loader is hidden after both the no-filter and the filtered path.
                if(mListener != null) {
                    mListener.controlShopLoader(false);
                }

            }
        });
    }

    /**
     * Asks the server whether the book at position is already owned. If it is, a Test press opens
     * its test and anything else only shows a message. Otherwise an offer price other than empty,
     * "null" or "0.0" starts a paid checkout, and anything else adds the book as free.
     */
    private void isAlreadyInLibrary(String bookId) {
        mListener.controlShopLoader(true);

        BookPurchaser purchaseChecker = new BookPurchaser();
        purchaseChecker.checkBookPurchased(bookId, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {

                if (response != null) {
                    try {
                        // getBoolean throws JSONException when the key is missing, which the catch
                        // turns into a reset. An owned book with an event containing "Test", for
                        // example from the rank warning's TAKE TEST, continues to the chapter
                        // chain; an owned book with any other event, such as "Register", only
                        // shows the already-registered message.
                        if (response.getBoolean("bookAlreadyPurchased") && event.contains("Test")) {
                            getChaptersList(position);
                        } else if (response.getBoolean("bookAlreadyPurchased")) {
                            customSnackBar.show(getString(R.string.already_registered), -1);
                            setNormalState();
                        } else {
                            // The book comes from the position field set by onTestBtnPressed, not
                            // from bookId, so position must still point to the same book when the
                            // response arrives.
                            WonderBook book = mShopBookList.get(position);
                            // A price of "0.00" does not match "0" or "0.0", so such a book goes
                            // to the paid path.
                            if (book.getOfferPrice() != null && !book.getOfferPrice().isEmpty() && !book.getOfferPrice().equalsIgnoreCase("null") && !book.getOfferPrice().equalsIgnoreCase("0") && !book.getOfferPrice().equalsIgnoreCase("0.0")) {
                                shopBuyBook(false, "" + book.getID(), book.getOfferPrice());
                            } else {
                                shopBuyBook(true, "" + book.getID(), "");
                            }
                        }
                    } catch (JSONException exp) {
                        Log.e(TAG, exp.getMessage());
                        setNormalState();
                    }
                }
            }

            @Override
            public void onWSResultFailed(String errorMsg, int errorCode) {
                if (isAdded() && mContext != null && mListener != null && !isDetached()) {
                    Utils.showErrorToast(mContext, errorCode);
                    setNormalState();
                }
            }
        });
    }

    /**
     * Besides reporting whether the host listener is gone, it fills mContext from getActivity when
     * it is missing. That lets callbacks arriving after a view rebuild still have a context.
     */
    private boolean isListenerNull() {
        if (mContext == null) {
            mContext = getActivity();
        }
        if (mListener != null && mContext != null) {
            boolean isHomeScreen = mListener instanceof WAHomeScreenActivity;
        }
        return mListener == null;
    }

    /**
     * Returns true only when there is an active network reported as connected. It dereferences
     * mContext, so it needs a context to be set.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Creates the cache lazily. When the cache is empty and the host has ids, it copies them and
     * returns true; for example, an empty cache and host ids ["12"] become ["12"]. A non-empty
     * cache returns true without asking the host, so newer host ids arrive only through the
     * broadcast.
     */
    private boolean isPurchasedBookIdsAvailable() {
        if (purchasedBookIds == null) {
            purchasedBookIds = new ArrayList<>();
        }
        if (purchasedBookIds.isEmpty() && !isListenerNull() && !mListener.getPurchaseBookIds().isEmpty()) {
            purchasedBookIds.clear();
            purchasedBookIds.addAll(mListener.getPurchaseBookIds());
            return true;
        }
        return purchasedBookIds != null && !purchasedBookIds.isEmpty();

    }

    /**
     * Ends a flow, successful or failed, by clearing event and the pending-registration flag and
     * hiding the host loader, so the next button press starts from a clean state.
     */
    private void setNormalState() {
        event = "";
        isRequestRegistration = false;
        if (!isListenerNull())
            mListener.controlShopLoader(false);
    }

    // show layout according to network condition
    // to be called if an empty booklist has been received
    private void setupEmptyFilterView() {
        // Does nothing unless the fragment is added and has a context, because the messages below
        // need resources from mContext.
        if (mContext != null && isAdded()) {
            mListener.controlShopLoader(false);
            if (shimmerView != null) {
                shimmerView.stopShimmer();
                shimmerView.setVisibility(View.GONE);
            }
            swipeToRefreshLayout.setRefreshing(false);
            if (!isNetworkAvailable()) {
                errorMsgTxt.setText(mContext.getString(R.string.no_connection_msg));
                emptyImgView.setImageResource(R.drawable.no_internet_img);
                noConnectionTxt.setVisibility(View.VISIBLE);
            } else {
                errorMsgTxt.setText(mContext.getString(R.string.no_result_found));
                emptyImgView.setImageResource(R.drawable.img_assignment_empty);
            }
            // The null check covers the case where the filter dialog found the field unset and
            // only looked it up again.
            if (emptyResultLayout != null)
                emptyResultLayout.setVisibility(View.VISIBLE);
            isRetry = false;
        }

    }

    /**
     * The free path checks the primary slot's book model. A book already present there shows the
     * already-registered message; otherwise the book is added through addFreeBook. The paid path
     * goes to startPayment, which reads the title and price from mShopBookList at position.
     */
    private void shopBuyBook(boolean isFree, final String mBookId, String offerPrice) {
        if (isFree) {
            WonderPublishApplication wonderPublishApplication = WonderPublishApplication.getInstance();
            BookListResult model = wonderPublishApplication.getModelForSlot(WonderPublishApplication.primarySlot);
            isRequestRegistration = false;
            // A missing model, or a model without this book id, both count as not in the library.
            if (model == null || model.getBookById(mBookId) == null) {
                customSnackBar.show(getString(R.string.adding_to_your_library), -1);
                BookPurchaser bookPurchaser = new BookPurchaser();
                bookPurchaser.addFreeBook(mBookId, new ResultListener() {
                    @Override
                    public void onWSResultSuccess(JSONObject response, int statusCode) {
                        // The state is reset before the success dialog opens. The dialog shows the
                        // title and start date of the book at position, and getQuizDtl then looks
                        // up the new book's quiz.
                        setNormalState();
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + mBookId);
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "buy_book");
                        mFirebaseAnalytics.logEvent("Buy_Free_Book_Complete", bundle);
                        new PaymentSuccessDialog().showDialog(mContext);

                        WonderPublishApplication.isInitialized = true;
                        getQuizDtl(mBookId);
                    }

                    @Override
                    public void onWSResultFailed(String errorMsg, int errorCode) {
                        if (isAdded() && mContext != null && mListener != null && !isDetached()) {
                            Utils.showErrorToast(mContext, errorCode);
                        }
                    }
                });
            } else {
                customSnackBar.show(getString(R.string.already_registered), -1);
                setNormalState();
            }
        } else {
            startPayment();
        }
    }

    /**
     * Once stopApiTimer has cleared the flag, a tick does nothing. Otherwise a speed check picks
     * the message: a successful check asks the user to wait, and a failed check, while still
     * attached, reports a slow connection.
     */
    private void showApiCallTimeOutDialog() {
        if (!isAPitimeRunning) {
            return;
        }
        NetworkSpeedChecker fetcher = new NetworkSpeedChecker();
        fetcher.check(new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                customSnackBar.show("Taking more time than expected, please be Patient", 0);
            }

            @Override
            public void onWSResultFailed(String errorMsg, int errorCode) {
                if (isAdded() && mContext != null && mListener != null && !isDetached()) {
                    customSnackBar.show("Seems that network connection is too slow.", 0);
                }
            }
        });

    }

    /**
     * Warns that the test has ended and will not count toward ranking. When event contains that
     * escaped character followed by a space, the positive button reads BUY NOW; otherwise it reads
     * TAKE TEST. Both labels lead to the same ownership check.
     */
    private void showRankWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("TEST");
        builder.setMessage("The Following test has been ended.\nThe scores of this test will not be considered for All India Ranking.\n\n");
        // Add the buttons
        if (event.contains("\u20b9 ")) {
            builder.setPositiveButton("BUY NOW", null);
        } else {
            builder.setPositiveButton("TAKE TEST", null);
        }
        builder.setNegativeButton("CANCEL", null);

        // Create the AlertDialog
        final AlertDialog dialog = builder.create();
        dialog.show();

        // The button listeners are set after show() because getButton returns null before the
        // dialog is shown. Setting them directly means the dialog closes only through the explicit
        // dismiss calls.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // position is read at click time, so it must still refer to the book whose button
            // opened this warning.
            checkBookInLibrary(mShopBookList.get(position).getID());
            dialog.dismiss();
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
            dialog.dismiss();
        });

    }

    /**
     * Empty or null input yields the current local time. Otherwise the literal ".000" and the "T"
     * separator are removed so that "yyyy-MM-dd HH:mm:ss" can parse the rest. Any other
     * millisecond digits or a zone suffix stay in the text and make Joda's parse throw
     * IllegalArgumentException.
     */
    private LocalDateTime stringToDate(String dateStr) {

        if (dateStr == null || dateStr.isEmpty()) {
            return LocalDateTime.now();
        }
        String dateWithoutMillis = dateStr.replace(".000", "");
        String dateToString = dateWithoutMillis.replace("T", " ");
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime date = LocalDateTime.parse(dateToString, formatter);
        return date;
    }

    /**
     * The list is handed to an AsyncTask: copying happens in doInBackground and binding happens on
     * the UI thread in onPostExecute.
     */
    public void displayShopBookList(List<WonderBook> wonderBookList) {
        PrepareShopBookList prepare = new PrepareShopBookList(wonderBookList);
        prepare.execute();
    }

    /**
     * Second step of the test launch. It reads the book model that getChaptersList stored in the
     * primary slot, fetches the quiz for resourceId, and opens the instructions screen when the
     * response carries exam data.
     */
    private void getQuiz(String resLink, final String chapterId, String chapterName, String resourceId, int pos) {
        ChapterFetcher chapList = new ChapterFetcher();
        WonderPublishApplication app = WonderPublishApplication.getInstance();
        BookListResult isbnBook = app.getModelForSlot(WonderPublishApplication.primarySlot);
        boolean isDemo = false;
        chapList.fetchQuiz(isbnBook, resourceId, Boolean.TRUE, isDemo, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                // Test starts only when "examMst" exists and is not the text "null"; a JSON null
                // value reads as "null" through optString and therefore also counts as missing.
                if (response.has("examMst") && response.optString("examMst") != null && !response.optString("examMst").equalsIgnoreCase("null")) {
                    Intent intent = new Intent(mContext,
                            TestInstructionActivity.class);
                    intent.putExtra("jsonData", response.toString());
                    intent.putExtra("bookId", mShopBookList.get(pos).getID());
                    intent.putExtra("chapterId", chapterId);
                    // The extra is true only when this fragment sits inside a WAShopFragment
                    // parent.
                    intent.putExtra("shopView", getParentFragment() instanceof WAShopFragment);
                    intent.putExtra("chapterName", chapterName);
                    intent.putExtra("quizId", resourceId);

                    // Started through the activity with request code 321, so the result returns to
                    // the host activity's onActivityResult rather than to this fragment.
                    mContext.startActivityForResult(intent, 321);
                    // If examMst is missing, the else branch below resets the loader.
                    setNormalState();
                } else {
                    setNormalState();
                }
            }

            @Override
            public void onWSResultFailed(String errorMsg, int errorCode) {
                if (isAdded() && mContext != null && mListener != null && !isDetached()) {
                    Utils.showErrorToast(mContext, errorCode);
                    setNormalState();
                }
            }
        });
    }

    public boolean getFilterState() {
        return isFilterEnabled;
    }

    /**
     * Switches straight to the no-connection empty state. It uses the view fields directly, so it
     * needs init to have run first.
     */
    public void noInternetScreen() {
        shimmerView.setVisibility(View.GONE);
        shimmerView.stopShimmer();
        errorMsgTxt.setText(mContext.getString(R.string.no_connection_msg));
        emptyImgView.setImageResource(R.drawable.no_internet_img);
        noConnectionTxt.setVisibility(View.VISIBLE);
        emptyResultLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The host must implement OnFragmentInteractionListener; any other host fails at attach
        // with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Each attach also asks the shared server-time manager to resynchronise.
        ServerTimeManager librarySession = ServerTimeManager.getInstance();
        librarySession.syncServerTime();
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Nearly every later method uses mContext, which is first set here from the host activity.
        mContext = getActivity();
        sharedPrefs = PublishSharedPrefs.getInstance(mContext);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_level, container, false);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Reset so that when the view is created again, onResume loads the list again instead of
        // assuming it is present.
        fragmentLoaded = false;
        // Unregisters the receiver registered in onViewCreated, matching the view's lifetime.
        if (showPriceListener != null)
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(showPriceListener);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks arriving after detach see a null listener through isListenerNull or their
        // mListener checks and skip host calls.
        mListener = null;
        fragmentLoaded = false;
    }

    @Override
    public void onPaymentError(int i, String s) {
        // The checkout's error text is shown in the host snackbar and logged along with its code.
        customSnackBar.show(s, -1);
        Log.e(TAG, "Payment Faliure: " + s + " code: " + i);

    }

    @Override
    public void onPaymentSuccess(String s) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "PaymentId: " + s);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "buy_book");
            mFirebaseAnalytics.logEvent("Buy_Book_Completed", bundle);

            Toast.makeText(mContext, "Redirecting...", Toast.LENGTH_SHORT).show();
            BookPurchaser bookPurchaser = new BookPurchaser();
            // Confirms the purchase with the server using the book at position, its offer price,
            // currency INR and the payment id s. On success the state is reset, the success dialog
            // opens and the book's quiz details are requested.
            bookPurchaser.confirmPurchase(mShopBookList.get(position).getID(), "null", mShopBookList.get(position).getOfferPrice(), "INR", s, "book", "mobile", new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject response, int statusCode) {
                    setNormalState();
                    PaymentSuccessDialog paymentSuccessDialog = new PaymentSuccessDialog();
                    paymentSuccessDialog.showDialog(mContext);

                    WonderPublishApplication.isInitialized = true;
                    getQuizDtl(mShopBookList.get(position).getID());
                }

                @Override
                public void onWSResultFailed(String errorMsg, int errorCode) {
                    if (isAdded() && mContext != null && mListener != null && !isDetached()) {
                        Utils.showErrorToast(mContext, errorCode);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error while sending payment confirmation to server", e);
            customSnackBar.showWithAction("Sorry, we are facing some problems regarding payment.\nPlease try again later.",
                    "OK", -2, () -> customSnackBar.dismiss());
        }

    }

    @Override
    public void onResume() {

        // The host's filter control is enabled only when filterBookList has at least one book.
        if (filterBookList != null && filterBookList.size() > 0) {
            mListener.onClassFilterInteraction(true);
        } else {
            mListener.onClassFilterInteraction(false);
        }

        // Fetches only when arguments were supplied and no list has been bound since the view was
        // created.
        if (getArguments() != null && !fragmentLoaded) {
            shimmerView.startShimmer();
            getLatestLevelBooks();
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attaches the adapters again that onStop may have removed, so the filter list shows its
        // items after the fragment comes back.
        if (classAdapter != null) {
            classListView.setAdapter(classAdapter);
        }
        if (levelAdapter != null) {
            levelTagRecyclerView.setAdapter(levelAdapter);
        }

    }

    @Override
    public void onStop() {
        // The class list adapter is detached while the fragment is stopped and attached again in
        // onStart.
        if (classListView != null) {
            classListView.setAdapter(null);
        }

        super.onStop();
    }

    /**
     * Routes by substring in a fixed order: "Register", then "Test", then "Rank", so a label
     * containing both "Register" and "Test" registers. An access token of "nil" means signed out;
     * the position and flag are then saved and the host opens the sign-in sheet, and
     * registerForTest can later resume the saved action.
     */
    public void onTestBtnPressed(String event, int position) {
        this.event = event;
        if (event.contains("Register")) {
            if (!PublishSharedPrefs.getInstance(mContext).getAccessToken().equalsIgnoreCase("nil")) {
                isRequestRegistration = true;
                this.position = position;
                registerForTest();
            } else {
                // ask the host to show the sign in bottom sheet
                isRequestRegistration = true;
                this.position = position;
                mListener.libraryLoginBottomSheet();
            }
        } else if (event.contains("Test")) {
            if (!PublishSharedPrefs.getInstance(mContext).getAccessToken().equalsIgnoreCase("nil")) {
                isRequestRegistration = false;
                this.position = position;
                showRankWarning();
            } else {
                // ask the host to show the sign in bottom sheet
                this.position = position;
                mListener.libraryLoginBottomSheet();
            }
        } else if (event.contains("Rank")) {
            // Rank opens without any sign-in check, passing the book id to RankActivity.
            isRequestRegistration = false;
            Intent intent = new Intent(mContext, RankActivity.class);
            intent.putExtra("bookId", mShopBookList.get(position).getID());
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onTestBtnPressed(WonderBook book) {
        // The book is turned into its index in mShopBookList with indexOf, so later lookups by
        // position refer to that list; this overload assumes the "Test" action.
        onTestBtnPressed("Test", mShopBookList.indexOf(book));
    }

    @Override
    public void onTestBtnPressed(String event, WonderBook book) {
        onTestBtnPressed(event, mShopBookList.indexOf(book));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The id list is created before the receiver is registered, so a broadcast never meets a
        // null list.
        purchasedBookIds = new ArrayList<>();
        init(fragmentView);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(showPriceListener, new IntentFilter("showShopPrice"));

        // Tells the host the view is ready, with an empty string, unlike the "reload" sent by
        // retry and refresh.
        mListener.onFragmentLoaded("");

    }

    /**
     * Resumes the action saved in onTestBtnPressed, typically after sign-in. A pending
     * registration that is still signed out ends with "Login Stopped.". A signed-in pending
     * registration starts the ownership check and then clears the flag. Without a pending
     * registration, a saved "Test" event shows the rank warning and a "Rank" event opens the rank
     * screen.
     */
    public void registerForTest() {
        if (isRequestRegistration && PublishSharedPrefs.getInstance(mContext).getAccessToken().equalsIgnoreCase("nil")) {
            customSnackBar.show("Login Stopped.", -1);
            setNormalState();
            return;
        }

        if (isRequestRegistration) {
            checkBookInLibrary(mShopBookList.get(position).getID());
            isRequestRegistration = false;
        } else if (!event.isEmpty()) {
            if (event.contains("Test")) {
                if (!PublishSharedPrefs.getInstance(mContext).getAccessToken().equalsIgnoreCase("nil")) {
                    isRequestRegistration = false;
                    showRankWarning();
                } else {
                    // ask the host to show the sign in bottom sheet
                    mListener.libraryLoginBottomSheet();
                }
            } else if (event.contains("Rank")) {
                isRequestRegistration = false;
                Intent intent = new Intent(mContext, RankActivity.class);
                intent.putExtra("bookId", mShopBookList.get(position).getID());
                mContext.startActivity(intent);
            }
        }
    }

    // repeatedly warns about a slow response while an API call is running
    protected void startApiTimer() {
        // The flag is set before posting, so the first tick sees it. The runnable then posts
        // itself again every API_TIME_DURATION while the flag stays true.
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
     * Opens the payment checkout for the book at position. The amount is the offer price times 100
     * in subunits, so "199" becomes 19900.0 and is sent as "19900.0". A price that does not parse
     * as a number throws NumberFormatException, which the catch turns into an error toast with
     * code -3.
     */
    public void startPayment() {
        final Activity activity = mContext;
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Begin_Checkout");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "buy_test");
        mFirebaseAnalytics.logEvent("Buy_Book_Checkout_Start", bundle);

        final Checkout co = new Checkout();
        co.setImage(R.mipmap.ic_launcher);

        try {
            JSONObject options = new JSONObject();
            options.put("name", getResources().getString(R.string.organization_name));
            options.put("description", mShopBookList.get(position).getTitle());
            options.put("currency", "INR");
            Double price = Double.parseDouble(mShopBookList.get(position).getOfferPrice()) * 100;
            options.put("amount", price + "");//pass amount in currency subunits

            JSONObject preFill = new JSONObject();
            preFill.put("name", WonderPublishApplication.getInstance().getPreferences().getUserName());

            // A stored email starting with "Google" or "google" has those six characters removed
            // before prefill; for example, "Googleabc" becomes "abc".
            if (WonderPublishApplication.getInstance().getPreferences().getUserEmail().startsWith("Google") ||
                    WonderPublishApplication.getInstance().getPreferences().getUserEmail().startsWith("google")) {
                preFill.put("email", WonderPublishApplication.getInstance().getPreferences().getUserEmail().substring(6));

            } else {
                preFill.put("email", WonderPublishApplication.getInstance().getPreferences().getUserEmail());

            }

            preFill.put("contact", WonderPublishApplication.getInstance().getPreferences().getUserMobile());

            JSONObject theme = new JSONObject();
            theme.put("color", "#F05A2A");

            options.put("prefill", preFill);

            options.put("theme", theme);
            // The checkout opens on the host activity with the options built above, including
            // name, contact and theme.
            co.open(activity, options);
        } catch (Exception e) {
            Utils.showErrorToast(mContext, -3);
            Log.e(TAG, "Error in payment process", e);
        }
    }

    /**
     * Stopping clears the flag and removes ticks already queued, so none of them run.
     */
    protected void stopApiTimer() {
        isAPitimeRunning = false;
        if (apiTimeHandler != null) {
            apiTimeHandler.removeCallbacksAndMessages(null);
        }

    }

    public void updateTestTimer(boolean isVisible) {
        // Asks the adapter, when one exists, to bind every row again.
        if (liveCLassesViewAdapter != null) {
            liveCLassesViewAdapter.notifyDataSetChanged();
        }
    }

    public void tagClicked(int position) {
    }

    /**
     * Callback type used by LevelRecyclerItemClickListener to report the tapped child view and its
     * adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    // must be implemented by the activity that hosts this fragment
    public interface OnFragmentInteractionListener {
        /**
         * Called with true when a request starts and with false when it ends or fails.
         */
        void controlShopLoader(boolean disappear);

        /**
         * Receives "" when the view is first created and "reload" from the retry text and
         * pull-to-refresh.
         */
        void onFragmentLoaded(String str);

        void showSessionTimeoutDialog();

        /**
         * Read by isPurchasedBookIdsAvailable when the local cache of purchased ids is empty.
         */
        List<String> getPurchaseBookIds();

        void refreshCategories();

        /**
         * Requested when an action needs sign-in and the stored access token is "nil".
         */
        void libraryLoginBottomSheet();

        /**
         * Tells the host whether its subject filter control should be enabled.
         */
        void onClassFilterInteraction(boolean isEnabled);

    }

    // on touch recycler view listener class implementation.
    public class LevelRecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        /**
         * The detector reports true only for a single tap going up, so scrolls and long presses
         * never count as clicks.
         */
        GestureDetector mGestureDetector;
        /**
         * This field hides the fragment's mListener inside this class; here it is the item-click
         * callback, while isListenerNull still checks the fragment's host listener.
         */
        private OnItemClickListener mListener;

        LevelRecyclerItemClickListener(Context context, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());

            // A click fires only when the touch is over a child, the host listener is still
            // present, and the detector recognises a single tap.
            if (childView != null && !isListenerNull() && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }
            // Returning false keeps the RecyclerView scrolling normally and lets children still
            // receive the touch.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {

        }
    }


    /**
     * Copies a fetched list into mAllShopBooks on a background thread, then on the UI thread binds
     * it to the grid and ends the loading indicators. hasSomeThingWentWrong is set only when the
     * check at the start throws a NullPointerException.
     */
    private class PrepareShopBookList extends AsyncTask<Void, Void, Void> {

        private List<WonderBook> wonderBookList;
        private Boolean hasSomeThingWentWrong = false;

        private PrepareShopBookList(List<WonderBook> list) {
            wonderBookList = list;
        }

        private PrepareShopBookList() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Returning early skips the copy, but onPostExecute still runs and binds the list.
                if (mContext == null || !isAdded()) {
                    return null;
                }

                Bundle args = getArguments();

            } catch (NullPointerException e) {
                Log.e(TAG, "Error while PrepareShopBookList (doInBackground) : ", e);
                hasSomeThingWentWrong = true;
            }
            // When mAllShopBooks is a different list, it is emptied and refilled in place with the
            // new books.
            if (mAllShopBooks != null && mAllShopBooks != wonderBookList) {
                mAllShopBooks.clear();
            } else {
                // a fresh list, so clearing never empties the list being shown
                mAllShopBooks = new ArrayList<>();
            }

            mAllShopBooks.addAll(wonderBookList);

            return null;
        }


        /**
         * The list becomes mShopBookList and also backs a new adapter, so later in-place edits by
         * the filter dialog change what the grid shows. A non-empty list gets its own adapter with
         * cached purchased ids. An empty or null list removes the adapter and shows a
         * connection-dependent empty state.
         */
        private void displayShopBookList(List<WonderBook> finaleList) {
            try {
                mShopBookList = finaleList;
                if (finaleList != null && !finaleList.isEmpty() && booksRecyclerView != null) {
                    liveCLassesViewAdapter = new WAShopRecyclerAdapter(mContext, finaleList);
                    liveCLassesViewAdapter.setTestBtnCallBack(TestFragment.this);
                    if (isPurchasedBookIdsAvailable()) {
                        liveCLassesViewAdapter.setPurchasedBookIds(purchasedBookIds);
                    }
                    booksRecyclerView.setAdapter(liveCLassesViewAdapter);
                    emptyResultLayout.setVisibility(View.GONE);
                    noConnectionTxt.setVisibility(View.GONE);
                } else {// show no result layout
                    WonderPublishApplication.crashReportPending = false;
                    if (booksRecyclerView != null)
                        booksRecyclerView.setAdapter(null);
                    if (!isNetworkAvailable()) {
                        errorMsgTxt.setText(mContext.getString(R.string.no_connection_msg));
                        emptyImgView.setImageResource(R.drawable.no_internet_img);
                        noConnectionTxt.setVisibility(View.VISIBLE);
                    } else {
                        errorMsgTxt.setText(mContext.getString(R.string.no_result_found));
                        emptyImgView.setImageResource(R.drawable.img_assignment_empty);
                    }
                    emptyResultLayout.setVisibility(View.VISIBLE);

                    // The filter flag is cleared only when no subject is selected; an active
                    // subject keeps its current state.
                    if (selectedClass == null || selectedClass.isEmpty() || selectedClass.equalsIgnoreCase("null")) {
                        isFilterEnabled = false;
                    }
                }

            } catch (NullPointerException exp) {
                showEmptyLayout();
            }

        }

        /**
         * Stops the loader, shimmer and refresh spinner. The empty layout appears only when the
         * adapter has no rows, so a list already on screen stays visible.
         */
        private void showEmptyLayout() {
            mListener.controlShopLoader(false);
            shimmerView.stopShimmer();
            shimmerView.setVisibility(View.GONE);
            swipeToRefreshLayout.setRefreshing(false);
            if (liveCLassesViewAdapter != null && liveCLassesViewAdapter.getItemCount() >= 1) {
                if (liveCLassesViewAdapter != null) {
                    int count = liveCLassesViewAdapter.getItemCount();
                }
            } else {
                emptyResultLayout.setVisibility(View.VISIBLE);
            }
            isRetry = false;
        }

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            if (hasSomeThingWentWrong) {
                showEmptyLayout();
            } else {
                displayShopBookList(wonderBookList);
                tagClicked = false;
                fragmentLoaded = true;

                isRetry = false;
                setNormalState();
                shimmerView.stopShimmer();
                shimmerView.setVisibility(View.GONE);

                if (!isListenerNull())
                    mListener.onClassFilterInteraction(isFilterEnabled);
                swipeToRefreshLayout.setRefreshing(false);
                if (!isListenerNull())
                    mListener.controlShopLoader(false);
            }
        }
    }

    /**
     * Non-cancellable confirmation dialog showing the title and test start date of the book at
     * position.
     */
    public class PaymentSuccessDialog {
        TextView dateTxt, testTitleTxt, emojiTxt;
        Button startReadingBtn;

        void showDialog(Activity activity) {
            AlertDialog.Builder dialog_builder = new AlertDialog.Builder(activity);
            dialog_builder.setCancelable(false);

            @SuppressLint("InflateParams")
            View dialog_view = View.inflate(activity, R.layout.test_register_dialog, null);

            dateTxt = dialog_view.findViewById(R.id.dateTxt);
            testTitleTxt = dialog_view.findViewById(R.id.testTitleTxt);
            emojiTxt = dialog_view.findViewById(R.id.emojiTxt);
            startReadingBtn = dialog_view.findViewById(R.id.paysuccesslibbtn);

            // On API level 22 and below the emoji text is hidden rather than filled.
            if (android.os.Build.VERSION.SDK_INT <= 22)
                emojiTxt.setVisibility(View.GONE);
            else
                emojiTxt.setText(mContext.getResources().getString(R.string.paymentsuccessemoticon));

            testTitleTxt.setText(mShopBookList.get(position).getTitle());
            dateTxt.setText(mShopBookList.get(position).getTestStartDate());

            dialog_builder.setView(dialog_view);

            dialog_builder.setPositiveButton("GO TO LIBRARY", null);

            dialog_builder.setNegativeButton("BROWSE MORE", null);

            final AlertDialog dialog = dialog_builder.create();
            dialog.show();

            // The buttons exist only after show(), which is why they are fetched and coloured
            // here.
            Button buttonpos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button buttonneg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            buttonpos.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
            buttonneg.setTextColor(mContext.getResources().getColor(R.color.colorActionBarText));

            // GO TO LIBRARY restarts the home activity in a cleared task with context
            // "shop_login_add_book" and the added book's id, then finishes the activity that
            // showed this dialog.
            buttonpos.setOnClickListener(v -> {
                WonderPublishApplication.isInitialized = true;
                Intent iLibrary = new Intent(activity, WAHomeScreenActivity.class);
                iLibrary.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                iLibrary.putExtra("context", "shop_login_add_book");
                iLibrary.putExtra("Added_Book_Id", mShopBookList.get(position).getID());
                WonderPublishApplication.loggingEnabled = false;
                mContext.startActivity(iLibrary);
                dialog.dismiss();
                activity.finish();

            });

            // BROWSE MORE only closes the dialog and leaves the grid as it is.
            buttonneg.setOnClickListener(v -> dialog.dismiss());
        }

    }

}
