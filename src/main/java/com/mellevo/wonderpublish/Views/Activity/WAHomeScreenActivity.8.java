/*
 * Runs the home screen: it answers clicks in the drawer and the menu, handles the back button, and
 * runs a test generator inside a bottom sheet with several pages. The generator starts in
 * onBooksListRequest, which fetches books from TestGenService and keeps only those found in the
 * local user database. Each later step comes through onBottomSheetNext, keyed by a type string,
 * and stores its choices in the static TestGenSelection. The last step requests the questions and
 * starts PracticeActivity with them. onBottomSheetBack and onBackPressed move back through the
 * same pages and sheets, and both rely on the sheet behaviours, the pager and the loader already
 * being set, since none of these methods assign them.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.android.wslibrary.assignments.TestGenService;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.TestGenSelection;
import com.android.wslibrary.models.WonderBook;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Views.Fragment.ContactBottomSheetFragment;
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
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interface of every fragment it hosts, so each fragment reports to this
 * one activity; the test-generator fragments drive the bottom-sheet methods below.
 */
public class WAHomeScreenActivity extends BaseActivity
        implements View.OnClickListener, WAShopFragment.OnFragmentInteraction, TabLayout.c_2, SearchView.l,
        LevelFragment.OnFragmentInteractionListener, FilterDialogFragment.FilterDialogInterface,
        LiveClassesFragment.OnFragmentInteractionListener, EBookFragment.OnFragmentInteractionListener,
        TestGeneratorFragment.OnFragmentInteractionListener, TestGenBooksFragment.OnFragmentInteractionListener,
        TestGenChapterFragment.OnFragmentInteractionListener, TestGenMCQTypeFragment.OnFragmentInteractionListener,
        TestGenNumqsFragment.OnFragmentInteractionListener, UserBooksFragment.OnFragmentInteractionListener,
        TestFragment.OnFragmentInteractionListener, UserTestFragment.OnFragmentInteractionListener,
        FilterMainFragment.OnFragmentInteractionListener, FilterOptionFragment.OnFragmentInteractionListener,
        NotificationFragment.OnFragmentInteraction, DownloadedVideoFragment.OnFragmentInteractionListener,
        LibraryFragment.OnFragmentInteractionListener {
    /**
     * Static, so every instance of the activity shares one reference; the session-timeout
     * callbacks check it for null before calling changeScreen("profile").
     */
    private static TabLayout mainBottomNavView;
    private static final String TAG = WAHomeScreenActivity.class.getName();
    /**
     * Holds whatever list onBottomSheetNext last received, whatever the step. onChapterListRequest
     * passes it to getChapterList, so chapters load for the books stored by the "testgenbooks"
     * step.
     */
    private List<WonderBook> mTestGenBooksList;


    /**
     * Created on the first successful book fetch if nothing has set it yet, then reused so later
     * fetches update the same fragment.
     */
    private TestGenBooksFragment mTestGenBooksFrag;
    private BottomSheetBehavior bottomSheetBehavior;
    private BottomSheetBehavior testGenBooksBottomSheetBehavior;
    private CustomViewPager testGenViewPager;
    /**
     * Read only by onBottomSheetBack: when this flag and testGenTypeSkip are both true, going back
     * from page 3 moves two pages instead of one.
     */
    private boolean testGenDiffLevelSkip;
    private boolean testGenTypeSkip;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AVLoadingIndicatorView mainLoader;
    private DrawerLayout drawerLayout;
    private TextView notificationTitleText;
    FlavorSettings flavorsSettingHelper;

    private DownloadedVideoFragment downloadedVideoFragment;

    /**
     * Rows that each carry "diffLevel" and "count" strings; the "testgentypes" step searches them
     * for the question count of the chosen level.
     */
    ArrayList<JSONObject> testQuestions;

    @Override
    public void onBackPressed() {
        // Only the first matching branch runs, in this order: the main sheet (its L() value equals
        // STATE_EXPANDED or its K() value is above zero), the open test-generator sheet, the
        // drawer, tabs 1 or 2, selection mode on tab 3, and only then the default back action.
        if (bottomSheetBehavior != null && (bottomSheetBehavior.L() == BottomSheetBehavior.STATE_EXPANDED
                || bottomSheetBehavior.K() > 0)) {
            bottomSheetBehavior.T(BottomSheetBehavior.STATE_COLLAPSED);
            // Collapsing the sheet also shows the bottom tabs again, so the tabs return together
            // with the collapsed sheet.
            mainBottomNavView.setVisibility(View.VISIBLE);
        } else if (testGenBooksBottomSheetBehavior != null
                && testGenBooksBottomSheetBehavior.L() == BottomSheetBehavior.STATE_EXPANDED) {
            // The same closing path is used when the book fetch finds nothing and when a test is
            // launched, so every exit from the generator goes through it.
            closeSingleChapTestGen();
        } else if (drawerLayout.C(GravityCompat.START)) {
            drawerLayout.h();
        } else if (mainBottomNavView != null && (mainBottomNavView.getSelectedTabPosition() == 1
                || mainBottomNavView.getSelectedTabPosition() == 2)) {
            // Go back to the first tab
            mainBottomNavView.v(0).j();
        } else if (mainBottomNavView != null && mainBottomNavView.getSelectedTabPosition() == 3
                && downloadedVideoFragment.getSelectionState()) {
            // Leave the selection mode of the downloaded videos
            downloadedVideoFragment.enableSelection(false);
            // The "Select" label and the empty checkbox icon come back only when downloads exist;
            // with none, the title text is left as it is.
            if (!downloadedVideoFragment.isNoDownloadAvailable()) {
                notificationTitleText.setText("Select");
                notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,
                        android.R.drawable.checkbox_off_background), null, null, null);
            }
        } else {
            // Runs only after every other layer has been ruled out, and finish() then ends the
            // activity.
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void onBooksListRequest() {
        // Without a network connection no request is made and the user only sees a toast.
        if (new InternetConnectionChecker().isNetworkConnected(WAHomeScreenActivity.this)) {
            new TestGenService().getTestGenBooks(new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject result, int statusCode) {
                    Log.d(TAG, "Test Book List: " + result.toString());
                    List<WonderBook> userBooksList = new ArrayList<>();
                    // Each entry in "books" must carry an "id"; that id is the key for the local
                    // lookup below.
                    JSONArray bookArray = result.optJSONArray("books");
                    for (int i = 0; i < bookArray.length(); i++) {
                        try {
                            JSONObject bookObj = bookArray.getJSONObject(i);
                            // Only books that exist in the local "WonderLibraryUserDB" are kept.
                            // For example, if the server lists ids 4, 7 and 9 and only 4 and 9 are
                            // stored locally, the fragment receives those two.
                            WonderDataSource mWonderDataSource = new WonderDataSource(WAHomeScreenActivity.this, "WonderLibraryUserDB");
                            mWonderDataSource.openDatabase();
                            if (mWonderDataSource.getUserBookById(bookObj.get("id").toString()) != null)
                                userBooksList.add(mWonderDataSource.getUserBookById(bookObj.get("id").toString()));
                            mWonderDataSource.closeDatabase();
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException", e);
                        }
                    }
                    // An empty result shows a toast and closes the sheet, so the user never sees a
                    // book page with nothing on it.
                    if (userBooksList.size() > 0) {
                        if (mTestGenBooksFrag != null) {
                            mTestGenBooksFrag.onTestGenertorResponse(userBooksList);
                        } else {
                            mTestGenBooksFrag = new TestGenBooksFragment();
                            mTestGenBooksFrag.onTestGenertorResponse(userBooksList);
                        }
                    } else {
                        Toast.makeText(WAHomeScreenActivity.this, "No books with quiz were found in your library.", Toast.LENGTH_SHORT).show();
                        closeSingleChapTestGen();
                    }

                }

                @Override
                public void onWSResultFailed(String result, int statusCode) {
                    // On 401 the session-timeout dialog opens and its callback moves to the
                    // profile screen. The error toast and the step back run for every failure, 401
                    // included.
                    if (statusCode == 401) {
                        showSessionTimeOutDialog(() -> {
                            if (mainBottomNavView != null) {
                                changeScreen("profile");
                            }
                        });
                    }
                    Utils.showErrorToast(WAHomeScreenActivity.this, statusCode);
                    WAHomeScreenActivity.this.onBottomSheetBack();
                }
            });
        } else {
            Toast.makeText(this, "Please connect to internet first", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Lets a fragment close the whole generator sheet through the same path as the back button.
     */
    public void onBottomSheetClose() {
        closeSingleChapTestGen();
    }

    /**
     * On page 0 this collapses the sheet and shows the tabs unless the sheet is hidden; on any
     * other page it moves back through the pager. For example, with both skip flags true, page 3
     * goes to page 1 and page 2 goes to page 1; with either flag false, page 3 goes to page 2.
     */
    public void onBottomSheetBack() {
        if (testGenViewPager != null) {
            if (testGenViewPager.getCurrentItem() == 0) {
                if (testGenBooksBottomSheetBehavior.L() != BottomSheetBehavior.STATE_HIDDEN) {
                    testGenBooksBottomSheetBehavior.T(BottomSheetBehavior.STATE_COLLAPSED);
                    mainBottomNavView.setVisibility(View.VISIBLE);
                }
            } else {
                if (testGenTypeSkip && testGenDiffLevelSkip) {
                    if (testGenViewPager.getCurrentItem() == 3) {
                        testGenViewPager.setCurrentItem(testGenViewPager.getCurrentItem() - 2);
                    } else {
                        testGenViewPager.setCurrentItem(testGenViewPager.getCurrentItem() - 1);
                    }
                } else {
                    testGenViewPager.setCurrentItem(testGenViewPager.getCurrentItem() - 1);
                }
            }
        }
    }

    /**
     * Moves the generator forward by one step, chosen by type. selectedItems is stored before the
     * switch for every type, and nothing happens at all while testGenViewPager is null.
     */
    public void onBottomSheetNext(List selectedItems, String type) {
        mTestGenBooksList = selectedItems;
        if (testGenViewPager != null) {
            switch (type) {
                // An empty or null selection shows a toast and stays on the same page; otherwise
                // the chapters load for the stored books.
                case "testgenbooks":
                    // Books Selected

                    if (selectedItems != null && selectedItems.size() > 0) {
                        onChapterListRequest();
                    } else {
                        Toast.makeText(this, "Please select a book.", Toast.LENGTH_SHORT).show();
                    }

                    break;

                // Needs at least one chapter before moving on to the question-type step.
                case "testgenchapters":
                    // Chapters Selected

                    if (selectedItems != null && selectedItems.size() > 0) {


                        // Mode and level are cleared so that choices from an earlier run cannot
                        // pass the checks in the "testgentypes" step.
                        TestGenSelection.setTestMode("");
                        TestGenSelection.setTestLevel("");
                        onTestGenQuesTypeRequest(selectedItems);

                    } else {
                        Toast.makeText(this, "Please select a chapter.", Toast.LENGTH_SHORT).show();
                    }

                    break;

                // The loader is shown and hidden within this one call, whether or not the checks
                // pass.
                case "testgentypes":
                    // Question Types Selected
                    mainLoader.smoothToShow();
                    // Both the test mode and the test level must be non-empty before moving on;
                    // each missing value gets its own toast.
                    if (TestGenSelection.getTestMode() != null && !TestGenSelection.getTestMode().equalsIgnoreCase("")) {
                        if (TestGenSelection.getTestLevel() != null && !TestGenSelection.getTestLevel().equalsIgnoreCase("")) {
                            // The first row whose diffLevel matches the chosen level, ignoring
                            // case, supplies the count. For example, with the level "hard" and
                            // rows easy/5 and hard/12, "12" is passed on. If no row matches,
                            // setupQuestionValue is not called.
                            for (int i = 0; i < testQuestions.size(); i++) {
                                try {
                                    if (TestGenSelection.getTestLevel().equalsIgnoreCase(testQuestions.get(i).getString("diffLevel"))) {
                                        TestGenNumqsFragment.setupQuestionValue(testQuestions.get(i).getString("count"));
                                        break;
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "JSONException", e);
                                }
                            }


                            // Calls N(3, true) on the pager; page 3 is the page that
                            // onBottomSheetBack handles specially when both skip flags are set.
                            testGenViewPager.N(3, true);
                        } else {
                            Toast.makeText(this, "Please select difficulty level.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "Please select test type.", Toast.LENGTH_SHORT).show();
                    }
                    mainLoader.smoothToHide();
                    break;

                // Chapter ids are joined with commas for the request, so [12, 15] is sent as
                // "12,15", together with the stored mode, level and number of questions.
                case "testgenqnums":
                    // Number of questions Selected
                    new TestGenService().getTestGenQuestions(StringUtils.join(TestGenSelection.getChapterIds(), ','),
                            TestGenSelection.getTestMode(), TestGenSelection.getTestLevel(),
                            TestGenSelection.getNumberOfQuestions(),
                            new ResultListener() {
                                @Override
                                public void onWSResultSuccess(JSONObject result, int statusCode) {
                                    try {
                                        // The two arrays are sent to PracticeActivity as JSON
                                        // strings. "isPassage" is read as a string and compared to
                                        // "true" ignoring case, and the passage text is added only
                                        // in that case, while the flag itself is always sent.
                                        JSONArray results = ServerResponseProcessingEngine.getJsonArray(result, "results");
                                        JSONArray chaptersList = ServerResponseProcessingEngine.getJsonArray(result, "chaptersList");
                                        String isPassage = result.getString("isPassage");
                                        Intent intent;
                                        intent = new Intent(WAHomeScreenActivity.this, PracticeActivity.class);
                                        if (isPassage.equalsIgnoreCase("true")) {
                                            String passage = result.getString("passage");
                                            intent.putExtra("testGenPassage", passage);
                                        }
                                        Log.d("ServerRespProcess: ", "is passage: " + isPassage);
                                        intent.putExtra("testGenIsPassage", isPassage);
                                        intent.putExtra("testGen", "testGen");
                                        intent.putExtra("testGenData", results.toString());
                                        intent.putExtra("testGenChaptersData", chaptersList.toString());
                                        // The name is chosen in order: the primary user if not
                                        // empty, then the current user if not empty, and otherwise
                                        // the literal "user".
                                        String primaryUser = WonderPublishApplication.getInstance().getPreferences().getPrimaryUserName();
                                        String currentUser = WonderPublishApplication.getInstance().getPreferences().getCurrentUserName();
                                        if (primaryUser != null && !primaryUser.equalsIgnoreCase("")) {
                                            intent.putExtra("userName", primaryUser);
                                        } else if (currentUser != null && !currentUser.equalsIgnoreCase("")) {
                                            intent.putExtra("userName", currentUser);
                                        } else {
                                            intent.putExtra("userName", "user");
                                        }
                                        // The sheet is closed and the loader hidden before the
                                        // practice screen opens. A JSONException, for example a
                                        // missing "isPassage", is only logged and no screen is
                                        // opened.
                                        closeSingleChapTestGen();
                                        showHideLoader(false);
                                        startActivity(intent);
                                    } catch (JSONException e) {
                                        Log.e(TAG, "JSONException", e);
                                    }

                                }

                                @Override
                                public void onWSResultFailed(String result, int statusCode) {
                                    if (statusCode == 401) {
                                        showSessionTimeOutDialog(() -> {
                                            if (mainBottomNavView != null) {
                                                changeScreen("profile");
                                            }
                                        });
                                    }
                                    Utils.showErrorToast(WAHomeScreenActivity.this, statusCode);
                                    // Unlike a failed book fetch, a failed question fetch does not
                                    // step back, so the user stays on the question-count page.
                                    showHideLoader(false);
                                }
                            });
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void onChapterListRequest() {
        // Always asks for the chapters of the list most recently stored by onBottomSheetNext, with
        // the fixed filter "all".
        getChapterList(this.mTestGenBooksList, "all");

    }

    @Override
    public void onClick(View v) {
        // Sends drawer and menu taps by view id; ids with no case fall through to the shared call
        // after the switch.
        switch (v.getId()) {



            // The social and web buttons only call openWebBrowser with a fixed address and do not
            // change the selected tab.
            case R.id.facebookBtn:
                openWebBrowser("https://www.facebook.com/theexampleinstitute");
                break;

            case R.id.telegramBtn:
                openWebBrowser("https://telegram.me/ExampleInstituteExampleTutor");
                break;

            case R.id.instagramBtn:
                openWebBrowser("https://www.instagram.com/exampletutorinstitute/");
                break;

            case R.id.currentCourseLayout:
                selectShopFragment();
                break;

            // Items that open another activity also call selectShopFragment, so the shop tab is
            // selected behind the new screen.
            case R.id.historyTxtLayout:
                startActivity(new Intent(WAHomeScreenActivity.this, PurchaseHistoryActivity.class));
                selectShopFragment();
                break;
            case R.id.infoTxtLayout:
                startActivity(new Intent(WAHomeScreenActivity.this, EditUserProfileActivity.class));
                selectShopFragment();
                break;
            case R.id.manageStorageLayout:
                startActivity(new Intent(WAHomeScreenActivity.this, ManageStorageActivity.class));
                selectShopFragment();
                break;
            // Sends the same share text as invitefriendslayout, but without the analytics event
            // and without calling selectShopFragment.
            case R.id.inviteTxtLayout:
                Intent menushareIntent = new Intent(Intent.ACTION_SEND);
                menushareIntent.setType("text/plain");
                menushareIntent.putExtra(Intent.EXTRA_SUBJECT, flavorsSettingHelper.getAppName());
                menushareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invitestring));
                startActivity(Intent.createChooser(menushareIntent, "Select"));
                break;
            case R.id.settingsLayout:
                startActivity(new Intent(WAHomeScreenActivity.this, SettingsActivity.class));
                selectShopFragment();
                break;
            case R.id.appTutorialLayout:
                openWebBrowser("https://www.youtube.com/watch?v=bBUDKMSjhMU");
                break;
            case R.id.invitefriendslayout:
                Bundle params2 = new Bundle();
                params2.putString(FirebaseAnalytics.Param.ITEM_NAME, "Profile_Screen");
                params2.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "SignUp");
                params2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
                // The SHARE event is logged before the chooser opens, so it is counted even if the
                // user cancels the share.
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, params2);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, flavorsSettingHelper.getAppName());
                shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invitestring));
                startActivity(Intent.createChooser(shareIntent, "Select"));
                selectShopFragment();
                break;
            // The contact sheet is a separate dialog fragment, shown with its own tag through the
            // support fragment manager.
            case R.id.contactUsLayout:
                ContactBottomSheetFragment contactBottomSheetFragment = new ContactBottomSheetFragment();
                contactBottomSheetFragment.show(getSupportFragmentManager(), contactBottomSheetFragment.getTag());
                break;
            // Both logout ids lead to the same confirmation dialog.
            case R.id.logoutbtn:
            case R.id.logoutLayout:
                showLogoutDialog();
                break;
            case R.id.FAQLayout:
                openWebBrowser("https://www.learning.example/faqs/");
                break;



            case R.id.browserBtn:
                openWebBrowser("https://www.institute.example/home/");
                break;

            case R.id.btnTwitter:
                openWebBrowser("https://twitter.com/The_ExampleTutor");
                break;

            case R.id.btnYoutube:
                openWebBrowser("https://www.youtube.com/c/ExampleInstitute");
                break;




        }
        // Runs after every branch, including ids that match no case, so this drawer call follows
        // every click handled here.
        drawerLayout.h();
    }
}
