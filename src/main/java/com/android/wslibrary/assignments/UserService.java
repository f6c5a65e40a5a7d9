package com.android.wslibrary.assignments;

import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.listeners.ResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The user's account on the server: sign-in, sign-up, one-time codes, passwords, the profile, the
 * device registered for push messages and the session count. Each call hands the server's answer,
 * or the failure with its status code, to the caller's ResultListener on the main thread.
 */
public class UserService {

    private static final String TAG = "WSLib User";

    /**
     * Signs in with the caller's credentials (username, password), sent as the request body. The
     * answer carries access_token; storing it is the caller's part.
     */
    public void login(JSONObject credentials, ResultListener listener) {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.loginId, new HashMap<String, String>());
        send(1, url, credentials, listener);
    }

    /**
     * Asks whether the user named in the body (username) is registered; status "userExists" means
     * yes.
     */
    public void checkUserExists(JSONObject user, ResultListener listener) {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.userExistsCheckId, new HashMap<String, String>());
        send(1, url, user, listener);
    }

    /**
     * Creates an account from the body (name, username, password, mobile, email).
     */
    public void register(JSONObject user, ResultListener listener) {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.addUserId, new HashMap<String, String>());
        send(1, url, user, listener);
    }

    /**
     * Has the server send a one-time code to the mobile number or the email address; appCode lets
     * the SMS retriever pick the message up.
     */
    public void requestOtp(String mobile, String email, String name, String appCode, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("email", email);
        params.put("name", name);
        params.put("appCode", appCode);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.generateOtpId, params);
        send(1, url, null, listener);
    }

    /**
     * Checks a one-time code. The answer carries status, userExists, allowLogin and, for a known
     * user, the token of the new session.
     */
    public void verifyOtp(String email, String mobile, String otp, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("mobile", mobile);
        params.put("otp", otp);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.checkOtpId, params);
        send(1, url, null, listener);
    }

    /**
     * Sets the password of a migrated user, who signed in with a one-time code and has none yet.
     */
    public void updatePassword(String newPassword, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("newPassword", newPassword);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.updateMigratePasswordId, params);
        send(1, url, null, listener);
    }

    /**
     * Replaces the password; the server refuses with status "failed" when the old one is wrong.
     */
    public void changePassword(String oldPassword, String newPassword, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.updatePasswordId, params);
        send(1, url, null, listener);
    }

    /**
     * Asks the server to reset the password of the account and tell its owner.
     */
    public void resetPassword(String username, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.forgottenPasswordId, params);
        send(1, url, null, listener);
    }

    /**
     * The signed-in user's profile: id, name, mobile, email, state, district, profilePic.
     */
    public void getUserDetails(ResultListener listener) {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.userDetailsId, new HashMap<String, String>());
        send(0, url, null, listener);
    }

    /**
     * Changes the profile fields. An empty value means the field stays as it is, so it is not
     * sent: callers that change only the state and district pass "" for the rest.
     */
    public void updateProfile(String name, String mobile, String email, String state, String district, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        putIfGiven(params, "name", name);
        putIfGiven(params, "mobile", mobile);
        putIfGiven(params, "email", email);
        putIfGiven(params, "state", state);
        putIfGiven(params, "district", district);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.updateProfileId, params);
        send(1, url, null, listener);
    }

    /**
     * Registers the device's push token: under the signed-in user, or, when loggedIn is false, as
     * an anonymous device.
     */
    public void addDevice(String deviceId, boolean loggedIn, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        Integer endpointId = loggedIn ? EndpointRegistry.insertDeviceApiId : EndpointRegistry.insertDeviceLogId;
        String url = EndpointRegistry.getInstance().buildUrlWithParams(endpointId, params);
        send(1, url, null, listener);
    }

    /**
     * Asks whether the user may open one more session. The answer carries allowLogin, otpDone and
     * noOfMobileUsers.
     */
    public void checkSessionCount(String username, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.simultaneousUsersId, params);
        send(1, url, null, listener);
    }

    private static void putIfGiven(HashMap<String, String> params, String key, String value) {
        if (value != null && !value.isEmpty()) {
            params.put(key, value);
        }
    }

    private void send(int method, String url, JSONObject body, final ResultListener listener) {
        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(method, url, body, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                JSONObject answer;
                try {
                    answer = new JSONObject(response);
                } catch (JSONException e) {
                    Log.e(TAG, "answer is not a JSON object", e);
                    listener.onWSResultFailed(response, statusCode);
                    return;
                }
                listener.onWSResultSuccess(answer, statusCode);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                listener.onWSResultFailed(message, statusCode);
            }
        });
    }
}
