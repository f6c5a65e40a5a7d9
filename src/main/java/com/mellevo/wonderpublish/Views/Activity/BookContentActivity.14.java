/*
 * Shows one chapter of a book as resource tabs in a pager, and acts as the single callback target
 * for the tab fragments that list videos, web links, revision items and other content. Fragments
 * ask for reloads through getChapterContent. Before each reload the activity sets one of its
 * static refresh or local flags, so the reload knows which tab's list to rebuild. Page positions
 * come from fragmentTitlesList, which resolves a title to its pager index. When showOnlyAllTab is
 * set, tab switching is skipped and changes are shown by reloading the chapter.
 */
package com.mellevo.wonderpublish.Views.Activity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.models.ReadingProgress;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.gson.Gson;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.Adapters.LibraryPagerAdapter;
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
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import org.json.JSONObject;

/**
 * Implementing every fragment's listener interface lets each tab call back here without knowing
 * about the other tabs.
 */
public class BookContentActivity extends BaseActivity implements View.OnClickListener, ChapterSectionsFragment.OnFragmentInteractionListener,
        ChapterActivitiesFragment.OnFragmentInteractionListener,
        VideoLinksFragment.OnFragmentInteractionListener,
        WebLinksFragment.OnFragmentInteractionListener,
        FlashCardFragment.OnFragmentInteractionListener,
        RevisionFragment.OnFragmentInteractionListener,
        QAFragment.OnFragmentInteractionListener,
        ShareNotesFragment.OnFragmentInteractionListener,
        AllElementsFragment.OnFragmentInteractionListener, AllElementsFragmentWA.OnFragmentInteractionListener, RevisionFragment.noInternetListener {
    /**
     * Read from a boolean resource on every onCreate; being static, it holds the value set by the
     * most recently created instance.
     */
    public static boolean enableShareDeeplink;
    /**
     * When true, handlers never move the pager and results are shown by reloading the chapter;
     * audio download status then also goes to the all-tab fragment instead of the video tab.
     */
    public static boolean showOnlyAllTab;
    /**
     * Passed as the "chapterid" extra to PracticeActivity and, as a string, to getChapterContent
     * and updateRevisionThings; it starts at 0.
     */
    private int selectedChapter = 0;
    /**
     * Stays false until the first onResume, so only later resumes call updateRevisionThings.
     */
    private boolean isOnResumeFirstTime;
    /**
     * Set just before getChapterContent; onRequestChapterData always sets this and localVideo to
     * opposite values.
     */
    private static boolean refreshVideo;
    private static boolean localVideo;
    private static boolean refreshWebLink;
    private static boolean localWebLink;
    private static Context mContext;
    /**
     * Tab titles in pager order, so indexOf a title gives the page to pass to setCurrentItem, and
     * get(getCurrentItem()) gives the title of the visible page.
     */
    private static ArrayList<String> fragmentTitlesList;
    private static LibraryPagerAdapter pagerAdapter;
    private static boolean chapterUpdated;
    private static AVLoadingIndicatorView bookLoadingIndicator;
    private static boolean mShopView;
    /**
     * Chapter number reloaded after a resource is deleted.
     */
    private static String mChapterNo;
    private boolean isDeepLinked;
    /**
     * Dashes are removed from this value before it is sent with a delete request.
     */
    private String chapterId;
    /**
     * Cancelled together with service in onDestroy, and only when a future was created.
     */
    private ScheduledFuture future;
    private ScheduledExecutorService service;
    /**
     * Set when a FAB on the all tab moves the pager to another tab; cleared on every onResume.
     */
    private boolean isFromAllTab = false;
    private BottomSheetBehavior loginBottomSheetBehavior;
    /**
     * Reloaded from the seen-resources preference at the start of every onResourceClicked call.
     */
    private String usedResStr;
    private Animation animationLeft;
    private AllElementsFragment allElementFragment;
    private AllElementsFragmentWA allElementsFragmentWA;
    private ChapterActivitiesFragment chapterActivitiesFragment;

    private PublishSharedPrefs sharedPrefs;
    private ImageView mChapterSelectorImageView;

    private RelativeLayout mChapterBottomSheetLayout, mAddToLibraryBottomsheet;
    private CustomViewPager mSectionsViewPager;
    private static String mAuthToken;
    /**
     * Recomputed on every onResume from the stored access token.
     */
    private static Boolean mUserLoggedIn;
    /**
     * Loaded lazily from the JSON of the last-read book in preferences when back is pressed and it
     * is still null.
     */
    private static ReadingProgress lastReadModel;
    private boolean isFromLastRead;
    private static FloatingActionMenu videoFloatingActionMenu;
    private static FloatingActionMenu webFloatingActionMenu;

    private GoogleAccountCredential mCredential;
    private VideoLinksFragment chapterVideolinksFragment;
    private WebLinksFragment chapterWeblinksFragment;
    private RevisionFragment chapterRevisionFragment;
    private static boolean refreshRevision;

    /**
     * Static quiz data, cleared before PracticeActivity starts and again when this activity is
     * destroyed.
     */
    public static String quizJsonData;

    @Override
    public void deleteResource(String id, String type) {
        // Both buttons are created with null listeners. Real listeners are attached only after
        // show(), because the dialog's buttons exist only from then. A listener attached this way
        // also stops the dialog from closing by itself, which is why each handler calls dismiss()
        // explicitly.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Remove Resource!");
        builder.setMessage(type + "\nAre you sure, you want to delete this?");

        builder.setPositiveButton("DELETE", null);
        builder.setNegativeButton("CANCEL", null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Button btnAccept = alertDialog.getButton(alertDialog.BUTTON_POSITIVE);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // The indicator stays visible while the delete request and the reload that follows
                // it are running.
                bookLoadingIndicator.smoothToShow();
                ChapterFetcher chapterFetcher = new ChapterFetcher();
                chapterFetcher.deleteResource(id, chapterId.replace("-", ""), new ResultListener() {
                    @Override
                    public void onWSResultSuccess(JSONObject response, int serviceCode) {
                        // A successful response whose text contains "Not" is treated as a refusal;
                        // any other successful response counts as a deletion.
                        if (!response.toString().contains("Not")) {
                            customSnackBar.show("Resource has been removed successfully.", Snackbar.LENGTH_SHORT);
                            // The title of the visible tab picks which list to rebuild. For
                            // example, deleting from the revision tab sets refreshRevision, while
                            // any tab that is neither solutions nor revision sets refreshVideo.
                            String title = fragmentTitlesList.get(mSectionsViewPager.getCurrentItem());
                            if (title.equalsIgnoreCase(getString(R.string.solutions_chapter)))
                                refreshWebLink = true;
                            else if (title.equalsIgnoreCase(getString(R.string.revision_chapter)))
                                refreshRevision = true;
                            else
                                refreshVideo = true;
                            // The indicator is not hidden on this path; it stays up into the
                            // reload.
                            getChapterContent(mChapterNo);
                        } else {
                            bookLoadingIndicator.smoothToHide();
                            customSnackBar.showWithAction("Cannot delete this resource", "OK", Snackbar.LENGTH_INDEFINITE, () -> {
                                customSnackBar.hide();
                            });
                        }
                    }

                    @Override
                    public void onWSResultFailed(String error, int serviceCode) {
                        // Transport failures only hide the indicator and show the message mapped
                        // from the service code; nothing is reloaded.
                        bookLoadingIndicator.smoothToHide();
                        customSnackBar.showError(serviceCode);
                    }
                });
            }
        });
        Button btnNeutral = alertDialog.getButton(alertDialog.BUTTON_NEGATIVE);

        btnNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public CustomSnackBar getCustomSnackBar() {
        return customSnackBar;
    }

    @Override
    public void netNotAvailable(String actionName) {
        showNoNetDialog(actionName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Google Play Services
            case 1002:
                if (resultCode != RESULT_OK) {
                    Toast.makeText(mContext, "This app requires Google Play Services. Please install " +
                            "Google Play Services on your device and relaunch this app.", Toast.LENGTH_SHORT).show();
                } else {
                    getResultsFromApi();
                }
                break;
            // account picker
            case 1000:
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // The chosen account name is saved in the application preferences as well
                        // as set on the credential before the results are requested again.
                        WonderPublishApplication.getInstance().getPreferences().setGoogleAccountName(accountName);
                        mCredential.setSelectedAccountName(accountName);
                        getResultsFromApi();
                    }
                }
                break;
            // authorization
            case 1001:
                if (resultCode == RESULT_OK) {
                    getResultsFromApi();
                }
                break;
            // results handled by the revision screen
            case 101:
            case 107:
                if (resultCode == RESULT_OK) {
                    // With only the all tab shown there is no revision page to switch to, so the
                    // chapter is reloaded with refreshRevision set. Otherwise the result is
                    // forwarded to the revision fragment and the pager moves to the revision tab.
                    if (showOnlyAllTab) {
                        refreshRevision = true;
                        getChapterContent("" + selectedChapter);
                    } else {
                        chapterRevisionFragment.onActivityResult(requestCode, resultCode, data);
                        mSectionsViewPager.setCurrentItem(fragmentTitlesList.indexOf(getString(R.string.revision_chapter)));
                    }
                }
                break;
        }
        // Runs for every request code, including the ones already handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAddTitle(boolean showAnim) {
        // Showing uses the smooth animation, but hiding is immediate.
        if (showAnim)
            bookLoadingIndicator.smoothToShow();
        else
            bookLoadingIndicator.hide();
    }

    @Override
    public void onAllElementFabClicked(int id) {
        // The network check comes first; without a connection no FAB action runs and only the
        // no-network dialog appears.
        boolean isConnected = new InternetConnectionChecker().isNetworkConnected(this);
        if (isConnected) {
            switch (id) {
                case R.id.addRelatedVideoBtn:
                    if (showOnlyAllTab) {
                        searchRelatedVideos();
                    } else {
                        searchRelatedVideos();
                    }
                    break;

                case R.id.addNewVideoBtn:
                    if (!showOnlyAllTab) {
                        if (chapterVideolinksFragment != null) {
                            // The last pager page, at count minus one, is used as the video tab;
                            // the jump is made without animation before the add dialog opens.
                            mSectionsViewPager.setCurrentItem(pagerAdapter.getCount() - 1, false);
                            isFromAllTab = true;
                        }
                    }
                    addRelatedVideosDialog();
                    break;

                case R.id.addRelatedReferenceBtn:
                    if (!showOnlyAllTab) {
                        // The jump only happens when the solutions title is present, so indexOf
                        // never returns -1 here.
                        if (chapterWeblinksFragment != null && fragmentTitlesList.contains(getString(R.string.solutions_chapter))) {
                            mSectionsViewPager.setCurrentItem(fragmentTitlesList.indexOf(getString(R.string.solutions_chapter)), false);
                            isFromAllTab = true;
                        }
                    }
                    addRelatedWebRefsDialog();
                    break;
                case R.id.addRevisionBtn:
                    // Nothing happens unless the revision fragment exists and its title is in the
                    // list; with only the all tab shown, the pager stays put but validation still
                    // runs.
                    if (chapterRevisionFragment != null && fragmentTitlesList.contains(getString(R.string.revision_chapter))) {
                        if (!showOnlyAllTab)
                            mSectionsViewPager.setCurrentItem(fragmentTitlesList.indexOf(getString(R.string.revision_chapter)), false);
                        chapterRevisionFragment.validateAddRevision("");
                    }
                    break;
            }
        } else {
            showNoNetDialog("add_resource");
        }
    }

    @Override
    public void onAllElementFabMenuClicked(FloatingActionMenu v) {
        // The menu opens only if a connection is available; otherwise the no-network dialog is
        // shown with the "add_resource" action.
        toggleIfInternetPresent(v, "add_resource");
    }

    public void onAudioStatusChanged() {
        // FlavorSettings decides which of the two all-tab fragments is in use; the video tab is
        // refreshed in either case.
        if (new FlavorSettings(this).getAllTabScreenName().equalsIgnoreCase("AllElementsFragment")) {
            if (allElementFragment != null) {
                allElementFragment.refreshList();
            }
        } else {
            if (allElementsFragmentWA != null) {
                allElementsFragmentWA.refreshList();
            }
        }

        if (chapterVideolinksFragment != null) {
            chapterVideolinksFragment.refreshList();
        }
    }

    @Override
    public void onBackPressed() {
        BottomSheetBehavior chapterBottomsheet = BottomSheetBehavior.from((mChapterBottomSheetLayout));
        BottomSheetBehavior libraryBottomSheet = BottomSheetBehavior.from(mAddToLibraryBottomsheet);
        boolean isBottomSheetOpened = false;
        if (loginBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            loginBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            isBottomSheetOpened = true;
        }
        // The chapter sheet counts as open when its peek height is positive, because onClick opens
        // it by setting the peek height to 600 rather than by changing its state.
        if (chapterBottomsheet.getPeekHeight() > 0) {
            mChapterSelectorImageView.startAnimation(animationLeft);
            animationLeft.setFillAfter(true);
            chapterBottomsheet.setPeekHeight(0);
            chapterBottomsheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            isBottomSheetOpened = true;
        }
        if (libraryBottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            libraryBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            isBottomSheetOpened = true;
        }
        if (videoFloatingActionMenu.isOpened()) {
            videoFloatingActionMenu.close(true);
        } else if (webFloatingActionMenu.isOpened()) {
            webFloatingActionMenu.close(true);
        } else if (isFromLastRead) {
            if (lastReadModel == null) {
                if (sharedPrefs.getUserLastReadBook() != null) {
                    Gson gson = new Gson();
                    lastReadModel = gson.fromJson(sharedPrefs.getUserLastReadBook(), ReadingProgress.class);
                }
            }
            // Coming from the last-read entry, back opens the chapter list for that book and
            // finishes this activity instead of returning to the previous screen.
            Intent intent = new Intent(mContext, NewChaptersListActivity.class);
            intent.putExtra("library book", lastReadModel.getBook());
            startActivity(intent);
            finish();
        } else if (isDeepLinked) {
            // The stored deep link is cleared before leaving.
            PublishSharedPrefs.getInstance(this).setDeepLink(null);
            super.onBackPressed();
            finish();
        } else if (!isBottomSheetOpened) {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chapterlistbtn:
                // The bitmap of the arrow currently shown is compared with the down-arrow
                // resource's bitmap. A match means the chapter sheet is closed, so it is opened by
                // swapping to the up arrow, setting the peek height to 600 and filling the chapter
                // list.
                if (((BitmapDrawable) mChapterSelectorImageView.getDrawable()).getBitmap() == ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_arrow_drop_down_white)).getBitmap()) {
                    mChapterSelectorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_up_white));
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(mChapterBottomSheetLayout);
                    behavior.setPeekHeight(600);
                    prepareChapterListBottomSheet();
                } else {
                    mChapterSelectorImageView.startAnimation(animationLeft);
                    // setFillAfter keeps the arrow in the animation's end state after it finishes.
                    animationLeft.setFillAfter(true);
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(mChapterBottomSheetLayout);
                    behavior.setPeekHeight(0);
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent extras are read into static fields before init() runs.
        mShopView = getIntent().getBooleanExtra("shop view", false);
        chapterUpdated = getIntent().getBooleanExtra("chapterUpdated", false);

        enableShareDeeplink = getResources().getBoolean(R.bool.enable_share_deeplink);

        getCurrentTime(false);
        init();
        // Any exception from building the bottom navigation is printed and ignored, so the screen
        // still opens without it.
        try {
            new BottomNavigation(mContext, this, findViewById(R.id.bottom_navigation_tabLayout));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (future != null) {
            // Cancelling with true interrupts the scheduled task if it is running, and the
            // executor is then shut down.
            future.cancel(true);
            service.shutdown();
        }
        quizJsonData = null;
        super.onDestroy();
    }

    @Override
    public void onMoreResourceClicked(ChapterElementsModel chapterElementsModel) {
        // Each button label maps to a search key; labels not listed here are ignored, and nothing
        // happens when the matching tab fragment is null.
        switch (chapterElementsModel.getResType()) {
            case "Show previous year paper":
                if (chapterWeblinksFragment != null) {
                    searchRelatedRefs("questions");
                }
                break;
            case "Show Solutions":
                if (chapterWeblinksFragment != null) {
                    searchRelatedRefs("related refs");
                }
                break;
            case "Show Work Sheet":
                if (chapterWeblinksFragment != null) {
                    searchRelatedRefs("worksheets");
                }
                break;
            case "Show Related Videos":
                if (chapterVideolinksFragment != null) {
                    searchRelatedVideos();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestChapterData(String chNo, boolean b) {
        // For example, b = true gives localVideo = true and refreshVideo = false; the two flags
        // are always opposite before the reload.
        localVideo = b;
        refreshVideo = !b;
        getChapterContent(chNo);
    }

    @Override
    public void onRequestData(String chNo, boolean b) {
        // Same pattern as onRequestChapterData, but for the web-link flags.
        localWebLink = b;
        refreshWebLink = !b;
        getChapterContent(chNo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // accounts permission
            case 2:
                // Only the first grant result is checked; if permission is granted, account
                // selection starts right away.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
                    chooseAccount();
                } else {
                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
        }
    }

    @Override
    public void onResourceClicked(String type, boolean isNmcp) {
        // The seen-resources preference is reread first so the refreshed lists can mark resources
        // already used.
        usedResStr = sharedPrefs.getSeenResources();
        if (isNmcp) {
            switch (type) {
                // An empty type refreshes both the activities list and the used-resource marks on
                // the all tab; types not listed below refresh nothing.
                case "":
                    if (chapterActivitiesFragment != null) {
                        chapterActivitiesFragment.refreshList();
                    }
                    if (new FlavorSettings(this).getAllTabScreenName().equalsIgnoreCase("AllElementsFragment")) {
                        if (allElementFragment != null) {
                            allElementFragment.refreshUsedRes();
                        }
                    } else {
                        if (allElementsFragmentWA != null) {
                            allElementsFragmentWA.refreshUsedRes();
                        }
                    }
                    break;
                case "Reference Web Links":
                    if (chapterWeblinksFragment != null) {
                        chapterWeblinksFragment.refreshList();
                    }
                    break;
                case "Reference Videos":
                    if (chapterVideolinksFragment != null) {
                        chapterVideolinksFragment.refreshList();
                    }
                    break;
                case "Multiple Choice Questions":
                    if (chapterActivitiesFragment != null) {
                        chapterActivitiesFragment.refreshList();
                    }
                    break;
            }
        } else {
            // When isNmcp is false, only the all tab's used-resource marks are refreshed, whatever
            // the type.
            if (new FlavorSettings(this).getAllTabScreenName().equalsIgnoreCase("AllElementsFragment")) {
                if (allElementFragment != null) {
                    allElementFragment.refreshUsedRes();
                }
            } else {
                if (allElementsFragmentWA != null) {
                    allElementsFragmentWA.refreshUsedRes();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAuthToken = PublishSharedPrefs.getInstance(this).getAccessToken();
        // The literal token "nil" means no user is logged in; any other value counts as logged in.
        mUserLoggedIn = mAuthToken.equalsIgnoreCase("nil") ? false : true;

        isFromAllTab = false;
        // On every resume this refreshes the activities list and the all tab's used-resource
        // marks.
        onResourceClicked("", true);
        if (!isOnResumeFirstTime) {
            isOnResumeFirstTime = true;
        } else {
            updateRevisionThings(String.valueOf(selectedChapter));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return false;
    }

    public void openLearn(ChapterElementsModel data, boolean isQuiz) {
        // Both "id" and "resId" are logged with the same element id, and "fromTab" is the
        // lowercased title of the current tab.
        HashMap map = new HashMap();
        map.put("id", data.getId());
        map.put("resId", data.getId());
        map.put("fromTab", getCurrentFragmentTitle().toLowerCase());
        map.put("actionName", "learn");
        map.put("viewFrom", "");
        logActions(map);
        Intent i = new Intent(mContext, PracticeActivity.class);
        i.putExtra("activityType", data.getResName());
        i.putExtra("bookId", data.getBookId());
        i.putExtra("chapterid", selectedChapter);
        i.putExtra("quizId", data.getId());
        i.putExtra("shopview", mShopView);
        quizJsonData = null;
        i.putExtra("pageContext", "learn");
        // FLAG_ACTIVITY_NEW_TASK is added only on API levels below 24.
        if (Build.VERSION.SDK_INT < 24) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(i);
    }

    public void setDownloadStatus(String mp3Path, boolean isAudio) {
        // Audio status goes to the video tab only when tabs are shown. All other statuses,
        // including any non-audio download, go to whichever all-tab fragment FlavorSettings names,
        // and the status passed is always true.
        if (isAudio && !showOnlyAllTab) {
            chapterVideolinksFragment.setDownloadStatus(mp3Path, true);
        } else if (new FlavorSettings(this).getAllTabScreenName().equalsIgnoreCase("AllElementsFragment")) {
            allElementFragment.setDownloadStatus(mp3Path, true);
        } else {
            allElementsFragmentWA.setDownloadStatus(mp3Path, true);
        }
    }

}
