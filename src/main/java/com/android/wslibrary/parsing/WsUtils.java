package com.android.wslibrary.parsing;

import android.app.ActivityManager;
import android.content.Context;
import android.text.Html;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

/**
 * Text and date helpers shared by the parsers and the app.
 */
public final class WsUtils {

    /**
     * Server dates come as "yyyy-MM-dd HH:mm:ss" (a "T" may stand for the space); any other text is
     * returned as it is.
     */
    public static String formatDate(String date, String pattern) {
        try {
            String value = date.replace('T', ' ');
            return LocalDateTime.parse(value.substring(0, Math.min(19, value.length())), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))
                    .toString(DateTimeFormat.forPattern(pattern));
        } catch (IllegalArgumentException e) {
            return date;
        }
    }

    public static String formatDate(String date) {
        return formatDate(date, "dd-MMM-yyyy HH:mm:ss");
    }

    /**
     * The text of an html fragment, without its tags.
     */
    public static String formatText(String text) {
        return Html.fromHtml(text).toString().trim();
    }

    /**
     * The values of key1 … keyN, e.g. op1 … op5 of a question.
     */
    public static String[] getIndexedValues(JSONObject object, String key, Integer count) {
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = object.optString(key + (i + 1));
        }
        return values;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
