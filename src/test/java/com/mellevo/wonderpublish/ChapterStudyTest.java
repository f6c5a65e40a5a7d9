/*
 * Drives the app under Robolectric from a signed-in home to a chapter and checks what the chapter
 * offers for study: making a revision set, adding a term to an existing set, opening flash cards
 * and loading a quiz's learn list. Each test starts the stub backend on port 18093 and the
 * providers, and tearDown clears the access token and stops that server. openChapter signs in and
 * walks home, the free courses tile, the book details and the chapter list, and returns the
 * chapter screen. tap, listOf and addRevisionSet then act on that screen, with AppHost.run called
 * with a number of milliseconds between steps before each check.
 */
package com.mellevo.wonderpublish;

import static com.mellevo.wonderpublish.AppHost.find;
import static com.mellevo.wonderpublish.AppHost.clickable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.AddRevisionActivity;
import com.mellevo.wonderpublish.Views.Activity.FlashCardActivity;
import com.mellevo.wonderpublish.Views.Activity.LearnActivity;
import com.mellevo.wonderpublish.Views.Activity.PracticeActivity;
import com.mellevo.wonderpublish.Views.Activity.RevisionActivity;
import com.mellevo.wonderpublish.services.WonderContentPullService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BackendServer;

/** What a chapter offers for study: revision sets, flash cards, a quiz's learn list. */
@RunWith(RobolectricTestRunner.class)
public class ChapterStudyTest {

    /**
     * A stub backend is started fresh for each test on the same port and stopped in tearDown, so
     * no server outlives its test.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18093);
        AppHost.startProviders();
        // as on a device, an activity the manifest does not declare cannot be started
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @After
    public void tearDown() {
        // Clearing the token keeps one test's sign-in from carrying into the next; every test
        // signs in again through openChapter.
        WonderPublishApplication.getInstance().getPreferences().clearAccessToken();
        server.stop();
    }

    @Test
    public void revisionSetMadeSavedShownAgainAndAskedAsMcq() throws Exception {
        Activity chapter = openChapter("Matter and Heat");
        // The intent that opened the add screen is kept, because the chapter's result is delivered
        // against it by hand below.
        Intent addIntent = addRevisionSet(chapter, "Changes of state");
        Activity add = AppHost.follow(addIntent);
        assertTrue(add instanceof AddRevisionActivity);
        RecyclerView rows = add.findViewById(R.id.addRevisionRecyclerView);
        type(rows.getChildAt(0), "Boiling", "Liquid turning into gas");
        AppHost.click(add, add.findViewById(R.id.addBtnFrame));
        type(rows.getChildAt(1), "Freezing", "Liquid turning into solid");
        AppHost.click(add, add.findViewById(R.id.saveButtonFrame));
        AppHost.run(3000);
        // Saving must finish the add screen. Robolectric does not pass activity results back on
        // its own, so the result code and intent are handed to the chapter through its shadow.
        assertTrue(add.isFinishing());
        shadowOf(chapter).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppHost.run(1000);

        // the new set joins the chapter's sets
        listOf(find(chapter, "Matter terms")).scrollToPosition(1);
        // listOf climbs from the existing set's title to its list, and scrolling to position 1
        // brings the new set's row into view so find can reach it.
        AppHost.run(500);
        // The title sits deep inside the set's row; the loop climbs parents until one holds the
        // revise button, and that is the row whose button is clicked.
        View newSet = find(chapter, "Changes of state");
        while (newSet.findViewById(R.id.reviseBtnTxt) == null) newSet = (View) newSet.getParent();
        Activity revision = AppHost.click(chapter, newSet.findViewById(R.id.reviseBtnTxt));
        assertTrue(revision instanceof RevisionActivity);
        find(revision, "Changes of state");
        find(revision, "Boiling");
        find(revision, "Liquid turning into solid");

        // The MCQ card opens practice. The quiz is checked in the HTML last loaded into the
        // WebView, which must carry a term from the first row typed and a definition from the
        // second.
        Activity practice = AppHost.click(revision, revision.findViewById(R.id.mcqCards));
        assertTrue(practice instanceof PracticeActivity);
        String quiz = shadowOf((WebView) practice.findViewById(R.id.qawebview)).getLastLoadDataWithBaseURL().data;
        assertTrue(quiz.contains("Boiling") && quiz.contains("Liquid turning into solid"));
    }

    @Test
    public void revisionRowTypedThenScrolledAwayAndBackKeepsItsText() throws Exception {
        Activity chapter = openChapter("Matter and Heat");
        Activity add = AppHost.follow(addRevisionSet(chapter, "Changes of state"));
        RecyclerView rows = add.findViewById(R.id.addRevisionRecyclerView);
        type(rows.getChildAt(0), "Boiling", "Liquid turning into gas");
        // more rows than the screen holds; the user scrolls up to the first, down to the foot and up again
        for (int row = 0; row < 6; row++) AppHost.click(add, add.findViewById(R.id.addBtnFrame));
        // Shifts of -100000, +100000 and -100000 pixels are far more than the list's height, so
        // each one reaches the top, the bottom and the top again. Row 0's view can be recycled and
        // rebound in between, so the checks show whether the typed text came back from the adapter
        // or only lived in a view.
        for (int distance : new int[]{-100000, 100000, -100000}) {
            rows.scrollBy(0, distance);
            AppHost.run(500);
        }
        // This is the holder bound to the first row after the last scroll back to the top.
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Boiling", ((TextInputLayout) first.findViewById(R.id.termsEditTxt)).getEditText().getText().toString());
        assertEquals("Liquid turning into gas", ((TextInputLayout) first.findViewById(R.id.definitionEditTxt)).getEditText().getText().toString());
    }

    @Test
    public void termAddedToASetThenScrolledAwayIsSavedOnceBesideTheOthers() throws Exception {
        Activity chapter = openChapter("Matter and Heat");
        View set = find(chapter, "Matter terms");
        while (set.findViewById(R.id.reviseBtnTxt) == null) set = (View) set.getParent();
        Activity revision = AppHost.click(chapter, set.findViewById(R.id.reviseBtnTxt));
        RecyclerView rows = revision.findViewById(R.id.revisionRecyclerView);
        // The set is scrolled to its end before a row is added.
        rows.scrollBy(0, 100000);
        AppHost.run(500);
        AppHost.click(revision, revision.findViewById(R.id.addBtnFrame));
        // The new row lands at adapter position 5. Position 0 comes before the terms, and the
        // set's four terms, Solid, Liquid, Gas and Melting, fill positions 1 to 4, as the expected
        // list below bears out.
        View added = rows.findViewHolderForAdapterPosition(5).itemView;
        ((TextInputLayout) added.findViewById(R.id.termsEditTxtHolder)).getEditText().setText("Boiling");
        ((TextInputLayout) added.findViewById(R.id.definitionEditTxtHolder)).getEditText().setText("Liquid turning into gas");
        // back up to the first terms, and saved from there
        rows.scrollBy(0, -100000);
        AppHost.run(500);
        // Saving while the new row is scrolled out of view checks that its text was kept even if
        // its view was recycled.
        AppHost.click(revision, revision.findViewById(R.id.saveButtonFrame));
        AppHost.run(3000);

        // the set as shown again, every term row bound in turn
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rows.getAdapter();
        // Each row is bound into a freshly created holder rather than read off the screen, so rows
        // out of view are read too.
        List<String> terms = new ArrayList<>();
        // Positions 0 and getItemCount() - 1 are skipped. With the five expected terms the adapter
        // holds seven items and i runs from 1 to 5. A term saved twice would show up as an extra
        // entry and fail the equality.
        for (int i = 1; i < adapter.getItemCount() - 1; i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(rows, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            terms.add(((TextInputLayout) row.itemView.findViewById(R.id.termsEditTxtHolder)).getEditText().getText().toString());
        }
        assertEquals(List.of("Solid", "Liquid", "Gas", "Melting", "Boiling"), terms);
    }

    @Test
    public void flashCardsOfTheChapterShownFromTheTemplate() throws Exception {
        Activity chapter = openChapter("Living World");
        // The flash card set is opened by clicking the clickable view around its title; the click
        // must land on FlashCardActivity.
        Activity cards = AppHost.click(chapter, clickable(find(chapter, "Cell parts")));
        assertTrue(cards instanceof FlashCardActivity);
        // The cards are checked in the data last loaded into the WebView. The template's
        // displayFlashCards call must carry one term of the set and its definition.
        String page = shadowOf((WebView) cards.findViewById(R.id.flashcardwebview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("displayFlashCards({") && page.contains("Nucleus") && page.contains("Encloses the cell"));
    }

    @Test
    public void learnListShowsTheQuizChallenges() throws Exception {
        openChapter("Matter and Heat");
        // The learn screen is started directly, with the extras for quiz 1003 of book 11, chapter
        // 0, as a multiple choice activity.
        Activity learn = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), LearnActivity.class)
                .putExtra("activityType", "Multiple Choice Questions").putExtra("bookId", "11")
                .putExtra("chapterId", 0).putExtra("quizId", "1003"));
        // the host runs the service the screen starts
        Intent service;
        // Started services are taken in order until one names WonderContentPullService. An intent
        // without a component gives null for its class name and is passed over.
        do service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!WonderContentPullService.class.getName().equals(service.getComponent() == null ? null : service.getComponent().getClassName()));
        // Robolectric does not run started services, so the service is built from that intent and
        // given one start command with start id 1.
        Robolectric.buildService(WonderContentPullService.class, service).create().startCommand(0, 1);
        AppHost.run(3000);
        // the quiz's three questions
        assertEquals(3, ((RecyclerView) learn.findViewById(R.id.learnlist)).getAdapter().getItemCount());
        // the user reads the screen's note and dismisses it
        find(learn, "Loading questions & answers might take some time...");
        // The screen's note is dismissed through its OK button, found by text, and the test then
        // waits for the dismissal to finish.
        find(learn, "OK").performClick();
        AppHost.run(1000);
    }

    /** From the start: home, the free courses tile, the book, its chapters, the chapter. */
    private static Activity openChapter(String name) throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Activity home = AppHost.start();
        Activity courses = AppHost.click(home, home.findViewById(R.id.layout_free_course));
        // The free course list takes its clicks from the touch stream, so the book's row is tapped
        // through tap rather than clicked.
        Activity details = tap(courses, find(courses, "Basic Science Notes"));
        Activity chapters = AppHost.click(details, details.findViewById(R.id.bookDetailsActionBtn));
        // tap returns the chapter screen it starts, or the chapters screen itself if the tap
        // started nothing.
        return tap(chapters, find(chapters, name));
    }

    /** Names a new revision set on the chapter page and returns the intent of the screen that opens. */
    private static Intent addRevisionSet(Activity chapter, String title) throws Exception {
        AppHost.click(chapter, find(chapter, "Add a revision set"));
        // The naming prompt is the latest dialog. The first child of its custom area is the text
        // field for the set's title.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText(title);
        // Confirming starts the add screen. Its intent is taken from the chapter's queue of
        // started activities, and getNextStartedActivity removes that entry.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(500);
        return shadowOf(chapter).getNextStartedActivity();
    }

    /**
     * Fills a row's term and definition through the EditText inside each TextInputLayout; row must
     * be a row of the add list that is already laid out.
     */
    private static void type(View row, String term, String definition) {
        ((TextInputLayout) row.findViewById(R.id.termsEditTxt)).getEditText().setText(term);
        ((TextInputLayout) row.findViewById(R.id.definitionEditTxt)).getEditText().setText(definition);
    }

    /** Taps the row of a list that takes its clicks from the touch stream, and follows what it starts. */
    private static Activity tap(Activity activity, View view) throws Exception {
        // The loop climbs until the parent is the RecyclerView, so row is the list's direct child
        // and its left and top are in the list's own coordinates, which the touch events need.
        View row = view;
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        RecyclerView list = listOf(row);
        // The touch point is the row's centre. For example, a row at left 0 and top 300 that is
        // 1080 wide and 200 high gives x 540 and y 400.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart at the same point make a tap that the list's touch handling
        // can read as a click.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.run(2000);
        // If nothing was started, the same activity comes back, so callers can tap rows that only
        // change the current screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? activity : AppHost.follow(next);
    }

    /**
     * Returns view itself when it already is a RecyclerView; otherwise it returns the nearest
     * RecyclerView above it.
     */
    private static RecyclerView listOf(View view) {
        while (!(view instanceof RecyclerView)) view = (View) view.getParent();
        return (RecyclerView) view;
    }
}
