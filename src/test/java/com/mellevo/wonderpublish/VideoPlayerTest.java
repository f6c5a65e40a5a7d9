/*
 * Robolectric tests of the app's video players against a local BackendServer: the ExoPlayer screen
 * with its live chat, the explanation clip, the Vimeo web player and the background audio service.
 * setUp starts the server and AppHost's providers and sets both the Java and the Joda default time
 * zones to UTC; tearDown clears the stored token and privileges, stops the server and restores
 * both zones. The tests post chat messages straight to the server over HTTP through ask, and
 * deliver pushes by calling the messaging service's onMessageReceived.
 */
package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.messaging.RemoteMessage;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.CustomMediaPlayer;
import com.mellevo.wonderpublish.services.WSFirebaseMessagingService;

import com.mellevo.wonderpublish.Views.Activity.NewSplashScreen;
import com.mellevo.wonderpublish.Views.Activity.VideoExplainationDialogActivity;
import com.mellevo.wonderpublish.Views.Activity.VimeoMediaPlayer;
import com.mellevo.wonderpublish.services.AudioPlayerService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.BackendServer;

/** The video players: the player with its chat, the explanation clip, the Vimeo web player, the background audio. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * Created in setUp and stopped in tearDown, so each test has its own server on port 18093.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18093);
        AppHost.startProviders();
        // the device's zone is one of zero offset (UTC), as this host's
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Joda keeps a default zone of its own apart from java.util.TimeZone, so both are set.
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    @After
    public void tearDown() {
        // Clears the token and privileges that the sign-ins stored, so neither carries into the
        // next test.
        WonderPublishApplication.getInstance().getPreferences().clearAccessToken();
        WonderPublishApplication.getInstance().getPreferences().setUserPrivileges("");
        server.stop();
        // Passing null restores the JVM's own default zone; Joda is reset after it because it
        // reads TimeZone.getDefault().
        TimeZone.setDefault(null);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }

    @Test
    public void liveClassPlaysWithItsChatThatLoadsSendsAndShowsPushedMessages() throws Exception {
        // The second account posts a message first, through ask with its own token; then the first
        // account signs in and opens the player.
        AppHost.signIn("9000000002", "ravi123");
        assertEquals(200, ask(WonderPublishApplication.getInstance().getPreferences().getAccessToken(), "Is the class on?"));
        AppHost.signIn("9000000001", "asha123");
        // the intent the live classes list gives the class on now (LiveClassesTest follows that hop)
        Activity player = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), CustomMediaPlayer.class)
                .putExtra("intent", "videos").putExtra("resLink", "algebraLive01").putExtra("videoUrl", "http://www.youtube.com/watch?v=algebraLive01")
                .putExtra("allowComments", "on").putExtra("displayComments", "on").putExtra("videoResName", "Algebra all-day live room").putExtra("videoResId", "5102"));
        // the class plays live from YouTube's stand-in, with its chat and Ravi's message in it
        SimpleExoPlayer exo = playerOf(player, R.id.video_view);
        // The player plays the 240p playlist of the video's link from the local server.
        assertEquals("http://localhost:18093/local.com/video/algebraLive01-240p.m3u8", exo.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(exo.isCurrentWindowLive());
        assertEquals(View.VISIBLE, player.findViewById(R.id.exo_live_video).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.chatParentLayout).getVisibility());
        // The chat loaded on opening already holds the second account's message.
        assertTrue(chat(player).contains("Is the class on?"));
        EditText input = player.findViewById(R.id.commentInputText);
        input.setText("When is the test?");
        player.findViewById(R.id.sendCommentImageView).performClick();
        // Sending goes through the app; after two seconds of queued work the server's comment list
        // for resource 5102 must hold it.
        AppHost.run(2000);
        // the message went to the chat of the video on the stand-in
        String comments = new String(new URL("http://localhost:18093/local.com/api/getAllUserComments?resId=5102&siteId=21").openStream().readAllBytes());
        assertTrue(comments.contains("\"message\":\"When is the test?\",\"sender\":\"Asha Rao\""));

        // A push is delivered by calling onMessageReceived on a service set up by Robolectric; its
        // resId 5102 matches the open player's videoResId.
        Robolectric.setupService(WSFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("messageType", "new_message").addData("messageId", "m9").addData("sender", "Teacher").addData("message", "Tomorrow")
                .addData("resId", "5102").addData("chatMessageNo", "2").build());
        AppHost.run(2000);
        List<String> shown = chat(player);
        // The message sent from the player must come before the pushed one in the chat's texts.
        assertTrue(shown.indexOf("When is the test?") >= 0 && shown.indexOf("When is the test?") < shown.indexOf("Tomorrow"));
        // In a chat row the sender's text lies two entries before the message, so "Teacher" is
        // found two places before "Tomorrow".
        assertEquals("Teacher", shown.get(shown.indexOf("Tomorrow") - 2));
    }

    @Test
    public void chapterVideoPlaysInTheQualityAndSpeedChosenAndResumes() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // Opens the chapter through My Courses, as a signed-in user would.
        Activity content = matterAndHeat();
        View row = heatVideoRow(content);
        Activity player = AppHost.click(content, AppHost.find(row, "WATCH NOW"));
        SimpleExoPlayer exo = playerOf(player, R.id.video_view);
        assertEquals("http://localhost:18093/local.com/video/heatVideo01-240p.wav", exo.getCurrentMediaItem().playbackProperties.uri.toString());
        // A position above zero shows that playback has advanced.
        assertTrue(exo.getCurrentPosition() > 0);

        assertEquals(List.of("240p", "360p", "480p", "720p"), menu(player, R.id.exo_videoquality));
        long at = exo.getCurrentPosition();
        // Switching to 480p must load the 480p file of the same video.
        pick("480p");
        // The player is read from the view again after the switch, and its position must not be
        // behind the one before it.
        exo = playerOf(player, R.id.video_view);
        assertEquals("http://localhost:18093/local.com/video/heatVideo01-480p.wav", exo.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(exo.getCurrentPosition() >= at);

        assertTrue(menu(player, R.id.exo_playspeed).containsAll(List.of("0.5", "NORMAL", "1.5", "2")));
        pick("1.5");
        // The speed picked in the menu is applied to the player's playback parameters.
        assertEquals(1.5f, exo.getPlaybackParameters().speed, 0);

        // left and opened again, it goes on where it was left
        AppHost.run(2000);
        at = exo.getCurrentPosition();
        // Back leaves the player; opening the same row again must give a new CustomMediaPlayer
        // that starts no earlier than where the old one stopped.
        player.onBackPressed();
        AppHost.run(1000);
        Activity again = AppHost.click(content, AppHost.find(row, "WATCH NOW"));
        assertTrue(again != player && again instanceof CustomMediaPlayer);
        assertTrue(playerOf(again, R.id.video_view).getCurrentPosition() >= at);
    }

    /** The chapter page of Matter and Heat in Basic Science Notes, opened from My Courses. */
    private static Activity matterAndHeat() throws Exception {
        Activity home = AppHost.start();
        // myCourses returns a View, so it is cast to RecyclerView for row.
        View book = StoreTest.row((RecyclerView) StoreTest.myCourses(home), "Basic Science Notes");
        // The book opens by a click on its row's item frame, not on the row itself.
        Activity chapters = AppHost.click(home, book.findViewById(R.id.librarybookitemframe));
        return StoreTest.tap(chapters, chapters.findViewById(R.id.chaptersListRecyclerView), "Matter and Heat");
    }

    /** The chapter page's row of the video Heat explained, with its actions. */
    private static View heatVideoRow(Activity content) {
        // Finds the view showing the video's title, then climbs to the first ancestor whose texts
        // include "WATCH NOW", which is the row holding the video's actions.
        View row = AppHost.find(content.findViewById(R.id.booksectionviewpager), "Heat explained");
        while (!StoreTest.texts(row).contains("WATCH NOW")) row = (View) row.getParent();
        return row;
    }

    /** The texts of the player's chat, the whole list laid out. */
    private static List<String> chat(Activity player) {
        RecyclerView chat = player.findViewById(R.id.chatMessageRecyclerView);
        // A measure spec of 0 is UNSPECIFIED with size 0; laying the list out at 1000 by 5000
        // makes it bind rows beyond the window, so texts sees the whole chat.
        chat.measure(0, 0);
        chat.layout(0, 0, 1000, 5000);
        return StoreTest.texts(chat);
    }

    private static SimpleExoPlayer playerOf(Activity activity, int view) {
        // Every read of the player also asserts that it has no playback error.
        SimpleExoPlayer exo = (SimpleExoPlayer) ((PlayerView) activity.findViewById(view)).getPlayer();
        assertNull(exo.getPlayerError());
        return exo;
    }

    /** Opens the player's menu behind the button; gives its entries. */
    private static List<String> menu(Activity player, int button) throws Exception {
        // The click opens a popup window; its list is then taken from the latest popup the
        // application shadow recorded.
        AppHost.click(player, player.findViewById(button));
        RecyclerView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.videopopuplist);
        // Laid out at a large size for the same reason as the chat: so every entry is bound and
        // readable.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return StoreTest.texts(list);
    }

    /** Picks the entry of the player's menu that pops up last. */
    private static void pick(String entry) throws Exception {
        // The matched text may not be clickable itself, so AppHost.clickable gives the view that
        // takes the click.
        AppHost.clickable(AppHost.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry)).performClick();
        AppHost.run(2000);
    }

    @Test
    public void moderatorDeletesAMessageAndBlocksAndUnblocksItsSender() throws Exception {
        AppHost.signIn("9000000002", "ravi123");
        // The second account's token is kept so it can keep posting after the moderator signs in.
        String ravi = WonderPublishApplication.getInstance().getPreferences().getAccessToken();
        assertEquals(200, ask(ravi, "Buy cheap followers"));
        // The third account logs in through OnboardingAccountTest.logIn and is the one that acts
        // as moderator below.
        OnboardingAccountTest.logIn("9000000003", "meena123");
        Activity player = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), CustomMediaPlayer.class)
                .putExtra("intent", "videos").putExtra("resLink", "algebraLive01").putExtra("videoUrl", "http://www.youtube.com/watch?v=algebraLive01")
                .putExtra("allowComments", "on").putExtra("displayComments", "on").putExtra("videoResName", "Algebra all-day live room").putExtra("videoResId", "5102"));
        // the chat shows Ravi's message (its push, as sent, finds it there)
        String sent = new String(new URL("http://localhost:18093/local.com/api/getAllUserComments?resId=5102&siteId=21").openStream().readAllBytes());
        // The push's messageId is read from the server's first stored comment, so the pushed
        // message carries the same id as the one stored.
        Robolectric.setupService(WSFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("messageType", "new_message").addData("messageId", new JSONObject(sent).getJSONArray("comments").getJSONObject(0).getString("messageId"))
                .addData("sender", "Ravi Kumar").addData("message", "Buy cheap followers").addData("resId", "5102").addData("chatMessageNo", "1").build());
        AppHost.run(2000);
        RecyclerView chat = player.findViewById(R.id.chatMessageRecyclerView);
        // Laid out large so the message's row and its options icon exist for the clicks below.
        chat.measure(0, 0);
        chat.layout(0, 0, 1000, 5000);
        AppHost.click(player, StoreTest.row(chat, "Buy cheap followers").findViewById(R.id.optionsImageView));
        LibraryTest.pick(LibraryTest.popupList(), "Block user");
        // Once the sender is blocked the server refuses its message with 403.
        assertEquals(403, ask(ravi, "Still here"));
        AppHost.click(player, StoreTest.row(chat, "Buy cheap followers").findViewById(R.id.optionsImageView));
        LibraryTest.pick(LibraryTest.popupList(), "Unblock user");
        // After the unblock it may post again, so "Sorry" is stored while "Still here" was
        // refused.
        assertEquals(200, ask(ravi, "Sorry"));
        AppHost.click(player, StoreTest.row(chat, "Buy cheap followers").findViewById(R.id.optionsImageView));
        LibraryTest.pick(LibraryTest.popupList(), "Delete");
        // the message leaves the player's list (its row fades out by the list's animation)
        assertEquals(0, chat.getAdapter().getItemCount());
        // The deleted message is gone from the server, and the message posted after the unblock
        // remains.
        String comments = new String(new URL("http://localhost:18093/local.com/api/getAllUserComments?resId=5102&siteId=21").openStream().readAllBytes());
        assertFalse(comments.contains("Buy cheap followers"));
        assertTrue(comments.contains("Sorry"));
    }

    /** Sends a chat message to the live class as the holder of the token; the stand-in's status. */
    private static int ask(String token, String message) throws Exception {
        // The message travels URL-encoded in the query string, with no request body; the token
        // goes in the X-Auth-Token header.
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:18093/local.com/api/addQuestion?siteId=21&resId=5102&message="
                + URLEncoder.encode(message, "UTF-8")).openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("X-Auth-Token", token);
        // getResponseCode sends the request and gives the status without reading the body.
        return post.getResponseCode();
    }

    @Test
    public void vimeoWebPlayerLoadsItsLinkWithTheChat() throws Exception {
        AppHost.signIn("9000000002", "ravi123");
        assertEquals(200, ask(WonderPublishApplication.getInstance().getPreferences().getAccessToken(), "Is the class on?"));
        AppHost.signIn("9000000001", "asha123");
        // nothing else starts it: the intent its code reads
        Activity player = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), VimeoMediaPlayer.class)
                .putExtra("resLink", "https://player.vimeo.com/video/5102").putExtra("allowComments", "on").putExtra("displayComments", "on")
                .putExtra("videoResName", "Algebra all-day live room").putExtra("videoResId", "5102"));
        // The web view must load the resLink extra exactly as it was passed.
        assertEquals("https://player.vimeo.com/video/5102", shadowOf((WebView) player.findViewById(R.id.WebView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, player.findViewById(R.id.chatParentLayout).getVisibility());
        // The web player shows the same chat as the ExoPlayer screen, loaded from the server.
        assertTrue(chat(player).contains("Is the class on?"));
        ((EditText) player.findViewById(R.id.commentInputText)).setText("Audio is low");
        player.findViewById(R.id.sendCommentImageView).performClick();
        AppHost.run(2000);
        String comments = new String(new URL("http://localhost:18093/local.com/api/getAllUserComments?resId=5102&siteId=21").openStream().readAllBytes());
        assertTrue(comments.contains("\"message\":\"Audio is low\""));
    }

    @Test
    public void videoExplanationPlaysItsClipOrSaysTheVideoIsNotAvailable() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // the Matter quiz answered and submitted: its results link the video explanation of a question that has one
        Activity content = matterAndHeat();
        // scrollTo brings the chapter's "PRACTICE NOW" action into view before it is clicked.
        Activity practice = AppHost.click(content, AppHost.scrollTo(content.findViewById(R.id.booksectionviewpager), "PRACTICE NOW"));
        // WebPage drives the quiz inside the practice screen's web view: an answer is chosen, then
        // submitted.
        WebPage results = new WebPage(practice.findViewById(R.id.qawebview));
        results.click("100 C");
        results.click("Submit");
        // In the results, the link next to the question that has an explanation video opens the
        // clip screen.
        Activity clip = results.click(practice, "At sea level water boils at", "Video explanation");
        assertTrue(clip instanceof VideoExplainationDialogActivity);
        SimpleExoPlayer exo = playerOf(clip, R.id.player_view);
        // Only the start of the link is checked, so any quality of the heat video passes.
        assertTrue(exo.getCurrentMediaItem().playbackProperties.uri.toString().startsWith("http://localhost:18093/local.com/video/heatVideo01-"));
        // The clip's position must be at least 5000 milliseconds.
        assertTrue(exo.getCurrentPosition() >= 5000);
        // it closes at the clip's end
        for (int i = 0; i < 60 && !clip.isFinishing(); i++) AppHost.run(1000);
        assertTrue(clip.isFinishing());

        // a video YouTube's stand-in does not hold
        clip = results.click(practice, "Heat flows from", "Video explanation");
        // The second question's video is not held on the server, so the screen shows its
        // not-available text instead of playing.
        AppHost.run(2000);
        assertTrue(StoreTest.texts(clip.getWindow().getDecorView()).contains("Video Is Not Available."));
    }

    @Test
    public void backgroundAudioPlaysWithItsNotificationAndStops() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Context app = RuntimeEnvironment.getApplication();
        Activity content = matterAndHeat();
        // Clears the services started so far, so the next started service is the one "LISTEN NOW"
        // asks for.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        AppHost.click(content, AppHost.find(heatVideoRow(content), "LISTEN NOW"));
        // the app asks for the service with the short link Play services' stand-in made; the device starts it
        Intent listen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The shareAudio extra must be a short link matching this pattern.
        assertTrue(listen.getStringExtra("shareAudio").matches("https://app-links\\.example/\\w+"));
        // The service is built with the very intent the app sent, then created and started with
        // start id 1.
        ServiceController<AudioPlayerService> controller = Robolectric.buildService(AudioPlayerService.class, listen);
        AudioPlayerService service = controller.create().startCommand(0, 1).get();
        AppHost.run(3000);
        // The service's static playerActive flag shows that playback began.
        assertTrue(AudioPlayerService.playerActive);
        // it plays what YouTube's stand-in gives: no error, and the notification offers to pause
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().noneMatch(sent -> "AUDIO_ERROR".equals(sent.getAction())));
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // While playing, the foreground notification offers a "Pause" action.
        assertTrue(Arrays.stream(shown.actions).anyMatch(action -> "Pause".contentEquals(action.title)));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping the notification opens the splash screen.
        assertEquals(NewSplashScreen.class.getName(), open.getComponent().getClassName());

        // The same service receives a "Stop_Service" intent as start id 2.
        controller.withIntent(new Intent(app, AudioPlayerService.class).setAction("Stop_Service")).startCommand(0, 2);
        AppHost.run(1000);
        assertFalse(AudioPlayerService.playerActive);
        // After the stop the player is no longer active and the service has stopped itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
