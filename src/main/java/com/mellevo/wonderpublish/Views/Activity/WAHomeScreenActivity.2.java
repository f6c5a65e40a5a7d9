/*
 * Hosts the home screen's shop, library, assignment, notification and test-generator fragments,
 * and fills them with data fetched through the library's services. Each service reports back on a
 * listener callback, which hands the data to whichever fragment field is set, so those fragment
 * fields are shared state that must be assigned before the matching fetch starts.
 * getLibraryBookList caches the user's books in the application's primary slot, and
 * displayLibraryBookList reads them back from there. The test generator runs in a bottom sheet
 * with its own view pager, and closeSingleChapTestGen removes those fragments and returns to the
 * first main page.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.BookResultListener;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.NotificationModel;
import com.android.wslibrary.models.TestBookWithChapters;
import com.android.wslibrary.models.TestChapter;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.android.wslibrary.assignments.AssignmentService;
import com.android.wslibrary.services.LibraryService;
import com.android.wslibrary.services.NotificationService;
import com.android.wslibrary.services.SearchService;
import com.android.wslibrary.services.TestChapterService;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CoursesDataManager;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Utils.RootChecker;
import com.mellevo.wonderpublish.Views.Adapters.CustomFragmentAdapter;
import com.mellevo.wonderpublish.Views.Fragment.AssignmentFragment;
import com.mellevo.wonderpublish.Views.Fragment.DownloadedVideoFragment;
import com.mellevo.wonderpublish.Views.Fragment.EBookFragment;
import com.mellevo.wonderpublish.Views.Fragment.FilterDialogFragment;
import com.mellevo.wonderpublish.Views.Fragment.FilterMainFragment;
import com.mellevo.wonderpublish.Views.Fragment.FilterOptionFragment;
import com.mellevo.wonderpublish.Views.Fragment.LevelFragment;
import com.mellevo.wonderpublish.Views.Fragment.LibraryFragment;
import com.mellevo.wonderpublish.Views.Fragment.LiveClassesFragment;
import com.mellevo.wonderpublish.Views.Fragment.NotificationFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenBooksFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenChapterFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenMCQTypeFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenNumqsFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGeneratorFragment;
import com.mellevo.wonderpublish.Views.Fragment.UserBooksFragment;
import com.mellevo.wonderpublish.Views.Fragment.UserTestFragment;
import com.mellevo.wonderpublish.Views.Fragment.WAShopFragment;
import com.mellevo.wonderpublish.Views.ServerResponseProcessingEngine;
import com.mellevo.wonderpublish.Views.Utils;
import com.mellevo.wonderpublish.WonderPublishApplication;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every hosted fragment's interaction interface, so each fragment calls back into this
 * one activity instead of talking to another fragment.
 */
public class WAHomeScreenActivity extends BaseActivity implements View.OnClickListener,
        WAShopFragment.OnFragmentInteraction, TabLayout.c,
        SearchView.l, LevelFragment.OnFragmentInteractionListener,
        FilterDialogFragment.FilterDialogInterface, LiveClassesFragment.OnFragmentInteractionListener,
        EBookFragment.OnFragmentInteractionListener, TestGeneratorFragment.OnFragmentInteractionListener,
        TestGenBooksFragment.OnFragmentInteractionListener, TestGenChapterFragment.OnFragmentInteractionListener,
        TestGenMCQTypeFragment.OnFragmentInteractionListener, TestGenNumqsFragment.OnFragmentInteractionListener,
        UserBooksFragment.OnFragmentInteractionListener, TestFragment.OnFragmentInteractionListener,
        UserTestFragment.OnFragmentInteractionListener, FilterMainFragment.OnFragmentInteractionListener,
        FilterOptionFragment.OnFragmentInteractionListener, NotificationFragment.OnFragmentInteraction,
        DownloadedVideoFragment.OnFragmentInteractionListener, LibraryFragment.OnFragmentInteractionListener {

    /**
     * Uses the fully qualified class name as the log tag for the Log.d and Log.e calls below.
     */
    private static final String TAG = WAHomeScreenActivity.class.getName();
    /**
     * Static and public, so its value is shared by every instance. followDeepLink sets it to
     * "library" only on its logged-in library branch.
     */
    public static String mScreenContext;
    /**
     * Static, so it outlives a single activity instance. The session-timeout action in
     * getChapterList checks it for null before calling changeScreen.
     */
    private static TabLayout mainBottomNavView;
    private AssignmentFragment mAssignmentFragment;
    private MenuItem mSearchItem;
    private TestFragment testFragment;
    /**
     * Receives the cursor built by getSuggestionCursor, and an empty cursor with the same two
     * columns when getSearchedItems submits a query.
     */
    private b.h.a.a suggestionAdapter;
    /**
     * Holds the latest "searchList" array from getSearchSuggestion and must be set before
     * getSuggestionCursor reads it.
     */
    private JSONArray suggestionArray;
    /**
     * When this is false, closeSingleChapTestGen calls getShopContent after returning to the first
     * page.
     */
    private boolean isShopLoaded;
    private PublishSharedPrefs wonderPubSharedPrefs;
    private CustomFragmentAdapter adapter;
    /**
     * Created lazily and cleared on every displayLibraryBookList call, so it only ever holds the
     * latest primary-slot contents.
     */
    private List<WonderBook> mLibraryBookList;
    private LibraryFragment mLibraryFragment;
    private boolean notificationTabClicked;
    private boolean isLoggedIn;
    /**
     * getAssignments starts a network fetch only while this is false and the user is logged in.
     */
    private boolean isAssigmentCalled;
    /**
     * followDeepLink reads this flag together with isdeepLinkedLibrary and the access token to
     * choose the screen a deep link opens.
     */
    private boolean isDeepLinked;
    private boolean isdeepLinkedLibrary;
    private EBookFragment eBookFragment;
    /**
     * Receives both "liveclasses" and "onlinecourse" books from displayShopBookList.
     */
    private EBookFragment classesEbookFragment;
    private CustomViewPager fragmentViewPager;
    /**
     * The four test-generator fragments live only while the bottom sheet is open.
     * closeSingleChapTestGen nulls them, and callbacks check for null before using them.
     */
    private TestGenBooksFragment mTestGenBooksFrag;
    private TestGenChapterFragment mTestGenChapterFrag;
    private TestGenMCQTypeFragment mTestGenMCQTypeFrag;
    private TestGenNumqsFragment mTestGenNumqsFrag;
    private BottomSheetBehavior testGenBooksBottomSheetBehavior;
    /**
     * getChapterList works on this pager after chapters arrive.
     */
    private CustomViewPager testGenViewPager;

    /**
     * Shows the dialog only when RootChecker reports a rooted device. setCancelable(false) keeps
     * back presses and outside taps from closing it, so onRootedDeviceAlertClick is the only way
     * out.
     */
    private void checkRootedDevice() {
        if (RootChecker.isDeviceRooted()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WAHomeScreenActivity.this);
            AlertDialog alertDialog = builder.setTitle("Alert")
                    .setMessage("This is a rooted device.\nWinners Institute app will not run on rooted device.")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> onRootedDeviceAlertClick(dialog, which))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        }
    }


    /**
     * Tears down the test-generator flow and restores the main screen: it collapses the sheet and
     * shows the bottom navigation again. It then removes the generator fragments from both the
     * fragment manager and the adapter, and drops their references. Finally it moves the main
     * pager to page 0 and loads the shop if it was never loaded.
     */
    private void closeSingleChapTestGen() {
        if (testGenBooksBottomSheetBehavior == null || testGenBooksBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            // Clears the count fragment's error message while that fragment is still referenced,
            // just before it is removed and nulled.
            mTestGenNumqsFrag.clearErrorMsg();
            testGenBooksBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            mainBottomNavView.setVisibility(View.VISIBLE);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.a();
            fragmentTransaction.o(mTestGenBooksFrag);
            fragmentTransaction.o(mTestGenChapterFrag);
            fragmentTransaction.o(mTestGenMCQTypeFrag);
            fragmentTransaction.h();
            fragmentManager.g();
            // All four fragments are removed from the adapter here, including the count fragment,
            // so none of their pages remain.
            adapter.removeFragment(mTestGenBooksFrag, "");
            adapter.removeFragment(mTestGenChapterFrag, "");
            adapter.removeFragment(mTestGenMCQTypeFrag, "");
            adapter.removeFragment(mTestGenNumqsFrag, "");
            // Nulling these makes later callbacks skip delivery, such as the null check on
            // mTestGenChapterFrag in getChapterList when a request finishes after the sheet
            // closed.
            mTestGenBooksFrag = null;
            mTestGenChapterFrag = null;
            mTestGenMCQTypeFrag = null;
            mTestGenNumqsFrag = null;
            // Must follow the removals so the view pager rebuilds its pages from the shorter
            // fragment list.
            adapter.notifyDataSetChanged();
            if (getSupportActionBar() != null) {
                getSupportActionBar().E("Winners");
                getSupportActionBar().y(true);
            }
            fragmentViewPager.setCurrentItem(0);
            if (!isShopLoaded) {
                getShopContent("shop");
            }
            // Resets the notification-tab flag so returning from the generator does not count as a
            // tab click.
            notificationTabClicked = false;

        }
    }

    /**
     * Rebuilds mLibraryBookList from the book model stored in the application's primary slot,
     * which getLibraryBookList fills. A missing model or book list yields an empty list.
     * mLibraryFragment must already be set.
     */
    private void displayLibraryBookList(List<WonderBook> bookList) {
        WonderPublishApplication wonderPublishApplication = WonderPublishApplication.getInstance();
        if (mLibraryBookList == null) {
            mLibraryBookList = new ArrayList<>();
        }
        mLibraryBookList.clear();
        BookListResult model = wonderPublishApplication.getModelForSlot(WonderPublishApplication.primarySlot);
        if (model != null && model.getBooks() != null) {
            for (WonderBook m : model.getBooks()) {
                mLibraryBookList.add(m);
            }
        }


        // The fragment gets its own ArrayList, so adding or removing items there leaves
        // mLibraryBookList unchanged.
        List<WonderBook> bookListClone = new ArrayList<>();
        bookListClone.addAll(mLibraryBookList);
        mLibraryFragment.onRequestResponse(bookListClone);
    }


    /**
     * Splits shop books into three lists by book type and sends each list to its fragment; a
     * fragment whose field is null is skipped. For example, books typed "ebook", "testseries" and
     * "onlinecourse" land one each in the ebook, test and classes lists. Any other type is
     * dropped. getBookType must not return null, because a switch on a null string throws.
     */
    private void displayShopBookList(List<WonderBook> bookList) {
        List<WonderBook> testBookList = new ArrayList<>();
        List<WonderBook> liveClassesBookList = new ArrayList<>();
        List<WonderBook> eBookList = new ArrayList<>();
        for (WonderBook m : bookList) {
            switch (m.getBookType()) {
                case "ebook":
                    eBookList.add(m);
                    break;
                case "testseries":
                    testBookList.add(m);
                    break;

                // Both types fall through to the same list, so live classes and online courses
                // share classesEbookFragment.
                case "liveclasses":
                case "onlinecourse":
                    liveClassesBookList.add(m);
                    break;

            }

        }
        if (eBookFragment != null) {
            eBookFragment.displayShopBookList(eBookList);
        }
        if (testFragment != null) {
            testFragment.displayShopBookList(testBookList);
        }
        if (classesEbookFragment != null) {
            classesEbookFragment.displayShopBookList(liveClassesBookList);
        }
    }

    /**
     * Sends the selected books' IDs to the chapter service and builds one TestBookWithChapters per
     * returned book ID, then hands them to the chapter fragment. Without a network connection it
     * only shows a toast, and no request or sheet navigation happens.
     */
    private void getChapterList(List<WonderBook> bookList, String bookString) {
        WonderPublishApplication.loggingEnabled = false;
        WonderPublishApplication.sessionActive = true;
        List<String> bookIds = new ArrayList<>();
        // IDs keep the order of bookList. The whole list is joined by objectListToString into one
        // request parameter.
        for (int i = 0; i < bookList.size(); i++) {
            WonderBook model = bookList.get(i);

            bookIds.add(model.getID());
        }
        boolean isNetworkAvailable = getNetworkState();
        if (isNetworkAvailable) {
            new TestChapterService().fetchChapters(objectListToString(bookIds), new ResultListener() {
                @Override
                public void onWSResultFailed(String errorjson, int result) {
                    // A 401 response first opens the session-timeout dialog, whose action switches
                    // to the profile screen. The error toast and onBottomSheetBack below still run
                    // for 401 and for every other failure code.
                    if (result == 401) {
                        showSessionTimeOutDialog(() -> {
                            if (mainBottomNavView != null) {
                                changeScreen("profile");
                            }
                        });
                    }
                    Utils.showErrorToast(WAHomeScreenActivity.this, result);
                    onBottomSheetBack();
                }

                @Override
                public void onWSResultSuccess(JSONObject chapterListResponse, int reqType) {
                    // The map is keyed by book ID, and each key becomes one TestBookWithChapters
                    // entry. A null or empty map takes the "No test found" toast instead.
                    Map<String, List<TestChapter>> userTestMap = ServerResponseProcessingEngine.processTestChapterListResponse(chapterListResponse);
                    if (userTestMap != null && userTestMap.size() > 0) {
                        List<TestBookWithChapters> testBooksWithChapter = new ArrayList<>();
                        Set<String> keys = userTestMap.keySet();
                        // The local database is opened once for all keys and closed after the
                        // loop. getUserBookById must find every returned ID locally, since its
                        // title is read without a null check.
                        WonderDataSource wonderDataSource = new WonderDataSource(WAHomeScreenActivity.this, "WonderLibraryUserDB");
                        wonderDataSource.openDatabase();
                        for (String key : keys) {
                            TestBookWithChapters testbookModel = new TestBookWithChapters();
                            testbookModel.setBookId(key);
                            testbookModel.setBookTitle(wonderDataSource.getUserBookById(key).getTitle());
                            testbookModel.setChapters(userTestMap.get(key));
                            testBooksWithChapter.add(testbookModel);
                        }
                        wonderDataSource.closeDatabase();
                        testGenViewPager.N(1, true);
                        // The chapter fragment may have been nulled by closeSingleChapTestGen
                        // while the request was in flight.
                        if (mTestGenChapterFrag != null) {
                            mTestGenChapterFrag.onTestGenertorResponse(testBooksWithChapter);
                        }

                    } else
                        Toast.makeText(WAHomeScreenActivity.this, "No test found in selected book(s).", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(this, "Please connect to internet first", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Fetches the user's books, stores them in the application's primary slot, then reads the slot
     * back and hands a copy to the callback. That way the callback sees exactly what
     * displayLibraryBookList would read later.
     */
    private void getLibraryBookList(LibraryBookListCallback libraryBookListCallback) {
        LibraryService libraryService = new LibraryService();
        // Array holder so the anonymous listener can replace the list
        List<WonderBook>[] bookListHolder = new List[]{new ArrayList<WonderBook>()};
        libraryService.getUserBooks(true, new BookResultListener() {
            @Override
            public void onWSBookResultSuccess(List<WonderBook> bookList, int reqType) {
                WonderPublishApplication wonderPublishApplication = WonderPublishApplication.getInstance();
                Integer primarySlot = WonderPublishApplication.primarySlot;
                // The slot is written before it is read back below, so the list handed to the
                // callback comes from the stored model.
                wonderPublishApplication.setModelForSlot(new BookListResult(bookList), primarySlot);
                if (bookListHolder[0] == null) {
                    bookListHolder[0] = new ArrayList<>();
                }
                bookListHolder[0].clear();
                BookListResult model = wonderPublishApplication.getModelForSlot(primarySlot);
                if (model != null && model.getBooks() != null) {
                    for (WonderBook m : model.getBooks()) {
                        bookListHolder[0].add(m);
                    }
                }
                List<WonderBook> bookListClone = new ArrayList<>();
                bookListClone.addAll(bookListHolder[0]);
                libraryBookListCallback.libraryBookListCallBack(bookListClone);
            }

            @Override
            public void onWSBookResultFailed(String errMsg, int HTTPResponseCode) {
                // On failure the callback receives the holder's initial empty list; data already
                // in the slot is not consulted.
                libraryBookListCallback.libraryBookListCallBack(bookListHolder[0]);
            }
        });
    }

    /**
     * Chooses where a pending deep link goes, using the access token value "nil" as "logged out",
     * as getAssignments does. A library link goes to the library when logged in, but to the shop
     * when logged out. A non-library link always goes to the shop. Each branch clears the stored
     * deep link so it is followed once, then turns off the matching loader. Nothing happens when
     * isDeepLinked is false.
     */
    private void followDeepLink() {
        if (isDeepLinked && isdeepLinkedLibrary && WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil")) {
            changeScreen("shop");
            WonderPublishApplication.getInstance().getPreferences().setDeepLink(null);
            controlShopLoader(false);
        } else if (isDeepLinked && isdeepLinkedLibrary && !WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil")) {
            mScreenContext = "library";
            changeScreen("library");
            WonderPublishApplication.getInstance().getPreferences().setDeepLink(null);
            controlLibraryLoader(false);
        } else if (isDeepLinked && !isdeepLinkedLibrary) {
            changeScreen("shop");
            WonderPublishApplication.getInstance().getPreferences().setDeepLink(null);
            controlShopLoader(false);
        }
    }

    /**
     * Recomputes isLoggedIn from the stored access token on every call. It fetches assignments
     * only when logged in and isAssigmentCalled is false. Tracing the else-if: a logged-out user
     * gets an empty list. A logged-in user with isAssigmentCalled already true matches neither
     * branch, and the fragment is left as is.
     */
    private void getAssignments() {
        isLoggedIn = !PublishSharedPrefs.getInstance(this).getAccessToken().equalsIgnoreCase("nil");
        if (!isAssigmentCalled && isLoggedIn) {
            AssignmentService assignmentService = new AssignmentService();
            assignmentService.fetchAssignments(new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject assignmentResponse, int reqType) {
                    if (assignmentResponse != null) {
                        // Routing by "completedTests": an empty array sends "assignments" to the
                        // fragment unchanged, a non-empty array goes through arrangeCompleteTests,
                        // and a missing array with missing or empty assignments yields an empty
                        // list.
                        JSONArray assign = assignmentResponse.optJSONArray("assignments");
                        JSONArray completedTest = assignmentResponse.optJSONArray("completedTests");
                        if (completedTest != null && completedTest.length() < 1) {
                            if (mAssignmentFragment != null)
                                mAssignmentFragment.onRequestResponse(assign);
                        } else if (completedTest != null) {
                            arrangeCompleteTests(completedTest, assign);
                        } else if (assign == null || assign.length() == 0) {
                            mAssignmentFragment.onRequestResponse(new JSONArray());
                        }


                    }
                }

                @Override
                public void onWSResultFailed(String jsonString, int HTTPResponseCode) {
                    // A failed fetch still gives the fragment an empty array so its view can
                    // settle, then shows the HTTP error in the snackbar.
                    mAssignmentFragment.onRequestResponse(new JSONArray());
                    customSnackBar.showErrorMessage(HTTPResponseCode);
                }

            });
        } else if (!isAssigmentCalled || !isLoggedIn) {
            mAssignmentFragment.onRequestResponse(new JSONArray());
        }
    }

    /**
     * Reads every stored value whose key starts with "notification_" from the local user database
     * and turns each JSON string into a NotificationModel.
     */
    private List<NotificationModel> getNotificationList() {
        WonderDataSource wonderDataSource = new WonderDataSource(this, "WonderLibraryUserDB");
        wonderDataSource.openDatabase();
        List<String> notificationJsonList = wonderDataSource.getValuesWithPrefix("notification_", null, null);
        wonderDataSource.closeDatabase();
        List<NotificationModel> notificationList = new ArrayList<>();
        try {
            for (String notificationJson : notificationJsonList) {
                JSONObject notificationObject = new JSONObject(notificationJson);
                NotificationModel model = new NotificationModel();
                // Stored values use "~~" for "," and "~" for ":"
                model.setImageUrl(URLEncoder.encode(notificationObject.optString("imageUrl").replaceAll("~~", ",")
                        .replaceAll("~", ":")));
                model.setTitle(notificationObject.optString("title").replaceAll("~~", ",").replaceAll("~", ":"));
                model.setBody(notificationObject.optString("body").replaceAll("~~", ",").replaceAll("~", ":"));
                model.setNotificationId(notificationObject.optString("notificationId"));
                model.setLink(notificationObject.optString("link").replaceAll("~~", ",").replaceAll("~", ":"));
                model.setSentTime(notificationObject.optString("sentTime"));
                model.setIsRead(notificationObject.optString("isRead"));
                "true".equals(model.getIsRead());
                notificationList.add(model);
            }
        } catch (JSONException ex) {
            // A malformed entry ends the loop, but the notifications parsed before it are still
            // returned.
            Log.e(getClass().getSimpleName(), ex.getMessage());
        }
        return notificationList;
    }

    /**
     * Success passes the whole response to checkNewNotifications. Failure only logs it and stops
     * the notification loader.
     */
    private void getNotifications() {
        NotificationService.getNotifications(new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject notificationJSON, int reqType) {
                Log.d(TAG, "Notification JSON: " + notificationJSON);
                checkNewNotifications(notificationJSON);
            }

            @Override
            public void onWSResultFailed(String jsonString, int HTTPResponseCode) {
                Log.d(TAG, "Notification JSON: " + jsonString);
                startStopNotificationLoader(false);
            }
        });
    }

    private boolean getNetworkState() {
        return new InternetConnectionChecker().isNetworkConnected(this);
    }

    /**
     * On success the response's "searchList" replaces suggestionArray and the suggestion cursor is
     * rebuilt. If that key is missing, the exception is logged and the old suggestions stay.
     */
    private void getSearchSuggestion(String suggestionText) {
        SearchService wonderSearchClient = new SearchService();
        wonderSearchClient.getSearchSuggestions(suggestionText, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject jsonResponse, int reqType) {
                try {
                    suggestionArray = jsonResponse.getJSONArray("searchList");
                    getSuggestionCursor();
                } catch (JSONException ex) {
                    Log.e(TAG, "JSONException", ex);
                }


            }

            @Override
            public void onWSResultFailed(String jsonString, int HTTPResponseCode) {

                Utils.showErrorToast( WAHomeScreenActivity.this, HTTPResponseCode);
            }

        });

    }

    /**
     * Hides the search menu item whatever landingPage is. It does nothing if the menu item has not
     * been created yet.
     */
    private void handleActionBarView(boolean landingPage) {
        if (mSearchItem != null) {
            mSearchItem.setVisible(false);
        }
    }

    /**
     * Clears the suggestion list first by handing the adapter an empty cursor with the same
     * columns, then runs the book search. An empty or null result shows an indefinite snackbar
     * whose OK button dismisses it, and stops the shop loader. Otherwise the books open in the
     * result screen titled "Search Result".
     */
    private void getSearchedItems(String str) {
        suggestionAdapter.b(new MatrixCursor(new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1}));
        SearchService wonderSearchClient = new SearchService();
        wonderSearchClient.searchBooks(str, new BookResultListener() {

            @Override
            public void onWSBookResultSuccess(List<WonderBook> bookList, int reqType) {
                if (bookList == null || bookList.isEmpty()) {
                    customSnackBar.showWithAction("No result found.", "OK", Snackbar.LENGTH_INDEFINITE, () -> customSnackBar.dismiss());
                    controlShopLoader(false);
                } else {
                    showResultScreen(bookList, "Search Result");
                }
            }

            @Override
            public void onWSBookResultFailed(String errMsg, int HTTPResponseCode) {
                customSnackBar.showErrorMessage(HTTPResponseCode);
                controlShopLoader(false);
            }

        });


    }


    /**
     * When no courses are stored locally, it loads them first. It opens CourseSelectionActivity
     * (request code 303, isFirstTime true) unless courses now exist with no unnamed grades, or the
     * course_selection resource is false. In those two cases, as when courses were already stored,
     * it only asks for profile details if the user's name or mobile number is empty. A failed load
     * does nothing.
     */
    private void getUserSelectedCourses() {
        CoursesDataManager dataManager = new CoursesDataManager(WAHomeScreenActivity.this, customSnackBar);

        if (Mellevo.getInstance().getLibraryDb().getSelectedCourses().isEmpty()) {
            dataManager.load("", 1, new CoursesDataManager.LoadCallback() {
                @Override
                public void onSuccess() {

                    if ((!Mellevo.getInstance().getLibraryDb().getSelectedCourses().isEmpty() &&
                            dataManager.getUnnamedGrades().size() <= 0) || !getResources().getBoolean(R.bool.course_selection)) {
                        if (Mellevo.getInstance().getLibraryDb().getUserName().isEmpty() || Mellevo.getInstance().getLibraryDb().getUserMobile().isEmpty()) {
                            showUpdateUserDetailsDialog();
                        }
                    } else {
                        Intent intent = new Intent(WAHomeScreenActivity.this, CourseSelectionActivity.class);
                        intent.putExtra("isFirstTime", true);
                        startActivityForResult(intent, 303);
                    }
                }


                @Override
                public void onFailed() {
                }
            });

        } else {
            if (Mellevo.getInstance().getLibraryDb().getUserName().isEmpty() || Mellevo.getInstance().getLibraryDb().getUserMobile().isEmpty()) {
                showUpdateUserDetailsDialog();
            }
        }


    }

    /**
     * Lets getLibraryBookList hand its result back on both the success and the failure path.
     */
    private interface LibraryBookListCallback {
        void libraryBookListCallBack(List<WonderBook> bookList);

    }

    /**
     * Builds one cursor row per suggestion, using the array index as the _ID: ["x","y"] becomes
     * rows (0,"x") and (1,"y"). The adapter needs the _ID column, and the second column is what it
     * shows.
     */
    private void getSuggestionCursor() {
        MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1});
        for (int i = 0; i < suggestionArray.length(); i++) {
            try {
                cursor.addRow(new Object[]{i, suggestionArray.getString(i)});
            } catch (JSONException ex) {
                Log.e(TAG, "JSONException", ex);
            }
        }
        suggestionAdapter.b(cursor);

    }

    private void getShopContent(String screenContent) {
        new SearchService();
        wonderPubSharedPrefs.getUserSelectedLevel();
        wonderPubSharedPrefs.getSelectedSyllabus();
    }

    /**
     * Shows an informational login dialog. The positive button's listener is attached only after
     * show(), because getButton returns the button only once the dialog is shown. Attaching a
     * listener replaces the default close-on-click, so onGoogleLogoutDialogOkClick receives the
     * dialog and decides when to close it.
     */
    private void googleUserLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please Login!");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage("If you had used Google sign in earlier, you can use the same email address to login. You can use Forgot Password to set your password.");

        builder.setPositiveButton("OK", null);
        AlertDialog dialogUSerLogoutByTime = builder.create();
        dialogUSerLogoutByTime.show();
        Button dialogAcquireButton = dialogUSerLogoutByTime.getButton(DialogInterface.BUTTON_POSITIVE);
        dialogAcquireButton.setOnClickListener(view -> onGoogleLogoutDialogOkClick(dialogUSerLogoutByTime, view));

    }
}
