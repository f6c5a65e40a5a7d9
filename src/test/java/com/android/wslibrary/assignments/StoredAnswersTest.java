/*
 * Checks request classes with the device offline: stored answers from the user database arrive
 * before the network outcome, a user log entry survives a failed sync, the stored library answers
 * unless a refresh is forced, and a listener that handles books alone still hears library answers.
 * goOffline runs before each test and goOnline restores the saved network info after it. The
 * shared recorder and heard list capture every outcome in the order it arrives.
 */
package com.android.wslibrary.assignments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.wslibrary.LibraryTestSupport;
import com.android.wslibrary.Mellevo;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.BookResultListener;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The rules of the request classes that work without the server: what they answer from the
 * device, and what they keep when a request cannot go out. The device is offline in every test,
 * so each request fails at once with status 0.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredAnswersTest {

    private ConnectivityManager manager;
    private NetworkInfo network;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void goOffline() {
        LibraryTestSupport.initLibrary();
        manager = (ConnectivityManager) Mellevo.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that goOnline restores the same network state afterwards.
        network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @After
    public void goOnline() {
        shadowOf(manager).setActiveNetworkInfo(network);
    }

    private final ResultListener recorder = new ResultListener() {
        @Override
        public void onWSResultSuccess(JSONObject response, int statusCode) {
            // A success is written as its status followed by the response's "data" field, so the
            // stored page shows as "1 [1,2]".
            heard.add(statusCode + " " + response.optString("data"));
        }

        @Override
        public void onWSResultFailed(String message, int statusCode) {
            heard.add("failed " + statusCode);
        }
    };

    @Test
    public void storedPageComesFirstWithStatusOneThenTheRequestsOutcome() throws Exception {
        WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
        dataSource.openDatabase();
        // The key joins the resource type and the two numbers later passed to fetchResources.
        dataSource.saveGeneralData("independentResources_jobalerts_0_10", "{\"data\":\"[1,2]\"}");
        dataSource.closeDatabase();

        new ResourceFetcher().fetchResources("jobalerts", 0, 10, recorder);
        LibraryTestSupport.waitFor(() -> heard.size() == 2);
        // The stored page comes first with status 1, then the real request fails offline with 0;
        // waiting for two entries keeps the second from being missed.
        assertEquals(Arrays.asList("1 [1,2]", "failed 0"), heard);

        heard.clear();
        new ResourceFetcher().fetchResources("jobalerts", 10, 10, recorder);
        LibraryTestSupport.waitFor(() -> heard.size() == 1);
        // Nothing is stored under 10 and 10, so only the failure is heard.
        assertEquals(Arrays.asList("failed 0"), heard);
    }

    @Test
    public void anActionThatCannotBeSentStaysInTheUserLog() throws Exception {
        PublishSharedPrefs prefs = PublishSharedPrefs.getInstance(Mellevo.getInstance().getContext());
        // Cleared so that the count below sees only this action.
        prefs.clearUserLog();
        HashMap<String, String> action = new HashMap<>();
        action.put("resId", "77");
        action.put("actionName", "rank");
        new UserLogHelper().logActions(action);
        // logActions puts the action in the user log at once, before anything is sent.
        assertEquals(1, new JSONArray(prefs.getUserLog()).length());

        new UserLogHelper().syncPending();
        // syncPending cannot send offline; the wait drives the main looper until the log holds
        // entries.
        LibraryTestSupport.waitFor(() -> !prefs.getUserLog().isEmpty());
        JSONArray kept = new JSONArray(prefs.getUserLog());
        assertEquals(1, kept.length());
        assertEquals("77", kept.getJSONObject(0).getString("resId"));
        // The kept entry still carries both fields given to logActions.
        assertEquals("rank", kept.getJSONObject(0).getString("actionName"));
    }

    @Test
    public void storedLibraryAnswersUnlessARefreshIsForced() throws Exception {
        WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
        dataSource.openDatabase();
        // Clearing first leaves exactly the two books inserted below.
        dataSource.clearUserBooks();
        WonderBook paid = new WonderBook("201", "Chemistry", "R. Iyer");
        // The ISBN field is set to JSON with an id and a price; the expected purchased ids list
        // only the book whose price is not 0.
        paid.setISBN("{\"id\":\"201\",\"price\":\"99\"}");
        WonderBook free = new WonderBook("202", "Biology", "R. Iyer");
        free.setISBN("{\"id\":\"202\",\"price\":\"0\"}");
        dataSource.insertUserBook(paid);
        dataSource.insertUserBook(free);
        dataSource.closeDatabase();

        BookResultListener listener = new BookResultListener() {
            @Override
            public void onWSBookResultSuccess(List<WonderBook> books, List<String> purchasedBookIds, int statusCode) {
                heard.add(statusCode + " " + books.size() + " " + purchasedBookIds);
            }

            @Override
            public void onWSBookResultFailed(String message, int statusCode) {
                heard.add("failed " + statusCode);
            }
        };
        new BooksManager().getLibraryBooks(false, listener);
        LibraryTestSupport.waitFor(() -> heard.size() == 1);
        // Without a forced refresh the stored library answers with status 0, both books, and only
        // 201 among the purchased ids.
        assertEquals("0 2 [201]", heard.get(0));

        new BooksManager().getLibraryBooks(true, listener);
        LibraryTestSupport.waitFor(() -> heard.size() == 2);
        // A forced refresh goes to the network, which fails with 0 offline.
        assertEquals("failed 0", heard.get(1));
    }

    @Test
    public void listenerOfBooksAloneHearsLibraryAnswers() {
        List<WonderBook> books = Arrays.asList(new WonderBook("1", "A", "B"));
        BookResultListener booksOnly = new BookResultListener() {
            // Only the success method taking books and status is overridden here.
            @Override
            public void onWSBookResultSuccess(List<WonderBook> list, int statusCode) {
                heard.add(list.size() + " " + statusCode);
            }

            @Override
            public void onWSBookResultFailed(String message, int statusCode) {
            }
        };
        // Calling the form that also takes purchased ids must still reach that override, which
        // records "1 200".
        booksOnly.onWSBookResultSuccess(books, Arrays.asList("1"), 200);
        assertTrue(heard.contains("1 200"));
    }
}
