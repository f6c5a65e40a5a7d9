/*
 * Lists books fetched from the server for the arguments passed in, and lets the user open a book,
 * register for or buy a test, take it, or view its ranks. getLatestLevelBooks builds the request
 * from the arguments or from a single-syllabus resource, then passes the result to
 * PrepareShopBookList, which copies it in the background and binds it to a LiveClassAdapter or
 * shows the empty layout on the main thread. A test button press stores event, position and
 * isRequestRegistration, and later steps read mShopBookList at that saved position:
 * registerForTest, showRankWarning, isAlreadyInLibrary, shopBuyBook, startPayment,
 * onPaymentSuccess and PaymentSuccessDialog. The host activity must implement
 * OnFragmentInteractionListener, which drives the shared loader, the login sheet and reload
 * requests.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.BooksManager;
import com.android.wslibrary.assignments.BookPurchaser;
import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.assignments.NetworkSpeedChecker;
import com.android.wslibrary.time.ServerTimeManager;
import com.android.wslibrary.listeners.BookResultListener;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderCategory;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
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
import com.mellevo.wonderpublish.Views.Adapters.LiveClassAdapter;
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

public class LiveClassesFragment extends Fragment implements PaymentResultListener, TestButtonListener {

    public static final String TEST_PREP_LEVEL = "Competitive Exams";
    /**
     * Delay in milliseconds used by startApiTimer, both before the first slow-network check and
     * between later checks.
     */
    private static final int API_TIME_DURATION = 5000;
    private final String TAG = getClass().getSimpleName();
    private final String ALL_INDIA_TEST_SERIES = "All India Test Series";
    /**
     * Host activity, set in onCreateView and set again by isListenerNull when it is null; network
     * callbacks check it before touching views because results can arrive after detach.
     */
    private Activity mContext;
    private FirebaseAnalytics mFirebaseAnalytics;
    private RecyclerView booksRecyclerView, levelTagRecyclerView;
    /**
     * filterBookList is the source the class filter dialog and onResume read from; mAllShopBooks
     * gets a copy of each fetched list in PrepareShopBookList.
     */
    private List<WonderBook> filterBookList, mAllShopBooks;
    /**
     * Books currently shown, indexed by adapter position; replaced by each completed fetch and
     * cleared and refilled in place by the class filter.
     */
    private List<WonderBook> mShopBookList;
    private View view, currentSyllabusView;
    private PublishSharedPrefs sharedPrefs;
    private View fragmentView;
    private OnFragmentInteractionListener mListener;
    /**
     * position is the book index saved by onTestBtnPressed and read later by the registration,
     * purchase, payment and dialog code; dialogHeight and dialogWidth hold 350 and 200 dp
     * converted to pixels.
     */
    private int position, dialogHeight, dialogWidth;
    private Dialog dialog;
    private HashMap<String, List<String>> classMap;
    private ListView classListView;
    private ArrayAdapter<String> classAdapter;
    private LevelTagsAdapter levelAdapter;
    private DeepLinkLoader levelBooksLoader;
    private TextView retryTxt, errorMsgTxt, noConnectionTxt;
    private ImageView emptyImgView;
    /**
     * isRetry marks a fetch started from the retry text, so a failure then shows both a toast and
     * the empty layout; isRequestRegistration tells registerForTest that the pending action is a
     * registration rather than a replay of event.
     */
    private boolean isRetry, isFilterEnabled, tagClicked, isRequestRegistration;
    private LinearLayout emptyResultLayout;
    private boolean isForcedRefresh;
    private SwipeRefreshLayout swipeToRefreshLayout;
    private CustomSnackBar customSnackBar;
    private ShimmerFrameLayout shimmerView;
    /**
     * Label of the last pressed test button; registerForTest and showRankWarning match substrings
     * of it such as Test, Rank or the rupee sign, and setNormalState resets it to empty.
     */
    private String event = "";
    /**
     * True while the slow-network timer may keep reposting itself; stopApiTimer clears it.
     */
    private boolean isAPitimeRunning;
    private Handler apiTimeHandler;
    /**
     * Ids of purchased books, created in onViewCreated and refilled either from the host or from
     * the showShopPrice broadcast.
     */
    private List<String> purchasedBookIds, classStrList, syllabusStrList;
    private View previousView;
    /**
     * The text "null", not a Java null, means no filter is selected; the swipe handler and the
     * class dialog both write that text.
     */
    private String selectedSyllabus = "null", selectedClass = "null";
    private List<WonderCategory> categoryList;
    /**
     * Request parameters for fetchBooks; each is overwritten from the arguments only when the
     * argument is present and non-empty.
     */
    private String level = "", syllabus = "", grade = "", gradeId = "";
    /**
     * Set true once a list has been displayed and false in onDestroyView and onDetach; onResume
     * fetches only while it is false.
     */
    private boolean fragmentLoaded = false;

    private LiveClassAdapter liveCLassesViewAdapter;
    private AVLoadingIndicatorView levelLoader;
    private String levelStr;
    /**
     * Delegates to isAlreadyInLibrary, which either reports the book as owned or starts the free
     * or paid purchase flow for the book at position.
     */
    private void checkBookInLibrary(String bookId) {
        isAlreadyInLibrary(bookId);
    }

    /**
     * Opens the first quiz of the book at position: fetches the chapters, takes the first
     * chapter's name and id, fetches that chapter's details, stores the BookListResult in the
     * primary slot and passes the first result's resLink and id to getQuiz. The shared loader is
     * shown here and hidden by setNormalState on each failure path.
     */
    private void getChaptersList(final int position) {
        mListener.controlShopLoader(true);
        final ChapterFetcher chapterList = new ChapterFetcher();
        final String bookId = mShopBookList.get(position).getID();
        chapterList.fetchChapters(bookId, false, true, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int code) {
                JSONObject chapterObj = new JSONObject();
                try {
                    JSONArray chapterJsonArray = response.optJSONArray("chapters");
                    // An empty chapters array makes getJSONObject throw JSONException; chapterObj
                    // then stays an empty object, so optString below yields empty strings for name
                    // and chapterId.
                    chapterObj = chapterJsonArray.getJSONObject(0);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                final String name = chapterObj.optString("name");
                final String chapterId = chapterObj.optString("chapterId");
                chapterList.getChapterDetails(bookId, 0, chapterId, false, true, new ChapterFetcher.ChapterListener() {
                    @Override
                    public void onWSChapterCallBack(JSONObject fileList, BookListResult bookListResult, int code) {
                        try {
                            // The book model must be in the primary slot before getQuiz runs,
                            // because getQuiz reads it back from there.
                            WonderPublishApplication.getInstance().setModelForSlot(bookListResult, WonderPublishApplication.primarySlot);
                            JSONArray resourceObjArr = fileList.optJSONArray("results");
                            JSONObject optResourceObj = resourceObjArr.optJSONObject(0);
                            // The resource's id is what getQuiz receives as its quizId argument.
                            getQuiz(optResourceObj.optString("resLink"), chapterId, name, optResourceObj.optString("id"), position);
                        } catch (NullPointerException ne) {
                            Log.e(TAG, "onWSChapterCallBack", ne);
                            setNormalState();
                        }
                    }

                    @Override
                    public void onWSChapterFailedCallBack(String callBackErrorMsg, int code) {
                        Utils.showErrorToast(mContext, code);
                        setNormalState();
                    }
                });
            }

            @Override
            public void onWSResultFailed(String callBackErrorMsg, int code) {
                // Drops the failure when the fragment is gone, since showing a toast needs a live
                // context.
                if (!isAdded() || mContext == null || mListener == null || isDetached()) {
                    return;
                }
                Utils.showErrorToast(mContext, code);
                setNormalState();
            }
        });
    }

    /**
     * Requests the book list for the current arguments. Three paths: with a user-selected course
     * and the course_selection flag on, the argument values are used; otherwise a non-empty
     * single_syllabus resource is used with the first level tab; otherwise the empty layout is
     * shown straight away and no request is sent. Returns early when there is no host listener or
     * no inflated view.
     */
    private void getLatestLevelBooks() {
        if (mListener == null) {
            return;
        }
        if (fragmentView == null) {
            return;
        }
        // Resets the shown list before the request, so the click handler's bounds check ignores
        // taps until the results arrive.
        mShopBookList = new ArrayList<>();
        mListener.controlShopLoader(true);
        emptyResultLayout.setVisibility(View.GONE); //initially empty layout hidden
        noConnectionTxt.setVisibility(View.GONE);
        isFilterEnabled = false;
        mListener.onClassFilterInteraction(isFilterEnabled);

        // Both conditions must hold for this path; an empty course selection or a false
        // course_selection flag falls through to the single-syllabus check.
        if(!Mellevo.getInstance().getLibraryDb().getUserSelectedCourse().isEmpty() &&getResources().getBoolean(R.bool.course_selection)){

            Bundle bundle = getArguments();

            // Without arguments the fields keep whatever values they held before, which start as
            // empty strings.
            if(bundle!=null){
                if(bundle.getString("level")!=null&&!bundle.getString("level").isEmpty())
                    level = bundle.getString("level");
                if(bundle.getString("syllabus")!=null&&!bundle.getString("syllabus").isEmpty())
                    syllabus = bundle.getString("syllabus");
                if(bundle.getString("grade")!=null&&!bundle.getString("grade").isEmpty())
                    grade = bundle.getString("grade");
                if(bundle.getString("gradeId")!=null&&!bundle.getString("gradeId").isEmpty())
                    gradeId = bundle.getString("gradeId");
            }

            BooksManager bookFetcher = new BooksManager();
            bookFetcher.fetchBooks( level, syllabus, grade, gradeId, new BookResultListener() {
                @Override
                public void onWSBookResultFailed(String callBackErrorMsg, int code) {
                    stopApiTimer();
                    Log.e(TAG, "Error Response - " + code);
                    // Stops only when the fragment is both not added and without a context; in
                    // every other case the error state is rendered.
                    if (!isAdded() && mContext == null) { //breaks the workflow, if fragment is detached
                        return;
                    }
                    if (!isListenerNull()) {
                        mListener.controlShopLoader(false);
                    }
                    // A 401 on an attached fragment asks the host for the session timeout dialog;
                    // any other code shows the no-connection or no-result message, chosen by the
                    // current connectivity.
                    if (isDetached() || code != 401) {
                        if (!isNetworkAvailable()) {
                            errorMsgTxt.setText(mContext.getString(R.string.no_connection_msg));
                            emptyImgView.setImageResource(R.drawable.no_internet_img);
                            noConnectionTxt.setVisibility(View.VISIBLE);
                        } else {
                            errorMsgTxt.setText(mContext.getString(R.string.no_result_found));
                            emptyImgView.setImageResource(R.drawable.img_assignment_empty);
                        }
                    } else {
                        if (!isListenerNull()) {
                            mListener.showSessionTimeoutDialog();
                        }
                    }
                    shimmerView.stopShimmer();
                    shimmerView.setVisibility(View.GONE);
                    swipeToRefreshLayout.setRefreshing(false);
                    // Example: a retry that fails before any adapter exists shows a toast and the
                    // empty layout; any failure after an adapter exists shows only the toast and
                    // keeps the old rows; a first-load failure shows the empty layout with no
                    // toast.
                    if (isRetry && liveCLassesViewAdapter == null) {
                        Utils.showErrorToast(mContext, code);
                        emptyResultLayout.setVisibility(View.VISIBLE);
                    } else if (liveCLassesViewAdapter != null) {
                        Utils.showErrorToast(mContext, code);
                    } else {
                        emptyResultLayout.setVisibility(View.VISIBLE);
                    }
                    isRetry = false;
                }

                @Override
                public void onWSBookResultSuccess(List<WonderBook> shopBooks, int code) {
                    // The timer is stopped before display, so no slow-network snackbar follows the
                    // arrival of results.
                    stopApiTimer();
                    displayShopBookList(shopBooks);

                }
            });

        }
        else if(!getResources().getString(R.string.single_syllabus).isEmpty()) {
            BooksManager bookFetcher = new BooksManager();
            String syll = getResources().getString(R.string.single_syllabus);
            // Uses the first entry of level_tabs_order as the level, the resource syllabus, and
            // empty grade and gradeId.
            bookFetcher.fetchBooks(getResources().getStringArray(R.array.level_tabs_order)[0], syll, "", "", new BookResultListener() {
                @Override
                public void onWSBookResultFailed(String callBackErrorMsg, int code) {
                    stopApiTimer();
                    Log.e(TAG, "Error Response - " + code);
                    if (!isAdded() && mContext == null) { //breaks the workflow, if fragment is detached
                        return;
                    }
                    if (!isListenerNull()) {
                        mListener.controlShopLoader(false);
                    }
                    if (isDetached() || code != 401) {
                        if (!isNetworkAvailable()) {
                            errorMsgTxt.setText(mContext.getString(R.string.no_connection_msg));
                            emptyImgView.setImageResource(R.drawable.no_internet_img);
                            noConnectionTxt.setVisibility(View.VISIBLE);
                        } else {
                            errorMsgTxt.setText(mContext.getString(R.string.no_result_found));
                            emptyImgView.setImageResource(R.drawable.img_assignment_empty);
                        }
                    } else {
                        if (!isListenerNull()) {
                            mListener.showSessionTimeoutDialog();
                        }
                    }
                    shimmerView.stopShimmer();
                    shimmerView.setVisibility(View.GONE);
                    swipeToRefreshLayout.setRefreshing(false);
                    if (isRetry && liveCLassesViewAdapter == null) {
                        Utils.showErrorToast(mContext, code);
                        emptyResultLayout.setVisibility(View.VISIBLE);
                    } else if (liveCLassesViewAdapter != null) {
                        Utils.showErrorToast(mContext, code);
                    } else {
                        emptyResultLayout.setVisibility(View.VISIBLE);
                    }
                    isRetry = false;
                }

                @Override
                public void onWSBookResultSuccess(List<WonderBook> shopBooks, int code) {
                    stopApiTimer();
                    // PrepareShopBookList copies the result into mAllShopBooks.
                    displayShopBookList(shopBooks);

                }
            });
        }
        else{
            // No source for a request: shows the no-result state directly and hides every loader.
            errorMsgTxt.setText(mContext.getString(R.string.no_result_found));
            emptyImgView.setImageResource(R.drawable.img_assignment_empty);
            mListener.controlShopLoader(false);
            shimmerView.stopShimmer();
            shimmerView.setVisibility(View.GONE);
            swipeToRefreshLayout.setRefreshing(false);
            emptyResultLayout.setVisibility(View.VISIBLE);
        }
    }

    private void getQuiz(String quizUrl) {
        final ChapterFetcher chapterFetcher =  new ChapterFetcher();;
        chapterFetcher.fetchQuiz(null, quizUrl,true, false, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int code) {

            }

            @Override
            public void onWSResultFailed(String callBackErrorMsg, int code) {

            }
        });
    }

    /**
     * Callback used by LevelRecyclerItemClickListener; it gets the tapped row view and its adapter
     * position, which can be RecyclerView.NO_POSITION (-1).
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * After a book is added, looks up its quiz details and passes the first entry's quizId to the
     * one-argument getQuiz. Without a network it shows a toast and returns; a null response or a
     * missing or empty quizDetails array ends the flow with no message.
     */
    private void getQuizDtl(final String bookId) {
        if (!isNetworkAvailable()) {
            Toast.makeText(mContext, "No Internet connection.", Toast.LENGTH_SHORT).show();
            return;
        }
        final ChapterFetcher chapterFetcher =  new ChapterFetcher();;
        chapterFetcher.fetchQuizDetails(bookId, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int code) {
                if(response != null) {
                    JSONArray quizDetailsArr = response.optJSONArray("quizDetails");
                    if (quizDetailsArr == null || quizDetailsArr.length() == 0) {
                        return;
                    }
                    JSONObject optQuiz = quizDetailsArr.optJSONObject(0);
                    getQuiz(optQuiz.optString("quizId"));
                }
            }

            @Override
            public void onWSResultFailed(String callBackErrorMsg, int code) {
            }
        });
    }

    /**
     * Binds the views and wires item clicks, retry, swipe refresh and the class filter dialog.
     * Runs from onViewCreated and needs mContext and mFirebaseAnalytics, which onCreateView sets;
     * the cast assumes the host activity is WAHomeScreenActivity so its snackbar can be used.
     */
    private void init(View view) {
        if (getActivity() != null) {
            customSnackBar = ((WAHomeScreenActivity) getActivity()).customSnackBar;
        }

        shimmerView = view.findViewById(R.id.shimmer_view_container);
        shimmerView.startShimmer();
        emptyResultLayout = view.findViewById(R.id.emptyResultLayout);

        noConnectionTxt = view.findViewById(R.id.noConnectionTxt);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        levelTagRecyclerView = view.findViewById(R.id.levelTagRecyclerView);
        levelTagRecyclerView.setVisibility(View.GONE);

        booksRecyclerView = view.findViewById(R.id.booksRecyclerView);
        // Clears any leftover event and registration flag and hides the host loader before the
        // first fetch.
        setNormalState();

        booksRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        booksRecyclerView.addOnItemTouchListener(new LevelRecyclerItemClickListener(mContext, (view1, position1) -> {
            // getChildAdapterPosition can return -1, and mShopBookList may have been reset or
            // refiltered since the rows were laid out, so the index is checked against the current
            // list.
            if (position1 < 0 || position1 > mShopBookList.size() - 1 )
                return;
            if(mShopBookList.get(position1)==null)
                return;
            // Both branches log the same Book_Open_Shop event and open ShopBookDetailsActivity
            // with the book id, so print and non-print books lead to the same screen.
            if (!mShopBookList.get(position1).getBookType().equalsIgnoreCase("print")) {

                Bundle bookOpenEventBundle = new Bundle();
                bookOpenEventBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + mShopBookList.get(position1).getID());
                bookOpenEventBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_shop");
                mFirebaseAnalytics.logEvent("Book_Open_Shop", bookOpenEventBundle);

                Intent detailLiveIntent = new Intent(mContext, ShopBookDetailsActivity.class);
                detailLiveIntent.putExtra("bookId", mShopBookList.get(position1).getID());
                startActivity(detailLiveIntent);
            } else {
                Bundle bookOpenEventBundle = new Bundle();
                bookOpenEventBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + mShopBookList.get(position1).getID());
                bookOpenEventBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_shop");
                mFirebaseAnalytics.logEvent("Book_Open_Shop", bookOpenEventBundle);

                Intent detailLiveIntent = new Intent(mContext, ShopBookDetailsActivity.class);
                detailLiveIntent.putExtra("bookId", mShopBookList.get(position1).getID());
                startActivity(detailLiveIntent);

            }
        }));

        retryTxt = view.findViewById(R.id.retryTxt);
        errorMsgTxt = view.findViewById(R.id.errorMsgTxt);
        emptyImgView = view.findViewById(R.id.emptyImgView);

        // Retry hides the empty layout, sets isRetry so a new failure also shows a toast, and asks
        // the host to reload instead of fetching here.
        retryTxt.setOnClickListener(view1 -> {
            emptyResultLayout.setVisibility(View.GONE);
            mListener.controlShopLoader(true);
            isRetry = true;
            mListener.onFragmentLoaded("reload");
        });

        booksRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        Bundle bundle = getArguments();

        swipeToRefreshLayout = view.findViewById(R.id.swipeToRefreshLayout);
        // Swipe clears the class filter to the no-filter value, records a forced refresh and asks
        // the host to reload.
        swipeToRefreshLayout.setOnRefreshListener(() -> {
            selectedClass = "null";
            isForcedRefresh = true;
            mListener.onFragmentLoaded("reload");
        });
        initializeSubjectFilterDialog();
        levelStr = "Selected";

    }

    /* Initialization for the custom spinner dialog to show class filter list */
    private void initializeSubjectFilterDialog() {
        // Custom Spinner to show the Subject filter dialog.
        dialog = new Dialog(mContext);
        // A title-less dialog whose list shows the class filter choices; tapping outside it closes
        // it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.class_filter_view);
        dialog.setCanceledOnTouchOutside(true);
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Converts 350 and 200 dp to pixels using this screen's display metrics.
        dialogHeight = Utils.calculateDPI(350, displayMetrics);
        dialogWidth = Utils.calculateDPI(200, displayMetrics);
        classListView = dialog.findViewById(R.id.classListView);
        classListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Backing list of the filter adapter; the adapter shows whatever this list holds after
        // notifyDataSetChanged.
        classStrList = new ArrayList<>();
        /* set String adapter values to list view */
        classAdapter = new ArrayAdapter<>(mContext, R.layout.filter_layout, classStrList);
        classListView.setAdapter(classAdapter);

        classListView.setOnItemClickListener((parent, view, position, id) -> {
            // Picking the filter that is already active, compared ignoring case, does nothing and
            // leaves the dialog open.
            if (selectedClass.equalsIgnoreCase(classStrList.get(position))) {
                return;
            }
            Bundle bookOpenEventBundle = new Bundle();
            bookOpenEventBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Class: " + classStrList.get(position));
            bookOpenEventBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Class_Filter_Shop");
            mFirebaseAnalytics.logEvent("Class_Filter_Shop_Apply", bookOpenEventBundle);

            // subject of clicked item
            String selectedClass = classStrList.get(position);

            // Picking All while no filter is active also returns early, leaving the dialog open.
            if (selectedClass.equalsIgnoreCase("All")) {
                if (this.selectedClass == null || this.selectedClass.equalsIgnoreCase("null")) {
                    return;
                }
            }
            // All is stored as the text "null", which the next branch treats as show every book.
            this.selectedClass = selectedClass.equalsIgnoreCase("All") ? "null" : selectedClass;
            dialog.dismiss();
            if (mListener != null) {
                mListener.controlShopLoader(true);
            }
            // Cleared in place rather than replaced, so every holder of this list object sees the
            // filtered contents.
            if (mShopBookList != null) {
                mShopBookList.clear();
            } else {
                mShopBookList = new ArrayList<>();
            }
            if (this.selectedClass.equalsIgnoreCase("null")) { //filtering books
                if (!filterBookList.isEmpty()) {
                    emptyResultLayout.setVisibility(View.GONE);
                    noConnectionTxt.setVisibility(View.GONE);
                } else {
                    setupEmptyFilterView();
                }
                mShopBookList.addAll(filterBookList);
                liveCLassesViewAdapter.notifyDataSetChanged();
            } else {
                // Each book's ISBN field is parsed as JSON and its subject value compared with the
                // filter ignoring case; an ISBN of {"subject":"Physics"} matches the filter
                // physics. An ISBN that fails to parse ends the loop, keeping only the matches
                // found before it.
                List<WonderBook> dupBookList = new ArrayList<>();
                try {
                    for (WonderBook wonderBook : filterBookList) {
                        JSONObject isbnObj = new JSONObject(wonderBook.getISBN());
                        if (isbnObj.optString("subject").equalsIgnoreCase(this.selectedClass)) {
                            dupBookList.add(wonderBook);
                        }
                    }
                } catch (JSONException je) {
                    Log.e(TAG, "initializeSubjectFilterDialog: ", je);
                }
                if (!dupBookList.isEmpty()) {
                    if (emptyResultLayout != null) {
                        emptyResultLayout.setVisibility(View.GONE);
                        noConnectionTxt.setVisibility(View.GONE);
                    } else {
                        if (getView() != null) {
                            emptyResultLayout = getView().findViewById(R.id.emptyResultLayout);
                        }
                    }
                } else {
                    setupEmptyFilterView();
                }
                mShopBookList.addAll(dupBookList);
                // Without an adapter a new one is built over mShopBookList but not set on the
                // recycler here.
                if (liveCLassesViewAdapter == null) {
                    liveCLassesViewAdapter = new LiveClassAdapter(mShopBookList);
                    liveCLassesViewAdapter.notifyDataSetChanged();
                } else {
                    liveCLassesViewAdapter.notifyDataSetChanged();
                }
            }

            if (mListener != null) {
                mListener.controlShopLoader(false);
            }
        });

    }

    /**
     * Asks the server whether the book is already owned. If it is, an already registered snackbar
     * is shown and state is reset; if not, the book at position is bought, going to payment when
     * it has a real offer price and to the free add otherwise.
     */
    private void isAlreadyInLibrary(final String bookID) {
        mListener.controlShopLoader(true);
        BookPurchaser purchaseChecker = new BookPurchaser();
        purchaseChecker.checkBookPurchased(bookID, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int code) {
                if (response != null) {
                    try {
                        if (response.getBoolean("bookAlreadyPurchased")) {
                            customSnackBar.show(getString(R.string.already_registered), Snackbar.LENGTH_SHORT);
                            setNormalState();
                        } else {
                            WonderBook dummyWonderBook = mShopBookList.get(position);
                            // A price counts as paid only when it is non-null, non-empty and is
                            // neither the text null nor 0.0; for example 49.0 goes to payment,
                            // while 0.0 or null is added free.
                            if (dummyWonderBook.getOfferPrice() != null && !dummyWonderBook.getOfferPrice().isEmpty() && !dummyWonderBook.getOfferPrice().equalsIgnoreCase("null") && !dummyWonderBook.getOfferPrice().equalsIgnoreCase("0.0")) {
                                shopBuyBook(false, "" + dummyWonderBook.getID(), dummyWonderBook.getOfferPrice()); //registered student who is buy a test
                            } else {
                                shopBuyBook(true, "" + dummyWonderBook.getID(), ""); //registered student who is buy a test
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        setNormalState();
                    }
                }
            }

            @Override
            public void onWSResultFailed(String callBackErrorMsg, int code) {
                if (!isAdded() || mContext == null || mListener == null || isDetached()) {
                    return;
                }
                Utils.showErrorToast(LiveClassesFragment.this.mContext, code);
                setNormalState();
            }
        });
    }

    /**
     * Also fills mContext from getActivity when it is null, so callers may find mContext set
     * afterwards; the result depends only on whether the host listener is attached.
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
     * Reports false when there is no active network or it is not connected; mContext must be
     * non-null.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Creates the list on first use and, while it is empty, fills it from the host's
     * getPurchaseBookIds. Returns true when the list ends non-empty: an empty local list with host
     * ids [a, b] copies both and returns true, and an empty host list returns false.
     */
    private boolean isPurchasedBookIdsAvailable() {
        if (purchasedBookIds == null) {
            purchasedBookIds = new ArrayList<>();
        }
        if (purchasedBookIds.isEmpty() && !isListenerNull() && !mListener.getPurchaseBookIds().isEmpty()) {
            purchasedBookIds.clear();
            purchasedBookIds.addAll(mListener.getPurchaseBookIds());
            return true;
        } else {
            return purchasedBookIds != null && !purchasedBookIds.isEmpty();
        }
    }

    /**
     * Replaces purchasedBookIds with the ids carried by a showShopPrice broadcast; the action is
     * compared ignoring case.
     */
    private BroadcastReceiver showPriceListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("showShopPrice")) {
                purchasedBookIds.clear();
                purchasedBookIds.addAll(intent.getStringArrayListExtra("purchasedBookIds"));
            }
        }
    };

    /**
     * Ends a registration, purchase or quiz flow: clears the saved event and registration flag and
     * hides the host loader while a listener is still attached.
     */
    private void setNormalState() {
        event = "";
        isRequestRegistration = false;
        if (!isListenerNull()) {
            mListener.controlShopLoader(false);
        }
    }

    /**
     * Shown when a filter leaves no books; does nothing unless the fragment has a context and is
     * added, and picks the no-connection or no-result message from the current connectivity.
     */
    private void setupEmptyFilterView() {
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
            if (emptyResultLayout != null) {
                emptyResultLayout.setVisibility(View.VISIBLE);
            }
            isRetry = false;
        }
    }

    /**
     * Free books are added through addFreeBook unless the primary-slot model already contains
     * them, in which case the already registered snackbar is shown; paid books go to startPayment,
     * which reads the price of the book at position.
     */
    private void shopBuyBook(boolean isFree, final String mBookId, String mPrice) {
        if (isFree) {
            BookListResult tempListResult = WonderPublishApplication.getInstance().getModelForSlot(WonderPublishApplication.primarySlot);
            isRequestRegistration = false;
            // A book already present in the primary-slot model counts as owned, so no add request
            // is sent.
            if (tempListResult == null || tempListResult.getBookById(mBookId) == null) {
                customSnackBar.show(getString(R.string.adding_to_your_library), Snackbar.LENGTH_SHORT);
                BookPurchaser bookPurchaser = new BookPurchaser();
                bookPurchaser.addFreeBook(mBookId, new ResultListener() {
                    @Override
                    public void onWSResultSuccess(JSONObject response, int code) {
                        setNormalState();

                        Bundle fBundle = new Bundle();
                        fBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + mBookId);
                        fBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "buy_book");
                        mFirebaseAnalytics.logEvent("Buy_Free_Book_Complete", fBundle);

                        PaymentSuccessDialog paymentSuccessDialog = new PaymentSuccessDialog();
                        paymentSuccessDialog.showDialog(mContext);

                        // After a successful add the app is marked initialized and the new book's
                        // quiz details are fetched.
                        WonderPublishApplication.isInitialized = true;
                        getQuizDtl(mBookId);
                    }

                    @Override
                    public void onWSResultFailed(String callBackErrorMsg, int code) {
                        if (!isAdded() || mContext == null || mListener == null || isDetached()) {
                            return;
                        }Utils.showErrorToast(LiveClassesFragment.this.mContext, code);

                    }
                });
            } else {
                customSnackBar.show(getString(R.string.already_registered), Snackbar.LENGTH_SHORT);
                setNormalState();
            }

        } else {

            startPayment();

        }
    }

    /**
     * Runs from the API timer and returns once stopApiTimer has cleared the flag; otherwise it
     * probes the network speed and shows one of two snackbars depending on whether the probe
     * succeeds.
     */
    private void showApiCallTimeOutDialog() {
        if (!isAPitimeRunning) {
            return;
        }
        NetworkSpeedChecker networkSpeedChecker = new NetworkSpeedChecker();
        networkSpeedChecker.check(new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int code) {
                customSnackBar.show("Taking more time than expected, please be Patient", Snackbar.LENGTH_LONG);
            }

            @Override
            public void onWSResultFailed(String callBackErrorMsg, int code) {
                if (!isAdded() || mContext == null || mListener == null || isDetached()) {
                    return;
                }
                customSnackBar.show("Seems that network connection is too slow.", Snackbar.LENGTH_LONG);
            }
        });
    }

    /**
     * Warns that the test has ended and its score will not count for ranking. The positive label
     * is BUY NOW when event contains the rupee sign followed by a space, otherwise TAKE TEST;
     * either way the button runs checkBookInLibrary for the saved position.
     */
    private void showRankWarning() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("TEST");
        String message = "The Following test has been ended.\nThe scores of this test will not be considered for All India Ranking.\n\n";
        alertDialog.setMessage(message);
        if(event.contains("₹ "))
            alertDialog.setPositiveButton("BUY NOW", null);
        else
            alertDialog.setPositiveButton("TAKE TEST", null);
        alertDialog.setNegativeButton("CANCEL", null);
        final AlertDialog dialog = alertDialog.create();
        dialog.show();

        // Listeners are attached after show because the dialog's buttons exist only then; a
        // listener set this way also keeps the dialog open until dismiss is called.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(view -> {
            checkBookInLibrary(mShopBookList.get(position).getID());
            dialog.dismiss();
        });

        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Parses a server timestamp: a value shaped yyyy-MM-ddTHH:mm:ss.000 loses .000 and has T
     * replaced by a space before matching the pattern. Null or empty input returns the current
     * time, and any other shape makes the parse throw IllegalArgumentException.
     */
    private LocalDateTime stringToDate(String date) {
        if (date == null || date.isEmpty()) {
            return LocalDateTime.now();
        }
        String dtStart = date;
        dtStart = dtStart.replace(".000", "");
        dtStart = dtStart.replace("T", " ");// normalise to 'yyyy-MM-dd HH:mm:ss'
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        return LocalDateTime.parse(dtStart, formatter);
    }

    /**
     * Starts a new PrepareShopBookList on each call, as an AsyncTask instance can be executed only
     * once.
     */
    public void displayShopBookList(List<WonderBook> wonderBookList) {
        PrepareShopBookList prepareShopBookList = new PrepareShopBookList(wonderBookList);
        prepareShopBookList.execute();
    }

    public boolean getFilterState() {
        return isFilterEnabled;
    }

    /**
     * Attaching fails with a RuntimeException unless the host implements
     * OnFragmentInteractionListener; each attach also asks ServerTimeManager to sync the server
     * time.
     */
    @Override
    public void onAttach(Context context) {
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        ServerTimeManager.getInstance().syncServerTime();
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Context, preferences and analytics are set here, before onViewCreated calls init, which
        // uses them.
        mContext = getActivity();
        sharedPrefs = PublishSharedPrefs.getInstance(mContext);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        fragmentView = inflater.inflate(R.layout.fragment_level, container, false);
        return fragmentView;
    }

    /**
     * Resetting fragmentLoaded makes the next onResume with arguments fetch again; the price
     * receiver is unregistered from LocalBroadcastManager.
     */
    @Override
    public void onDestroyView() {
        fragmentLoaded = false;
        if (showPriceListener != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(showPriceListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes isListenerNull true, so late network callbacks skip host
        // calls.
        mListener = null;
        fragmentLoaded = false;
    }

    @Override
    public void onPaymentError(int errorCode, String errorStr) {
        customSnackBar.show(errorStr, Snackbar.LENGTH_SHORT);
        Log.e(TAG, "Payment Faliure: " + errorStr + " code: " + errorCode);
    }

    @Override
    public void onPaymentSuccess(final String tranId) {
        try {
            Bundle fBundle = new Bundle();
            fBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "PaymentId: " + tranId);
            fBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "buy_book");
            mFirebaseAnalytics.logEvent("Buy_Book_Completed", fBundle);
            Toast.makeText(mContext, "Redirecting...", Toast.LENGTH_SHORT).show();
            BookPurchaser bookPurchaser = new BookPurchaser();

            String mBookId = mShopBookList.get(position).getID();
            String cartId = "null";
            String mPrice = mShopBookList.get(position).getOfferPrice();
            String currencyCode = "INR";
            String paymentMethod = "book";
            String digiAssets = "mobile";
            bookPurchaser.confirmPurchase(mBookId, cartId, mPrice, currencyCode, tranId, paymentMethod, digiAssets, new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject response, int code) {
                    setNormalState();
                    PaymentSuccessDialog paymentSuccessDialog = new PaymentSuccessDialog();
                    paymentSuccessDialog.showDialog(mContext);

                    WonderPublishApplication.isInitialized = true;
                    getQuizDtl(mShopBookList.get(position).getID());
                }

                @Override
                public void onWSResultFailed(String callBackErrorMsg, int code) {
                    if (!isAdded() || mContext == null || mListener == null || isDetached()) {
                        return;
                    }Utils.showErrorToast(LiveClassesFragment.this.mContext, code);

                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Error while sending payment confirmation to server", e);
            customSnackBar.showWithAction("Sorry, we are facing some problems regarding payment.\nPlease try again later.", "OK", Snackbar.LENGTH_INDEFINITE, () -> customSnackBar.dismiss());
        }
    }

    @Override
    public void onResume() {
        if (filterBookList != null && filterBookList.size() > 0) {
            mListener.onClassFilterInteraction(true);
        } else {
            mListener.onClassFilterInteraction(false);
        }
        if(getArguments()!=null&&!fragmentLoaded) {
            shimmerView.startShimmer();
            getLatestLevelBooks();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reattaches the adapters that onStop removed.
        if (classAdapter != null) {
            classListView.setAdapter(classAdapter);
        }
        if (levelAdapter != null) {
            levelTagRecyclerView.setAdapter(levelAdapter);
        }
    }

    @Override
    public void onStop() {
        // Detaches the class list adapter while stopped; onStart sets it back.
        if (classListView != null) {
            classListView.setAdapter(null);
        }
        super.onStop();
    }

    /**
     * Routes a test button by its label. Register registers when logged in, or opens the login
     * sheet with the registration pending; Test shows the rank warning when logged in, else the
     * login sheet; Rank opens RankActivity for that book without saving position. Labels are
     * matched by substring in this order, so one containing both Register and Test is treated as a
     * registration.
     */
    public void onTestBtnPressed(String eventDate, int position) {
        event = eventDate;
        if(eventDate.contains("Register")) {
            // An access token equal to nil, in any case, means the user is logged out.
            if (!PublishSharedPrefs.getInstance(mContext).getAccessToken().equalsIgnoreCase("nil")) {
                isRequestRegistration = true;
                this.position = position;
                registerForTest();
            } else {
                isRequestRegistration = true;
                this.position = position;
                mListener.libraryLoginBottomSheet();
            }
        }else if(eventDate.contains("Test")){
                if (!PublishSharedPrefs.getInstance(mContext).getAccessToken().equalsIgnoreCase("nil")) {
                    isRequestRegistration = false;
                    this.position = position;
                    showRankWarning();
                }else{
                    this.position = position;
                    mListener.libraryLoginBottomSheet();
                }
        } else if(eventDate.contains("Rank")){
            isRequestRegistration = false;
            Intent rankIntent = new Intent(mContext, RankActivity.class);
            rankIntent.putExtra("bookId", mShopBookList.get(position).getID());
            mContext.startActivity(rankIntent);
        }
    }

    public void tagClicked(int position) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Created before init so the price receiver and isPurchasedBookIdsAvailable have a list to
        // fill; init uses the view saved in onCreateView, then the host is notified with an empty
        // name.
        purchasedBookIds = new ArrayList<>();
        init(this.fragmentView);
        mListener.onFragmentLoaded("");
    }

    /**
     * Also the continuation after the login sheet. A pending registration while still logged out
     * shows Login Stopped and resets; a pending registration otherwise checks the library for the
     * saved book; with nothing pending it replays a saved Test or Rank event.
     */
    public void registerForTest() {
        if (isRequestRegistration && PublishSharedPrefs.getInstance(mContext).getAccessToken().equalsIgnoreCase("nil")) {
            customSnackBar.show("Login Stopped.", Snackbar.LENGTH_SHORT);
            setNormalState();
            return;
        }
        if (isRequestRegistration) {
            checkBookInLibrary(mShopBookList.get(position).getID());
            // Cleared after the library check starts; isAlreadyInLibrary does not read this flag.
            isRequestRegistration = false;
        } else {
            if (!event.isEmpty()) {
                if (event.contains("Test")) {
                    if (!PublishSharedPrefs.getInstance(mContext).getAccessToken().equalsIgnoreCase("nil")) {
                        isRequestRegistration = false;
                        showRankWarning();
                    }else{
                        mListener.libraryLoginBottomSheet();
                    }
                } else if (event.contains("Rank")) {
                    isRequestRegistration = false;
                    Intent rankIntent = new Intent(mContext, RankActivity.class);
                    rankIntent.putExtra("bookId", mShopBookList.get(position).getID());
                    mContext.startActivity(rankIntent);
                }
            }
        }
    }

    /**
     * Posts a runnable that repeats every API_TIME_DURATION while the flag stays true, so checks
     * run after 5000 ms, then 10000 ms, and so on. apiTimeHandler must be non-null.
     */
    protected void startApiTimer() {
        isAPitimeRunning = true;
        apiTimeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAPitimeRunning) {
                    return;
                }
                showApiCallTimeOutDialog();
                apiTimeHandler.postDelayed(this, API_TIME_DURATION);
            }
        }, API_TIME_DURATION);
    }

    /**
     * Builds the checkout options for the book at position and opens Razorpay Checkout. The amount
     * is the offer price times 100 as text, so 49.5 becomes "4950.0"; a null or non-numeric price
     * throws and is caught, showing the error toast for code -3.
     */
    public void startPayment() {
        Bundle fBundle = new Bundle();
        fBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Begin_Checkout");
        fBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "buy_test");
        mFirebaseAnalytics.logEvent("Buy_Book_Checkout_Start", fBundle);
        final Activity activity = this.mContext;
        final Checkout co = new Checkout();
        co.setImage(R.mipmap.ic_launcher);
        try {
            JSONObject options = new JSONObject();
            options.put("name", getResources().getString(R.string.organization_name));
            options.put("description", mShopBookList.get(position).getTitle());
            options.put("currency", "INR");
            Double money = Double.parseDouble(mShopBookList.get(position).getOfferPrice());
            options.put("amount", money * 100 + "");

            JSONObject preFill = new JSONObject();
            preFill.put("name", WonderPublishApplication.getInstance().getPreferences().getUserName());

            // An email that starts with Google or google loses its first six characters, so
            // Googlexyz becomes xyz; other emails are sent unchanged.
            if (WonderPublishApplication.getInstance().getPreferences().getUserEmail().startsWith("Google") || WonderPublishApplication.getInstance().getPreferences().getUserEmail().startsWith("google")) {
                preFill.put("email", WonderPublishApplication.getInstance().getPreferences().getUserEmail().substring("Google".length()));
            } else {
                preFill.put("email", WonderPublishApplication.getInstance().getPreferences().getUserEmail());
            }
            preFill.put("contact", WonderPublishApplication.getInstance().getPreferences().getUserMobile());

            JSONObject theme = new JSONObject();
            theme.put("color", "#F05A2A");

            options.put("prefill", preFill);
            options.put("theme", theme);
            co.open(activity, options);
        } catch (Exception e) {
            Utils.showErrorToast(mContext, -3);
            Log.e(TAG, "Error in payment process", e);
        }
    }

    /**
     * Stopping clears the flag and removes the runnable already posted, so it does not run.
     */
    protected void stopApiTimer() {
        isAPitimeRunning = false;
        if (apiTimeHandler != null) {
            apiTimeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Rebinds every row of the book adapter when one exists.
     */
    public void updateTestTimer(boolean isClassFilterVisible) {
        if (liveCLassesViewAdapter != null) {
            liveCLassesViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the quiz with the BookListResult stored in the primary slot by getChaptersList. When
     * the response carries an examMst that is not the text null, TestInstructionActivity is opened
     * with the JSON and the book, chapter and quiz identifiers, and shopView tells whether the
     * parent fragment is WAShopFragment.
     */
    private void getQuiz(String resLink,  String chapterId, String chapterName, String quizId, int pos)
    {
        BookListResult bookListResult = WonderPublishApplication.getInstance().getModelForSlot(WonderPublishApplication.primarySlot);
        final ChapterFetcher chapterFetcher =  new ChapterFetcher();;
        chapterFetcher.fetchQuiz(bookListResult, quizId, true,false, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int code) {
                if(response.has("examMst") && (response.optString("examMst") != null && !response.optString("examMst").equalsIgnoreCase("null"))) {
                    Intent intent = new Intent(mContext, TestInstructionActivity.class);
                    intent.putExtra("jsonData", response.toString());
                    intent.putExtra("bookId", mShopBookList.get(pos).getID());
                    intent.putExtra("chapterId", chapterId);
                    intent.putExtra("shopView", (LiveClassesFragment.this.getParentFragment() instanceof WAShopFragment));
                    intent.putExtra("chapterName", chapterName);
                    intent.putExtra("quizId", quizId);

                    // Started from the activity, so result code 321 is delivered to the activity's
                    // onActivityResult rather than to this fragment.
                    mContext.startActivityForResult(intent, 321);
                    setNormalState();
                }
            }

            @Override
            public void onWSResultFailed(String callBackErrorMsg, int code) {
                if (!isAdded() || mContext == null || mListener == null || isDetached()) {
                    return;
                }
                Utils.showErrorToast(LiveClassesFragment.this.mContext, code);
                setNormalState();
            }
        });
    }

    @Override
    public void onTestBtnPressed(WonderBook wonderBook) {

    }

    @Override
    public void onTestBtnPressed(String eventDate, WonderBook wonderBook) {

    }

    /**
     * Host contract: this fragment calls onFragmentLoaded with an empty name after view creation
     * and with reload on retry or swipe, toggles the shared loader, reports whether the class
     * filter applies, requests the session dialog on 401 and the login sheet for logged-out test
     * actions, and reads purchased book ids.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentLoaded(String fragName);

        void controlShopLoader(boolean show);

        void onClassFilterInteraction(boolean isStop);

        void showSessionTimeoutDialog();

        void refreshCategories();

        void libraryLoginBottomSheet();

        List<String> getPurchaseBookIds();
    }

    /**
     * Copies the fetched list into mAllShopBooks in doInBackground, then binds the list and resets
     * loaders and flags in onPostExecute on the main thread.
     */
    private class PrepareShopBookList extends AsyncTask<Void, Void, Void> {

        private List<WonderBook> wonderBookList;
        private Boolean hasSomeThingWentWrong = false;

        private PrepareShopBookList(List<WonderBook> wonderBookList) {
            this.wonderBookList = wonderBookList;
        }

        /**
         * Makes the fetched list the shown list. A null or empty list, or a missing recycler,
         * shows the no-result or no-connection state and clears isFilterEnabled when no class
         * filter is set; a NullPointerException from missing views falls back to showEmptyLayout.
         */
        private void displayShopBookList(List<WonderBook> wonderBookList) {
            try {
                mShopBookList = wonderBookList;
                if (wonderBookList == null || wonderBookList.isEmpty() || booksRecyclerView == null) {
                    WonderPublishApplication.crashReportPending = false;
                    if(booksRecyclerView!=null)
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
                    if (selectedClass == null || selectedClass.isEmpty() || selectedClass.equalsIgnoreCase("null")) {
                        isFilterEnabled = false;
                    }
                }else {
                     // A new adapter is built for each fetch over the same list object that is now
                     // mShopBookList.
                     liveCLassesViewAdapter = new LiveClassAdapter(wonderBookList);
                    booksRecyclerView.setAdapter(liveCLassesViewAdapter);
                    emptyResultLayout.setVisibility(View.GONE);
                    noConnectionTxt.setVisibility(View.GONE);
                }
            } catch (NullPointerException npe) {
                showEmptyLayout();
            }
        }

        /**
         * Stops the shimmer and refresh spinner and hides the host loader; the empty layout is
         * shown only when there is no adapter or it has no rows.
         */
        private void showEmptyLayout() {
            mListener.controlShopLoader(false);
            shimmerView.stopShimmer();
            shimmerView.setVisibility(View.GONE);
            swipeToRefreshLayout.setRefreshing(false);
            if (liveCLassesViewAdapter == null || liveCLassesViewAdapter.getItemCount() < 1) {
                emptyResultLayout.setVisibility(View.VISIBLE);
            } else if (liveCLassesViewAdapter != null) {
                if (liveCLassesViewAdapter.getItemCount() >= 1) {
                }
            } else {
            }
            isRetry = false;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Returns early when the fragment is detached, skipping the copy; onPostExecute
                // still runs afterwards.
                if (mContext == null || !isAdded()) {
                    return null;
                }
            } catch (NullPointerException npe) {
                Log.e(TAG, "Error while PrepareShopBookList (doInBackground) : ", npe);
                hasSomeThingWentWrong = true; // we will check for this variable in post execute and decide whether to display empty layout or not
            }
            if (mAllShopBooks != null) {
                mAllShopBooks.clear();
            } else {
                mAllShopBooks = new ArrayList<>();
            }
            mAllShopBooks.addAll(wonderBookList);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (hasSomeThingWentWrong) {
                showEmptyLayout();
            } else {
                displayShopBookList(wonderBookList);
                tagClicked = false;
                // With fragmentLoaded true, onResume does not fetch again until the view is
                // destroyed or the fragment detaches.
                fragmentLoaded = true;
                isRetry = false;
                setNormalState();
                shimmerView.stopShimmer();
                shimmerView.setVisibility(View.GONE);
                if (!isListenerNull()) {
                    mListener.onClassFilterInteraction(isFilterEnabled);
                }
                swipeToRefreshLayout.setRefreshing(false);
                if (!isListenerNull()) {
                    mListener.controlShopLoader(false);
                }
            }
        }
    }

    /**
     * Turns single taps on recycler rows into OnItemClickListener calls. The gesture detector
     * reports true only for a single tap up, so scrolls and flings do not count as clicks, and
     * returning false lets the recycler and its rows still handle the touch.
     */
    public class LevelRecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        private OnItemClickListener mListener;
        GestureDetector mGestureDetector;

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
        public void onTouchEvent(RecyclerView view, MotionEvent e) {
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // isListenerNull checks the fragment's host listener, not this class's own mListener
            // field, so taps are ignored once the fragment has detached.
            if (childView != null && !isListenerNull() && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }
            return false;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Confirmation shown after a book is added or paid for, which cannot be cancelled by back or
     * an outside tap; its title and start date come from the book at position.
     */
    public class PaymentSuccessDialog {
        TextView dateTxt;
        TextView emojiTxt;
        Button startReadingBtn;
        TextView testTitleTxt;

        void showDialog(final Activity activity) {
            AlertDialog.Builder alert_enter_name = new AlertDialog.Builder(activity);
            alert_enter_name.setCancelable(false);

            final View alert_enter_view = View.inflate(activity, R.layout.test_register_dialog, null);
            dateTxt = alert_enter_view.findViewById(R.id.dateTxt);
            testTitleTxt = alert_enter_view.findViewById(R.id.testTitleTxt);
            emojiTxt = alert_enter_view.findViewById(R.id.emojiTxt);
            startReadingBtn = alert_enter_view.findViewById(R.id.paysuccesslibbtn);
            // On API level 22 and below the emoji text is hidden instead of filled.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                emojiTxt.setVisibility(View.GONE);
            else
                emojiTxt.setText(mContext.getResources().getString(R.string.paymentsuccessemoticon));

            testTitleTxt.setText(mShopBookList.get(position).getTitle());
            dateTxt.setText(mShopBookList.get(position).getTestStartDate());
            alert_enter_name.setView(alert_enter_view);
            alert_enter_name.setPositiveButton("GO TO LIBRARY", null);
            alert_enter_name.setNegativeButton("BROWSE MORE", null);

            final AlertDialog dialog = alert_enter_name.create();
            dialog.show();

            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            positiveButton.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
            negativeButton.setTextColor(mContext.getResources().getColor(R.color.colorActionBarText));

            positiveButton.setOnClickListener(view -> {
                WonderPublishApplication.isInitialized = true;
                Intent myLearnLibIntent = new Intent(activity, WAHomeScreenActivity.class);
                // NEW_TASK with CLEAR_TASK removes the existing activities, so the home screen
                // starts fresh with the added book id, and the current activity is finished as
                // well.
                myLearnLibIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                myLearnLibIntent.putExtra("context", "shop_login_add_book");
                myLearnLibIntent.putExtra("Added_Book_Id", mShopBookList.get(position).getID());
                WonderPublishApplication.loggingEnabled = false;
                mContext.startActivity(myLearnLibIntent);
                dialog.dismiss();
                activity.finish();
            });

            negativeButton.setOnClickListener(view -> dialog.dismiss());
        }
    }

}
