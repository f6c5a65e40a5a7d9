/*
 * Walks through the screens of the home drawer under Robolectric. It buys a book and finds it in
 * purchase history, downloads a book and deletes it in manage storage, and changes the language in
 * settings. Finding rows, tapping them and gathering their texts come from StoreTest; pick here
 * chooses an entry from the popup menu shown last. Each test signs in as a different stub user,
 * and tearDown logs out and stops the backend started on port 18093.
 */
package com.mellevo.wonderpublish;

import static com.mellevo.wonderpublish.StoreTest.myCourses;
import static com.mellevo.wonderpublish.StoreTest.row;
import static com.mellevo.wonderpublish.StoreTest.tap;
import static com.mellevo.wonderpublish.StoreTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.ShopBookDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubserver.BackendServer;

/** The screens of the home drawer: purchase history, manage storage and settings. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18093);
        AppHost.startProviders();
    }

    @After
    public void tearDown() {
        WonderPublishApplication.getInstance().updateLoginState(false, "");
        server.stop();
    }

    @Test
    public void purchaseHistoryShowsTheUsersOrders() throws Exception {
        AppHost.signIn("9000000003", "meena123");
        Activity home = AppHost.start();
        // The book is opened from the shop list, and its details screen's onPaymentSuccess is then
        // called with a payment id, as a completed payment would call it.
        Activity details = tap(home, home.findViewById(R.id.shopViewRecyclerView), "General Knowledge Guide");
        ((ShopBookDetailsActivity) details).onPaymentSuccess("pay_test_2");
        AppHost.run(2000);

        Activity history = AppHost.click(home, home.findViewById(R.id.historyTxtLayout));
        // Every text in the history list is collected, and the whole list is the failure message,
        // so a miss shows what was on screen.
        List<String> shown = texts(history.findViewById(R.id.purchaseHistoryRecyclerView));
        assertTrue(shown.toString(), shown.contains("General Knowledge Guide") && shown.contains("\u20B9 299"));
    }

    @Test
    public void manageStorageListsDownloadedBooksWithTheirSizesAndDeletesThem() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        RecyclerView books = (RecyclerView) myCourses(home);
        // The book's row in My Courses opens a popup menu through its details view. Download is
        // picked from that menu and the confirm dialog is accepted.
        AppHost.click(home, row(books, "Basic Science Notes").findViewById(R.id.showdetailsview));
        pick(home, "Download");
        AppHost.click(home, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        AppHost.run(4000);

        Activity storage = AppHost.click(home, home.findViewById(R.id.manageStorageLayout));
        RecyclerView stored = storage.findViewById(R.id.manageStorageRecyclerView);
        assertEquals("Basic Science Notes", ((TextView) stored.getChildAt(0).findViewById(R.id.bookTitleTxt)).getText().toString());
        // The size is checked only for its unit, because the number depends on what was
        // downloaded.
        assertTrue(((TextView) stored.getChildAt(0).findViewById(R.id.bookSizeTxt)).getText().toString().endsWith(" KB"));

        // Menu item 1 is clicked twice. The first click shows a checkbox on each row; the second,
        // after the book is ticked, removes the ticked book.
        shadowOf(storage).clickMenuItem(1);
        // the rows are drawn again with their checkboxes before the user ticks one
        AppHost.run(200);
        AppHost.click(storage, stored.getChildAt(0).findViewById(R.id.bookCheckBox));
        shadowOf(storage).clickMenuItem(1);
        AppHost.run(500);
        // With the only book gone, the adapter is empty and the empty-state text shows.
        assertEquals(0, stored.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, storage.findViewById(R.id.manageStorageEmptyTxt).getVisibility());
    }

    @Test
    public void settingsShowTheLanguageAndStoreAnotherOne() throws Exception {
        AppHost.signIn("9000000002", "ravi123");
        Activity home = AppHost.start();
        Activity settings = AppHost.click(home, home.findViewById(R.id.settingsLayout));
        RecyclerView languages = settings.findViewById(R.id.languageRecyclerView);
        // English starts as the selected language for this user.
        assertTrue(((RadioButton) row(languages, "English").findViewById(R.id.languageselector)).isChecked());

        // Tapping the other language's row must store its code, hi, as the user's language
        // preference.
        tap(settings, languages, "\u0939\u093f\u0928\u094d\u0926\u0940");
        assertEquals("hi", PublishSharedPrefs.getInstance(settings).getUserLangPref());
    }

    /** Picks the entry of the menu that popped up last, as a finger does. */
    private static void pick(Activity activity, String text) throws Exception {
        // The menu's content is either the ListView itself or a group whose first child is that
        // ListView.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        // Only laid-out children are searched, so the entry must be on screen. performItemClick
        // goes through the list's item listener with the row's position and id, as a finger would.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                AppHost.run(1000);
                return;
            }
        }
        // Getting here means no visible row carried the text; the error lists what the menu did
        // show.
        throw new AssertionError("no entry " + text + " in " + texts(list));
    }
}
