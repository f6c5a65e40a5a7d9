package com.mellevo.wonderpublish.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.mellevo.wonderpublish.Views.PrefManager;
import com.mellevo.wonderpublish.Views.Activity.NewLoginActivity;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;

/**
 * Signs the user out: the server is told that this device left the account, then the session is
 * cleared on the device (WonderPublishApplication.updateLoginState) and the next screen opens.
 * <p>
 * A screen signs out with {@code new SignOutHelper(activity, flavorSettings, loader, flow)}: the
 * loader (may be null) is hidden when done; flow "mobileFlow" keeps the user on the screen, any
 * other flow opens the login screen. A push message that ends the session on
 * this device starts SignOutHelper as an activity: it signs out and opens the login screen, which
 * tells the user why.
 */
public class SignOutHelper extends Activity {

    private static final String MOBILE_FLOW = "mobileFlow";

    /**
     * Started as an activity.
     */
    public SignOutHelper() {
    }

    public SignOutHelper(Activity activity, FlavorSettings flavorSettings, AVLoadingIndicatorView loader, String flow) {
        signOut(activity, () -> {
            if (loader != null) {
                loader.smoothToHide();
            }
            if (MOBILE_FLOW.equals(flow)) {
                return;
            }
            Intent intent = new Intent(activity, NewLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signOut(this, () -> {
            Intent intent = new Intent(this, NewLoginActivity.class);
            intent.putExtra("isForceLogout", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }

    /**
     * The device is signed off on the server first, while the access token still authorizes the
     * request; the session is cleared when the server has answered, or failed to.
     */
    private static void signOut(Activity activity, Runnable then) {
        PublishSharedPrefs prefs = PublishSharedPrefs.getInstance(activity);
        if (prefs.getAccessToken().equalsIgnoreCase("nil")) {
            clearSession(then);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", new PrefManager(activity).getDeviceID());
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.loggedOutFromDeviceId, params);
        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(1, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                clearSession(then);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                clearSession(then);
            }
        });
    }

    private static void clearSession(Runnable then) {
        WonderPublishApplication.getInstance().updateLoginState(false, "");
        then.run();
    }
}
