package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18093);
        AppHost.startProviders();
        // the device's zone is one of zero offset (UTC), as this host's
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    @After
    public void tearDown() {
        WonderPublishApplication.getInstance().getPreferences().clearAccessToken();
        WonderPublishApplication.getInstance().getPreferences().setUserPrivileges("");
        server.stop();
        TimeZone.setDefault(null);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }

    @Test
    public void playerChatSendsAndShowsPushedMessages() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // the intent the live classes list gives the class on now (LiveClassesTest follows that hop)
        Activity player = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), CustomMediaPlayer.class)
                .putExtra("intent", "videos").putExtra("resLink", "algebraLive01").putExtra("videoUrl", "http://www.youtube.com/watch?v=algebraLive01")
                .putExtra("allowComments", "on").putExtra("displayComments", "on").putExtra("videoResName", "Algebra all-day live room").putExtra("videoResId", "5102"));
        RecyclerView chat = player.findViewById(R.id.chatMessageRecyclerView);
        EditText input = player.findViewById(R.id.commentInputText);
        input.setText("When is the test?");
        player.findViewById(R.id.sendCommentImageView).performClick();
        AppHost.run(2000);
        // the message went to the chat of the video on the stand-in
        String comments = new String(new URL("http://localhost:18093/local.com/api/getAllUserComments?resId=5102&siteId=21").openStream().readAllBytes());
        assertTrue(comments.contains("\"message\":\"When is the test?\",\"sender\":\"Asha Rao\""));

        Robolectric.setupService(WSFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("messageType", "new_message").addData("messageId", "m9").addData("sender", "Teacher").addData("message", "Tomorrow")
                .addData("resId", "5102").addData("chatMessageNo", "2").build());
        AppHost.run(2000);
        chat.measure(0, 0);
        chat.layout(0, 0, 1000, 5000);
        List<String> shown = StoreTest.texts(chat);
        assertTrue(shown.indexOf("When is the test?") >= 0 && shown.indexOf("When is the test?") < shown.indexOf("Tomorrow"));
        assertEquals("Teacher", shown.get(shown.indexOf("Tomorrow") - 2));
    }

    /** The texts of the player's chat, the whole list laid out. */
    private static List<String> chat(Activity player) {
        RecyclerView chat = player.findViewById(R.id.chatMessageRecyclerView);
        chat.measure(0, 0);
        chat.layout(0, 0, 1000, 5000);
        return StoreTest.texts(chat);
    }

    @Test
    public void moderatorDeletesAMessageAndBlocksAndUnblocksItsSender() throws Exception {
        AppHost.signIn("9000000002", "ravi123");
        String ravi = WonderPublishApplication.getInstance().getPreferences().getAccessToken();
        assertEquals(200, ask(ravi, "Buy cheap followers"));
        AppHost.signIn("9000000003", "meena123");
        // nothing in the app stores the privilege the player reads: the test gives the moderator's
        WonderPublishApplication.getInstance().getPreferences().setUserPrivileges("ROLE_USER_LOGIN_RESET_MANAGER");
        Activity player = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), CustomMediaPlayer.class)
                .putExtra("intent", "videos").putExtra("resLink", "algebraLive01").putExtra("videoUrl", "http://www.youtube.com/watch?v=algebraLive01")
                .putExtra("allowComments", "on").putExtra("displayComments", "on").putExtra("videoResName", "Algebra all-day live room").putExtra("videoResId", "5102"));
        // YouTube gives no live stream here, so the chat shows what is pushed to it: Ravi's message
        String sent = new String(new URL("http://localhost:18093/local.com/api/getAllUserComments?resId=5102&siteId=21").openStream().readAllBytes());
        Robolectric.setupService(WSFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("messageType", "new_message").addData("messageId", new JSONObject(sent).getJSONArray("comments").getJSONObject(0).getString("messageId"))
                .addData("sender", "Ravi Kumar").addData("message", "Buy cheap followers").addData("resId", "5102").addData("chatMessageNo", "1").build());
        AppHost.run(2000);
        RecyclerView chat = player.findViewById(R.id.chatMessageRecyclerView);
        chat.measure(0, 0);
        chat.layout(0, 0, 1000, 5000);
        AppHost.click(player, StoreTest.row(chat, "Buy cheap followers").findViewById(R.id.optionsImageView));
        LibraryTest.pick(LibraryTest.popupList(), "Block user");
        assertEquals(403, ask(ravi, "Still here"));
        AppHost.click(player, StoreTest.row(chat, "Buy cheap followers").findViewById(R.id.optionsImageView));
        LibraryTest.pick(LibraryTest.popupList(), "Unblock user");
        assertEquals(200, ask(ravi, "Sorry"));
        AppHost.click(player, StoreTest.row(chat, "Buy cheap followers").findViewById(R.id.optionsImageView));
        LibraryTest.pick(LibraryTest.popupList(), "Delete");
        // the message leaves the player's list (its row fades out by the list's animation)
        assertEquals(0, chat.getAdapter().getItemCount());
        String comments = new String(new URL("http://localhost:18093/local.com/api/getAllUserComments?resId=5102&siteId=21").openStream().readAllBytes());
        assertFalse(comments.contains("Buy cheap followers"));
        assertTrue(comments.contains("Sorry"));
    }

    /** Sends a chat message to the live class as the holder of the token; the stand-in's status. */
    private static int ask(String token, String message) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:18093/local.com/api/addQuestion?siteId=21&resId=5102&message="
                + URLEncoder.encode(message, "UTF-8")).openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("X-Auth-Token", token);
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
        assertEquals("https://player.vimeo.com/video/5102", shadowOf((WebView) player.findViewById(R.id.WebView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, player.findViewById(R.id.chatParentLayout).getVisibility());
        assertTrue(chat(player).contains("Is the class on?"));
        ((EditText) player.findViewById(R.id.commentInputText)).setText("Audio is low");
        player.findViewById(R.id.sendCommentImageView).performClick();
        AppHost.run(2000);
        String comments = new String(new URL("http://localhost:18093/local.com/api/getAllUserComments?resId=5102&siteId=21").openStream().readAllBytes());
        assertTrue(comments.contains("\"message\":\"Audio is low\""));
    }

    @Test
    public void videoExplanationTakesTheErrorPathWithoutAStream() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // the intent the quiz's "video explanation" gives (QuizJsInterface.videoExplanationClicked)
        Activity clip = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), VideoExplainationDialogActivity.class)
                .putExtra("videoUrl", "http://www.youtube.com/watch?v=matterClip01").putExtra("shopView", false).putExtra("intent", "videos")
                .putExtra("resLink", "matterClip01").putExtra("startTime", "30").putExtra("endTime", "90"));
        AppHost.run(2000);
        // YouTube gives no stream here: the clip says so
        assertTrue(StoreTest.texts(clip.getWindow().getDecorView()).contains("Video Is Not Available."));
    }

    @Test
    public void backgroundAudioPlaysWithItsNotificationAndStops() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        Context app = RuntimeEnvironment.getApplication();
        ServiceController<AudioPlayerService> controller = Robolectric.buildService(AudioPlayerService.class,
                new Intent(app, AudioPlayerService.class).setAction("Start_Service")
                        .putExtra("videoUrl", "http://localhost:18093/local.com/video/greetings.mp4").putExtra("resLink", "greetings01")
                        .putExtra("audioTitle", "Greetings lesson").putExtra("audioDesc", "Spoken English").putExtra("shareAudio", "https://links.example/greetings"));
        AudioPlayerService service = controller.create().startCommand(0, 1).get();
        AppHost.run(3000);
        assertTrue(AudioPlayerService.playerActive);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NewSplashScreen.class.getName(), open.getComponent().getClassName());

        controller.withIntent(new Intent(app, AudioPlayerService.class).setAction("Stop_Service")).startCommand(0, 2);
        AppHost.run(1000);
        assertFalse(AudioPlayerService.playerActive);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
