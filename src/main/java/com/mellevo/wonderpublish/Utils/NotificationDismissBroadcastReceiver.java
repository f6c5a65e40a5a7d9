package com.mellevo.wonderpublish.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delete intent of a push notification the user swiped away
 * (WSFirebaseMessagingService sets it with the extra "notificationId") and passes it on as the
 * "notificationDismiss" broadcast, on which the home and notification screens lower their badge.
 */
public class NotificationDismissBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent dismissed = new Intent("notificationDismiss");
        dismissed.putExtra("notificationId", intent.getStringExtra("notificationId"));
        context.sendBroadcast(dismissed);
    }
}
