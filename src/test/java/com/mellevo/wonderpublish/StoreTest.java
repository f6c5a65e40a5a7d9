/*
 * Robolectric tests that drive the app's store screens against a local BackendServer. Each test
 * signs in through AppHost (or stays signed out), starts the home, then clicks tiles, tabs, rows
 * and buttons. It checks which activity each action opens and what texts the lists show. setUp
 * starts the server on port 18093 and AppHost's providers; tearDown signs out and stops the
 * server, so no test inherits another's login. The static helpers find views by their shown text,
 * and TestSeriesTest and VideoPlayerTest reuse them; tap simulates a touch on the visible part of
 * a row and gives back the screen it opened.
 */
package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.CurrentAffairsNewActivityWA;
import com.mellevo.wonderpublish.Views.Activity.JobAlertActivityWA;
import com.mellevo.wonderpublish.Views.Activity.LiveVideosActivity;
import com.mellevo.wonderpublish.Views.Activity.NotesActivityWA;
import com.mellevo.wonderpublish.Views.Activity.QuizActivityWA;
import com.mellevo.wonderpublish.Views.Activity.ShopBookDetailsActivity;
import com.mellevo.wonderpublish.Views.Activity.TestInstructionActivity;
import com.mellevo.wonderpublish.Views.Activity.VideosActivityWA;
import com.mellevo.wonderpublish.Views.Activity.WALibraryCoursesActivity;
import com.mellevo.wonderpublish.Views.Activity.WANoticeboardActivity;
import com.mellevo.wonderpublish.Views.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

/** The store: its home page, the course lists, a book's details and buying it. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Created new in setUp and stopped in tearDown, so every test starts with a server of its own
     * on port 18093.
     */
    private BackendServer server;

    /**
     * Runs before each test: first a fresh server, then AppHost's providers.
     */
    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18093);
        AppHost.startProviders();
    }

    @After
    public void tearDown() {
        // Clears the login that AppHost.signIn stored, so the next test starts signed out unless
        // it signs in itself.
        WonderPublishApplication.getInstance().updateLoginState(false, "");
        server.stop();
    }

    @Test
    public void storeHomeShowsBooksAndBannersThatOpenTheirDetails() throws Exception {
        // Signs in with the first account's mobile number and password before the home starts.
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();

        RecyclerView books = home.findViewById(R.id.shopViewRecyclerView);
        List<String> texts = texts(books);
        // texts gathers the text of every TextView under the list as its own entry, so each of the
        // book's two prices is checked as a separate string with the rupee sign.
        assertTrue(texts.toString(), texts.contains("General Knowledge Guide") && texts.contains("\u20B9 299") && texts.contains("\u20B9 499"));
        // The banner pager is not inside the list; it is looked up from the list's grandparent,
        // the layout that holds both.
        ViewPager banners = ((View) books.getParent().getParent()).findViewById(R.id.imageSliderViewPager);
        assertEquals(2, banners.getAdapter().getCount());
        // covers and banners are the stand-in's pictures, not the grey placeholder
        assertFalse(((ImageView) row(books, "General Knowledge Guide").findViewById(R.id.shopCourseImg)).getDrawable() instanceof GradientDrawable);
        // findViewWithTag compares tags with equals, so this finds the pager page tagged with the
        // Integer 0, its first page.
        assertNotNull(((ImageView) banners.findViewWithTag(0).findViewById(R.id.ad_img)).getDrawable());

        // tiles and screens are parallel arrays: the click on tiles[i] must start screens[i]. The
        // first four tiles share one library screen, and two pairs of tiles open the same screen
        // (current affairs, job alerts).
        int[] tiles = {R.id.layout_paidcourse, R.id.layout_testcourse, R.id.layout_free_course, R.id.layout_previous_paper, R.id.layout_Current_course,
                R.id.layout_job_alert, R.id.liveVideosLayout, R.id.videos_layout_wa, R.id.notes_layout_wa, R.id.quiz_layout_wa,
                R.id.current_affairs_layout_wa, R.id.job_alert_layout_wa, R.id.notice_layout_wa};
        Class<?>[] screens = {WALibraryCoursesActivity.class, WALibraryCoursesActivity.class, WALibraryCoursesActivity.class, WALibraryCoursesActivity.class,
                CurrentAffairsNewActivityWA.class, JobAlertActivityWA.class, LiveVideosActivity.class, VideosActivityWA.class, NotesActivityWA.class,
                QuizActivityWA.class, CurrentAffairsNewActivityWA.class, JobAlertActivityWA.class, WANoticeboardActivity.class};
        // performClick does not follow the new screen; getNextStartedActivity removes the intent
        // from the shadow's queue, so each pass sees only the intent its own click started.
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // tap scrolls to the book's row, touches it and gives back the details screen it opened.
        Activity details = tap(home, books, "General Knowledge Guide");
        assertTrue(details instanceof ShopBookDetailsActivity);
        assertEquals("General Knowledge Guide", ((TextView) details.findViewById(R.id.bookDetailsTitleTxt)).getText().toString());
        assertEquals("A paid guide with a practice quiz.", ((TextView) details.findViewById(R.id.bookDetailsDescriptionTxt)).getText().toString());

        // A click on the first banner must open the details of the same book, checked by its
        // title.
        Activity bannerDetails = AppHost.click(home, banners.findViewWithTag(0));
        assertEquals("General Knowledge Guide", ((TextView) bannerDetails.findViewById(R.id.bookDetailsTitleTxt)).getText().toString());
    }

    @Test
    public void aBookTappedWhileTheStoreRefreshesIsLeftUntilTheBooksAreBack() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        RecyclerView books = home.findViewById(R.id.shopViewRecyclerView);

        // the finger lands on a book before the refresh's answer has come
        home.findViewById(R.id.imgRefreshCourses).performClick();
        // A tap made while the refresh has not answered yet returns home itself, meaning that no
        // screen was started.
        assertTrue(tap(home, books, "General Knowledge Guide") == home);

        // The test expects the books to be back by now, so the same tap opens the details.
        Activity details = tap(home, books, "General Knowledge Guide");
        assertTrue(details instanceof ShopBookDetailsActivity);
    }

    @Test
    public void courseListShowsBooksOfItsKindWithOwnedOnesMarked() throws Exception {
        AppHost.signIn("9000000003", "meena123");
        Activity home = AppHost.start();
        // Opens My Courses first, because the promo code field and its button are looked up on
        // that page.
        myCourses(home);
        ((EditText) home.findViewById(R.id.promocodeEditTxt)).setText("4815162342");
        // Redeems the code for this account; the paid list below then marks the book as owned.
        AppHost.click(home, home.findViewById(R.id.promocodeFrameBtn));

        // The paid tile opens a list whose action bar title is "Paid Courses".
        Activity paid = AppHost.click(home, home.findViewById(R.id.layout_paidcourse));
        assertEquals("Paid Courses", ((AppCompatActivity) paid).getSupportActionBar().getTitle());
        RecyclerView list = paid.findViewById(R.id.shopViewRecyclerView);
        // An owned book's row shows "Purchased" as its second text, where other rows show a price.
        assertEquals("[General Knowledge Guide, Purchased]", texts(row(list, "General Knowledge Guide")).subList(0, 2).toString());
        assertTrue(texts(row(list, "Live Maths Classes")).contains("\u20B9 999"));
        // The paid list holds only paid books: neither the free notes nor the test series may
        // appear.
        assertTrue(texts(list).toString(), !texts(list).contains("Basic Science Notes") && !texts(list).contains("Reasoning Test Series"));
        assertTrue(tap(paid, list, "Live Maths Classes") instanceof ShopBookDetailsActivity);

        Activity tests = AppHost.click(home, home.findViewById(R.id.layout_testcourse));
        // The row's first four texts are title, price, list price and discount: 199 against 299 is
        // 100 / 299, about 33.4 percent, shown as "33% OFF".
        assertEquals("[Reasoning Test Series, \u20B9 199, \u20B9 299, 33% OFF]", texts(tests.findViewById(R.id.shopViewRecyclerView)).subList(0, 4).toString());
    }

    @Test
    public void freeBookIsAddedToTheLibrary() throws Exception {
        AppHost.signIn("9000000002", "ravi123"); // he owns a book: the library has stored books to show
        Activity home = AppHost.start();
        // The previous paper tile opens the list of free books.
        Activity free = AppHost.click(home, home.findViewById(R.id.layout_previous_paper));
        Activity details = tap(free, free.findViewById(R.id.shopViewRecyclerView), "Previous Year Papers");
        Button action = details.findViewById(R.id.bookDetailsActionBtn);
        // A free book the user does not own offers to be added rather than bought.
        assertEquals("Add to My Courses", action.getText().toString());

        // After one click the same button reads "Open"; a second click then opens the book's
        // chapters.
        AppHost.click(details, action);
        assertEquals("Open", action.getText().toString());
        Activity chapters = AppHost.click(details, action);
        assertTrue(texts(chapters.findViewById(R.id.chaptersListRecyclerView)).contains("Paper 2023"));
        // myCourses switches the home to the My Courses tab, which must now list the added book.
        assertTrue(texts(myCourses(home)).contains("Previous Year Papers"));
    }

    @Test
    public void paidBookStaysUnboughtUntilAPaymentIsReported() throws Exception {
        AppHost.signIn("9000000002", "ravi123");
        Activity home = AppHost.start();
        Activity details = tap(home, home.findViewById(R.id.shopViewRecyclerView), "General Knowledge Guide");
        Button action = details.findViewById(R.id.bookDetailsActionBtn);
        assertEquals("Buy Now", action.getText().toString());

        // The click starts checkout; AppHost.run lets two seconds of queued work pass before the
        // checks.
        action.performClick();
        AppHost.run(2000);
        assertEquals("com.razorpay.CheckoutActivity", shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // Opening checkout alone does not change the button: the book is unbought until a payment
        // is reported.
        assertEquals("Buy Now", action.getText().toString());

        ((ShopBookDetailsActivity) details).onPaymentSuccess("pay_test_1");
        // After the reported payment and two seconds of queued work, the book counts as bought,
        // both here and in My Courses.
        AppHost.run(2000);
        assertEquals("Open", action.getText().toString());
        assertTrue(texts(myCourses(home)).contains("General Knowledge Guide"));
    }

    @Test
    public void signedOutCourseListShowsTheStoresBooksNoneMarkedPurchased() throws Exception {
        // No sign-in here: the first-launch flag is only cleared before the home starts.
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        Activity home = AppHost.start();
        Activity free = AppHost.click(home, home.findViewById(R.id.layout_free_course));
        // Signed out, the free list still shows the book, with "Free" and not "Purchased" as its
        // second text.
        assertEquals("[Basic Science Notes, Free]", texts(row(free.findViewById(R.id.shopViewRecyclerView), "Basic Science Notes")).subList(0, 2).toString());
    }

    @Test
    public void aHomeStartedAgainListsTheStoreTabItHighlights() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        // Picks the Free Course store tab first, so the later check shows the highlighted tab
        // follows the tile opened last, not the tab chosen earlier.
        AppHost.click(home, tab(home.findViewById(R.id.libraryTabLayout), "Free Course").view);
        Activity paid = AppHost.click(home, home.findViewById(R.id.layout_paidcourse));

        // The bottom bar's Home tab on the paid list starts the home again; click gives back that
        // new home.
        Activity again = AppHost.click(paid, tab(paid.findViewById(R.id.bottom_navigation_tabLayout), "Home").view);
        TabLayout storeTabs = again.findViewById(R.id.libraryTabLayout);
        // The new home selects "Paid Course", the kind of list the user came from, and lists that
        // kind's books only.
        assertEquals("Paid Course", storeTabs.getTabAt(storeTabs.getSelectedTabPosition()).getText());
        List<String> shown = texts(again.findViewById(R.id.shopViewRecyclerView));
        assertTrue(shown.toString(), shown.contains("General Knowledge Guide") && !shown.contains("Basic Science Notes"));
    }

    @Test
    public void aBoughtTestSeriesChaptersTestOpensItsInstructions() throws Exception {
        AppHost.signIn("9000000003", "meena123");
        Activity home = AppHost.start();
        Activity tests = AppHost.click(home, home.findViewById(R.id.layout_testcourse));
        Activity details = tap(tests, tests.findViewById(R.id.shopViewRecyclerView), "Reasoning Test Series");
        // Buying the test series starts checkout, after which the payment is reported straight to
        // the details screen.
        details.findViewById(R.id.bookDetailsActionBtn).performClick();
        AppHost.run(2000);
        assertEquals("com.razorpay.CheckoutActivity", shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // the payment as Razorpay would report it to the screen
        ((ShopBookDetailsActivity) details).onPaymentSuccess("pay_mock_test_1");
        AppHost.run(2000);

        // opened right away from the details screen
        Activity chapters = AppHost.click(details, details.findViewById(R.id.bookDetailsActionBtn));
        // In the bought series' chapters, "Mock Test 1" opens a content screen whose "TAKE TEST"
        // button leads to the test's instructions.
        Activity content = tap(chapters, chapters.findViewById(R.id.chaptersListRecyclerView), "Mock Test 1");
        Activity instructions = AppHost.click(content, AppHost.find(content, "TAKE TEST"));
        assertTrue(instructions instanceof TestInstructionActivity);
        // The instructions screen receives the quiz id as a String extra.
        assertEquals("3001", instructions.getIntent().getStringExtra("quizId"));
    }

    /** Taps the home's My Courses tab and gives the list of the user's books it shows. */
    static View myCourses(Activity home) throws Exception {
        // Switches the home's bottom bar to My Courses; the list is read after the click.
        AppHost.click(home, tab(home.findViewById(R.id.bottom_navigation_tabLayout), "My Courses").view);
        // Returned as a View, so callers cast it to RecyclerView where they need rows.
        return home.findViewById(R.id.libraryrecyclerlist);
    }

    /** The tab of the tab bar that reads the title. */
    static TabLayout.Tab tab(TabLayout tabs, String title) {
        // The first tab whose text equals the title wins; contentEquals is used because a tab's
        // text is a CharSequence.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                return tabs.getTabAt(i);
            }
        }
        // A missing tab fails the test with the title asked for.
        throw new AssertionError("no tab " + title);
    }

    /**
     * Searches only the list's attached child views, not the adapter's items, so a row that is not
     * laid out is never found.
     */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure message carries every text of the list, to show what was there instead.
        throw new AssertionError("no row shows " + text + ": " + texts(list));
    }

    /**
     * Scrolls the row of the list that holds the given text into sight, taps its shown part as a
     * finger does, and follows the screen it opens.
     */
    static Activity tap(Activity activity, RecyclerView list, String text) throws Exception {
        View row = row(list, text);
        // Passing true asks for an immediate scroll, without animation, so the row is in place
        // before its position is read.
        row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
        // the part of the row that its parents show, top to bottom (up and down only: the host draws
        // no frames, so a pager stays sideways where its first page lay)
        int top = 0, bottom = row.getHeight(), offset = 0;
        // Walking up to the root, offset gathers the row's top in each ancestor's coordinates,
        // less that ancestor's scroll, and top and bottom clip the row to each ancestor's height.
        // Example: a row 200 high at offset 900 in a parent 1000 high gives top max(0, -900) = 0
        // and bottom min(200, 100) = 100.
        for (View view = row; view.getParent() instanceof View; view = (View) view.getParent()) {
            View parent = (View) view.getParent();
            offset += view.getTop() - parent.getScrollY();
            top = Math.max(top, -offset);
            bottom = Math.min(bottom, parent.getHeight() - offset);
        }
        // Fails when no part of the row is visible, rather than touching a spot that nothing
        // shows.
        assertTrue("not on screen: " + text, top < bottom);
        // x is the middle of the row's width and y the middle of its visible part, both in the
        // list's coordinates; for the example above, y is the row's top plus 50.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + (top + bottom) / 2f;
        // Down and up share the same down time, and the up follows 50 milliseconds later, which
        // makes the pair read as a short tap.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The click goes to a new View with no listener and not on any screen, so the only screen
        // AppHost.click can report is one the touch above started.
        return AppHost.click(activity, new View(activity));
    }

    /**
     * Collects texts depth-first, in child order. Any TextView counts, buttons and edit fields
     * included; views of other kinds add nothing, and an empty group gives an empty list.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
