/*
 * Stand-in for the support chat / user identification SDK the app calls through UserTracker
 * (the SDK is not published under a name any registry serves here). The outside chat service is
 * not rebuilt: this class remembers the app token and the identified user, and showChat only
 * logs that no chat service is present. Only the members the app calls are written.
 */
package tracking.analytics.user.identity;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class UserTracker {

    private static final String TAG = "UserTracker";

    private static Context appContext;
    private static String appToken;
    private static String userName;
    private static String userEmail;

    private UserTracker() {
    }

    public static void init(Context context, String token) {
        appContext = context.getApplicationContext();
        appToken = token;
    }

    /** Names the user of the chat; attributes are extra user details (the app passes none). */
    public static void identify(String name, String email, Map<String, Object> attributes) {
        userName = name;
        userEmail = email;
    }

    public static void showChat(Context context) {
        Log.i(TAG, "No chat service in this build (user " + userName + ", " + userEmail
                + (appContext == null || appToken == null ? ", not initialised" : "") + ")");
    }
}
