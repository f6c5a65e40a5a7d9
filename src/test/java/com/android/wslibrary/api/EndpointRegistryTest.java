/*
 * Checks how the endpoint registry turns an endpoint id and optional query pairs into a URL, with
 * the site id given at library start-up appended. Each test starts the library first so the
 * registry reads its settings.
 */
package com.android.wslibrary.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.wslibrary.LibraryTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class EndpointRegistryTest {

    @Before
    public void setUp() {
        LibraryTestSupport.initLibrary();
    }

    @Test
    public void buildsUrlWithCallerPairsAndSiteIdFormEncoded() {
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", "12 3&x=/");
        params.put("chapterId", null);
        // The value holds a space, "&", "=" and "/", and chapterId maps to null, so the expected
        // query shows form encoding and a null written out as the text "null".
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.chaptersListId, params);

        String[] parts = url.split("\\?");
        assertEquals("http://localhost:18093/local.com/api/getChaptersList", parts[0]);
        // The query pairs are compared as sets because HashMap iteration sets their order.
        assertEquals(new HashSet<>(Arrays.asList("bookId=12+3%26x%3D%2F", "chapterId=null", "siteId=21")),
                new HashSet<>(Arrays.asList(parts[1].split("&"))));
        // The registry also adds siteId to the caller's own map.
        assertEquals("21", params.get("siteId"));
    }

    @Test
    public void buildsUrlWithoutParams() {
        assertEquals("http://localhost:18093/local.com/api/getAssignmentsForStudents?siteId=21",
                EndpointRegistry.getInstance().buildEndpointUrl(EndpointRegistry.assignmentsId));
        // With null params the login URL carries no query at all.
        assertTrue(EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.loginId, null).endsWith("log/login"));
    }
}
