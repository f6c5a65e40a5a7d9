/*
 * Tests of the library on the home's My Courses page, run against a local BackendServer with list
 * helpers shared from StoreTest. They sort the books, open them from the library and from the
 * last-read row, add a book with an access code, delete one through its popup menu, and show the
 * prompt a signed-out user sees. titles reads every adapter item, including rows scrolled out of
 * view, by binding a fresh view holder for each position. popupList and pick work on the latest
 * popup window, and snackbarText reads the snackbar from the decor view; LiveClassesTest and
 * others reuse these static helpers.
 */
package com.mellevo.wonderpublish;

import static com.mellevo.wonderpublish.StoreTest.myCourses;
import static com.mellevo.wonderpublish.StoreTest.tap;
import static com.mellevo.wonderpublish.StoreTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.listeners.ResultListener;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.BookContentActivity;
import com.mellevo.wonderpublish.Views.Activity.ChaptersListActivity;
import com.mellevo.wonderpublish.Views.PrefManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** My library: the user's books on the home's My Courses page. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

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
    public void libraryShowsTheBooksSortsThemByLastReadAndOpensTheirChapters() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // Reports chapter 401 of book 14 as read before home loads, which gives the last-read sort
        // and the last-read row something to show; the result is ignored.
        new ChapterFetcher().updateChapterAccess("14", "401", "0", new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
            }

            @Override
            public void onWSResultFailed(String message, int statusCode) {
            }
        });
        Activity home = AppHost.start();
        RecyclerView books = (RecyclerView) myCourses(home);
        sort(home, R.id.lib_sort_az);
        // Sorted A to Z, the two books of this user appear in alphabetical order.
        assertEquals("[Basic Science Notes, Previous Year Papers]", titles(books, R.id.booknametextlibrary).toString());
        sort(home, R.id.lib_sort_last_read);
        // Sorted by last read, the book whose chapter was just reported comes first.
        assertEquals("[Previous Year Papers, Basic Science Notes]", titles(books, R.id.booknametextlibrary).toString());
        // the row of last-read books opens the chapter read last
        RecyclerView lastRead = home.findViewById(R.id.lastreadrecyclerlist);
        assertEquals("[Previous Year Papers]", texts(lastRead).toString());
        Activity content = tap(home, lastRead, "Previous Year Papers");
        assertTrue(content instanceof BookContentActivity);
        // The last-read row opens the reported chapter directly rather than the book's chapter
        // list.
        assertEquals("401", content.getIntent().getStringExtra("chapterId"));

        Activity chapters = tap(home, books, "Previous Year Papers");
        assertTrue(chapters instanceof ChaptersListActivity);
        assertTrue(texts(chapters.findViewById(R.id.chaptersListRecyclerView)).contains("Paper 2023"));
    }

    @Test
    public void accessCodeAddsABookAndRemovingTakesOneOut() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        RecyclerView books = (RecyclerView) myCourses(home);
        EditText code = home.findViewById(R.id.promocodeEditTxt);

        // An unknown code leaves the library as it was and shows its message in a snackbar.
        code.setText("1234567890");
        AppHost.click(home, home.findViewById(R.id.promocodeFrameBtn));
        assertEquals("Invalid access code!!!", snackbarText(home));

        code.setText("4815162342");
        AppHost.click(home, home.findViewById(R.id.promocodeFrameBtn));
        // The titles list is passed as the failure message, so a failure shows what the library
        // held.
        assertTrue(titles(books, R.id.booknametextlibrary).toString(), titles(books, R.id.booknametextlibrary).contains("General Knowledge Guide"));

        // The title's position in the adapter is used as the child index, so that row must be laid
        // out at that index.
        View row = books.getChildAt(titles(books, R.id.booknametextlibrary).indexOf("Previous Year Papers"));
        AppHost.click(home, row.findViewById(R.id.showdetailsview));
        pick(popupList(), "Delete");
        // Deleting asks for confirmation, and the positive button removes the book on the server.
        AppHost.click(home, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        AppHost.run(3000);
        // Comparing sets ignores the order in which the remaining books are listed.
        assertEquals(new HashSet<>(Arrays.asList("General Knowledge Guide", "Basic Science Notes")), new HashSet<>(titles(books, R.id.booknametextlibrary)));
    }

    @Test
    public void signedOutLibraryShowsTheLoginPrompt() throws Exception {
        // Sets the first-time-launch preference to false while no one is signed in, then starts
        // home.
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        Activity home = AppHost.start();
        myCourses(home);
        TextView prompt = home.findViewById(R.id.liblogintextview);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertFalse(prompt.getText().toString().isEmpty());
        // The signed-out prompt must come without the session-expired toast.
        assertFalse(ShadowToast.showedToast("Your session has expired. Please log in again."));
    }

    /** The titles (views titleId) the list shows, row by row, those scrolled out of sight as well. */
    @SuppressWarnings("unchecked")
    static List<String> titles(RecyclerView books, int titleId) {
        // With no adapter the loop never runs and the list is empty.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = books.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for each position instead of reading the list's
            // children, so rows that are not on screen are read as well.
            RecyclerView.ViewHolder row = adapter.createViewHolder(books, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    private static void sort(Activity home, int order) throws Exception {
        // The sort button opens a popup window, and the chosen order is clicked inside that
        // window's content.
        AppHost.click(home, home.findViewById(R.id.libsortbtnLayout));
        View sortMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        AppHost.click(home, sortMenu.findViewById(order));
    }

    /** The list of the menu that pops up last. */
    static ListView popupList() {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup content is either the ListView itself or a group whose first child is the
        // ListView.
        return content instanceof ListView ? (ListView) content : (ListView) ((android.view.ViewGroup) content).getChildAt(0);
    }

    /** Picks the entry of a popped-up menu that shows the text, as a finger does. */
    static void pick(ListView list, String text) throws Exception {
        // Only entries that have a child view are searched, so an entry the list has not laid out
        // cannot be picked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                // performItemClick passes the position and its adapter id, as a finger tap on that
                // entry would.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                AppHost.run(1000);
                return;
            }
        }
        // The error lists every text in the menu, which shows what was on offer.
        throw new AssertionError("no entry " + text + " in " + texts(list));
    }

    static String snackbarText(Activity activity) {
        // The snackbar's text view is looked up from the whole window; null means no snackbar is
        // showing.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
