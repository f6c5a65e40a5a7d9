package com.mellevo.wonderpublish.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.wslibrary.parsing.OfflineChecker;

/**
 * The app's connectivity check. It is a receiver as well, so a screen can register a subclass for
 * ConnectivityManager.CONNECTIVITY_ACTION and react in its own onReceive; the check itself is the
 * library's OfflineChecker.
 */
public class InternetConnectionChecker extends BroadcastReceiver {

    /**
     * True when the device has an active, connected network.
     */
    public boolean isNetworkConnected(Context context) {
        return new OfflineChecker().isOnline(context);
    }

    /**
     * Nothing happens here: the screens that register the receiver override this method.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
