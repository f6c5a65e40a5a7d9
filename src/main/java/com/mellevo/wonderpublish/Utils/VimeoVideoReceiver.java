package com.mellevo.wonderpublish.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Vimeo player's browser-tab action ("Winners Vimeo Videos" carries the action's
 * position; the tab puts the page's url in the data): it shares the video's link.
 */
public class VimeoVideoReceiver extends BroadcastReceiver {

    public static final String EXTRA_POSITION = "Winners Vimeo Videos";

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getDataString();
        if (url == null || url.isEmpty() || intent.getIntExtra(EXTRA_POSITION, -1) < 0) {
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        Intent chooser = Intent.createChooser(shareIntent, "Share video");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
