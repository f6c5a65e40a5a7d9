/*
 * Checks that InternetConnectionChecker reports online only while ConnectivityManager's active
 * network is connected. The test sets the active network through Robolectric's shadow and asks the
 * checker after each change.
 */
package com.mellevo.wonderpublish.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class InternetConnectionCheckerTest {

    @Test
    public void onlineOnlyWithAConnectedNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        InternetConnectionChecker checker = new InternetConnectionChecker();

        // A connected WiFi network marked available must count as online.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(checker.isNetworkConnected(context));

        // The same WiFi network, still marked available but in the disconnected state, must count
        // as offline.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(checker.isNetworkConnected(context));

        // With no active network at all the checker must return false.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(checker.isNetworkConnected(context));
    }
}
