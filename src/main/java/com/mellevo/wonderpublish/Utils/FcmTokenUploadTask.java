package com.mellevo.wonderpublish.Utils;

import android.os.AsyncTask;
import android.util.Log;

import com.android.wslibrary.assignments.UserService;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mellevo.wonderpublish.Views.PrefManager;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Registers this device's push token with the app's server. The token stored in PrefManager is
 * used; without one it is fetched from Firebase off the main thread (for the sender serverKey
 * names, or the project's default sender when serverKey is empty) and stored. The token is then
 * sent under the signed-in user, or as an anonymous device when nobody is signed in; the prefs'
 * device-registration flag records whether it is registered under the user.
 */
public class FcmTokenUploadTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "FcmTokenUploadTask";

    private final PublishSharedPrefs prefs;
    private final String serverKey;
    private final PrefManager prefManager;

    public FcmTokenUploadTask(PublishSharedPrefs prefs, String serverKey, PrefManager prefManager) {
        this.prefs = prefs;
        this.serverKey = serverKey;
        this.prefManager = prefManager;
    }

    @Override
    protected String doInBackground(Void... voids) {
        String token = prefManager.getDeviceID();
        if (!token.isEmpty()) {
            return token;
        }
        try {
            if (serverKey == null || serverKey.isEmpty()) {
                token = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken();
            } else {
                token = FirebaseInstanceId.getInstance().getToken(serverKey, FirebaseMessaging.INSTANCE_ID_SCOPE);
            }
        } catch (IOException | ExecutionException e) {
            Log.e(TAG, "no push token", e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        if (token != null && !token.isEmpty()) {
            prefManager.setDeviceID(token);
        }
        return token;
    }

    @Override
    protected void onPostExecute(String token) {
        if (token == null || token.isEmpty()) {
            prefs.setDeviceRegistration(false);
            return;
        }
        boolean signedIn = !prefs.getAccessToken().equalsIgnoreCase("nil");
        new UserService().addDevice(token, signedIn, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                // The flag records the registration under a user; an anonymous one is redone at
                // sign-in.
                prefs.setDeviceRegistration(signedIn);
            }

            @Override
            public void onWSResultFailed(String message, int statusCode) {
                Log.e(TAG, "device not registered: " + statusCode + " " + message);
                prefs.setDeviceRegistration(false);
            }
        });
    }
}
