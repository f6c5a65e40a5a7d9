/*
 * Checks that BookResponseParser turns a response's books array into WonderBook objects in array
 * order, reads each book's fields, and returns null when the response has no books array at all.
 */
package com.android.wslibrary.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.wslibrary.models.WonderBook;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookResponseParserTest {

    @Test
    public void readsBooksList() throws Exception {
        JSONObject wrapper = new JSONObject("{\"serverTime\":\"2026-12-18 10:00:00\",\"books\":["
                + "{\"id\":\"7\",\"title\":\"Algebra\",\"publisher\":\"Mellevo\",\"offerPrice\":\"99\",\"bookType\":\"testseries\",\"level\":\"School\"},"
                + "{\"id\":\"8\",\"title\":\"Poems\",\"publisher\":\"Mellevo\"}]}");
        // The second book has only id, title and publisher, so the parse must accept books that
        // lack the optional fields.
        List<WonderBook> books = BookResponseParser.parseBookList(wrapper);

        assertEquals(2, books.size());
        assertEquals("Algebra", books.get(0).getTitle());
        assertEquals("99", books.get(0).getOfferPrice());
        assertEquals("testseries", books.get(0).getBookType());
        // The wrapper's serverTime is expected back from the second book's ISBN, read as a JSON
        // object.
        assertEquals("2026-12-18 10:00:00", new JSONObject(books.get(1).getISBN()).getString("serverTime"));
        assertNull(BookResponseParser.parseBookList(new JSONObject("{\"status\":\"ok\"}")));
    }
}
