/*
 * Drives a library book's chapter screens under Robolectric against a local BackendServer. The
 * tests open Basic Science Notes from My Courses, switch chapters from the chapter sheet, read
 * resources by tab, work offline, open a store book in shop view, add, open and share web links,
 * and make highlights in the reader that are queued locally and sent when the app starts again.
 * Helpers walk the visible view tree for texts, find rows by title, and tap list rows with real
 * touch events. tearDown clears the access token after each test.
 */
package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.BookContentActivity;
import com.mellevo.wonderpublish.Views.Activity.ChaptersListActivity;
import com.mellevo.wonderpublish.Views.Activity.FlashCardActivity;
import com.mellevo.wonderpublish.Views.Activity.NewLoginActivity;
import com.mellevo.wonderpublish.Views.Activity.ReadChapterActivity;
import com.mellevo.wonderpublish.Views.Activity.WebLinkResourceWebView;
import com.mellevo.wonderpublish.Views.PrefManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

/** Book content: a library book's chapters, their resources by type, the shop view and offline reading. */
@RunWith(RobolectricTestRunner.class)
public class BookContentTest {

    /**
     * The local backend for the app's requests, started before each test on port 18093 and stopped
     * after it.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18093);
        AppHost.startProviders();
    }

    @After
    public void tearDown() {
        // Clears the stored access token so the next test starts without the signed-in user.
        WonderPublishApplication.getInstance().getPreferences().clearAccessToken();
        server.stop();
    }

    @Test
    public void chapterShowsItsResourcesByTypeAndTheSheetOpensAnotherChapter() throws Exception {
        // Row 0 of the chapter list is the first chapter, Matter and Heat.
        Activity content = tap(openLibraryBook(), R.id.chaptersListRecyclerView, 0);
        assertTrue(content instanceof BookContentActivity);
        assertEquals(List.of("All", "Read", "Practice", "Solutions", "Revision", "Videos"), tabs(content));
        List<String> shown = texts(content.findViewById(R.id.booksectionviewpager));
        assertTrue(shown.toString(), shown.containsAll(List.of("Matter notes", "Heat explained", "Matter quiz", "Matter terms")));
        // Opening a chapter records it on the server as last read, and 101 is the first chapter's
        // id.
        assertEquals("101", lastRead().getJSONArray("lastReadBooks").getJSONObject(0).getString("chapterId"));

        // The chapter list button opens the sheet, whose texts read as number then name for each
        // chapter.
        AppHost.click(content, content.findViewById(R.id.chapterlistbtn));
        assertEquals(List.of("1", "Matter and Heat", "2", "Living World"), texts(content.findViewById(R.id.bookchapterlist)));
        // Picking row 1 switches this same activity to Living World, so its title, last read entry
        // and tabs all change in place.
        tap(content, R.id.bookchapterlist, 1);
        assertEquals("Living World", ((BookContentActivity) content).getSupportActionBar().getTitle());
        assertEquals("102", lastRead().getJSONArray("lastReadBooks").getJSONObject(0).getString("chapterId"));
        assertEquals(List.of("All", "Flash Cards", "Solutions", "Revision", "Videos"), tabs(content));
        shown = texts(content.findViewById(R.id.booksectionviewpager));
        assertTrue(shown.toString(), shown.containsAll(List.of("Cells reading", "Cells questions", "Cell parts")));
        // The first chapter's resources must be gone from the pager, not merely joined by the new
        // ones.
        assertTrue(shown.toString(), !shown.contains("Matter notes"));
    }

    @Test
    public void theAllTabsFlashCardRowOpensTheCards() throws Exception {
        Activity content = openChapter(1);
        // The All tab is a feed list; scrolling brings the flash card row into view when it starts
        // out of sight.
        View row = AppHost.scrollTo(content.findViewById(R.id.newsFeedRecyclerView), "Cell parts");
        // Climbs from the title text to its row container, where the row's OPEN label sits.
        while (row.getId() != R.id.containerLayout) {
            row = (View) row.getParent();
        }
        TextView open = row.findViewById(R.id.feedActivityNameTxt);
        assertEquals("OPEN", open.getText().toString());
        // The click goes to the nearest view at or above the label that has a click listener.
        Activity cards = AppHost.click(content, AppHost.clickable(open));
        assertTrue(cards instanceof FlashCardActivity);
        // Flash cards are rendered as HTML passed to loadDataWithBaseURL, so the card texts are
        // looked for in that data.
        String page = shadowOf((WebView) cards.findViewById(R.id.flashcardwebview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Nucleus") && page.contains("Encloses the cell"));
    }

    @Test
    public void offlineTheStoredChapterShowsAndAddingAsksForTheNetwork() throws Exception {
        Activity chapters = openLibraryBook();
        // The chapter is opened once while online, so that opening it again below can be served
        // offline.
        tap(chapters, R.id.chaptersListRecyclerView, 0);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees the device as offline from here on.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Taps the list on the chapters screen again, which opens a new content screen for the
        // same chapter.
        Activity content = tap(chapters, R.id.chaptersListRecyclerView, 0);
        assertTrue(texts(content.findViewById(R.id.booksectionviewpager)).containsAll(List.of("Matter notes", "Heat explained")));
        // Adding resources needs the network, so clicking the add menu's first entry raises an
        // alert instead.
        AppHost.click(content, ((ViewGroup) content.findViewById(R.id.allResourceAddMenu)).getChildAt(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Adding resources will work only when you are online.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aStoreBookOpensInShopViewWithTheLoginOffer() throws Exception {
        // Marks only the first run done, so home opens signed out on the store.
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        Activity home = AppHost.start();
        // Opens the store book's details screen from the shop list by its title.
        Activity details = StoreTest.tap(home, home.findViewById(R.id.shopViewRecyclerView), "General Knowledge Guide");
        Activity chapters = AppHost.click(details, AppHost.find(details, "View Chapters"));
        // The chapters screen's intent tells it to show the book in shop view as a paid book.
        assertTrue(chapters.getIntent().getBooleanExtra("shop view", false));
        assertEquals("paid", chapters.getIntent().getStringExtra("bookValue"));
        Activity content = tap(chapters, R.id.chaptersListRecyclerView, 0);
        assertTrue(texts(content.findViewById(R.id.booksectionviewpager)).containsAll(List.of("Rivers notes", "Rivers quiz")));

        AppHost.click(content, content.findViewById(R.id.chapterlistbtn));
        // In shop view, picking a chapter from the sheet expands the add-to-library bottom sheet
        // with its login offer.
        tap(content, R.id.bookchapterlist, 0);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(content.findViewById(R.id.addtolibrarybottomsheet)).getState());
        // No one is signed in, so the sheet's login button leads to the login screen.
        assertTrue(AppHost.click(content, content.findViewById(R.id.shoplogin)) instanceof NewLoginActivity);
    }

    @Test
    public void ownWebLinkIsCheckedTitledAddedAndDeleted() throws Exception {
        // Index 1 opens Living World, whose Solutions tab lists web links.
        Activity content = openChapter(1);
        selectTab(content, "Solutions");
        // The Add a solution entry opens a dialog that asks for a web address.
        AppHost.click(content, find(content, "Add a solution"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText url = dialog.findViewById(R.id.webrefurledittext);
        url.setText("not a link");
        // Text that is not a link is refused with an error on the field, and the dialog stays open
        // for the second try below.
        AppHost.click(content, dialog.findViewById(R.id.addwebrefbtn));
        assertEquals("Enter valid link", String.valueOf(url.getError()));

        // A page on the local backend, so the app can fetch it and take its title for the new
        // resource.
        url.setText("http://127.0.0.1:18093/web/photosynthesis.html");
        AppHost.click(content, dialog.findViewById(R.id.addwebrefbtn));
        // Scrolls and lets the app run until the new row shows, since adding and titling happen
        // asynchronously.
        AppHost.scrollTo(solutions(content), "Photosynthesis in plants");
        // titles reads the rows from the list itself, so rows scrolled out of sight count too, and
        // the new link comes last.
        assertEquals(List.of("Cells reading", "Cells questions", "Photosynthesis in plants"), titles(solutions(content)));

        // Deleting asks for confirmation, and the positive button gives it.
        AppHost.click(content, row(solutions(content), "Photosynthesis in plants").findViewById(R.id.resourceDeleteImg));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        AppHost.click(content, confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        // Polls for up to 15 seconds until no shown view reads the title.
        await(content, "Photosynthesis in plants", false);
        assertEquals(List.of("Cells reading", "Cells questions"), titles(solutions(content)));
    }

    @Test
    public void relatedVideosAndWebSearchesOpenInTheWebView() throws Exception {
        Activity content = openChapter(1);
        // The related video button opens a web view with a video search for the chapter.
        Activity videos = AppHost.click(content, content.findViewById(R.id.addRelatedVideoBtn));
        assertTrue(videos instanceof WebLinkResourceWebView);
        String search = shadowOf((WebView) videos.findViewById(R.id.webLinkWebView)).getLastLoadedUrl();
        // The query ends with the chapter name, space unencoded, followed by app=mobile.
        assertTrue(search, search.startsWith("https://m.youtube.com/results?search_query=") && search.endsWith("Living World&app=mobile"));

        selectTab(content, "Solutions");
        // On the Solutions tab, the search menu item runs a web search for the chapter name.
        Activity web = AppHost.click(content, content.findViewById(R.id.menu_search_refs));
        search = shadowOf((WebView) web.findViewById(R.id.webLinkWebView)).getLastLoadedUrl();
        assertTrue(search, search.startsWith("https://www.google.com/search?q=") && search.endsWith("Living World"));
    }

    @Test
    public void aChaptersWebLinkOpensInTheWebView() throws Exception {
        Activity content = openChapter(1);
        selectTab(content, "Solutions");
        // Clicking the whole row of an existing web link opens the link in the app's own web view.
        Activity web = AppHost.click(content, row(solutions(content), "Cells reading"));
        assertTrue(web instanceof WebLinkResourceWebView);
        assertEquals("http://localhost/web/cells.html", shadowOf((WebView) web.findViewById(R.id.webLinkWebView)).getLastLoadedUrl());
    }

    @Test
    public void sharingAResourceOffersItsLinkInAChooser() throws Exception {
        Activity content = openChapter(1);
        selectTab(content, "Solutions");
        // performClick does not let the app run, so AppHost.run gives the share time to be built
        // before the started intent is read.
        row(solutions(content), "Cells reading").findViewById(R.id.resourceShareTxt).performClick();
        AppHost.run(2000);
        Intent chooser = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is itself a URL whose link parameter holds a second URL, and the ids are
        // read from that inner one.
        Uri link = Uri.parse(Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT)).getQueryParameter("link"));
        // Book 11, chapter 102 (Living World, as checked earlier) and resource 1005 identify the
        // shared resource.
        assertEquals(List.of("11", "102", "1005"), List.of(link.getQueryParameter("bookId"), link.getQueryParameter("chapterId"), link.getQueryParameter("resId")));
    }

    @Test
    public void notesOpenInTheReaderAndItsHighlightsGoToTheQueueHomeSends() throws Exception {
        // Index 0 opens Matter and Heat, whose Matter notes card opens the reader.
        Activity content = openChapter(0);
        View card = find(content, "Matter notes");
        // Climbs from the title to the card container, which is the view that takes the click.
        while (card.getId() != R.id.containerLayout) {
            card = (View) card.getParent();
        }
        Activity reader = AppHost.click(content, card);
        assertTrue(reader instanceof ReadChapterActivity);
        WebView page = reader.findViewById(R.id.readChapterWebView);
        // The reader loads the chapter's HTML asynchronously, so this polls for up to 15 seconds
        // of wall time until the WebView has received data.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && shadowOf(page).getLastLoadDataWithBaseURL() == null; ) {
            AppHost.run(200);
        }
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>States of matter</h1>"));

        // the user selects a sentence: the WebView opens its selection menu, where the user picks Highlight
        ActionMode selection = page.startActionMode(new ActionMode.Callback2() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning true lets the action mode start so its menu can be searched; the
                // Highlight item in it does not come from this callback.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        }, ActionMode.TYPE_FLOATING);
        // Finds the Highlight item by its title and performs it, as the user's pick would.
        Menu menu = selection.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if ("Highlight".contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        // the page's answer: the selected text
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Solid, liquid and gas.\"");
        // Lets the reader handle the selection the page answered, which queues a create action
        // holding the quote.
        AppHost.run(200);
        assertEquals("Solid, liquid and gas.", queuedAnnotations().get(0).getString("quote"));
        // The generated id of the queued highlight, used by the update below.
        String id = queuedAnnotations().get(0).getString("id");

        // The same bridge object the page calls, taken from the WebView's registered JavaScript
        // interfaces.
        ReadChapterActivity.AnnotationInterface annotator = (ReadChapterActivity.AnnotationInterface) shadowOf(page).getJavascriptInterface("AnnotationInterface");
        // a note changed before it was sent stays one creation; one removed before it was sent is dropped
        annotator.annotationUpdated(new JSONObject().put("id", id).put("quote", "Solid, liquid and gas.").put("text", "solid, liquid, gas").toString());
        // annotationCreated returns the new annotation's id, which the delete then names.
        String removed = annotator.annotationCreated(new JSONObject().put("quote", "States of matter").toString());
        annotator.annotationDeleted(new JSONObject().put("id", removed).toString());
        List<JSONObject> queued = queuedAnnotations();
        // Only the highlight remains: its update folded into the queued create, and the note
        // created then deleted left nothing behind.
        assertEquals(1, queued.size());
        // The queued action keeps the original id and the create action, now with the updated
        // text.
        assertEquals(List.of(id, "create", "1001", "11", "solid, liquid, gas"), List.of(queued.get(0).getString("id"), queued.get(0).getString("action"),
                queued.get(0).getString("uri"), queued.get(0).getString("bookId"), queued.get(0).getString("text")));

        // Starting the app again from the launcher sends the queued annotations, and the loop
        // waits for the queue to empty.
        AppHost.start();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && !queuedAnnotations().isEmpty(); ) {
            AppHost.run(200);
        }
        assertEquals(0, queuedAnnotations().size());
    }

    private static List<JSONObject> queuedAnnotations() {
        // Opens the WonderLibraryUserDB user database on each call and closes it after reading, so
        // no connection stays open between checks.
        WonderDataSource dataSource = new WonderDataSource(RuntimeEnvironment.getApplication(), "WonderLibraryUserDB");
        dataSource.openDatabase();
        List<JSONObject> queued = dataSource.getAnnotationActions();
        dataSource.closeDatabase();
        return queued;
    }

    /** Opens the chapter at the index of Basic Science Notes, as the user picks it from the chapter list. */
    private Activity openChapter(int index) throws Exception {
        // The index is the row's position on screen in the chapter list: 0 for Matter and Heat, 1
        // for Living World.
        return tap(openLibraryBook(), R.id.chaptersListRecyclerView, index);
    }

    private static void selectTab(Activity activity, String title) throws Exception {
        TabLayout tabs = activity.findViewById(R.id.booksectiontablayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                // Clicks the tab's own view, as a user would, rather than selecting the tab in
                // code.
                AppHost.click(activity, tabs.getTabAt(i).view);
                return;
            }
        }
        // The failure message lists every tab title that is there.
        throw new AssertionError("no tab " + title + " in " + tabs(activity));
    }

    /** Lets the app run until a view with the text shows (or no longer shows); returns it. */
    private static View await(Activity activity, String text, boolean shown) throws Exception {
        // Polls for at most 15 seconds of wall time, and stops as soon as whether a view shows the
        // text matches shown.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && (find(activity.getWindow().getDecorView(), text) != null) != shown; ) {
            AppHost.run(200);
        }
        // With shown false it returns null; with shown true, find throws if the text never
        // appeared.
        return shown ? find(activity, text) : null;
    }

    /** The shown view with this text. */
    private static View find(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            // The failure lists every visible text on the screen, to show what was there instead.
            throw new AssertionError("no \"" + text + "\" in " + texts(activity.getWindow().getDecorView()));
        }
        return found;
    }

    private static View find(View view, String text) {
        // A hidden view is skipped together with all its children, so only what a user sees can
        // match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match exactly; a partial match does not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Searches depth first over the children in order, so the first match in layout order
        // wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page of the Solutions tab (the chapter's web links and Q&A). */
    private static View solutions(Activity activity) {
        // The Add a solution entry sits directly in the Solutions page, so its parent is that
        // page.
        return (View) find(activity, "Add a solution").getParent();
    }

    /** The row of the list under the page whose title reads title. */
    private static View row(View page, String title) {
        View found = find(page, title);
        if (found == null) {
            throw new AssertionError("no \"" + title + "\" in " + texts(page));
        }
        // A title's row is two levels above its text view, which depends on the row layout.
        return (View) found.getParent().getParent();
    }

    /** The titles of the rows listed under the page, those scrolled out of sight as well. */
    private static List<String> titles(View page) {
        return LibraryTest.titles(page.findViewById(R.id.chapterResourceList), R.id.resourceTitleTxt);
    }

    /** Signs in, starts the app, and opens Basic Science Notes from My Courses. */
    private Activity openLibraryBook() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        // The tab bar's first child holds the tab views, and position 6 is My Courses.
        ViewGroup bottomTabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.bottom_navigation_tabLayout)).getChildAt(0);
        AppHost.click(home, bottomTabs.getChildAt(6));
        RecyclerView library = home.findViewById(R.id.libraryrecyclerlist);
        // Looks only at rows attached to the RecyclerView, so the book must be on screen without
        // scrolling.
        for (int i = 0; i < library.getChildCount(); i++) {
            if (texts(library.getChildAt(i)).contains("Basic Science Notes")) {
                return AppHost.click(home, library.getChildAt(i).findViewById(R.id.librarybookitemframe));
            }
        }
        throw new AssertionError("Basic Science Notes is not in My Courses: " + texts(library));
    }

    /** Taps the row of a list as a finger does, and follows the activity it starts, if any. */
    private static Activity tap(Activity activity, int listId, int position) throws Exception {
        RecyclerView list = activity.findViewById(listId);
        // getChildAt counts attached child views, so position is the index among rows on screen,
        // not the adapter position.
        View row = list.getChildAt(position);
        // The touch point is the centre of the row in the list's coordinates; for example, a row
        // from top 200 to 300 gives y = 250.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point make a tap, so touch-based item listeners
        // on the list see it.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.run(3000);
        // An intent without a component is left for the system to resolve, so the current activity
        // is returned.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null || next.getComponent() == null ? activity : AppHost.follow(next);
    }

    private static List<String> tabs(Activity activity) {
        TabLayout tabs = activity.findViewById(R.id.booksectiontablayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** The texts a user sees under the view. */
    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        // Empty texts are left out, so the list holds only texts a user can read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        // Children are visited in order, so texts come out in layout order, for example number
        // then name for each chapter sheet row.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** The stand-in's record of where the signed-in user reads. */
    private static JSONObject lastRead() throws Exception {
        // A one-element array lets the anonymous listener hand the response out.
        final JSONObject[] answer = new JSONObject[1];
        new ChapterFetcher().getLastReadBooks(new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                answer[0] = response;
            }

            @Override
            public void onWSResultFailed(String message, int statusCode) {
                // A failure yields an empty object, so a caller's getJSONArray throws rather than
                // the wait running on.
                answer[0] = new JSONObject();
            }
        });
        // Waits at most 50 rounds of AppHost.run(200), about ten seconds of app time, and returns
        // null if no answer came.
        for (int i = 0; i < 50 && answer[0] == null; i++) {
            AppHost.run(200);
        }
        return answer[0];
    }
}
