package com.mellevo.wonderpublish.Views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.parsing.WsUtils;
import com.mellevo.winners.R;

import org.json.JSONObject;

/**
 * Small helpers of the screens: the message for a failed request's status code, dp to pixels, and
 * two question-parsing helpers that are the library's WsUtils under the names the app uses.
 */
public class Utils {

    /**
     * Pixels for a size in dp on the display the metrics describe.
     */
    public static int calculateDPI(int dp, DisplayMetrics metrics) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    /**
     * True for a 2xx status code, the codes of a request that succeeded.
     */
    public static boolean checkResultSuccess(Integer statusCode) {
        return statusCode != null && statusCode >= 200 && statusCode < 300;
    }

    /**
     * The values of key1 … keyN of a question, e.g. op1 … op5.
     */
    public static String[] extractArrayFromJson(JSONObject object, String key, Integer count) {
        return WsUtils.getIndexedValues(object, key, count);
    }

    /**
     * What to tell the user about a request that failed with this status code. 0 is the code of a
     * request that never reached the server (no connection, or the connection broke).
     */
    public static String getErrorMessage(int statusCode) {
        Context context = Mellevo.getInstance().getContext();
        int message;
        if (statusCode == 0) {
            message = R.string.no_connection_msg;
        } else if (statusCode == 401) {
            message = R.string.error_session_expired;
        } else if (statusCode == 403) {
            message = R.string.error_not_allowed;
        } else if (statusCode == 404) {
            message = R.string.error_not_found;
        } else if (statusCode == 409) {
            message = R.string.error_already_exists;
        } else if (statusCode >= 400 && statusCode < 500) {
            message = R.string.error_bad_request;
        } else if (statusCode >= 500) {
            message = R.string.error_server;
        } else {
            message = R.string.error_generic;
        }
        return context.getString(message);
    }

    public static void showErrorToast(Context context, int statusCode) {
        Toast.makeText(context, getErrorMessage(statusCode), Toast.LENGTH_SHORT).show();
    }

    /**
     * The text of an html fragment, without its tags.
     */
    public static String stripHtml(String html) {
        return WsUtils.formatText(html);
    }
}
