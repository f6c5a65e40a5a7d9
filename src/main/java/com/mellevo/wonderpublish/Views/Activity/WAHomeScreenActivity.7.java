/*
 * Runs the home screen with a bottom tab bar and acts as the callback target for many fragments,
 * including shop, library, profile, notifications, filters and test generation. Activity results
 * are routed by request code, and by the selected tab's position or text, to the profile fragment,
 * the library fragment or an assignments refresh. Banners, shop paging and search go through
 * AssignmentHandler, whose listeners push results back into the shop fragment or the shared book
 * lists. One loader view, mainLoader, is shown and hidden by several fragment callbacks. The
 * search view built in initSearchView sends typed text either to a local library filter or to
 * server suggestions and searches, depending on a boolean resource.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.AssignmentHandler;
import com.android.wslibrary.helpers.ServerTimeHelper;
import com.android.wslibrary.listeners.BookResultListener;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.parsing.OfflineChecker;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.WonderApplication;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Views.Fragment.DownloadedVideoFragment;
import com.mellevo.wonderpublish.Views.Fragment.EBookFragment;
import com.mellevo.wonderpublish.Views.Fragment.FilterDialogFragment;
import com.mellevo.wonderpublish.Views.Fragment.FilterMainFragment;
import com.mellevo.wonderpublish.Views.Fragment.FilterOptionFragment;
import com.mellevo.wonderpublish.Views.Fragment.LevelFragment;
import com.mellevo.wonderpublish.Views.Fragment.LibraryFragment;
import com.mellevo.wonderpublish.Views.Fragment.LiveClassesFragment;
import com.mellevo.wonderpublish.Views.Fragment.NotificationFragment;
import com.mellevo.wonderpublish.Views.Fragment.ProfileFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenBooksFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenChapterFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenMCQTypeFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenNumqsFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGeneratorFragment;
import com.mellevo.wonderpublish.Views.Fragment.UserBooksFragment;
import com.mellevo.wonderpublish.Views.Fragment.UserTestFragment;
import com.mellevo.wonderpublish.Views.Fragment.WAShopFragment;
import com.mellevo.wonderpublish.Views.Utils;
import com.mellevo.wonderpublish.WonderPublishApplication;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WAHomeScreenActivity extends BaseActivity implements View.OnClickListener,
        WAShopFragment.OnFragmentInteraction, TabLayout.c_2, SearchView.OnQueryTextListener, LevelFragment.OnFragmentInteractionListener, FilterDialogFragment.FilterDialogInterface, LiveClassesFragment.OnFragmentInteractionListener, EBookFragment.OnFragmentInteractionListener, TestGeneratorFragment.OnFragmentInteractionListener, TestGenBooksFragment.OnFragmentInteractionListener, TestGenChapterFragment.OnFragmentInteractionListener, TestGenMCQTypeFragment.OnFragmentInteractionListener, TestGenNumqsFragment.OnFragmentInteractionListener, UserBooksFragment.OnFragmentInteractionListener, TestFragment.OnFragmentInteractionListener, UserTestFragment.OnFragmentInteractionListener, FilterMainFragment.OnFragmentInteractionListener, FilterOptionFragment.OnFragmentInteractionListener, NotificationFragment.OnFragmentInteraction, DownloadedVideoFragment.OnFragmentInteractionListener, LibraryFragment.OnFragmentInteractionListener {
    private static final String TAG = WAHomeScreenActivity.class.getName();
    /**
     * Static, so every instance of this activity shares it; the methods here read it without a
     * null check, so it must be assigned before any result or callback arrives.
     */
    private static TabLayout mainBottomNavView;
    /**
     * Guard read by getLibraryContent: while true, new library requests are dropped rather than
     * queued.
     */
    private boolean isLibraryLoading;
    private NotificationFragment mNotificationFragment;
    private WAShopFragment waShopFragment;
    /**
     * Indexed directly by the position passed to getBookDetails, so positions must match the order
     * in which the shop shows books.
     */
    private List<WonderBook> mShopBookList;
    private MenuItem mSearchItem;
    private boolean isFilterActive;
    private LibraryFragment mLibraryFragment;
    private List<WonderBook> mSearchBookList;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Maps the cursor column "suggest_text_1" onto the suggestionTxt view of each suggestion row.
     */
    private CursorAdapter suggestionAdapter;
    /**
     * Read by suggestion position in the suggestion listener, so its order must match the rows
     * shown by suggestionAdapter.
     */
    private JSONArray suggestionArray;
    /**
     * Holds the last typed text longer than two characters.
     */
    private String searchQuery;
    /**
     * Starts at one page of 20 and grows by rows for every page after the first; for example
     * getNextShopPage(20, 20) raises it to 40.
     */
    private int totalLoadedBooks = 20;
    private TextView tabBadgeTxt;
    private ProfileFragment profileFragment;
    /**
     * One loader shared by the library, profile, shop and filter callbacks, so each of them can
     * hide a loader another one showed.
     */
    private AVLoadingIndicatorView mainLoader;

    /**
     * Static flag, cleared before the library is reloaded for request code 101.
     */
    public static boolean deepLinkedChecked;
    public ServerTimeHelper serverTimeHelper;
    /**
     * May be null; getPurchaseBookIds returns an empty list in that case.
     */
    private List<String> purchasedBookIds;
    private int RC_APP_UPDATE = 999;

    /**
     * The branches are tested in order and the first match wins. Request 777 with RESULT_OK is
     * taken by the earlier branch, and the profile-tab test further down catches every remaining
     * request while that tab is selected, ahead of the 303, app-update and fallback branches. For
     * example, request 999 with the profile tab open goes to the profile fragment and shows no
     * toast.
     */
    @Override
    protected void onActivityResult(int RCRequestCode, int RCResultCode, Intent intent) {
        super.onActivityResult(RCRequestCode, RCResultCode, intent);
        if (RCRequestCode == 888) {

            // For request 888, any result other than RESULT_OK closes the home screen.
            if (RCResultCode != Activity.RESULT_OK) {
                finish();
            } else {
                refreshAssignments();
            }
        } else if ((RCRequestCode == 777 || RCRequestCode == 22) && RCResultCode == Activity.RESULT_OK) {
            // The tab is recognised by the text returned from f(), compared with "profile"
            // regardless of case.
            if (mainBottomNavView.getTabAt(mainBottomNavView.getSelectedTabPosition()).f().toString().equalsIgnoreCase("profile")) {
                profileFragment.onActivityResult(RCRequestCode, RCResultCode, intent);
            } else if (mainBottomNavView.getSelectedTabPosition() == 2) {
                refreshAssignments();
            }
        } else if (RCRequestCode == 777) {
            // request 777 without RESULT_OK needs no handling
        } else if (RCRequestCode == 321 && RCResultCode == Activity.RESULT_OK) {
            mLibraryFragment.onActivityResult(RCRequestCode, RCResultCode, intent);
        } else if (RCRequestCode == 101) {
            // Handles request 101 whatever the result code: it clears the flag and then reloads
            // the library with context "openDeepLinkedBook" and add-to-library set to true.
            deepLinkedChecked = false;
            getLibraryContent("openDeepLinkedBook", true);
        } else if (mainBottomNavView.getTabAt(mainBottomNavView.getSelectedTabPosition()).f().toString().equalsIgnoreCase("profile")) {
            profileFragment.onActivityResult(RCRequestCode, RCResultCode, intent);
        } else if (RCRequestCode == 303 && RCResultCode == Activity.RESULT_OK) {
            mainBottomNavView.getTabAt(0).j();
            if (waShopFragment != null) {
                JSONArray addedCourses = new JSONArray();
                JSONArray removedCourses = new JSONArray();
                Bundle bundle = intent.getExtras();
                try {
                    // Each array is parsed on its own, so a malformed extra falls back to an empty
                    // array without affecting the other one.
                    if (bundle != null && bundle.containsKey("addedCourses")) {
                        addedCourses = new JSONArray(bundle.getString("addedCourses"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onParsingAddedCourses: ", e);
                    addedCourses = new JSONArray();
                }
                try {
                    if (bundle != null && bundle.containsKey("removedCourses")) {
                        removedCourses = new JSONArray(bundle.getString("removedCourses"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onParsingRemovedCourses: ", e);
                    removedCourses = new JSONArray();
                }
                // Prompts for user details when either the stored user name or the stored mobile
                // number is empty.
                if (Mellevo.getInstance().getLibraryDb().getUserName().isEmpty() || Mellevo.getInstance().getLibraryDb().getUserMobile().isEmpty())
                    showUpdateUserDetailsDialog();
            }
        } else if (RCRequestCode == RC_APP_UPDATE) {
            // -1 and 0 are the values of Activity.RESULT_OK and RESULT_CANCELED; any code other
            // than -1, 0 or 1 shows nothing.
            if (RCResultCode == -1) {
                Toast.makeText(this, "App download starts...", Toast.LENGTH_LONG).show();
            } else if (RCResultCode == 0) {
                Toast.makeText(this, "App download canceled.", Toast.LENGTH_LONG).show();
            } else if (RCResultCode == 1) {
                Toast.makeText(this, "App download failed.", Toast.LENGTH_LONG).show();
            }
        } else {
            // Fallback: only refreshes assignments when the tab at position 2 is selected and the
            // result is OK.
            if (mainBottomNavView.getSelectedTabPosition() == 2) {
                if (RCResultCode == Activity.RESULT_OK) {
                    refreshAssignments();
                }
            }
        }
    }

    /**
     * Fetches banners and always hands the shop fragment a JSONObject, using an empty one on
     * failure so the fragment still renders. waShopFragment is used without a null check here.
     */
    public void getBanners() {
        AssignmentHandler courseAssignmentHandler = new AssignmentHandler();
        courseAssignmentHandler.fetchBanners(new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject result, int successFrom) {

                waShopFragment.loadBanners(result);
            }

            @Override
            public void onWSResultFailed(String error, int errorFrom) {
                // The session-timeout dialog is shown only for error 401, and only while the
                // activity is neither finishing nor destroyed, so no dialog is attached to a dead
                // window.
                if (!WAHomeScreenActivity.this.isFinishing() && !WAHomeScreenActivity.this.isDestroyed() && errorFrom == 401)
                    showSessionTimeoutDialog();
                waShopFragment.loadBanners(new JSONObject());
            }
        });
    }

    /**
     * When offline, no request is made and a snackbar is shown instead. When online, it fetches
     * rows books starting at startingRow. A first page (startingRow 0) leaves totalLoadedBooks
     * unchanged.
     */
    public void getNextShopPage(int startingRow, int rows) {
        if (getNetworkState()) {
            if (startingRow > 0)
                totalLoadedBooks += rows;
            AssignmentHandler assignmentHandling = new AssignmentHandler();
            assignmentHandling.fetchShopBooks(startingRow, rows, new BookResultListener() {
                @Override
                public void onWSBookResultSuccess(List<WonderBook> resultList, int successFrom) {
                    // Results are applied only when tab 0 is selected and
                    // WonderApplication.appInForeground is false; the result list is stored in the
                    // secondary slot of the application.
                    if (mainBottomNavView.getSelectedTabPosition() == 0 && !WonderApplication.appInForeground) {
                        WonderPublishApplication.getInstance().setModelForSlot(new BookListResult(resultList), WonderPublishApplication.secondarySlot);
                        displayShopBookList(mShopBookList);
                        mShopBookList.clear();
                        mSearchBookList.clear();
                        mSearchBookList.addAll(mShopBookList);
                    }
                }

                @Override
                public void onWSBookResultFailed(String error, int errorFrom) {
                    // Failures show an error toast chosen by errorFrom.
                    Utils.showErrorToast(WAHomeScreenActivity.this, errorFrom);
                }
            });
        } else {
            customSnackBar.show("Please connect to the internet.", -1);
        }
    }

    /**
     * List shimmer is allowed only when no filter is active and the search view is collapsed;
     * mSearchItem must be set before this is called.
     */
    public boolean getListShimmerState() {
        return !isFilterActive && !mSearchItem.isActionViewExpanded();
    }

    @Override
    public CustomSnackBar getCustomSnackBar() {
        return customSnackBar;
    }

    @Override
    public void controlLibraryLoader(boolean showLoader) {
        if (showLoader) {
            mainLoader.setVisibility(View.VISIBLE);
            mainLoader.smoothToShow();
        } else {
            // Hides with smoothToHide, while the profile, shop and filter loader callbacks use
            // hide().
            mainLoader.smoothToHide();
        }
    }

    @Override
    public void loaderControlProfile(boolean showLoader) {
        if (showLoader) {
            mainLoader.setVisibility(View.VISIBLE);
            mainLoader.smoothToShow();
        } else {
            mainLoader.hide();
        }
    }

    @Override
    public void getLatestTime() {
        // Delegates to serverTimeHelper, which must already be assigned.
        serverTimeHelper.fetchLatestTime();
    }

    @Override
    public void controlNotificationLoader(boolean b) {
        if (mNotificationFragment != null) {
            mNotificationFragment.startStopNotificationLoader(b);
        }
    }

    @Override
    public void clearNotificationBadgeCount() {
        // Resets the badge by hiding it and setting its text to "0".
        tabBadgeTxt.setVisibility(View.GONE);
        tabBadgeTxt.setText("0");
    }

    @Override
    public List<String> getPurchaseBookIds() {
        return purchasedBookIds == null ? new ArrayList<>() : purchasedBookIds;
    }

    public void getSharedQA(String testAssessID, String testAssessType) {
        // Opens PracticeActivity for a quiz id and assignment type, outside shop view and in the
        // assignments page context.
        Intent practiceIntent = new Intent(WAHomeScreenActivity.this, PracticeActivity.class);
        practiceIntent.putExtra("assignmentType", testAssessType);
        practiceIntent.putExtra("quizId", testAssessID);
        practiceIntent.putExtra("shopview", false);
        practiceIntent.putExtra("pageContext", "assignments");
        practiceIntent.putExtra("assignments", "assignments");
        startActivity(practiceIntent);
    }

    /**
     * Runs a circular reveal or hide on the given view, centred vertically and placed horizontally
     * from the right edge. The start radius goes from 0 to width when showing, and from width to 0
     * when hiding.
     */
    public void circleReveal(int viewID, int posFromRight, boolean containsOverflow, final boolean isShow) {
        final View myView = findViewById(viewID);

        // The search item is expanded whether the view is being shown or hidden.
        mSearchItem.expandActionView();
        int width = myView.getWidth();

        // Moves the centre left by posFromRight button widths, then back by half a width. For
        // example, with a view 1080 px wide, a 48 px button and posFromRight 1: 1080 - (48 - 24) =
        // 1056. With posFromRight 2 the centre is 1008.
        if (posFromRight > 0)
            width -= (posFromRight * getResources().getDimensionPixelSize(
                    com.razorpay.R.dimen.abc_action_button_min_width_material))
                    - (getResources().getDimensionPixelSize(com.razorpay.R.dimen.abc_action_button_min_width_material) / 2);
        // When there is an overflow menu, its button width is also taken off, so the centre lands
        // on the intended action button.
        if (containsOverflow)
            width -= getResources().getDimensionPixelSize(com.razorpay.R.dimen.abc_action_button_min_width_overflow_material);

        int cx = width;
        int cy = myView.getHeight() / 2;

        Animator anim;
        if (isShow)
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, width);
        else
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, width, 0);

        anim.setDuration((long) 300);

        // hide the view when the closing animation is done
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the hiding animation sets the view to GONE at the end; a reveal leaves the
                // view as it is.
                if (!isShow) {
                    super.onAnimationEnd(animation);
                    myView.setVisibility(View.GONE);
                }
            }
        });

        // make the view visible and start the animation
        if (isShow) {
            // The view must be visible before a reveal starts, or the animation has nothing to
            // draw.
            myView.setVisibility(View.VISIBLE);
        }

        // start the animation
        anim.start();
    }

    @Override
    public void getLibraryContent(String context, boolean isAddBookToLibrary) {
        try {
            if (isLibraryLoading) return;
            JSONObject data = new JSONObject();
            data.put("context", context);
            data.put("isAddBookToLibrary", isAddBookToLibrary);
            new GetLibraryContentTask().execute(data);
        } catch (JSONException e) {
            Log.e(TAG, "getLibraryContent: ", e);
        }
    }

    /**
     * Opens a web link in WebLinkResourceWebView when online; otherwise shows the no-network
     * dialog.
     */
    public void listViewShowClicked(String resourceUrl) {
        if (new OfflineChecker().isOnline(this)) {
            Log.d(TAG, "Weblink: " + resourceUrl);
            if (!resourceUrl.contains("http") && !resourceUrl.contains("https")) {
                resourceUrl = "http://" + resourceUrl;
            }
            if (resourceUrl.contains("http#")) {
                resourceUrl = resourceUrl.replaceAll("http#", "http:");
            } else if (resourceUrl.contains("https#")) {
                resourceUrl = resourceUrl.replaceAll("https#", "https:");
            }
            Intent intent = new Intent(WAHomeScreenActivity.this, WebLinkResourceWebView.class);
            intent.putExtra("resourceUrl_View", resourceUrl);
            intent.putExtra("shopView", true);
            intent.putExtra("intent", "webref");
            startActivity(intent);
        } else {
            showNoNetDialog("view");
        }
    }

    /**
     * Positions past the end of mShopBookList and null entries are ignored. Non-print books open
     * the chapter list; print books open the shop book details screen with only the book id.
     */
    public void getBookDetails(int position) {
        if (position <= mShopBookList.size() - 1) {
            if (mShopBookList.get(position) != null) {
                if (!mShopBookList.get(position).getBookType().equalsIgnoreCase("print")) {
                    Intent chaptersActivity = new Intent(this, ChaptersListActivity.class);

                    // Turns on the application-wide logging flag before the chapter screen opens.
                    WonderPublishApplication.loggingEnabled = true;
                    chaptersActivity.putExtra("shop view", true);
                    chaptersActivity.putExtra("book id", mShopBookList.get(position).getID());
                    chaptersActivity.putExtra("bookName", mShopBookList.get(position).getTitle());
                    // A book counts as "free" when its offer price is empty, the text "null" or
                    // "0.0". For example "0.0" gives free and "49.0" gives paid.
                    if (!mShopBookList.get(position).getOfferPrice().isEmpty()
                            && !mShopBookList.get(position).getOfferPrice().equalsIgnoreCase("null")
                            && !mShopBookList.get(position).getOfferPrice().equalsIgnoreCase("0.0")) {
                        chaptersActivity.putExtra("bookValue", "paid");
                    } else {
                        chaptersActivity.putExtra("bookValue", "free");
                    }
                    chaptersActivity.putExtra("bookAuthor", mShopBookList.get(position).getAuthor());
                    chaptersActivity.putExtra("bookCoverImage", mShopBookList.get(position).getDisplayImage());
                    startActivity(chaptersActivity);
                } else {
                    Intent shopBookDetailsActivity = new Intent(this, ShopBookDetailsActivity.class);
                    shopBookDetailsActivity.putExtra("bookId", mShopBookList.get(position).getID());
                    startActivity(shopBookDetailsActivity);
                }
            }
        }
    }

    @Override
    public void controlShopLoader(boolean showLoader) {
        // Unlike the other loader callbacks, this one checks mainLoader for null, so it can be
        // called before the loader exists.
        if (mainLoader != null) {
            if (showLoader) {
                mainLoader.setVisibility(View.VISIBLE);
                mainLoader.smoothToShow();
            } else {
                mainLoader.hide();
            }
        }
    }

    @Override
    public void filterLoaderControl(boolean showLoader) {
        if (showLoader) {
            mainLoader.setVisibility(View.VISIBLE);
            mainLoader.smoothToShow();
        } else {
            mainLoader.hide();
        }
    }

    /**
     * Expects the menu to contain action_filter_search. It clears and hides the close button,
     * recolours the text and hint, and attaches a suggestions adapter that starts with no cursor.
     */
    public void initSearchView(Menu menu) {
        SearchView searchView = (SearchView) menu.findItem(R.id.action_filter_search).getActionView();
        searchView.setSubmitButtonEnabled(false);

        ImageView cancelImage = (ImageView) searchView.findViewById(com.razorpay.R.id.search_close_btn);
        cancelImage.setImageResource(0);

        suggestionAdapter = new SimpleCursorAdapter(this,
                R.layout.search_suggestion_item,
                null,
                new String[]{"suggest_text_1"},
                new int[]{R.id.suggestionTxt},
                0);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSuggestionsAdapter(suggestionAdapter);

        cancelImage.setVisibility(View.GONE);

        EditText searchPlate = (EditText) searchView.findViewById(com.razorpay.R.id.search_src_text);
        searchPlate.setTextColor(Color.parseColor("#444444"));
        searchPlate.setHintTextColor(Color.parseColor("#3d444444"));

        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getResources().getString(R.string.search_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                // When the course_selection resource is false and a library fragment exists, typed
                // text only filters the library locally, with no server call or analytics.
                if (!getResources().getBoolean(R.bool.course_selection) && mLibraryFragment != null) {
                    mLibraryFragment.filterBooks(newText);
                    return false;
                }
                // Only text of three or more characters fetches suggestions and logs a search
                // event; for example "ab" does nothing and "abc" fetches.
                if (newText != null && !TextUtils.isEmpty(newText) && newText.length() > 2) {
                    getSearchSuggestion(newText);

                    searchQuery = newText;

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, newText);
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, FirebaseAnalytics.Param.SEARCH_TERM);
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
                }

                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Focus is cleared on every submit, so the keyboard and the suggestion list close
                // even when the search is rejected.
                searchPlate.clearFocus();
                if (!getResources().getBoolean(R.bool.course_selection) && mLibraryFragment != null) {
                    hideKeyboard(WAHomeScreenActivity.this);
                    return false;
                }
                hideKeyboard(WAHomeScreenActivity.this);
                if (query != null && !query.isEmpty()) {
                    // Queries of one or two characters are rejected with a snackbar whose OK
                    // action dismisses it; an empty or null query just returns false.
                    if (query.length() < 3) {
                        customSnackBar.showWithAction("Need at least 3 characters to search.", "OK", -2, () -> customSnackBar.dismiss());
                        return false;
                    }
                    searchPlate.setEnabled(false);
                    searchPlate.setEnabled(true);
                    // Starts the search and shows the shop loader; returning true marks the submit
                    // as handled by this listener.
                    getSearchedItems(query);
                    controlShopLoader(true);
                    return true;
                }
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            // Select and click are handled the same way: the query text is taken from
            // suggestionArray at the row position. A JSONException is only logged, and the event
            // is still reported as handled.
            @Override
            public boolean onSuggestionSelect(int position) {
                try {
                    controlShopLoader(true);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Search_Suggestion: " + suggestionArray.getString(position));
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_search_suggestion");
                    mFirebaseAnalytics.logEvent("Search_Suggestion_Click", bundle);

                    getSearchedItems(suggestionArray.getString(position));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                try {
                    controlShopLoader(true);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Search_Suggestion: " + suggestionArray.getString(position));
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_search_suggestion");
                    mFirebaseAnalytics.logEvent("Search_Suggestion_Click", bundle);
                    getSearchedItems(suggestionArray.getString(position));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                return true;
            }
        });
    }

    /**
     * Uses a fixed limit of 21 with the two-argument overload.
     */
    public String getShortenedString(String text) {
        return getShortenedString(text, 21);
    }
}
