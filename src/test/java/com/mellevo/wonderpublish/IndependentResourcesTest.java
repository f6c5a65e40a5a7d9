/*
 * Robolectric tests that drive the home screen's tiles for resources outside the books against a
 * local BackendServer and check which screen each item opens. Each test starts the server and the
 * app's providers in setUp, signs in, and walks the screens through AppHost helpers. tearDown
 * signs out and stops the server, so no test can lean on marks left by another. Current-affairs
 * items are flagged as updated by handing push messages to the messaging service (markUpdated),
 * and their seen flag is read back from the app's general-data table (generalData). tap sends a
 * raw touch to list rows whose clicks come from motion events rather than click listeners.
 */
package com.mellevo.wonderpublish;

import static com.mellevo.wonderpublish.AppHost.find;
import static com.mellevo.wonderpublish.AppHost.clickable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.database.WonderDataSource;
import com.google.firebase.messaging.RemoteMessage;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.ResourceKeys;
import com.mellevo.wonderpublish.Views.Activity.CurrentAffairsActivityWA;
import com.mellevo.wonderpublish.Views.Activity.CustomMediaPlayer;
import com.mellevo.wonderpublish.Views.Activity.ReadChapterActivity;
import com.mellevo.wonderpublish.Views.Activity.WAPreviousPapersActvity;
import com.mellevo.wonderpublish.Views.Activity.WebLinkResourceWebView;
import com.mellevo.wonderpublish.services.WSFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

/** The home tiles of resources outside the books: current affairs, job alerts, study notes, the noticeboard. */
@RunWith(RobolectricTestRunner.class)
public class IndependentResourcesTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Every test class here starts the server on port 18093, and MiscScreensTest.get builds
        // its URLs on that port, so these numbers must change together.
        server = BackendServer.start(18093);
        AppHost.startProviders();
        // as on a device, an activity the manifest does not declare cannot be started
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @After
    public void tearDown() {
        // signs out, which clears the resources marked opened for the next test
        WonderPublishApplication.getInstance().updateLoginState(false, "");
        server.stop();
    }

    @Test
    public void currentAffairsMonthDayItemsOpenByTypeAndKeepTheSeenMark() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // Three items are flagged before home opens, so the day lists are built with them updated;
        // each flag is checked later as seen once its item is opened.
        markUpdated("8007");
        markUpdated("8002");
        markUpdated("8001");
        Activity home = AppHost.start();
        Activity months = AppHost.click(home, home.findViewById(R.id.current_affairs_layout_wa));
        find(months, "February 2024");
        // The month and then the day are picked on the screen that AppHost.click returns, and the
        // same activity keeps showing the day's items, so the result of the day click is not kept.
        Activity days = AppHost.click(months, clickable(find(months, "March 2024")));
        AppHost.click(days, clickable(find(days, "05 March 2024")));

        // the video goes to the player (which is left unstarted: the stand-in has no stream for it)
        find(days, "Monsoon update").performClick();
        AppHost.run(500);
        assertEquals(CustomMediaPlayer.class.getName(), shadowOf(days).getNextStartedActivity().getComponent().getClassName());
        // The seen flag is stored as JSON under the key prefix plus the resource id, here 8002 for
        // the video.
        assertTrue(generalData("dataUpdated_IndependentRes_currentaffairs8002").contains("\"isSeen\":true"));
        Activity reader = AppHost.click(days, find(days, "Economic survey"));
        assertTrue(reader instanceof ReadChapterActivity);
        // Item 8007 was flagged at the start, so the reader receives the updated extra set to
        // true.
        assertTrue(reader.getIntent().getBooleanExtra("updated", false));
        assertTrue(generalData("dataUpdated_IndependentRes_currentaffairs8007").contains("\"isSeen\":true"));

        // the web link of an earlier month
        days.onBackPressed();
        AppHost.run(500);
        AppHost.click(days, clickable(find(days, "February 2024")));
        AppHost.click(days, clickable(find(days, "01 February 2024")));
        assertTrue(AppHost.click(days, find(days, "Budget highlights")) instanceof WebLinkResourceWebView);
        assertTrue(generalData("dataUpdated_IndependentRes_currentaffairs8001").contains("\"isSeen\":true"));
    }

    @Test
    public void olderCurrentAffairsListMarksTheUpdatedItemUntilOpened() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        markUpdated("8001");
        Activity list = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), CurrentAffairsActivityWA.class));
        // The row is the title's direct parent, and its NEW label is looked up inside that row.
        View row = (View) find(list, "Budget highlights").getParent();
        TextView label = row.findViewById(R.id.resLabelTxt);
        assertEquals("NEW", label.getText().toString());
        // Only 8001 is flagged in this test, so the other item's label stays hidden.
        assertEquals(View.GONE, ((View) find(list, "Monsoon update").getParent()).findViewById(R.id.resLabelTxt).getVisibility());

        // A plain click would not reach this list's handler, which reads the touch stream, so the
        // row is tapped with motion events.
        Activity reader = tap(list, row);
        assertTrue(reader instanceof ReadChapterActivity);
        assertEquals("8001", reader.getIntent().getStringExtra(ResourceKeys.RESOURCE_ID));
        // The same label view is checked again after the reader opens, which shows that the row
        // dropped its mark once it was opened.
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    public void jobAlertsTenAPageOpenByType() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        Activity alerts = AppHost.click(home, home.findViewById(R.id.job_alert_layout_wa));
        RecyclerView list = alerts.findViewById(R.id.jobAlertRecyclerViewWA);
        // The first page holds ten alerts.
        assertEquals(10, list.getAdapter().getItemCount());
        // Scrolling far past the end asks for the next page; after the wait the count is eleven,
        // so that page holds one alert.
        list.scrollBy(0, 10000);
        AppHost.run(2000);
        assertEquals(11, list.getAdapter().getItemCount());

        // The list goes back to the top so that the first rows are laid out again and the alert's
        // title can be found.
        list.scrollToPosition(0);
        AppHost.run(500);
        AppHost.click(alerts, clickable(find(alerts, "Clerk posts open")));
        // Clicking the alert shows its details in the same screen; the description view then opens
        // the web page, whose URL arrives in the resourceUrl_View extra.
        Activity page = AppHost.click(alerts, alerts.findViewById(R.id.textPdfDesc));
        assertTrue(page instanceof WebLinkResourceWebView);
        assertEquals("http://localhost/web/clerk.html", page.getIntent().getStringExtra("resourceUrl_View"));
    }

    @Test
    public void studyNotesListOpensANoteToRead() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        Activity notes = AppHost.click(home, home.findViewById(R.id.notes_layout_wa));
        Activity reader = tap(notes, find(notes, "Polity notes"));
        assertTrue(reader instanceof ReadChapterActivity);
        assertEquals("8004", reader.getIntent().getStringExtra(ResourceKeys.RESOURCE_ID));
    }

    @Test
    public void noticeboardAndPreviousPapersOpen() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        Activity board = AppHost.click(home, home.findViewById(R.id.notice_layout_wa));
        find(board, "Notice Board");
        // The previous papers screen is started straight from an intent, not through a home tile.
        Activity papers = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), WAPreviousPapersActvity.class));
        find(papers, "Previous Papers");
    }

    /** The server marks a current-affairs item updated, by push. */
    private static void markUpdated(String resId) {
        // setupService creates the service through its lifecycle; the data fields give the message
        // type, the resource type and the id of the item to flag.
        Robolectric.setupService(WSFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("messageType", "resourceUpdated").addData("resType", "currentaffairs").addData("resId", resId).build());
    }

    /**
     * Opens its own connection to the user database for each read, and closes it before returning.
     */
    private static String generalData(String id) {
        WonderDataSource data = new WonderDataSource(RuntimeEnvironment.getApplication(), "WonderLibraryUserDB");
        data.openDatabase();
        // String.valueOf turns a missing entry into "null", so a contains check on it fails
        // instead of throwing.
        String value = String.valueOf(data.getGeneralData(id));
        data.closeDatabase();
        return value;
    }

    /** Taps the row of a list that takes its clicks from the touch stream, and follows what it starts. */
    private static Activity tap(Activity activity, View view) throws Exception {
        // Climbs from the given view to the list's direct child; the view must sit inside a
        // RecyclerView, or the climb ends in an exception.
        View row = view;
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        RecyclerView list = (RecyclerView) row.getParent();
        // The row's left and top are relative to the list, so the centre is in the list's own
        // coordinates; a row at top 120 with height 80 is touched at y 160.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point, sharing one down time, make a short tap
        // rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.run(2000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // If the tap started nothing, the same activity is returned.
        return next == null ? activity : AppHost.follow(next);
    }
}
