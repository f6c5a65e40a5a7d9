/*
 * bindCustomTabsService picks a browser package that offers the Custom Tabs service and binds to
 * it, keeping the connection only when binding succeeds. unbindCustomTabsService releases that
 * connection and forgets it. The held connection is the only state, and while it is set a second
 * bind does nothing until unbind runs. The connection callbacks only log.
 */
package com.mellevo.wonderpublish.Utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * Keeps a connection to the browser's Custom Tabs service while a screen is started, so the
 * browser is warm when the screen opens a link in it: bind in onStart, unbind in onStop. A device
 * whose browsers offer no Custom Tabs service is left as it is.
 */
public class CustomTabActivityHelper {

    private static final String TAG = "CustomTabActivityHelper";
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    private ServiceConnection connection;

    public void bindCustomTabsService(Activity activity) {
        // Binding again while connected does nothing, so one unbind matches one bind.
        if (connection != null) {
            return;
        }
        String packageName = findCustomTabsPackage(activity);
        if (packageName == null) {
            return;
        }
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "custom tabs service connected: " + name);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "custom tabs service disconnected: " + name);
            }
        };
        Intent serviceIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
        try {
            // BIND_AUTO_CREATE starts the service if needed, and BIND_WAIVE_PRIORITY keeps the
            // browser's process from taking this screen's priority. The connection is kept only
            // when the call returns true, so a failed bind leaves nothing to unbind.
            if (activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY)) {
                connection = serviceConnection;
            }
        } catch (SecurityException e) {
            // A browser service the app may not bind to leaves the helper unbound, and a later
            // bind may try again.
            Log.w(TAG, "custom tabs service not bound", e);
        }
    }

    public void unbindCustomTabsService(Activity activity) {
        if (connection == null) {
            return;
        }
        try {
            activity.unbindService(connection);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "custom tabs service was not bound", e);
        }
        // The connection is cleared even when unbind throws, so the next bind starts afresh.
        connection = null;
    }

    /**
     * The default browser if it offers Custom Tabs, else the first browser that does.
     */
    private static String findCustomTabsPackage(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // The address only serves to find the apps that open web links; nothing is loaded from it.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        // With no default browser set, this may resolve to the system chooser, which offers no
        // Custom Tabs service, so the search falls through to the list below.
        ResolveInfo defaultBrowser = packageManager.resolveActivity(viewIntent, 0);
        List<ResolveInfo> browsers = packageManager.queryIntentActivities(viewIntent, 0);
        if (defaultBrowser != null && defaultBrowser.activityInfo != null
                && supportsCustomTabs(packageManager, defaultBrowser.activityInfo.packageName)) {
            return defaultBrowser.activityInfo.packageName;
        }
        for (ResolveInfo browser : browsers) {
            if (browser.activityInfo != null && supportsCustomTabs(packageManager, browser.activityInfo.packageName)) {
                return browser.activityInfo.packageName;
            }
        }
        return null;
    }

    private static boolean supportsCustomTabs(PackageManager packageManager, String packageName) {
        Intent serviceIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
        // A package counts as supporting Custom Tabs when it declares at least one service for the
        // Custom Tabs action.
        return !packageManager.queryIntentServices(serviceIntent, 0).isEmpty();
    }
}
