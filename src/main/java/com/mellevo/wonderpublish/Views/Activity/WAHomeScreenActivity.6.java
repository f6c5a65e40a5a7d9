/*
 * Runs part of the home screen. It checks the signed-in user's session and sends unverified users
 * to mobile confirmation, and it opens the four-step test generator in a bottom sheet. It keeps
 * the purchased book id list in sync and broadcasts changes to it, and it shows the session-limit,
 * state/district and logout dialogs. It also imports new server notifications that are not yet
 * stored locally. Most helpers share the activity's fields (preferences, fragments, the static
 * bottom tab bar), so they assume those fields were set before the helper runs.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.UserRequests;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomBottomSheetBehavior;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.DeepLinkLoader;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Utils.IndiaStatesData;
import com.mellevo.wonderpublish.Views.Adapters.CustomFragmentAdapter;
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
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.services.AudioPlayerService;
import com.mellevo.wonderpublish.services.WSFirebaseMessagingService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of the fragments it hosts, so each fragment calls back into
 * this one activity; the notification selection methods below are one such callback pair.
 */
public class WAHomeScreenActivity extends BaseActivity implements View.OnClickListener,
        WAShopFragment.OnFragmentInteraction,
        TabLayout.c_2,
        SearchView.l,
        LevelFragment.OnFragmentInteractionListener,
        FilterDialogFragment.FilterDialogInterface,
        LiveClassesFragment.OnFragmentInteractionListener,
        EBookFragment.OnFragmentInteractionListener,
        TestGeneratorFragment.OnFragmentInteractionListener,
        TestGenBooksFragment.OnFragmentInteractionListener,
        TestGenChapterFragment.OnFragmentInteractionListener,
        TestGenMCQTypeFragment.OnFragmentInteractionListener,
        TestGenNumqsFragment.OnFragmentInteractionListener,
        UserBooksFragment.OnFragmentInteractionListener,
        TestFragment.OnFragmentInteractionListener,
        UserTestFragment.OnFragmentInteractionListener,
        FilterMainFragment.OnFragmentInteractionListener,
        FilterOptionFragment.OnFragmentInteractionListener,
        NotificationFragment.OnFragmentInteraction,
        DownloadedVideoFragment.OnFragmentInteractionListener,
        LibraryFragment.OnFragmentInteractionListener {

    private static final String TAG = WAHomeScreenActivity.class.getName();
    private CustomViewPager testGenViewPager;
    private TestFragment testFragment;
    private WAShopFragment waShopFragment;
    private EBookFragment eBookFragment;
    private EBookFragment classesEbookFragment;
    private CustomFragmentAdapter adapter;
    private PublishSharedPrefs wonderPubSharedPrefs;
    private TestGenBooksFragment mTestGenBooksFrag;
    private TestGenChapterFragment mTestGenChapterFrag;
    private TestGenMCQTypeFragment mTestGenMCQTypeFrag;
    private TestGenNumqsFragment mTestGenNumqsFrag;
    private RelativeLayout mTestGenBottomSheet;
    private BottomSheetBehavior testGenBooksBottomSheetBehavior;
    /**
     * Static, so every instance of this activity shares one tab bar reference; showFeatures and
     * startTestGen both act on it.
     */
    private static TabLayout mainBottomNavView;
    private DeepLinkLoader deepLinkLoader;
    private TextView notificationTitleText;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Set to true by signIn once the Google sign-in flow has been started.
     */
    Boolean googleSignInStatus = false;
    /**
     * Cleared and refilled in place by updatePurchaseBookIds and passed on to SearchActivity by
     * showResultScreen, so it must be non-null before either runs.
     */
    private List<String> purchasedBookIds;
    FlavorSettings flavorsSettingHelper;


    /**
     * Builds a three-step prompt sequence over the first three bottom tabs (Shop, Library,
     * profile) with identical styling, except that the profile step uses a white value where the
     * first two use holo_red_dark; the tab bar must already have at least three tabs.
     */
    private void showFeatures() {
        new c.b.a.c_2(this)
                .a(true)
                .e(c.b.a.b_2.l(mainBottomNavView.getTabAt(0).view, "Shop", "Search and browse the books.").o(R.color.colorAccent).n(0.9f).q(R.color.white).y(20).w(R.color.white).f(10).d(android.R.color.holo_red_dark).t(R.color.white).u(Typeface.SANS_SERIF).h(R.color.black).k(true).b(true).v(true).s(40),
                        c.b.a.b_2.l(mainBottomNavView.getTabAt(1).view, "Library", "See your added books here.").o(R.color.colorAccent).n(0.9f).q(R.color.white).y(20).w(R.color.white).f(10).d(android.R.color.holo_red_dark).t(R.color.white).u(Typeface.SANS_SERIF).h(R.color.black).k(true).b(true).v(true).s(40),
                        c.b.a.b_2.l(mainBottomNavView.getTabAt(2).view, "Your profile", "Maintain your account here.").o(R.color.colorAccent).n(0.9f).q(R.color.white).y(20).w(R.color.white).f(10).d(R.color.white).t(R.color.white).u(Typeface.SANS_SERIF).h(R.color.black).k(true).b(true).v(true).s(40))

                .b(new c.b.a.c_2.b_2() {
                    @Override
                    public void onSequenceFinish() {
                        WAShopFragment fragment = waShopFragment;
                    }

                    @Override
                    public void onSequenceCanceled(c.b.a.b_2 prompt) {
                    }

                    @Override
                    public void onSequenceStep(c.b.a.b_2 prompt, boolean wasTapped) {
                    }
                })
                .d();
    }

    /**
     * Creates the loader on first use in either branch, then starts it with the "deepLink" key or
     * stops it.
     */
    private void startStopDeepLinkLoader(boolean toStart) {
        if (toStart) {
            if (deepLinkLoader == null) {
                deepLinkLoader = new DeepLinkLoader(this);
            }
            deepLinkLoader.load("deepLink");
        } else {
            if (deepLinkLoader == null) {
                deepLinkLoader = new DeepLinkLoader(this);
            }
            deepLinkLoader.stop();
        }
    }

    /**
     * Asks the server whether the current user finished OTP verification and routes them to mobile
     * confirmation if not.
     */
    private void verifySessionCount() {
        // Skipped entirely when the stored access token is the string "nil".
        if (!wonderPubSharedPrefs.getAccessToken().equalsIgnoreCase("nil")) {
            new UserRequests().verifyUserSession(wonderPubSharedPrefs.getUserEmail(), new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject result, int resultCode) {
                    try {
                        // Any of empty, "null" or "false" in otpDone counts as not verified and
                        // sends the user to confirmation.
                        if (result.optString("otpDone") == null
                                || result.optString("otpDone").equalsIgnoreCase("null")
                                || result.optString("otpDone").equalsIgnoreCase("false")
                                || result.optString("otpDone").isEmpty()) {
                            Intent intent = new Intent(WAHomeScreenActivity.this, MobileConfirmationActivity.class);
                            try {
                                // The server result is reused as the payload: the stored mobile
                                // and email are added to it before it is sent as jsonData.
                                result.put("mobile", wonderPubSharedPrefs.getUserMobile());
                                result.put("email", wonderPubSharedPrefs.getUserEmail());
                            } catch (JSONException e) {
                                Log.e(TAG, "JSONException", e);
                            }
                            intent.putExtra("title", "Verify your number");
                            intent.putExtra("migrationFlow", true);
                            intent.putExtra("jsonData", result.toString());
                            // Request code 222 identifies this confirmation flow when its result
                            // comes back to the activity.
                            startActivityForResult(intent, 222);
                        } else {
                            // A verified user is only marked as migrated in preferences; nothing
                            // else happens.
                            wonderPubSharedPrefs.setUserMigration(true);
                        }
                    } catch (Exception e) {
                        // Any error while reading the response is logged, so a malformed reply
                        // never ends the callback with an exception.
                        Log.e(TAG, "Exception", e);
                    }
                }

                @Override
                public void onWSResultFailed(String errorResponse, int errorCode) {
                }
            });
        }
    }

    /**
     * Locks the test generator sheet once it reaches the expanded state, but only when its
     * behaviour is a CustomBottomSheetBehavior; other states and sliding are ignored.
     */
    class CustomBottomSheetCallBack extends BottomSheetBehavior.BottomSheetCallback {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                if (testGenBooksBottomSheetBehavior instanceof CustomBottomSheetBehavior) {
                    ((CustomBottomSheetBehavior) testGenBooksBottomSheetBehavior).setLocked(true);
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    }

    /**
     * Opens the test generator: it hides the bottom tabs, expands the sheet, and fills its pager
     * with the books, chapters, MCQ type and number-of-questions steps, in that order.
     */
    private void startTestGen(String bookId) {
        mainBottomNavView.setVisibility(View.GONE);
        mTestGenBottomSheet = findViewById(R.id.testgenlayoutcontainer);
        testGenViewPager = mTestGenBottomSheet.findViewById(R.id.testgencontainer);
        testGenBooksBottomSheetBehavior = BottomSheetBehavior.from(mTestGenBottomSheet);
        testGenBooksBottomSheetBehavior.Q(true);
        testGenBooksBottomSheetBehavior.T(BottomSheetBehavior.STATE_EXPANDED);
        // The callback is attached after the sheet is set to expanded, so the lock is applied on a
        // later change to the expanded state.
        testGenBooksBottomSheetBehavior.O(new WAHomeScreenActivity.CustomBottomSheetCallBack());
        adapter = new CustomFragmentAdapter(getSupportFragmentManager());

        // Each step fragment is created only once and then reused, so bookId reaches them only on
        // the first call; later calls keep the existing instances.
        if (mTestGenBooksFrag == null)
            mTestGenBooksFrag = TestGenBooksFragment.newInstance(bookId, "");

        if (mTestGenChapterFrag == null)
            mTestGenChapterFrag = TestGenChapterFragment.newInstance(bookId, "");

        if (mTestGenMCQTypeFrag == null)
            mTestGenMCQTypeFrag = TestGenMCQTypeFragment.newInstance(bookId, "");

        if (mTestGenNumqsFrag == null)
            mTestGenNumqsFrag = new TestGenNumqsFragment();

        // Insertion order sets the page index: 0 books, 1 chapters, 2 MCQ type, 3 number of
        // questions.
        adapter.addFragment(mTestGenBooksFrag, "");
        adapter.addFragment(mTestGenChapterFrag, "");
        adapter.addFragment(mTestGenMCQTypeFrag, "");
        adapter.addFragment(mTestGenNumqsFrag, "");
        // Swiping is turned off, so only code can move between steps.
        testGenViewPager.setPagingEnabled(false);
        testGenViewPager.setAdapter(adapter);
        // A limit of 4 covers all four pages, so no step fragment is destroyed while the user
        // moves through the pager.
        testGenViewPager.setOffscreenPageLimit(4);
    }

    /**
     * Does nothing unless the audio service reports an active player.
     */
    private void stopAudio() {
        if (AudioPlayerService.playerActive) {
            // Clears the stored current track before the stop request goes to the service.
            Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
            Intent intent = new Intent(WAHomeScreenActivity.this, AudioPlayerService.class);
            intent.setAction("Stop_Service");
            // The stop action is delivered as a service start command through ExoPlayer's Util
            // helper, which uses the foreground-start call on platform versions that need it.
            Util.startForegroundService(WAHomeScreenActivity.this, intent);
        }
    }

    /**
     * Replaces the purchased id list and broadcasts it only when isSimilarElements reports a
     * difference, so repeated identical lists do not trigger a new broadcast.
     */
    private void updatePurchaseBookIds(List<String> bookIds) {
        if (!isSimilarElements(purchasedBookIds, bookIds)) {
            purchasedBookIds.clear();
            purchasedBookIds.addAll(bookIds);
            Intent pricesIntent = new Intent("showShopPrice");
            // bookIds must be an ArrayList, since it is cast to one for the extra; it is then
            // handed to b.n.a.a_2 under the "showShopPrice" action.
            pricesIntent.putStringArrayListExtra("purchasedBookIds", (ArrayList<String>) bookIds);
            b.n.a.a_2.b(WAHomeScreenActivity.this).d(pricesIntent);
        }
    }

    /**
     * The books travel through the application's secondary model slot rather than the intent;
     * SearchActivity receives only the purchased ids, the screen type "result" and the query.
     */
    private void showResultScreen(List<WonderBook> books, String query) {
        WonderPublishApplication.getInstance().setModelForSlot(new BookListResult(books), WonderPublishApplication.secondarySlot);
        Intent intent = new Intent(WAHomeScreenActivity.this, SearchActivity.class);
        intent.putStringArrayListExtra("purchaseBookIds", (ArrayList<String>) purchasedBookIds);
        intent.putExtra("screenType", "result");
        intent.putExtra("query", query);
        startActivity(intent);
    }

    /**
     * Each fragment is checked for null first, so only the fragments already created switch to
     * their no-internet screen.
     */
    private void showNoInternetMessage() {
        if (eBookFragment != null) {
            eBookFragment.noInternetScreen();
        }
        if (testFragment != null) {
            testFragment.noInternetScreen();
        }
        if (classesEbookFragment != null) {
            classesEbookFragment.noInternetScreen();
        }
    }

    /**
     * The message depends on sessionCount: for "3" it shows login_limit_desc; for "", "null" or
     * "0" it shows login_limit_web_desc.
     */
    private void showSessionExceedDialog(String sessionCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WAHomeScreenActivity.this);
        builder.setTitle(R.string.login_limit_title);
        if (!sessionCount.isEmpty() && !sessionCount.equalsIgnoreCase("null") && !sessionCount.equalsIgnoreCase("0")) {
            builder.setMessage(R.string.login_limit_desc);
        } else {
            builder.setMessage(R.string.login_limit_web_desc);
        }
        // Both buttons are created without listeners here; their behaviour is attached after
        // show() below.
        builder.setPositiveButton("CONTACT US", null);
        builder.setNegativeButton("CANCEL", null);
        AlertDialog dialog = builder.create();
        dialog.show();
        // Listeners are set after show() so a button click does not dismiss the dialog on its own
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> handleSessionExceedContactClick(dialog, view));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Asks the user for state and district in a dialog that cannot be cancelled, so it closes only
     * through the update button's handler.
     */
    private void showUpdateUserDetailsDialog() {
        IndiaStatesData statesData = new IndiaStatesData(WAHomeScreenActivity.this);
        Dialog dialog = new Dialog(WAHomeScreenActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_state_district_dialog);
        AppCompatSpinner stateSpinner = dialog.findViewById(R.id.stateSpinner);
        AppCompatSpinner districtSpinner = dialog.findViewById(R.id.districtSpinner);
        TextView userDetailsTitle = dialog.findViewById(R.id.errorTxt);
        Button updateLocationBtn = dialog.findViewById(R.id.updateBtn);
        List<String> statesList = new ArrayList<>(statesData.getStateNames());
        // States are sorted ignoring case before the placeholder is inserted at index 0, so the
        // placeholder always stays at the top.
        Collections.sort(statesList, (State1, state2) -> State1.compareToIgnoreCase(state2));
        statesList.add(0, "Select State");
        stateSpinner.setAdapter(new ArrayAdapter(WAHomeScreenActivity.this, android.R.layout.simple_spinner_dropdown_item, statesList));
        List<String> districtList = new ArrayList<>();
        districtList.add(0, "Select District");
        ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(WAHomeScreenActivity.this, android.R.layout.simple_spinner_dropdown_item, districtList);
        districtSpinner.setAdapter(districtAdapter);
        // The district list holds only its placeholder and stays disabled until a real state is
        // chosen.
        districtSpinner.setEnabled(false);
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Runs only when the chosen state differs from the one already recorded, so
                // repeated selection events for the same position change nothing.
                if (!statesList.get(position).equalsIgnoreCase(statesData.getSelectedState())) {
                    statesData.setSelectedState(statesList.get(position));
                    // A state item matching the select_state resource resets the districts to the
                    // placeholder, disables the spinner and clears the recorded district.
                    if (String.valueOf(stateSpinner.getSelectedItem()).equalsIgnoreCase(getString(R.string.select_state))) {
                        districtList.clear();
                        districtList.add(0, "Select District");
                        districtAdapter.notifyDataSetChanged();
                        districtSpinner.setEnabled(false);
                        statesData.setSelectedDistrict(null);
                    } else {
                        districtSpinner.setEnabled(true);
                        // The adapter keeps the given list itself, so clearing it also empties
                        // districtList; the placeholder is therefore dropped and only real
                        // districts follow.
                        districtAdapter.clear();
                        districtList.addAll(statesData.getDistrictsForState(statesData.getSelectedState()));
                        districtAdapter.notifyDataSetChanged();
                        districtSpinner.setSelection(0);
                        // Records the first district right away, so a district is recorded even if
                        // the user never touches the district spinner; this needs the state to
                        // have at least one district.
                        statesData.setSelectedDistrict(districtList.get(0));

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The bounds check keeps a stale position from going past the list after it has
                // been rebuilt.
                if (position < districtList.size()) {
                    statesData.setSelectedDistrict(districtList.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        updateLocationBtn.setOnClickListener(view -> handleUpdateUserDetailsClick(statesData, userDetailsTitle, dialog, view));
        dialog.show();
        // The window size is set after show(), and only if a window exists, so the dialog spans
        // the full screen width.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Returns the state message when the state placeholder is still chosen, otherwise the district
     * message when the district placeholder is, and otherwise an empty string; the state check
     * always comes first.
     */
    private String validateUserDetailsSpinnersFields(String selectedStateName, String selectedDistrictName) {
        String message = "";
        if (selectedStateName.equalsIgnoreCase(getString(R.string.select_state))) {
            return getString(R.string.select_state_msg);
        }
        if (selectedDistrictName.equalsIgnoreCase(getString(R.string.select_district))) {
            return getString(R.string.select_district_msg);
        }
        return message;
    }

    private void showLogoutDialog() {
        // The same listener serves both buttons; handleLogoutDialogClick tells them apart by the
        // which argument.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> handleLogoutDialogClick(dialog, which);

        AlertDialog.Builder builder = new AlertDialog.Builder(WAHomeScreenActivity.this);
        // The title includes the app name of the current flavour.
        builder.setTitle(String.format("Logout %s?", flavorsSettingHelper.getAppName()));
        builder.setMessage("All downloaded data will be cleared from this device\nAre you sure you want to logout?").setPositiveButton("YES", dialogClickListener)
                .setNegativeButton("NO", dialogClickListener).show();
    }

    /**
     * Calls o() on the client, logs the attempt and records in googleSignInStatus that the flow
     * has begun.
     */
    private void signIn() {
        mGoogleSignInClient.o();
        Log.e(TAG, "Starting google login");
        googleSignInStatus = true;
    }

    /**
     * A false toSelect shows "Select" with a checked checkbox icon; a true toSelect shows "Delete"
     * with the delete icon.
     */
    @Override
    public void changeSelectionState(boolean toSelect) {
        if (!toSelect) {
            notificationTitleText.setText("Select");
            notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(WAHomeScreenActivity.this, android.R.drawable.checkbox_on_background), null, null, null);
        } else {
            notificationTitleText.setText("Delete");
            notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(WAHomeScreenActivity.this, R.drawable.ic_delete_res_black), null, null, null);
        }
    }

    /**
     * Restores the "Select" label with the unchecked checkbox icon.
     */
    @Override
    public void changeToNormalSelection() {
        notificationTitleText.setText("Select");
        notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(WAHomeScreenActivity.this, android.R.drawable.checkbox_off_background), null, null, null);
    }

    /**
     * Parses a timestamp as the long date form first and falls back to "yyyy-MM-dd HH:mm:ss"; null
     * or empty input gives the current time instead of an error.
     */
    private LocalDateTime stringToDate(String timestampString) {
        String pattern = "EEE MMM dd HH:mm:ss zzz yyyy";
        if (timestampString == null || timestampString.isEmpty()) {
            return LocalDateTime.now();
        }
        // Dropping ".000" removes zero milliseconds so the plain second-precision pattern can
        // match.
        timestampString = timestampString.replace(".000", "");
        // For ISO-style input, the T becomes a space and the trailing Z is turned into a space and
        // trimmed away, leaving the "yyyy-MM-dd HH:mm:ss" shape the fallback expects.
        if (timestampString.contains("Z")) {
            timestampString = timestampString.replace("T", " ").replace("Z", " ").trim();
        }
        try {
            LocalDateTime localDate = LocalDateTime.parse(timestampString, DateTimeFormat.forPattern(pattern));
            return localDate;
        } catch (IllegalArgumentException e) {
            // Falls back to the plain timestamp form when the long date form does not parse
            return LocalDateTime.parse(timestampString, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
        }
    }

    /**
     * Imports server notifications that are not yet stored locally, then stops the notification
     * loader on every path, including JSON errors and "nothing new" replies.
     */
    private void updateNotifications(JSONObject notifications) {
        WSFirebaseMessagingService wsFirebaseMessagingService = new WSFirebaseMessagingService(this);
        // A missing key, or a value containing "NothingNew", skips all processing.
        if (notifications.has("latestNotifications") && !notifications.optString("latestNotifications").contains("NothingNew")) {
            try {
                String userBatches = notifications.optString("userBatches");
                String bookIds = notifications.optString("bookIds");
                // The user's batches and library book ids are saved first and are also passed to
                // every handled message.
                Mellevo.getInstance().getLibraryDb().setUserBatches(userBatches);
                Mellevo.getInstance().getLibraryDb().setUserLibraryBooks(bookIds);
                JSONArray latestNotifications = new JSONArray(notifications.optString("latestNotifications"));
                WonderDataSource wonderDataSource = new WonderDataSource(WAHomeScreenActivity.this, "WonderLibraryUserDB");
                wonderDataSource.openDatabase();
                // The database is opened only long enough to read the stored notification rows and
                // is closed before any new message is handled.
                List<String> notificationsFromDb = wonderDataSource.queryGeneralDataIds("notification_", null, null);
                wonderDataSource.closeDatabase();
                List<String> ids = new ArrayList<>();
                // Each stored row is a JSON string; only its notificationId is kept for the
                // duplicate check.
                for (String notificationsStr : notificationsFromDb) {
                    ids.add(new JSONObject(notificationsStr).optString("notificationId"));
                }
                for (int i = 0; i < latestNotifications.length(); i++) {
                    // A notification is handled only if its id is not already stored and its
                    // status is not "deleted"; so if ids 5 and 6 are stored, only a new 7 that is
                    // not deleted is handled.
                    if (!ids.contains(latestNotifications.getJSONObject(i).optString("notificationId"))) {
                        if (!latestNotifications.getJSONObject(i).optString("status").equalsIgnoreCase("deleted")) {
                            wsFirebaseMessagingService.handleMessage(latestNotifications.getJSONObject(i), bookIds, userBatches, this);
                        }
                    }
                }
                // The latest notification id is saved only after the loop finishes; a JSON error
                // stops processing before this line, so it is not saved in that case.
                Mellevo.getInstance().getLibraryDb().setNotifId(notifications.optString("latestNotificationId"));
                startStopNotificationLoader(false);
            } catch (JSONException e) {
                Log.e(TAG, "Error while getting latest notifications array");
                startStopNotificationLoader(false);
            }
        } else {
            startStopNotificationLoader(false);
        }
    }
}
