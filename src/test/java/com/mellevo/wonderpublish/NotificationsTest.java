/*
 * Tests, under Robolectric, how WSFirebaseMessagingService handles pushed data messages and how
 * the notification list and the home tab show stored notifications. push() turns key and value
 * pairs into a Bundle and hands it, as a RemoteMessage, to a service created once per test. The
 * results are then read from the shadow NotificationManager through shown() and shownTitles(), and
 * from the "notification_" rows of the user database through storedTitles(), storedNotifications()
 * and unread(). Broadcasts are observed through listen() and receivers(). setUp clears stored
 * notifications and resets the stored notification id, and tearDown clears the access token and
 * stops the server.
 */
package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.models.NotificationModel;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.NotificationActivityWA;
import com.mellevo.wonderpublish.Views.Activity.NotificationDetailsActivity;
import com.mellevo.wonderpublish.Views.PrefManager;
import com.mellevo.wonderpublish.services.WSFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

/** Push messages and the notification list (jobs H1 and H2). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private BackendServer server;
    private Context app;
    private WSFirebaseMessagingService service;
    /**
     * Starts at the current time and is raised by one before each push, so every message has a
     * distinct, increasing google.sent_time.
     */
    private long sentTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        // Same port as the notes tests use.
        server = BackendServer.start(18093);
        AppHost.startProviders();
        app = RuntimeEnvironment.getApplication();
        // As on a device that has fetched and stored no notification yet (the tests of a run share
        // the app's database and preferences).
        PublishSharedPrefs.getInstance(app).setNotifId("0");
        WonderDataSource db = new WonderDataSource(app, "WonderLibraryUserDB");
        db.openDatabase();
        // Deletes the stored notification rows, so title checks see only what this test fetched or
        // pushed.
        db.deleteGeneralDataMatching("notification_", "", "", "notificationId", "");
        // Built and created once here, then reused by push() and by the token test.
        service = Robolectric.buildService(WSFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        WonderPublishApplication.getInstance().getPreferences().clearAccessToken();
        server.stop();
    }

    @Test
    public void pushMessageIsShownStoredAndOpensItsDetails() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // The link value is the literal string "null".
        push("title", "Exam: new dates", "body", "Closed Monday, open Tuesday", "id", "77", "notificationId", "77", "link", "null");

        // shown() fails the test if no notification with this title was posted.
        Notification shown = shown("Exam: new dates");
        assertTrue(storedTitles().contains("Exam: new dates"));

        // Starts the intent saved in the tap's PendingIntent, to follow where a tap leads.
        Activity opened = AppHost.follow(shadowOf(shown.contentIntent).getSavedIntent());
        assertTrue(opened instanceof NotificationDetailsActivity);
        assertEquals("Closed Monday, open Tuesday", ((TextView) opened.findViewById(R.id.notificationDetailBody)).getText().toString());
    }

    @Test
    public void aTapCarriesTheAppsOwnLinkOnly() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // A link on the app's own host is kept as the tap intent's data, and no comingFrom extra
        // is set.
        push("title", "Mock test", "body", "Open it", "id", "78", "notificationId", "78", "link", "https://mellevo.page.link/mock");
        Intent tap = shadowOf(shown("Mock test").contentIntent).getSavedIntent();
        assertEquals("https://mellevo.page.link/mock", tap.getDataString());
        assertNull(tap.getStringExtra("comingFrom"));

        // A link on any other host is dropped; the tap instead carries comingFrom set to
        // Notification.
        push("title", "Elsewhere", "body", "Not ours", "id", "79", "notificationId", "79", "link", "https://elsewhere.example/page");
        tap = shadowOf(shown("Elsewhere").contentIntent).getSavedIntent();
        assertNull(tap.getData());
        assertEquals("Notification", tap.getStringExtra("comingFrom"));
    }

    @Test
    public void eachNotificationSwipedAwayReportsItsOwnId() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // the start fetches the user's notifications and shows each
        AppHost.start();
        // Receivers are registered after the start, so only dismissals sent from here on are
        // recorded.
        List<Intent> heard = listen("notificationDismiss");

        for (String title : List.of("Welcome", "New quiz", "Batch B1")) {
            // Sending each delete intent in turn, the expected ids 1, 2 and 3 show that each
            // PendingIntent holds its own notification's id and not the last one posted.
            shown(title).deleteIntent.send();
        }
        // Lets the broadcasts be delivered.
        AppHost.run(200);
        assertEquals(List.of("1", "2", "3"), List.of(heard.get(0).getStringExtra("notificationId"),
                heard.get(1).getStringExtra("notificationId"), heard.get(2).getStringExtra("notificationId")));
    }

    @Test
    public void typedMessagesDoWhatTheirTypeSays() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // All three actions feed one list, in the order they arrive.
        List<Intent> heard = listen("notificationDelete", "notificationReceiver", "CHAT_MESSAGE");
        List<Intent> heardLocally = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver(heardLocally), new IntentFilter("syllabusListChanged"));

        // Posts notification 80 so that the delete message that follows has a stored row to
        // remove.
        push("title", "To be withdrawn", "body", "Soon gone", "id", "80", "notificationId", "80", "link", "null");
        push("messageType", "delete", "id", "80");
        push("messageType", "readingMaterialUpdated", "bookId", "11", "chapterId", "101");
        push("messageType", "resourceUpdated", "resType", "quiz", "resId", "8005");
        // Sent through LocalBroadcastManager, so it is caught by the local receiver registered
        // above and not by listen().
        push("messageType", "syllabusListChanged");
        push("messageType", "new_message", "messageId", "m1", "sender", "Teacher", "message", "Hello", "resId", "5102");
        AppHost.run(1000);

        assertFalse(storedTitles().contains("To be withdrawn"));
        assertTrue(actions(heard).contains("notificationDelete"));
        WonderDataSource db = new WonderDataSource(app, "WonderLibraryUserDB");
        db.openDatabase();
        // A reading material update is recorded in a row whose key starts with
        // dataUpdated_Library_.
        assertTrue(db.queryGeneralDataIds("dataUpdated_Library_", "", "").toString().contains("readingMaterialUpdated"));
        // A resource update is stored under dataUpdated_IndependentRes_ followed by type and id,
        // here quiz and 8005, with isSeen false.
        assertFalse(new JSONObject(db.getGeneralData("dataUpdated_IndependentRes_quiz8005")).getBoolean("isSeen"));
        assertTrue(heard.stream().anyMatch(i -> "quiz".equals(i.getStringExtra("resType"))));
        // The syllabus change is broadcast locally exactly once.
        assertEquals(1, heardLocally.size());
        Intent chat = heard.stream().filter(i -> "CHAT_MESSAGE".equals(i.getAction())).findFirst().get();
        // The chat broadcast carries the message as a NotificationModel parcelable.
        NotificationModel message = chat.getParcelableExtra("addMessage");
        assertEquals("Hello", message.getMessage());
        assertEquals("Teacher", message.getSender());
    }

    @Test
    public void messagesReachOnlyTheUsersTheyName() throws Exception {
        ProfileTest.signInWithDetails("9000000001", "asha123");
        // The home screen fetches the stand-in's notifications: all, single user, batch and book.
        AppHost.start();
        List<String> titles = shownTitles();
        assertTrue(titles.containsAll(List.of("Welcome", "Hello Asha", "Batch B1", "New quiz")));
        assertFalse(titles.contains("Hello Meena") || titles.contains("Batch B2") || titles.contains("Guide update"));

        // Pushed messages for a book or batch show when the user has it.
        push("title", "Book eleven", "body", "b", "id", "81", "notificationId", "81", "link", "null", "bookId", "11");
        push("title", "Book twelve", "body", "b", "id", "82", "notificationId", "82", "link", "null", "bookId", "12");
        push("title", "Batch one", "body", "b", "id", "83", "notificationId", "83", "link", "null", "batchId", "B1");
        push("title", "Batch two", "body", "b", "id", "84", "notificationId", "84", "link", "null", "batchId", "B2");
        titles = shownTitles();
        assertTrue(titles.containsAll(List.of("Book eleven", "Batch one")));
        assertFalse(titles.contains("Book twelve") || titles.contains("Batch two"));

        // A listed message for a book or batch whose id is only part of one of the user's is not theirs.
        String books = String.join(",", PublishSharedPrefs.getInstance(app).getUserLibraryBooks());
        String batches = String.join(",", PublishSharedPrefs.getInstance(app).getUserBatches());
        // Calls handleMessage directly on a new service. sendTo '1' is only part of book 11 and
        // 'B' only part of batch B1, so neither may match. The JSON uses unquoted keys and single
        // quotes, which org.json accepts.
        new WSFirebaseMessagingService(app).handleMessage(new JSONObject("{notificationId: '86', messageType: 'book', sendTo: '1', title: 'Book one', link: ''}"), books, batches, app);
        new WSFirebaseMessagingService(app).handleMessage(new JSONObject("{notificationId: '87', messageType: 'batch', sendTo: 'B', title: 'Batch B', link: ''}"), books, batches, app);
        assertFalse(shownTitles().contains("Book one") || shownTitles().contains("Batch B"));
    }

    @Test
    public void aNewTokenRegistersTheDevice() throws Exception {
        AppHost.signIn("9000000002", "ravi123");
        // Clears the registration flag, so only the new-token handling can set it again.
        PublishSharedPrefs.getInstance(app).setDeviceRegistration(false);
        service.onNewToken("device-token-1");
        // Gives the registration request time to finish.
        AppHost.run(2000);
        assertEquals("device-token-1", new PrefManager(app).getDeviceID());
        assertTrue(PublishSharedPrefs.getInstance(app).isDeviceRegistration());
    }

    @Test
    public void listMergesTheStandInsWithStoredOnesMarksThemReadAndDeletes() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        // Pushed after home opens but before the list does, so it is the newest and is expected
        // first.
        push("title", "Exam dates", "body", "Dates are out", "id", "85", "notificationId", "85", "link", "null");
        Activity list = AppHost.click(home, home.findViewById(R.id.button_notification));
        assertTrue(list instanceof NotificationActivityWA);

        RecyclerView rows = list.findViewById(R.id.notificationRecyclerView);
        // the rows shown at opening are unread (bold); the user scrolls down through the rest
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Only rows attached at opening are checked; the others have no views yet.
            assertEquals(Typeface.BOLD, ((TextView) rows.getChildAt(i).findViewById(R.id.notificationTitleText)).getTypeface().getStyle());
        }
        List<String> titles = new ArrayList<>();
        // Scrolls to each adapter position in turn, because a holder for a position off screen is
        // null.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            AppHost.run(200);
            titles.add(((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.notificationTitleText)).getText().toString());
        }
        // Scrolling back puts position 0 at child 0, which swipeAway and tap address by child
        // index.
        rows.scrollToPosition(0);
        AppHost.run(200);
        assertEquals("Exam dates", titles.get(0));
        assertTrue(titles.containsAll(List.of("Welcome", "New quiz", "Batch B1")));
        // Opening the list marked every notification read.
        assertFalse(storedNotifications().contains("\"isRead\":\"true\""));

        // A leftward swipe on the first row deletes Exam dates from the store and from the list.
        swipeAway(rows, 0);
        assertFalse(storedTitles().contains("Exam dates"));
        assertEquals(titles.size() - 1, rows.getAdapter().getItemCount());

        // After the swipe, row 0 holds what was the second title.
        tap(rows, 0);
        // The started intent is only recorded, not launched, so its extra can be read directly.
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(NotificationDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(titles.get(1), ((NotificationModel) details.getParcelableExtra("notification")).getTitle());
    }

    @Test
    public void aFailedRefreshOfTheListHidesItsLoaderAndTheClosedListListensNoMore() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        // The click records the list's start intent; the activity is then built by hand through a
        // controller, so the test can destroy it and count receivers afterwards.
        home.findViewById(R.id.button_notification).performClick();
        int before = receivers("notificationDismiss");
        ActivityController<NotificationActivityWA> list = Robolectric.buildActivity(NotificationActivityWA.class,
                shadowOf(home).getNextStartedActivity()).setup().visible();
        AppHost.run(3000);
        // The open list registers exactly one notificationDismiss receiver.
        assertEquals(before + 1, receivers("notificationDismiss"));

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A null active network makes the device look offline; the finally block restores it so
        // later steps and tests have a network again.
        shadowOf(manager).setActiveNetworkInfo(null);
        try {
            // Clicking the title asks for a refresh; with no network it must fail and leave the
            // latest dialog, its loader, hidden.
            list.get().findViewById(R.id.notifTitleText).performClick();
            AppHost.run(2000);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            shadowOf(manager).setActiveNetworkInfo(network);
        }

        list.pause().stop().destroy();
        // Destroying the list must remove its receiver again.
        assertEquals(before, receivers("notificationDismiss"));
    }

    @Test
    public void homeNotificationTabListsWhatIsStoredAndMarksThemRead() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        TabLayout.Tab tab = notificationTab(home);
        TextView badge = tab.getCustomView().findViewById(R.id.tabBadgeTxt);
        RecyclerView rows = home.findViewById(R.id.notificationRecyclerView);

        // after the start's fetch has stored the user's notifications
        assertTrue(storedTitles().containsAll(List.of("Welcome", "New quiz", "Batch B1")));
        // The tab's list shows every stored notification.
        assertEquals(storedTitles().size(), rows.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge shows the count that unread() computes from the store.
        assertEquals(String.valueOf(unread()), badge.getText().toString());

        // after a push that arrives while home is open
        push("title", "Exam dates", "body", "Dates are out", "id", "88", "notificationId", "88", "link", "null");
        assertEquals(storedTitles().size(), rows.getAdapter().getItemCount());
        assertEquals(String.valueOf(unread()), badge.getText().toString());

        // Selecting the tab hides the badge, marks every notification read and shows the newest
        // push at the top.
        tab.select();
        AppHost.run(1000);
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals("Exam dates", ((TextView) rows.getChildAt(0).findViewById(R.id.notificationTitleText)).getText().toString());
        assertEquals(0, unread());
    }

    @Test
    public void theNotificationTabsBadgeCountsEachPushOnceAndAResourceUpdateMarksItsTile() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        TextView badge = notificationTab(home).getCustomView().findViewById(R.id.tabBadgeTxt);
        push("title", "First", "body", "b", "id", "86", "notificationId", "86", "link", "null");
        // The badge's value after the first push is taken as the baseline, since the start's fetch
        // may already have counted some.
        int shown = Integer.parseInt(badge.getText().toString());
        push("title", "Second", "body", "b", "id", "87", "notificationId", "87", "link", "null");
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The second push must add exactly one.
        assertEquals(shown + 1, Integer.parseInt(badge.getText().toString()));
        // a resource update marks its tile on the home page and is no notification
        push("messageType", "resourceUpdated", "resType", "quiz", "resId", "8005");
        assertEquals(View.VISIBLE, home.findViewById(R.id.quizCounter).getVisibility());
        // The resource update leaves the badge unchanged.
        assertEquals(shown + 1, Integer.parseInt(badge.getText().toString()));
    }

    /**
     * Finds the tab by its tag "notification" and fails the test if there is none.
     */
    private static TabLayout.Tab notificationTab(Activity home) {
        TabLayout tabs = home.findViewById(R.id.bottom_navigation_tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("notification".equals(tabs.getTabAt(i).getTag())) return tabs.getTabAt(i);
        }
        throw new AssertionError("no Notification tab");
    }

    /** The stored notifications not yet read (the store marks them "isRead":"true"). */
    private int unread() throws Exception {
        int unread = 0;
        WonderDataSource db = new WonderDataSource(app, "WonderLibraryUserDB");
        db.openDatabase();
        // Reads every notification_ row; a row without an isRead field gives "" from optString and
        // is not counted.
        for (String stored : db.queryGeneralDataIds("notification_", null, null)) {
            if ("true".equals(new JSONObject(stored).optString("isRead"))) unread++;
        }
        return unread;
    }

    /** Hands a data message to the service as the host delivers it. */
    private void push(String... keysAndValues) throws Exception {
        Bundle message = new Bundle();
        message.putString("from", "/topics/Topic_All_User");
        // Pre-increment gives each message a fresh sent time.
        message.putLong("google.sent_time", ++sentTime);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(message));
        AppHost.run(200);
    }

    /** The shown notification with the title (the manager keeps them in no order). */
    private Notification shown(String title) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        throw new AssertionError("not shown: " + title);
    }

    /**
     * Titles of all posted notifications, with a missing title given as "null".
     */
    private List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    /**
     * Returns the rows' JSON as one string, so callers can check for a substring such as
     * "isRead":"true".
     */
    private String storedNotifications() {
        WonderDataSource db = new WonderDataSource(app, "WonderLibraryUserDB");
        db.openDatabase();
        return db.queryGeneralDataIds("notification_", null, null).toString();
    }

    private List<String> storedTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        WonderDataSource db = new WonderDataSource(app, "WonderLibraryUserDB");
        db.openDatabase();
        for (String stored : db.queryGeneralDataIds("notification_", null, null)) {
            titles.add(new JSONObject(stored).optString("title"));
        }
        return titles;
    }

    /**
     * Registers one receiver per action on the application, all adding to the same returned list.
     */
    private List<Intent> listen(String... actions) {
        List<Intent> heard = new ArrayList<>();
        for (String action : actions) {
            app.registerReceiver(receiver(heard), new IntentFilter(action));
        }
        return heard;
    }

    /**
     * Counts the receivers registered with the application whose filter includes the action.
     */
    private static int receivers(String action) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) count++;
        }
        return count;
    }

    private static BroadcastReceiver receiver(List<Intent> heard) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        intents.forEach(i -> actions.add(i.getAction()));
        return actions;
    }

    /**
     * Presses at x 300 in the row's middle, then moves ten times, 28 px left every 10 ms, to reach
     * x 20 at 100 ms. It lifts at x 20 at 120 ms, a 280 px leftward drag, then waits for the list
     * to finish animating.
     */
    private static void swipeAway(RecyclerView list, int position) throws Exception {
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 300, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 28, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 120, MotionEvent.ACTION_UP, 20, y, 0));
        AppHost.run(2000);
    }

    /**
     * Addresses the row by child index, not adapter position, so it only reaches rows attached to
     * the list.
     */
    static void tap(RecyclerView list, int position) throws Exception {
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Gives the click time to start its activity before the caller checks.
        AppHost.run(1000);
    }
}
