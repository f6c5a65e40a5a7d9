/*
 * Shows the signed-in user's library as a grid plus a horizontal recently-read list, and handles
 * opening, sorting, hiding, removing and downloading books. The host supplies books through
 * onRequestResponse, which rebuilds the adapter and then calls getLastReadBooks to reconcile
 * progress stored in PublishSharedPrefs with the server. Adapter taps come back through
 * getBookDetailsById, onMenuItemClicked and onDownloadClicked. A download runs in a
 * BookDownloadTask whose callbacks drive a progress dialog. Removal waits for the server, then
 * deletes local files and database rows in an AsyncTask. The static fields rootView, downloadTask
 * and lastReadBook are shared by every instance.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.BookDownloadTask;
import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.assignments.BooksManager;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.ReadingProgress;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Utils.PasswordValidator;
import com.mellevo.wonderpublish.Utils.ResourceKeys;
import com.mellevo.wonderpublish.Views.Activity.BookContentActivity;
import com.mellevo.wonderpublish.Views.Activity.ChaptersListActivity;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;
import com.mellevo.wonderpublish.Views.Activity.ReadChapterActivity;
import com.mellevo.wonderpublish.Views.Activity.ShareToActivity;
import com.mellevo.wonderpublish.Views.Activity.ShopBookDetailsActivity;
import com.mellevo.wonderpublish.Views.Adapters.LastReadListAdapter;
import com.mellevo.wonderpublish.Views.Adapters.LibraryBooksAdapter;
import com.mellevo.wonderpublish.Views.Utils;
import com.mellevo.wonderpublish.WonderPublishApplication;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zakariya.stickyheaders.StickyHeaderLayoutManager;

/**
 * As the BookDownloadTask.Callback, the instance that starts a download receives its chapter list,
 * per-chapter results, completion, failure and storage-full events. As the View.OnClickListener,
 * it handles the login text, empty-library text, test-generator button and sort button registered
 * in init.
 */
public class UserBooksFragment extends Fragment implements View.OnClickListener, BookDownloadTask.Callback {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "UserBooksFragment";

    /**
     * CHAPTER_LIST_CODE is the request code getBookDetailsById uses to start ChaptersListActivity.
     * When that activity returns EMPTY_CHAPTER_CODE, onActivityResult shows a No chapters found
     * snackbar.
     */
    public static final int EMPTY_CHAPTER_CODE = 2;
    public static final int CHAPTER_LIST_CODE = 3;

    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean mUserLoggedIn;
    private StickyHeaderLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    public TextView mLibraryLoginTextView;
    public TextView mEmptyLibraryTextView;
    public ImageView mEmptyLibraryImageView;
    public ImageView sortBtnImage;
    public TextView mSortLibraryBtnText;
    private FrameLayout testGenBtnLayout;
    private FrameLayout librarySortBtnLayout;
    private CardView promocodeCardView;
    private EditText promocodeEditTxt;
    private FrameLayout promocodeFrameBtn;

    private SwipeRefreshLayout refreshLibraryLayout;

    private OnFragmentInteractionListener mListener;
    /**
     * Library books in display order. Sorting reorders this list in place, and adapter positions,
     * downloadedBooks and the last-read lookups all index into it or search it. onRequestResponse
     * replaces it on every response.
     */
    private List<WonderBook> mLibraryBookList;
    private LibraryBooksAdapter mAdapter;
    private LastReadListAdapter mLastReadAdapter;
    private RecyclerView mLastReadRecyclerView;
    private Context mContext;
    private ShimmerFrameLayout shimmerFrameLayout;

    /**
     * Filled by detectBooksData during a removal. wonderBookList holds the selected book with its
     * summed on-disk byte count, and detectedFileList holds the directories that deleteBooksData
     * then deletes.
     */
    private List<WonderBook> wonderBookList;
    private List<File> detectedFileList;

    private PublishSharedPrefs sharedPrefs;

    private OnFragmentAddedCallBack fragmentAddedCallBack;
    private boolean isBookAdded;
    /**
     * Entries of the cached last-read JSON array, in stored order. openLastRead indexes it with
     * the tapped adapter position, so it must be the same list the LastReadListAdapter was given.
     */
    ArrayList<JSONObject> lastReadList;

    /**
     * JSON strings of update notifications, read from general-data keys starting with
     * dataUpdated_Library_. Each string carries a bookId, and getBookDetailsById removes the ones
     * it forwards to the chapter list.
     */
    List<String> notificationStrings;

    private String mParam1;
    private String mParam2;
    private CustomSnackBar customSnackBar;

    /**
     * Static, so every instance and the RemoveBook task see the same parsed progress.
     * checkPendingLastReadUpdate and getLastReadBooks set it, and RemoveBook compares it with the
     * removed book.
     */
    private static ReadingProgress lastReadBook;
    /**
     * Static root view. onRequestResponse falls back on it for findViewById and treats a non-null
     * value as the view being alive, which is why onDestroyView sets it back to null.
     */
    private static View rootView;
    /**
     * Static handle to the running download, so a recreated fragment can still compare the tapped
     * book against it in onDownloadClicked. Only stopDownloadProcess clears it.
     */
    private static BookDownloadTask downloadTask;
    private boolean isTutorialRunning = false;
    /**
     * Last filter text. It is re-applied after every sort and hidden-books toggle so the visible
     * subset stays filtered.
     */
    private String searchQuery = "";
    /**
     * Book chosen from the item menu. The delete dialog, RemoveBook and deleteBooksData all read
     * this field, so it must not change while a removal is running.
     */
    private WonderBook selectedBook;
    private int selectedTestPositoin;
    private ProgressDialog progressDialog;
    private AlertDialog downloadDialog;
    /**
     * One flag per entry of mLibraryBookList, in the same order. A flag is true when a
     * downloadedBook_ record exists for that book id, and onDownloadCompleted sets it by the
     * book's index.
     */
    private List<Boolean> downloadedBooks;
    /**
     * Ids of books that have a downloadedBook_ record, passed to the adapter. onDownloadCompleted
     * adds the finished book and RemoveBook drops the removed one.
     */
    private List<String> downloadingBookIds;
    /**
     * Book id from the last menu or download tap. It is the value added to or removed from
     * downloadingBookIds.
     */
    private String downlodingBookId;
    /**
     * Counters for the download dialog. Both start at the chapter count in
     * downloadChaptersCallback, and remainingCHapters drops by one per shown chapter success.
     * Total minus remaining gives the index of the chapter being downloaded.
     */
    private int remainingCHapters;
    private int totalChapters;
    /**
     * Chapters returned by the task in downloadChaptersCallback. showProgressDialog and the
     * per-chapter updates read titles from it by index.
     */
    private List<WonderBookChapter> downloadChapters;
    private TextView remainingChaptersTxt;
    private TextView bookTitle;
    private TextView totalChaptersTxt;
    private TextView currentChapterTxt;
    private ImageView downloadedImage;
    private ProgressBar progressSpinner;
    private TextView downloadStatusTxt;

    /**
     * Book whose download was confirmed. Its index in mLibraryBookList is looked up again in each
     * callback, so a reorder during the download still reaches the right grid item.
     */
    private WonderBook downloadingBook;
    private TextView textShowHideBooks;
    /**
     * True while the hidden-books list is shown. It is passed to the adapter with every setBooks
     * call.
     */
    private boolean isHiddenList;

    /**
     * Stores both strings as arguments so they survive recreation. A param1 equal to share, in any
     * case, selects share mode: init then asks ShareToActivity for books, and onResume skips the
     * last-read sync.
     */
    public static UserBooksFragment newInstance(String param1, String param2) {
        UserBooksFragment fragment = new UserBooksFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the default constructor was used. Both params then stay null,
        // which init and onResume treat as normal library mode.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in the static rootView so that onRequestResponse can reach views through it.
        rootView = inflater.inflate(R.layout.fragment_user_books, container, false);
        mContext = getActivity();

        // The snackbar is borrowed from the host activity. It is assigned only for these host
        // types, so every later snackbar message depends on one of them being the host.
        if (mContext instanceof WAHomeScreenActivity) {
            customSnackBar = ((WAHomeScreenActivity) mContext).customSnackBar;
        } else if (mContext instanceof ShareToActivity) {
            customSnackBar = ((ShareToActivity) mContext).customSnackBar;
        } else if (mContext instanceof WAHomeScreenActivity) {
            customSnackBar = ((WAHomeScreenActivity) mContext).customSnackBar;
        }

        // The shimmer placeholder runs until onRequestResponse or showOnlyBooCodeView hides it.
        shimmerFrameLayout = (ShimmerFrameLayout) rootView.findViewById(R.id.shimmer_view_container);
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        shimmerFrameLayout.startShimmer();

        // The preferences hold the access token "nil" when nobody is signed in. The same check is
        // repeated on every library response, because the login state can change while the
        // fragment is alive.
        mUserLoggedIn = !WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil");
        // Without a parent fragment the callback is null and skipped. A parent that does not
        // implement OnFragmentAddedCallBack makes this cast throw ClassCastException.
        fragmentAddedCallBack = (OnFragmentAddedCallBack) getParentFragment();
        // init must run after the login check because it branches on mUserLoggedIn.
        init(rootView);

        if (fragmentAddedCallBack != null) {
            fragmentAddedCallBack.onFragmentAdded("UserBooks");
        }

        // A single progress dialog serves both the preparing-download and removing-book steps.
        progressDialog = new ProgressDialog(mContext);

        return rootView;
    }
    /**
     * Binds the views and wires their listeners. When signed in, it asks for content:
     * ShareToActivity in share mode, otherwise the OnFragmentInteractionListener. When signed out
     * it only hides the grid, and onRequestResponse shows the login prompt later.
     */
    private void init(View view) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        sharedPrefs = PublishSharedPrefs.getInstance(mContext);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.libraryrecyclerlist);

        if (mRecyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(true);
        }
        mLastReadRecyclerView = (RecyclerView) view.findViewById(R.id.lastreadrecyclerlist);
        // The last-read strip scrolls horizontally. LastReadListItemClickListener detects taps and
        // passes the adapter position to openLastRead.
        mLastReadRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        mLastReadRecyclerView.addOnItemTouchListener(new LastReadListItemClickListener(mContext, (view1, position) -> openLastRead(position)));
        mLibraryLoginTextView = (TextView) view.findViewById(R.id.liblogintextview);
        mEmptyLibraryTextView = (TextView) view.findViewById(R.id.libemptytextview);
        mEmptyLibraryImageView = (ImageView) view.findViewById(R.id.emptyImage);
        testGenBtnLayout = (FrameLayout) view.findViewById(R.id.testgenbtnLayout);
        librarySortBtnLayout = (FrameLayout) view.findViewById(R.id.libsortbtnLayout);
        sortBtnImage = (ImageView) view.findViewById(R.id.sortbtnimg);
        mSortLibraryBtnText = (TextView) view.findViewById(R.id.sortbtntext);

        promocodeCardView = (CardView) view.findViewById(R.id.promocodeCardView);
        promocodeEditTxt = (EditText) view.findViewById(R.id.promocodeEditTxt);
        promocodeFrameBtn = (FrameLayout) view.findViewById(R.id.promocodeFrameBtn);
        refreshLibraryLayout=(SwipeRefreshLayout)view.findViewById(R.id.refreshLibraryLayout);
        textShowHideBooks=view.findViewById(R.id.textShowHideBooks);
        // The label itself holds the toggle state. While it reads show_hidden_books, a tap
        // switches to the hidden list and relabels it; otherwise it switches back. Both branches
        // re-apply the current search and push the list to the adapter.
        textShowHideBooks.setOnClickListener(view1 -> {
            if(textShowHideBooks.getText().toString().equalsIgnoreCase(mContext.getResources().getString(R.string.show_hidden_books))){
                textShowHideBooks.setText(mContext.getResources().getString(R.string.show_unhidden_books));
                isHiddenList=true;
                filterBooks(searchQuery);
                mAdapter.setBooks(mLibraryBookList,isHiddenList,downloadingBookIds);
            }else{
                textShowHideBooks.setText(mContext.getResources().getString(R.string.show_hidden_books));
                isHiddenList=false;
                filterBooks(searchQuery);
                mAdapter.setBooks(mLibraryBookList,isHiddenList,downloadingBookIds);
            }
        });
        // The code is validated first, and the keyboard is hidden whether or not validation
        // passes.
        promocodeFrameBtn.setOnClickListener(v -> {
            validatePromocode();

            InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(promocodeEditTxt.getWindowToken(), 0);

        });
        // Pull-to-refresh asks the host to reload the library with a progress indicator.
        // onRequestResponse stops the refresh spinner when the list arrives.
        refreshLibraryLayout.setOnRefreshListener(() -> {
            mListener.getLibraryContent("library", true);
        });

        testGenBtnLayout.setOnClickListener(this);
        librarySortBtnLayout.setOnClickListener(this);

        // The tag records the current sort mode: a-z, z-a or last read. The default is set only
        // when no tag exists, so an earlier choice survives a second init.
        if(librarySortBtnLayout.getTag()==null){
            librarySortBtnLayout.setTag("a-z");
        }

        mLayoutManager = new StickyHeaderLayoutManager();

        // Empty until onRequestResponse supplies books, so handlers that search the list find
        // nothing before the first response.
        mLibraryBookList = new ArrayList<>();

        if (mUserLoggedIn) {
            mEmptyLibraryImageView.setVisibility(View.GONE);
            mLibraryLoginTextView.setVisibility(View.GONE);
            mEmptyLibraryTextView.setVisibility(View.GONE);
            if (mParam1 != null && mParam1.equalsIgnoreCase("share")) {
                if (mContext instanceof ShareToActivity) {
                    ((ShareToActivity) mContext).onShareToBookRequest();
                }
            } else {
                // onAttach normally sets mListener. This fallback takes it from the context, and a
                // context that does not implement the interface stops with a RuntimeException.
                if (mListener != null) {
                    mListener.onFragmentInteraction("UserBooksFragment");
                } else {
                    Context context = getContext();
                    if (context instanceof OnFragmentInteractionListener) {
                        mListener = (OnFragmentInteractionListener) context;
                        mListener.onFragmentInteraction("UserBooksFragment");
                    } else if (context != null) {
                        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
                    }
                }
            }

        } else {
            mRecyclerView.setVisibility(View.GONE);
        }
        mLibraryLoginTextView.setOnClickListener(this);
        mEmptyLibraryTextView.setOnClickListener(this);


        // The test generator button is shown only when the boolean resource test_generator is
        // true.
        testGenBtnLayout.setVisibility(getResources().getBoolean(R.bool.test_generator) ? View.VISIBLE : View.GONE);
    }

    private int calculateDPI() {
        int densityDpi = mContext.getResources().getDisplayMetrics().densityDpi;
        if (densityDpi >= 120 && densityDpi <= 200) {
            return 45;
        }
        if (densityDpi >= 201 && densityDpi <= 280) {
            return 65;
        }
        if (densityDpi >= 281 && densityDpi <= 400) {
            return 95;
        }
        if (densityDpi >= 401 && densityDpi <= 540) {
            return 130;
        }
        if (densityDpi >= 541) {
            return 180;
        }
        return 130;
    }

    /**
     * Returns true only when the stored progress parses into a ReadingProgress that is not
     * finished, which marks a local read the server may not have yet. A missing string, malformed
     * JSON or a null result gives false. As a side effect, the parsed value replaces the static
     * lastReadBook.
     */
    private boolean checkPendingLastReadUpdate() {
        if (sharedPrefs.getUserLastReadBook() != null) {
            Gson gson = new Gson();
            try {
                lastReadBook = gson.fromJson(sharedPrefs.getUserLastReadBook(), ReadingProgress.class);

                if (lastReadBook != null) {
                    return !lastReadBook.isFinished();
                }
            } catch (NumberFormatException | IllegalStateException | JsonSyntaxException e) {
            }

        }
        return false;
    }

    /**
     * Reports stored chapter-level progress to the server with 0 as the third value. Success is
     * ignored and failure is only logged, so nothing is retried here.
     */
    private void updateChapterAccess(ReadingProgress readingProgress) {
        new ChapterFetcher().updateChapterAccess(readingProgress.getBook().getID(),
                readingProgress.getSourceUrl(), "0", new ResultListener() {
                    @Override
                    public void onWSResultSuccess(JSONObject json, int resultCode) {

                    }

                    @Override
                    public void onWSResultFailed(String result, int resultCode) {
                        Log.e(TAG, "error while updating chapter access result: " + resultCode);
                    }
                });
    }

    /**
     * Same request as updateChapterAccess, but it sends the progress's total string instead of 0.
     * It is used when the stored progress was last updated at section level.
     */
    private void updateSectionAccess(ReadingProgress readingProgress) {
        new ChapterFetcher().updateChapterAccess(readingProgress.getBook().getID(),
                readingProgress.getSourceUrl(), readingProgress.getTotalString(), new ResultListener() {
                    @Override
                    public void onWSResultSuccess(JSONObject json, int resultCode) {

                    }

                    @Override
                    public void onWSResultFailed(String result, int resultCode) {
                        Log.e(TAG, "error while updating chapter access result: " + resultCode);
                    }
                });
    }

    /**
     * Offline, it only redraws the strip from the cached array. Online, it fetches the server
     * list. When checkPendingLastReadUpdate finds unfinished local progress, that progress may be
     * pushed back to the server; otherwise the fetch just refreshes the cache. In both cases, if
     * there is no usable local progress, the first server entry becomes the stored
     * ReadingProgress.
     */
    public void getLastReadBooks() {
        if (!(new InternetConnectionChecker().isNetworkConnected(getActivity()))) {
            setLastReadLayout();
        } else if (checkPendingLastReadUpdate()) {
            new ChapterFetcher().getLastReadBooks(new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject json, int resultCode) {
                    // Local progress exists, so its timestamp is compared with the lastUpdated
                    // value of the first server entry.
                    if (sharedPrefs.getUserLastReadBook() != null && !sharedPrefs.getUserLastReadBook().isEmpty()) {
                        Gson gson = new Gson();
                        lastReadBook = gson.fromJson(sharedPrefs.getUserLastReadBook(), ReadingProgress.class);
                        if (lastReadBook != null) {
                            try {
                                long timeInMillis = lastReadBook.getTimestamp();
                                JSONArray lastReadBooks = json.getJSONArray("lastReadBooks");
                                // Caches the whole server array; setLastReadLayout and
                                // sortBooksByLastRead read it from prefs.
                                sharedPrefs.setUserLastReadBooks(lastReadBooks.toString());
                                String lastUpdated = lastReadBooks.getJSONObject(0).getString("lastUpdated");
                                // The server time is parsed as UTC, printed in the device zone
                                // with milliseconds, then parsed back in the device zone. That
                                // yields the same instant, which can be compared with the local
                                // epoch-millisecond timestamp.
                                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZoneUTC();
                                DateTimeFormatter formatter1 = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.getDefault());
                                DateTime parsedDate = formatter.parseDateTime(lastUpdated);
                                String serverTime = formatter1.print(parsedDate);
                                DateTime remoteTime = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parseDateTime(serverTime);
                                // If the server entry is older than the local read, the local
                                // progress is uploaded. Its lastUpdated value chooses between
                                // chapter and section reporting.
                                if (remoteTime.isBefore(timeInMillis)) {
                                    Log.e(TAG, "remote is before");
                                    if (lastReadBook.getLastUpdated().equalsIgnoreCase("chapter")) {
                                        updateChapterAccess(lastReadBook);
                                    } else {
                                        updateSectionAccess(lastReadBook);
                                    }
                                }
                                setLastReadLayout();
                            } catch (JSONException e) {
                                Log.e(TAG, "Error while checking last read");
                                setLastReadLayout();
                            }
                        } else {
                            try {
                                // The stored string did not parse, so the first server entry is
                                // used. A resourceId of 0 marks a chapter entry, which is matched
                                // to a library book and chapter index. For any other entry,
                                // readingProgress stays empty when it is stored.
                                JSONObject object = json.getJSONArray("lastReadBooks").getJSONObject(0);
                                ReadingProgress readingProgress = new ReadingProgress();

                                if (object.getString("resourceId") != null && object.getString("resourceId").equalsIgnoreCase("0")) {
                                    for (WonderBook wonderBook : mLibraryBookList) {
                                        if (wonderBook.getID().equalsIgnoreCase(object.getString("bookId"))) {
                                            readingProgress.setBook(wonderBook);
                                            // The loop never breaks, so if chapter ids repeat, the
                                            // last match sets the position.
                                            for (int i = 0; i < wonderBook.getChapters().size(); i++) {
                                                if (wonderBook.getChapters().get(i).getID().equalsIgnoreCase(object.getString("chapterId"))) {
                                                    readingProgress.setPosition(i);
                                                }
                                            }
                                        }
                                    }
                                    readingProgress.setLastUpdated("chapter");
                                    readingProgress.setSourceUrl(object.getString("chapterId"));
                                    readingProgress.setTitle(object.getString("title"));
                                    readingProgress.setTimestamp(System.currentTimeMillis());
                                    // Marking it finished makes the next
                                    // checkPendingLastReadUpdate return false, so progress rebuilt
                                    // from the server is never uploaded again.
                                    readingProgress.setFinished(true);
                                }
                                // sharedPrefs is fetched again if it is still null, so the write
                                // below always has a target.
                                if (sharedPrefs == null) {
                                    sharedPrefs = PublishSharedPrefs.getInstance(mContext);
                                }

                                String r = new Gson().toJson(readingProgress);
                                Log.d(TAG, "last read: " + r);
                                sharedPrefs.setUserLastReadBook(r);
                                setLastReadLayout();
                            } catch (JSONException e) {
                                Log.e(TAG, "JSONException", e);
                            }
                        }

                    } else {
                        // No stored progress string exists at all, so the server array is cached
                        // and progress is built from its first entry, as above.
                        try {
                            JSONArray lastReadBooks = json.getJSONArray("lastReadBooks");
                            sharedPrefs.setUserLastReadBooks(lastReadBooks.toString());

                            JSONObject object = lastReadBooks.getJSONObject(0);
                            ReadingProgress readingProgress = new ReadingProgress();

                            if (object.getString("resourceId") != null && object.getString("resourceId").equalsIgnoreCase("0")) {
                                for (WonderBook wonderBook : mLibraryBookList) {
                                    if (wonderBook.getID().equalsIgnoreCase(object.getString("bookId"))) {
                                        readingProgress.setBook(wonderBook);
                                        for (int i = 0; i < wonderBook.getChapters().size(); i++) {
                                            if (wonderBook.getChapters().get(i).getID().equalsIgnoreCase(object.getString("chapterId"))) {
                                                readingProgress.setPosition(i);
                                            }
                                        }
                                    }
                                }
                                readingProgress.setLastUpdated("chapter");
                                readingProgress.setSourceUrl(object.getString("chapterId"));
                                readingProgress.setTitle(object.getString("title"));
                                readingProgress.setTimestamp(System.currentTimeMillis());
                                readingProgress.setFinished(true);
                            }
                            if (sharedPrefs == null) {
                                sharedPrefs = PublishSharedPrefs.getInstance(mContext);
                            }

                            String r = new Gson().toJson(readingProgress);
                            Log.d(TAG, "last read: " + r);
                            sharedPrefs.setUserLastReadBook(r);
                            setLastReadLayout();
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException", e);
                        }
                    }
                }

                @Override
                public void onWSResultFailed(String result, int resultCode) {
                    Log.e(TAG, "error while getting last read books: " + result);
                    setLastReadLayout();
                }
            });
        } else {
            // No pending local update. The response is cached, and the timestamp comparison only
            // logs which side is newer before the strip is redrawn.
            new ChapterFetcher().getLastReadBooks(new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject json, int resultCode) {
                    Log.d(TAG, "last read books: " + json.toString());
                    try {
                        if (sharedPrefs.getUserLastReadBook() != null && !sharedPrefs.getUserLastReadBook().isEmpty()) {
                            Gson gson = new Gson();
                            lastReadBook = gson.fromJson(sharedPrefs.getUserLastReadBook(), ReadingProgress.class);
                            if (lastReadBook != null) {
                                try {
                                    long timeInMillis = lastReadBook.getTimestamp();
                                    JSONArray lastReadBooks = json.getJSONArray("lastReadBooks");
                                    sharedPrefs.setUserLastReadBooks(lastReadBooks.toString());
                                    String lastUpdated = lastReadBooks.getJSONObject(0).getString("lastUpdated");
                                    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZoneUTC();
                                    DateTimeFormatter formatter1 = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.getDefault());
                                    DateTime parsedDate = formatter.parseDateTime(lastUpdated);
                                    String serverTime = formatter1.print(parsedDate);
                                    DateTime remoteTime = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parseDateTime(serverTime);
                                    if (remoteTime.isBefore(timeInMillis)) {
                                        Log.e(TAG, "remote is before");
                                        setLastReadLayout();
                                    } else {
                                        Log.e(TAG, "remote is after");
                                        setLastReadLayout();
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "Error while checking last read");
                                    setLastReadLayout();
                                }
                            } else {
                                try {
                                    JSONArray lastReadBooks = json.getJSONArray("lastReadBooks");
                                    sharedPrefs.setUserLastReadBooks(lastReadBooks.toString());

                                    JSONObject object = lastReadBooks.getJSONObject(0);
                                    ReadingProgress readingProgress = new ReadingProgress();

                                    if (object.getString("resourceId") != null && object.getString("resourceId").equalsIgnoreCase("0")) {
                                        for (WonderBook wonderBook : mLibraryBookList) {
                                            if (wonderBook.getID().equalsIgnoreCase(object.getString("bookId"))) {
                                                readingProgress.setBook(wonderBook);
                                                for (int i = 0; i < wonderBook.getChapters().size(); i++) {
                                                    if (wonderBook.getChapters().get(i).getID().equalsIgnoreCase(object.getString("chapterId"))) {
                                                        readingProgress.setPosition(i);
                                                    }
                                                }
                                            }
                                        }
                                        readingProgress.setLastUpdated("chapter");
                                        readingProgress.setSourceUrl(object.getString("chapterId"));
                                        readingProgress.setTitle(object.getString("title"));
                                        readingProgress.setTimestamp(System.currentTimeMillis());
                                        readingProgress.setFinished(true);
                                    }
                                    if (sharedPrefs == null) {
                                        sharedPrefs = PublishSharedPrefs.getInstance(mContext);
                                    }

                                    String r = new Gson().toJson(readingProgress);
                                    Log.d(TAG, "last read: " + r);
                                    sharedPrefs.setUserLastReadBook(r);
                                    setLastReadLayout();
                                } catch (JSONException e) {
                                    Log.e(TAG, "JSONException", e);
                                }
                            }

                        } else {
                            try {
                                JSONArray lastReadBooks = json.getJSONArray("lastReadBooks");
                                sharedPrefs.setUserLastReadBooks(lastReadBooks.toString());

                                JSONObject object = lastReadBooks.getJSONObject(0);
                                ReadingProgress readingProgress = new ReadingProgress();

                                if (object.getString("resourceId") != null && object.getString("resourceId").equalsIgnoreCase("0")) {
                                    for (WonderBook wonderBook : mLibraryBookList) {
                                        if (wonderBook.getID().equalsIgnoreCase(object.getString("bookId"))) {
                                            readingProgress.setBook(wonderBook);
                                            for (int i = 0; i < wonderBook.getChapters().size(); i++) {
                                                if (wonderBook.getChapters().get(i).getID().equalsIgnoreCase(object.getString("chapterId"))) {
                                                    readingProgress.setPosition(i);
                                                }
                                            }
                                        }
                                    }
                                    readingProgress.setLastUpdated("chapter");
                                    readingProgress.setSourceUrl(object.getString("chapterId"));
                                    readingProgress.setTitle(object.getString("title"));
                                    readingProgress.setTimestamp(System.currentTimeMillis());
                                    readingProgress.setFinished(true);
                                }
                                if (sharedPrefs == null) {
                                    sharedPrefs = PublishSharedPrefs.getInstance(mContext);
                                }

                                String r = new Gson().toJson(readingProgress);
                                Log.d(TAG, "last read: " + r);
                                sharedPrefs.setUserLastReadBook(r);
                                setLastReadLayout();
                            } catch (JSONException e) {
                                Log.e(TAG, "JSONException", e);
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().setUserId(Mellevo.getInstance().getLibraryDb().getUserId());
                        FirebaseCrashlytics.getInstance().setCustomKey("Last Read string", sharedPrefs.getUserLastReadBook());
                        FirebaseCrashlytics.getInstance().recordException(new Exception());
                    }
                }

                @Override
                public void onWSResultFailed(String result, int resultCode) {
                    Log.e(TAG, "error while getting last read books: " + result);
                    setLastReadLayout();
                }
            });
        }
    }

    /**
     * Shows the last-read list that getLastReadBooks stored from the server, most recent first; a
     * tap opens the entry through openLastRead.
     */
    private void setLastReadLayout() {
        // Rebuilt from prefs on every call. A malformed array leaves the list empty, and the
        // adapter is still replaced, so the strip then shows nothing.
        lastReadList = new ArrayList<>();
        try {
            JSONArray lastReadArray = new JSONArray(sharedPrefs.getUserLastReadBooks());
            for (int i = 0; i < lastReadArray.length(); i++) {
                lastReadList.add(lastReadArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            Log.d(TAG, "no last read books");
        }
        mLastReadAdapter = new LastReadListAdapter(mContext, lastReadList, notificationStrings, this);
        mLastReadRecyclerView.setAdapter(mLastReadAdapter);
    }

    /**
     * Entries with a real resourceId reopen that resource in ReadChapterActivity; other entries
     * reopen the chapter in BookContentActivity. A book missing from the library opens
     * ShopBookDetailsActivity instead. Chapter positions come from the book's local chapters when
     * there are any, otherwise from a fetchChapters call, and the parent loader is switched off
     * before the reader starts.
     */
    private void openLastRead(int position) {
        // The parent fragment must be a LibraryFragment for this cast and the loader calls to
        // work.
        LibraryFragment parentFragment = (LibraryFragment) getParentFragment();
        parentFragment.controlLibraryAVLoader(true);
        if (lastReadList == null || lastReadList.isEmpty()) {
            return;
        }
        final JSONObject lastReadJson = lastReadList.get(position);
        try {
            // A stored resource opens the reader at that resource, otherwise the chapter is opened
            if (lastReadJson != null && lastReadJson.getString("resourceId") != null
                    && !lastReadJson.getString("resourceId").equalsIgnoreCase("")
                    && !lastReadJson.getString("resourceId").equalsIgnoreCase("null")
                    && !lastReadJson.getString("resourceId").equalsIgnoreCase("0")) {
                WonderBook foundBook = null;
                for (int i = 0; i < mLibraryBookList.size(); i++) {
                    if (mLibraryBookList.get(i).getID().equalsIgnoreCase(lastReadJson.getString("bookId"))) {
                        foundBook = mLibraryBookList.get(i);
                        break;
                    }
                }
                // Created before the book check so the local and fetched paths fill the same
                // intent.
                final Intent lastReadIntent = new Intent(getActivity(), ReadChapterActivity.class);
                if (foundBook == null) {
                    Intent bookIntent = new Intent(mContext, ShopBookDetailsActivity.class);
                    bookIntent.putExtra("bookId", lastReadJson.getString("bookId"));
                    startActivity(bookIntent);
                    return;
                }
                final WonderBook lastBook = foundBook;
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + lastBook.getID());
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_library");
                mFirebaseAnalytics.logEvent("LastRead_Open", params);
                ChapterFetcher chapterFetcher = new ChapterFetcher();
                // With local chapters, the chapter is found first, then the resource inside that
                // chapter's details cached in prefs under its id.
                if (lastBook.getChapters() != null && lastBook.getChapters().size() > 0) {
                    List<WonderBookChapter> chapters = lastBook.getChapters();
                    for (int i = 0; i < chapters.size(); i++) {
                        if (chapters.get(i).getID().equalsIgnoreCase(lastReadJson.getString("chapterId"))) {
                            // The cached details must be a JSON object with a results array.
                            // Missing details throw JSONException, which the outer catch logs.
                            JSONArray resources = new JSONObject(sharedPrefs.getUserChaptersDetails(chapters.get(i).getID()))
                                    .getJSONArray("results");
                            for (int j = 0; j < resources.length(); j++) {
                                JSONObject resource = resources.getJSONObject(j);
                                if (resource.getString("id").equalsIgnoreCase(lastReadJson.getString("resourceId"))) {
                                    lastReadIntent.putExtra("selectedChapter", i);
                                    lastReadIntent.putExtra(ResourceKeys.RESOURCE_ID, resource.getString("id"));
                                    // The substituted strings are fallbacks, used only if decoding
                                    // throws. On success both values are decoded from the raw
                                    // strings instead, so a resLink of a%3Ab becomes a:b.
                                    String resLink = resource.optString("resLink").replaceAll("#", ":");
                                    String resName = resource.optString("resName").replaceAll("~", ",");
                                    try {
                                        resLink = URLDecoder.decode(resource.optString("resLink"), "UTF-8");
                                        resName = URLDecoder.decode(resource.optString("resName"), "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        Log.e("URLENCODINGERROR", e.getMessage());
                                    } catch (IllegalArgumentException e) {
                                        Log.e("IllegalArgument", e.getMessage());
                                    }
                                    lastReadIntent.putExtra(ResourceKeys.RESOURCE_LINK, resLink);
                                    lastReadIntent.putExtra(ResourceKeys.RESOURCE_NAME, resName);
                                    // The book extra is the copy read from the database, not the
                                    // entry in mLibraryBookList.
                                    lastReadIntent.putExtra("book", WonderPublishApplication.getInstance()
                                            .getDatabase(WonderPublishApplication.databaseName).getBookById(lastBook.getID()));
                                    lastReadIntent.putExtra("selectedReadSection", j);
                                    lastReadIntent.putExtra("shopView", false);
                                    lastReadIntent.putExtra("lastRead", true);
                                }
                            }
                            // The loop stops at the first matching chapter even if no resource
                            // matched. The reader then starts without any resource extras.
                            break;
                        }
                    }
                    parentFragment.controlLibraryAVLoader(false);
                    startActivity(lastReadIntent);
                    return;
                }
                // Without local chapters, the server is asked instead, and chapterId is matched in
                // the returned chapters array. The index in that array becomes selectedChapter.
                chapterFetcher.fetchChapters(lastBook.getID(), false, true, new ResultListener() {
                    @Override
                    public void onWSResultSuccess(JSONObject json, int resultCode) {
                        Log.d(TAG, "json" + json);
                        try {
                            JSONArray chaptersJson = json.getJSONArray("chapters");
                            for (int i = 0; i < chaptersJson.length(); i++) {
                                JSONObject chapterJson = chaptersJson.getJSONObject(i);
                                if (chapterJson.getString("chapterId").equalsIgnoreCase(lastReadJson.getString("chapterId"))) {
                                    JSONArray resources = new JSONObject(sharedPrefs.getUserChaptersDetails(chapterJson.getString("chapterId")))
                                            .getJSONArray("results");
                                    for (int j = 0; j < resources.length(); j++) {
                                        JSONObject resource = resources.getJSONObject(j);
                                        if (resource.getString("id").equalsIgnoreCase(lastReadJson.getString("resourceId"))) {
                                            lastReadIntent.putExtra("selectedChapter", i);
                                            lastReadIntent.putExtra(ResourceKeys.RESOURCE_ID, resource.getString("id"));
                                            String resLink = resource.optString("resLink").replaceAll("#", ":");
                                            String resName = resource.optString("resName").replaceAll("~", ",");
                                            try {
                                                resLink = URLDecoder.decode(resource.optString("resLink"), "UTF-8");
                                                resName = URLDecoder.decode(resource.optString("resName"), "UTF-8");
                                            } catch (UnsupportedEncodingException e) {
                                                Log.e("URLENCODINGERROR", e.getMessage());
                                            } catch (IllegalArgumentException e) {
                                                Log.e("IllegalArgument", e.getMessage());
                                            }
                                            lastReadIntent.putExtra(ResourceKeys.RESOURCE_LINK, resLink);
                                            lastReadIntent.putExtra(ResourceKeys.RESOURCE_NAME, resName);
                                            lastReadIntent.putExtra("book", WonderPublishApplication.getInstance()
                                                    .getDatabase(WonderPublishApplication.databaseName).getBookById(lastBook.getID()));
                                            lastReadIntent.putExtra("selectedReadSection", j);
                                            lastReadIntent.putExtra("shopView", false);
                                            lastReadIntent.putExtra("lastRead", true);
                                        }
                                    }
                                    break;
                                }
                            }
                            parentFragment.controlLibraryAVLoader(false);
                            startActivity(lastReadIntent);
                        } catch (JSONException e) {
                            Log.e(TAG, "Exception while getting last read book", e);
                        }
                    }

                    @Override
                    public void onWSResultFailed(String result, int resultCode) {
                        // On failure only the loader is cleared, and nothing opens.
                        parentFragment.controlLibraryAVLoader(false);
                    }
                });
            } else {
                WonderBook foundBook = null;
                for (int i = 0; i < mLibraryBookList.size(); i++) {
                    if (mLibraryBookList.get(i).getID().equalsIgnoreCase(lastReadJson.getString("bookId"))) {
                        foundBook = mLibraryBookList.get(i);
                        break;
                    }
                }
                if (foundBook == null) {
                    Intent bookIntent = new Intent(mContext, ShopBookDetailsActivity.class);
                    bookIntent.putExtra("bookId", lastReadJson.getString("bookId"));
                    startActivity(bookIntent);
                    return;
                }
                final WonderBook lastBook = foundBook;
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + lastBook.getID());
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_library");
                mFirebaseAnalytics.logEvent("LastRead_Open", params);
                // Chapter entries open BookContentActivity with the library book and the matched
                // chapter's index, title and id. If no chapter matches, the activity starts
                // without chapter extras.
                final Intent lastReadIntent = new Intent(getActivity(), BookContentActivity.class);
                if (lastBook.getChapters() != null && lastBook.getChapters().size() > 0) {
                    for (int i = 0; i < lastBook.getChapters().size(); i++) {
                        if (lastBook.getChapters().get(i).getID().equalsIgnoreCase(lastReadJson.getString("chapterId"))) {
                            lastReadIntent.putExtra("selectedChapter", i);
                            lastReadIntent.putExtra("library book", lastBook);
                            lastReadIntent.putExtra("chapterName", lastBook.getChapters().get(i).getTitle());
                            lastReadIntent.putExtra("chapterId", lastReadJson.getString("chapterId"));
                            lastReadIntent.putExtra("lastRead", true);
                            break;
                        }
                    }
                    parentFragment.controlLibraryAVLoader(false);
                    startActivity(lastReadIntent);
                    return;
                }
                // Same chapter matching as the local path, but against the server's chapters
                // array, with the title taken from its name field.
                new ChapterFetcher().fetchChapters(lastBook.getID(), false, false, new ResultListener() {
                    @Override
                    public void onWSResultSuccess(JSONObject json, int resultCode) {
                        Log.d(TAG, "json" + json);
                        try {
                            JSONArray chaptersJson = json.getJSONArray("chapters");
                            for (int i = 0; i < chaptersJson.length(); i++) {
                                JSONObject chapterJson = chaptersJson.getJSONObject(i);
                                if (chapterJson.getString("chapterId").equalsIgnoreCase(lastReadJson.getString("chapterId"))) {
                                    lastReadIntent.putExtra("selectedChapter", i);
                                    lastReadIntent.putExtra("library book", lastBook);
                                    lastReadIntent.putExtra("chapterName", chapterJson.getString("name"));
                                    lastReadIntent.putExtra("chapterId", lastReadJson.getString("chapterId"));
                                    lastReadIntent.putExtra("lastRead", true);
                                    break;
                                }
                            }
                            parentFragment.controlLibraryAVLoader(false);
                            startActivity(lastReadIntent);
                        } catch (JSONException e) {
                            Log.e(TAG, "Exception while getting last read book", e);
                        }
                    }

                    @Override
                    public void onWSResultFailed(String result, int resultCode) {
                        parentFragment.controlLibraryAVLoader(false);
                    }
                });
            }
        } catch (JSONException e) {
            parentFragment.controlLibraryAVLoader(true);
            Log.e(TAG, "Exception while getting last read book", e);
        }
    }

    /**
     * Sums file lengths under dir recursively, and a missing directory gives 0. Example: a
     * 100-byte file plus a subfolder holding a 50-byte file returns 150.
     */
    private long dirSize(File dir) {

        long result = 0;

        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // Recursive call if it's a directory
                if (fileList[i].isDirectory()) {
                    result += dirSize(fileList[i]);
                } else {
                    // Sum the file size in bytes
                    result += fileList[i].length();
                }
            }
        }
        return result;
    }

    /**
     * Walks .Books2Mojo under the app's external files directory three levels deep. It keeps
     * third-level directories whose name occurs in the id of the first book in bookList, and only
     * that first book is considered. Each kept directory, and its twin under .BooksMojo if that is
     * non-empty, goes into detectedFileList. The combined byte count is stored in the list-price
     * field of the book entry in wonderBookList.
     */
    private void detectBooksData(List<WonderBook> bookList) {
        wonderBookList = new ArrayList<>();
        detectedFileList = new ArrayList<>();
        File folder = new File(mContext.getExternalFilesDir(null) + "/.Books2Mojo/");
        // A missing or empty folder leaves both lists empty. deleteBooksData then removes only
        // videos and database rows.
        if (!folder.exists() || !(folder.listFiles() != null && folder.listFiles().length != 0)) {
            return;
        }
        for (File file : folder.listFiles()) {
            if (file.listFiles().length == 0) {
                continue;
            }
            File file1 = file.listFiles()[0];
            if (file1.listFiles() == null || file1.listFiles().length == 0) {
                continue;
            }
            File file2 = file1.listFiles()[0];
            // The book id only has to contain the directory name. Example: a directory named 23
            // matches the id 123.
            if (!bookList.get(0).getID().contains(file2.getName())) {
                continue;
            }
            WonderBook wonderBook = bookList.get(0);
            double size = dirSize(file2);
            File file3 = new File(file2.getPath().replace("/.Books2Mojo/", "/.BooksMojo/"));
            double videoSizeSize = 0.0d;
            if (file3.exists()) {
                videoSizeSize = dirSize(file3);
                if (videoSizeSize > 0.0d) {
                    detectedFileList.add(file3);
                }
            }
            // Directories with zero bytes are skipped, although a non-empty .BooksMojo twin found
            // above is already queued.
            if (size < 1.0) {
                continue;
            }

            detectedFileList.add(file2);


            // A second matching directory adds its bytes to the stored entry. Example: 300 bytes
            // and then 200 bytes give a list price of 500.0.
            if (!wonderBookList.contains(wonderBook)) {
                wonderBook.setListPrice(String.valueOf(size + videoSizeSize));
                wonderBookList.add(wonderBook);
            } else {
                wonderBook = wonderBookList.get(wonderBookList.indexOf(wonderBook));
                wonderBook.setListPrice(String.valueOf(Double.valueOf(wonderBook.getListPrice()) + (size + videoSizeSize)));
                wonderBookList.set(wonderBookList.indexOf(wonderBook), wonderBook);
            }
        }
    }

    /**
     * Remembers the query and runs the adapter's filter. Before the adapter exists the call does
     * nothing, and the query is not stored.
     */
    public void filterBooks(String query) {
        if (mAdapter != null) {
            searchQuery = query;
            mAdapter.getFilter().filter(query);
        }
    }

    /**
     * Opens a book by id, read straight from the user database, in ChaptersListActivity and logs
     * Book_Open_Library. The host's loader is shown around the call, and WonderPublishApplication
     * logging is turned off. The database stays open for both lookups and is closed after
     * startActivity returns.
     */
    public void openAddedBook(final String bookId) {
        if (mListener != null && isAdded()) {
            mListener.controlLibraryLoader(true);
        }
        WonderDataSource mellevoLibraryDataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");
        mellevoLibraryDataSource.openDatabase();
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + mellevoLibraryDataSource.getUserBookById(bookId).getID());
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_library");
        mFirebaseAnalytics.logEvent("Book_Open_Library", params);
        WonderPublishApplication.loggingEnabled = false;
        Intent bookIntent = new Intent(mContext, ChaptersListActivity.class);
        bookIntent.putExtra("library book", mellevoLibraryDataSource.getUserBookById(bookId));
        //No chapterid passed
        mContext.startActivity(bookIntent);
        if (mListener != null && isAdded()) {
            mListener.controlLibraryLoader(false);
        }
        mellevoLibraryDataSource.closeDatabase();
    }

    /**
     * Takes the host as the listener when it implements the interface, and hides its notification
     * loader. A host that does not implement it is handled later, by init or onStarttestGen.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            mListener.controlNotificationLoader(false);
        }
    }

    /**
     * Handles clicks from the views registered in init: the login prompt, the empty-library text
     * (which opens the shop), the test generator (after an analytics event) and the sort popup
     * anchored at the clicked view.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.liblogintextview:
                mListener.libraryLoginBottomSheet();
                break;
            case R.id.libemptytextview:
                mListener.showShop();
                break;
            case R.id.testgenbtnLayout:
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Library_Screen");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "test_gen_button");
                mFirebaseAnalytics.logEvent("Start_Button_Test", params);
                onStarttestGen();
                break;
            case R.id.libsortbtnLayout:
                showPopUpMenu(view);
                break;
        }

    }

    /**
     * Shows the sort popup as a dropdown under the sort button. Each choice reorders
     * mLibraryBookList in place, re-applies the search, pushes the list to the adapter, records
     * the mode in the button tag and dismisses the popup. The popup is focusable and closes on
     * outside touches.
     */
    private void showPopUpMenu(View view) {
        View customsd = getLayoutInflater().inflate(R.layout.library_pop_up_menu_layout, null);
        PopupWindow popupWindow = new PopupWindow(customsd, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        TextView lastRead = (TextView) customsd.findViewById(R.id.lib_sort_last_read);
        TextView AtoZ = (TextView) customsd.findViewById(R.id.lib_sort_az);
        TextView ZtoA = (TextView) customsd.findViewById(R.id.lib_sort_za);
        lastRead.setOnClickListener(view1 -> {
            sortBooksByLastRead();
            popupWindow.dismiss();
        });
        ZtoA.setOnClickListener(view1 -> {
            try {
                // Descending order by lowercased, trimmed title. Example: alpha and Beta become
                // beta and alpha, so Beta comes first.
                Collections.sort(mLibraryBookList, (objBook1, objBook2) ->
                        objBook2.getTitle().toLowerCase().trim().compareTo(objBook1.getTitle().toLowerCase().trim()));
                filterBooks(searchQuery);
                mAdapter.setBooks(mLibraryBookList,isHiddenList,downloadingBookIds);
                librarySortBtnLayout.setTag("z-a");
            } catch (NumberFormatException e) {
                Log.e("UserBooksFragment", "Number Format Exception", e);
            }
            popupWindow.dismiss();
        });
        AtoZ.setOnClickListener(view1 -> {
            try {
                Collections.sort(mLibraryBookList, (objBook1, objBook2) ->
                        objBook1.getTitle().toLowerCase().trim().compareTo(objBook2.getTitle().toLowerCase().trim()));
                filterBooks(searchQuery);
                mAdapter.setBooks(mLibraryBookList,isHiddenList,downloadingBookIds);
                librarySortBtnLayout.setTag("a-z");
            } catch (NumberFormatException e) {
                Log.e("UserBooksFragment", "Number Format Exception", e);
            }
            popupWindow.dismiss();
        });


        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

        int[] location = new int[2];
        Rect anchorRect = new Rect();

        view.getLocationInWindow(location);
        view.getLocalVisibleRect(anchorRect);

        popupWindow.showAsDropDown(view);

    }

    /**
     * Moves books that appear in the cached last-read array to the front. Walking the array from
     * its end leaves the first array entry at index 0. Example: array X, Y with library A, X, Y:
     * moving Y gives Y, A, X, then moving X gives X, Y, A. Books not in the array keep their
     * relative order behind them.
     */
    private void sortBooksByLastRead() {

        if(sharedPrefs.getUserLastReadBooks()==null||sharedPrefs.getUserLastReadBooks().isEmpty()){
            return;
        }
        try {

            JSONArray lastReadArray = new JSONArray(sharedPrefs.getUserLastReadBooks());
            for (int i = lastReadArray.length()-1; i >=0 ; i--) {
                JSONObject lastReadJson = lastReadArray.getJSONObject(i);
                for (int j = 0; j < mLibraryBookList.size(); j++) {
                    if (lastReadJson.optString("bookId").equalsIgnoreCase(mLibraryBookList.get(j).getID())) {
                        WonderBook bookAtFirst=mLibraryBookList.get(j);
                        mLibraryBookList.remove(j);
                        mLibraryBookList.add(0, bookAtFirst);
                        break;
                    }
                }
            }
            filterBooks(searchQuery);
            mAdapter.setBooks(mLibraryBookList,isHiddenList,downloadingBookIds);
            librarySortBtnLayout.setTag("last read");

        } catch (JSONException e) {
            Log.e("UserBooksFragment", "exception while getting last read books", e);
        }
    }

    /**
     * Hides the keyboard, then asks the host to start the multi-book test generator. If onAttach
     * did not set the listener, it is taken from the context; a non-listener context raises a
     * RuntimeException.
     */
    public void onStarttestGen() {
        hideKeyboard();
        if(mListener!=null){
            mListener.onStartMultipleBooksTestGen();
        }else{
            Context context = getContext();
            if (context instanceof OnFragmentInteractionListener) {
                mListener = (OnFragmentInteractionListener) context;
                mListener.onStartMultipleBooksTestGen();
            } else {
                throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
            }
        }
    }

    /**
     * getView is null once the view is gone. The resulting exception is caught and logged, not
     * propagated.
     */
    private void hideKeyboard() {
        try {
            View view = getView();
            InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            Log.e(TAG, "hideKeyboard: ", e);
        }
    }

    /**
     * Opens the book at position in ChaptersListActivity, for a result under CHAPTER_LIST_CODE.
     * Notification strings whose bookId equals bookId move into a JSON array passed as
     * updatedChapter, and the adapter is refreshed. The book comes from position while
     * notifications match on bookId, so callers must pass the same book both ways.
     */
    public void getBookDetailsById(String bookId, Context context, int position) {
        JSONArray chaptersJson = new JSONArray();
        if (mListener != null) {
            if (isAdded()) {
                mListener.controlLibraryLoader(true);
            }
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + mLibraryBookList.get(position).getID());
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_library");
        mFirebaseAnalytics.logEvent("Book_Open_Library", params);
        Intent bookIntent = new Intent(mContext, ChaptersListActivity.class);
        bookIntent.putExtra("library book", mLibraryBookList.get(position));
        for (int i = 0; i < notificationStrings.size(); i++) {
            try {
                JSONObject jsonObject = new JSONObject(notificationStrings.get(i));
                if (bookId.equals(jsonObject.getString("bookId"))) {
                    // i-- keeps the scan on the element that slid into the removed slot. Example
                    // for book A with A, B, A: index 0 is removed, B is then checked at 0, and the
                    // second A is removed at 1, leaving B.
                    notificationStrings.remove(i);
                    i--;
                    chaptersJson.put(jsonObject);
                }
            } catch (JSONException e) {
                Log.e("UserBooksFragment", "error while getting notification object", e);
            }
        }
        mAdapter.notifyDataSetChanged();
        if (chaptersJson.length() > 0) {
            bookIntent.putExtra("updatedChapter", chaptersJson.toString());
        }
        //No chapterid passed
        startActivityForResult(bookIntent, CHAPTER_LIST_CODE);
        if (mListener != null) {
            if (isAdded()) {
                mListener.controlLibraryLoader(false);
            }
        }
    }

    /**
     * With the listener gone, the null checks around loader calls skip the host after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Outside share mode, every resume re-syncs last-read progress, so reading done in another
     * activity shows up in the strip.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mParam1 == null || !mParam1.equalsIgnoreCase("share")) {
            getLastReadBooks();
        }
    }

    public CustomSnackBar getCustomSnackBar() {
        return customSnackBar;
    }

    /**
     * Receives the library list from the host and rebuilds the screen, but only while a listener
     * is attached and either the view exists or the fragment is added. Signed in with books, it
     * builds a new adapter with download state, notifications and purchased ids, then syncs
     * last-read progress. Signed in with no books, it shows the empty library; signed out, it
     * shows the login prompt. Loading indicators are cleared in every case.
     */
    public void onRequestResponse(List<WonderBook> bookList) {
        if (mListener != null && (rootView != null || isAdded())) {
            if (mLibraryBookList != null) {
                mLibraryBookList.clear();
            }
            mLibraryBookList = bookList;
            // Login is checked again here because the token can change after onCreateView.
            mUserLoggedIn = !WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil");
            if (mUserLoggedIn && mListener != null) {
                if (mLibraryBookList != null && mLibraryBookList.size() > 0) {

                    if (mRecyclerView == null) {
                        mRecyclerView = rootView.findViewById(R.id.libraryrecyclerlist);
                    }
                    // The isTablet resource chooses three grid columns on tablets and two
                    // otherwise.
                    if(getResources().getBoolean(R.bool.isTablet)) {
                        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
                    }else{
                        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                    }

                    downloadedBooks = new ArrayList<>();
                    downloadingBookIds = new ArrayList<>();
                    WonderDataSource mellevoLibraryDataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");
                    mellevoLibraryDataSource.openDatabase();
                    for (WonderBook book : mLibraryBookList) {
                        // A downloadedBook_ record for the book id marks the book as downloaded.
                        // The same test fills both the flag list and the id list.
                        downloadedBooks.add(mellevoLibraryDataSource.getGeneralData("downloadedBook_" + book.getID()) != null);
                        if (mellevoLibraryDataSource.getGeneralData("downloadedBook_" + book.getID()) != null) {
                            downloadingBookIds.add(book.getID());
                        }
                    }

                    //getting notification list
                    notificationStrings = mellevoLibraryDataSource.queryGeneralDataIds("dataUpdated_Library_", "", "");
                    mellevoLibraryDataSource.closeDatabase();

                    // The adapter takes the purchased (paid) books, which cannot be removed.
                    List<String> bookIds = Mellevo.getInstance().getLibraryDb().getPurchasedBookIds();
                    mAdapter = new LibraryBooksAdapter(mContext, this, mParam1, mParam2, downloadingBookIds, notificationStrings, bookIds,isHiddenList);
                    librarySortBtnLayout.setVisibility(View.VISIBLE);
                    mAdapter.setBooks(mLibraryBookList,isHiddenList,downloadingBookIds);
                    mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    // A successful access-code redemption sets isBookAdded. The message appears
                    // once, on the next non-empty response, and the flag is reset on each such
                    // response.
                    if (isBookAdded) {
                        customSnackBar.showWithAction("Book is added to your library.", "OK", -2, () -> customSnackBar.dismiss());
                    }
                    isBookAdded = false;
                    mEmptyLibraryImageView.setVisibility(View.GONE);
                    mLibraryLoginTextView.setVisibility(View.GONE);
                    mEmptyLibraryTextView.setVisibility(View.GONE);
                    // Last-read sync runs after the list is in place because it matches server
                    // entries against mLibraryBookList.
                    getLastReadBooks();
                } else {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyLibraryImageView.setVisibility(View.VISIBLE);
                    mLibraryLoginTextView.setVisibility(View.GONE);
                    mEmptyLibraryTextView.setVisibility(View.VISIBLE);
                }
            } else if (mListener != null) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyLibraryImageView.setVisibility(View.VISIBLE);
                mLibraryLoginTextView.setVisibility(View.VISIBLE);
                mEmptyLibraryTextView.setVisibility(View.GONE);
            }
            shimmerFrameLayout.setVisibility(View.GONE);
            shimmerFrameLayout.stopShimmer();
            if (mListener != null) {
                if (isAdded()) {
                    mListener.controlLibraryLoader(false);
                }
            }
            refreshLibraryLayout.setRefreshing(false);
        }
    }

    /**
     * Switches to the empty-library state: hides the shimmer and sort button, shows the empty
     * image and text, clears the current list and refreshes the adapter. It does nothing unless
     * the shimmer view is bound and the fragment is added and attached.
     */
    void showOnlyBooCodeView(boolean isBookShop) {
        if (shimmerFrameLayout != null && isAdded() && !isDetached()) {
            shimmerFrameLayout.stopShimmer();
            shimmerFrameLayout.setVisibility(View.GONE);
            librarySortBtnLayout.setVisibility(View.GONE);
            mEmptyLibraryImageView.setVisibility(View.VISIBLE);
            mLibraryLoginTextView.setVisibility(View.GONE);
            mEmptyLibraryTextView.setVisibility(View.VISIBLE);
            if (mLibraryBookList != null) {
                mLibraryBookList.clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * While searching, it shows the empty image with No results found. Otherwise it hides both and
     * resets the text to the empty-library string for the next time it is shown.
     */
    public void showNoBooksFound(boolean isSearching) {
        if (isAdded() && !isDetached() && !isRemoving()) {
            mEmptyLibraryImageView.setVisibility(isSearching ? View.VISIBLE : View.GONE);
            mEmptyLibraryTextView.setVisibility(isSearching ? View.VISIBLE : View.GONE);
            if (isSearching) {
                mEmptyLibraryTextView.setText("No results found");
            } else {
                mEmptyLibraryTextView.setText(R.string.emptylibrary);
            }
        }
    }

    /**
     * Item-menu action from the adapter. It records the book and its id, stops with a snackbar
     * when there is no network, and otherwise asks to confirm removal. The id argument is not
     * read.
     */
    public void onMenuItemClicked(int id, int pos, String bookId) {
        downlodingBookId = bookId;
        selectedBook = mLibraryBookList.get(pos);
        if (!isNetworkAvailable()) {
            customSnackBar.showWithAction("No Internet. Please check your connection.",
                    "OK", -2, () -> customSnackBar.dismiss());
            return;
        }
        showDeleteAlertDialog();
    }

    /**
     * Both buttons get null listeners when built and real ones after show(), because getButton
     * returns null until the dialog is shown. The custom listeners also replace the automatic
     * dismiss on click, which is why each one calls dismiss itself.
     */
    private void showDeleteAlertDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("Delete book!");
        alertDialog.setMessage(selectedBook.getTitle() +
                "\nAre you sure you want to remove this book from library?");
        alertDialog.setPositiveButton("DELETE", null);
        alertDialog.setNegativeButton("CANCEL", null);
        final AlertDialog dialog = alertDialog.create();

        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            BooksManager module = new BooksManager();
            progressDialog.setMessage("Removing book from library.");
            progressDialog.setCancelable(false);
            progressDialog.show();
            module.removeBook(selectedBook.getID(), new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject json, int resultCode) {
                    // Local cleanup starts only after the server confirms the removal. The
                    // progress dialog stays up until RemoveBook finishes.
                    new RemoveBook().execute(Arrays.asList(selectedBook));
                }

                @Override
                public void onWSResultFailed(String result, int resultCode) {
                    Utils.showErrorToast(mContext,resultCode);

                    progressDialog.setCancelable(true);
                    progressDialog.dismiss();
                }
            });

            // The confirmation closes at once while the request runs under the progress dialog.
            dialog.dismiss();
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            dialog.dismiss();
        });
    }

    /**
     * Only one download runs at a time. With no active task, the confirmation dialog opens. If the
     * active task belongs to the tapped book, its progress dialog is shown again with fresh
     * counts; any other book gets an already-in-process message.
     */
    public void onDownloadClicked(int pos, String bookId) {
        downlodingBookId = bookId;
        if (!isNetworkAvailable()) {
            customSnackBar.showWithAction("No Internet. Please check your connection.",
                    "OK", -2, () -> customSnackBar.dismiss());
            return;
        }

        if (BookDownloadTask.getInstance() == null) {
            showDownloadConfirmationAlert(pos);
        } else if (downloadTask.getBookId().equalsIgnoreCase(mLibraryBookList.get(pos).getID())) {
            if (downloadDialog != null) {

                downloadedImage.setVisibility(View.GONE);
                progressSpinner.setVisibility(View.VISIBLE);

                int total = totalChapters;
                int rem = remainingCHapters;

                remainingChaptersTxt.setText(String.format("Chapters Remaining - %s",String.valueOf(rem)));
                // total - rem indexes the chapter being downloaded. Example: 10 chapters with 4
                // remaining shows the title at index 6.
                currentChapterTxt.setText(downloadChapters.get(total - rem).getTitle());
                downloadDialog.show();
            } else {
                showProgressDialog();
            }
        } else {
            customSnackBar.showWithAction("A book download is already in process",
                    "OK", -2, () -> customSnackBar.dismiss());
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * DOWNLOAD shows a non-cancelable preparing dialog, remembers the book and starts the task.
     * The preparing dialog stays until downloadChaptersCallback or stopDownloadProcess closes it.
     * Listeners are attached after show(), as in the delete dialog.
     */
    private void showDownloadConfirmationAlert(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Download eBook?");
        builder.setMessage(mLibraryBookList.get(position).getTitle() + "\nThis course will be downloaded in your local storage.\n\n Downloaded data will be lost on logout");
        builder.setPositiveButton("DOWNLOAD", null);
        builder.setNegativeButton("LATER", null);
        final AlertDialog dialog = builder.create();

        dialog.show();
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        b.setOnClickListener(view -> {
            progressDialog.setMessage("Preparing download. Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // downloadingBook must be set before the task starts, because showProgressDialog and
            // the callbacks read it.
            downloadingBook = mLibraryBookList.get(position);
            startBookDownload(position);
            dialog.dismiss();
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            dialog.dismiss();
        });
    }

    /**
     * Creates the task with the application context and this fragment as its callback, keeps it in
     * the static handle, and starts it.
     */
    private void startBookDownload(int position) {
        downloadTask = new BookDownloadTask(mLibraryBookList.get(position).getID(),
                mContext.getApplicationContext(), this);
        downloadTask.start();
    }

    /**
     * First task callback, carrying the chapters to download. It marks the book's grid item as
     * downloading, closes the preparing dialog and sets both counters to the chapter count. The
     * progress dialog opens only when there is at least one chapter.
     */
    @Override
    public void downloadChaptersCallback(List<WonderBookChapter> chapters) {

        // The index is looked up now rather than stored, because the list can be reordered between
        // confirmation and callback.
        mAdapter.setCurrentDownloadingBook(mLibraryBookList.indexOf(downloadingBook));
        mAdapter.notifyItemChanged(mLibraryBookList.indexOf(downloadingBook));
        progressDialog.setCancelable(true);
        progressDialog.dismiss();

        downloadChapters = chapters;
        totalChapters = downloadChapters.size();
        remainingCHapters = downloadChapters.size();

        if (!downloadChapters.isEmpty()) {
            showProgressDialog();
        }
        Log.e(TAG, "downloadChaptersCallback");

    }

    /**
     * Reuses the existing download dialog if there is one. Otherwise it inflates the view, fills
     * in the title, total, remaining count and first chapter's title, and shows the dialog. The
     * dialog cannot be cancelled; STOP DOWNLOAD hides it and asks for confirmation. Needs
     * downloadingBook and a non-empty downloadChapters.
     */
    public void showProgressDialog() {


        if (downloadDialog != null) {
            downloadDialog.show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setNegativeButton("STOP DOWNLOAD", null);
        builder.setCancelable(false);
        View customLayout = View.inflate(mContext, R.layout.book_download_dialog_view, null);
        bookTitle = customLayout.findViewById(R.id.bookTitle);
        totalChaptersTxt = customLayout.findViewById(R.id.totalChaptersTxt);
        remainingChaptersTxt = customLayout.findViewById(R.id.remainingChaptersTxt);
        currentChapterTxt = customLayout.findViewById(R.id.currentChapterTxt);
        downloadedImage = customLayout.findViewById(R.id.checkedImageView);
        progressSpinner = customLayout.findViewById(R.id.progressSpinner);
        currentChapterTxt = customLayout.findViewById(R.id.currentChapterTxt);
        downloadStatusTxt = customLayout.findViewById(R.id.downloadStatusTxt);


        bookTitle.setText(downloadingBook.getTitle());
        totalChaptersTxt.setText(String.format("Total Chapters - %s", String.valueOf(totalChapters)));
        remainingChaptersTxt.setText(String.format("Chapters Remaining - %s",String.valueOf(remainingCHapters)));
        currentChapterTxt.setText(downloadChapters.get(0).getTitle());

        builder.setView(customLayout);
        downloadDialog = builder.create();
        downloadDialog.show();

        downloadDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            confirmCancelDownloadDialog();
            downloadDialog.hide();
        });

    }

    /**
     * STOP DOWNLOAD ends the task through stopDownloadProcess when one is running. CANCEL brings
     * back the hidden progress dialog. Both buttons dismiss this confirmation.
     */
    private void confirmCancelDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Cancel download?");
        builder.setMessage("Are you sure want to cancel download for eBook\n" + bookTitle.getText().toString() + "?");
        builder.setPositiveButton("STOP DOWNLOAD", null);
        builder.setNegativeButton("CANCEL", null);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        dialog.show();
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setTextColor(ContextCompat.getColor(mContext, R.color.drift_sdk_red));
        b.setOnClickListener(view -> {
            if (BookDownloadTask.getInstance() != null) {
                stopDownloadProcess();
            }
            dialog.setCancelable(true);
            dialog.dismiss();
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            if (downloadDialog != null) {
                downloadDialog.show();
            }
            dialog.setCancelable(true);
            dialog.dismiss();
        });
    }


    /**
     * Runs for each chapter that downloads. Only while the progress dialog is showing, it shows
     * the completed mark for two seconds, then decrements remainingCHapters and shows the next
     * chapter. Example: with 5 chapters, the first success leaves 4 remaining and shows index 5 -
     * 4 = 1, the second chapter. At zero it stops updating and waits for onDownloadCompleted.
     */
    @Override
    public void onDownloadChapterSuccess(String bookId, String chapterId, String chapterName, String epubName) {

        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadedImage.setVisibility(View.VISIBLE);
            progressSpinner.setVisibility(View.GONE);
            downloadStatusTxt.setText("COMPLETED");


            new Handler().postDelayed(() -> {
                downloadedImage.setVisibility(View.GONE);
                progressSpinner.setVisibility(View.VISIBLE);


                // The pre-decrement makes rem the count left after this chapter.
                int rem = --remainingCHapters;
                if (rem == 0) {
                    return;
                }
                downloadStatusTxt.setText("DOWNLOADING...");

                remainingChaptersTxt.setText(String.format("Chapters Remaining - %s",String.valueOf(rem)));
                currentChapterTxt.setText(downloadChapters.get(downloadChapters.size() - remainingCHapters).getTitle());
            }, 2000);
        }


        Log.e(TAG, "onDownloadChapterSuccess");
    }

    /**
     * A single chapter failure stops the whole download and asks the user to retry.
     */
    @Override
    public void onDownloadChapterFailed(String bookId, String chapterId, String chapterName, String epubName) {
        stopDownloadProcess();
        customSnackBar.showWithAction("Could'nt download, please try again.",
                "OK", -2, () -> customSnackBar.dismiss());
        Log.e(TAG, "onDownloadChapterFailed");
    }

    @Override
    public void onDownloadFailed(JSONObject jsonResponse) {
        stopDownloadProcess();
        customSnackBar.showWithAction("Chapter at last failed, please try again",
                "OK", -2, () -> customSnackBar.dismiss());
        Log.e(TAG, "onDownloadFailed");
    }

    /**
     * Closes and drops the progress dialog so the next download builds a fresh one. It then stops
     * the adapter animation, records the book in downloadingBookIds and downloadedBooks, refreshes
     * the grid and stops the task.
     */
    @Override
    public void onDownloadCompleted(String bookId) {
        customSnackBar.show("Book has been downloaded",
                -1);
        downloadDialog.setCancelable(true);
        downloadDialog.dismiss();
        downloadDialog = null;
        mAdapter.stopDOwnloadingAnimation();
        downloadingBookIds.add(downlodingBookId);
        // downloadedBooks runs parallel to mLibraryBookList, so the flag goes at the book's
        // current index.
        downloadedBooks.set(mLibraryBookList.indexOf(downloadingBook), true);
        mAdapter.notifyDataSetChanged();
        downloadTask.stop();
        Log.e(TAG, "onDownloadCompleted");
    }

    /**
     * Called when the task finds nothing to download, and handled like a failure.
     */
    public void onDownloadStopped(String error) {
        stopDownloadProcess();
        customSnackBar.showWithAction("No downloadable content available.",
                "OK", -2, () -> customSnackBar.dismiss());
        Log.e(TAG, "onDownloadStopped");
    }

    @Override
    public void onStorageFull(String requiredSpace) {
        lowMemoryAlert(requiredSpace);
    }

    /**
     * Shared teardown for stop, failure and low storage. It closes whichever dialog is open,
     * clears downloadDialog so a later download rebuilds it, stops the adapter animation on the
     * book's item, then stops the task and clears the static handle.
     */
    private void stopDownloadProcess() {


        if (downloadDialog != null) {
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
            downloadDialog.setCancelable(true);
            downloadDialog.dismiss();
        } else if (progressDialog != null) {
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }
        downloadDialog = null;
        mAdapter.stopDOwnloadingAnimation();

        mAdapter.notifyItemChanged(mLibraryBookList.indexOf(downloadingBook));
        downloadTask.stop();
        downloadTask = null;
    }

    public void showLibraryFeatures() {
        isTutorialRunning = true;
    }

    /**
     * Host contract for the login sheet, shop, test generator, loader toggles and library reload.
     * getLibraryContent is what refresh, removal and access-code redemption call to ask for a new
     * book list.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String tag);

        void libraryLoginBottomSheet();

        void showShop();

        void onStartMultipleBooksTestGen();

        void controlNotificationLoader(boolean isShow);

        void getLibraryContent(String tag, boolean showProgress);

        void controlLibraryLoader(boolean isShow);

        void loaderControlProfile(boolean isShow);
    }

    /**
     * Stops the download before showing the alert. The required space appears exactly as the task
     * reported it.
     */
    private void lowMemoryAlert(String requiredSpace) {

        stopDownloadProcess();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("Download canceled. Not enough storage space!");
        alertDialog.setMessage("Require" + requiredSpace + " free.");
        alertDialog.setPositiveButton("OK", null);
        alertDialog.setCancelable(false);
        final AlertDialog dialog = alertDialog.create();

        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            dialog.setCancelable(true);

            dialog.dismiss();
        });
    }

    /**
     * Stops any download the task singleton still holds before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        if (BookDownloadTask.getInstance() != null) {
            BookDownloadTask.getInstance().stop();
        }
        super.onDestroy();
    }

    /**
     * Detaching the adapter releases its item views. Clearing the static rootView makes
     * onRequestResponse skip updates unless the fragment is still added.
     */
    @Override
    public void onDestroyView() {
        mRecyclerView.setAdapter(null);
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == CHAPTER_LIST_CODE && resultCode == EMPTY_CHAPTER_CODE) {
            customSnackBar.showWithAction("No chapters found! Try different book",
                    "OK", -2, () -> customSnackBar.dismiss());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lets a parent fragment learn that this tab's view was created; onCreateView reports the tag
     * UserBooks.
     */
    public interface OnFragmentAddedCallBack {
        void onFragmentAdded(String tag);
    }

    /**
     * Turns single taps on RecyclerView children into item clicks with the child's adapter
     * position. Every event goes to the GestureDetector, whose onSingleTapUp returns true only
     * when a tap ends. onInterceptTouchEvent returns false, so scrolling and the children's own
     * clicks still work.
     */
    public static class LibraryRecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener mListener;
        GestureDetector mGestureDetector;

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }

        LibraryRecyclerItemClickListener(Context context, OnItemClickListener listener) {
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
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }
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
     * Uses the same tap detection as LibraryRecyclerItemClickListener, for the last-read strip set
     * up in init.
     */
    private static class LastReadListItemClickListener implements RecyclerView.OnItemTouchListener {
        GestureDetector mGestureDetector;
        private OnItemClickListener mListener;

        LastReadListItemClickListener(Context context, OnItemClickListener listener) {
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
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }
    }

    /**
     * Runs local cleanup for a book the server has already removed. File detection and deletion
     * happen off the main thread. onPostExecute then reports success, clears stored progress that
     * pointed to the removed book, forgets its download id and asks the host for a fresh library.
     */
    private class RemoveBook extends AsyncTask<List<WonderBook>, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(List<WonderBook>... lists) {
            detectBooksData(lists[0]);
            deleteBooksData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            customSnackBar.show("Book has been deleted successfully.", -1);
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
            // Clearing the string to empty makes getLastReadBooks rebuild progress from the server
            // instead of reusing the removed book.
            if (selectedBook != null && lastReadBook != null && lastReadBook.getBook() != null
                    && lastReadBook.getBook().getID().equalsIgnoreCase(selectedBook.getID())) {
                sharedPrefs.setUserLastReadBook("");
                getLastReadBooks();
            }
            if (downloadingBookIds != null) {
                downloadingBookIds.remove(downlodingBookId);
            }
            mListener.getLibraryContent("library", true);
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }
    }

    /**
     * Deletes the removed book's files: matching videos under .Videos, each directory found by
     * detectBooksData with its .BooksMojo twin, and the book's rows through WonderDataSource. It
     * must run after detectBooksData, which fills detectedFileList.
     */
    private void deleteBooksData() {
        WonderDataSource mellevoLibraryDataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");
        File dir = new File(mContext.getExternalFilesDir(null) + "/.Videos/");
        if (dir.exists()) {
            // The filter is used to delete every video file whose name starts with the book id and
            // not with a longer id. It returns false, so the resulting array is empty and ignored.
            dir.listFiles((file, s) -> {
                // Example with id 12: files named 12 and 12_a.mp4 are deleted, but 123.mp4 is kept
                // because the character after 12 is a digit.
                if (s.startsWith(selectedBook.getID()) && (s.length() == selectedBook.getID().length()
                        || !Character.isDigit(s.charAt(selectedBook.getID().length())))) {
                    new File(file, s).delete();
                }
                return false;
            });
        }
        mellevoLibraryDataSource.openDatabase();
        for (File file : detectedFileList) {
            deleteChildRecursive(file);
            File extraFile = new File(file.getAbsolutePath().replace("/.Books2Mojo/", "/.BooksMojo/"));
            if (extraFile.exists()) {
                deleteChildRecursive(extraFile);
            }
        }
        mellevoLibraryDataSource.deleteBooksData(Arrays.asList(selectedBook.getID()));
        mellevoLibraryDataSource.closeDatabase();
    }

    /**
     * Deletes a file or a whole tree. Each child is first deleted directly, which succeeds for
     * files and empty directories. The recursive call then empties and removes any child directory
     * that still had contents, and the final delete removes fileOrDirectory itself.
     */
    private void deleteChildRecursive(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                child.delete();
                deleteChildRecursive(child);

            }
        }
        fileOrDirectory.delete();
    }

    /**
     * An empty field, or a code PasswordValidator rejects, shows an inline error on the field.
     * Only a valid code reaches promocodeAuthApi.
     */
    private void validatePromocode() {
        String accessCode = promocodeEditTxt.getText().toString();
        if (accessCode.isEmpty()) {
            promocodeEditTxt.setError("Access code required!");
        } else if (PasswordValidator.isValidAccessCode(accessCode)) {
            promocodeAuthApi(accessCode);
        } else {
            promocodeEditTxt.setError("Not a valid access code! 10 digits required.");
        }
    }

    /**
     * Redeems the code on the server while the host loader is shown. A status of allocated sets
     * isBookAdded and reloads the library, so onRequestResponse shows the added message; any other
     * status shows Invalid access code. No request is sent from a hidden or detached fragment, and
     * a success arriving after detach is dropped.
     */
    private void promocodeAuthApi(String accessCode) {

        BooksManager module = new BooksManager();
        if (!isAdded() || isDetached() || isHidden()) {
            return;
        }
        mListener.controlLibraryLoader(true);
        module.redeemAccessCode(accessCode, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject json, int resultCode) {
                if (!isAdded() || isDetached()) {
                    return;
                }
                if (json.has("status") && json.optString("status").equalsIgnoreCase("allocated")) {
                    mListener.controlLibraryLoader(false);
                    isBookAdded = true;
                    mListener.getLibraryContent("library", true);
                    promocodeEditTxt.setText("");

                } else {
                    customSnackBar.showWithAction("Invalid access code!!!", "OK", -2, () -> customSnackBar.dismiss());
                    mListener.controlLibraryLoader(false);
                }
            }

            @Override
            public void onWSResultFailed(String result, int resultCode) {
                mListener.controlLibraryLoader(false);
                customSnackBar.showWithAction(Utils.getErrorMessage(resultCode), "OK", -2, () -> customSnackBar.dismiss());
            }
        });
    }
}
