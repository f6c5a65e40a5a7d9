/*
 * Robolectric tests cover the profile tab, the edit-profile screen with its photo upload, change
 * password, the state-and-district prompt, and the contact, invite and FAQ links, all against a
 * local BackendServer. signInWithDetails signs in and copies the server's user record into the
 * shared preferences, as the login screen would. await turns a library ResultListener callback
 * into a return value by pumping AppHost.run until an answer arrives. The nested Gallery provider
 * serves one PNG to the image picker. Each test starts a fresh server and clears only the access
 * token afterwards, so other preference values carry over between tests.
 */
package com.mellevo.wonderpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.wslibrary.assignments.UserService;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.ChangePasswordActivity;
import com.mellevo.wonderpublish.Views.Activity.EditUserProfileActivity;
import com.mellevo.wonderpublish.Views.Fragment.ContactBottomSheetFragment;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import stubserver.BackendServer;

/** The profile tab, edit profile, change password, the state and district prompt, contact and links (jobs I1–I5). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * One server per test, started in setUp and stopped in tearDown.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Uses the same port as the onboarding tests, so the server must be stopped after each
        // test.
        server = BackendServer.start(18093);
        AppHost.startProviders();
    }

    @After
    public void tearDown() {
        // Only the token is cleared. Names, mobile and other details stay in the preferences for
        // later tests.
        WonderPublishApplication.getInstance().getPreferences().clearAccessToken();
        server.stop();
    }

    @Test
    public void profileTabShowsTheUsersDetails() throws Exception {
        signInWithDetails("9000000002", "ravi123");
        Activity home = AppHost.start();
        TabLayout tabs = home.findViewById(R.id.bottom_navigation_tabLayout);
        // Selects the tab tagged "profile". There is no break, so if several tags matched, the
        // last would end up selected; if none matches, the text checks below fail.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("profile".equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).select();
            }
        }
        AppHost.run(1000);
        // The profile tab shows the details that signInWithDetails stored from the server's
        // record.
        assertEquals("Ravi Kumar", text(home, R.id.profileNameTxt));
        assertEquals("ravi@example.com", text(home, R.id.profileEmailTxt));
        assertEquals("9000000002", text(home, R.id.profileMobileTxt));
        assertTrue(AppHost.click(home, home.findViewById(R.id.profileEditBtn)) instanceof EditUserProfileActivity);
    }

    @Test
    public void editProfileSavesTheDetailsAndUploadsAPhoto() throws Exception {
        signInWithDetails("9000000001", "asha123");
        Activity home = AppHost.start();
        // The drawer's info row opens the edit screen with the stored state and district
        // preselected.
        Activity edit = AppHost.click(home, home.findViewById(R.id.infoTxtLayout));
        assertEquals("Mysore", ((Spinner) edit.findViewById(R.id.districtSpinner)).getSelectedItem());
        assertEquals("Karnataka", ((Spinner) edit.findViewById(R.id.stateSpinner)).getSelectedItem());

        // The photo: picked in the gallery, cropped, uploaded, and loaded back from the stand-in.
        File photo = new File(edit.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A small real PNG is written so that cropping and uploading have actual image bytes;
            // the quality argument is ignored for PNG.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Static because Robolectric builds the provider instance itself; it must be set before
        // the provider is queried.
        Gallery.photo = photo;
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        edit.findViewById(R.id.userImageLayout).performClick();
        Intent picker = shadowOf(edit).getNextStartedActivity();
        // The picker's result hands back only a content URI, so the app has to read the photo
        // through the provider.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
        Intent cropping = shadowOf(edit).getNextStartedActivity();
        // resolveActivityInfo returns null when the manifest lacks the crop activity, turning a
        // missing declaration into a clear failure.
        assertNotNull("the crop screen is declared", cropping.resolveActivityInfo(edit.getPackageManager(), 0));
        Activity crop = AppHost.follow(cropping);
        assertTrue(crop instanceof CropImageActivity);
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        AppHost.run(2000);
        // The crop screen's own result code and intent are fed back to the edit screen, as the
        // system would after the crop finishes.
        shadowOf(edit).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        AppHost.run(3000);
        assertEquals("Updated Profile pic successfully.", ShadowToast.getTextOfLatestToast());
        // The stored image URL is fetched directly; status 200 and a non-empty body show the
        // upload reached the server.
        HttpURLConnection shownBack = (HttpURLConnection) new URL(PublishSharedPrefs.getInstance(edit).getUserImage()).openConnection();
        assertEquals(200, shownBack.getResponseCode());
        assertTrue(shownBack.getContentLength() > 0);

        ((TextView) edit.findViewById(R.id.userNameInputTxt)).setText("Asha R");
        // State is chosen before district, and choose checks that each selection took.
        choose(edit.findViewById(R.id.stateSpinner), "Kerala");
        choose(edit.findViewById(R.id.districtSpinner), "Ernakulam");
        AppHost.click(edit, edit.findViewById(R.id.saveTxtLayout));
        // Saving finishes the screen. The server's record and the local name must then both carry
        // the new values.
        assertTrue(edit.isFinishing());
        JSONObject saved = serverUser();
        assertEquals("Asha R", saved.getString("name"));
        assertEquals("Kerala", saved.getString("state"));
        assertEquals("Ernakulam", saved.getString("district"));
        assertEquals("Asha R", PublishSharedPrefs.getInstance(edit).getUserName());
    }

    @Test
    public void changePasswordSavesTheNewPassword() throws Exception {
        signInWithDetails("9000000002", "ravi123");
        Activity home = AppHost.start();
        Activity edit = AppHost.click(home, home.findViewById(R.id.infoTxtLayout));
        Activity change = AppHost.click(edit, edit.findViewById(R.id.changePasswordTxt));
        assertTrue(change instanceof ChangePasswordActivity);

        // Typing the old password once and the new one twice, then submitting, closes the screen
        // and shows the success toast.
        typePasswords(change, "ravi123", "ravi456", "ravi456");
        assertTrue(change.isFinishing());
        assertEquals("Password updated successfully", ShadowToast.getTextOfLatestToast());
        // Afterwards the new password signs in and the old one no longer does.
        assertTrue(signsIn("9000000002", "ravi456"));
        assertFalse(signsIn("9000000002", "ravi123"));
    }

    @Test
    public void changePasswordChecksAsTheCodeDoes() throws Exception {
        signInWithDetails("9000000002", "ravi123");
        Activity change = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class));

        // A repeat that differs from the new password is caught on the repeat layout.
        typePasswords(change, "ravi123", "ravi456", "ravi789");
        assertEquals(change.getString(R.string.change_pass_no_match), error(change, R.id.repeatPasswordLayout));
        // A new password equal to the old one is caught on the new-password layout.
        typePasswords(change, "ravi123", "ravi123", "ravi123");
        assertEquals("Same password for Old and New", error(change, R.id.newPasswordLayout));
        typePasswords(change, "wrong1", "ravi456", "ravi456");
        // A wrong old password shows the server's message on screen, the screen stays open, and
        // the stored password is unchanged.
        assertTrue(showsText(change.getWindow().getDecorView(), "Old Password Incorrect.\nPlease enter correct old password"));
        assertFalse(change.isFinishing());
        assertTrue(signsIn("9000000002", "ravi123"));
    }

    @Test
    public void homeAsksAUserWithoutDetailsForStateAndDistrict() throws Exception {
        // Signed in without the details the login screen stores: no name or mobile on the device
        // (the tests of a run share the app's preferences).
        AppHost.signIn("9000000003", "meena123");
        // Blanking the stored name and mobile is what makes the home screen show the
        // state-and-district prompt here.
        PublishSharedPrefs.getInstance(RuntimeEnvironment.getApplication()).setUserName("");
        PublishSharedPrefs.getInstance(RuntimeEnvironment.getApplication()).setUserMobile("");
        Activity home = AppHost.start();

        // The prompt is the last dialog shown after start.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        choose(prompt.findViewById(R.id.stateSpinner), "Goa");
        choose(prompt.findViewById(R.id.districtSpinner), "South Goa");
        prompt.findViewById(R.id.updateBtn).performClick();
        // Time for the update request to finish. The dialog must then be closed, the state saved
        // on the server and the district stored locally.
        AppHost.run(2000);
        assertFalse(prompt.isShowing());
        assertEquals("Goa", serverUser().getString("state"));
        assertEquals("South Goa", PublishSharedPrefs.getInstance(home).getUserDistrict());
    }

    @Test
    public void contactInviteAndLinksOpenWhatTheCodeBuilds() throws Exception {
        signInWithDetails("9000000002", "ravi123");
        Activity home = AppHost.start();
        // The device's web browser.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        // A browser activity is registered for https VIEW intents, so the FAQ link can be started.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(browser, web);

        Intent email = contactOption(home, R.id.bottomSheetBtnEmail);
        // The email option wraps a SENDTO intent as the chooser's EXTRA_INTENT, so the inner
        // intent is checked.
        Intent mail = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
        Intent dial = contactOption(home, R.id.bottomSheetBtnCall);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9000012345", dial.getDataString());

        home.findViewById(R.id.inviteTxtLayout).performClick();
        // The invite is also wrapped in a chooser. The text sent must equal the invitestring
        // resource.
        Intent invite = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals(home.getString(R.string.invitestring), invite.getStringExtra(Intent.EXTRA_TEXT));
        home.findViewById(R.id.FAQLayout).performClick();
        assertEquals("https://www.learning.example/faqs/", shadowOf(home).getNextStartedActivity().getDataString());
    }

    /** Opens the contact sheet from the drawer, taps one of its options, and returns what that started. */
    private static Intent contactOption(Activity home, int option) throws Exception {
        // Opens the sheet, waits, then taps the option only inside a ContactBottomSheetFragment
        // whose dialog is showing. If none is showing, nothing is tapped.
        home.findViewById(R.id.contactUsLayout).performClick();
        AppHost.run(1000);
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactBottomSheetFragment && ((BottomSheetDialogFragment) f).getDialog().isShowing()) {
                ((BottomSheetDialogFragment) f).getDialog().findViewById(option).performClick();
            }
        }
        AppHost.run(1000);
        // The started intent is looked for first on the activity, then on the application, and
        // null is returned if neither started one.
        Intent started = shadowOf(home).getNextStartedActivity();
        return started != null ? started : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void typePasswords(Activity change, String old, String fresh, String repeat) throws Exception {
        ((TextView) change.findViewById(R.id.oldPasswordInputTxt)).setText(old);
        ((TextView) change.findViewById(R.id.newPasswordInputTxt)).setText(fresh);
        ((TextView) change.findViewById(R.id.repeatPasswordInputTxt)).setText(repeat);
        // Every call submits the form, so callers check the result right after.
        AppHost.click(change, change.findViewById(R.id.submitBtn));
    }

    private static String error(Activity activity, int layout) {
        // String.valueOf turns a null error into the text "null", which fails a comparison rather
        // than throwing.
        return String.valueOf(((TextInputLayout) activity.findViewById(layout)).getError());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Selects the last position whose item equals the text, then runs the looper so selection
     * listeners fire. The assertion fails if the item is absent.
     */
    static void choose(Spinner spinner, String item) throws Exception {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        AppHost.run(200);
        assertEquals(item, spinner.getSelectedItem());
    }

    /**
     * Unlike find in the onboarding tests, this compares the text as a String and also requires
     * the view to be shown.
     */
    static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Signs in and stores the user's details from the stand-in, as the login screen does after sign-in. */
    static void signInWithDetails(String mobile, String password) throws Exception {
        AppHost.signIn(mobile, password);
        // The user record is read from the server after signing in. Required fields use getString,
        // which throws if missing; email, state and district use optString, which gives "" when
        // absent.
        JSONObject user = await(listener -> new UserService().getUserDetails(listener));
        PublishSharedPrefs prefs = WonderPublishApplication.getInstance().getPreferences();
        prefs.setUserName(user.getString("name"));
        prefs.setUserMobile(user.getString("mobile"));
        prefs.setUserEmail(user.optString("email"));
        prefs.setUserId(user.getString("id"));
        prefs.setUserState(user.optString("state"));
        prefs.setUserDistrict(user.optString("district"));
    }

    /** The signed-in user as the stand-in holds it. */
    private static JSONObject serverUser() throws Exception {
        // Asked with the current session, so it reflects what the server has saved for the
        // signed-in user.
        return await(listener -> new UserService().getUserDetails(listener));
    }

    private static boolean signsIn(String mobile, String password) throws Exception {
        JSONObject credentials = new JSONObject().put("username", mobile).put("password", password);
        // A failed login yields an empty object, so has("access_token") is false; a success must
        // carry the token.
        return await(listener -> new UserService().login(credentials, listener)).has("access_token");
    }

    /** The answer of a library request, or an empty object when it failed. */
    static JSONObject await(Consumer<ResultListener> request) throws Exception {
        // A one-element array lets the anonymous listener store the answer in a variable it can
        // still write to.
        JSONObject[] answer = new JSONObject[1];
        request.accept(new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                answer[0] = response;
            }

            @Override
            public void onWSResultFailed(String message, int statusCode) {
                // A failure becomes an empty object, so callers can tell it apart from no answer,
                // which stays null.
                answer[0] = new JSONObject();
            }
        });
        // Waits at most 50 rounds of 200 ms, ten simulated seconds. If no callback arrives, null
        // is returned.
        for (int i = 0; i < 50 && answer[0] == null; i++) {
            AppHost.run(200);
        }
        return answer[0];
    }

    /** The device's gallery, as a document provider answers the app: one photo, with no file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the picker is used; query and openFile both read this one file.
         */
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single row with only DISPLAY_NAME and no file path column, so the app must open
            // the content through openFile.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{photo.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Read-only access is enough for the app to copy the image.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as PNG, matching the file written by the test.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts are refused with null; this provider only serves the one photo.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is ever deleted, so the count is always 0.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report 0 rows.
            return 0;
        }
    }
}
