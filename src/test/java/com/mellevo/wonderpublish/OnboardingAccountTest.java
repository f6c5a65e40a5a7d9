/*
 * Robolectric tests drive the onboarding and account screens end to end against a local
 * BackendServer: the intro slides, the storage permission on the welcome screen, login by password
 * or by code, sign-up, password reset, and logout from the drawer or by push. Each test gets a
 * fresh server in setUp. tearDown resets the static forced-login flag, clears the access token and
 * stops the server, so the next test starts signed out. Screens are opened and tapped through
 * AppHost. answer feeds a result to the last permission request, shown and find look up a view by
 * its exact text, and status queries the server directly with a token.
 */
package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.messaging.RemoteMessage;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.ForgotPasswordActivity;
import com.mellevo.wonderpublish.Views.Activity.NewLoginActivity;
import com.mellevo.wonderpublish.Views.Activity.NewWelcomeActivity;
import com.mellevo.wonderpublish.Views.Activity.PermissionSettingsActivity;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;
import com.mellevo.wonderpublish.Views.Activity.WelcomeActivity;
import com.mellevo.wonderpublish.Views.Fragment.CustomOnBoardSlide2;
import com.mellevo.wonderpublish.Views.Fragment.CustomOnBoardSlide3;
import com.mellevo.wonderpublish.Views.Fragment.CustomOnBoardSlide4;
import com.mellevo.wonderpublish.Views.Fragment.CustomOnBoardSlide5;
import com.mellevo.wonderpublish.Views.Fragment.CustomOnBoardSlide6;
import com.mellevo.wonderpublish.Views.PrefManager;
import com.mellevo.wonderpublish.services.WSFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.BackendServer;

/** Onboarding and the account: intro slides, welcome permission, login, sign-up, passwords, logout. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingAccountTest {

    /**
     * One server per test, created in setUp and stopped in tearDown.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The fixed port must be free again when the next test starts, which is why tearDown stops
        // the server.
        server = BackendServer.start(18093);
        AppHost.startProviders();
    }

    @After
    public void tearDown() {
        // The flag is static, so leaving it set would change how later tests start.
        StartTest.ForcedLoginResources.forced = false;
        // Without this, the next test's AppHost.start would begin with this test's session.
        WonderPublishApplication.getInstance().getPreferences().clearAccessToken();
        server.stop();
    }

    @Test
    public void introSlidesThenDoneOpensLanding() throws Exception {
        // No sign-in has happened, so the first launch lands on the intro activity checked below.
        Activity intro = AppHost.start();
        assertTrue(intro instanceof WelcomeActivity);
        // on_boarding_screen_titles names the store, activities, notes and assignments slides; the last one asks for storage
        ViewPager pager = intro.findViewById(R.id.material_intro_pager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        List<Class<?>> slides = new ArrayList<>();
        // Records the current slide's class before each click on the button labelled NEXT. The
        // loop ends when no view with that exact text is left, which is on the last slide. With
        // five slides this makes four clicks and records four classes.
        for (View next; (next = shown(intro, "NEXT")) != null; AppHost.click(intro, next)) {
            slides.add(adapter.getItem(pager.getCurrentItem()).getClass());
        }
        // The last slide is added here because the loop body never runs once NEXT is gone.
        slides.add(adapter.getItem(pager.getCurrentItem()).getClass());
        assertEquals(Arrays.asList(CustomOnBoardSlide2.class, CustomOnBoardSlide3.class, CustomOnBoardSlide4.class,
                CustomOnBoardSlide5.class, CustomOnBoardSlide6.class), slides);

        // DONE is only looked up after NEXT disappears. A null result here would mean the last
        // slide shows neither.
        Activity next = AppHost.click(intro, shown(intro, "DONE"));
        assertTrue(next instanceof WAHomeScreenActivity);
        // Finishing the intro must clear the first-launch flag; otherwise the intro would open
        // again on the next start.
        assertFalse(new PrefManager(RuntimeEnvironment.getApplication()).isFirstTimeLaunch());
    }

    @Test
    public void welcomeAfterLoginAsksForStorage() throws Exception {
        // With a session and the first-launch flag set, start lands on NewWelcomeActivity, as
        // asserted below.
        AppHost.signIn("9000000001", "asha123");
        PrefManager prefManager = new PrefManager(RuntimeEnvironment.getApplication());
        prefManager.setFirstTimeLaunch(true);

        // granted: onboarding ends on the home screen
        Activity welcome = AppHost.start();
        assertTrue(welcome instanceof NewWelcomeActivity);
        // answer grants every requested permission, then follows whatever screen the activity
        // starts.
        assertTrue(answer(welcome, PackageManager.PERMISSION_GRANTED) instanceof WAHomeScreenActivity);
        assertFalse(prefManager.isFirstTimeLaunch());

        // denied, and the system asks no more: the app's settings screen
        prefManager.setFirstTimeLaunch(true);
        // The permissions are denied in the shadow application so that any check the activity
        // makes sees them as not granted, matching the denied result passed to answer.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        welcome = AppHost.start();
        assertTrue(answer(welcome, PackageManager.PERMISSION_DENIED) instanceof PermissionSettingsActivity);
    }

    @Test
    public void passwordLoginSavesTheUserAndRegistersTheDevice() throws Exception {
        // Each test that must begin on NewLoginActivity sets this; tearDown clears it again.
        StartTest.ForcedLoginResources.forced = true;
        // the push service's token, handed over as FCM does on the first run
        Robolectric.buildService(WSFirebaseMessagingService.class).create().get().onNewToken("device-token-1");
        // Starting from false shows that the login itself turns device registration on, as
        // asserted at the end.
        WonderPublishApplication.getInstance().getPreferences().setDeviceRegistration(false); // as on a new install

        Activity login = AppHost.start();
        assertTrue(login instanceof NewLoginActivity);
        TextInputEditText identifier = login.findViewById(R.id.loginPhoneEditText);
        View next = login.findViewById(R.id.nextBtn);
        // Tapping Next with the field empty must put the error on the field, not move on.
        AppHost.click(login, next);
        assertEquals("This field cannot be empty.", String.valueOf(identifier.getError()));

        identifier.setText("9000000001");
        // A known mobile number makes Next reveal the password layout, checked two lines down.
        AppHost.click(login, next);
        TextInputEditText password = login.findViewById(R.id.loginPassEditText);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginPassLayout).getVisibility());
        password.setText("wrong1");
        // A wrong password leaves the screen in place. The message is found by its exact text
        // anywhere in the window.
        AppHost.click(login, next);
        assertNotNull(shown(login, "Wrong Mobile or Password"));

        password.setText("asha123");
        Activity welcome = AppHost.click(login, next);
        assertTrue(welcome instanceof NewWelcomeActivity);
        PublishSharedPrefs prefs = WonderPublishApplication.getInstance().getPreferences();
        // "nil" is what the token reads after it is cleared (see the logout test), so anything
        // else means a session was stored.
        assertNotEquals("nil", prefs.getAccessToken());
        // The plain password is kept as a secure value under the key taken from the salt string
        // resource.
        assertEquals("asha123", prefs.getSecureValue(login.getString(R.string.salt)));
        // All six stored details must match the server's record for this mobile, in the order
        // name, mobile, email, id, state, district.
        assertEquals(Arrays.asList("Asha Rao", "9000000001", "asha@example.com", "1", "Karnataka", "Mysore"),
                Arrays.asList(prefs.getUserName(), prefs.getUserMobile(), prefs.getUserEmail(), prefs.getUserId(), prefs.getUserState(), prefs.getUserDistrict()));
        assertTrue(prefs.isDeviceRegistration());
    }

    @Test
    public void offlineNextLeavesTheIdentifierToEditAndTryAgain() throws Exception {
        StartTest.ForcedLoginResources.forced = true;
        Activity login = AppHost.start();
        TextInputEditText identifier = login.findViewById(R.id.loginPhoneEditText);
        identifier.setText("9000000001");
        // The current network is kept so it can be restored for the second half of the test.
        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how the shadow ConnectivityManager reports that the device is
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppHost.click(login, login.findViewById(R.id.nextBtn));
        assertEquals("Please Connect To Internet", ShadowToast.getTextOfLatestToast());
        // The field stays enabled and the loader hidden, so the user can edit the number and tap
        // Next again.
        assertTrue(identifier.isEnabled());
        assertNotEquals(View.VISIBLE, login.findViewById(R.id.loginLoader).getVisibility());

        // back online, Next goes on to the password
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The same number and the same button now reach the password step, with nothing reset in
        // between.
        AppHost.click(login, login.findViewById(R.id.nextBtn));
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginPassLayout).getVisibility());
    }

    @Test
    public void codeLoginOfKnownUserSetsNewPassword() throws Exception {
        StartTest.ForcedLoginResources.forced = true;
        Activity login = AppHost.start();
        ((TextInputEditText) login.findViewById(R.id.loginPhoneEditText)).setText("9000000002");
        AppHost.click(login, login.findViewById(R.id.nextBtn));
        AppHost.click(login, login.findViewById(R.id.forgotPassBtn));
        // server.otp returns the code the server issued for this mobile; null would mean the
        // forgot-password tap sent none.
        String code = server.otp("9000000002");
        assertNotNull(code);

        EditText codeField = login.findViewById(R.id.otpEditText);
        // Builds a wrong code by changing only the sixth character, to '1' if it was '0' and to
        // '0' otherwise, so it always differs. For example "123450" becomes "123451". This assumes
        // a code of at least six characters.
        codeField.setText(code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        AppHost.click(login, login.findViewById(R.id.continueBtn));
        // The wrong code leaves the session empty and sets the error string on the code field.
        assertEquals(login.getString(R.string.otp_error_msg), String.valueOf(codeField.getError()));

        codeField.setText(code);
        AppHost.click(login, login.findViewById(R.id.continueBtn));
        PublishSharedPrefs prefs = WonderPublishApplication.getInstance().getPreferences();
        // A correct code signs the user in at once, and the new-password holder is then shown.
        assertNotEquals("nil", prefs.getAccessToken());
        assertEquals(View.VISIBLE, login.findViewById(R.id.newPassHolder).getVisibility());

        // the new password comes first, also when the app is started again
        login = AppHost.start();
        assertTrue(login instanceof NewLoginActivity);
        assertEquals(View.VISIBLE, login.findViewById(R.id.newPassHolder).getVisibility());
        ((EditText) login.findViewById(R.id.newpassedittext)).setText("ravi456");
        ((EditText) login.findViewById(R.id.confirmpassedittext)).setText("ravi456");
        // Saving matching new passwords moves on to the welcome screen and marks the migration
        // password as set.
        assertTrue(AppHost.click(login, login.findViewById(R.id.saveNewPassBtn)) instanceof NewWelcomeActivity);
        assertTrue(prefs.isMigrationPasswordSet());
        assertEquals("Ravi Kumar", prefs.getUserName());
        // Signing in again with the new password must still give a token, showing the server
        // accepted the change.
        AppHost.signIn("9000000002", "ravi456");
        assertNotEquals("", prefs.getAccessToken());
    }

    @Test
    public void newUserSignsUpWithCode() throws Exception {
        StartTest.ForcedLoginResources.forced = true;
        Activity login = AppHost.start();
        ((TextInputEditText) login.findViewById(R.id.loginPhoneEditText)).setText("9000000009");
        // For a number the server does not know, Next goes straight to the code field, without the
        // forgot-password tap that the known user needs.
        AppHost.click(login, login.findViewById(R.id.nextBtn));
        ((EditText) login.findViewById(R.id.otpEditText)).setText(server.otp("9000000009"));
        // The accepted code for an unknown number opens the sign-up fields filled in below.
        AppHost.click(login, login.findViewById(R.id.continueBtn));

        ((EditText) login.findViewById(R.id.signUpNameEditText)).setText("Kiran Das");
        ((EditText) login.findViewById(R.id.signUpPassEditText)).setText("kiran123");
        // Sign-up leads to the welcome screen and stores a session, the typed name, and the mobile
        // entered at the start.
        assertTrue(AppHost.click(login, login.findViewById(R.id.signUpBtn)) instanceof NewWelcomeActivity);
        assertNotEquals("nil", WonderPublishApplication.getInstance().getPreferences().getAccessToken());
        assertEquals("Kiran Das", WonderPublishApplication.getInstance().getPreferences().getUserName());
        assertEquals("9000000009", WonderPublishApplication.getInstance().getPreferences().getUserMobile());
    }

    @Test
    public void forgotPasswordShowsTheAnswer() throws Exception {
        // The reset screen is opened directly by intent, so no sign-in is involved.
        Activity forgot = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity.class));
        EditText email = forgot.findViewById(R.id.forgotpassemailedittext);
        email.setText("nobody@example.com");
        AppHost.click(forgot, forgot.findViewById(R.id.passresetbtn));
        // An email the server does not know shows the error text.
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.forgotpassloginerrortext).getVisibility());

        email.setText("ravi@example.com");
        AppHost.click(forgot, forgot.findViewById(R.id.passresetbtn));
        // A known email shows the confirmation text and hides the error that the first attempt
        // left visible.
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.forgotpasslogintext).getVisibility());
        assertEquals(View.GONE, forgot.findViewById(R.id.forgotpassloginerrortext).getVisibility());
    }

    @Test
    public void forgotPasswordOfflineTellsTheUser() throws Exception {
        Activity forgot = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity.class));
        ((EditText) forgot.findViewById(R.id.forgotpassemailedittext)).setText("ravi@example.com");
        // the device loses its connection before the user asks for the reset
        shadowOf((ConnectivityManager) forgot.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, the reset request fails and is reported by toast rather than on the screen's
        // error text.
        AppHost.click(forgot, forgot.findViewById(R.id.passresetbtn));
        assertEquals("There Was Some Error\nPlease Try Again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutFromDrawerClearsSessionAndOpensLogin() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        PublishSharedPrefs prefs = WonderPublishApplication.getInstance().getPreferences();
        // The token is kept so the server can be asked with it after logout.
        String token = prefs.getAccessToken();
        // The name is set so its clearing can be seen. The site record is set to show that logout
        // keeps it.
        prefs.setUserName("Asha Rao");
        prefs.setSiteMst("{\"siteId\":\"21\"}");

        Activity home = AppHost.start();
        // Hamburger, then the drawer's logout row, then the positive button of the confirmation
        // dialog. The last click returns the screen that follows.
        AppHost.click(home, home.findViewById(R.id.btnBack_hamburger));
        AppHost.click(home, home.findViewById(R.id.logoutLayout));
        Activity login = AppHost.click(home, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

        assertTrue(login instanceof NewLoginActivity);
        assertEquals("nil", prefs.getAccessToken());
        assertEquals("", prefs.getUserName());
        assertEquals("{\"siteId\":\"21\"}", prefs.getSiteMst());
        // The server must refuse the old token once the user has logged out; status reads the HTTP
        // status code.
        assertEquals(401, status("api/userDetails", token));
    }

    @Test
    public void logoutWithALinkPendingLeavesNothingOfTheUserButTheLink() throws Exception {
        // This signs in through the screen, not through AppHost.signIn, so that the login screen
        // itself stores the details and password that logout has to erase.
        StartTest.ForcedLoginResources.forced = true;
        Activity login = AppHost.start();
        ((TextInputEditText) login.findViewById(R.id.loginPhoneEditText)).setText("9000000002");
        AppHost.click(login, login.findViewById(R.id.nextBtn));
        ((TextInputEditText) login.findViewById(R.id.loginPassEditText)).setText("ravi123");
        // Granting storage on the welcome screen moves past onboarding before the link is opened.
        answer(AppHost.click(login, login.findViewById(R.id.nextBtn)), PackageManager.PERMISSION_GRANTED);
        // a link to a test that has not started yet: it stays pending
        Activity home = DeepLinkTest.open("bookId=17&chapterId=701&resId=7002&resType=Multiple%20Choice%20Questions");
        AppHost.click(home, home.findViewById(R.id.btnBack_hamburger));
        AppHost.click(home, home.findViewById(R.id.logoutLayout));
        AppHost.click(home, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

        PublishSharedPrefs prefs = WonderPublishApplication.getInstance().getPreferences();
        // Name, mobile, email, id, state, district and the stored password must all read as empty
        // strings after logout.
        assertEquals(Arrays.asList("", "", "", "", "", "", ""), Arrays.asList(prefs.getUserName(), prefs.getUserMobile(), prefs.getUserEmail(),
                prefs.getUserId(), prefs.getUserState(), prefs.getUserDistrict(), prefs.getSecureValue(login.getString(R.string.salt))));
        // Only the pending link survives. It is cleared at the end because the app's preferences
        // outlast this test.
        assertEquals("7002", prefs.getDeepLink().getQueryParameter("resId"));
        prefs.setDeepLink(null);
    }

    @Test
    public void logoutPushFromAnotherDeviceSignsOut() throws Exception {
        AppHost.signIn("9000000001", "asha123");
        AppHost.start();
        // A badge count of 3 is set so that the reset to 0 after the forced logout can be seen.
        PrefManager badge = new PrefManager(RuntimeEnvironment.getApplication());
        badge.setNotificationAppClosed(3);

        WSFirebaseMessagingService push = Robolectric.buildService(WSFirebaseMessagingService.class).create().get();
        String token = WonderPublishApplication.getInstance().getPreferences().getAccessToken();
        // this device's own login: it stays signed in
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("messageType", "Logout").addData("authenticationTokenString", token).build());
        // Runs the looper so any posted work has a chance to start an activity before the check
        // below.
        AppHost.run(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(token, WonderPublishApplication.getInstance().getPreferences().getAccessToken());

        // A different token means another device logged in, so this one is signed out.
        push.onMessageReceived(new RemoteMessage.Builder("app")
                .addData("messageType", "Logout").addData("authenticationTokenString", "token-of-another-device").build());
        AppHost.run(500);
        // Follows the login screen that the push service started on the application context.
        Activity login = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        assertTrue(login instanceof NewLoginActivity);
        assertEquals("nil", WonderPublishApplication.getInstance().getPreferences().getAccessToken());
        assertNotNull(shown(login, "You are logged out because you have logged in from another device."));
        // The forced logout also resets the badge count.
        assertEquals(0, badge.getNotificationAppClosed());
    }

    /** Signs in on the login screen as the user does; returns the screen the app goes on to. */
    static Activity logIn(String mobile, String password) throws Exception {
        // Opened by intent, not by AppHost.start, so the forced-login flag is not needed.
        Activity login = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), NewLoginActivity.class));
        ((TextInputEditText) login.findViewById(R.id.loginPhoneEditText)).setText(mobile);
        // The first Next reveals the password field and the second submits it, matching the steps
        // in the password login test.
        AppHost.click(login, login.findViewById(R.id.nextBtn));
        ((TextInputEditText) login.findViewById(R.id.loginPassEditText)).setText(password);
        return AppHost.click(login, login.findViewById(R.id.nextBtn));
    }

    /** The stand-in's answer status for the path, asked with the access token. */
    private int status(String path, String token) throws Exception {
        // The URL is made from the running server's port, the "/local.com/" prefix and siteId=21,
        // the same site id the logout test stores.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/local.com/" + path + "?siteId=21").openConnection();
        // The token goes in the X-Auth-Token header, as the app's own requests are checked by the
        // server.
        connection.setRequestProperty("X-Auth-Token", token);
        // getResponseCode returns the status, 401 included, without reading a body.
        return connection.getResponseCode();
    }

    /** The user answers the system's permission dialog the screen asked for; follows the screen it opens. */
    private static Activity answer(Activity activity, int result) throws Exception {
        // Takes the permission request the activity made last; if it made none, the next line
        // fails.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, all the same value.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // Only a grant is copied into the shadow application, so that later permission checks by
        // the activity agree with the result. A denial leaves the existing state, which the caller
        // sets itself.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Lets the activity's follow-up work run before looking for the screen it started.
        AppHost.run(500);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // If nothing was started, the same activity is returned, so callers can still type-check
        // the result.
        return next == null ? activity : AppHost.follow(next);
    }

    /**
     * Searches the whole window, including views outside the content view.
     */
    private static View shown(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly,
     * including case. Visibility is not checked, and null is returned when nothing matches.
     */
    private static View find(View view, String text) {
        // contentEquals compares against the CharSequence itself, so styled text still matches its
        // plain characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
