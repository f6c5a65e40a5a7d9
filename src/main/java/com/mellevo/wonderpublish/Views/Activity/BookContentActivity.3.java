/*
 * Loads one chapter of a book through ChapterFetcher and rebuilds the activity's tab fragments
 * from the JSON response. A fetch stores the parsed result in an application model slot, records
 * seen resources and clears this chapter's update notifications. It then picks which fragments to
 * rebuild from the static local and refresh flags. After that it asks for the user's added
 * resources; a success with a non-zero code sets isFromUpdateUserAdded and fetches again, and that
 * second pass rebuilds only the affected fragments. The remaining helpers look up a chapter
 * description and a notes index, fetch server time before a test starts, and check preconditions
 * for the Google API request.
 */
package com.mellevo.wonderpublish.Views.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.time.ServerTimeClient;
import com.android.wslibrary.listeners.UserResourceListener;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderNotes;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.github.clans.fab.FloatingActionMenu;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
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
import java.util.List;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookContentActivity extends BaseActivity implements View.OnClickListener,
        ChapterSectionsFragment.OnFragmentInteractionListener, ChapterActivitiesFragment.OnFragmentInteractionListener,
        VideoLinksFragment.OnFragmentInteractionListener, WebLinksFragment.OnFragmentInteractionListener,
        FlashCardFragment.OnFragmentInteractionListener, RevisionFragment.OnFragmentInteractionListener,
        QAFragment.OnFragmentInteractionListener, ShareNotesFragment.OnFragmentInteractionListener,
        AllElementsFragment.OnFragmentInteractionListener, AllElementsFragmentWA.OnFragmentInteractionListener,
        RevisionFragment.noInternetListener {

    /**
     * The static fields below keep their values across instances of this activity, so flags set
     * before a launch are still present when the next fetch reads them.
     */
    private static WonderBook mBook;
    private static String mChapterNo;
    private static String mBookId;
    private static List<WonderNotes> mBookSectionList;
    /**
     * When true, every refresh branch rebuilds only the all-elements fragment instead of the
     * matching tab.
     */
    public static boolean showOnlyAllTab;
    private static boolean mShopView;
    private static AVLoadingIndicatorView bookLoadingIndicator;
    /**
     * The local and refresh flags choose which single fragment the next fetch rebuilds, and each
     * branch clears its own flag after use. If a local flag and its matching refresh flag are both
     * true, neither of their branches matches.
     */
    private static boolean localVideo, localWebLink, refreshRevision,
            qaAvailable, refreshVideo, refreshWebLink, videoDataAvailable, webLinkDataAvailable;
    private static boolean chapterUpdated;
    /**
     * Indexed by view pager position; getCurrentFragmentTitle depends on this order matching the
     * pages.
     */
    private static ArrayList<String> fragmentTitlesList;
    private static Context mContext;
    private static FloatingActionMenu webFloatingActionMenu, videoFloatingActionMenu;

    private WonderPublishApplication application;
    private boolean mhasTestStartDate;

    private CustomViewPager mSectionsViewPager;

    private int selectedChapter;
    private PublishSharedPrefs sharedPrefs;
    private GoogleAccountCredential mCredential;
    public String selectedActivityType;
    public String selectedQuizId;
    private RelativeLayout userResourceUpdateView;
    /**
     * Set by getCurrentTime: true after a successful server time reply, false after a failure.
     */
    private boolean isServerTimeAvailable;
    /**
     * True while the refetch caused by a change in user-added resources is running; it stops that
     * pass from requesting user resources again.
     */
    private boolean isFromUpdateUserAdded;
    /**
     * When true, the notification lookup and cleanup after a fetch is skipped.
     */
    private boolean isFromLastRead;
    List<String> notificationStrings;
    private String usedResStr;

    /**
     * Last chapter response, kept so the delayed rebuild and later prepare calls reuse the same
     * data.
     */
    private JSONObject respDataObject;
    /**
     * Chapter id sent to the fetcher and used for notification cleanup, user resource queries and
     * test start.
     */
    private String chapterId;

    private void getChapterContent(String chapterNo) {
        Log.e("BookContentActivity", "get chapter details process started: " + System.currentTimeMillis());
        new InternetConnectionChecker().isNetworkConnected(getBaseContext());
        bookLoadingIndicator.smoothToShow();
        ChapterFetcher chapterFetcher = new ChapterFetcher();

        // In shop view the static mBookId supplies the book id; otherwise the id comes from mBook.
        String bookID = mShopView ? mBookId : mBook.getID();
        // True if any refresh flag or chapterUpdated is set; the same value is passed to the
        // fetcher and later to getUserAddedResources.
        boolean isResourceAdded = refreshVideo || refreshWebLink || chapterUpdated || refreshRevision;

        // The timer starts before the request, and both callbacks stop it as their first step.
        startApiTimer();
        chapterFetcher.fetchChapter(bookID, Integer.valueOf(chapterNo), chapterId, mShopView, isResourceAdded, new ChapterFetcher.ChapterListener() {
            @Override
            public void onWSChapterCallBack(final JSONObject respObj, final BookListResult resultResp, final int code) {
                stopApiTimer();
                try {
                    if (sharedPrefs == null) {
                        sharedPrefs = PublishSharedPrefs.getInstance(BookContentActivity.this);
                    }
                    WonderPublishApplication wpApplication = WonderPublishApplication.getInstance();
                    // A shop view result is stored in the secondary slot and a library result in
                    // the primary slot, so the two results are kept in separate slots.
                    if (mShopView) {
                        wpApplication.setModelForSlot(resultResp, WonderPublishApplication.secondarySlot);
                    } else {
                        wpApplication.setModelForSlot(resultResp, WonderPublishApplication.primarySlot);
                    }
                    bookLoadingIndicator.hide();

                    if (!isFromLastRead) {
                        // Notification ids with the prefix are read before matching rows for this
                        // book and chapter are deleted, so notificationStrings still includes the
                        // entries being removed.
                        WonderDataSource dataSource = new WonderDataSource(BookContentActivity.this, "WonderLibraryUserDB");
                        dataSource.openDatabase();
                        notificationStrings = dataSource.queryGeneralDataIds("dataUpdated_Library_", "", "");
                        dataSource.deleteGeneralDataMatching("dataUpdated_Library_", "", "", mBookId, chapterId);
                        dataSource.closeDatabase();
                    }

                    if (respObj.has("seenResouces")) {
                        // The value is stored only if it is non-empty, is not the literal text
                        // null and is not a lone comma.
                        if (respObj.optString("seenResouces") != null && !respObj.optString("seenResouces").isEmpty() && !respObj.optString("seenResouces").equalsIgnoreCase("null") && !respObj.optString("seenResouces").equalsIgnoreCase(",")) {
                            // Wrapping the value in commas makes it match only a whole
                            // comma-separated entry; for example, ",1," is not found in ",12,", so
                            // 1 is still added.
                            if (!sharedPrefs.getSeenResources().contains("," + respObj.optString("seenResouces") + ",")) {
                                sharedPrefs.addSeenResource(respObj.optString("seenResouces"));
                            }

                        }
                    }

                    usedResStr = PublishSharedPrefs.getInstance(BookContentActivity.this).getSeenResources();
                    respDataObject = respObj;

                    // The returned list names the resource kinds found in the response and drives
                    // the selective rebuild or setupFragmentArrayList below.
                    List<String> addedResource = checkDataAvailability(respDataObject);

                    // The branches are exclusive and are checked in this order: local video,
                    // refreshed video, local web link, refreshed web link, revision, then the
                    // default path.
                    if (localVideo && !refreshVideo) {

                        if (showOnlyAllTab) {
                            prepareAllElementsFragment(Integer.parseInt(mChapterNo), respDataObject);
                        } else {
                            // On the video tab the web menu is always hidden, and the video menu
                            // is shown only when video data exists.
                            if (videoDataAvailable) {
                                videoFloatingActionMenu.setVisibility(View.VISIBLE);
                                webFloatingActionMenu.setVisibility(View.GONE);
                            } else {
                                webFloatingActionMenu.setVisibility(View.GONE);
                                videoFloatingActionMenu.setVisibility(View.GONE);
                            }
                            prepareVideolinksFragment(Integer.valueOf(mChapterNo), respDataObject);
                        }
                        localVideo = false;
                    } else if (refreshVideo && !localVideo) {
                        if (showOnlyAllTab) {
                            prepareAllElementsFragment(Integer.parseInt(mChapterNo), respDataObject);
                        } else {
                            if (videoDataAvailable) {
                                videoFloatingActionMenu.setVisibility(View.VISIBLE);
                                webFloatingActionMenu.setVisibility(View.GONE);
                            } else {
                                webFloatingActionMenu.setVisibility(View.GONE);
                                videoFloatingActionMenu.setVisibility(View.GONE);
                            }

                            prepareVideolinksFragment(Integer.valueOf(mChapterNo), respDataObject);
                        }
                        refreshVideo = false;
                    } else if (localWebLink && !refreshWebLink) {

                        if (showOnlyAllTab) {
                            prepareAllElementsFragment(Integer.parseInt(mChapterNo), respDataObject);
                        } else {
                            // The web menu is shown when either web links or Q&A content exist.
                            if (webLinkDataAvailable || qaAvailable) {
                                webFloatingActionMenu.setVisibility(View.VISIBLE);
                                videoFloatingActionMenu.setVisibility(View.GONE);
                            } else {
                                webFloatingActionMenu.setVisibility(View.GONE);
                                videoFloatingActionMenu.setVisibility(View.GONE);
                            }

                            prepareWeblinksFragment(Integer.valueOf(mChapterNo), respDataObject);
                        }
                        localWebLink = false;
                    } else if (refreshWebLink && !localWebLink) {
                        if (showOnlyAllTab) {
                            prepareAllElementsFragment(Integer.parseInt(mChapterNo), respDataObject);
                        } else {
                            if (webLinkDataAvailable || qaAvailable) {
                                webFloatingActionMenu.setVisibility(View.VISIBLE);
                                videoFloatingActionMenu.setVisibility(View.GONE);
                            } else {
                                webFloatingActionMenu.setVisibility(View.GONE);
                                videoFloatingActionMenu.setVisibility(View.GONE);
                            }

                            prepareWeblinksFragment(Integer.valueOf(mChapterNo), respDataObject);
                        }
                        refreshWebLink = false;
                    } else if (refreshRevision) {
                        if (showOnlyAllTab) {
                            prepareAllElementsFragment(Integer.parseInt(mChapterNo), respDataObject);
                        } else {
                            prepareRevisionFragment(Integer.valueOf(mChapterNo), respDataObject);
                        }
                        refreshRevision = false;
                    } else {
                        // On the refetch triggered by user-added resources, only the fragments
                        // whose kind appears in addedResource are rebuilt here.
                        if (isFromUpdateUserAdded) {
                            if (addedResource != null) {

                                if (addedResource.contains("Notes")) {
                                    prepareSectionsFragment(selectedChapter);
                                }

                                if (addedResource.contains("ShareNotes")) {
                                    prepareNotesFragment(selectedChapter);
                                }

                                if (addedResource.contains("Practice")) {
                                    prepareActivityFragment(selectedChapter, respDataObject);
                                }


                                if (addedResource.contains("FlashCards")) {
                                    prepareFlashCardFragment(selectedChapter, respDataObject);
                                }
                            }

                            // The remaining four fragments are rebuilt 250 ms later through a
                            // Handler bound to the calling thread's Looper, all from the same
                            // respDataObject.
                            new Handler().postDelayed(() -> {
                                synchronized (this) {
                                    prepareRevisionFragment(Integer.valueOf(mChapterNo), respDataObject);
                                    prepareVideolinksFragment(Integer.valueOf(mChapterNo), respDataObject);
                                    prepareWeblinksFragment(Integer.valueOf(mChapterNo), respDataObject);
                                    prepareAllElementsFragment(Integer.valueOf(mChapterNo), respDataObject);
                                }
                            }, 250);

                            // Clearing the flag and returning skips getUserAddedResources. Without
                            // this, a success with a non-zero code would start another refetch and
                            // could loop.
                            isFromUpdateUserAdded = false;
                            return;
                        } else {
                            // First load or plain refresh: the tab list is built from the resource
                            // kinds present in the response.
                            setupFragmentArrayList(addedResource);
                            Log.e("BookContentActivity", "get chapter details process ends: " + System.currentTimeMillis());
                        }
                    }
                    // This is reached after a flag branch or a full tab setup. If the flag was
                    // still set here, it is only cleared and no resource request is made.
                    if (!isFromUpdateUserAdded) {
                        getUserAddedResources(isResourceAdded);
                    } else
                        isFromUpdateUserAdded = false;

                } catch (NullPointerException e) {
                    Log.e("BookContentActivity", "NullPointerException", e);
                }
            }

            @Override
            public void onWSChapterFailedCallBack(String errorMsg, int code) {
                stopApiTimer();
                customSnackBar.showError(code);
                Log.e("BookContentActivity", "get chapter details process ends: " + System.currentTimeMillis());
                // A failed chapter load shows the error for the response code and closes the
                // activity.
                finish();
            }

        });
    }

    /**
     * Scans the cached chapter JSON for mBookId and returns the desc of the first chapter whose id
     * matches case-insensitively. It returns an empty string when nothing matches or the cached
     * text does not parse.
     */
    private String getChapterDesc(String chpId) {
        String descStr = "";
        try {
            PublishSharedPrefs sharedPrefs = PublishSharedPrefs.getInstance(this);
            String chpStr = sharedPrefs.getChapterDetails(mBookId);
            JSONObject jsonObject = new JSONObject(chpStr);
            JSONArray jsonArray = jsonObject.optJSONArray("chapters");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject chObj = jsonArray.optJSONObject(i);
                String id = chObj.optString("id");
                if (id.equalsIgnoreCase(chpId)) {
                    descStr = chObj.optString("desc");
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e("BookContentActivity", "JSONException", e);
        }
        return descStr;
    }

    /**
     * Returns the title at the pager's current position; it depends on fragmentTitlesList having
     * one entry per page in pager order.
     */
    private String getCurrentFragmentTitle() {
        int pos = mSectionsViewPager.getCurrentItem();
        return fragmentTitlesList.get(pos);
    }

    /**
     * Requests server time and records whether it arrived. When isFromTest is true, a successful
     * reply goes on to checkType, so selectedActivityType and selectedQuizId must be set first and
     * chapterId must parse as an int. A failure does not start the test.
     */
    private void getCurrentTime(boolean isFromTest) {

        ServerTimeClient timeClient = ServerTimeClient.getInstance();
        timeClient.requestTime(new ServerTimeClient.TimeCallback() {

            @Override
            public void onSuccess(LocalDateTime currentTime, int response) {
                isServerTimeAvailable = true;
                if (isFromTest) {
                    checkType(selectedActivityType, "", mBookId, Integer.parseInt(chapterId), selectedQuizId, mShopView, mhasTestStartDate, false, false);
                }
            }

            @Override
            public void onFailed(String errorMessage, int errorCode) {
                isServerTimeAvailable = false;
            }
        });
    }

    /**
     * Returns the position of the first section whose id matches case-insensitively, or 0 when
     * none does. For example, with ids a, b and c, "B" gives 1, while "z" gives 0, the same as a
     * match at the first position.
     */
    private int getNotesIndex(String notesId) {
        int sectionIndex = 0;
        for (int index = 0; index < mBookSectionList.size(); index++) {
            String sectionID = mBookSectionList.get(index).getID();
            if (sectionID.equalsIgnoreCase(notesId)) {
                sectionIndex = index;
                break;
            }
        }
        return sectionIndex;
    }

    /**
     * Attempt to call the API, after verifying that all the preconditions are
     * satisfied. The preconditions are: Google Play Services installed, an
     * account was selected and the device currently has online access. If any
     * of the preconditions are not satisfied, the app will prompt the user as
     * appropriate.
     */
    private void getResultsFromApi() {
        // Connectivity is sampled first but only consulted after the Play Services and account
        // checks pass.
        Boolean isConnected = new InternetConnectionChecker().isNetworkConnected(getBaseContext());
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (isConnected) {
            new MakeRequestTask(mCredential).execute();
        } else {
            Toast.makeText(mContext, "No network connection available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shop view has no user-added resources, so only the update banner is hidden. Otherwise the
     * fetch callbacks switch to the UI thread and do nothing once the activity is finishing or
     * destroyed, because the views may be gone by then.
     */
    private void getUserAddedResources(boolean refreshNeeded) {
        if (mShopView) {
            isFromUpdateUserAdded = false;
            userResourceUpdateView.setVisibility(View.GONE);
        } else {
            ChapterFetcher chapterFetcher = new ChapterFetcher();
            chapterFetcher.fetchUserAddedResources(chapterId, refreshNeeded, new UserResourceListener() {
                @Override
                public void availabilityStatus(boolean isAvailable) {
                    runOnUiThread(() -> {
                        synchronized (BookContentActivity.this) {
                            // The update banner is shown only when the fetcher reports the
                            // resources as not available.
                            if (!isAvailable && !isFinishing() && !isDestroyed()) {
                                userResourceUpdateView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }

                @Override
                public void onWSResultFailed(String errorMsg, int code) {

                    runOnUiThread(() -> {
                        synchronized (BookContentActivity.this) {
                            if (!isFinishing() && !isDestroyed()) {
                                userResourceUpdateView.setVisibility(View.GONE);
                                // The failure message uses a snackbar whose OK action simply
                                // dismisses it; the chapter content already loaded stays as it is.
                                customSnackBar.showAction("Couldn't get your added resources", "OK", -2, () -> {
                                    customSnackBar.dismiss();
                                });
                            }
                        }
                    });
                }

                @Override
                public void onWSResultSuccess(JSONObject respObj, int code) {
                    runOnUiThread(() -> {
                        synchronized (BookContentActivity.this) {
                            if (!isFinishing() && !isDestroyed()) {
                                userResourceUpdateView.setVisibility(View.GONE);
                                // A code of 0 means nothing changed and ends here. Any other code
                                // triggers a second fetch of selectedChapter, with the flag set so
                                // that only the changed fragments are rebuilt.
                                if (code != 0) {
                                    isFromUpdateUserAdded = true;
                                    getChapterContent(String.valueOf(selectedChapter));
                                }
                            }
                        }
                    });
                }
            });
        }
    }
}
