/*
 * Checks that a chapter list request whose server answers 200 with an HTML page reaches the
 * listener's failure method, carrying that 200, and never its success method. The server is bound
 * to a fixed loopback port so the library's configured URLs reach it.
 */
package com.android.wslibrary.assignments;

import static org.junit.Assert.assertEquals;

import com.android.wslibrary.LibraryTestSupport;
import com.android.wslibrary.listeners.ResultListener;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What a chapter list request tells its caller when the server's answer cannot be read.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterFetcherTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.initLibrary();
        // A server at the settings' address that answers every request with a page, not JSON.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18093), 0);
        // The "/" context matches every path, so whatever endpoint fetchChapters builds lands
        // here.
        server.createContext("/", exchange -> {
            byte[] body = "<html>Service unavailable</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping releases the fixed port, which the next setUp binds again.
        server.stop(0);
    }

    @Test
    public void aChapterListAnswerThatIsNotJsonIsReportedAsFailed() throws Exception {
        List<String> heard = new ArrayList<>();
        new ChapterFetcher().fetchChapters("11", true, true, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                heard.add("success " + statusCode);
            }

            @Override
            public void onWSResultFailed(String message, int statusCode) {
                heard.add("failed " + statusCode);
            }
        });
        // Runs the main looper until the first outcome arrives.
        LibraryTestSupport.waitFor(() -> !heard.isEmpty());
        // Comparing the whole list checks that exactly one call came and that it passed the HTTP
        // 200 rather than 0.
        assertEquals(List.of("failed 200"), heard);
    }
}
