/*
 * Drives the search box in the home screen's toolbar against a local BackendServer. One test types
 * a word, reads the suggestion cursor, picks a suggestion and follows the results to a book's
 * details. Another submits a query that is too short and one with no match, and checks the
 * snackbar messages. Each test signs in, and tearDown signs out and stops the server.
 */
package com.mellevo.wonderpublish;

import static com.mellevo.wonderpublish.StoreTest.tap;
import static com.mellevo.wonderpublish.StoreTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.SearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.BackendServer;

/** Search from the home screen's search box. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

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
    public void typingSuggestsBooksAndAPickedSuggestionShowsResultsThatOpenTheirBook() throws Exception {
        AppHost.signIn("9000000002", "ravi123");
        Activity home = AppHost.start();
        // Clicking the search menu item expands its action view, so the SearchView is looked up
        // only afterwards.
        AppHost.click(home, home.findViewById(R.id.action_filter_search));
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.maintoolbar)).getMenu().findItem(R.id.action_filter_search).getActionView();
        EditText box = search.findViewById(androidx.appcompat.R.id.search_src_text);

        box.setText("guide");
        // Suggestions are fetched from the server, so time must pass before the adapter's cursor
        // is filled.
        AppHost.run(2000);
        Cursor suggestions = search.getSuggestionsAdapter().getCursor();
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        // Column 1 of the suggestion row holds the book's title.
        assertEquals("General Knowledge Guide", suggestions.getString(1));

        // a tap on the first row of the suggestion list
        ((AutoCompleteTextView) box).getOnItemClickListener().onItemClick(null, null, 0, 0);
        AppHost.run(2000);
        // Picking the suggestion starts SearchActivity from home; the test follows that intent
        // itself.
        Activity results = AppHost.follow(shadowOf(home).getNextStartedActivity());
        assertTrue(results instanceof SearchActivity);
        assertTrue(texts(results.findViewById(R.id.searchResultRecyclerView)).contains("General Knowledge Guide"));

        Activity details = tap(results, results.findViewById(R.id.searchResultRecyclerView), "General Knowledge Guide");
        assertEquals("General Knowledge Guide", ((TextView) details.findViewById(R.id.bookDetailsTitleTxt)).getText().toString());
    }

    @Test
    public void aShortQueryIsRefusedAndOneWithoutMatchesSaysSo() throws Exception {
        AppHost.signIn("9000000002", "ravi123");
        Activity home = AppHost.start();
        AppHost.click(home, home.findViewById(R.id.action_filter_search));
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.maintoolbar)).getMenu().findItem(R.id.action_filter_search).getActionView();

        // The second argument submits the query, as pressing search would.
        search.setQuery("gk", true);
        AppHost.run(1000);
        // Two characters are refused before any request is made.
        assertEquals("Need at least 3 characters to search.", snackbarText(home));
        search.setQuery("astronomy", true);
        AppHost.run(2000);
        assertEquals("No result found.", snackbarText(home));
        // Neither query started a results screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    private static String snackbarText(Activity activity) {
        // The snackbar is looked up in the whole window, so null means none is showing.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
