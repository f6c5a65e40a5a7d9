/*
 * Runs HttpRequester against a local HTTP server and checks what its callback hears: the saved
 * access token sent as a header, the status code of a failed request, delivery on the main thread,
 * and how plain and cached requests behave offline. The callback copies each outcome into fields,
 * and send clears the answer first so that waitFor waits for the new one.
 */
package com.android.wslibrary.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.wslibrary.LibraryTestSupport;
import com.android.wslibrary.Mellevo;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {

    private HttpServer server;
    private String base;
    private String answer;
    private int code;
    private boolean cached;
    private boolean onMainThread;

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.initLibrary();
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The echo answers with the request method and the X-Auth-Token header, and with 401 when
        // that header is absent, so a test sees both what was sent and a failure.
        server.createContext("/echo", exchange -> {
            String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
            byte[] body = (exchange.getRequestMethod() + " " + token).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(token == null ? 401 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clearing the token keeps it out of the next test; left set, failureCarriesStatusCode
        // would get 200 instead of 401.
        PublishSharedPrefs.getInstance(Mellevo.getInstance().getContext()).clearAccessToken();
    }

    private final HttpRequester.RequestCallback callback = new HttpRequester.RequestCallback() {
        @Override
        public void onSuccess(String response, int statusCode, boolean isCached) {
            answer = response;
            code = statusCode;
            cached = isCached;
            // Recorded because answers are expected on the main looper, which waitFor drives.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onFailure(String message, int statusCode) {
            // On failure the message holds the server's body, so "GET null" in
            // failureCarriesStatusCode is the echo of a request with no token.
            answer = message;
            code = statusCode;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }
    };

    private void send(boolean fromCache, int method, String url) throws Exception {
        answer = null;
        HttpRequester requester = HttpRequester.getInstance(Mellevo.getInstance().getContext());
        if (fromCache) {
            requester.sendCached(method, url, null, callback);
        } else {
            requester.request(method, url, null, callback);
        }
        LibraryTestSupport.waitFor(() -> answer != null);
    }

    @Test
    public void successCarriesTokenAndAnswerOnMainThread() throws Exception {
        PublishSharedPrefs.getInstance(Mellevo.getInstance().getContext()).setAccessToken("tok-1");
        // The echoed bodies show method 1 going out as POST and method 0 as GET.
        send(false, 1, base + "/echo?a=1");
        assertEquals("POST tok-1", answer);
        assertEquals(200, code);
        assertFalse(cached);
        assertTrue(onMainThread);
    }

    @Test
    public void failureCarriesStatusCode() throws Exception {
        send(false, 0, base + "/echo?a=2");
        assertEquals("GET null", answer);
        assertEquals(401, code);
        assertTrue(onMainThread);
    }

    @Test
    public void offlineFailsWithoutNetworkAndCachedAnswerStillComes() throws Exception {
        PublishSharedPrefs.getInstance(Mellevo.getInstance().getContext()).setAccessToken("tok-2");
        // This first online request for a=3 gives the cache an answer to return later.
        send(false, 0, base + "/echo?a=3");
        ConnectivityManager manager = (ConnectivityManager) Mellevo.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        // A null active network makes the device look offline; the saved network info is restored
        // in finally so later tests are online again.
        shadowOf(manager).setActiveNetworkInfo(null);
        try {
            send(false, 0, base + "/echo?a=3");
            // Offline, a plain request fails with status 0.
            assertEquals(0, code);
            send(true, 0, base + "/echo?a=3");
            assertEquals("GET tok-2", answer);
            assertTrue(cached);
            // a=4 was never fetched online, so the cached request has nothing to return and fails
            // with 0 too.
            send(true, 0, base + "/echo?a=4");
            assertEquals(0, code);
        } finally {
            shadowOf(manager).setActiveNetworkInfo(network);
        }
    }
}
