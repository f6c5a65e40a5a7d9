/*
 * Checks that a book written with insertBook is read back by getBookById with its title, subject
 * and book type, and that an id never inserted reads as null. The library is started first so the
 * data source gets the application's context.
 */
package com.android.wslibrary.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.wslibrary.LibraryTestSupport;
import com.android.wslibrary.Mellevo;
import com.android.wslibrary.models.WonderBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WonderDataSourceTest {

    @Test
    public void storesBookAndReadsItBack() {
        LibraryTestSupport.initLibrary();
        WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
        dataSource.openDatabase();
        WonderBook book = new WonderBook("101", "Physics I", "Asha Rao");
        book.setSubject("Physics");
        book.setBookType("ebook");
        dataSource.insertBook(book);

        // The database opened above stays open for both reads.
        WonderBook read = dataSource.getBookById("101");
        assertEquals("Physics I", read.getTitle());
        assertEquals("Physics", read.getSubject());
        assertEquals("ebook", read.getBookType());
        assertNull(dataSource.getBookById("999"));
    }
}
