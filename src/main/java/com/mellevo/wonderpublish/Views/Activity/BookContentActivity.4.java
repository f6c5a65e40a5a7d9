/*
 * Hosts a book's chapter reader: init() reads the launching intent, binds the toolbar, tabs,
 * floating menus and bottom sheets, loads the book either from the local user database or from the
 * intent, and finally asks getChapterContent for the selected chapter. A tab listener decides
 * which floating action menu is visible from static availability flags, and logs a Firebase
 * Analytics event for each tab. Many fields are static, so a later instance overwrites the book,
 * chapter list, menus and context seen by an earlier one. selectChapter is the path for switching
 * chapters: it collapses the chapter sheet, clears the refresh flags and reloads content.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Views.Fragment.AllElementsFragment;
import com.mellevo.wonderpublish.Views.Fragment.AllElementsFragmentWA;
import com.mellevo.wonderpublish.Views.Fragment.ChapterActivitiesFragment;
import com.mellevo.wonderpublish.Views.Fragment.ChapterSectionsFragment;
import com.mellevo.wonderpublish.Views.Fragment.FlashCardFragment;
import com.mellevo.wonderpublish.Views.Fragment.QAFragment;
import com.mellevo.wonderpublish.Views.Fragment.RevisionFragment;
import com.mellevo.wonderpublish.Views.Fragment.ShareNotesFragment;
import com.mellevo.wonderpublish.Views.Fragment.VideoLinksFragment;
import com.mellevo.wonderpublish.Views.Fragment.WebLinksFragment;
import com.mellevo.wonderpublish.WonderPublishApplication;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the interaction listener for every chapter fragment it hosts. The static mShopView flag,
 * read only during init, chooses between shop mode, where the book comes from the database by id,
 * and library mode, where it comes from the intent.
 */
public class BookContentActivity extends BaseActivity implements View.OnClickListener,
        ChapterSectionsFragment.OnFragmentInteractionListener, ChapterActivitiesFragment.OnFragmentInteractionListener,
        VideoLinksFragment.OnFragmentInteractionListener, WebLinksFragment.OnFragmentInteractionListener,
        FlashCardFragment.OnFragmentInteractionListener, RevisionFragment.OnFragmentInteractionListener,
        QAFragment.OnFragmentInteractionListener, ShareNotesFragment.OnFragmentInteractionListener,
        AllElementsFragment.OnFragmentInteractionListener, AllElementsFragmentWA.OnFragmentInteractionListener, RevisionFragment.noInternetListener {

    /**
     * Copied from the "toScreen" intent extra on every init; null when the extra is absent.
     */
    public String toScreen;

    /**
     * Static and replaced with a new empty list on every init, so chapters gathered by an earlier
     * instance are dropped.
     */
    private static List<WonderBookChapter> mBookChapterList;
    private TextView mActionBarTitle;
    private static RecyclerView.LayoutManager mLayoutManager;
    private Toolbar mLibraryBookSectionsToolbar;
    private TabLayout mLibraryBookSectionsTabLayout;
    private CustomViewPager mSectionsViewPager;
    private FrameLayout mainLayout;
    private ImageView mChapterSelectorImageView;
    private RecyclerView mChapterListRecyclerView;
    private BottomSheetBehavior loginBottomSheetBehavior;
    private static AVLoadingIndicatorView bookLoadingIndicator;
    private PublishSharedPrefs sharedPrefs;
    /**
     * Public and static, and overwritten from the show_only_all_tab boolean resource on every
     * init.
     */
    public static boolean showOnlyAllTab=false;
    private RelativeLayout mLibraryLoginBottomSheet, userResourceUpdateView , mAddToLibraryBottomsheet;
    private RelativeLayout mChapterBottomSheetLayout;
    private TextView mLogin, mSignup, mBookName, addToLibraryTxt, titleText;
    private GoogleAccountCredential mCredential;
    /**
     * The only scope handed to the GoogleAccountCredential built in init.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/youtube.readonly",};
    /**
     * mBook and mBookId are static; in library mode they are reassigned only when the intent
     * carries extras, otherwise they keep the previous instance's values.
     */
    private static WonderBook mBook;
    private static String mBookId;
    /**
     * Both refresh flags start false in init and are cleared again by selectChapter and by the tab
     * listener.
     */
    private static boolean refreshVideo;
    private static boolean refreshWebLink;
    private static FloatingActionMenu webFloatingActionMenu;
    private static FloatingActionButton webLinkAddButton;
    private static FloatingActionButton webRefSearchButton;
    private static FloatingActionButton videoAddButton, webQuestionsBtn, webWorsheetsBtn;
    private static FloatingActionMenu videoFloatingActionMenu;
    private static FloatingActionButton videoSearchButton;
    /**
     * Read by the tab listener: the video menu appears only if videoDataAvailable, and the web
     * menu if either webLinkDataAvailable or qaAvailable.
     */
    private static boolean videoDataAvailable, webLinkDataAvailable, qaAvailable;
    private static boolean mShopView;
    private static Context mContext;
    /**
     * Chapter index from the "selectedChapter" extra, default 0; it reaches getChapterContent as a
     * string, so 0 becomes "0".
     */
    private int selectedChapter;
    private Animation animationRight, animationLeft;
    private boolean isDeepLinked;
    private boolean isFromLastRead;
    private String chapterId, chapterName;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Button addToLibraryBtn;
    /**
     * Order matters: views are bound before their listeners are attached, and the book must be
     * resolved before the price parsing, chapter access update and content load at the end. The
     * slide callback reads mainLayout, which is assigned later in this method, so it relies on the
     * sheet not sliding before init returns.
     */
    private void init() {
        // These flags live on the application class, so the mode chosen here applies app-wide:
        // true in shop view, false otherwise.
        if(mShopView) {
            WonderPublishApplication.loggingEnabled = true;
            WonderPublishApplication.analyticsEnabled=true;
        } else {
            WonderPublishApplication.loggingEnabled = false;
            WonderPublishApplication.analyticsEnabled=false;
        }

        sharedPrefs = PublishSharedPrefs.getInstance(this);

        // The credential retries with exponential backoff between attempts.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(),
                Arrays.asList(SCOPES)
        ).setBackOff(new ExponentialBackOff());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The application context, not the activity, is kept in the static field.
        mContext = getApplicationContext();
        mBookChapterList = new ArrayList<>();
        selectedChapter = getIntent().getIntExtra("selectedChapter", 0);
        chapterName = getIntent().getStringExtra("chapterName");
        chapterId = getIntent().getStringExtra("chapterId");
        isFromLastRead = getIntent().getBooleanExtra("lastRead", false);
        isDeepLinked = getIntent().getBooleanExtra("deepLinked", false);
        toScreen = getIntent().getStringExtra("toScreen");

        // A deep link replaces any "chapterId" extra with "deepLinkedChapterId", which may be null
        // if that extra is missing.
        if (isDeepLinked) {
            chapterId = getIntent().getStringExtra("deepLinkedChapterId");
        }

        mActionBarTitle = null;
        userResourceUpdateView = (RelativeLayout)findViewById(R.id.userResourceUpdateView);
        mLibraryBookSectionsToolbar = (Toolbar) findViewById(R.id.booksectionsactionbar);
        mLibraryBookSectionsTabLayout = (TabLayout) findViewById(R.id.booksectiontablayout);
        // Tabs, book name and both floating menus start hidden.
        mLibraryBookSectionsTabLayout.setVisibility(View.GONE);
        mChapterBottomSheetLayout = (RelativeLayout) findViewById(R.id.librarychapterlistsheet);
        mAddToLibraryBottomsheet = (RelativeLayout)findViewById(R.id.addtolibrarybottomsheet);
        mLibraryLoginBottomSheet = (RelativeLayout) findViewById(R.id.libraryloginbottomsheet);
        videoAddButton = (FloatingActionButton) findViewById(R.id.menu_add_video);
        videoSearchButton = (FloatingActionButton) findViewById(R.id.menu_search_video);
        videoFloatingActionMenu = (FloatingActionMenu) findViewById(R.id.additemsbtn);
        videoFloatingActionMenu.setVisibility(View.GONE);
        videoFloatingActionMenu.setClosedOnTouchOutside(true);
        webLinkAddButton = (FloatingActionButton) findViewById(R.id.menu_add_weblink);
        webRefSearchButton = (FloatingActionButton) findViewById(R.id.menu_search_refs);
        webWorsheetsBtn = (FloatingActionButton) findViewById(R.id.menu_search_worksheets);
        webQuestionsBtn = (FloatingActionButton) findViewById(R.id.menu_search_questions);
        FlavorSettings fs = new FlavorSettings();

        // setVisibility expects View.VISIBLE, INVISIBLE or GONE, so the enable_book_content_button
        // integer resource must hold one of those constants.
        webWorsheetsBtn.setVisibility(getResources().getInteger(R.integer.enable_book_content_button));
        webQuestionsBtn.setVisibility(getResources().getInteger(R.integer.enable_book_content_button));
        webFloatingActionMenu = (FloatingActionMenu) findViewById(R.id.addwebitemsbtn);
        webFloatingActionMenu.setVisibility(View.GONE);
        webFloatingActionMenu.setClosedOnTouchOutside(true);
        showOnlyAllTab = getResources().getBoolean(R.bool.show_only_all_tab);
        // Dragging the login sheet dims the main layout through its foreground drawable.
        loginBottomSheetBehavior = BottomSheetBehavior.from(mLibraryLoginBottomSheet);
        loginBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {

            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Alpha is the slide offset scaled to 150: fully open (1.0) gives 150, halfway
                // (0.5) gives 75, collapsed (0) gives 0.
                mainLayout.getForeground().setAlpha(Math.round(slideOffset * 150));
            }
        });
        mLibraryBookSectionsTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Tabs are matched by their displayed text, case-insensitively, so renaming a
                // string resource changes which branch runs; "Assignments" and "All" are compared
                // as fixed literals.
                if (tab.getText().toString().equalsIgnoreCase(getString(R.string.videos_chapter))) {

                    // With video data the video menu shows and the web menu hides; refreshVideo is
                    // left as it was here and cleared only in the else branch.
                    if(videoDataAvailable){

                        refreshWebLink = false;
                        videoFloatingActionMenu.setVisibility(View.VISIBLE);
                        webFloatingActionMenu.setVisibility(View.GONE);
                    }else{
                        refreshVideo = false;
                        refreshWebLink = false;
                        webFloatingActionMenu.setVisibility(View.GONE);
                        videoFloatingActionMenu.setVisibility(View.GONE);
                    }

                    //Firebase Analytics
                    Bundle bundle_tab_videos = new Bundle();
                    // ITEM_ID is built by string concatenation, so a null chapterId is logged as
                    // "ChapterId: null".
                    bundle_tab_videos.putString(FirebaseAnalytics.Param.ITEM_NAME, "Videos");
                    bundle_tab_videos.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: "+chapterId);
                    bundle_tab_videos.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                    mFirebaseAnalytics.logEvent("Navigate_Videos", bundle_tab_videos);

                } else if (tab.getText().toString().equalsIgnoreCase(getString(R.string.solutions_chapter))) {
                    // Either web links or Q&A data is enough to show the web menu.
                    if(webLinkDataAvailable || qaAvailable){
                        refreshVideo = false;
                        webFloatingActionMenu.setVisibility(View.VISIBLE);
                        videoFloatingActionMenu.setVisibility(View.GONE);
                    }else{
                        refreshWebLink = false;
                        refreshVideo = false;
                        webFloatingActionMenu.setVisibility(View.GONE);
                        videoFloatingActionMenu.setVisibility(View.GONE);
                    }

                    //Firebase Analytics
                    Bundle bundle_tab_solutions = new Bundle();
                    bundle_tab_solutions.putString(FirebaseAnalytics.Param.ITEM_NAME, "Solutions");
                    bundle_tab_solutions.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: "+chapterId);
                    bundle_tab_solutions.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                    mFirebaseAnalytics.logEvent("Navigate_Solutions", bundle_tab_solutions);

                }else if (tab.getText().toString().equalsIgnoreCase(getString(R.string.read_chapter))) {
                    //Firebase Analytics
                    Bundle bundle_tab_read = new Bundle();
                    bundle_tab_read.putString(FirebaseAnalytics.Param.ITEM_NAME, "Read");
                    bundle_tab_read.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: "+chapterId);
                    bundle_tab_read.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                    mFirebaseAnalytics.logEvent("Navigate_Read", bundle_tab_read);
                    // Every tab other than Videos and Solutions hides both menus.
                    webFloatingActionMenu.setVisibility(View.GONE);
                    videoFloatingActionMenu.setVisibility(View.GONE);
                }else if (tab.getText().toString().equalsIgnoreCase(getString(R.string.revision_chapter))) {
                    //Firebase Analytics
                    Bundle bundle_tab_revision = new Bundle();
                    bundle_tab_revision.putString(FirebaseAnalytics.Param.ITEM_NAME, "Revision");
                    bundle_tab_revision.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: "+chapterId);
                    bundle_tab_revision.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                    mFirebaseAnalytics.logEvent("Navigate_Revision", bundle_tab_revision);
                    webFloatingActionMenu.setVisibility(View.GONE);
                    videoFloatingActionMenu.setVisibility(View.GONE);
                }else if (tab.getText().toString().equalsIgnoreCase(getString(R.string.objective_types_chapter))) {
                    //Firebase Analytics
                    Bundle bundle_tab_practice = new Bundle();
                    bundle_tab_practice.putString(FirebaseAnalytics.Param.ITEM_NAME, "Practice");
                    bundle_tab_practice.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: "+chapterId);
                    bundle_tab_practice.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                    mFirebaseAnalytics.logEvent("Navigate_Practice", bundle_tab_practice);
                    webFloatingActionMenu.setVisibility(View.GONE);
                    videoFloatingActionMenu.setVisibility(View.GONE);
                }else if (tab.getText().toString().equalsIgnoreCase("Assignments")) {
                    //Firebase Analytics
                    Bundle bundle_tab_assignments = new Bundle();
                    bundle_tab_assignments.putString(FirebaseAnalytics.Param.ITEM_NAME, "Assignments");
                    bundle_tab_assignments.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: "+chapterId);
                    bundle_tab_assignments.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                    mFirebaseAnalytics.logEvent("Navigate_Assignments", bundle_tab_assignments);
                    webFloatingActionMenu.setVisibility(View.GONE);
                    videoFloatingActionMenu.setVisibility(View.GONE);
                }else if (tab.getText().toString().equalsIgnoreCase("All")) {
                    //Firebase Analytics
                    Bundle bundle_tab_all = new Bundle();
                    bundle_tab_all.putString(FirebaseAnalytics.Param.ITEM_NAME, "All Tab");
                    bundle_tab_all.putString(FirebaseAnalytics.Param.ITEM_ID, "ChapterId: "+chapterId);
                    bundle_tab_all.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                    mFirebaseAnalytics.logEvent("Navigate_All_Tab", bundle_tab_all);
                    webFloatingActionMenu.setVisibility(View.GONE);
                    videoFloatingActionMenu.setVisibility(View.GONE);
                } else {
                    webFloatingActionMenu.setVisibility(View.GONE);
                    videoFloatingActionMenu.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        mChapterSelectorImageView = (ImageView) findViewById(R.id.chapterlistbtn);
        mChapterSelectorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_down_white));
        mSectionsViewPager = (CustomViewPager) findViewById(R.id.booksectionviewpager);
        mBookName = (TextView) findViewById(R.id.chapterlistbookname);
        mBookName.setVisibility(View.GONE);
        mChapterListRecyclerView = (RecyclerView) findViewById(R.id.bookchapterlist);
        bookLoadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.bookloader);
        mLogin = (TextView) findViewById(R.id.shoplogin);
        mSignup = (TextView) findViewById(R.id.shopsignup);
        addToLibraryTxt = (TextView) findViewById(R.id.msgTxt);
        mainLayout = (FrameLayout) findViewById(R.id.mainFrameLayout);
        // The dim overlay starts fully transparent and is raised only by the login sheet's slide
        // callback.
        mainLayout.setForeground(getResources().getDrawable(R.drawable.dimm_window_foreground));
        mainLayout.getForeground().setAlpha(0);

        // Bold "Your Library" is appended after the unlock_chapter_text string.
        SpannableString spanString = new SpannableString("Your Library");
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
        addToLibraryTxt.setText(TextUtils.concat(getString(R.string.unlock_chapter_text), spanString));

        mLayoutManager = new LinearLayoutManager(this);
        mChapterListRecyclerView.setHasFixedSize(true);
        // Taps on the chapter list go to onChapterListItemClick with the tapped view and position.
        mChapterListRecyclerView.addOnItemTouchListener(new ChapterListItemClickListener(this, (view, position) -> onChapterListItemClick(view, position)));
        videoAddButton.setOnClickListener(v -> onVideoAddClick(v));
        videoSearchButton.setOnClickListener(v -> onVideoSearchClick(v));
        videoFloatingActionMenu.setOnMenuButtonClickListener(v -> onVideoMenuButtonClick(v));
        webFloatingActionMenu.setOnMenuButtonClickListener(v -> onWebMenuButtonClick(v));
        webLinkAddButton.setOnClickListener(v -> onWebLinkAddClick(v));
        webRefSearchButton.setOnClickListener(v -> onWebRefSearchClick(v));
        webWorsheetsBtn.setOnClickListener(v -> onWorksheetsClick(v));
        webQuestionsBtn.setOnClickListener(v -> onQuestionsClick(v));
        addToLibraryBtn = (Button) findViewById(R.id.addbooklibrarybtn);
        addToLibraryBtn.setVisibility(View.GONE);
        // The click listener body is empty, so tapping this button does nothing.
        addToLibraryBtn.setOnClickListener(v -> {
        });
        mLogin.setOnClickListener(v -> onLoginClick(v));
        mSignup.setOnClickListener(v -> onSignupClick(v));

        // The toolbar is installed only when no action bar exists yet. If one still cannot be
        // obtained, init returns here and skips the animations, book loading and chapter content
        // request below.
        if (getSupportActionBar() == null) {
            setSupportActionBar(mLibraryBookSectionsToolbar);

            if (getSupportActionBar() == null)
                return;
            getSupportActionBar().setTitle(chapterName);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // If the toolbar holds several TextView children, titleText ends up as the last one.
            for (int index = 0; index < mLibraryBookSectionsToolbar.getChildCount(); ++index) {
                View v = mLibraryBookSectionsToolbar.getChildAt(index);
                if (v instanceof TextView) {
                    titleText = (TextView) v;
                }
            }

        }
        // The pair of rotations flips the chapter selector arrow; selectChapter plays
        // animationLeft when the sheet closes.
        animationRight = AnimationUtils.loadAnimation(BookContentActivity.this, R.anim.rotate_right);
        animationLeft = AnimationUtils.loadAnimation(BookContentActivity.this, R.anim.rotate_left);

        // Shop view looks the book up with getBookById, library view with getUserBookById. The
        // database is opened just for the lookup and closed right after.
        if(mShopView) {
            mBookId = getIntent().getStringExtra("book id");
            WonderDataSource wDS = new WonderDataSource(this, "WonderLibraryUserDB");
            wDS.openDatabase();
            mBook = wDS.getBookById(getIntent().getStringExtra("book id"));
            wDS.closeDatabase();
        } else {
            // With no extras at all, the static mBook and mBookId keep whatever an earlier
            // instance set.
            if (getIntent().getExtras() != null) {
                mBook = (WonderBook) getIntent().getSerializableExtra("library book");
                // A book is read from the database only when the serialized "library book" extra
                // is absent.
                if(mBook == null){
                    WonderDataSource wDS = new WonderDataSource(this, "WonderLibraryUserDB");
                    wDS.openDatabase();
                    mBook = wDS.getUserBookById(getIntent().getStringExtra("book id"));
                    wDS.closeDatabase();
                }
                mBookId = mBook.getID();

            }
        }
        // The ISBN column may hold a JSON object carrying the offer price
        if (mBook != null && mBook.getISBN() != null && mBook.getISBN().contains("price")){
            // The cheap contains check skips parsing for ordinary ISBN text. For an ISBN of
            // {"price":"199"} the offer price becomes "199". A non-JSON value that happens to
            // contain "price" throws a JSONException, which is logged, and the offer price stays
            // unchanged.
            try {
                JSONObject jsonObject = new JSONObject(mBook.getISBN());
                if (jsonObject.has("price")){
                    mBook.setOfferPrice(jsonObject.optString("price"));
                }
            }catch (JSONException jEx){
                Log.e("BookContentActivity", "JSONException", jEx);
            }
        }
        // Refresh flags start cleared before any content is loaded.
        refreshVideo = false;
        refreshWebLink = false;

        // Chapter access is updated in library mode unless "comingFrom" equals "read", ignoring
        // case; a missing extra also triggers the update. Shop view never updates it here.
        if(!mShopView) {
            if(getIntent().getStringExtra("comingFrom") != null) {
                if(!getIntent().getStringExtra("comingFrom").equalsIgnoreCase("read")) {

                    updateChapterAccess();
                }
            } else {

                updateChapterAccess();
            }
        }

        // Runs last, after the book and chapter fields are set, because it loads content for
        // selectedChapter.
        getChapterContent("" + selectedChapter);

    }


    /**
     * True only for ConnectionResult.SUCCESS; any other status, such as a missing or outdated Play
     * services install, yields false.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }


    /**
     * Treats the literal text "null", in any case, like an empty value: null, "", "NULL" and
     * "null" give false, while "abc" gives true.
     */
    private boolean isNotNullorEmpty(String s) {
        return (s != null && !s.isEmpty() && !s.equalsIgnoreCase("null"));
    }

    /**
     * Each of these dismiss helpers closes the same shared customSnackBar; they differ only in the
     * event they are named for.
     */
    private void dismissSnackBarOnVideoAdded() {
        customSnackBar.dismiss();
    }

    private void dismissSnackBarOnVideoAddError() {
        customSnackBar.dismiss();
    }

    private void dismissSnackBarOnVideoAddFailure() {
        customSnackBar.dismiss();
    }

    private void dismissVideosDialogSnackBar() {
        customSnackBar.dismiss();
    }

    private void dismissSnackBarOnWebLinkAdded() {
        customSnackBar.dismiss();
    }

    private void dismissSnackBarOnWebLinkAddError() {
        customSnackBar.dismiss();
    }

    private void dismissSnackBarOnWebLinkAddFailure() {
        customSnackBar.dismiss();
    }

    private void dismissWebRefsDialogSnackBar() {
        customSnackBar.dismiss();
    }

    private void dismissWebRefsDialogErrorSnackBar() {
        customSnackBar.dismiss();
    }

    private void dismissWebRefsDialogFailureSnackBar() {
        customSnackBar.dismiss();
    }

    // Closes the chapter list sheet and loads the chosen chapter.
    private void selectChapter(int chapterIndex) {
        // fillAfter is set on the shared Animation object, so the arrow stays in its rotated
        // position after the animation ends, on this and later runs.
        mChapterSelectorImageView.startAnimation(animationLeft);
        animationLeft.setFillAfter(true);
        BottomSheetBehavior chapterBottomSheetBehavior = BottomSheetBehavior.from(mChapterBottomSheetLayout);
        // A peek height of 0 followed by STATE_COLLAPSED hides the chapter sheet completely
        // instead of leaving a strip visible.
        chapterBottomSheetBehavior.setPeekHeight(0);
        chapterBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // Refresh flags are cleared before the new chapter loads, so they do not carry over from
        // the chapter being left.
        refreshVideo = false;
        refreshWebLink = false;
        // The chapter index is sent as its decimal string, the same form init uses, so index 3
        // becomes "3".
        getChapterContent(String.valueOf(chapterIndex));
    }
}
