/*
 * Shows the notifications screen and brings the stored notifications up to date. Every onResume,
 * and every tap on the refresh control, first reloads the user's library. Only when that succeeds
 * are notifications fetched, and the response's latest id is compared with the one kept in shared
 * preferences. When it is newer, entries whose ids are not yet in the local database go one by one
 * to the messaging service, and the new latest id is saved. isLibraryLoading keeps these chains
 * from overlapping, and a broadcast receiver refreshes the fragment whenever a notification
 * arrives.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.BooksManager;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.BookResultListener;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.services.NotificationService;
import com.google.android.material.tabs.TabLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.DeepLinkLoader;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.Adapters.CustomFragmentAdapter;
import com.mellevo.wonderpublish.Views.Fragment.NotificationFragment;
import com.mellevo.wonderpublish.Views.PrefManager;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.services.WSFirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivityWA extends BaseActivity implements NotificationFragment.OnFragmentInteraction {
    private NotificationFragment mNotificationFragment;
    private Context mContext;
    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver notificationDismissReceiver;
    private TextView notiRefreshBtn;
    private DeepLinkLoader deepLinkLoader;
    private List<WonderBook> mLibraryBookList;
    private static final String TAG = NotificationActivityWA.class.getName();
    /**
     * True from the start of a library request until either callback runs. While it is set,
     * further calls to getLibraryContent return at once.
     */
    private boolean isLibraryLoading;

    private void init() {
        mLibraryBookList = new ArrayList<>();
    }

    private void refreshNotificationBadge() {
        mNotificationFragment.onReceiveNotification();
    }

    private void notificationDismissed() {
    }

    private void setupReceivers() {
        // Listens for a custom action string and makes the fragment reload on each
        // new-notification broadcast.
        notificationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                refreshNotificationBadge();
            }
        };
        registerReceiver(notificationReceiver, new IntentFilter("notificationReceiver"));

        notificationDismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notificationDismissed();
            }
        };
        registerReceiver(notificationDismissReceiver, new IntentFilter("notificationDismiss"));
    }

    private void setupToolbar(){
        Toolbar toolbar = findViewById(R.id.notitoolbar);
        // The navigation icon, back handling and refresh control are wired only when this call
        // installs the toolbar as the action bar.
        if(getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("Notifications");
                toolbar.setNavigationIcon(com.razorpay.R.drawable.abc_ic_ab_back_material);
                toolbar.setNavigationOnClickListener(view -> onBackPressed());
                notiRefreshBtn = findViewById(R.id.notifTitleText);
                // Refresh shows the spinner before starting the library-then-notifications chain;
                // the library failure and the notification-fetch callbacks hide it again.
                notiRefreshBtn.setOnClickListener(view -> {
                    startStopNotificationLoader(true);
                    refreshNotificationsList();
                });
            }
        }
    }

    private void setupViewPager(){
        CustomViewPager wsViewPager = findViewById(R.id.notiViewPager);
        // With paging off, the single notification fragment is the only page.
        wsViewPager.setPagingEnabled(false);
        mNotificationFragment = new NotificationFragment();
        CustomFragmentAdapter mAdapter = new CustomFragmentAdapter(getSupportFragmentManager());
        mAdapter.addFragment(mNotificationFragment, "Notification");
        wsViewPager.setAdapter(mAdapter);
        // Opening this screen marks notifications as read and asks the messaging service to clear
        // its notifications. The pager adds the fragment at its first layout, so the marking is
        // posted to run after it.
        wsViewPager.post(mNotificationFragment::markAsReadNotification);
        new WSFirebaseMessagingService(this).clearNotifications(this);
    }

    public void getLibraryContent (final String title, final boolean isSwipeRefresh){
        if(isLibraryLoading){
            return;
        }
        BooksManager libraryBookRequest = new BooksManager();
        // The flag is set before the request starts, so a second call made while this one is in
        // flight is dropped.
        isLibraryLoading = true;
        libraryBookRequest.getLibraryBooks(isSwipeRefresh, new BookResultListener() {
            @Override
            public void onWSBookResultFailed(String response, int statusCode) {
                isLibraryLoading = false;
                startStopNotificationLoader(false);
            }

            @Override
            public void onWSBookResultSuccess(List<WonderBook> bookResults, List<String> HLsResult, int statusCode) {
                BookListResult bookListResult = new BookListResult(bookResults);
                // The fetched books are stored in the application's primary slot as a
                // BookListResult, and kept in mLibraryBookList, before notifications are fetched.
                WonderPublishApplication.getInstance().setModelForSlot(bookListResult, WonderPublishApplication.primarySlot);
                isLibraryLoading = false;
                mLibraryBookList = bookResults;
                // Notifications are fetched only once the fragment exists, which setupViewPager
                // guarantees after onCreate.
                if(mNotificationFragment != null){
                    getNotifications();
                }
            }
        });
    }

    private void getNotifications() {
        NotificationService.getNotifications(new ResultListener() {
            @Override
            public void onWSResultFailed(String response, int statusCode) {
                // A failed notification request only hides the spinner, and nothing is stored.
                startStopNotificationLoader(false);
            }

            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                checkNewNotifications(response);
            }
        });
    }

    private void checkNewNotifications(JSONObject response) {
        // A stored id of 0 means no latest id has been saved yet, so the response is always
        // processed. Otherwise, with a stored id of 40, a response id of 42 triggers an update. A
        // response id of 40, or a missing one read as 0, just hides the spinner.
        if(Mellevo.getInstance().getLibraryDb().getNotifId() != 0){
            try{
                if(response.optInt("latestNotificationId") > Mellevo.getInstance().getLibraryDb().getNotifId()){
                    updateNotifications(response);
                }else {
                    startStopNotificationLoader(false);
                }
            }catch (Exception ex){
                Log.e(TAG, "Exception", ex);
                startStopNotificationLoader(false);
            }
        }else {
            try{
                updateNotifications(response);
            }catch (Exception ex){
                startStopNotificationLoader(false);
            }
        }
    }

    private void updateNotifications(JSONObject response) {
        WSFirebaseMessagingService newMessage = new WSFirebaseMessagingService(this);
        // A missing latestNotifications field, or one containing the NothingNew marker, skips all
        // storing and just hides the spinner.
        if(response.has("latestNotifications") && !response.optString("latestNotifications").contains("NothingNew")) {
            try {

                String userBatches = response.optString("userBatches");
                String bookIds = response.optString("bookIds");
                // userBatches and bookIds are saved before the array is parsed, so they are kept
                // even if parsing later fails. They are also passed with each new notification to
                // the messaging service.
                Mellevo.getInstance().getLibraryDb().setUserBatches(userBatches);
                Mellevo.getInstance().getLibraryDb().setUserLibraryBooks(bookIds);
                JSONArray latestNotifications = new JSONArray(response.optString("latestNotifications"));
                WonderDataSource mDatabaseWonder = new WonderDataSource(this, "WonderLibraryUserDB");
                // The database is open only for the id query and closed right after. Each returned
                // row is JSON text whose notificationId is collected for the duplicate check.
                mDatabaseWonder.openDatabase();
                List<String> existingNotIds = mDatabaseWonder.queryGeneralDataIds("notification_", null, null);
                mDatabaseWonder.closeDatabase();
                List<String> alreadyPresentIds = new ArrayList<>();
                for (String temp : existingNotIds) {
                    JSONObject tempNotObject = new JSONObject(temp);
                    alreadyPresentIds.add(tempNotObject.optString("notificationId"));
                }
                // only notifications not stored yet are handed to the messaging service
                for (int i = 0; i < latestNotifications.length(); i++) {
                    if (!alreadyPresentIds.contains(latestNotifications.getJSONObject(i).optString("notificationId"))) {
                        newMessage.handleMessage(latestNotifications.getJSONObject(i), bookIds, userBatches, NotificationActivityWA.this);
                    }
                }
                // The latest id is saved only after every new entry has been handled. A JSON error
                // earlier leaves the old id in place, so the next check processes the response
                // again.
                Mellevo.getInstance().getLibraryDb().setNotifId(response.optString("latestNotificationId"));
                startStopNotificationLoader(false);
            } catch (JSONException e) {
                Log.e(TAG, "Error while getting latest notifications array");
                startStopNotificationLoader(false);
            }
        }else {
            startStopNotificationLoader(false);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_notification_wa;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager prefManager = new PrefManager(this);
        // The notification-app-closed value is reset to 0 every time this screen is created.
        prefManager.setNotificationAppClosed(0);
        this.mContext = this;
        init();
        setupToolbar();
        // setupViewPager runs before setupReceivers, so mNotificationFragment exists before any
        // broadcast can reach refreshNotificationBadge.
        setupViewPager();
        setupReceivers();

        final TabLayout bottom_tabLayout = (TabLayout) findViewById(R.id.bottom_navigation_tabLayout);
        new BottomNavigation(mContext, this, bottom_tabLayout);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(notificationReceiver);
        unregisterReceiver(notificationDismissReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen starts the library-then-notifications chain without the
        // refresh flag. The guard in getLibraryContent drops the call if a load is still running.
        getLibraryContent("", false);
    }

    @Override
    public void refreshNotificationsList() {
        // The refresh control uses the same chain with the refresh flag set.
        getLibraryContent("refreshNotification", true);
    }

    @Override
    public void updateBadge(int number) {

    }

    @Override
    public void clearNotificationBadgeCount() {

    }

    /**
     * The loader is created lazily in both branches, so a hide that comes before any show still
     * works.
     */
    public void startStopNotificationLoader(boolean show) {
        if (show) {
            if (deepLinkLoader == null) {
                deepLinkLoader = new DeepLinkLoader(this);
            }
            deepLinkLoader.showLoader("notification");
        } else {
            if (deepLinkLoader == null) {
                deepLinkLoader = new DeepLinkLoader(this);
            }
            deepLinkLoader.hideLoader();
        }
    }
}
