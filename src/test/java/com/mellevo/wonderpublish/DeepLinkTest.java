/*
 * Starts the app the way a Firebase dynamic link arrives, through the splash screen, and checks
 * which screen each link ends on for a signed-in user. open puts a query into a long link,
 * serializes it as DynamicLinkData into the extra the dynamic links library reads, and follows the
 * screens that start. setUp starts the stub backend and the providers. tearDown clears the stored
 * deep link and the login state and stops the server, so no link is followed again by the next
 * test.
 */
package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.ResourceKeys;
import com.mellevo.wonderpublish.Views.Activity.NewSplashScreen;
import com.mellevo.wonderpublish.Views.Activity.ReadChapterActivity;
import com.mellevo.wonderpublish.Views.Activity.ShopBookDetailsActivity;
import com.mellevo.wonderpublish.Views.Activity.TestInstructionActivity;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

/** Links that open the app: through the splash to home, and on to the screen they name. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(18093);
        AppHost.startProviders();
    }

    @After
    public void tearDown() {
        // the home clears the followed link when it closes, which the tests' screens never do
        WonderPublishApplication.getInstance().getPreferences().setDeepLink(null);
        WonderPublishApplication.getInstance().updateLoginState(false, "");
        server.stop();
    }

    @Test
    public void aBookLinkOpensItsDetailsAndAResourceLinkItsScreen() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // A BOOKDETAILS link for book 12 must land on that book's shop details screen, with its
        // title shown.
        Activity details = open("bookId=12&resType=BOOKDETAILS");
        assertTrue(details instanceof ShopBookDetailsActivity);
        assertEquals("General Knowledge Guide", ((TextView) details.findViewById(R.id.bookDetailsTitleTxt)).getText().toString());

        // A Notes link must open the reader and carry the resource id on as its RESOURCE_ID extra.
        Activity notes = open("bookId=11&chapterId=101&resId=1001&resType=Notes");
        assertTrue(notes instanceof ReadChapterActivity);
        assertEquals("1001", notes.getIntent().getStringExtra(ResourceKeys.RESOURCE_ID));
    }

    @Test
    public void aQuizLinkOpensTheQuizOnlyInsideItsTimeWindow() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        // Quiz 3001 of book 13 can be taken now, so its link reaches the test instructions, and
        // afterwards the stored link reads as empty.
        assertTrue(open("bookId=13&chapterId=301&resId=3001&resType=Multiple%20Choice%20Questions") instanceof TestInstructionActivity);
        assertEquals("", WonderPublishApplication.getInstance().getPreferences().getDeepLink().toString()); // used up

        // Quiz 7002 of book 17 has not started, so the app stays on home and says so in a
        // snackbar.
        Activity home = open("bookId=17&chapterId=701&resId=7002&resType=Multiple%20Choice%20Questions");
        assertTrue(home instanceof WAHomeScreenActivity);
        TextView message = home.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Test has not started yet", message.getText().toString());
    }

    /** Starts the app from a dynamic link the way Play services hands one over, and follows it. */
    static Activity open(String query) throws Exception {
        // The query is appended as given, so its values must already be URL-encoded, as the %20 in
        // the quiz type is.
        String link = "https://www.mellevo.example/resources/open?" + query;
        // The intent's data is the short link, and its class is set to the splash screen, so the
        // app handles it without intent resolution.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mellevo.page.link/x"))
                .setClass(RuntimeEnvironment.getApplication(), NewSplashScreen.class);
        // The short link and the long link go in with the current time as the click time, under
        // the extra name the dynamic links library reads the link from.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData("https://mellevo.page.link/x", link, 0, System.currentTimeMillis(), null, null),
                intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        return AppHost.follow(intent);
    }
}
