package com.mellevo.wonderpublish.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the status broadcasts of WonderContentPullService to the screen that registered it: the
 * broadcast's action names the finished operation ("readDatabase", "getBookList", "getQuiz") and
 * its "status" extra carries the status code.
 */
public class WonderPublishBroadcastReceiver extends BroadcastReceiver {

    /**
     * The extra of a status broadcast that carries its status code.
     */
    public static final String EXTRA_STATUS = "status";

    /**
     * Implemented by the screens that wait on the content service.
     */
    public interface updateActivityMethods {
        void handleStatus(String broadcastName, Integer statusCode);

        void handleStatusIntent(Intent intent);
    }

    private final updateActivityMethods activity;

    public WonderPublishBroadcastReceiver(updateActivityMethods activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.handleStatus(intent.getAction(), intent.getIntExtra(EXTRA_STATUS, 0));
        activity.handleStatusIntent(intent);
    }
}
