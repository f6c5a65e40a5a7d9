package com.mellevo.wonderpublish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.android.wslibrary.assignments.UserService;
import com.android.wslibrary.listeners.ResultListener;
import com.mellevo.wonderpublish.Views.Activity.NewSplashScreen;
import com.mellevo.wonderpublish.Views.PrefManager;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * What the device does for the app and Robolectric leaves out: it starts the manifest's content
 * providers (Firebase's and Facebook's init providers), and follows the activities the app starts.
 */
public final class AppHost {

    @SuppressWarnings("unchecked")
    public static void startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }

    /** Signs in through the library as the login screen does, and marks the first run done. */
    public static void signIn(String mobile, String password) throws Exception {
        final String[] token = new String[1];
        new UserService().login(new JSONObject().put("username", mobile).put("password", password), new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                token[0] = response.optString("access_token");
            }

            @Override
            public void onWSResultFailed(String message, int statusCode) {
                token[0] = "";
            }
        });
        for (int i = 0; i < 100 && token[0] == null; i++) {
            run(200);
        }
        WonderPublishApplication.getInstance().getPreferences().setAccessToken(token[0]);
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
    }

    /** Starts the app from its launcher, as the device does, and follows it to the screen it shows. */
    public static Activity start() throws Exception {
        return follow(new Intent(RuntimeEnvironment.getApplication(), NewSplashScreen.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Clicks the view as a user does, lets the app run, and follows the activity it starts, if any. */
    public static Activity click(Activity activity, View view) throws Exception {
        view.performClick();
        run(2000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null || next.getComponent() == null ? activity : follow(next);
    }

    /** Lets the main thread's timers and the requests' answers run for about the given time. */
    public static void run(long millis) throws Exception {
        for (long done = 0; done < millis; done += 200) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /**
     * Starts the activity, lets it run, and goes on to each activity it starts; returns the last one.
     * It stops where the screen asks the system for something: the system's dialog (an intent without
     * a component) is the user's to answer.
     */
    public static Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        for (int hop = 0; intent != null && intent.getComponent() != null && hop < 5; hop++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, intent).setup().visible().get();
            System.out.println("screen: " + type.getName());
            run(10000);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** The shown text view of the activity's screen that reads the text; fails when none does. */
    public static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Lets the app run and scrolls the lists under the view down, as a user does, until a shown text
     * view reads the text, and brings it into sight; fails when none does.
     */
    public static TextView scrollTo(View view, String text) throws Exception {
        for (int round = 0; round < 50; round++) {
            TextView found = findOrNull(view, text);
            if (found != null) {
                found.requestRectangleOnScreen(new Rect(0, 0, found.getWidth(), found.getHeight()), true);
                return found;
            }
            scrollDown(view);
            run(200);
        }
        throw new AssertionError("no view shows " + text);
    }

    /** Scrolls the first shown list under the view that can go further down by half its height. */
    private static boolean scrollDown(View view) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view.canScrollVertically(1)) {
            if (view instanceof AbsListView) ((AbsListView) view).scrollListBy(view.getHeight() / 2);
            else view.scrollBy(0, view.getHeight() / 2);
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (scrollDown(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    /** The view itself or the nearest one above it that takes clicks. */
    public static View clickable(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    /** The shown text view under the view that reads the text; fails when none does. */
    public static TextView find(View view, String text) {
        TextView found = findOrNull(view, text);
        if (found == null) throw new AssertionError("no view shows " + text);
        return found;
    }

    private static TextView findOrNull(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findOrNull(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
