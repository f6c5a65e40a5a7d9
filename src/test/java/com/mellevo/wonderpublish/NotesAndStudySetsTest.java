/*
 * Tests, under Robolectric, three things about a reader's notes and study sets. Annotation actions
 * queued in the user database are sent to a local BackendServer when the app starts. Highlights
 * exported from the notes screen become a study set saved on that server. A study set with a
 * single term is refused. Each test signs in and writes pending actions with queue(). It then
 * drives activities through AppHost and checks the database through queued() and the server
 * through get(), which sends the signed-in user's access token.
 */
package com.mellevo.wonderpublish;

import static com.mellevo.wonderpublish.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import com.android.wslibrary.database.WonderDataSource;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.CreateStudySetActivity;
import com.mellevo.wonderpublish.Views.Activity.ExportNotesActivity;
import com.mellevo.wonderpublish.Views.Activity.ReadNotesActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.BackendServer;

/** A reader's notes and highlights, their sync, and the study sets made of them. */
@RunWith(RobolectricTestRunner.class)
public class NotesAndStudySetsTest {

    /**
     * A new server is started for every test; get() builds its URLs on the same port 18093, so the
     * two must change together.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The port here must match the one hard-coded in get().
        server = BackendServer.start(18093);
        AppHost.startProviders();
        // as on a device, an activity the manifest does not declare cannot be started
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @After
    public void tearDown() throws Exception {
        // the user database outlives the test: what a test leaves queued is taken out
        WonderDataSource data = new WonderDataSource(RuntimeEnvironment.getApplication(), "WonderLibraryUserDB");
        data.openDatabase();
        // Deletes every pending action by its id and uri, including any the server refused, such
        // as the update with id 404 that the first test leaves queued.
        for (JSONObject action : data.getAnnotationActions()) data.deleteAnnotation(action.getString("id"), action.getString("uri"));
        data.closeDatabase();
        // Clearing the token means the next test starts without a signed-in user, and get() has no
        // token to send until it signs in again.
        WonderPublishApplication.getInstance().getPreferences().clearAccessToken();
        server.stop();
    }

    @Test
    public void queuedHighlightsReachTheServerWhenHomeStarts() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // Two creates and one update are queued for uri 1001 of book 11; the first create also
        // carries a range, so a highlight with position data is sent too.
        queue("create", new JSONObject().put("quote", "Solids keep their shape").put("text", "").put("bookId", "11")
                .put("ranges", new JSONArray().put(new JSONObject().put("start", "/p[1]").put("startOffset", 0))));
        queue("create", new JSONObject().put("quote", "Gases fill any container").put("text", "remember").put("bookId", "11"));
        // a change to a note the server does not know is refused, and stays queued
        queue("update", new JSONObject().put("id", "404").put("quote", "Lost").put("bookId", "11"));

        // Starting the app sends the queue; afterwards only the refused update is expected to
        // remain.
        AppHost.start();

        assertEquals(1, queued().size());
        assertEquals("404", queued().get(0).getString("id"));
        // The search uses bookId 11 and uri 1001, the same keys queue() writes under, so it finds
        // exactly the two created notes.
        JSONObject notes = new JSONObject(get("api/annotateSearch?bookId=11&uri=1001"));
        assertEquals(2, notes.getInt("total"));
        JSONArray rows = notes.getJSONArray("rows");
        // The order of rows from the server is not fixed by this test, so the Gases note is picked
        // out by the start of its quote.
        JSONObject gases = rows.getJSONObject(0).getString("quote").startsWith("Gases") ? rows.getJSONObject(0) : rows.getJSONObject(1);
        assertEquals("remember", gases.getString("text"));
    }

    @Test
    public void highlightsExportedToAStudySet() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        queue("create", new JSONObject().put("quote", "Keeps its own shape").put("bookId", "11"));
        queue("create", new JSONObject().put("quote", "Fills any container").put("bookId", "11"));
        AppHost.start();
        // The raw JSON from the server is handed to ReadNotesActivity as its notesData extra.
        String notesData = get("api/annotateSearch?bookId=11&uri=1001");

        Activity notes = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), ReadNotesActivity.class)
                .putExtra("notesData", notesData).putExtra("chapterId", "101"));
        // Checks that the first note is listed before the export button is pressed.
        find(notes, "Keeps its own shape");
        Activity export = AppHost.click(notes, notes.findViewById(R.id.exportFab));
        assertTrue(export instanceof ExportNotesActivity);
        // The export list shows each quote wrapped in double quotes; the notes are tapped in this
        // order, and the expected pairs checked at the end follow the same order.
        tap(export, find(export, "\"Keeps its own shape\""));
        tap(export, find(export, "\"Fills any container\""));
        Activity studySet = AppHost.click(export, export.findViewById(R.id.exportButtonFrame));
        assertTrue(studySet instanceof CreateStudySetActivity);
        // Row 0 and row 1 belong to the two selected quotes; the term typed into each row is
        // paired with that row's quote as its definition.
        RecyclerView rows = studySet.findViewById(R.id.studySetRecyclerView);
        ((TextInputLayout) rows.getChildAt(0).findViewById(R.id.termsEditTxt)).getEditText().setText("Solid");
        ((TextInputLayout) rows.getChildAt(1).findViewById(R.id.termsEditTxt)).getEditText().setText("Gas");
        studySet.findViewById(R.id.saveButtonFrame).performClick();
        // Saving with two pairs opens a dialog that asks for the set's title.
        AlertDialog title = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) title.findViewById(R.id.titleTxt)).setText("Matter in my words");
        title.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the save request time to finish before the activity's state is checked.
        AppHost.run(3000);

        assertTrue(studySet.isFinishing());
        // The result intent's data extra is JSON holding the resId of the created set, which is
        // used to read the set back from the server.
        String resId = new JSONObject(shadowOf(studySet).getResultIntent().getStringExtra("data")).getString("resId");
        JSONObject set = new JSONObject(get("api/getFlashCards?resId=" + resId));
        assertEquals("Matter in my words", set.getString("title"));
        assertEquals("[{\"term\":\"Solid\",\"definition\":\"Keeps its own shape\"},{\"term\":\"Gas\",\"definition\":\"Fills any container\"}]",
                set.getJSONArray("keyValues").toString());
    }

    @Test
    public void aStudySetNeedsTwoPairs() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // A single selected note gives the screen only one row to fill.
        Activity studySet = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), CreateStudySetActivity.class)
                .putExtra("selectedNotes", "[{\"quote\":\"Keeps its own shape\"}]").putExtra("chapterId", "101"));
        RecyclerView rows = studySet.findViewById(R.id.studySetRecyclerView);
        ((TextInputLayout) rows.getChildAt(0).findViewById(R.id.termsEditTxt)).getEditText().setText("Solid");
        studySet.findViewById(R.id.saveButtonFrame).performClick();
        // With one pair, saving shows a toast and opens no title dialog.
        assertEquals(studySet.getString(R.string.minimum_mcq_revision), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    /**
     * Each call opens its own WonderDataSource, stores one pending action under uri 1001 and
     * closes the database again.
     */
    private static void queue(String action, JSONObject annotation) {
        WonderDataSource data = new WonderDataSource(RuntimeEnvironment.getApplication(), "WonderLibraryUserDB");
        data.openDatabase();
        data.insertAnnotationAction("1001", annotation, action);
        data.closeDatabase();
    }

    /**
     * Returns the pending actions; each carries the id and uri that tearDown reads.
     */
    private static java.util.List<JSONObject> queued() {
        WonderDataSource data = new WonderDataSource(RuntimeEnvironment.getApplication(), "WonderLibraryUserDB");
        data.openDatabase();
        java.util.List<JSONObject> actions = data.getAnnotationActions();
        data.closeDatabase();
        return actions;
    }

    /** Asks the stand-in as the signed-in user. */
    private static String get(String path) throws Exception {
        // The path must already hold a query string, because "&siteId=21" is appended; for example
        // "api/getFlashCards?resId=5" becomes ".../api/getFlashCards?resId=5&siteId=21".
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18093/" + path + "&siteId=21").openConnection();
        // The token is read at call time, so get() only works after a sign-in in the same test.
        connection.setRequestProperty("X-Auth-Token", WonderPublishApplication.getInstance().getPreferences().getAccessToken());
        // A response with an error status makes getInputStream throw, which fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Climbs from the found view up to its row, the view whose parent is a RecyclerView. It then
     * sends a down and an up event at the row's centre to the list itself, so the list's own touch
     * handling sees a tap. A row with left 0, width 400, top 100 and height 60 is tapped at (200,
     * 130).
     */
    private static void tap(Activity activity, View view) throws Exception {
        View row = view;
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        RecyclerView list = (RecyclerView) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the app handle the selection before the next tap.
        AppHost.run(500);
    }
}
